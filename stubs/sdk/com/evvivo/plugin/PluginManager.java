/*
 * Stand-in for the AR SDK's plugin manager. Its interface with a native plugin library, in its
 * plainest form:
 *  - registerNativePlugins(library, plugin) loads the library with System.loadLibrary;
 *  - the library implements this class's native  boolean pluginEvent(String plugin, int event):
 *    event 0 initializes the named plugin, 1 resumes it, 2 pauses it, 3 destroys it, and it answers
 *    false for a plugin it doesn't hold or can't initialize. The SDK initializes the plugin on its
 *    first onResume and then resumes it; each onPause pauses it, each later onResume resumes it,
 *    and onDestroy destroys it;
 *  - an input plugin hands each camera frame to the SDK by calling this object's
 *    notifyInputFrame(nv21, width, height, rotation), and the SDK's trackers look for their
 *    targets in it.
 */
package com.evvivo.plugin;

import com.evvivo.tracker.TrackerManager;

public class PluginManager {
	private static final int INITIALIZE = 0;
	private static final int RESUME = 1;
	private static final int PAUSE = 2;
	private static final int DESTROY = 3;

	private final TrackerManager trackerManager;
	private String plugin;
	private boolean initialized;

	public PluginManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void registerNativePlugins(String libraryName, String pluginName) {
		System.loadLibrary(libraryName);
		plugin = pluginName;
	}

	public void onResume() {
		if (plugin != null && !initialized) {
			initialized = pluginEvent(plugin, INITIALIZE);
		}
		if (initialized) {
			pluginEvent(plugin, RESUME);
		}
	}

	public void onPause() {
		if (initialized) {
			pluginEvent(plugin, PAUSE);
		}
	}

	public void onDestroy() {
		if (initialized) {
			pluginEvent(plugin, DESTROY);
			initialized = false;
		}
	}

	public void notifyInputFrame(byte[] nv21, int width, int height, int rotation) {
		trackerManager.processFrame(nv21, width, height, rotation);
	}

	private native boolean pluginEvent(String pluginName, int event);
}
