/*
 * Tests timeline and library gestures by sending touch and drag events and reading back the core's
 * state. Panel content is judged by look, which reduces a bitmap to "top", "bottom", "both" or ""
 * from where it has non-white pixels. looks renders every panel through the core's thumbnail
 * manager, while cellLook reads the bitmap a timeline cell actually shows, and the two can differ
 * until thumbnails lets the refresh timer run. Most tests build two panels with twoPanels, act,
 * compare looks, then press undo and compare again. idle advances only the main looper's clock,
 * while Host.settle is called after each action before reading results.
 */
package galbeto.animation;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFM_ThumbnailManager;
import galbeto.animation.nativeCore.PFT_ToolManager;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

/** The timeline and the template library, undo of panel edits, auto-save, opening a .bogo file. */
public class TimelineTest extends AppTest {
	/** Cells show their panels' drawings upright, fillers follow the last panel, a tap selects. */
	@Test
	public void cellsShowThumbnailsAndTapSelects() {
		// A stroke at y 80 falls in the upper half of the drawing, so panel 0 looks "top".
		draw(80);
		assertEquals("top", cellLook(0));
		// A cell is measured to the full height of the strip.
		assertEquals(timeline().getHeight(), cell(0).getMeasuredHeightAndState());
		// With one panel drawn, cell 1 is an unused filler after it.
		assertEquals(TimelineCellView.UNUSED, cell(1).currentState);
		// Tapping the filler at position 2 makes it the current panel, and the old cell goes back
		// to DEFAULT.
		tap(center(2));
		assertEquals(2, PFM_Project.instance().getCurrentPanel());
		assertEquals(TimelineCellView.CURRENT, cell(2).currentState);
		assertEquals(TimelineCellView.DEFAULT, cell(0).currentState);
	}

	/** Holding an arrow scrolls the strip, a finger scrolls it back; the arrows show its ends. */
	@Test
	public void stripScrollsAndArrowsShowItsEnds() {
		ImageView left = activity.findViewById(R.id.timelineArrowLeft), right = activity.findViewById(R.id.timelineArrowright);
		// At the start the strip can only scroll right, so the left arrow shows a plain
		// background.
		assertEquals(R.drawable.arrowbg, res(left));
		assertEquals(R.drawable.arrowright, res(right));
		touch(right, ACTION_DOWN, 5, 5);
		// Holding the arrow for 3000 ms of looper time lets the repeated scrolling run.
		idle(3000);
		touch(right, ACTION_UP, 5, 5);
		assertTrue(timeline().getFirstVisibleIndex() > 0);
		assertEquals(R.drawable.arrowleft, res(left));
		assertEquals(R.drawable.arrowbg, res(right));
		touch(timeline(), ACTION_DOWN, 50, 40);
		// Moves the finger right from 50 to 300, 600 and 900, 20 ms apart, so the strip scrolls
		// back toward its start.
		for (int x = 300; x <= 900; x += 300) { idle(20); touch(timeline(), ACTION_MOVE, x, 40); }
		idle(300);
		touch(timeline(), ACTION_UP, 900, 40);
		// Gives any remaining scroll time to settle before reading the first visible index.
		idle(1000);
		assertEquals(0, timeline().getFirstVisibleIndex());
		assertEquals(R.drawable.arrowbg, res(left));
		assertEquals(R.drawable.arrowright, res(right));
	}

	/** Two fingers on adjacent panels spreading apart insert a blank panel between; undo. */
	@Test
	public void spreadInsertsBlankPanelBetween() {
		twoPanels();
		float a = center(0), b = center(1);
		// The pointer index is packed into the action above ACTION_POINTER_INDEX_SHIFT. Index 1
		// shifted by 8 gives 0x100, and OR-ed with ACTION_POINTER_DOWN (5) gives 0x105, "second
		// finger down".
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(ACTION_DOWN, a);
		fingers(MotionEvent.ACTION_POINTER_DOWN | second, a, b);
		// Both fingers move 100 px apart, each away from the other.
		fingers(ACTION_MOVE, a - 100, b + 100);
		fingers(MotionEvent.ACTION_POINTER_UP | second, a - 100, b + 100);
		fingers(ACTION_UP, a - 100);
		Host.settle();
		assertEquals(asList("top", "", "bottom"), looks());
		undo();
		assertEquals(asList("top", "bottom"), looks());
	}

