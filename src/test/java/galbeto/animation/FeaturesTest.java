/*
 * Drives the running app through its feature paths under Robolectric: two-finger pan and zoom,
 * playback, the camera background, premium upgrade and registration, launching an installed
 * premium edition, the long-press crack, and the usage trials that lock tools. Each test acts
 * through clicks and synthetic touch events. It then idles the main looper, or draws a frame
 * through Host, so that posted work and fragment transactions finish before it asserts. Premium
 * ownership is set through InAppBilling's test hook and reaches the app only through relaunch,
 * which closes and launches the activity again.
 */
package galbeto.animation;

import static galbeto.animation.AnimationishActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import com.android.vending.billing.InAppBilling;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

public class FeaturesTest extends AppTest {
	/**
	 * Runs after every test, so ownership granted by relaunch(true) never carries into the next
	 * test.
	 */
	@After
	public void notPremium() { InAppBilling.setOwnedForTest("bg_premium", false); }

	private Resources res() { return activity.getResources(); }

	/**
	 * Ownership is set before the close and launch so that the newly launched activity reads it
	 * when it starts.
	 */
	private void relaunch(boolean premium) {
		InAppBilling.setOwnedForTest("bg_premium", premium);
		close();
		launch();
	}

	/**
	 * Idling first commits pending fragment transactions; the result is null when no fragment has
	 * the tag, which the tests use to assert that a dialog has closed.
	 */
	private DialogFragment shown(String tag) {
		Host.idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private InAppDialogFragment upgrade() { return (InAppDialogFragment) shown("upgrade"); }

	/**
	 * Advances the main looper's clock by ms and runs whatever posted work comes due in that span,
	 * such as timed playback steps or the hold delay.
	 */
	private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/**
	 * Gives the resource id the drawable was inflated from, so icons and backgrounds can be
	 * compared against R.drawable ids.
	 */
	private static int resId(Drawable d) { return shadowOf(d).getCreatedFromResId(); }

	private void click(int id) { activity.findViewById(id).performClick(); Host.idle(); }

	/** Installs another app's activity answering action in category, for the schemes given. */
	private void handler(String pkg, String action, String category, String... schemes) {
		IntentFilter f = new IntentFilter(action);
		f.addCategory(category);
		for (String scheme : schemes) f.addDataScheme(scheme);
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		// The component must exist in the package manager before a filter can be attached to it;
		// afterwards intents matching the action, category and schemes resolve to pkg/pkg.Main.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** A two-pointer event, fingers at (x0, y) and (x1, y). */
	private static void touch2(View v, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		pp[0].id = 0; pp[1].id = 1;
		pc[0].x = x0; pc[1].x = x1; pc[0].y = pc[1].y = y;
		long now = SystemClock.uptimeMillis();
		// One event carries both pointers (pointerCount 2); the trailing arguments are metaState
		// and buttonState 0, x and y precision 1, and zero device id, edge flags, source and
		// flags.
		MotionEvent e = MotionEvent.obtain(now, now, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		// obtain takes the event from a pool, so it is returned after dispatch.
		e.recycle();
	}

	/** Two fingers down at (400, 200) and (500, 200), moved by dx0, dx1 and dy, lifted; a frame. */
	private static void twoFingers(View v, float dx0, float dx1, float dy) {
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, MotionEvent.ACTION_DOWN, 400, 200);
		touch2(v, MotionEvent.ACTION_POINTER_DOWN | second, 400, 500, 200);
		// With dx0 = -50 and dx1 = 50 the fingers move from 400 and 500 to 350 and 550: the spread
		// goes from 100 to 200 and the midpoint stays at 450. With 60, 60, 30 both move together,
		// which is a pure pan.
		touch2(v, MotionEvent.ACTION_MOVE, 400 + dx0, 500 + dx1, 200 + dy);
		touch2(v, MotionEvent.ACTION_POINTER_UP | second, 400 + dx0, 500 + dx1, 200 + dy);
		touch(v, MotionEvent.ACTION_UP, 400 + dx0, 200 + dy);
		Host.frame();
		idleFor(1000); // the next finger down is no double tap
	}

	/**
	 * Maps a screen pixel to model coordinates through the renderer's current view transform, so
	 * gestures can be checked by comparing points before and after.
	 */
	private static float[] model(float x, float y) {
		float[] p = new float[2];
		mMainGLView.mRenderer.pixelToModel(x, y, p);
		return p;
	}

	/** Two fingers zoom and pan the view; a double tap resets it. */
	@Test
	public void twoFingersPanAndZoomTheViewAndDoubleTapResetsIt() {
		View v = mMainGLView;
		float[] a0 = model(200, 200), b0 = model(400, 200), c0 = model(450, 200);
		// The tolerance is one hundredth of the model distance between pixels 200 and 400, so it
		// scales with whatever zoom the view starts at.
		float eps = (b0[0] - a0[0]) / 100;
		twoFingers(v, -50, 50, 0); // spread from 100 to 200 px: twice the size
		float[] a = model(200, 200), b = model(400, 200);
		// After the 2x zoom, the 200 px between these pixels covers half the model distance it did
		// before.
		assertEquals((b0[0] - a0[0]) / 2, b[0] - a[0], eps);
		assertArrayEquals(c0, model(450, 200), eps); // what was between the fingers stays there
		twoFingers(v, 60, 60, 30); // what was under a pixel is now 60 px right, 30 px down
		// The model point that was at pixel (200, 200) after the zoom must now appear at (260,
		// 230).
		assertArrayEquals(a, model(260, 230), eps);
		// Two quick taps at (50, 200) form a double tap, which must bring back the initial
		// transform to within 1e-3.
		for (int i = 0; i < 2; i++) {
			touch(v, MotionEvent.ACTION_DOWN, 50, 200);
			touch(v, MotionEvent.ACTION_UP, 50, 200);
		}
		Host.frame();
		assertArrayEquals(a0, model(200, 200), 1e-3f);
		assertArrayEquals(b0, model(400, 200), 1e-3f);
	}

	private static int panel() { return PFM_Project.instance().getCurrentPanel(); }

	/** A frame drawn, then ms of the main looper's time: the panel shown next. */
	private static int playFor(long ms) {
		// The frame lets the renderer start or advance playback before the clock moves.
		Host.frame();
		idleFor(ms);
		return panel();
	}

	/** Playback hides the tools, loops at the slider's speed, pauses; finish or back restore. */
	@Test
	public void playbackLoopsAtSliderSpeedPausesAndReturnsToThePanelBefore() {
		// Duplicating panel 0 twice on the GL thread gives three panels, enough to see the loop
		// wrap from 2 back to 0.
		Host.onGlThread(() -> { PFM_Project.instance().duplicatePanel(0); PFM_Project.instance().duplicatePanel(0); });
		assertEquals(3, PFM_Project.instance().getNumberOfPanelsInScene());
		activity.mTimeline.selectCell(1);
		click(R.id.playButton);
		PlayDialogFragment play = (PlayDialogFragment) shown("play");
		assertTrue(isPlaybackOn);
		for (View tools : new View[] {activity.mLeftLayout, activity.mRightLayout, activity.mTimelineLayout})
			assertEquals(View.INVISIBLE, tools.getVisibility());
		// Playback starts at panel 0 even though cell 1 was selected.
		assertEquals(0, panel());
		// At the slowest speed, 990 ms still shows panel 0, and 10 ms more reaches 1000 ms and
		// shows panel 1.
		touch(play.mSpeedCtrl, MotionEvent.ACTION_DOWN, -10000, 10); // slowest: 1000 ms a panel
		assertEquals(0, playFor(990));
		idleFor(10);
		assertEquals(1, panel());
		touch(play.mSpeedCtrl, MotionEvent.ACTION_DOWN, 10000, 10); // fastest: 22 ms
		// At the fastest speed each 22 ms step advances one panel: 1 to 2, then wrapping from 2 to
		// 0.
		assertEquals(2, playFor(22));
		assertEquals(0, playFor(22));
		View pause = play.getView().findViewById(R.id.pauseButton);
		// While paused, 100 ms pass with panel 0 still shown; the second click resumes, and 22 ms
		// reach panel 1.
		pause.performClick();
		assertEquals(0, playFor(100));
		pause.performClick();
		assertEquals(1, playFor(22));
		// Finishing closes the dialog, ends playback and shows the timeline again with the current
		// panel at 1.
		play.getView().findViewById(R.id.finishPlayButton).performClick();
		assertNull(shown("play"));
		assertFalse(isPlaybackOn);
		assertEquals(View.VISIBLE, activity.mTimelineLayout.getVisibility());
		assertEquals(1, panel());

		// Here the selected cell (2) differs from the panel playback starts at (0), so the check
		// after back shows the panel from before playback is restored.
		activity.mTimeline.selectCell(2);
		click(R.id.playButton);
		assertEquals(0, panel());
		shown("play").getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(shown("play"));
		assertFalse(isPlaybackOn);
		assertEquals(2, panel());
	}

	/** The device's media provider, as far as the platform needs it to start the camera for a
	 * target-16 app: MediaStore.scanFile of the file:// EXTRA_OUTPUT answers that file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Answers every call the same way, whatever the method: a Bundle whose EXTRA_STREAM is a
		 * file URI for arg read as a path. The other operations do nothing.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The camera is premium; its picture becomes the current panel's background, also when the screen was recreated meanwhile. */
	@Test
	public void cameraPictureBecomesTheBackgroundWithPremium() throws Exception {
		// Without premium, the camera button only opens the upgrade dialog for the camera feature
		// and starts no activity.
		click(R.id.cameraButton);
		assertEquals("bg2_feature_camera", upgrade().mProduct);
		assertNull(shadowOf(activity).getNextStartedActivity());
		relaunch(true);
		handler("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
		// Registers the provider under the media store authority so that the platform's scan call
		// for the output file resolves to it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		click(R.id.cameraButton);
		assertNull(upgrade());
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The result below is delivered to the recreated activity, which still has to find the
		// output file.
		recreate();  // the system may recreate the screen while the camera runs
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 30, 40));
		// The photo is written to the output path only now, as the camera would do before
		// returning: a 64x48 image in a single colour (200, 30, 40).
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		// The result intent is empty, so the picture can only come from the EXTRA_OUTPUT file.
		activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		Host.settle();
		Host.frame();
		TimelineCellView.updateThumbnails(); // as the timeline's layout schedules it
		Host.settle();
		TimelineCellView cell = (TimelineCellView) activity.mTimeline.getChildAt(0);
		assertEquals(0, cell.position());
		Bitmap thumb = ((BitmapDrawable) cell.mImageView.getBackground()).getBitmap();
		// The centre pixel of the first cell's thumbnail must match the photo's colour to within 8
		// per channel.
		int px = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
		assertEquals(200, Color.red(px), 8);
		assertEquals(30, Color.green(px), 8);
		assertEquals(40, Color.blue(px), 8);
	}

	/** Buy-premium opens the upgrade dialog whose purchase answers unpaid; owned, it registers. */
	@Test
	public void upgradePurchaseAnswersUnpaidAndOwnedPremiumRegisters() {
		click(R.id.buyPremiumButton);
		InAppDialogFragment up = upgrade();
		assertEquals("bg_premium", up.mProduct);
		// Clicking the dialog's view attempts the purchase; the dialog closes and premium is still
		// not owned.
		up.getView().performClick();
		assertNull(upgrade());
		assertFalse(FeatureTokens.hasPremium());
		// The more-templates button also sends an unpaid user to the bg_premium upgrade and opens
		// no page.
		click(R.id.moreTemplateButton);
		assertEquals("bg_premium", upgrade().mProduct);
		assertNull(shadowOf(activity).getNextStartedActivity());

		relaunch(true);
		handler("com.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http", "https");
		View buy = activity.findViewById(R.id.buyPremiumButton);
		// Once premium is owned, the buy button carries the register background.
		assertEquals(R.drawable.registerbutton_selector, resId(buy.getBackground()));
		buy.performClick();
		Host.idle();
		assertNull(upgrade());
		// With premium, the click opens registerURL through the installed browser handler instead
		// of an upgrade dialog.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(res().getString(R.string.registerURL), page.getDataString());
	}

	/**
	 * Returns the first dialog that is still showing and contains the premium launch logo, or
	 * null; the isShowing check skips dismissed dialogs in the shadow's list.
	 */
	private Dialog premiumDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.premiumLaunchLogo) != null) return d;
		return null;
	}

	/** With a premium edition installed, a dialog offers to launch it. */
	@Test
	public void installedPremiumEditionIsOfferedAndLaunched() {
		assertNull(premiumDialog());
		// The premium edition's package is "galbeto." followed by the first entry of
		// validPremiumApp.
		String premium = "galbeto." + res().getStringArray(R.array.validPremiumApp)[0];
		handler(premium, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		// Relaunching lets a fresh start see the installed package and show the offer.
		relaunch(false);
		premiumDialog().findViewById(R.id.premiumLaunchLogo).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(premium, started.getComponent().getPackageName());
	}

	private void finger(int action, float x, float y) {
		// Uses downTime 0 and metaState 0, and dispatches to the activity itself rather than to a
		// view.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger held still for 3 s shows the crack with its sound; a moved finger does not. */
	@Test
	public void fingerHeldStillShowsCrackWithSoundAndTapClosesIt() {
		finger(MotionEvent.ACTION_DOWN, 500, 200);
		// A 40 px move cancels the hold: even 3500 ms later no crack appears.
		finger(MotionEvent.ACTION_MOVE, 540, 200);
		idleFor(3500);
		assertNull(shown("crack"));
		finger(MotionEvent.ACTION_UP, 540, 200);
		finger(MotionEvent.ACTION_DOWN, 500, 200);
		// A drift of 5 px by 3 px still counts as held still; the crack appears between 2900 and
		// 3000 ms after the down.
		finger(MotionEvent.ACTION_MOVE, 505, 203);
		idleFor(2900);
		assertNull(shown("crack"));
		idleFor(100);
		CrackDialogFragment crack = (CrackDialogFragment) shown("crack");
		assertTrue(crack.getDialog().isShowing());
		// The crack's media player is started when it shows and is at END once the tap has closed
		// the dialog.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(crack.mPlayer).getState());
		assertFalse(crack.isAnimationFinished());  // the frames take their time
		idleFor(500);
		crack.getView().performClick();
		assertNull(shown("crack"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(crack.mPlayer).getState());
	}

	/**
	 * OPS, OPEN and LOCKED are parallel arrays: index k gives an operation and its open and locked
	 * icons.
	 */
	private static final int[] OPS = {kCopyOperation, kRaiseOperation, kLowerOperation, kGroupOperation, kUngroupOperation};
	private static final int[] OPEN = {R.drawable.copy_selector, R.drawable.raise_selector, R.drawable.lower_selector, R.drawable.group_selector, R.drawable.ungroup_selector};
	private static final int[] LOCKED = {R.drawable.copy_selector_locked, R.drawable.raise_selector_locked, R.drawable.lower_selector_locked, R.drawable.group_selector_locked, R.drawable.ungroup_selector_locked};

	/**
	 * The button array is indexed by the operation constant, not by k.
	 */
	private ImageButton op(int k) { return (ImageButton) activity.mSelectionOperationButtons[OPS[k]]; }

	/** Each selection operation's trial runs out into the buy dialog and a locked icon, across launches; premium opens them. */
	@Test
	public void selectionOperationTrialsRunOutAcrossLaunchesUntilPremiumOwned() {
		// Each operation allows maxUsageGlobal free uses with no dialog; the click after that
		// opens the tools upgrade and the icon shows as locked.
		int max = res().getInteger(R.integer.maxUsageGlobal);
		for (int k = 0; k < OPS.length; k++) {
			assertEquals(OPEN[k], resId(op(k).getDrawable()));
			for (int i = 0; i < max; i++) {
				op(k).performClick();
				Host.settle();
				assertNull(upgrade());
			}
			assertEquals(LOCKED[k], resId(op(k).getDrawable()));
			op(k).performClick();
			InAppDialogFragment up = upgrade();
			assertEquals("bg2_feature_tools", up.mProduct);
			up.dismiss();
		}
		// Icons stay locked after an unpaid relaunch, so the use counts persist across launches.
		relaunch(false);
		for (int k = 0; k < OPS.length; k++) assertEquals(LOCKED[k], resId(op(k).getDrawable()));
		op(0).performClick();
		assertNotNull(upgrade());
		// Owning premium restores every icon and runs each operation without a dialog.
		relaunch(true);
		for (int k = 0; k < OPS.length; k++) {
			assertEquals(OPEN[k], resId(op(k).getDrawable()));
			op(k).performClick();
			Host.settle();
			assertNull(upgrade());
		}
	}

	/**
	 * Opens the toolbox dialog and picks the paint bucket, idling so that the tool change takes
	 * effect.
	 */
	private void choosePaint() {
		click(R.id.toolButton);
		shown("toolbox").getView().findViewById(R.id.toolbarPaintBucket).performClick();
		Host.idle();
	}

	/** Paint fills per project and templates past the free ones are locked until premium is owned. */
	@Test
	public void paintAndTemplateTrialsLockUntilPremiumOwned() {
		int free = res().getInteger(R.integer.numberOfUnlockedTemplates);
		// Template indices 0 to free - 1 are open without premium; index free is not.
		assertTrue(FeatureTokens.isTemplateValid(free - 1));
		assertFalse(FeatureTokens.isTemplateValid(free));
		View v = mMainGLView;
		// Draws a closed square outline from (300, 120) to (500, 320); each paint tap at (400,
		// 220) fills its inside.
		drag(v, 300, 120, 500, 120, 500, 320, 300, 320, 300, 120);
		choosePaint();
		int max = res().getInteger(R.integer.maxUsagePerProject);
		for (int i = 0; i < max; i++) {
			assertTrue(FeatureTokens.isPaintStillAvailable());
			assertEquals(ToolId.PAINT, mToolManager.currentTool());
			// Waiting 500 ms keeps consecutive taps from forming a double tap.
			idleFor(500); // not a double tap
			drag(v, 400, 220);
		}
		assertEquals(max, PFT_ToolManager.numberOfSuccesfullPaint());
		Host.idle();
		// After the last allowed fill the tool falls back to BRUSH, and choosing paint again only
		// opens the paint upgrade.
		assertEquals(ToolId.BRUSH, mToolManager.currentTool());
		choosePaint();
		assertEquals("bg2_feature_paint", upgrade().mProduct);
		assertEquals(ToolId.BRUSH, mToolManager.currentTool());

		relaunch(true);
		// With premium the per-project trial still reads as spent, yet paint can be chosen and
		// template free becomes valid.
		assertFalse(FeatureTokens.isPaintStillAvailable());
		assertTrue(FeatureTokens.isTemplateValid(free));
		choosePaint();
		assertNull(upgrade());
		assertEquals(ToolId.PAINT, mToolManager.currentTool());
	}
}
