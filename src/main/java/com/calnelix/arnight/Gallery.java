package com.calnelix.arnight;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.mediautils.LoadMedia;

import java.io.File;

/**
 * This is the Gallery of CalneLix
 * 
 * It shows the saved photos and videos, newest first, each with its thumbnail and a video with
 * its duration
 */
public class Gallery extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		ViewGroup items = findViewById(R.id.galleryItems);

		File[] mediaFiles = LoadMedia.getMediaDirectoryFiles();
		if (mediaFiles == null) {
			return;
		}
		for (File file : mediaFiles) {
			View item = getLayoutInflater().inflate(R.layout.gallery_item, items, false);
			((ImageView) item.findViewById(R.id.galleryThumbnail))
					.setImageBitmap(LoadMedia.loadThumbnail(this, file));
			TextView duration = item.findViewById(R.id.galleryDuration);
			if (LoadMedia.getType(file) == LoadMedia.TYPE_VIDEO) {
				duration.setText(LoadMedia.parseDuration(LoadMedia.getDuration(file)));
			} else {
				duration.setVisibility(View.GONE);
			}
			items.addView(item);
		}
	}
}
