/*
 * Runs a camera screen that feeds frames from a USB-attached device into the Evvivo SDK, and
 * layers a photo, burst and video capture interface over it. onCreate starts the SDK with a 2D
 * client tracker. The SDK's render extension callback builds the GL view, and the onInputPlugin*
 * methods create, start and close a CameraProvider on the UI thread; each frame it delivers goes
 * to native code as an NV21 byte array. Worker threads and java.util.Timer tasks report back
 * through uiHandler, which owns every view update. Many public static fields (pauseLock,
 * startRecord, orientation, offsets, bitmap buffers) hold state shared across the activity's parts
 * and visible to other classes.
 */
package com.calnelix.arnight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelix.core.CameraProvider;
import com.calnelix.core.DataReceiver;
import com.calnelix.core.GrayScaleToBitmap;
import com.calnelix.core.GrayScaleToYUV_420;
import com.calnelix.core.PreviewRenderer;
import com.calnelix.mediautils.LoadMedia;
import com.calnelix.mediautils.SaveImage;
import com.calnelix.mediautils.VideoRecorder;
import com.calnelix.opengl.ObjLoader;
import com.calnelix.evvivo.rendering.CustomSurfaceView;
import com.calnelix.evvivo.rendering.Driver;
import com.calnelix.evvivo.rendering.GLRenderer;
import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.ClientTrackerEventListener;
import com.evvivo.tracker.Tracker;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows the camera feed through the Evvivo SDK with a 2D client tracker and
 * external GL rendering. CameraProvider frames go to the native plugin as NV21 data. It only sets
 * up when launched with the "started" extra while the device is attached; otherwise it goes to
 * SplashScreen.
 */
public class CalneLix extends Activity implements ClientTrackerEventListener, ExternalRendering {

    /**
     * Log tag used by every Log call in this activity.
     */
    private static final String TAG = "CalneLix";
    /**
     * Normal-mode crop per side: preview and record bitmaps are the frame size minus twice these
     * offsets, so a 1280x720 frame would give 1024x576.
     */
    private static final int NORMAL_MODE_X_OFFSET = 128;
    private static final int NORMAL_MODE_Y_OFFSET = 72;
    /**
     * Fisheye mode crops nothing, so the bitmaps keep the full frame size.
     */
    private static final int FISHEYE_MODE_X_OFFSET = 0;
    private static final int FISHEYE_MODE_Y_OFFSET = 0;
    /**
     * Milliseconds between burst shots while the record button is held, i.e. 8 images per second.
     */
    private static final int PHOTO_BURST_INTERVAL = 125;
    private static final int MIN_SWIPE_DISTANCE = 200;
    /**
     * Delay in ms before a held press turns into a burst; a release before this takes one single
     * photo instead.
     */
    private static final int MIN_BLAST_PHOTO_ACTIVATE = 500;
    /**
     * Length of the guiBuffer, showPreview and recordImage arrays; updateImage receives an index
     * into them.
     */
    public static final int numBuffers = 4;
    /**
     * Message codes for uiHandler. They must stay distinct from each other and from
     * CameraProvider's CONNECTED and USB_ERR.
     */
    public static final int UPDATE_TIMER = 1005;
    public static final int UPDATE_RECORDING_INDICATOR = 1006;
    public static final int UPDATE_IMAGE_THUMBNAIL = 1007;
    public static final int UPDATE_PHOTO_BURST_COUNTER = 1008;
    public static final int SHOW_PHOTO_BURST_COUNTER = 1009;
    public static final int HIDE_PHOTO_BURST_COUNTER = 1010;
    public static final ByteBuffer[] guiBuffer = new ByteBuffer[numBuffers];
    /**
     * Preview bitmaps rebuilt by softReset for the current rotation and crop; saveCurrentImage
     * saves the one at currentIndex.
     */
    public static final Bitmap[] showPreview = new Bitmap[numBuffers];
    /**
     * Recording bitmaps rebuilt in recordStart at the recorder's size; updateImage draws the
     * indexed one onto the recorder's input surface.
     */
    public static final Bitmap[] recordImage = new Bitmap[numBuffers];
    /**
     * Capture modes held in currentMode. PHOTO_BURST_MODE is entered only by the burst timer
     * during a held press, and touch release or cancel puts the mode back to PHOTO_MODE.
     */
    private static final int PHOTO_MODE = 0;
    private static final int VIDEO_MODE = 1;
    private static final int PHOTO_BURST_MODE = 2;
    /**
     * Resolved once, when the class loads, as a calnelix folder under the public DCIM directory.
     */
    public static final File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/calnelix");
    public static int screenSize;
    /**
     * Last Surface.ROTATION_* value read from the display (0 to 3). An even value means 0 or 180,
     * where buffer width and height are swapped.
     */
    public static int orientation;
    /**
     * Rotation captured when recording starts, so the recorder and record bitmaps keep one size
     * even if the device turns mid-recording.
     */
    public static int recordOrientation;
    /**
     * Display density used to turn dp into px by truncation; at density 2.0, 120 dp becomes 240
     * px.
     */
    public static float dp;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set from the launch intent's "started" extra and cleared when uiHandler receives USB_ERR.
     */
    public static boolean started;
    /**
     * Starts true. onResume clears it and onPause sets it, and each change is pushed to g2c and
     * vp. softReset and saveSingleImage also raise it briefly.
     */
    public static boolean pauseLock = true;
    /**
     * True from recordStart to recordStop; updateImage draws into the recorder and onBackPressed
     * stops recording only while it is set.
     */
    public static boolean startRecord = false;
    /**
     * recordStart begins recording only while this is true.
     */
    public static boolean connected = false;
    /**
     * Toggled by the MuteMic listener, and only in video mode while not recording.
     */
    public static boolean micMute = false;
    /**
     * Goes with xOffset and yOffset: changeFisheyeMode flips it and swaps in the matching crop
     * offsets.
     */
    public static boolean fisheyeMode = false;
    /**
     * Photo-mode flag for whether the IR, fisheye and battery icons are gone. While it is set,
     * changeFisheyeMode does nothing.
     */
    public static boolean iconHidden = false;
    /**
     * Current crop offsets read by softReset and recordStart when they size bitmaps and the
     * recorder.
     */
    public static int xOffset = NORMAL_MODE_X_OFFSET;
    public static int yOffset = NORMAL_MODE_Y_OFFSET;
    /**
     * Buffer index last passed to updateImage; a photo save takes showPreview at this index.
     */
    private int currentIndex;
    private RelativeLayout mControlPanel;
    private TextView mRecordTimer;
    private ImageView mRecordButton;
    private ImageView mThumbnailImage;
    private ImageView mRecordingIndicator;
    private ImageView mMuteMic;
    private ImageView mFisheye;
    private ImageView mIrIndicator;
    private ImageView mBatteryLevel;
    private RelativeLayout mMuteMicContainer;
    private RelativeLayout mFisheyeContainer;
    private TextView mPhotoTextView;
    private TextView mVideoTextView;
    private TextView mPhotoBurstCounter;
    /**
     * Fires the burst saves during a held press; a new one is made on each ACTION_DOWN and
     * cancelled on release or when the finger leaves.
     */
    private Timer photoBurstTimer;
    /**
     * Counts recording seconds and blinks the recording indicator; both timers are created in
     * recordStart and cancelled in recordStop.
     */
    private Timer videoRecordTimer;
    private Timer recordingIndicatorTimer;
    private Typeface robotoRegularTypeFace;
    public SurfaceView sv;
    public SurfaceHolder surfaceHolder;
    /**
     * One of PHOTO_MODE, VIDEO_MODE or PHOTO_BURST_MODE. The touch listener runs only in the photo
     * modes and the click listener only in video mode.
     */
    private int currentMode = PHOTO_MODE;
    /**
     * Seconds recorded so far. The timer thread increments it, and parseTimerCounter formats it as
     * hh:mm:ss.
     */
    private int videoRecordCounter;
    /**
     * Number of burst shots taken in the current press; it goes to SaveImage with each save and
     * back to 0 when the press ends.
     */
    private int photoBurstCounter;
    /**
     * Set by a record click and cleared by a one-shot Timer 1 s after a start or stop, so quick
     * double taps cannot toggle twice.
     */
    private boolean recordButtonLock = false;
    /**
     * Kept as a field so onBackPressed can call recordStop on the same instance.
     */
    private RecordButtonOnClickListener recordButtonOnClickListener = new RecordButtonOnClickListener();
    private VideoRecorder vr;
    private Canvas mRecordCanvas;
    /**
     * Flipped every 500 ms by recordingIndicatorTimer; updateRecordingIndicator shows or hides the
     * dot from it, and recordStop clears it.
     */
    private boolean recordingIndicatorVisible = false;
    /**
     * Set when a press slides off the button or is cancelled; the following ACTION_UP then takes
     * no photo.
     */
    private boolean outsideRecordButton = false;
    private int irState = 0;
    private int batteryLevel = 15;
    private ArrayList<Integer> batteryImageList = new ArrayList<Integer>();
    private DataReceiver vp;
    private GrayScaleToBitmap g2c;
    public PreviewRenderer pr;
    private Thread thVP, thPR, thGC;
    /**
     * Remade for each single shot and for each burst. It is run synchronously through run(), not
     * started as a thread.
     */
    private SaveImage saveImageThread;

