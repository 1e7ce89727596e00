/*
 * Checks the MediaRecorder settings that VideoRecorder applies and that stopRecord releases the
 * recorder and clears mInputSurface, even when MediaRecorder.stop throws. The private
 * mMediaRecorder is read by reflection, and Robolectric's shadow reports each setting that was
 * applied to it.
 */
package com.calnelix.mediautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.calnelix.TestHost;
import com.calnelix.arnight.CalneLix;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {

	@Before
	public void reset() {
		TestHost.resetApp();
	}

	@Test
	public void recordingsAreMp4FromASurfaceWithTheMicUnlessMuted() {
		// CalneLix.micMute is static, so it is set before each recorder is built, and each pass
		// builds a fresh recorder.
		for (boolean mute : new boolean[] {false, true}) {
			CalneLix.micMute = mute;
			// Width, height and bit rate come back unchanged in the settings below, while the
			// frame rate of 25 is not passed in at all.
			VideoRecorder recorder = new VideoRecorder(576, 1024, 2000000);
			recorder.startRecord();
			MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mMediaRecorder");
			ShadowMediaRecorder settings = shadowOf(mediaRecorder);
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, settings.getState());
			assertEquals(MediaRecorder.VideoSource.SURFACE, settings.getVideoSource());
			assertEquals(MediaRecorder.OutputFormat.MPEG_4, settings.getOutputFormat());
			assertEquals(MediaRecorder.VideoEncoder.H264, settings.getVideoEncoder());
			assertEquals(576, settings.getVideoWidth());
			assertEquals(1024, settings.getVideoHeight());
			assertEquals(25, settings.getVideoFrameRate());
			assertEquals(2000000, settings.getVideoEncodingBitRate());
			// A muted recording is expected to have neither the mic source nor the AAC encoder
			// set.
			assertEquals(mute ? 0 : MediaRecorder.AudioSource.MIC, settings.getAudioSource());
			assertEquals(mute ? 0 : MediaRecorder.AudioEncoder.AAC, settings.getAudioEncoder());
			File output = new File(settings.getOutputPath());
			assertEquals(CalneLix.OUTPUT_DIR, output.getParentFile());
			// Named from the time, as photos are, but with .mp4.
			assertTrue(output.getName().matches("\\d{8}_\\d{6}\\.mp4"));
			assertNotNull(recorder.mInputSurface.mSurface);

			recorder.stopRecord();
			// The shadow's released state shows that stopRecord releases the recorder as well as
			// stopping it.
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, settings.getState());
			assertNull(recorder.mInputSurface);
		}
	}

	/** MediaRecorder as Android has it when stop comes before any frame has reached it: stop throws. */
	@Implements(MediaRecorder.class)
	public static class ShadowRecorderWithoutFrames extends ShadowMediaRecorder {
		/**
		 * Only stop is replaced, so start and release keep the behaviour of ShadowMediaRecorder.
		 */
		@Implementation
		@Override
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	/**
	 * The throwing shadow applies to this test only.
	 */
	@Test
	@Config(shadows = ShadowRecorderWithoutFrames.class)
	public void aRecordingStoppedBeforeAnyFrameIsStillReleased() {
		VideoRecorder recorder = new VideoRecorder(576, 1024, 2000000);
		recorder.startRecord();
		MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mMediaRecorder");
		// The test fails if stopRecord lets the exception from stop propagate; the recorder must
		// still be released and the surface cleared.
		recorder.stopRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
		assertNull(recorder.mInputSurface);
	}
}