	/** A double tap duplicates the panel and the copy becomes current; undo. */
	@Test
	public void doubleTapDuplicatesPanel() {
		twoPanels();
		for (int i = 0; i < 2; i++) {
			// Two taps 100 ms apart on cell 0 count as a double tap.
			touch(timeline(), ACTION_DOWN, center(0), 40);
			touch(timeline(), ACTION_UP, center(0), 40);
			idle(100);
		}
		Host.settle();
		assertEquals(asList("top", "top", "bottom"), looks());
		// The copy is placed right after the original at index 1 and becomes current.
		assertEquals(1, PFM_Project.instance().getCurrentPanel());
		assertEquals(TimelineCellView.CURRENT, cell(1).currentState);
		undo();
		assertEquals(asList("top", "bottom"), looks());
		// The timeline still shows the panel that the core takes as current.
		assertEquals(TimelineCellView.CURRENT, cell(PFM_Project.instance().getCurrentPanel()).currentState);
	}

	/** A long press shows the delete button, which removes the panel; undo. */
	@Test
	public void longPressOffersDelete() {
		twoPanels();
		touch(timeline(), ACTION_DOWN, center(0), 40);
		// Holding for 1000 ms makes the press a long press.
		idle(1000);
		touch(timeline(), ACTION_UP, center(0), 40);
		Fragment f = activity.getFragmentManager().findFragmentByTag("deletePanel");
		assertTrue(f instanceof DeletePanelDialogFragment);
		f.getView().findViewById(R.id.deletePanelButton).performClick();
		Host.settle();
		assertEquals(asList("bottom"), looks());
		// Cells update their pictures on a timer, so it must run before cellLook reads them.
		thumbnails();
		assertEquals("bottom", cellLook(0));
		undo();
		assertEquals(asList("top", "bottom"), looks());
		thumbnails();
		assertEquals("top", cellLook(0));
	}

	/** A panel dragged out of the strip moves where dropped: right of a cell, or over it. */
	@Test
	public void panelDraggedOutMovesWhereDropped() {
		twoPanels();
		dragOut(timeline(), center(0));
		// Dropped 40 px right of cell 1's center, panel 0 moves after panel 1, which leaves the
		// order "bottom", "top" with the moved panel current.
		drop(timeline(), center(1) + 40);
		assertEquals(asList("bottom", "top"), looks());
		assertEquals(1, PFM_Project.instance().getCurrentPanel());
		thumbnails();
		assertEquals("bottom", cellLook(0));
		assertEquals("top", cellLook(1));
		undo();
		assertEquals(asList("top", "bottom"), looks());
		dragOut(timeline(), center(1));
		// Dropped on cell 0's center, the dragged panel 1 replaces panel 0, so one "bottom" panel
		// is left.
		drop(timeline(), center(0));
		assertEquals(asList("bottom"), looks());
	}

	/** The library strip shows the templates; one dropped on the drawing is pasted there, selected. */
	@Test
	public void templateDroppedOnDrawingIsPastedSelected() {
		LibraryGallery lib = showLibrary();
		for (int i = 0; i < lib.getChildCount(); i++) {
			LibraryCellView c = (LibraryCellView) lib.getChildAt(i);
			assertNotEquals("", look(((BitmapDrawable) c.getBackground()).getBitmap()));
			// The first three templates, positions 0 to 2, have the plain frame; later ones have
			// the locked frame.
			assertEquals(c.position() < 3 ? R.drawable.library_frame_transparent : R.drawable.library_frame_transparent_locked, res(c));
		}
		dragOut(lib, 40);
		// The drop lands at x 480 and at y 150, the height drop uses for targets other than a
		// strip.
		drop(AnimationishActivity.mMainGLView, 480);
		assertEquals(ToolId.SELECT, PFT_ToolManager.instance().currentTool());
		float[] box = new float[4], at = new float[2];
		assertTrue(PFT_ToolManager.instance().selectionBox(box));
		// Converts the drop point to model coordinates. The pasted selection's center must lie
		// within 50 units of it on each axis.
		AnimationishActivity.mMainGLView.mRenderer.pixelToModel(480, 150, at);
		assertEquals(at[0], (box[0] + box[2]) / 2, 50);
		assertEquals(at[1], (box[1] + box[3]) / 2, 50);
		undo();
		// Undo removes the paste, leaving the one blank panel.
		assertEquals(asList(""), looks());
	}

