/*
 * Waits for the USB device that getCalneLix matches, then opens CalneLix. onCreate picks one of
 * three routes from static flags: forward to CalneLix, go back to SplashScreen, or show the
 * waiting layout and build a receiver for USB attach broadcasts. onResume registers that receiver
 * and also checks for a device at once. onPause unregisters it and finishes the activity.
 */
package com.calnelix.arnight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calnelix.core.DataReceiver;

/**
 * This is WaitingForConnection activity of CalneLix
 * prepare USB CalneLix and listen CalneLix attachment
 * 
 * Should only run over SplashScreen activity
 */
public class WaitingForConnection extends Activity {
	/* Flag for SplashScreen checking */
	public static boolean				started;
	
	/* Variables */
	private BroadcastReceiver			mUsbReceiver;
	private ImageView backgroundView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// If CalneLix's static flag is set, this forwards to CalneLix and then ends the whole
		// process with exit(0).
		if(CalneLix.started){
			changeToCalneLix();
			Runtime.getRuntime().exit(0);
		}
		else if(!started){
			changeToSplashScreen();
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			setContentView(R.layout.waiting_for_connection);
			
			backgroundView = findViewById(R.id.waitingForConnectionBackground);
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            			backgroundView.setImageResource(R.drawable.ar_night_connect_landscape);
		        }
			
			mUsbReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// The attach broadcast comes for any USB device, so getCalneLix filters for
					// the one vendor and product pair before switching.
					if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && DataReceiver.getCalneLix(context) != null) {
						synchronized (this) {
							changeToCalneLix();
						}
					}
				}
			};
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The direct check after registering covers a device that was attached before this point,
		// since its attach broadcast has already gone out.
		registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		if(null != DataReceiver.getCalneLix(this)){
			changeToCalneLix();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mUsbReceiver);
		// Every pause ends this activity, so it is never resumed from the back stack.
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backgroundView.setImageResource(R.drawable.ar_night_connect_landscape);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            backgroundView.setImageResource(R.drawable.ar_night_connect_portrait);
        }
	}
	
	private void changeToCalneLix(){
		try {
			// Sleeps 200 ms on the calling thread before starting CalneLix. An interrupt only cuts
			// the wait short.
			Thread.sleep(200);
		} catch (InterruptedException e) {  }
		Intent intent = new Intent(this, CalneLix.class);
		// This is the same extra SplashScreen sets when it starts CalneLix.
		intent.putExtra("started", true);
		changeToNextScreen(intent,true);
	}
	
	private void changeToSplashScreen(){
		Intent intent = new Intent(this, SplashScreen.class);
		changeToNextScreen(intent, false);
	}
	
	/**
	 * withAnimation is false only for the return to SplashScreen. Both paths finish this activity
	 * after starting the next one.
	 */
	private void changeToNextScreen(Intent intent, boolean withAnimation){
		startActivity(intent);
		if(withAnimation)
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		finish();
	}
}
