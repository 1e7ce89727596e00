package com.calnelix.evvivo.rendering;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the view for a frame fps times a second, between start and stop.
 */
public class Driver {
	private final CustomSurfaceView view;
	private final int fps;
	private Timer timer;

	public Driver(CustomSurfaceView view, int fps) {
		this.view = view;
		this.fps = fps;
	}

	public synchronized void start() {
		if (timer != null) {
			return;
		}
		timer = new Timer("Driver");
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				view.requestRender();
			}
		}, 0, 1000 / fps);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
