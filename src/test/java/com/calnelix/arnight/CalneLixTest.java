/*
 * Runs the CalneLix screen under Robolectric with a host.CameraModule attached to a frame file.
 * The tests cover a recognize-and-render pass that swaps the file's QR code, a module whose frame
 * file is missing, and the two starts that send the screen back to the splash. Results are read
 * from the log lines that CalneLix and GLRenderer write, which are polled with TestHost.idleUntil.
 */
package com.calnelix.arnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;

import com.calnelix.TestHost;
import com.calnelix.core.DataReceiver;

import host.CameraModule;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CalneLixTest {
	private static final String GIRL = "Blazethenight QR Code";
	private static final String INFO = "fdac75cb-c783-4dc5-b447-522ea13fa72d";

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		TestHost.resetApp();
	}

	/**
	 * setup takes the screen through create, start, post-create and resume, and the started extra
	 * picks which path CalneLix takes.
	 */
	private ActivityController<CalneLix> start(boolean started) {
		return Robolectric.buildActivity(CalneLix.class,
				new Intent(app, CalneLix.class).putExtra("started", started)).setup();
	}

	@Test
	public void targetsInTheModulesFramesAreRecognizedAndRendered() throws Exception {
		// One frame file serves the whole test, and rewriting it through writeFrame's rename
		// changes what the camera sees.
		File frame = TestHost.writeFrame(folder.newFile("f.pgm"), TestHost.pixels(GIRL, 1));
		CameraModule.attach(app, frame.getPath());
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CalneLix> calneLix = start(true);
		assertEquals(1, sensors.getListeners().size());
		// The long timeout covers loading the tracker file and the input plugin before the first
		// recognition.
		TestHost.idleUntil(() -> TestHost.logged("GLRenderer", "rendering " + GIRL), 15000);
		assertTrue(TestHost.logged("CalneLix", "onTrackerFinishedLoading: file:///android_asset/wtc/blazethenight.wtc"));
		assertTrue(TestHost.logged("CalneLix", "onInputPluginInitialized"));
		assertTrue(TestHost.logged("CalneLix", "onInputPluginResumed"));
		assertTrue(TestHost.logged("CalneLix", "onTargetRecognized: " + GIRL));

		TestHost.writeFrame(frame, TestHost.pixels(null, 1));
		// GLRenderer logs only when the drawn name changes, so this line appears once the first
		// target is lost.
		TestHost.idleUntil(() -> TestHost.logged("GLRenderer", "rendering no target"), 5000);
		TestHost.writeFrame(frame, TestHost.pixels(INFO, 1));
		TestHost.idleUntil(() -> TestHost.logged("GLRenderer", "rendering " + INFO), 5000);
		assertTrue(TestHost.logged("CalneLix", "onTargetRecognized: " + INFO));

		// Back finishes the screen, and the lifecycle calls that follow must release the input
		// plugin and unregister the accelerometer listener.
		calneLix.get().onBackPressed();
		assertTrue(calneLix.get().isFinishing());
		calneLix.pause().stop().destroy();
		assertTrue(TestHost.logged("CalneLix", "onInputPluginDestroyed"));
		assertEquals(0, sensors.getListeners().size());
	}

	@Test
	public void aModuleThatCannotStreamLeavesForWaitingForConnection() throws Exception {
		// The path names a file that is never created, so the module is present but has nothing to
		// stream.
		CameraModule.attach(app, new File(folder.getRoot(), "missing.pgm").getPath());
		ActivityController<CalneLix> calneLix = start(true);
		Intent next = TestHost.nextScreen(5000);
		assertEquals(WaitingForConnection.class.getName(), next.getComponent().getClassName());
		assertTrue(WaitingForConnection.started);
		assertTrue(calneLix.get().isFinishing());
		calneLix.pause().stop().destroy();
	}

	@Test
	public void withoutTheStartedExtraOrTheModuleItGoesToTheSplash() throws Exception {
		CameraModule.attach(app, "no-image.pgm");
		// Without the started extra, the screen finishes in create and opens the splash.
		assertTrue(Robolectric.buildActivity(CalneLix.class).create().get().isFinishing());
		assertEquals(SplashScreen.class.getName(), TestHost.nextScreen(500).getComponent().getClassName());

		TestHost.resetApp();
		// In the second case the extra is set, but the USB device that DataReceiver.getCalneLix
		// finds is removed first.
		shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(DataReceiver.getCalneLix(app));
		assertTrue(Robolectric.buildActivity(CalneLix.class,
				new Intent(app, CalneLix.class).putExtra("started", true)).create().get().isFinishing());
		assertEquals(SplashScreen.class.getName(), TestHost.nextScreen(500).getComponent().getClassName());
	}
}
