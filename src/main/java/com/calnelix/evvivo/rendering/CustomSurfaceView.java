package com.calnelix.evvivo.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * A GLES 2 view that renders only when asked, so that the Driver sets the frame rate.
 */
public class CustomSurfaceView extends GLSurfaceView {

	public CustomSurfaceView(Context context, GLRenderer renderer) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
