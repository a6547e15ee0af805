package net.garvavex.zombieDefense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaldaren.cowboyjed.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import net.garvavex.zombieDefense.businessLogic.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part in starting the game: builds MainActivity on an 800x480 landscape phone,
 * draws its window as the device would, runs the main looper until the start screen is in front
 * and writes what the window shows to target/start_screen.png. The tests start the game through it.
 * Run: mvn -q -Dtest=GameLauncher test
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {

	public static ActivityController<MainActivity> launch() {
		// A launch is a new process: screens of an earlier one no longer hear of low memory.
		((Map<?, ?>)ReflectionHelpers.getStaticField(LowMemoryManager.class, "s_receivers")).clear();
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The first frame is drawn before the looper runs, as on a device.
		draw(controller.get());
		// Two seconds of looper time let the loading view give way to the start screen.
		run(2000);
		return controller;
	}

	/** Draws the window once, stamped with the frame time as the device does for every frame */
	public static Bitmap draw(MainActivity activity) {
		View window = activity.getWindow().getDecorView();
		Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
		// Animations read the frame time from here. If it stays stale, slides do not move on
		// between draws.
		ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		// 800x480 matches the configured w800dp-h480dp at mdpi, where one dp is one pixel.
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Lets the main looper run the given milliseconds of time */
	public static void run(long ms) {
		// Advances Robolectric's clock, running every task and delayed message that comes due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Writes the window to target/name.png; the second frame shows the pictures the first one loads */
	/** Taps a view as a finger would and lets the screens slide */
	public static void tap(View view) {
		// performClick calls the listener directly, with no touch event.
		view.performClick();
		// One second covers the slide between screens.
		run(1000);
	}

	/** Taps the view of the given screen that holds the tag, as the stage and level icons do */
	public static void tap(MainActivity activity, int screen, Object tag) {
		// findViewWithTag compares with equals, so a String tag matches an equal String that is a
		// different instance.
		tap(activity.findViewById(screen).findViewWithTag(tag));
	}

	/** Sends one touch of a finger to the window */
	public static void touch(MainActivity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, and meta state is 0. x and y are window
		// pixels.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		// MotionEvents come from a pool and are returned to it once dispatched.
		event.recycle();
	}

	/** Play, then a stage, through its comics when it has no progress, or its level grid */
	public static void play(MainActivity activity, String stageId, String levelId) {
		tap(activity.findViewById(R.id.start_button));
		tap(activity, R.id.stage_screen, stageId);
		// Each press and release moves the comics on; the loop ends once the comics screen is
		// hidden.
		while (activity.findViewById(R.id.comics_screen).getVisibility() == View.VISIBLE) {
			touch(activity, MotionEvent.ACTION_DOWN, 400, 240);
			touch(activity, MotionEvent.ACTION_UP, 400, 240);
			run(1000);
		}
		// A null levelId stops after the stage, for a stage that opens straight into its first
		// level.
		if (levelId != null)
			tap(activity, R.id.level_screen, levelId);
	}

	/** The player's stored preferences, under the name MainActivity gives them */
	public static SharedPreferences prefs() {
		Context context = RuntimeEnvironment.getApplication();
		// The default preference file name is the package name plus "_preferences".
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/** The running level's GameManager, which no view shows: tests read it by reflection */
	public static GameManager game(MainActivity activity) {
		// These field names are read by reflection, so renaming them in MainActivity or GameScreen
		// breaks this silently at compile time.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "m_gameScreen"), "m_gameManager");
	}

	public static void save(MainActivity activity, String name) throws Exception {
		// The first draw only makes the pictures load; the second draw is the one written.
		draw(activity);
		new File("target").mkdirs();
		// Overwrites any earlier image of the same name. try-with-resources closes the file even
		// if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.start_screen).getVisibility());
		save(activity, "start_screen");
	}
}
