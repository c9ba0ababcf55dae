/*
 * Exercises the publish dialog end to end under Robolectric: the buttons' states, e-mail export to
 * an AVI attached to a send chooser, video and picture exports to gallery folders opened in a
 * viewer, and cancelling an export. Tests draw strokes on the GL view, open the dialog, press a
 * target, then settle the main looper and GL thread repeatedly until the app starts an activity.
 * The results are inspected afterwards: videos through the ffprobe and ffmpeg command-line tools,
 * images by counting pixels that differ from the corner colour in each half. Exported files are
 * deleted by the tests.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;

public class PublishTest extends AppTest {
	/**
	 * Kept in the order of publishButtonState and of publishLayout's children, which the state
	 * test checks index by index.
	 */
	private static final int[] BUTTONS = {R.id.emailButton, R.id.videoButton, R.id.pictureButton,
			R.id.youtubeButton, R.id.toonGogglesButton, R.id.publishFacebook, R.id.dropboxButton};

	/** Opens the publish dialog from its button and returns its view. */
	private View openPublish() {
		activity.findViewById(R.id.publishButton).performClick();
		Host.idle();
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("publish");
		assertNotNull("publish dialog", f);
		return f.getView();
	}

	/** A brush stroke across the drawing view at height fraction fy, later than a double tap would be. */
	private void stroke(float fy) {
		// Waits 300 ms past any earlier touch so that this stroke's down is not taken as a double
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		View v = AnimationishActivity.mMainGLView;
		float w = v.getWidth(), h = v.getHeight();
		// The stroke spans 40% to 60% of the width and fy to fy + 0.05 of the height; for example,
		// fy 0.2 keeps it between 20% and 25%, well inside the top half.
		drag(v, w * 0.4f, h * fy, w * 0.5f, h * (fy + 0.02f), w * 0.6f, h * (fy + 0.05f));
	}

	/** A viewer app for file: URIs of the type, as a device with a gallery has. */
	private void installViewer(String type) throws Exception {
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType(type);
		// The viewer must be registered before its filter (file scheme plus MIME type), so that a
		// view intent on an exported file resolves to it.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** Lets the export run frame by frame on the GL thread until the app starts an activity. */
	private Intent awaitStartedActivity() {
		// Settles once per round and gives up after 200 rounds with an AssertionError.
		for (int i = 0; i < 200; ++i) {
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) return started;
			Host.settle();
		}
		throw new AssertionError("no activity started");
	}

	/** Pixels of b clearly off its corner colour, in the top and the bottom half. */
	private static int[] inkTopBottom(Bitmap b) {
		// The top-left pixel serves as the background colour.
		int bg = b.getPixel(0, 0);
		int[] n = new int[2];
		for (int y = 0; y < b.getHeight(); ++y)
			for (int x = 0; x < b.getWidth(); ++x) {
				int p = b.getPixel(x, y);
				// A pixel counts as ink when its channel differences sum to more than 96: 40 per
				// channel gives 120 and counts, while 30 per channel gives 90 and does not.
				if (Math.abs(Color.red(p) - Color.red(bg)) + Math.abs(Color.green(p) - Color.green(bg)) + Math.abs(Color.blue(p) - Color.blue(bg)) > 96)
					n[y < b.getHeight() / 2 ? 0 : 1]++;
			}
		return n;
	}

	private static String run(String... cmd) throws Exception {
		// Stderr is merged into stdout, and the output is read fully before waitFor so a filled
		// pipe cannot stall the process; a nonzero exit fails with the output as the message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** The shipped states (all 1) enable every button; the rule's 0 dims it into an upsell, others hide it. */
	@Test
	public void publishButtonsFollowTheirState() throws Exception {
		View v = openPublish();
		int[] states = activity.getResources().getIntArray(R.array.publishButtonState);
		LinearLayout layout = v.findViewById(R.id.publishLayout);
		assertEquals(BUTTONS.length, states.length);
		for (int i = 0; i < BUTTONS.length; ++i) {
			ImageButton b = v.findViewById(BUTTONS[i]);
			assertEquals(i, layout.indexOfChild(b));
			// The shipped state 1 makes a button visible, clickable and fully opaque; touching
			// dropbox in this state opens no upgrade.
			assertEquals(1, states[i]);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertTrue(b.isClickable());
			assertEquals(1f, b.getAlpha(), 0f);
		}
		touch(v.findViewById(R.id.dropboxButton), MotionEvent.ACTION_DOWN, 5, 5);
		Host.idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("upgrade"));

		// setButtonState is private and static, so it is reached by reflection and invoked with a
		// null receiver.
		Method set = PublishDialogFragment.class.getDeclaredMethod("setButtonState", ImageButton.class, int.class);
		set.setAccessible(true);
		ImageButton hidden = v.findViewById(R.id.youtubeButton), dimmed = v.findViewById(R.id.emailButton);
		// State 2 hides a button (GONE); state 0 keeps it visible but dimmed, and touching it
		// opens the upgrade, closes the publish dialog and starts no export.
		set.invoke(null, hidden, 2);
		assertEquals(View.GONE, hidden.getVisibility());
		set.invoke(null, dimmed, 0);
		assertEquals(View.VISIBLE, dimmed.getVisibility());
		assertTrue(dimmed.getAlpha() < 1f);
		touch(dimmed, MotionEvent.ACTION_DOWN, 5, 5);
		Host.idle();
		assertNotNull("buy dialog", activity.getFragmentManager().findFragmentByTag("upgrade"));
		assertNull("publish dialog closed", activity.getFragmentManager().findFragmentByTag("publish"));
		assertNull("no export", activity.getFragmentManager().findFragmentByTag("progress"));
	}

	/** E-mail exports every panel at export size to an AVI and attaches it to a send chooser. */
	@Test
	public void emailAttachesExportedVideo() throws Exception {
		stroke(0.2f);
		// Panel 1 is a copy of panel 0, so it carries the top stroke, and only panel 1 gets the
		// bottom stroke.
		Host.onGlThread(() -> { PFM_Project.instance().duplicatePanel(0); PFM_Project.instance().setCurrentPanel(1); });
		stroke(0.7f);
		int panels = PFM_Project.instance().getNumberOfPanelsInScene();
		assertEquals(2, panels);
		openPublish().findViewById(R.id.emailButton).performClick();
		// Committing now makes the progress fragment findable, so its bar can be captured before
		// the export runs.
		activity.getFragmentManager().executePendingTransactions();
		Fragment progress = activity.getFragmentManager().findFragmentByTag("progress");
		ProgressBar bar = progress.getView().findViewById(R.id.progressBar);
		Intent chooser = awaitStartedActivity();
		// The bar reaches 100 and the progress fragment is removed by the time the chooser starts.
		assertEquals(100, bar.getProgress());
		assertFalse("progress dialog closed", progress.isAdded());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File avi = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		try {
			int w = activity.getResources().getInteger(R.integer.exportWidth), h = activity.getResources().getInteger(R.integer.exportHeight);
			// ffprobe decodes every frame and prints width, height and frame count as CSV; the
			// count must equal the number of panels.
			assertEquals(w + "," + h + "," + panels, run("/usr/bin/ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
					"-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", avi.getPath()));
			String frames = avi.getPath() + "-%d.png";
			// ffmpeg numbers the extracted frames from 1, hence i + 1 below.
			run("/usr/bin/ffmpeg", "-v", "error", "-y", "-i", avi.getPath(), frames);
			// Panel 0 has the stroke at the top, panel 1 also one at the bottom.
			for (int i = 0; i < panels; ++i) {
				File png = new File(String.format(frames, i + 1));
				int[] ink = inkTopBottom(BitmapFactory.decodeFile(png.getPath()));
				png.delete();
				// Frame 0 must have ink only in the top half, and frame 1 in both halves.
				assertTrue("frame " + i + " top/bottom: " + ink[0] + "/" + ink[1], ink[0] > 50 && (i == 0 ? ink[1] == 0 : ink[1] > 50));
			}
		} finally {
			avi.delete();
		}
	}

	/** The video gallery export lands in Movies/<saveFolderName> and a viewer opens on it. */
	@Test
	public void videoGalleryExportOpensViewer() throws Exception {
		installViewer("video/*");
		openPublish().findViewById(R.id.videoButton).performClick();
		Intent view = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		File avi = new File(view.getData().getPath());
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), activity.getString(R.string.saveFolderName));
		// The video lands in the public Movies directory, under the app's saveFolderName.
		assertEquals(folder, avi.getParentFile());
		assertTrue(avi.getName().endsWith(".avi"));
		assertTrue(avi.length() > 0);
		avi.delete();
	}

	/** The picture gallery gets the current panel at export size, upright, and a viewer opens on it. */
	@Test
	public void pictureGalleryExportOpensViewer() throws Exception {
		installViewer("image/*");
		stroke(0.2f);
		openPublish().findViewById(R.id.pictureButton).performClick();
		Intent view = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		File png = new File(view.getData().getPath());
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.saveFolderName));
		assertEquals(folder, png.getParentFile());
		Bitmap b = BitmapFactory.decodeFile(png.getPath());
		png.delete();
		assertEquals(activity.getResources().getInteger(R.integer.exportWidth), b.getWidth());
		assertEquals(activity.getResources().getInteger(R.integer.exportHeight), b.getHeight());
		int[] ink = inkTopBottom(b);
		// The stroke was drawn at 20% of the height, so an upright picture has ink only in the top
		// half; a flipped one would have it at the bottom.
		assertTrue("stroke in the top half: " + ink[0] + "/" + ink[1], ink[0] > 50 && ink[1] == 0);
	}

	/** The progress dialog turns its gears; cancel stops the export, deletes the file, calls nothing. */
	@Test
	public void cancelStopsExportAndDeletesFile() {
		File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.BoomGogglesTmpExportFolder));
		// Lists the temporary export folder before the export; a null list, when the folder is
		// absent, counts as 0 files.
		String[] before = folder.list();
		// The GL thread is held so that the export's first frame comes after the cancel.
		final CountDownLatch hold = new CountDownLatch(1);
		// Blocks the GL thread until the latch opens, so that no export frame can run before the
		// cancel.
		AnimationishActivity.mMainGLView.queueEvent(() -> { try { hold.await(); } catch (InterruptedException e) {} });
		openPublish().findViewById(R.id.emailButton).performClick();
		activity.getFragmentManager().executePendingTransactions();
		Fragment f = activity.getFragmentManager().findFragmentByTag("progress");
		assertTrue(f instanceof ExportProgressFragment);
		View v = f.getView();
		assertEquals(100, ((ProgressBar) v.findViewById(R.id.progressBar)).getMax());
		assertNotNull("gears turn", v.findViewById(R.id.gearLabel).getAnimation());
		v.findViewById(R.id.exportCancel).performClick();
		// The latch is released only after the cancel, and 20 settle rounds then let the export
		// notice it.
		hold.countDown();
		for (int i = 0; i < 20; ++i) Host.settle();
		assertNull("no callback", shadowOf(activity).getNextStartedActivity());
		assertFalse(f.isAdded());
		// The same file count as before shows the partial export file was deleted.
		assertEquals(before == null ? 0 : before.length, folder.list().length);
	}
}
