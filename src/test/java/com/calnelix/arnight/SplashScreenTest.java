/*
 * Checks SplashScreen's routes under Robolectric. After permissions are granted it opens
 * WaitingForConnection, or CalneLix with the started extra when the module is attached. A refusal
 * keeps the splash open and asks again, and the background image follows the orientation.
 */
package com.calnelix.arnight;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.calnelix.TestHost;

import host.CameraModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		TestHost.resetApp();
	}

	@Test
	public void withoutTheModuleWaitingForConnectionFollows() throws Exception {
		// setup resumes the splash, which opens the system permission dialog that
		// answerPermissions then answers.
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		SplashScreen splash = controller.get();
		TestHost.answerPermissions(controller, true);
		// The next screen comes after a delay: none opens within the first 700 ms, then
		// WaitingForConnection opens within the next 2.5 s, and no second screen follows it.
		assertNull("not before 1.5 s", TestHost.nextScreen(700));
		Intent next = TestHost.nextScreen(2500);
		assertEquals(WaitingForConnection.class.getName(), next.getComponent().getClassName());
		assertNull("one screen only", TestHost.nextScreen(300));
		assertTrue(WaitingForConnection.started);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withTheModuleCalneLixFollowsStarted() throws Exception {
		// The permissions are granted ahead of time, so no dialog opens and the splash goes
		// straight on.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA);
		// The file name is never written, because this test needs only the module to be present.
		CameraModule.attach(app, "no-image.pgm");
		Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = TestHost.nextScreen(3000);
		assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("started", false));
	}

	@Test
	public void refusedPermissionsKeepTheSplashAndAreAskedAgain() throws Exception {
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		SplashScreen splash = controller.get();
		TestHost.answerPermissions(controller, false);
		// A refusal is answered by a fresh permission request, and no other screen opens in the
		// next 2.5 s.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
		assertNull(TestHost.nextScreen(2500));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void theImageFollowsTheOrientation() {
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		ImageView background = controller.get().findViewById(R.id.splashScreenBackground);
		assertEquals(R.drawable.ar_night_splash_landscape, shadowOf(background.getDrawable()).getCreatedFromResId());
		RuntimeEnvironment.setQualifiers("+port");
		// The ImageView found before the change is read again, so the new drawable must land on
		// that same view.
		controller.configurationChange();
		assertEquals(R.drawable.ar_night_splash_portrait, shadowOf(background.getDrawable()).getCreatedFromResId());
	}
}
