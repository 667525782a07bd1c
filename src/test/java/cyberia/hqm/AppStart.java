/*
 * Drives the app headlessly under Robolectric. device() resets the simulated device and the app's
 * static state. launch() starts the manifest's launcher activity, catches the activity it opens,
 * then waits for the main screen's refresh thread. waitForStart and runMainLooper keep the paused
 * main looper moving so that results posted from background threads get applied. start() lays out,
 * draws and dumps the main screen, and the test classes reuse these helpers.
 */
package cyberia.hqm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import cyberia.hqm.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command: opens the app as Android would, from the manifest's launcher
 * activity to the main screen, writes target/screen.png and prints the texts it shows. Not a
 * test: mvn test leaves it out (its name has no Test in it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		device();
		Activity main = launch().get();
		View root = main.getWindow().getDecorView();
		// Robolectric gives the window no real size; measuring and laying out at exactly 480x800
		// gives every view a frame to draw into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Two rounds of looper then draw: work the first draw starts, such as loads posted back
		// from background threads, can finish and appear in the second.
		for (int i = 0; i < 2; i++) {
			runMainLooper(1500);
			root.draw(new Canvas(screen));
		}
		// The path is relative to the working directory, so the target folder must exist or the
		// stream fails to open.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to target/screen.png; it shows:");
		System.out.println(texts(root));
	}

	/** The device's part: a mounted sd card and a location provider that is on; app state anew. */
	static void device() throws Exception {
		// External storage is reported mounted, so code that checks its state goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Static fields outlive a single test. Nulling pref makes the next PrefUtil.init bind to
		// this test's application, and the LocationUtil instance field is cleared the same way.
		setStatic(cyberia.hqm.util.PrefUtil.class, "pref", null);
		setStatic(cyberia.hqm.util.LocationUtil.class, "instance", null);
		// Statics that screens change (the focused tab, the target POI, the test-location switch)
		// go back to their start values; tab 1 is the map tab the main screen opens on.
		MainActivity.FOCUS_TAB_IDX = 1;
		AppConstant.targetPOI = null;
		AppConstant.LOCATION_TEST_ON = false;
		// The cache folder is read from FileUtil's private static. mkdirs comes first so listFiles
		// returns an array, then earlier cached files are deleted so images download again.
		Field folder = FileUtil.class.getDeclaredField("sdcardFolder");
		folder.setAccessible(true);
		File sdcard = new File((String) folder.get(null));
		sdcard.mkdirs();
		for (File cached : sdcard.listFiles()) {
			cached.delete();
		}
	}

	/**
	 * Writes a private static field by reflection; the null receiver is ignored for statics.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** From the launcher activity to the main screen it opens, with its refresh done. */
	static ActivityController<MainActivity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent resolved from the manifest, passed to the first activity as Android
		// would pass it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity prepare = Robolectric.buildActivity(PrepareActivity.class, launch).setup().get();
		// The first screen starts the next one itself, so the looper is run until it does.
		Intent next = waitForStart(prepare);
		System.out.println("launcher opened: " + next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The main screen refreshes on dataUpdateThread. Joining it for up to 20 s and then
		// running the looper lets the refreshed data reach the views before callers read them.
		Field refresh = MainActivity.class.getDeclaredField("dataUpdateThread");
		refresh.setAccessible(true);
		((Thread) refresh.get(main.get())).join(20000);
		runMainLooper(300);
		return main;
	}

	static Intent waitForStart(Activity activity) throws InterruptedException {
		// 300 rounds of idle plus a 50 ms sleep: roughly 15 s before the assertion fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " opened nothing");
	}

	static void runMainLooper(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The main looper is paused under Robolectric, so it is idled every 50 ms to run what
		// background threads posted. Zero or negative millis runs nothing.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The texts a view shows, one a line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE is skipped together with all its children, and empty texts
		// are left out.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append("  ").append(((TextView) v).getText()).append('\n');
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}
}
