/*
 * Checks GrayScaleToBitmap on an 8 × 4 frame. For a border of 0 or 1 pixel and each of the four
 * orientations, it must fill the bitmap with the cropped frame turned to match, as opaque gray,
 * and post UPDATE_IMAGE.
 */
package com.calnelix.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnelix.TestHost;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrayScaleToBitmapTest {
	private static final int CAM_WIDTH = 8, CAM_HEIGHT = 4;

	/** The frame's pixel at (x, y) is 10 y + x. */
	private static int frame(int x, int y) {
		// Values run from 0 to 37, so each fits in a byte without turning negative.
		return 10 * y + x;
	}

	@Test
	public void framesAreCroppedTurnedForTheOrientationAndGray() throws Exception {
		ByteBuffer[] buffer = {ByteBuffer.allocateDirect(CAM_WIDTH * CAM_HEIGHT)};
		for (int y = 0; y < CAM_HEIGHT; y++)
			for (int x = 0; x < CAM_WIDTH; x++) buffer[0].put(y * CAM_WIDTH + x, (byte) frame(x, y));

		for (int offset = 0; offset <= 1; offset++) {
			int cropWidth = CAM_WIDTH - 2 * offset, cropHeight = CAM_HEIGHT - 2 * offset;
			for (int orientation = 0; orientation < 4; orientation++) {
				boolean portrait = orientation % 2 == 0;
				// Even orientations are portrait, so the bitmap swaps the crop's sides: offset 1
				// gives a 6 × 2 crop and a 2 × 6 portrait bitmap.
				Bitmap[] bitmap = {Bitmap.createBitmap(portrait ? cropHeight : cropWidth,
						portrait ? cropWidth : cropHeight, Bitmap.Config.ARGB_8888)};
				Message[] update = new Message[1];
				Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						update[0] = Message.obtain(msg);
					}
				};
				GrayScaleToBitmap g2c = new GrayScaleToBitmap(handler, buffer, 1);
				g2c.init(offset, offset, CAM_WIDTH, CAM_HEIGHT, bitmap);
				// A new ARGB bitmap is transparent, so init must paint it opaque black.
				assertEquals(0xFF000000, bitmap[0].getPixel(0, 0));
				g2c.setOrientation(orientation);
				g2c.Gray2Color();
				Thread thread = new Thread(g2c);
				thread.start();
				TestHost.idleUntil(() -> update[0] != null, 2000);
				// The thread is stopped and joined before the pixels are read, so no write from it
				// overlaps the checks.
				g2c.stop();
				thread.join();
				assertEquals(GrayScaleToBitmap.UPDATE_IMAGE, update[0].what);

				for (int y = 0; y < bitmap[0].getHeight(); y++) {
					for (int x = 0; x < bitmap[0].getWidth(); x++) {
						// 1 is the frame as it is, 3 upside down, 0 a quarter turn anticlockwise, 2 clockwise
						int gray = orientation == 1 ? frame(x + offset, y + offset)
								: orientation == 3 ? frame(cropWidth - 1 - x + offset, cropHeight - 1 - y + offset)
								: orientation == 0 ? frame(cropWidth - 1 - y + offset, x + offset)
								: frame(y + offset, cropHeight - 1 - x + offset);
						// For example, with orientation 0 and offset 1, pixel (0, 0) reads
						// frame(6, 1) = 16 and is expected as 0xFF101010.
						assertEquals("orientation " + orientation + " offset " + offset + " at " + x + "," + y,
								0xFF000000 | gray * 0x010101, bitmap[0].getPixel(x, y));
					}
				}
			}
		}
	}
}
