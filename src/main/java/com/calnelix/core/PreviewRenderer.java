package com.calnelix.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * Holds what the preview is drawn with: the preview bitmaps, the screen size and the surface.
 */
public class PreviewRenderer {
	private Handler 			uiHandler;
	private Bitmap[] 			showPreview;
	private Point 				screenSize;
	private SurfaceHolder 		surfaceHolder;
	private boolean 			pauseLock = true;

	public void init(Handler h, Bitmap[] b, Point size, SurfaceHolder holder) {
		uiHandler = h;
		showPreview = b;
		screenSize = size;
		surfaceHolder = holder;
	}

	public void setPauseLock(boolean b) {
		pauseLock = b;
	}
}
