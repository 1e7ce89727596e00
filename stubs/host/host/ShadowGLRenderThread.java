/*
 * Stand-in for OpenGL ES, the renderer, which is absent under Robolectric: GLSurfaceView's own GL
 * thread never calls its renderer there. This shadow runs the renderer on a thread of its own
 * instead. Each requestRender while the view is resumed asks for one frame: the thread calls
 * onSurfaceCreated before its first frame, onSurfaceChanged when the view's size changes, then
 * onDrawFrame. GL calls do nothing (Robolectric's GLES20, and libGLESv2 with no context), and the
 * renderer is handed no GL10 or EGLConfig.
 */
package host;

import android.opengl.GLSurfaceView;

import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLRenderThread extends ShadowSurfaceView {
	@RealObject private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private final Semaphore requests = new Semaphore(0);
	private volatile boolean paused;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		Thread thread = new Thread(this::render, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		if (!paused) {
			requests.release();
		}
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
	}

	private void render() {
		int width = -1, height = -1;
		try {
			requests.acquire();
			renderer.onSurfaceCreated(null, null);
			while (true) {
				requests.drainPermits();
				if (view.getWidth() != width || view.getHeight() != height) {
					width = view.getWidth();
					height = view.getHeight();
					renderer.onSurfaceChanged(null, width, height);
				}
				renderer.onDrawFrame(null);
				requests.acquire();
			}
		} catch (InterruptedException e) {
			// the view is gone
		}
	}
}
