package com.calnelix.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * The thread that converting frame byteBuffers into Bitmap
 */
public class GrayScaleToBitmap implements Runnable {
        private static final String		TAG = "GrayScaleToBitmap";
	
	public volatile boolean 	loop;
	public boolean 				startRecord;
	public static final int 	UPDATE_IMAGE = 31000;

    // interface between JAVA <--> NATIVE
    public native void convert(long bitmapPixels, ByteBuffer grayBuf, 
				int xOffset, int yOffset, int camWidth, int camHeight,
				int bitmapWidth, int bitmapHeight, int orientation);
    public native void initBitmap(long bitmapPixels, int size);
    public native long lockBitmap(Bitmap buf);
    public native void unlockBitmap(Bitmap buf);


	private long 				recordBitmapPixels;
	private long 				previewBitmapPixels;
	/**
	 * g2cBuffNum indexes the output bitmaps and currBuffNum the input buffers. currBuffLength
	 * counts pending frames, from 0 to numBuffers. They change under this object's lock.
	 */
	private int 				g2cBuffNum = 0; 
	private int 				numBuffers;
	private int 				width, height;
	private int 				recordWidth, recordHeight;
	private int 				inputWidth, inputHeight;
    private int 				currBuffNum = 0;
    private int 				currBuffLength = 0; 
	private int 				orientation = 0;
	private int 				recordOrientation = 0;
	private int 				xOffset;
	private int 				yOffset;
	private volatile boolean 	pauseLock = true;
	private boolean 			startRecordFlag = false;
	private Bitmap[] 			showPreview;
	private Bitmap[] 			recordImage;
	private ConvertColor 		previewThread;
	private ConvertColor 		recordThread;
	private Handler 			uiMsg; // for display
	private ByteBuffer[] 		guiBuffer; // for display
	private Object 				token;

	static{
		System.loadLibrary("usb-jni");
	}

	public GrayScaleToBitmap(Handler h, ByteBuffer[] b, int i) {
		token = new Object();
		uiMsg = h;
		guiBuffer = b;
		numBuffers = i;
	}
	
	/**
	 * Compute and allocate memory on native for bitmap building
	 */
	public void init(int offsetX, int offsetY, int xRes, int yRes, Bitmap[] b) {
		xOffset = offsetX;
		yOffset = offsetY;
		inputWidth = xRes;
		inputHeight = yRes;
		// Every bitmap is taken to be the size of b[0], and b needs at least numBuffers entries.
		width = b[0].getWidth();
		height = b[0].getHeight();
		showPreview = b;

		for (int i = 0; i < numBuffers; i++) {
			previewBitmapPixels = lockBitmap(b[i]);
			initBitmap(previewBitmapPixels, width * height);
			unlockBitmap(b[i]);
		}
		loop = true;
	}

	public void initRecord(Bitmap[] b) {
		recordImage = b;

		for (int i = 0; i < numBuffers; i++) {
			recordBitmapPixels = lockBitmap(b[i]);
			initBitmap(recordBitmapPixels, b[0].getWidth() * b[0].getHeight());
			unlockBitmap(b[i]);
		}

		recordWidth = b[0].getWidth();
		recordHeight = b[0].getHeight();
	}
	
	public void setPauseLock(boolean b) {
		pauseLock = b;
		return;
	}

	public void startRecord() {
		startRecordFlag = true;
	}

	public void stopRecord() {
		startRecordFlag = false;
	}

	public void setOrientation(int o) {
		orientation = o;
	}
	
	public void setRecordOrientation(int o) {
		recordOrientation = o;
	}

	/**
	 * Runs the preview and record conversions on separate threads
	 */
	private void Convert() {

		// startRecord is fixed per frame, so the record bitmap is unlocked only if it was locked,
		// even when stopRecord lands mid-frame.
		startRecord = false; 
		
		// Preview and record conversion run on parallel threads. Each bitmap stays locked until
		// its thread is joined.
		ConvertPreview();

		if (startRecordFlag) {
			startRecord = true;
			ConvertRecord();
		}

		unlockPreview();

		if (startRecord) {
			unlockRecord();
		}

	}


	private void ConvertPreview() { 
		previewBitmapPixels = lockBitmap(showPreview[g2cBuffNum]);
		previewThread = new ConvertColor(previewBitmapPixels, 
										width, height, orientation);
		// Priority 9 is just below Thread.MAX_PRIORITY (10).
		previewThread.setPriority(9);
		previewThread.start();
	}


	private void ConvertRecord() {
		recordBitmapPixels = lockBitmap(recordImage[g2cBuffNum]);
		recordThread = new ConvertColor(recordBitmapPixels, 
										recordWidth, recordHeight, recordOrientation);
		recordThread.setPriority(9);
		recordThread.start();
	}


	private void unlockPreview() { // wait for thread to finish
		try {
			previewThread.join();
		} catch (InterruptedException e) {}
		unlockBitmap(showPreview[g2cBuffNum]);
	}

	private void unlockRecord() { // wait for thread to finish
		try {
			recordThread.join();
		} catch (InterruptedException e) {}
			unlockBitmap(recordImage[g2cBuffNum]);
	}

	/** 
	 * Increments the buffer counts and skips a buffer when g2c is too slow
	 */ 
	public synchronized void Gray2Color() {
		// When full, the oldest pending frame is skipped. For example, with numBuffers 3, length 3
		// and currBuffNum 1, currBuffNum becomes 2.
		if (currBuffLength >= numBuffers) {
			currBuffNum++;
			currBuffNum %= numBuffers;
		} else {
			currBuffLength++;
			// run waits only when the count is 0, so only the first pending frame needs to wake
			// it.
			if (currBuffLength == 1) { // Our buffer is ready, start!
				synchronized(token) {
					token.notify();
				}
			}
		}
	}

	/**
	 * Entry point
	 */
	@Override 
	public void run() {
		pauseLock = false;

		while (loop) {
			// The count and loop are read under token, which Gray2Color and stop notify, so no
			// notify comes between the check and the wait.
			synchronized(token) {
				if (currBuffLength == 0 && loop) {
					try {
						token.wait();
					} catch (InterruptedException e) {}
				}	
			}
		
			// stop() clears loop and notifies, so a waiting run exits here without converting.
			if (loop != true) {
				break;
			}

			if (!pauseLock) {
				Convert();
				Message msg = uiMsg.obtainMessage(UPDATE_IMAGE);
				msg.arg1 = g2cBuffNum;
				uiMsg.sendMessage(msg);
				// The input and output indexes advance together, and one pending frame is
				// consumed.
				synchronized(this) {
					currBuffNum++;
					currBuffNum %= numBuffers;
					g2cBuffNum++;
					g2cBuffNum %= numBuffers;
					currBuffLength--;
				}
			}
		}
	}

	/**
	 * Stops the conversion thread
	 */
	public void stop() {
		pauseLock = true;
		loop = false;
			synchronized(token) {
				token.notify();
		}
	}

	private class ConvertColor extends Thread {

		private long pointer; // address of pixels
		private int width;
		private int height;
		private int orientation;

		public ConvertColor(long p, int w, int h, int o) {
			pointer = p;
			width = w;
			height = h;
			orientation = o;
		}

		@Override 
		public void run() {	
			// Both conversion threads read the same input buffer at currBuffNum.
			convert(pointer, guiBuffer[currBuffNum], 
					xOffset, yOffset, inputWidth, inputHeight, 
								width, height, 
								orientation);
		}
	}
	
}
