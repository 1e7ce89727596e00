/*
 * Drives CameraProvider against a host.CameraModule that reads a PGM frame file. Frames come out
 * as NV21 until close and again after a new start, the battery level is forwarded about once every
 * three frames, and a module with no frame file gives USB_ERR. Every message that reaches the
 * provider's UI handler is recorded and searched by what and arg1.
 */
package com.calnelix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnelix.TestHost;

import host.CameraModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> messages = new CopyOnWriteArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Android recycles a message once handleMessage returns, so the test keeps a copy.
			messages.add(Message.obtain(msg));
		}
	};
	private CameraProvider provider;

	@Before
	public void reset() {
		TestHost.resetApp();
		provider = new CameraProvider(Robolectric.buildActivity(Activity.class).setup().get(), handler);
	}

	private boolean received(int what, int arg1) {
		return messages.stream().anyMatch(m -> m.what == what && m.arg1 == arg1);
	}

	private int count(int what) {
		return (int) messages.stream().filter(m -> m.what == what).count();
	}

	@Test
	public void moduleFramesBecomeNV21UntilClosed() throws Exception {
		byte[] image = TestHost.pixels("any", 0x13);
		CameraModule module = CameraModule.attach(app, TestHost.writeFrame(folder.newFile("f.pgm"), image).getPath());
		AtomicReference<byte[]> first = new AtomicReference<byte[]>();
		AtomicInteger frames = new AtomicInteger();
		provider.start(nv21 -> {
			// GrayScaleToYUV_420 hands the same nv21 array to every call, so the first frame is
			// cloned before later frames overwrite it.
			first.compareAndSet(null, nv21.clone());
			frames.incrementAndGet();
		});
		TestHost.idleUntil(() -> first.get() != null && received(DataReceiver.IR_STATE, 3), 5000);

		assertEquals(1280, provider.getFrameWidth());
		assertEquals(720, provider.getFrameHeight());
		assertTrue(received(CameraProvider.CONNECTED, 0));
		byte[] nv21 = first.get();
		// NV21 holds 1.5 bytes per pixel: 1280 × 720 = 921600 gray bytes followed by 460800 chroma
		// bytes, 1382400 in all.
		assertEquals(image.length * 3 / 2, nv21.length);
		assertArrayEquals(image, Arrays.copyOf(nv21, image.length));
		byte[] chroma = new byte[image.length / 2];
		Arrays.fill(chroma, (byte) 128);
		assertArrayEquals(chroma, Arrays.copyOfRange(nv21, image.length, nv21.length));

		provider.close();
		// Once the module has no open stream, the frame count must stay still for 300 ms.
		TestHost.idleUntil(() -> module.openStreams() == 0, 2000);
		int closedAt = frames.get();
		Thread.sleep(300);
		assertEquals(closedAt, frames.get());

		// A second start must work after close, because start builds new workers.
		provider.start(again -> frames.incrementAndGet());
		TestHost.idleUntil(() -> frames.get() > closedAt, 5000);
		provider.close();
	}

	@Test
	public void theBatteryLevelGoesOnEveryThirdFrame() throws Exception {
		byte[] image = TestHost.pixels(null, 0);
		// The level written at byte 5 must come back as arg1 12 in every battery message.
		image[5] = 12;
		CameraModule.attach(app, TestHost.writeFrame(folder.newFile("f.pgm"), image).getPath());
		provider.start(nv21 -> {});
		TestHost.idleUntil(() -> count(DataReceiver.IR_STATE) >= 12, 5000);
		provider.close();
		// close removes only the provider's own pending messages, so idling the main looper
		// delivers the ones already queued for the test handler before counting.
		shadowOf(Looper.getMainLooper()).idle();

		int frames = count(DataReceiver.IR_STATE), levels = count(DataReceiver.BATTERY_LEVEL);
		// For example, 12 frames must give 3 to 5 levels, because 12 / 3 = 4 and the check allows
		// a difference of 1.
		assertTrue(frames + " frames, " + levels + " levels", levels >= 3 && Math.abs(frames / 3 - levels) <= 1);
		assertEquals(levels, messages.stream().filter(m -> m.what == DataReceiver.BATTERY_LEVEL && m.arg1 == 12).count());
	}

	@Test
	public void aModuleThatCannotStreamGives312001() throws Exception {
		CameraModule.attach(app, new File(folder.getRoot(), "missing.pgm").getPath());
		provider.start(nv21 -> {});
		TestHost.idleUntil(() -> received(CameraProvider.USB_ERR, 0), 5000);
		provider.close();
	}
}
