package com.calnelix.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The thread that turns frame byteBuffers into NV21 images: the gray frame is the Y plane and
 * every U/V byte is the neutral 128.
 */
public class GrayScaleToYUV_420 implements Runnable {

	public interface OnImageAvailableListener {
		void onImageAvailable(byte[] image);
	}

	public boolean 				loop = true;

	private final ByteBuffer[] 	guiBuffer;
	private final int 			numBuffers;
	private final int 			ySize;
	private final byte[] 		nv21;
	private final OnImageAvailableListener listener;
	/**
	 * currBuffNum indexes the next input buffer; currBuffLength counts pending frames, from 0 to
	 * numBuffers. Both change only under token.
	 */
	private int 				currBuffNum = 0;
	private int 				currBuffLength = 0;
	private boolean 			pauseLock = true;
	private final Object 		token = new Object();

	public GrayScaleToYUV_420(ByteBuffer[] b, int numBuffers, int width, int height,
			OnImageAvailableListener listener) {
		guiBuffer = b;
		this.numBuffers = numBuffers;
		this.listener = listener;
		ySize = width * height;
		nv21 = new byte[ySize * 3 / 2];
		Arrays.fill(nv21, ySize, nv21.length, (byte) 128);
	}

	public void setPauseLock(boolean b) {
		synchronized (token) {
			pauseLock = b;
			token.notify();
		}
	}

	/**
	 * Counts a new frame in the ring and skips the oldest pending one when the converter is too slow
	 */
	public void newFrame() {
		synchronized (token) {
			if (currBuffLength >= numBuffers) {
				currBuffNum = (currBuffNum + 1) % numBuffers;
			} else {
				currBuffLength++;
			}
			token.notify();
		}
	}

	/**
	 * Entry point
	 */
	@Override
	public void run() {
		setPauseLock(false);
		while (true) {
			int index;
			synchronized (token) {
				while (loop && (currBuffLength == 0 || pauseLock)) {
					try {
						token.wait();
					} catch (InterruptedException e) {}
				}
				if (!loop) {
					break;
				}
				index = currBuffNum;
			}
			ByteBuffer frame = guiBuffer[index].duplicate();
			frame.rewind();
			frame.get(nv21, 0, ySize);
			listener.onImageAvailable(nv21);
			synchronized (token) {
				// A frame that newFrame skipped meanwhile is no longer counted.
				if (currBuffNum == index) {
					currBuffNum = (currBuffNum + 1) % numBuffers;
					currBuffLength--;
				}
			}
		}
	}

	/**
	 * Stops the conversion thread
	 */
	public void stop() {
		synchronized (token) {
			pauseLock = true;
			loop = false;
			token.notify();
		}
	}
}
