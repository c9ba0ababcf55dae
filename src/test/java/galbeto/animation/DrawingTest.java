/*
 * Drives the drawing tools through the main screen's own controls: the toolbox and palette
 * dialogs, the select and undo buttons, and finger events on the drawing view. Outcomes are
 * checked in the current panel's timeline thumbnail or in the tool manager's state. Touches use
 * view pixels; at maps a view pixel into the thumbnail by the height scale around both centres,
 * and red, green, blue and ink sort the sampled colours with tolerances. Each gesture ends with
 * the GL work settled and a frame drawn, so a thumbnail rendered afterwards on the GL thread shows
 * it.
 */
package galbeto.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFC_Palette;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFM_ThumbnailManager;
import galbeto.animation.nativeCore.PFT_ToolManager;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

/** Drawing on the drawing view with the tools, seen in the panel's timeline thumbnail. */
public class DrawingTest extends AppTest {
	static final int RED = 5, GREEN = 21, BLUE = 33;  // palette pots (columns of 4)
	/**
	 * Read once when the class loads; the same tool manager serves every test, which is why
	 * blackInFront resets it.
	 */
	static final PFT_ToolManager tools = AnimationishActivity.mToolManager;

	@Before
	public void blackInFront() {
		// The tool manager outlives the activity in this run: as a new process starts it.
		tools.setDrawBehindState(PFT_ToolManager.DrawBehindState.NO);
		tools.setCurrentColor(new PFC_Palette().color(0));
	}

	// ---- the app's own paths

	/** A finger on the drawing view, later than a double tap would be. */
	void draw(float... xy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		drag(AnimationishActivity.mMainGLView, xy);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		Host.settle();
	}

	View dialog(String tag) {
		Host.idle();
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		// Gives null when the fragment is absent or its dialog was dismissed, so a test can assert
		// that a dialog closed.
		return f == null || !f.getDialog().isShowing() ? null : f.getView();
	}

	void toolbox(int button) {
		click(R.id.toolButton);
		dialog("toolbox").findViewById(button).performClick();
		Host.settle();
	}

	void colour(int pot) {
		click(R.id.paletteButton);
		((PaletteViewGroup) dialog("palette").findViewById(R.id.paletteViewGroup)).getChildAt(pot).performClick();
		Host.settle();
	}

	// ---- what it shows

	/** The current panel's timeline thumbnail, rendered as TimelineCellView does. */
	static byte[] thumb() {
		// RGBA, 4 bytes a pixel, at TimelineCellView's rendered size; the core fills it on the GL
		// thread, where its rendering runs.
		final byte[] b = new byte[TimelineCellView.RENDERED_ITEM_WIDTH * TimelineCellView.RENDERED_ITEM_HEIGHT * 4];
		Host.onGlThread(() -> PFM_ThumbnailManager.instance().thumbnailForPanel(PFM_Project.instance().getCurrentPanel(), b, b.length));
		return b;
	}

