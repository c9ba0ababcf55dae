/*
 * Base for the app's Robolectric tests. Before each test it clears the activity's statics and
 * registers the crack sound, then builds the main activity from the launcher intent and brings up
 * its GL surface through Host. After each test it settles the GL work and tears the activity down.
 * recreate, touch and drag let subclasses replay configuration changes and finger input; each of
 * them ends with the GL work settled, so the drawing is current when a test reads it.
 */
package galbeto.animation;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the main screen from the launcher intent for each test, as a fresh install would, with
 * the host's part of the GL surface done (Host). All tests share one Robolectric configuration, so
 * the native core loads once per run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<AnimationishActivity> controller;
	protected AnimationishActivity activity;
	protected Context context;

	@Before
	public void launch() {
		context = RuntimeEnvironment.getApplication();
		// A new process starts with these statics unset.
		AnimationishActivity.mProject = null;
		AnimationishActivity.isPlaybackOn = false;
		GLRenderer.sFirstRender = true;
		Host.announceMedia(context);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(AnimationishActivity.class, launch).setup();
		activity = controller.get();
		// The activity must be fully set up first, because Host.surface reads the static drawing
		// view it creates.
		Host.surface();
		Host.settle();
	}

	@After
	public void close() {
		// Queued GL tasks are drained before the activity they draw for is destroyed.
		Host.settle();
		controller.pause().stop().destroy();
	}

	/** The system recreates the main screen from its saved state, as after a configuration change. */
	protected void recreate() {
		controller.recreate();
		activity = controller.get();
		// The recreated activity needs its surface brought up again, as the first one did in
		// launch.
		Host.surface();
		Host.settle();
	}

	/** Sends one touch event at view-local (x, y) to v, as the window would. */
	protected static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A one-finger drag through the points {x0, y0, x1, y1, ...} on v, then the GL work settled. */
	protected static void drag(View v, float... xy) {
		touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		// The lift repeats the last point, so a single pair gives a tap: down, then up at the same
		// place.
		touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		Host.settle();
		Host.frame();
	}
}
