/*
 * Checks WaitingForConnection under Robolectric. With the splash's flag set, it waits until a
 * module is attached and then opens CalneLix started; without the flag, it goes back to the
 * splash.
 */
package com.calnelix.arnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calnelix.TestHost;

import host.CameraModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaitingForConnectionTest {

	@Before
	public void reset() {
		TestHost.resetApp();
	}

	@Test
	public void theModulePluggedInLaterOpensCalneLix() throws Exception {
		// The flag is set here as the splash would set it, since resetApp clears it before each
		// test.
		WaitingForConnection.started = true;
		WaitingForConnection waiting = Robolectric.buildActivity(WaitingForConnection.class).setup().get();
		assertNull(TestHost.nextScreen(300));
		// Nothing opened within 300 ms while no module was attached, and attaching one must open
		// CalneLix within 2 s.
		CameraModule.attach(RuntimeEnvironment.getApplication(), "no-image.pgm");
		Intent next = TestHost.nextScreen(2000);
		assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("started", false));
		assertTrue(waiting.isFinishing());
	}

	@Test
	public void withoutTheSplashsFlagItGoesBackToTheSplash() throws Exception {
		WaitingForConnection waiting = Robolectric.buildActivity(WaitingForConnection.class).create().get();
		assertEquals(SplashScreen.class.getName(), TestHost.nextScreen(500).getComponent().getClassName());
		assertTrue(waiting.isFinishing());
	}
}