    /**
     * Unregistered in onPause when non-null; onResume drops the reference when the device is gone.
     */
    private BroadcastReceiver mUsbReceiver;
    /**
     * Stored only when the sensor can detect orientation, so onDestroy disables just a listener
     * that was enabled.
     */
    private OrientationEventListener orientationListener;

    // get the view of the display
    private Display display;
    private WindowManager mWindowManager;

    private float x1, y1, x2, y2;


    /**
     * Null until onInputPluginInitialized runs. The orientation listener and cleanUp check it
     * before use.
     */
    private CameraProvider _cameraProvider;
    /** The Evvivo SDK instance */
    private EvvivoSDK _evvivoSDK;
    /**
     * Renderer, GL view and its Driver are all built in onRenderExtensionCreated and stay null
     * before that, hence the null checks in the lifecycle methods.
     */
    private GLRenderer _glRenderer;
    private CustomSurfaceView _view;
    private Driver _driver;

    /**
     * Bound to the main looper so every branch may touch views; timer tasks, SaveImage and
     * CameraProvider send message codes here instead of changing the UI from their own threads.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIMER:
                    updateTimer();
                    break;
                case UPDATE_RECORDING_INDICATOR:
                    updateRecordingIndicator();
                    break;
                case UPDATE_IMAGE_THUMBNAIL:
                    updateThumbnailImage();
                    break;
                case UPDATE_PHOTO_BURST_COUNTER:
                    updatePhotoBurstCounter();
                    break;
                case SHOW_PHOTO_BURST_COUNTER:
                    showPhotoBurstCounter();
                    break;
                case HIDE_PHOTO_BURST_COUNTER:
                    hidePhotoBurstCounter();
                    break;
                // The camera link failed: mark the activity as not started and switch to the
                // waiting screen, which closes the camera through changeToNextScreen and finishes
                // this activity.
                case CameraProvider.USB_ERR:
                    started = false;
                    changeToWaitingForConnection();
                    break;
                // Once the camera connects, native code gets the provider's frame size and a fixed
                // 270-degree sensor-to-display rotation.
                case CameraProvider.CONNECTED:
                    setFrameSize(_cameraProvider.getFrameWidth(), _cameraProvider.getFrameHeight());
                    setImageSensorRotation(270);
                    break;
                default:
                    Log.i(TAG, "unknown message");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as false, which sends the user to SplashScreen.
        started = getIntent().getBooleanExtra("started", false);

        // Setup needs both the launch flag and an attached device; if either is missing, nothing
        // below is initialised and every nullable field stays null.
        if (started && DataReceiver.getCalneLix(CalneLix.this) != null) {
            // initialize all the needed variables
            robotoRegularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

            mWindowManager = this.getWindowManager();
            display = mWindowManager.getDefaultDisplay();

            // get the display pixel density to convert between dp and px
            dp = getResources().getDisplayMetrics().density;

            // Full sensor allows all four rotations, including reversed portrait and landscape, so
            // orientation can take each value the layout switches handle.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Rotation switches with a jump cut instead of the default rotate animation.
            setRotationAnimation();

            // Raises the calling thread, the main thread here, to nice value -20, the most favored
            // Linux level.
            android.os.Process.setThreadPriority(-20);

            // set the GUI orientation to be the same as the device orientation after the app first loads
            orientation = display.getRotation();

            // The sensor angle argument is ignored; the display rotation is read instead, and
            // orientation is updated only after the camera provider exists. Layout and buffers are
            // not rebuilt here.
            OrientationEventListener or = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_FASTEST) {

                public void onOrientationChanged(int orientation_) {
                    int newRotation = display.getRotation();
                    if (newRotation != orientation && _cameraProvider != null) {
                        orientation = newRotation;
                    }
                }
            };
            if (or.canDetectOrientation()) {
                or.enable();
                orientationListener = or;
            }

            // The asset manager is handed to ObjLoader before the SDK starts, which comes ahead of
            // onRenderExtensionCreated building the GLRenderer.
            ObjLoader.setAssetManager(getResources().getAssets());
            _evvivoSDK = new EvvivoSDK(this);
            final EvvivoSDKStartupConfiguration startupConfiguration = new EvvivoSDKStartupConfiguration("YOUR_EVVIVO_LICENSE_KEY", CameraSettings.CameraPosition.BACK, CameraSettings.CameraFocusMode.CONTINUOUS);
            // This activity is passed in as the ExternalRendering implementation, with back camera
            // and continuous focus in the startup configuration.
            _evvivoSDK.onCreate(getApplicationContext(), this, startupConfiguration);

            // The tracker loads its target file from the app assets; registering this activity
            // routes onTracking and onTargetLost to the renderer.
            final ClientTracker tracker = _evvivoSDK.getTrackerManager().create2dClientTracker("file:///android_asset/wtc/blazethenight.wtc");
            tracker.registerTrackerEventListener(this);

            // Native plugins are registered with the SDK's plugin manager by the two given names
            // before initNative is called.
            _evvivoSDK.getPluginManager().registerNativePlugins("evvivoPlugins", "customcamera");

            initNative();

        } else {
            changeToSplashScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The device is checked again on every resume, since it may have been detached while the
        // activity was in the background.
        UsbDevice calnelix = DataReceiver.getCalneLix(CalneLix.this);

        // Device gone: close the camera, drop the receiver reference so later code does not
        // unregister it, and leave for the splash screen.
        if (calnelix == null) {
            cleanUp();
            mUsbReceiver = null;
            changeToSplashScreen();
        } else {
            // Each component is checked for null because the failed-start path and an early resume
            // before the render extension leave them unset.
            pauseLock = false;
            if (g2c != null) g2c.setPauseLock(pauseLock);
            if (vp != null) vp.setPauseLock(pauseLock);
            if (_evvivoSDK != null) _evvivoSDK.onResume();
            if (_view != null) _view.onResume();
            if (_driver != null) {
                _driver.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume in reverse: pause the pipelines, then the SDK, the GL view and its
        // driver.
        pauseLock = true;
        if (g2c != null) g2c.setPauseLock(pauseLock);
        if (vp != null) vp.setPauseLock(pauseLock);
        // Unregistered only when set, since calling unregisterReceiver for a receiver that was
        // never registered throws.
        if (mUsbReceiver != null) unregisterReceiver(mUsbReceiver);
        if (_evvivoSDK != null) _evvivoSDK.onPause();
        if (_view != null) _view.onPause();
        if (_driver != null) {
            _driver.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the camera before the Activity is torn down, and stops following the sensor.
        cleanUp();
        if (orientationListener != null) orientationListener.disable();

        super.onDestroy();
        // The SDK is destroyed after the camera has been closed and the activity's own teardown
        // has run.
        if (_evvivoSDK != null) _evvivoSDK.onDestroy();
    }

    @Override
    public void onRenderExtensionCreated(RenderExtension renderExtension_) {
        // The SDK hands over its render extension here. The GL view wraps the renderer, and the
        // Driver is started and stopped by onResume and onPause.
        _glRenderer = new GLRenderer(this, renderExtension_);
        _view = new CustomSurfaceView(getApplicationContext(), _glRenderer);
        _driver = new Driver(_view, 24);

        // Hardware acceleration and keep-screen-on are set before the GL view becomes the content
        // view, replacing any earlier layout.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(_view);
    }

    @Override
    public void onErrorLoading(ClientTracker clientTracker_, String errorMessage_) {
        Log.v(TAG, "onErrorLoading: " + errorMessage_);
    }

    @Override
    public void onTrackerFinishedLoading(ClientTracker clientTracker_, String trackerFilePath_) {
        Log.v(TAG, "onTrackerFinishedLoading: " + trackerFilePath_);
    }

    @Override
    public void onTargetRecognized(Tracker tracker_, String targetName_) {
        Log.v(TAG, "onTargetRecognized: " + targetName_);
    }

    @Override
    public void onTracking(Tracker tracker_, RecognizedTarget recognizedTarget_) {
        // Each tracking update passes the current target to the renderer to draw against.
        _glRenderer.setCurrentlyRecognizedTarget(recognizedTarget_);
    }

    @Override
    public void onTargetLost(Tracker tracker_, String targetName_) {
        // Clearing the target to null stops the renderer from using a stale pose once the target
        // is out of view.
        _glRenderer.setCurrentlyRecognizedTarget(null);
    }

    @Override
    public void onExtendedTrackingQualityUpdate(Tracker tracker_, String targetName_, int oldTrackingQuality_, int newTrackingQuality_) {
    }

    ///////////////////////
    // Custom Functions //
    ///////////////////////

    public void onInputPluginInitialized() {
        // The provider is built on the main thread with uiHandler, so its CONNECTED and USB_ERR
        // messages reach this activity. runOnUiThread runs the task at once when already on the
        // main thread and posts it otherwise.
        Log.v(TAG, "onInputPluginInitialized");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _cameraProvider = new CameraProvider(CalneLix.this, uiHandler);
            }
        });
    }

    public void onInputPluginPaused() {
        Log.v(TAG, "onInputPluginPaused");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the provider built in onInputPluginInitialized; the resumed callback
                // starts it again.
                _cameraProvider.close();
            }
        });
    }

    public void onInputPluginResumed() {
        Log.v(TAG, "onInputPluginResumed");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every frame the provider delivers as a byte array goes straight to
                // notifyNewCameraFrameN21 on the provider's callback thread.
                _cameraProvider.start(new GrayScaleToYUV_420.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(byte[] image) {
                        notifyNewCameraFrameN21(image);
                    }
                });
            }
        });
    }

    public void onInputPluginDestroyed() {
        Log.v(TAG, "onInputPluginDestroyed");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _cameraProvider.close();
            }
        });
    }


    /**
     * Shared teardown for onResume's detach path, onDestroy and screen changes; it only closes the
     * camera, and does nothing before the provider exists.
     */
    private void cleanUp(){
        if (_cameraProvider != null) {
            _cameraProvider.close();
        }
    }

