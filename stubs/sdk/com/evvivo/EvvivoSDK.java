/*
 * Stand-in for the AR SDK (com.evvivo, which no registry serves): only the members that the app
 * calls. It validates no licence key: whatever key it is given, it runs unlicensed and logs so.
 */
package com.evvivo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.plugin.PluginManager;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.TrackerManager;

public class EvvivoSDK {
	private static final String TAG = "EvvivoSDK";

	private TrackerManager trackerManager;
	private PluginManager pluginManager;

	public EvvivoSDK(Activity activity) {
	}

	/**
	 * Hands the external renderer its render extension, which draws the camera background.
	 */
	public void onCreate(Context context, ExternalRendering externalRendering,
			EvvivoSDKStartupConfiguration configuration) {
		Log.w(TAG, "SDK stand-in: the licence key is not validated, running unlicensed");
		trackerManager = new TrackerManager(context);
		pluginManager = new PluginManager(trackerManager);
		externalRendering.onRenderExtensionCreated(new RenderExtension());
	}

	public void onResume() {
		pluginManager.onResume();
	}

	public void onPause() {
		pluginManager.onPause();
	}

	public void onDestroy() {
		pluginManager.onDestroy();
	}

	public TrackerManager getTrackerManager() {
		return trackerManager;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}
}