	/** The thumbnail's 0xRRGGBB under view pixel (x, y). */
	static int at(byte[] b, float x, float y) {
		GLSurfaceViewImpl v = AnimationishActivity.mMainGLView;
		int w = TimelineCellView.RENDERED_ITEM_WIDTH, h = TimelineCellView.RENDERED_ITEM_HEIGHT;
		float s = (float) h / v.getHeight();
		// Both axes use the height scale s, so the view is fitted by height and centred: a point
		// 100 px right of the view's centre lands 100*s pixels right of the thumbnail's centre.
		// The index is row times width plus column, times 4 bytes.
		int i = ((int) (h / 2f + (y - v.getHeight() / 2f) * s) * w + (int) (w / 2f + (x - v.getWidth() / 2f) * s)) * 4;
		// Bytes 0 to 2 of the pixel are red, green and blue; alpha is ignored.
		return (b[i] & 0xff) << 16 | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff);
	}

	/**
	 * Ink is any colour whose channel sum is under 600 of a possible 765: pure red (255) is ink,
	 * and near-white is not.
	 */
	static boolean ink(int c) { return (c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff) < 600; }
	static boolean red(int c) { return near(c, 0xff0000); }
	static boolean green(int c) { return near(c, 0x00ff00); }
	static boolean blue(int c) { return near(c, 0x0000ff); }
	static boolean near(int c, int rgb) {
		// Every channel must lie within 80 of the target's: 0xe01010 counts as red, while 0x808080
		// does not, since its red is 127 away.
		for (int k = 0; k < 24; k += 8) if (Math.abs((c >> k & 0xff) - (rgb >> k & 0xff)) > 80) return false;
		return true;
	}

	// ---- the tests

	/** A drag draws in the palette's colour and the slider's pen size, where drawn, also after a cancelled touch. */
	@Test
	public void brushStrokeShowsInThumbnailInColourAndWidth() {
		// A touch cancelled first must not stop the strokes after it from drawing normally.
		touch(AnimationishActivity.mMainGLView, MotionEvent.ACTION_DOWN, 200, 300);
		touch(AnimationishActivity.mMainGLView, MotionEvent.ACTION_CANCEL, 200, 300);
		colour(RED);
		click(R.id.toolButton);
		View slider = dialog("toolbox").findViewById(R.id.pensizeCtrl);
		// A touch at the slider's far end, x = WIDTH, sets the pen to the 300-unit width checked
		// below.
		touch(slider, MotionEvent.ACTION_DOWN, PensizeCtrl.WIDTH, 10);
		touch(slider, MotionEvent.ACTION_UP, PensizeCtrl.WIDTH, 10);
		dialog("toolbox").findViewById(R.id.toolbarBrushTool).performClick();
		// Choosing a tool closes the toolbox.
		assertNull(dialog("toolbox"));
		draw(200, 100, 400, 100, 600, 100);
		byte[] t = thumb();
		assertTrue(red(at(t, 400, 100)));
		assertFalse(ink(at(t, 400, 400)));  // the top of the view is the top of the thumbnail
		assertFalse(ink(at(t, 150, 100)));
		int rows = 0;  // 300 units wide: 6.4 thumbnail pixels
		// One sample for each thumbnail row down the column x = 400; 5 to 8 red rows leaves a row
		// of slack at each edge of the expected 6.4.
		for (float y = 0; y < 540; y += 540f / TimelineCellView.RENDERED_ITEM_HEIGHT) if (red(at(t, 400, y))) rows++;
		assertTrue("rows " + rows, rows >= 5 && rows <= 8);
	}

	/** The eraser removes the stroke where it passes, the rest stays; chosen in a palette the system recreated. */
	@Test
	public void eraserClearsWhereItPasses() {
		draw(200, 100, 700, 100);
		click(R.id.toolButton);
		// The toolbox window's x position, so the test can check that recreation restores the
		// dialog where it was.
		int anchor = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("toolbox")).getDialog().getWindow().getAttributes().x;
		// The toolbox fragment outlives the recreation, and its eraser button is used in the new
		// activity.
		recreate();
		DialogFragment box = (DialogFragment) activity.getFragmentManager().findFragmentByTag("toolbox");
		assertEquals(anchor, box.getDialog().getWindow().getAttributes().x);
		box.getView().findViewById(R.id.toolbarEraser).performClick();
		Host.settle();
		assertEquals(ToolId.ERASER, tools.currentTool());
		draw(350, 100, 450, 100, 550, 100);
		byte[] t = thumb();
		// From 370 to 530 every sample is clear: the eraser's path from 350 to 550, less a margin
		// at each end.
		for (int x = 370; x <= 530; x += 10) assertFalse("x " + x, ink(at(t, x, 100)));
		// Beyond the erased span the stroke is still there on both sides.
		assertTrue(ink(at(t, 250, 100)));
		assertTrue(ink(at(t, 650, 100)));
	}

	/** A tap in a closed shape fills it, outside not; three trial fills, then the brush. */
	@Test
	public void paintBucketFillsClosedShapeThenTrialEnds() {
		// A closed square from (300,100) to (500,300), drawn as one stroke that ends where it
		// began.
		draw(300, 100, 500, 100, 500, 300, 300, 300, 300, 100);
		colour(GREEN);
		toolbox(R.id.toolbarPaintBucket);
		assertEquals(ToolId.PAINT, tools.currentTool());
		draw(700, 200);
		// A tap outside the square fills nothing and is not counted toward the trial.
		assertEquals(0, PFT_ToolManager.numberOfSuccesfullPaint());
		assertFalse(ink(at(thumb(), 700, 200)));
		draw(400, 200);
		assertEquals(1, PFT_ToolManager.numberOfSuccesfullPaint());
		byte[] t = thumb();
		assertTrue(green(at(t, 400, 200)));
		// The fill reaches the corner area inside the square too.
		assertTrue(green(at(t, 320, 280)));
		assertFalse(green(at(t, 300, 200)));  // the line stays on top
		draw(400, 200);
		assertEquals(ToolId.PAINT, tools.currentTool());
		// The third counted fill ends the trial: after the second the tool was still PAINT, after
		// this one it is BRUSH.
		draw(400, 200);
		assertEquals(3, PFT_ToolManager.numberOfSuccesfullPaint());
		assertEquals(ToolId.BRUSH, tools.currentTool());
		toolbox(R.id.toolbarPaintBucket);
		// Choosing the bucket again now shows the upgrade dialog, and the brush stays selected.
		assertNotNull(dialog("upgrade"));
		assertEquals(ToolId.BRUSH, tools.currentTool());
	}

	/** Draw-behind puts a new stroke under (the tool buttons and slider are in the tests above). */
	@Test
	public void toolboxDrawBehindPutsNewStrokeUnder() {
		colour(RED);
		draw(200, 200, 600, 200);
		click(R.id.toolButton);
		dialog("toolbox").findViewById(R.id.toolbarDrawBehind).performClick();
		// Draw-behind is toggled first; choosing the brush then closes the toolbox.
		dialog("toolbox").findViewById(R.id.toolbarBrushTool).performClick();
		assertEquals(PFT_ToolManager.DrawBehindState.YES, tools.drawBehind());
		colour(BLUE);
		draw(400, 100, 400, 300);
		byte[] t = thumb();
		// At the crossing red is on top, so blue went under; at y 120, away from red, blue shows.
		assertTrue(red(at(t, 400, 200)));
		assertTrue(blue(at(t, 400, 120)));
	}

	/** A colour pot sets the drawing colour and turns the eraser into the brush. */
	@Test
	public void paletteSetsColourAndEraserTurnsToBrush() {
		toolbox(R.id.toolbarEraser);
		colour(BLUE);
		// Picking a pot closes the palette.
		assertNull(dialog("palette"));
		assertEquals(ToolId.BRUSH, tools.currentTool());
		draw(200, 200, 600, 200);
		assertTrue(blue(at(thumb(), 400, 200)));
	}

	/** The selection box in view pixels: left, top, right, bottom; null without a selection. */
	static float[] selection() {
		float[] m = new float[4], px = new float[4];
		// selectionBox fills m with two model-space corners and returns false when nothing is
		// selected; each corner goes into px at offset 0 or 2 as view pixels.
		if (!PFT_ToolManager.instance().selectionBox(m)) return null;
		AnimationishActivity.mMainGLView.mRenderer.modelToPixel(m[0], m[1], px, 0);
		AnimationishActivity.mMainGLView.mRenderer.modelToPixel(m[2], m[3], px, 2);
		return px;
	}

	/**
	 * Comes to 37.5 * 0.144 = 5.4 view pixels.
	 */
	static final float R75 = 75 / 2f * 540 / 3750;  // half the default pen in view pixels

	/** A tap selects an item, a tap on empty space clears, a drag on empty space selects inside. */
	@Test
	public void selectToolTapsAndRectangle() {
		draw(200, 100, 400, 100);
		draw(600, 350, 800, 350);
		click(R.id.selectToolButton);
		assertEquals(ToolId.SELECT, tools.currentTool());
		draw(300, 100);
		// A tap on the stroke selects it; the box is the stroke's ends widened by half the pen,
		// within 1 px.
		assertArrayEquals(new float[] {200 - R75, 100 - R75, 400 + R75, 100 + R75}, selection(), 1);
		assertEquals(View.VISIBLE, activity.mSelectToolButtonGroup.getVisibility());
		// A tap on empty space clears the selection and hides the selection buttons.
		draw(500, 250);
		assertNull(selection());
		assertEquals(View.GONE, activity.mSelectToolButtonGroup.getVisibility());
		// A drag from empty space at (150,50) to (850,420) selects every stroke inside it, so the
		// box spans both strokes.
		draw(150, 50, 500, 250, 850, 420);
		assertArrayEquals(new float[] {200 - R75, 100 - R75, 800 + R75, 350 + R75}, selection(), 1);
	}

	/** Sends one event with the pointers {x0, y0, x1, y1, ...} to the drawing view. */
	static void fingers(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// One event carries every pointer's position; ids run from 0 to n-1, pressure and size are
		// 1, and there is no meta state.
		MotionEvent e = MotionEvent.obtain(now, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		AnimationishActivity.mMainGLView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A drag on the selection moves it; two fingers scale and rotate it. */
	@Test
	public void selectionMovesScalesAndRotates() {
		draw(200, 100, 400, 100);
		click(R.id.selectToolButton);
		draw(300, 100, 300, 150, 300, 200);
		byte[] t = thumb();
		// The drag moved the stroke 100 px down: ink at y 200, none left at y 100.
		assertTrue(ink(at(t, 300, 200)));
		assertFalse(ink(at(t, 300, 100)));
		// The pause keeps the first finger from pairing with the last tap as a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		fingers(MotionEvent.ACTION_DOWN, 300, 300);
		// The second finger goes down as pointer index 1, set in the action's index bits.
		fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 300, 400, 300);
		fingers(MotionEvent.ACTION_MOVE, 300, 300, 300, 500);  // twice as far apart, a quarter turn
		fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 300, 300, 500);
		fingers(MotionEvent.ACTION_UP, 300, 300);
		// Trace: the stroke, now from (200,200) to (400,200), turns about the fixed finger at
		// (300,300). A quarter turn with scale 2 sends its ends to (500,100) and (500,500), and
		// the half-pen margin doubles to 2*R75.
		Host.settle();
		// The finger that stayed keeps its point: the stroke's middle (300, 200) turns to (500, 300).
		assertArrayEquals(new float[] {500 - 2 * R75, 100 - 2 * R75, 500 + 2 * R75, 500 + 2 * R75}, selection(), 1);
	}

	/** Raise, lower, copy, delete, group and ungroup through their buttons. */
	@Test
	public void selectionOperationsChangeTheDrawing() {
		colour(RED);
		draw(200, 200, 600, 200);
		colour(BLUE);
		draw(400, 100, 400, 300);
		click(R.id.selectToolButton);
		// A tap on the red stroke away from the crossing selects red.
		draw(250, 200);
		byte[] before = thumb();
		// Blue, drawn last, starts on top at the crossing.
		assertTrue(blue(at(before, 400, 200)));
		click(R.id.raiseButton);
		// Raise puts red on top at the crossing.
		assertTrue(red(at(thumb(), 400, 200)));
		click(R.id.lowerButton);
		// Lower brings back the exact bytes from before.
		assertArrayEquals(before, thumb());
		float[] original = selection();
		click(R.id.copyButton);
		float[] copy = selection();
		// The copy becomes the selection, offset right and down by less than 30 px.
		assertTrue(copy[0] > original[0] && copy[0] < original[0] + 30 && copy[1] > original[1] && copy[1] < original[1] + 30);
		assertFalse(Arrays.equals(before, thumb()));
		click(R.id.deleteButton);
		assertNull(selection());
		// Deleting the copy brings back the exact earlier picture.
		assertArrayEquals(before, thumb());
		draw(150, 50, 650, 350);
		// The rectangle drag selected both strokes, and grouping joins them.
		click(R.id.groupButton);
		// A tap on empty space clears, then a tap on red selects whatever holds it.
		draw(500, 400);
		draw(250, 200);
		assertEquals(100 - R75, selection()[1], 1);  // the whole group
		click(R.id.ungroupButton);
		draw(500, 400);
		draw(250, 200);
		// After ungrouping, the tap selects red alone, whose top is 200 - R75.
		assertEquals(200 - R75, selection()[1], 1);
	}

	/** Undo reverts a stroke, an erase, a fill, a move and a selection operation. */
	@Test
	public void undoRevertsEachEdit() {
		byte[] blank = thumb();
		draw(300, 100, 500, 100, 500, 300, 300, 300, 300, 100);
		byte[] square = thumb();
		toolbox(R.id.toolbarEraser);
		draw(250, 200, 550, 200);
		assertFalse(Arrays.equals(square, thumb()));
		click(R.id.undoButton);
		assertArrayEquals(square, thumb());
		toolbox(R.id.toolbarPaintBucket);
		draw(400, 200);
		assertFalse(Arrays.equals(square, thumb()));
		click(R.id.undoButton);
		assertArrayEquals(square, thumb());
		click(R.id.selectToolButton);
		// With the select tool, a drag on the stroke moves it.
		draw(400, 100, 400, 150);
		assertFalse(Arrays.equals(square, thumb()));
		click(R.id.undoButton);
		assertArrayEquals(square, thumb());
		draw(400, 100);
		click(R.id.deleteButton);
		assertArrayEquals(blank, thumb());
		// The first undo brings back the deleted square; the second takes back the square's
		// stroke, leaving the blank panel.
		click(R.id.undoButton);
		assertArrayEquals(square, thumb());
		click(R.id.undoButton);
		assertArrayEquals(blank, thumb());
	}

	/**
	 * The onion-skin button switches the core's onion skin. The drawing view's picture,
	 * where the previous panel would show, is the core's PFG_GLES2 buffer, which nothing in the
	 * app's public surface reads: the state the app sets is what is tested.
	 */
	@Test
	public void onionSkinButtonSwitchesOnionSkin() {
		ToggleButton onion = activity.findViewById(R.id.onionSkinButton);
		// Onion skin starts on, both in the button and in the core.
		assertTrue(onion.isChecked());
		assertEquals(PFT_ToolManager.OnionSkinState.ON, tools.onionSkinState());
		onion.performClick();
		assertEquals(PFT_ToolManager.OnionSkinState.OFF, tools.onionSkinState());
		onion.performClick();
		assertEquals(PFT_ToolManager.OnionSkinState.ON, tools.onionSkinState());
	}
}
