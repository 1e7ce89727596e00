/*
 * Stand-in for the AR SDK's 2D tracker. A target is recognized when a QR code in the camera frame
 * decodes to its name (zxing reads the frame's Y plane). It reports onTargetRecognized once, then
 * onTracking for every frame that still shows the code, and onTargetLost when it goes. The view
 * matrix puts a unit-size model where the code sits: its centre, size and turn in the frame, seen
 * through a camera of FIELD_OF_VIEW degrees whose image is turned by the sensor rotation.
 */
package com.evvivo.tracker;

import android.opengl.Matrix;

import com.evvivo.common.tracking.RecognizedTarget;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Set;

public abstract class Tracker {
	private static final float FIELD_OF_VIEW = 60f;

	/** Null until the target collection has loaded. */
	protected volatile Set<String> targetNames;
	protected volatile ClientTrackerEventListener listener;
	private final QRCodeReader reader = new QRCodeReader();
	private String currentTarget;

	synchronized void processFrame(byte[] nv21, int width, int height, int rotation) {
		Set<String> names = targetNames;
		ClientTrackerEventListener events = listener;
		if (names == null || events == null) {
			return;
		}
		Result code = decode(nv21, width, height);
		String name = code != null && names.contains(code.getText()) ? code.getText() : null;
		if (currentTarget != null && !currentTarget.equals(name)) {
			events.onTargetLost(this, currentTarget);
			currentTarget = null;
		}
		if (name == null) {
			return;
		}
		if (currentTarget == null) {
			currentTarget = name;
			events.onTargetRecognized(this, name);
		}
		events.onTracking(this, locate(name, code.getResultPoints(), width, height, rotation));
	}

	private Result decode(byte[] nv21, int width, int height) {
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/**
	 * points are the code's bottom-left, top-left and top-right finder patterns, in frame pixels.
	 */
	static RecognizedTarget locate(String name, ResultPoint[] points, int width, int height, int rotation) {
		ResultPoint bottomLeft = points[0], topLeft = points[1], topRight = points[2];
		float size = ResultPoint.distance(topLeft, topRight);
		float centreX = (bottomLeft.getX() + topRight.getX()) / 2;
		float centreY = (bottomLeft.getY() + topRight.getY()) / 2;
		double turn = Math.toDegrees(Math.atan2(topRight.getY() - topLeft.getY(), topRight.getX() - topLeft.getX()));

		boolean sideways = rotation % 180 != 0;
		float displayWidth = sideways ? height : width;
		float displayHeight = sideways ? width : height;
		float focal = displayHeight / 2 / (float) Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));

		// One model unit is the code's size: frame pixels over that size give model units.
		float[] view = new float[16];
		Matrix.setRotateM(view, 0, -rotation, 0, 0, 1);
		Matrix.translateM(view, 0, (centreX - width / 2f) / size, (height / 2f - centreY) / size, -focal / size);
		Matrix.rotateM(view, 0, (float) -turn, 0, 0, 1);

		float[] projection = new float[16];
		Matrix.perspectiveM(projection, 0, FIELD_OF_VIEW, displayWidth / displayHeight, 0.1f, 1000f);
		return new RecognizedTarget(name, view, projection);
	}
}
