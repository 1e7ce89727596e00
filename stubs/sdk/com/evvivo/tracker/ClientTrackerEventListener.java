/*
 * Stand-in for the AR SDK's tracker events. Loading events come on the main thread, target events
 * on the thread that hands in the camera frame.
 */
package com.evvivo.tracker;

import com.evvivo.common.tracking.RecognizedTarget;

public interface ClientTrackerEventListener {
	void onErrorLoading(ClientTracker clientTracker, String errorMessage);

	void onTrackerFinishedLoading(ClientTracker clientTracker, String trackerFilePath);

	void onTargetRecognized(Tracker tracker, String targetName);

	void onTracking(Tracker tracker, RecognizedTarget recognizedTarget);

	void onTargetLost(Tracker tracker, String targetName);

	void onExtendedTrackingQualityUpdate(Tracker tracker, String targetName, int oldTrackingQuality,
			int newTrackingQuality);
}
