package com.calnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calnelix.arnight.CalneLix;
import com.calnelix.arnight.WaitingForConnection;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app's statics reset, frame images, and the main looper run in step with the clock. */
public final class TestHost {
	public static final int WIDTH = 1280, HEIGHT = 720;

	public static void resetApp() {
		CalneLix.started = false;
		CalneLix.micMute = false;
		WaitingForConnection.started = false;
		CalneLix.OUTPUT_DIR.mkdirs();
		for (File f : CalneLix.OUTPUT_DIR.listFiles()) f.delete();
	}

	/** The pixels of a frame: mid gray with qrText's QR code in the middle (none for null), byte 4 = ir. */
	public static byte[] pixels(String qrText, int ir) throws Exception {
		byte[] px = new byte[WIDTH * HEIGHT];
		Arrays.fill(px, (byte) 90);
		px[4] = (byte) ir;
		if (qrText != null) {
			BitMatrix code = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++)
				for (int x = 0; x < 400; x++)
					px[(160 + y) * WIDTH + 440 + x] = (byte) (code.get(x, y) ? 0 : 255);
		}
		return px;
	}

	/** Writes the frame as a binary PGM at once (through a rename), as the camera module reads it. */
	public static File writeFrame(File file, byte[] pixels) throws Exception {
		File part = new File(file.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(part)) {
			out.write(("P5\n" + WIDTH + " " + HEIGHT + "\n255\n").getBytes());
			out.write(pixels);
		}
		Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return file;
	}

	/** Runs the main looper in step with the clock until done, failing after timeoutMs. */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The next screen the app starts within timeoutMs (the system's permission dialog aside), or null. */
	public static Intent nextScreen(long timeoutMs) throws InterruptedException {
		Intent[] next = new Intent[1];
		try {
			idleUntil(() -> {
				Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (i != null && i.getComponent() != null) next[0] = i;
				return next[0] != null;
			}, timeoutMs);
		} catch (AssertionError timedOut) {
			return null;
		}
		return next[0];
	}

	/**
	 * Answers the system's permission dialog that the screen opened, granting or refusing all. As on
	 * Android, the dialog pauses the screen, and the screen resumes unless it has finished or asked again.
	 */
	public static void answerPermissions(ActivityController<? extends Activity> screen, boolean grant) {
		Activity activity = screen.get();
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
		screen.pause();
		if (activity.isFinishing()) return; // gone, the answer reaches no one
		String[] permissions = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[permissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		if (shadowOf(activity).peekNextStartedActivity() == null) screen.resume();
	}

	public static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}
}
