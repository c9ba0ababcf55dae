/*
 * Helpers that do by hand, under Robolectric, what a device's GL thread and media framework would
 * do for the app. Every GL call goes through onGlThread: it queues the work on the static drawing
 * view, blocks until that work has run, rethrows any failure on the caller's thread and then idles
 * the main looper, so results posted back are seen. surface must run once before frame.
 * announceMedia must precede any MediaPlayer.create of the sound, and screenshot draws the decor
 * view into a PNG.
 */
package galbeto.animation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import galbeto.FlipBoomToshiba.R;

/**
 * The host's part under Robolectric, for the start and the tests: what Android's GL thread and
 * media framework do for the app and Robolectric does not.
 */
public final class Host {
	private Host() {}

	/** Runs the main looper's due tasks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r on the drawing view's GL thread after what is queued there, waits, then idles. */
	public static void onGlThread(final Runnable r) {
		// The latch and the one-slot array carry completion and any throwable from the GL thread
		// back to the waiting caller.
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
			public void run() {
				try { r.run(); } catch (Throwable t) { failure[0] = t; } finally { done.countDown(); }
			}
		});
		try {
			// The 60-second limit turns a hung GL thread into a test failure instead of a test
			// that never ends.
			if (!done.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread stuck");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) throw new RuntimeException(failure[0]);
		idle();
	}

	/** Lets the GL thread finish what is queued and the main looper what that posted. */
	public static void settle() {
		// Three empty rounds: work that one round's tasks queue on either thread gets its turn in
		// the next round.
		for (int i = 0; i < 3; ++i) onGlThread(new Runnable() { public void run() {} });
	}

	/** Surface created and changed at the drawing view's size, then a first frame. */
	public static void surface() {
		final GLRenderer r = AnimationishActivity.mMainGLView.mRenderer;
		// Before layout the view can measure 0; a floor of 2 keeps the surface size non-zero.
		final int w = Math.max(AnimationishActivity.mMainGLView.getWidth(), 2);
		final int h = Math.max(AnimationishActivity.mMainGLView.getHeight(), 2);
		onGlThread(new Runnable() {
			public void run() {
				r.onSurfaceCreated(null, null);
				r.onSurfaceChanged(null, w, h);
			}
		});
		frame();
	}

	/** One frame drawn, as requestRender gets one on a device. */
	public static void frame() {
		final GLRenderer r = AnimationishActivity.mMainGLView.mRenderer;
		onGlThread(new Runnable() { public void run() { r.onDrawFrame(null); } });
	}

	/** Announces the crack sound so that MediaPlayer.create finds it. */
	public static void announceMedia(Context c) {
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + c.getPackageName() + "/" + R.raw.cracksound),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Draws the activity's window into a PNG. */
	public static Bitmap screenshot(Activity a, File png) throws Exception {
		idle();
		View root = a.getWindow().getDecorView();
		// createBitmap rejects zero sizes, so an unlaid-out window still gives a 1 by 1 image.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return b;
	}
}
