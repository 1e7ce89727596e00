/*
 * The start command's host: Robolectric stands in for Android, and this class for the phone's
 * system and its user. It launches the app's launcher activity as a user starts the app, then
 * carries on as Android would: each activity that the app starts is created next, from its
 * intent, while the one before it pauses, stops, and is destroyed once it has finished; the
 * system's permission dialog pauses the screen until it is answered; the main
 * looper runs on, in step with the clock, while the app's timers and threads work. The app's log
 * and each screen change go to the console, and a PNG screenshot of the last screen is saved.
 *
 * Its settings, key=value arguments, do only the user's part:
 *   grant=yes|no     answer the permission request: grant it (default), or refuse it once
 *   module=FILE      the camera module is plugged in, streaming FILE (binary PGM, 1280 x 720)
 *   attach=MS        the module is plugged in MS after the start, not before it
 *   rotate=MS        the phone is turned to landscape MS after the start
 *   back=MS          back is pressed MS after the start
 *   run=MS           how long the run lasts (default 8000)
 *   screenshot=FILE  where the screenshot goes (default target/app-screenshot.png)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	private static final long STEP = 10;

	private ActivityController<? extends Activity> screen;
	private boolean screenResumed;
	private boolean refused;
	private int logsShown;
	private String lastLog;
	private int repeats;

	private static String setting(String key, String otherwise) {
		return System.getProperty("app." + key, otherwise);
	}

	private static long time(String key) {
		return Long.parseLong(setting(key, "-1"));
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String module = setting("module", null);
		long attach = module == null ? -1 : Math.max(time("attach"), 0);
		long rotate = time("rotate"), back = time("back"), run = Long.parseLong(setting("run", "8000"));

		if (attach == 0) {
			host("camera module plugged in, streaming " + module);
			CameraModule.attach(app, module);
			attach = -1;
		}
		show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long start = System.currentTimeMillis(), clock = 0;
		while (clock < run) {
			Thread.sleep(STEP);
			long now = System.currentTimeMillis() - start;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			printLog();
			if (due(attach, clock)) {
				host("camera module plugged in, streaming " + module);
				CameraModule.attach(app, module);
				attach = -1;
			}
			if (due(rotate, clock) && screenResumed) {
				host("phone turned to landscape");
				RuntimeEnvironment.setQualifiers("+land");
				screen.configurationChange();
				rotate = -1;
			}
			if (due(back, clock) && screenResumed) {
				host("back pressed");
				screen.get().onBackPressed();
				back = -1;
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				answerPermissions(app, next);
			} else if (next != null) {
				show(next);
			} else if (screen.get().isFinishing()) {
				break;
			}
		}
		boolean closed = screen.get().isFinishing();
		printLog();
		screenshot();
		close(screen, screenResumed);
		host(closed ? "the app has closed" : "run over: the app is closed");
		printLog();
	}

	private static boolean due(long at, long clock) {
		return at >= 0 && clock >= at;
	}

	/** Creates the next screen from its intent, the one before it pausing first. */
	private void show(Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> previous = screen;
		boolean previousResumed = screenResumed;
		if (previousResumed) {
			previous.pause();
		}
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName(), true,
				getClass().getClassLoader()).asSubclass(Activity.class);
		host("screen: " + activity.getSimpleName());
		screen = Robolectric.buildActivity(activity, intent).create();
		// An activity that finishes in onCreate is destroyed without being started.
		screenResumed = !screen.get().isFinishing();
		if (screenResumed) {
			screen.start().postCreate(null).resume().visible();
		}
		if (previousResumed) {
			previous.stop();
		}
		if (previous != null && previous.get().isFinishing()) {
			previous.destroy();
		}
	}

	/** Closes the screen as Android does when the app's last activity goes. */
	private void close(ActivityController<? extends Activity> controller, boolean resumed) {
		if (resumed) {
			controller.pause().stop();
		}
		controller.destroy();
	}

	/** Answers the system's permission dialog, which pauses the screen, as the user's setting says. */
	private void answerPermissions(Application app, Intent dialog) {
		if (screenResumed) {
			screen.pause();
			screenResumed = false;
		}
		if (screen.get().isFinishing()) {
			return; // the screen is gone, so the answer reaches no one
		}
		String[] permissions = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		boolean grant = !"no".equals(setting("grant", "yes"));
		if (!grant && refused) {
			host("the permission request stays on screen");
			return;
		}
		refused = !grant;
		int[] results = new int[permissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(app).grantPermissions(permissions);
		}
		host("permissions " + (grant ? "granted: " : "refused: ") + Arrays.toString(permissions));
		shadowOf(screen.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		// The screen comes back unless it has finished or asked again.
		if (!screen.get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null) {
			screen.resume();
			screenResumed = true;
		}
	}

	private void screenshot() throws Exception {
		View root = screen.get().getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File(setting("screenshot", "target/app-screenshot.png")).getAbsoluteFile();
		try (FileOutputStream o = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		host("screenshot of " + screen.get().getClass().getSimpleName() + " " + w + "x" + h + " -> " + out);
	}

	private void host(String what) {
		printLog();
		printRepeats();
		lastLog = null;
		System.out.println("[host] " + what);
	}

	/** Prints the app's new log lines, a run of the same line once with its count. */
	private void printLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem item = logs.get(logsShown);
			if (item.tag.equals("LifecycleMonitor")) continue; // Robolectric's own, not the app's
			String line = "??VDIWEA".charAt(Math.min(Math.max(item.type, 2), 7)) + "/" + item.tag + ": " + item.msg;
			if (line.equals(lastLog)) {
				repeats++;
				continue;
			}
			printRepeats();
			System.out.println(line);
			if (item.throwable != null) item.throwable.printStackTrace(System.out);
			lastLog = line;
		}
	}

	private void printRepeats() {
		if (repeats > 0) System.out.println("  (the line above " + repeats + " more times)");
		repeats = 0;
	}

	/** Starts the app under Robolectric; each argument is a key=value setting. */
	public static void main(String[] args) {
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			System.setProperty("app." + pair[0], pair.length > 1 ? pair[1] : "");
		}
		org.junit.runner.Result result = JUnitCore.runClasses(AppRunner.class);
		result.getFailures().forEach(f -> System.out.println("FAIL: " + f + "\n" + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