    @Override
    public void onBackPressed () {
        // Back stops an active recording first; a second press then leaves the activity.
        if (startRecord) {
            recordButtonOnClickListener.recordStop();
        } else {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Called with the buffer index of the newest frame. It records that index for photo saves, and
     * while recording it copies the matching record bitmap onto the recorder's input surface.
     */
    private void updateImage(int index) {
        currentIndex = index;

        if (startRecord) {
            // lockHardwareCanvas exists from API 23; older devices use the software lockCanvas.
            // Each lock must be paired with unlockCanvasAndPost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRecordCanvas = vr.mInputSurface.mSurface.lockHardwareCanvas();
            } else {
                mRecordCanvas = vr.mInputSurface.mSurface.lockCanvas(null);
            }
            mRecordCanvas.drawBitmap(recordImage[index], 0, 0, null);
            vr.mInputSurface.mSurface.unlockCanvasAndPost(mRecordCanvas);
        }
    }

    private void changeToSplashScreen() {
        Intent i = new Intent(this, SplashScreen.class);
        changeToNextScreen(i, false);
    }

    /**
     * The waiting screen's static flag is set before it launches, so it starts in its started
     * state.
     */
    private void changeToWaitingForConnection() {
        Intent i = new Intent(this, WaitingForConnection.class);
        WaitingForConnection.started = true;
        changeToNextScreen(i, true);
    }

    private void changeToGallery() {
        Intent i = new Intent(this, Gallery.class);
        changeToNextScreen(i, true);
    }

    /**
     * The camera is closed before the next activity starts, and this one finishes so it does not
     * stay on the back stack. The fade is applied only when animate is true.
     */
    private void changeToNextScreen(Intent i, boolean animate) {
        cleanUp();

        startActivity(i);
        if (animate) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
        finish();
    }

    private void setRotationAnimation() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        win.setAttributes(winParams);
    }

