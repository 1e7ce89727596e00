/*
 * Checks the media loader and the gallery against a fixed set of files that each test writes to
 * the app's output directory: two photos, an empty video given a duration through Robolectric's
 * metadata shadow, a text file and an upper-case .JPG. The first test expects only the lower-case
 * photo and video files, newest first by modification time, with their types, 96 x 96 thumbnails
 * and durations. The second builds the gallery and expects one item per listed file in the same
 * order, with a duration shown only on the video.
 */
package com.calnelix.mediautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.TestHost;
import com.calnelix.arnight.CalneLix;
import com.calnelix.arnight.Gallery;
import com.calnelix.arnight.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class LoadMediaTest {
	private File oldPhoto, newPhoto, video;

	@Before
	public void saveMedia() throws Exception {
		TestHost.resetApp();
		// The 1000, 1500 and 2000 modification times set the expected order: newPhoto, then video,
		// then oldPhoto.
		oldPhoto = photo("20260101_100000.jpg", 1000);
		newPhoto = photo("20260101_100002.png", 2000);
		video = new File(CalneLix.OUTPUT_DIR, "20260101_100001.mp4");
		new FileOutputStream(video).close();
		video.setLastModified(1500);
		// The file is empty, so its duration comes only from this shadow entry: 3725500 ms, which
		// getDuration is expected to turn into 3725 seconds.
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "3725500");
		// These two are the newest, at 3000, so their absence from the list shows they are
		// filtered out rather than sorted last.
		photo("notes.txt", 3000);
		photo("20260101_100003.JPG", 3000);
	}

	/**
	 * Writes a 40 x 20 PNG whatever the name's extension, so a .jpg file here holds PNG bytes.
	 */
	private static File photo(String name, long modified) throws Exception {
		File file = new File(CalneLix.OUTPUT_DIR, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void mediaFilesComeNewestFirstWithTheirTypesThumbnailsAndDurations() {
		assertArrayEquals(new File[] {newPhoto, video, oldPhoto}, LoadMedia.getMediaDirectoryFiles());
		assertEquals(LoadMedia.TYPE_IMAGE, LoadMedia.getType(newPhoto));
		assertEquals(LoadMedia.TYPE_VIDEO, LoadMedia.getType(video));
		// An upper-case extension is not recognised as media.
		assertEquals(-1, LoadMedia.getType(new File("a.JPG")));

		Bitmap thumbnail = LoadMedia.loadThumbnail(RuntimeEnvironment.getApplication(), oldPhoto);
		// A 40 x 20 source comes back as a 96 x 96 thumbnail.
		assertEquals(96, thumbnail.getWidth());
		assertEquals(96, thumbnail.getHeight());
		assertNull(LoadMedia.loadThumbnail(RuntimeEnvironment.getApplication(), new File("a.JPG")));

		assertEquals(3725, LoadMedia.getDuration(video));
		assertEquals(0, LoadMedia.getDuration(oldPhoto));
		// 3725 s is 1 h, 2 min and 5 s; below one hour, 125 s drops the hour field.
		assertEquals("01:02:05", LoadMedia.parseDuration(3725));
		assertEquals("02:05", LoadMedia.parseDuration(125));
	}

	@Test
	public void theGalleryShowsEachFileWithItsThumbnailAndAVideosDuration() {
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		ViewGroup items = gallery.findViewById(R.id.galleryItems);
		assertEquals(3, items.getChildCount());
		for (int i = 0; i < 3; i++) {
			TextView duration = items.getChildAt(i).findViewById(R.id.galleryDuration);
			// Only item 1, the video, shows its duration.
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, duration.getVisibility());
		}
		assertEquals("01:02:05", ((TextView) items.getChildAt(1).findViewById(R.id.galleryDuration)).getText().toString());
		ImageView thumbnail = items.getChildAt(0).findViewById(R.id.galleryThumbnail);
		// The gallery's thumbnail matches the 96-pixel size that loadThumbnail returns.
		assertEquals(96, thumbnail.getDrawable().getIntrinsicWidth());
	}
}
