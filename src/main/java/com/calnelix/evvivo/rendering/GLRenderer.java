package com.calnelix.evvivo.rendering;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.calnelix.arnight.CalneLix;
import com.calnelix.opengl.DrawHelper;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.RecognizedTarget;

import java.util.Objects;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Passes the GL surface's events and frames to the SDK's render extension, which draws the camera
 * background, then draws the model of the target that CalneLix hands on from the tracker.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "GLRenderer";

	private final CalneLix calneLix;
	private final RenderExtension renderExtension;
	private volatile RecognizedTarget currentlyRecognizedTarget;
	private String renderedTargetName;

	public GLRenderer(CalneLix calneLix, RenderExtension renderExtension) {
		this.calneLix = calneLix;
		this.renderExtension = renderExtension;
	}

	/**
	 * null once the target is lost.
	 */
	public void setCurrentlyRecognizedTarget(RecognizedTarget target) {
		currentlyRecognizedTarget = target;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderExtension.onSurfaceCreated(gl, config);
		DrawHelper.init(calneLix);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderExtension.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderExtension.onDrawFrame(gl);
		RecognizedTarget target = currentlyRecognizedTarget;
		String name = target == null ? null : target.getName();
		if (target != null) {
			// render scales and moves the view matrix in place, so it gets a copy.
			DrawHelper.render(target.getViewMatrix().clone(), target.getProjectionMatrix(), name);
		}
		if (!Objects.equals(name, renderedTargetName)) {
			Log.v(TAG, name == null ? "rendering no target" : "rendering " + name);
			renderedTargetName = name;
		}
	}
}
