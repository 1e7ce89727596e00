package com.calnelix.arnight;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.calnelix.core.DataReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the SplashScreen of CalneLix
 * 
 * It will change to WaitingForConnection activity
 * if there is no CalneLix attached, or to CalneLix activity
 * if there is
 */
public class SplashScreen extends Activity {
	private static final String TAG = "SplashScreen";
	
	/* Permission request code and screen changing handler's message */
	private static final int			REQUEST_PERMISSIONS = 0;
	private static final int			CHANGE_ACTIVITY  = 1001;
	
	/* Variables */
	private Timer						splashScreenTimer;
	private ImageView					backgroundView;
	private boolean						requestingPermissions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-sensor rotation lets the device turn this screen; the background image follows the
		// orientation in onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setContentView(R.layout.splash_screen);
		backgroundView = findViewById(R.id.splashScreenBackground);
		// Only landscape swaps the image here, so portrait keeps the image the layout sets.
		if(getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE){
            backgroundView.setImageResource(R.drawable.ar_night_splash_landscape);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer starts only once every permission is granted. Otherwise a request is made, and
		// onRequestPermissionsResult, which comes before the resume after its dialog, retries or
		// starts the timer itself.
		if(!requestingPermissions && splashScreenTimer == null && hasAllRequiredPermission())
			startTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer stops with this screen. The permission dialog pauses it too and hands it back;
		// any other pause finishes it, so the app returns through a new instance.
		if(splashScreenTimer != null) splashScreenTimer.cancel();
		if(!requestingPermissions)
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backgroundView.setImageResource(R.drawable.ar_night_splash_landscape);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            backgroundView.setImageResource(R.drawable.ar_night_splash_portrait);
        }
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result arrays are ignored and the grant state is read again. If anything is still
		// denied, the request is sent again.
		requestingPermissions = false;
		if(hasAllRequiredPermission())
			startTimer();
    }
    
    /* Check if permissions are all granted, request them if not */
    private boolean hasAllRequiredPermission(){
	// Below Android M there is no runtime check, so true is returned directly.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {           
            int permissionWriteStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    int permissionRecordAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
	    int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            if ((permissionWriteStorage != PackageManager.PERMISSION_GRANTED) || 
                (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) ||
                (permissionCamera != PackageManager.PERMISSION_GRANTED)) {
                    // All three permissions are requested together, even when only one is missing.
                    requestingPermissions = true;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                                    REQUEST_PERMISSIONS);
                    return false;
            }
        }
        return true;
    }
	
	/* Show the splashscreen for some time */
	private void startTimer(){
		splashScreenTimer = new Timer();
		// After 1500 ms the TimerTask runs on the Timer's own thread, so it only posts a message
		// and does no UI work.
		splashScreenTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(CHANGE_ACTIVITY);
				}
			}, 1500);
	}

	/**
	 * Bound to the main looper, so prepareNextScreen and startActivity run on the UI thread
	 * whatever thread sends the message.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_ACTIVITY:
				prepareNextScreen();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/* Check if there is CalneLix attached */
	private void prepareNextScreen(){
		// The device is checked once, after the delay. A device attached later is picked up by
		// WaitingForConnection.
		UsbDevice device = DataReceiver.getCalneLix(this);
        	if (device == null) {
			changeToWaitingForConnection();
		} else {
			changeToCalneLix();	
		}
	}
	
	private void changeToWaitingForConnection(){
		Intent intent = new Intent(this, WaitingForConnection.class);
		// The static flag is set before the start, so WaitingForConnection.onCreate sees it came
		// from here. CalneLix gets the same signal as an extra instead.
		WaitingForConnection.started = true;
		changeToNextScreen(intent);
	}
	
	private void changeToCalneLix(){
		Intent intent = new Intent(this, CalneLix.class);
		intent.putExtra("started", true);
		changeToNextScreen(intent);
	}
	
	private void changeToNextScreen(Intent intent){
		startActivity(intent);
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		finish();
	}
}