    /**
     * pauseLock stays raised for the whole rebuild and is cleared at the end, even when pr or g2c
     * is missing and nothing was rebuilt.
     */
    private void softReset() {
        // rebuilds the preview bitmaps for the current orientation and offsets
        // and restarts the gray scale conversion thread
        pauseLock = true;
        if (pr != null && g2c != null) {
            pr.setPauseLock(pauseLock);

            // The conversion thread is stopped and joined before its buffers are replaced, so it
            // never writes into bitmaps that are being swapped. An interrupt skips the wait.
            g2c.stop();
            orientation = display.getRotation();

            try {
                thGC.join();
            } catch (InterruptedException e) {
            }

            // Rotation 0 or 180 swaps the axes. With a 1280x720 frame and normal offsets, each
            // bitmap is 576x1024 at those rotations and 1024x576 at 90 or 270.
            for (int i = 0; i < numBuffers; i++) {
                if (orientation % 2 == 0) {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameHeight() - yOffset * 2, vp.getFrameWidth() - xOffset * 2, Bitmap.Config.ARGB_8888);
                } else {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth() - xOffset * 2, vp.getFrameHeight() - yOffset * 2, Bitmap.Config.ARGB_8888);
                }
            }

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            // pr gets the freshly measured display size, while g2c gets the static screenWidth and
            // screenHeight.
            pr.init(uiHandler, showPreview, size, surfaceHolder);
            g2c.init(xOffset, yOffset, screenWidth, screenHeight, showPreview);
            g2c.setOrientation(orientation);

            // A fresh thread is needed because a Java Thread cannot be restarted; priority
            // MAX_PRIORITY - 1 is 9.
            thGC = new Thread(g2c);
            thGC.setPriority(Thread.MAX_PRIORITY - 1);
            thGC.start();

