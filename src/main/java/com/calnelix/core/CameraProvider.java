package com.calnelix.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnelix.arnight.CalneLix;

import java.nio.ByteBuffer;

/**
 * Brings the camera module's frames to the AR input plugin: DataReceiver reads them into
 * CalneLix.guiBuffer on one thread and GrayScaleToYUV_420 turns them into NV21 on another.
 */
public class CameraProvider {
	/**
	 * Messages for the handler given to the constructor: the module is connected, or it failed.
	 */
	public static final int 	CONNECTED = 31200;
	public static final int 	USB_ERR = 312001;

	private final Activity 		activity;
	private final Handler 		uiHandler;
	private final int 			frameWidth, frameHeight;
	private DataReceiver 		vp;
	private GrayScaleToYUV_420 	yuv;
	private Thread 				thYUV;

	/**
	 * DataReceiver's messages: CONNECTED and USB_ERR go on as 31200 and 312001, NEW_FRAME wakes
	 * the converter, and the IR state and battery level go on as they are.
	 */
	private final Handler frameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DataReceiver.CONNECTED:
				uiHandler.sendEmptyMessage(CONNECTED);
				break;
			case DataReceiver.USB_ERR:
				uiHandler.sendEmptyMessage(USB_ERR);
				break;
			case DataReceiver.NEW_FRAME:
				if (yuv != null) yuv.newFrame();
				break;
			default:
				uiHandler.sendMessage(Message.obtain(msg));
				break;
			}
		}
	};

	public CameraProvider(Activity activity, Handler uiHandler) {
		this.activity = activity;
		this.uiHandler = uiHandler;
		vp = new DataReceiver(activity, frameHandler, CalneLix.guiBuffer, CalneLix.numBuffers);
		frameWidth = vp.getFrameWidth();
		frameHeight = vp.getFrameHeight();
		for (int i = 0; i < CalneLix.numBuffers; i++) {
			CalneLix.guiBuffer[i] = ByteBuffer.allocateDirect(vp.getFrameSize());
		}
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	/**
	 * Starts reading and converting; each NV21 frame goes to listener. A DataReceiver that was
	 * closed can't read again, so every start makes new workers.
	 */
	public synchronized void start(GrayScaleToYUV_420.OnImageAvailableListener listener) {
		close();
		vp = new DataReceiver(activity, frameHandler, CalneLix.guiBuffer, CalneLix.numBuffers);
		yuv = new GrayScaleToYUV_420(CalneLix.guiBuffer, CalneLix.numBuffers, frameWidth, frameHeight, listener);
		thYUV = new Thread(yuv, "GrayScaleToYUV_420");
		thYUV.start();
		new Thread(vp, "DataReceiver").start();
	}

	/**
	 * Stops both threads and closes the module's connection. It does nothing when nothing runs.
	 */
	public synchronized void close() {
		if (yuv == null) {
			return;
		}
		vp.close();
		yuv.stop();
		try {
			thYUV.join();
		} catch (InterruptedException e) {}
		frameHandler.removeCallbacksAndMessages(null);
		yuv = null;
		thYUV = null;
	}
}
