/*
 * Stand-in for the AR SDK's 2D client tracker. Its target collection, in the stand-in's format, is
 * a text file with one target name a line; "file:///android_asset/" names one in the app's assets.
 */
package com.evvivo.tracker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class ClientTracker extends Tracker {
	private static final String ASSET_URL = "file:///android_asset/";

	ClientTracker(final Context context, final String targetCollectionUrl) {
		// Loads on the main thread once the app has had the chance to register its listener.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				load(context, targetCollectionUrl);
			}
		});
	}

	public void registerTrackerEventListener(ClientTrackerEventListener listener) {
		this.listener = listener;
	}

	private void load(Context context, String url) {
		Set<String> names = new HashSet<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.getAssets().open(url.replace(ASSET_URL, ""))))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.trim().isEmpty()) {
					names.add(line.trim());
				}
			}
		} catch (IOException e) {
			if (listener != null) {
				listener.onErrorLoading(this, url + ": " + e.getMessage());
			}
			return;
		}
		targetNames = names;
		if (listener != null) {
			listener.onTrackerFinishedLoading(this, url);
		}
	}
}