            pr.setPauseLock(false);
        }
        pauseLock = false;
    }

    /**
     * Buffers are rebuilt for the new rotation first, then the controls are laid out for it.
     */
    private void resetRotation() {
        softReset();

        layoutRotation();

    }

    private void layoutRotation() {
        // get all the layout params ready for setting
        int controlPanelBarHeight = (int) (120 * dp);
        int recordButtonMargin = (int) (16 * dp);
        int thumbnailImageSize = (int) (50 * dp);
        int thumbnailImageBottomMargin = (int) (25 * dp);
        int thumbnailImageLeftMargin = (int) (40 * dp);
        int recordTimerMargin = (int) (12 * dp);
        int recordingIndicatorTopMargin = (int) (15 * dp);
        int recordingIndicatorRightMargin = (int) (6 * dp);
        int muteMicContainerTopMargin = (int) (6 * dp);
        int muteMicContainerLeftMargin = (int) (6 * dp);
        int muteMicContainerRightMargin = (int) (38 * dp);
        int irIndicatorWidth = (int) (23 * dp);
        int irIndicatorHeight = (int) (17 * dp);
        int irInidcatorTopMargin = (int) (16 * dp);
        int irInidcatorLeftMargin = (int) (16 * dp);
        int irInidcatorRightMargin = (int) (6 * dp);
        int batteryLevelWidth = (int) (25 * dp);
        int batteryLevelHeight = (int) (14 * dp);
        int batteryLevelTopMargin = (int) (17 * dp);
        int batteryLevelRightMargin = (int) (16 * dp);
        int batteryLevelLeftMargin = (int) (6 * dp);
        int fisheyeContainerWidth = (int) (43 * dp);
        int fisheyeContainerHeight = (int) (37 * dp);
        int fisheyeContainerTopMargin = (int) (6 * dp);
        int fisheyeContainerLeftMargin = (int) (6 * dp);
        int fisheyeContainerRightMargin = (int) (6 * dp);
        int fisheyeContainerLeftMarginToTimer = (int) (38 * dp);
        RelativeLayout.LayoutParams controlPanelParams = null;
        RelativeLayout.LayoutParams recordButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams thumbnailImageLayoutParams = new RelativeLayout.LayoutParams(
                thumbnailImageSize, thumbnailImageSize);
        RelativeLayout.LayoutParams recordTimerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams recordingIndicatorLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams muteMicContainerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams irIndicatorLayoutParams = new RelativeLayout.LayoutParams(
                irIndicatorWidth, irIndicatorHeight);
        RelativeLayout.LayoutParams batteryLevelLayoutParams = new RelativeLayout.LayoutParams(
                batteryLevelWidth, batteryLevelHeight);
        RelativeLayout.LayoutParams fisheyeContainerLayoutParams = new RelativeLayout.LayoutParams(
                fisheyeContainerWidth, fisheyeContainerHeight);

        // Rules shared by every rotation: the timer and the status icons sit along the top edge,
        // and the recording dot sits left of the timer.
        recordTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        recordingIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        recordingIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
        recordingIndicatorLayoutParams.setMargins(0, recordingIndicatorTopMargin, recordingIndicatorRightMargin, 0);
        muteMicContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        fisheyeContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        switch (orientation) {
            // Portrait: a full-width control bar at the bottom with the record button centered,
            // and the status icons across the top.
            case Surface.ROTATION_0:
                controlPanelParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, controlPanelBarHeight);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                recordButtonLayoutParams.setMargins(0, 0, 0, recordButtonMargin);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                thumbnailImageLayoutParams.setMargins(thumbnailImageLeftMargin, 0, 0, thumbnailImageBottomMargin);
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, recordTimerMargin, 0, 0);
                muteMicContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                muteMicContainerLayoutParams.setMargins(muteMicContainerLeftMargin, muteMicContainerTopMargin, 0, 0);
                irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                irIndicatorLayoutParams.setMargins(irInidcatorLeftMargin, irInidcatorTopMargin, 0, 0);
                batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                batteryLevelLayoutParams.setMargins(0, batteryLevelTopMargin, batteryLevelRightMargin, 0);
                fisheyeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.batteryIndicator);
                fisheyeContainerLayoutParams.setMargins(0, fisheyeContainerTopMargin, fisheyeContainerRightMargin, 0);
                break;
            // Landscape at 90: the bar becomes a full-height column at the end edge. The
            // thumbnail's margins swap roles, so it gets 25 dp on the right and 40 dp at the
            // bottom.
            case Surface.ROTATION_90:
                controlPanelParams = new RelativeLayout.LayoutParams(controlPanelBarHeight,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                recordButtonLayoutParams.setMarginEnd(recordButtonMargin);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                thumbnailImageLayoutParams.setMargins(0, 0, thumbnailImageBottomMargin, thumbnailImageLeftMargin);
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, recordTimerMargin, 0, 0);
                muteMicContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
                muteMicContainerLayoutParams.setMargins(0, muteMicContainerTopMargin, muteMicContainerRightMargin, 0);
                irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMicContainer);
                irIndicatorLayoutParams.setMargins(0, irInidcatorTopMargin, irInidcatorRightMargin, 0);
                batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.fisheyeContainer);
                batteryLevelLayoutParams.setMargins(batteryLevelLeftMargin, batteryLevelTopMargin, 0, 0);
                fisheyeContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
                fisheyeContainerLayoutParams.setMargins(fisheyeContainerLeftMarginToTimer, fisheyeContainerTopMargin, 0, 0);
                break;
            // Reversed portrait: the bar moves to the top, so every top-row item's top margin adds
            // controlPanelBarHeight to clear it.
            case Surface.ROTATION_180:
                controlPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        controlPanelBarHeight);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recordButtonLayoutParams.setMargins(0, recordButtonMargin, 0, 0);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                thumbnailImageLayoutParams.setMargins(0, thumbnailImageBottomMargin, thumbnailImageLeftMargin, 0);
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, controlPanelBarHeight + recordTimerMargin, 0, 0);
                recordingIndicatorLayoutParams.setMargins(0, controlPanelBarHeight + recordingIndicatorTopMargin, recordingIndicatorRightMargin, 0);
                muteMicContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
                muteMicContainerLayoutParams.setMargins(muteMicContainerLeftMargin, controlPanelBarHeight + muteMicContainerTopMargin, 0, 0);
                irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                irIndicatorLayoutParams.setMargins(irInidcatorLeftMargin, controlPanelBarHeight + irInidcatorTopMargin, 0, 0);
                batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                batteryLevelLayoutParams.setMargins(0, controlPanelBarHeight + batteryLevelTopMargin, batteryLevelRightMargin, 0);
                fisheyeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.batteryIndicator);
                fisheyeContainerLayoutParams.setMargins(0, controlPanelBarHeight + fisheyeContainerTopMargin, fisheyeContainerRightMargin, 0);
                break;
            // Landscape at 270: the bar becomes a column at the start edge, and the thumbnail sits
            // top-start with the same swapped margins as at 90.
            case Surface.ROTATION_270:
                controlPanelParams = new RelativeLayout.LayoutParams(controlPanelBarHeight,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                recordButtonLayoutParams.setMarginStart(recordButtonMargin);
                recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                thumbnailImageLayoutParams.setMargins(thumbnailImageBottomMargin, thumbnailImageLeftMargin, 0, 0);
                recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                recordTimerLayoutParams.setMargins(0, recordTimerMargin, 0, 0);
                muteMicContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);

                muteMicContainerLayoutParams.setMargins(0, muteMicContainerTopMargin, muteMicContainerRightMargin, 0);
                irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMicContainer);
                irIndicatorLayoutParams.setMargins(0, irInidcatorTopMargin, irInidcatorRightMargin, 0);
                batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.fisheyeContainer);
                batteryLevelLayoutParams.setMargins(batteryLevelLeftMargin, batteryLevelTopMargin, 0, 0);
                fisheyeContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
                fisheyeContainerLayoutParams.setMargins(fisheyeContainerLeftMarginToTimer, fisheyeContainerTopMargin, 0, 0);
                break;
        }
        // All params are applied together, then the mode labels are placed, since their rules
        // refer to the record button.
        mControlPanel.setLayoutParams(controlPanelParams);
        mRecordButton.setLayoutParams(recordButtonLayoutParams);
        mThumbnailImage.setLayoutParams(thumbnailImageLayoutParams);
        mRecordTimer.setLayoutParams(recordTimerLayoutParams);
        mRecordingIndicator.setLayoutParams(recordingIndicatorLayoutParams);
        mMuteMicContainer.setLayoutParams(muteMicContainerLayoutParams);
        mIrIndicator.setLayoutParams(irIndicatorLayoutParams);
        mBatteryLevel.setLayoutParams(batteryLevelLayoutParams);
        mFisheyeContainer.setLayoutParams(fisheyeContainerLayoutParams);

        updatePhotoVideoTextViewLayout();
    }

    /**
     * Colors the active mode label and positions both labels. In portrait the active label is
     * centered next to the button and the other sits beside it; at 90 and 270 both stack at the
     * same edge whatever the mode. In PHOTO_BURST_MODE neither branch runs, so both labels get
     * params without rules and keep their colors.
     */
    private void updatePhotoVideoTextViewLayout() {
        int controlPanelBarHeight = (int) (120 * dp);
        int aboveRecordButtonMargin = (int) (12 * dp);
        int videoPhotoTextViewMargin = (int) (18 * dp);
        int photoMarginToTheSide = (int) (25 * dp);
        int videoMarginToTheSide = (int) (27 * dp);

        int activeColor, inactiveColor;
        // Theme-aware getColor is used from API 23, and the older single-argument form below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeColor = getResources().getColor(R.color.mode_active, getTheme());
            inactiveColor = getResources().getColor(R.color.mode_inactive, getTheme());
        } else {
            activeColor = getResources().getColor(R.color.mode_active);
            inactiveColor = getResources().getColor(R.color.mode_inactive);
        }

        RelativeLayout.LayoutParams photoTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams videoTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (currentMode == PHOTO_MODE) {
            mPhotoTextView.setTextColor(activeColor);
            mVideoTextView.setTextColor(inactiveColor);

            switch (orientation) {
                case Surface.ROTATION_0:
                    photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    videoTextViewParams.setMargins(videoPhotoTextViewMargin, 0, 0, aboveRecordButtonMargin);
                    break;
                case Surface.ROTATION_90:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                    videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);
                    break;
                case Surface.ROTATION_180:
                    photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);
                    break;
                case Surface.ROTATION_270:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                    videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                    break;
            }
        } else if (currentMode == VIDEO_MODE) {
            mPhotoTextView.setTextColor(inactiveColor);
            mVideoTextView.setTextColor(activeColor);

            switch (orientation) {
                case Surface.ROTATION_0:
                    photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, videoPhotoTextViewMargin, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    videoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);
                    break;
                case Surface.ROTATION_90:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                    photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                    videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);
                    break;
                case Surface.ROTATION_180:
                    photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);
                    break;
                case Surface.ROTATION_270:
                    photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                    photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);

                    videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                    videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                    break;
            }
        }
        mPhotoTextView.setLayoutParams(photoTextViewParams);
        mVideoTextView.setLayoutParams(videoTextViewParams);
    }

    private void changeMode() {
        // Mode can't change while recording.
        if (!startRecord) {
            if (currentMode == PHOTO_MODE) { // in photo mode
                // change mode to video mode
                currentMode = VIDEO_MODE;

                // change control panel buttons
                mRecordButton.setImageResource(R.drawable.record_video_button_selector);
                // The timer is reset and shown as 00:00:00 before the video controls appear.
                videoRecordCounter = 0;
                mRecordTimer.setText(parseTimerCounter());
                mRecordTimer.setVisibility(View.VISIBLE);
                mMuteMic.setVisibility(View.VISIBLE);
                mIrIndicator.setVisibility(View.VISIBLE);
                mFisheye.setVisibility(View.VISIBLE);
                mBatteryLevel.setVisibility(View.VISIBLE);

            } else if (currentMode == VIDEO_MODE) { // in video mode
                // change mode to photo mode
                currentMode = PHOTO_MODE;

                // change control panel buttons
                mRecordButton.setImageResource(R.drawable.take_photo_button_selector);
                mRecordTimer.setVisibility(View.INVISIBLE);
                mMuteMic.setVisibility(View.INVISIBLE);
                // Flipping iconHidden here and then calling changeIconVisibility, which flips it
                // back, reapplies the current state: false becomes true and then false again,
                // showing the icons; true becomes false and then true again, hiding them.
                iconHidden = !iconHidden;
                changeIconVisibility();
            }

            updatePhotoVideoTextViewLayout();
        }
    }

    private void changeFisheyeMode() {
        // Blocked in photo mode while the icons are hidden, since the fisheye button is gone then.
        if (!(currentMode == PHOTO_MODE && iconHidden)) {
            if (fisheyeMode) { // currently in fisheye mode
                // module preview size according to normal mode
                xOffset = NORMAL_MODE_X_OFFSET;
                yOffset = NORMAL_MODE_Y_OFFSET;

                // change button image
                mFisheye.setImageResource(R.drawable.fisheye_off);

                // change fisheye mode to normal mode
                fisheyeMode = false;
            } else { // currently in normal mode
                // module preview size according to fisheye mode
                xOffset = FISHEYE_MODE_X_OFFSET;
                yOffset = FISHEYE_MODE_Y_OFFSET;

                // change button image
                mFisheye.setImageResource(R.drawable.fisheye_on);

                // change normal mode to fisheye mode
                fisheyeMode = true;
            }
            mFisheye.invalidate(); // force button to refresh

            // re-shape preview renderer
            softReset();
        }
    }

    /**
     * Acts only in photo mode, toggling iconHidden and showing or removing the IR, fisheye and
     * battery icons to match.
     */
    private void changeIconVisibility() {
        if (currentMode == PHOTO_MODE) {
            if (iconHidden) {
                iconHidden = false;

                mIrIndicator.setVisibility(View.VISIBLE);
                mFisheye.setVisibility(View.VISIBLE);
                mBatteryLevel.setVisibility(View.VISIBLE);
            } else {
                iconHidden = true;

                mIrIndicator.setVisibility(View.GONE);
                mFisheye.setVisibility(View.GONE);
                mBatteryLevel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tries the media files in array order until one yields a thumbnail, and hides the view if
     * none does. A null or empty list leaves the view as it was.
     */
    public void updateThumbnailImage() {
        File[] mediaFiles = LoadMedia.getMediaDirectoryFiles();

        if (mediaFiles != null && mediaFiles.length > 0) {
            Bitmap thumbnailBitmap = null;
            int mediaIndex = 0;
            while (thumbnailBitmap == null && mediaIndex < mediaFiles.length) {
                thumbnailBitmap = LoadMedia.loadThumbnail(CalneLix.this, mediaFiles[mediaIndex]);
                mediaIndex++;
            }
            if (thumbnailBitmap == null) {
                mThumbnailImage.setVisibility(View.GONE);
            } else {
                mThumbnailImage.setVisibility(View.VISIBLE);
                mThumbnailImage.setImageBitmap(thumbnailBitmap);
            }

            mThumbnailImage.invalidate();
        }
    }

    private void updateTimer() {
        mRecordTimer.setText(parseTimerCounter());
    }

    private void updateRecordingIndicator() {
        if (recordingIndicatorVisible) {
            mRecordingIndicator.setVisibility(View.VISIBLE);
        } else {
            mRecordingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, e.g. 3725 gives 01:02:05. %02d is a minimum
     * width, so 100 or more hours prints three digits.
     */
    private String parseTimerCounter() {
        // convert videoRecordCounter to second, minute and hour
        int hour = videoRecordCounter / 3600;
        int minute = videoRecordCounter % 3600 / 60;
        int second = videoRecordCounter % 60;

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private void updatePhotoBurstCounter() {
        mPhotoBurstCounter.setText(Integer.toString(photoBurstCounter));
    }

    private void showPhotoBurstCounter() {
        mPhotoBurstCounter.setVisibility(View.VISIBLE);
    }

    private void hidePhotoBurstCounter() {
        mPhotoBurstCounter.setVisibility(View.INVISIBLE);
    }

    /**
     * The shutter sound plays and the preview flashes black; the loop keeps retrying lockCanvas on
     * the calling thread until the surface hands out a canvas.
     */
    private void saveSingleImage() {
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);

        // flash the preview black as shutter feedback
        pauseLock = true;
        Canvas c = null;
        while (c == null) c = surfaceHolder.lockCanvas();
        c.drawColor(Color.BLACK);
        surfaceHolder.unlockCanvasAndPost(c);
        pauseLock = false;

        saveImageThread = new SaveImage(uiHandler);
        saveCurrentImage();
    }

    /**
     * SaveImage.run() is called directly, so the save runs on the caller: the main thread for a
     * single photo, the burst Timer thread during a burst.
     */
    private void saveCurrentImage() {
        saveImageThread.save(showPreview[currentIndex], photoBurstCounter);
        saveImageThread.run();
    }

    private class ThumbnailOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            File[] mediaFiles = LoadMedia.getMediaDirectoryFiles();
            // The gallery opens only when there is at least one media file.
            if (mediaFiles != null && mediaFiles.length > 0) changeToGallery();
        }
    }

    /**
     * Acts only in video mode. recordButtonLock blocks a second toggle until the one-shot timer in
     * recordStart or recordStop clears it 1 s later; a start that records nothing clears it at once.
     */
    private class RecordButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (currentMode == VIDEO_MODE && !recordButtonLock) {
                // a 1 second lock is kept between two record start/stop actions
                recordButtonLock = true;

                // don't allow record to stop/start within 1 second
                if (startRecord) {
                    recordStop();
                } else {
                    recordStart();
                }
            }
        }

        /**
         * Captures the rotation once and sizes the recorder like the preview buffers: rotation 0
         * or 180 swaps width and height.
         */
        public void recordStart() {
            recordOrientation = orientation;

            g2c.setRecordOrientation(recordOrientation);

            if (recordOrientation % 2 == 0) {
                vr = new VideoRecorder(vp.getFrameHeight() - yOffset * 2, vp.getFrameWidth() - xOffset * 2, 2000000);
            } else {
                vr = new VideoRecorder(vp.getFrameWidth() - xOffset * 2, vp.getFrameHeight() - yOffset * 2, 2000000);
            }
            // Recording starts only while connected; otherwise the else branch releases the button
            // lock at once.
            if (vr != null && connected) {
                videoRecordCounter = 0;
                uiHandler.sendEmptyMessage(UPDATE_TIMER);
                videoRecordTimer = new Timer();
                recordingIndicatorTimer = new Timer();
                // The seconds counter first fires after 1 s. The indicator toggles every 500 ms
                // from 0, so it blinks once per second.
                videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        videoRecordCounter++;
                        uiHandler.sendEmptyMessage(UPDATE_TIMER);
                    }
                }, 1000, 1000);

                recordingIndicatorTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (recordingIndicatorVisible) {
                            recordingIndicatorVisible = false;
                        } else {
                            recordingIndicatorVisible = true;
                        }
                        uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
                    }
                }, 0, 500);

                // change record video button image
                mRecordButton.setImageResource(R.drawable.stop_record_video_button_selector);

                mPhotoTextView.setVisibility(View.INVISIBLE);
                mVideoTextView.setVisibility(View.INVISIBLE);
                mThumbnailImage.setVisibility(View.INVISIBLE);
                mMuteMic.setVisibility(View.INVISIBLE);
                mFisheye.setVisibility(View.INVISIBLE);
                mControlPanel.setBackgroundColor(Color.TRANSPARENT);

                // Record bitmaps are rebuilt at exactly the recorder's width and height so
                // updateImage can draw them at 0,0.
                for (int i = 0; i < numBuffers; i++) {
                    if (recordOrientation % 2 == 0) {
                        recordImage[i] = Bitmap.createBitmap(vp.getFrameHeight() - yOffset * 2, vp.getFrameWidth() - xOffset * 2, Bitmap.Config.ARGB_8888);
                    } else {
                        recordImage[i] = Bitmap.createBitmap(vp.getFrameWidth() - xOffset * 2, vp.getFrameHeight() - yOffset * 2, Bitmap.Config.ARGB_8888);
                    }
                }
                // g2c gets the new buffers before the startRecord flag and both recorders start,
                // so updateImage never draws an unfilled frame set.
                g2c.initRecord(recordImage);

                startRecord = true;
                g2c.startRecord();
                vr.startRecord();

                // A one-shot timer frees the record button 1 s after starting.
                Timer recordButtonRunOnceTimer = new Timer();
                recordButtonRunOnceTimer.schedule(new TimerTask() {
                    public void run() {
                        recordButtonLock = false;
                    }
                }, 1000);
            } else {
                // Nothing started, so the button is free again at once.
                recordButtonLock = false;
            }
        }

        /**
         * Does nothing when no recorder was ever made. onBackPressed calls this directly,
         * bypassing the button lock check.
         */
        public void recordStop() {
            if (vr != null) {
                // change record video button image
                mRecordButton.setImageResource(R.drawable.record_video_button_selector);
                mPhotoTextView.setVisibility(View.VISIBLE);
                mVideoTextView.setVisibility(View.VISIBLE);
                mThumbnailImage.setVisibility(View.VISIBLE);
                mMuteMic.setVisibility(View.VISIBLE);
                mFisheye.setVisibility(View.VISIBLE);

                // Both timers are cancelled before the counter and indicator are reset, so a late
                // tick can't overwrite the reset.
                videoRecordTimer.cancel();
                recordingIndicatorTimer.cancel();
                videoRecordCounter = 0;
                uiHandler.sendEmptyMessage(UPDATE_TIMER);
                recordingIndicatorVisible = false;
                uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
                int transparent30Black;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    transparent30Black = getResources().getColor(R.color.black_30_percentage_transparent, getTheme());
                } else {
                    transparent30Black = getResources().getColor(R.color.black_30_percentage_transparent);
                }
                mControlPanel.setBackgroundColor(transparent30Black);

                // startRecord is cleared before the recorder stops, so updateImage stops drawing
                // into its surface first; the thumbnail then refreshes to the newest media.
                startRecord = false;
                vr.stopRecord();
                g2c.stopRecord();
                updateThumbnailImage();

                Timer recordButtonRunOnceTimer = new Timer();
                recordButtonRunOnceTimer.schedule(new TimerTask() {
                    public void run() {
                        recordButtonLock = false;
                    }
                }, 1000);
            }
        }
    }

    private class RecordButtonOnTouchListener implements View.OnTouchListener {
        private Rect rect;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean eventHandled = false;
            // Handles touches only in the photo modes; in video mode the click listener takes
            // over.
            if (currentMode == PHOTO_MODE || currentMode == PHOTO_BURST_MODE) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The button's bounds are saved in parent coordinates for the move test.
                        rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        outsideRecordButton = false;

                        // highlight button
                        view.setPressed(true);
                        photoBurstCounter = 0;
                        photoBurstTimer = new Timer();
                        // The first tick, 500 ms after the press, switches to burst mode, shows
                        // the counter and makes a low-priority SaveImage; later ticks come every
                        // 125 ms. Holding for 1 s gives ticks at 500, 625, 750, 875 and 1000 ms,
                        // so 5 images.
                        photoBurstTimer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                if (currentMode != PHOTO_BURST_MODE) {
                                    currentMode = PHOTO_BURST_MODE;
                                    uiHandler.sendEmptyMessage(UPDATE_PHOTO_BURST_COUNTER);
                                    uiHandler.sendEmptyMessage(SHOW_PHOTO_BURST_COUNTER);
                                    saveImageThread = new SaveImage(uiHandler);
                                    saveImageThread.setPriority(Thread.MIN_PRIORITY + 2);
                                }
                                photoBurstCounter++;

                                // save image
                                saveCurrentImage();
                                uiHandler.sendEmptyMessage(UPDATE_PHOTO_BURST_COUNTER);
                            }
                        }, MIN_BLAST_PHOTO_ACTIVATE, PHOTO_BURST_INTERVAL);
                        // Consuming ACTION_DOWN is what makes the view receive the later move and
                        // up events.
                        eventHandled = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE:
                        // rect holds the button's bounds in parent coordinates, while
                        // event.getX/getY are relative to the view. Adding getLeft/getTop converts
                        // them, e.g. a view at left 300 with a touch at x 20 is tested at 320. A
                        // cancelled gesture ends like a move off the button.
                        if (event.getAction() == MotionEvent.ACTION_MOVE && rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        } else {
                            outsideRecordButton = true;
                            // un-highlight button
                            view.setPressed(false);
                            photoBurstTimer.cancel();
                            if (currentMode == PHOTO_BURST_MODE) {
                                uiHandler.sendEmptyMessage(HIDE_PHOTO_BURST_COUNTER);
                                uiHandler.sendEmptyMessage(UPDATE_IMAGE_THUMBNAIL);
                            }
                            photoBurstCounter = 0;
                            currentMode = PHOTO_MODE;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Ignored when the finger already slid off the button, since the cancel
                        // path has already ended the press.
                        if (!outsideRecordButton) {
                            // un-highlight button
                            view.setPressed(false);
                            photoBurstTimer.cancel();
                            // If the burst timer never fired, this was a short tap and takes one
                            // photo; if it did, the burst just ends and the thumbnail refreshes.
                            if (currentMode == PHOTO_MODE) {
                                saveSingleImage();
                            } else if (currentMode == PHOTO_BURST_MODE) {
                                uiHandler.sendEmptyMessage(HIDE_PHOTO_BURST_COUNTER);
                                uiHandler.sendEmptyMessage(UPDATE_IMAGE_THUMBNAIL);
                            }
                            photoBurstCounter = 0;
                            currentMode = PHOTO_MODE;
                        }
                        // The final false return leaves MOVE and CANCEL unconsumed, while DOWN and
                        // UP are consumed.
                        eventHandled = true;
                        break;
                }
            }
            return eventHandled;
        }
    }

    private class SwapPhotoVideoMode implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            changeMode();
        }
    }

    private class MuteMic implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The mic toggle works only in video mode and not during a recording, so the setting
            // cannot change mid-file.
            if (currentMode == VIDEO_MODE) {
                if (!startRecord) {
                    if (micMute) {
                        micMute = false;
                        mMuteMic.setImageResource(R.drawable.unmute_icon);

                    } else {
                        micMute = true;
                        mMuteMic.setImageResource(R.drawable.mute_icon);
                    }
                    mMuteMic.invalidate();
                }
            }
        }
    }

    private class ChangeFisheyeMode implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            changeFisheyeMode();
        }
    }

    /**
     * Native entry points. notifyNewCameraFrameN21 receives each camera frame; setFrameSize and
     * setImageSensorRotation are driven by message CameraProvider.CONNECTED.
     */
    private native void initNative();
    private native void setCameraFieldOfView(double fieldOfView);
    private native void notifyNewCameraFrame(int width, int height, byte[] yImageData, int yPixelStride, int yRowStride, int uImageDataOffset, int uvPixelStride, byte[] uImageData, int vImageDataOffset, int uvRowStride, byte[] vImageData, int imageSensorToDisplayRotation, int imageFlipFlag);
    /**
     * Called for every frame delivered by the CameraProvider started in onInputPluginResumed.
     */
    private native void notifyNewCameraFrameN21(byte[] nv21Data);
    private native void setDefaultDeviceOrientationLandscape(boolean isLandscape);
    private native void setFrameSize(int width, int height);
    private native void setImageSensorRotation(int imageSensorToDisplayRotation);

}
