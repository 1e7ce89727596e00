/*
 * Stand-in for the AR SDK's tracker manager: it makes 2D client trackers and hands each camera
 * frame to all of them.
 */
package com.evvivo.tracker;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerManager {
	private final Context context;
	private final List<Tracker> trackers = new CopyOnWriteArrayList<Tracker>();

	public TrackerManager(Context context) {
		this.context = context;
	}

	public ClientTracker create2dClientTracker(String targetCollectionUrl) {
		ClientTracker tracker = new ClientTracker(context, targetCollectionUrl);
		trackers.add(tracker);
		return tracker;
	}

	public void processFrame(byte[] nv21, int width, int height, int rotation) {
		for (Tracker tracker : trackers) {
			tracker.processFrame(nv21, width, height, rotation);
		}
	}
}