	/** A template dropped on a cell inserts left of it or replaces it; a locked one asks to buy. */
	@Test
	public void templateDroppedOnCellInsertsOrReplaces() {
		twoPanels();
		LibraryGallery lib = showLibrary();
		dragOut(lib, 40);
		// Dropped 40 px left of cell 1's center, the template is inserted before panel 1.
		drop(timeline(), center(1) - 40);
		List<String> looks = looks();
		assertEquals(asList("top", looks.get(1), "bottom"), looks);
		assertNotEquals("", looks.get(1));
		// The timeline shows the panel that the core takes as current.
		assertEquals(TimelineCellView.CURRENT, cell(PFM_Project.instance().getCurrentPanel()).currentState);
		dragOut(lib, 40);
		// Dropped on cell 2's center, the template replaces panel 2 ("bottom").
		drop(timeline(), center(2));
		assertEquals(asList("top", looks.get(1), looks.get(1)), looks());
		undo();
		assertEquals(looks, looks());
		// The fourth child is a locked template. Dropping it shows the "upgrade" dialog and leaves
		// the panels as they were.
		dragOut(lib, lib.getChildAt(3).getLeft() + 40);
		drop(AnimationishActivity.mMainGLView, 480);
		assertNotNull(activity.getFragmentManager().findFragmentByTag("upgrade"));
		assertEquals(looks, looks());
	}

	/** Leaving the app saves the project and the preferences; the next launch reopens them. */
	@Test
	public void leavingSavesForNextLaunch() {
		twoPanels();
		// A non-default tool is chosen so the relaunch can show that the tool was saved too.
		activity.findViewById(R.id.selectToolButton).performClick();
		String path = PFM_Project.instance().projectFilename();
		// A full teardown runs the same pause and stop path as leaving the app.
		controller.pause().stop().destroy();
		launch();
		assertEquals(path, PFM_Project.instance().projectFilename());
		assertEquals(asList("top", "bottom"), looks());
		assertEquals(ToolId.SELECT, PFT_ToolManager.instance().currentTool());
	}

	/** A .bogo file handed to the app (VIEW, file://) opens as a new project, once. */
	@Test
	public void bogoFileOpensAsNewProject() throws Exception {
		File given = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Given 2.bogo");
		given.getParentFile().mkdirs();
		// demo2.demo serves as the handed file. It opens as 8 panels, asserted below.
		Files.copy(new File(activity.getFilesDir(), "demo2.demo").toPath(), given.toPath());
		byte[] before = Files.readAllBytes(given.toPath());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(given));
		assertEquals(AnimationishActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		controller.pause().stop().destroy();
		// These statics outlive the destroyed activity; resetting them makes the new launch start
		// as from a cold process.
		AnimationishActivity.mProject = null;
		GLRenderer.sFirstRender = true;
		controller = Robolectric.buildActivity(AnimationishActivity.class, view).setup();
		activity = controller.get();
		Host.surface();
		Host.settle();
		assertEquals(8, PFM_Project.instance().getNumberOfPanelsInScene());
		File opened = new File(PFM_Project.instance().projectFilename());
		assertEquals(Project.getProjectsDirectory(), opened.getParentFile());
		assertTrue(opened.exists());
		// The handed file must stay byte-for-byte unchanged; the app works on its copy in the
		// projects directory.
		assertTrue(Arrays.equals(before, Files.readAllBytes(given.toPath())));
		int projects = Project.getProjectsDirectory().list().length;
		// Restarting the activity, which still holds the same VIEW intent, must not import the
		// file again. The project name and the number of projects stay the same.
		controller.pause().stop().restart().start().resume();
		Host.settle();
		assertEquals(opened.getPath(), PFM_Project.instance().projectFilename());
		assertEquals(projects, Project.getProjectsDirectory().list().length);
	}

	private TimelineGallery timeline() { return activity.mTimeline; }

	/** Advances the clock by ms, running what falls due. */
	private static void idle(long ms) {
		// Advances the main looper's clock only and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private TimelineCellView cell(long position) {
		// Searches by the position a cell shows, since a child's index differs from its position
		// once the strip scrolls. Throws if that position is not laid out.
		for (int i = 0; i < timeline().getChildCount(); i++)
			if (((TimelineCellView) timeline().getChildAt(i)).position() == position)
				return (TimelineCellView) timeline().getChildAt(i);
		throw new AssertionError("no cell " + position);
	}

	private float center(long position) {
		// Center x of the cell in the strip's own coordinates.
		return (cell(position).getLeft() + cell(position).getRight()) / 2f;
	}

