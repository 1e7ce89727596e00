/*
 * Checks that SaveImage writes a bitmap as a JPEG in the output directory, named from the time
 * with suffixes for burst indexes and name clashes, and that it posts
 * CalneLix.UPDATE_IMAGE_THUMBNAIL to its handler. The handler runs on the main looper and records
 * each message's what, so the looper must be idled before messages is read.
 */
package com.calnelix.mediautils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnelix.TestHost;
import com.calnelix.arnight.CalneLix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
	private final List<Integer> messages = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void reset() {
		TestHost.resetApp();
	}

	/**
	 * Sorted because File.list gives names in no fixed order.
	 */
	private static String[] saved() {
		String[] names = CalneLix.OUTPUT_DIR.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void photosAreJpegsNamedByTime() throws Exception {
		Bitmap photo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		new SaveImage(handler).save(photo, 0);
		// Delivers the message that save posted to the main looper.
		ShadowLooper.idleMainLooper();
		String[] names = saved();
		assertEquals(1, names.length);
		assertEquals(true, names[0].matches("\\d{8}_\\d{6}\\.jpg"));
		Bitmap read = BitmapFactory.decodeFile(new File(CalneLix.OUTPUT_DIR, names[0]).getPath());
		assertNotNull(read);
		assertEquals(16, read.getWidth());
		assertEquals(Arrays.asList(CalneLix.UPDATE_IMAGE_THUMBNAIL), messages);
	}

	@Test
	public void clashesAndBurstIndexesGetSuffixes() {
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		SaveImage burst = new SaveImage(handler);
		burst.save(photo, 1);
		burst.save(photo, 2);
		// The first 15 characters are the eight date digits, the underscore and the six time
		// digits; both saves must fall in the same second for the names to share them.
		String base = saved()[0].substring(0, 15);
		// A nonzero index adds a three-digit suffix: 1 gives _001 and 2 gives _002.
		assertArrayEquals(new String[] {base + "_001.jpg", base + "_002.jpg"}, saved());

		// Empties the output directory again, so the second part sees only its own three files.
		TestHost.resetApp();
		SaveImage single = new SaveImage(handler);
		single.save(photo, 0);
		single.save(photo, 0);
		single.save(photo, 3);
		// '(' sorts before '.', so both bracketed names come before base.jpg in the sorted list.
		base = saved()[0].substring(0, 15);
		// base.jpg, then base(0).jpg; an indexed save after them takes the free base(1).jpg with its suffix
		assertArrayEquals(new String[] {base + "(0).jpg", base + "(1)_003.jpg", base + ".jpg"}, saved());
	}
}