	/** Where the thumbnail that the cell shows is drawn on. */
	private String cellLook(long position) {
		return look(((BitmapDrawable) cell(position).mImageView.getBackground()).getBitmap());
	}

	/** A tap at x on the timeline, confirmed as single. */
	private void tap(float x) {
		touch(timeline(), ACTION_DOWN, x, 40);
		touch(timeline(), ACTION_UP, x, 40);
		// Waiting 400 ms lets the tap be confirmed as a single tap before settling.
		idle(400);
		Host.settle();
	}

	/** A stroke across the drawing view at height y, then the timeline's thumbnails updated. */
	private static void draw(float y) {
		drag(AnimationishActivity.mMainGLView, 300, y, 500, y, 600, y + 10);
		thumbnails();
	}

	/** Panel 0 drawn at the top, panel 1 (a filler cell made current) at the bottom. */
	private void twoPanels() {
		draw(80);
		// Tapping filler 1 makes it current, so the second stroke, in the lower half, goes on
		// panel 1.
		tap(center(1));
		draw(370);
		assertEquals(asList("top", "bottom"), looks());
	}

	/** Lets the timeline's thumbnail timer fire and its GL work and posts finish. */
	private static void thumbnails() {
		// Sleeps on the real clock rather than advancing the looper, then settles.
		try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
		Host.settle();
	}

	private void undo() {
		activity.findViewById(R.id.undoButton).performClick();
		Host.settle();
	}

	/** An event of fingers at the given xs on the timeline. */
	private void fingers(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids match array indexes, 0 to n - 1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 40;
		}
		long now = SystemClock.uptimeMillis();
		// The arguments after coords are metaState 0, buttonState 0, x and y precision 1, then
		// deviceId, edgeFlags, source and flags all 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		timeline().dispatchTouchEvent(e);
		// The event is recycled after the synchronous dispatch and not used again.
		e.recycle();
	}

	/** A finger on a strip at x moving away across it: the strip starts a drag. */
	private static void dragOut(View strip, float x) {
		touch(strip, ACTION_DOWN, x, 40);
		touch(strip, ACTION_MOVE, x + 2, 10);
		// The last move goes to y -60, above the strip, and the cancel ends the touch gesture.
		touch(strip, ACTION_MOVE, x + 4, -60);
		touch(strip, ACTION_CANCEL, x + 4, -60);
	}

	/** The drag started ends with a drop at x on target, its events dispatched as the framework does. */
	private static void drop(View target, float x) {
		// y 40 lies within a strip's row; other targets get 150.
		float y = target instanceof HorizontalListView ? 40 : 150;
		// Sends the five drag events in the order a drag runs, all at the same point.
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
				DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
			target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
		Host.settle();
	}

	private LibraryGallery showLibrary() {
		activity.findViewById(R.id.showTemplateButton).performClick();
		Host.idle();
		assertEquals(View.VISIBLE, activity.mLibraryFrame.getVisibility());
		return activity.findViewById(R.id.library);
	}

	private static int res(ImageView v) {
		// The resource id the view's drawable was created from.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** "top", "bottom", "both" or "" for where a picture is not white. */
	private static String look(Bitmap b) {
		boolean top = false, bottom = false;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xffffff) != 0xffffff) { if (y < b.getHeight() / 2) top = true; else bottom = true; }
		// Gives "" when every pixel is white.
		return top ? (bottom ? "both" : "top") : bottom ? "bottom" : "";
	}

	/** How each panel looks, rendered by the core as for the timeline (RGBA, top row first). */
	private static List<String> looks() {
		int w = TimelineCellView.RENDERED_ITEM_WIDTH, h = TimelineCellView.RENDERED_ITEM_HEIGHT;
		List<String> out = new ArrayList<>();
		for (int p = 0; p < PFM_Project.instance().getNumberOfPanelsInScene(); p++) {
			// Four bytes per pixel, so w × h × 4 bytes for the whole panel.
			byte[] px = new byte[w * h * 4];
			PFM_ThumbnailManager.instance().thumbnailForPanel(p, px, px.length);
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// ARGB_8888 keeps each pixel in memory as R, G, B, A bytes, the order the core writes,
			// so the buffer is copied as it is.
			b.copyPixelsFromBuffer(ByteBuffer.wrap(px));
			out.add(look(b));
		}
		return out;
	}
}
