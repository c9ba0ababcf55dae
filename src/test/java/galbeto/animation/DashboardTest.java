/*
 * Tests the dashboard that the main screen's utilities button opens. It covers the project
 * gallery's order and thumbnails, taps, double taps and long presses on items, new and demo
 * projects, themes and their purchase lock, the about dialog with analytics consent, and the buy
 * offer. Each test enters through openDashboard, which lets the click save the open project,
 * optionally copies it, and builds DashboardActivity from the intent the main screen recorded.
 * Tests leave through returnToMain, which hands the dashboard's result back by hand. resetStatics
 * undoes purchases, theme, analytics opt-out and any live dashboard, since these outlive a test.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.vending.billing.InAppBilling;
import com.google.analytics.tracking.android.GoogleAnalytics;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;

public class DashboardTest extends AppTest {
	/**
	 * The main screen's startActivityForResult record; returnToMain answers its intent with the
	 * dashboard's result.
	 */
	private IntentForResult started;
	private ActivityController<DashboardActivity> dashController;
	private DashboardActivity dash;
	private ProjectGallery gallery;

	@After
	public void resetStatics() {
		// A test may end with the dashboard still alive; isDestroyed keeps a dashboard already
		// closed by returnToMain from being destroyed twice.
		if (dash != null && !dash.isDestroyed()) dashController.pause().stop().destroy();
		// Ownership, theme and analytics opt-out are static or persisted, so they are reset after
		// each test to keep the tests independent.
		InAppBilling.setOwnedForTest(FeatureTokens.kPremiumProduct, false);
		InAppBilling.setOwnedForTest("bg2_feature_tools", false);
		ThemeSwitcher.sCurrentTheme = ThemeSwitcher.kTheme0;
		GoogleAnalytics.getInstance(context).setAppOptOut(false);
	}

	private static File project(String name) { return new File(Project.getProjectsDirectory(), name + ".bogo"); }

	/**
	 * The file path of the project the native core has open; tests compare it with project(name)'s
	 * absolute path.
	 */
	private static String open() { return PFM_Project.instance().projectFilename(); }

	/**
	 * Moves the main looper's clock forward by ms and runs the tasks that fall due, such as
	 * gesture timeouts and posted dialog work.
	 */
	private static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/**
	 * The resource a drawable was made from, so images are checked by identity and not by pixels.
	 */
	private static int resId(Drawable d) { return shadowOf(d).getCreatedFromResId(); }

	/** Utilities button: the project is saved (then copied to the names given), the dashboard built from the started intent. */
	private void openDashboard(String... copies) throws Exception {
		activity.findViewById(R.id.utilitiesButton).performClick();
		Host.settle();
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DashboardActivity.class.getName(), started.intent.getComponent().getClassName());
		// The copies are made after the click has saved, so each holds the open project and shows
		// in the gallery that the dashboard builds next.
		for (String name : copies) Files.copy(new File(open()).toPath(), project(name).toPath());
		dashController = Robolectric.buildActivity(DashboardActivity.class, started.intent).setup();
		dash = dashController.get();
		gallery = dash.findViewById(R.id.projects);
		// Lets the work posted during setup run before the gallery's children are read.
		later(50);
	}

	/** The dashboard has finished with its OK result; Android hands it back to the main screen. */
	private void returnToMain() {
		assertTrue(dash.isFinishing());
		assertEquals(DashboardActivity.DASHBOARD_ACTIVITY_OK, shadowOf(dash).getResultCode());
		dashController.pause().stop().destroy();
		// Robolectric does not deliver results between activities, so the result goes to the main
		// screen by hand; the 200 ms then lets what it posts in response run.
		shadowOf(activity).receiveResult(started.intent, shadowOf(dash).getResultCode(), null);
		later(200);
		Host.settle();
	}

	/** The app left and started again in a new process. */
	private void relaunch() {
		// Destroying the main activity and resetting the static theme copies a new process; launch
		// clears the other statics, so only persisted state and purchases carry over.
		controller.pause().stop().destroy();
		ThemeSwitcher.sCurrentTheme = ThemeSwitcher.kTheme0;
		launch();
	}

	private static void tap(View v, float[] xy) {
		touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		touch(v, MotionEvent.ACTION_UP, xy[0], xy[1]);
	}

	/**
	 * Waiting past the double-tap timeout lets the gesture detector confirm the tap as a single
	 * one.
	 */
	private static void singleTap(View v, float[] xy) { tap(v, xy); later(ViewConfiguration.getDoubleTapTimeout() + 50); }

	/**
	 * The second tap comes 100 ms after the first, inside the double-tap timeout, and the timeout
	 * then runs out.
	 */
	private static void doubleTap(View v, float[] xy) { tap(v, xy); later(100); singleTap(v, xy); }

	private static void longPress(View v, float[] xy) {
		touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		// The finger is held past the long-press timeout, so the long press fires before the lift.
		later(ViewConfiguration.getLongPressTimeout() + 200);
		touch(v, MotionEvent.ACTION_UP, xy[0], xy[1]);
		later(50);
	}

	private static float[] centre(View v) { return new float[] {v.getWidth() / 2f, v.getHeight() / 2f}; }

	private List<String> shownNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < gallery.getChildCount(); ++i)
			names.add(((TextView) gallery.getChildAt(i).findViewById(R.id.projectItemName)).getText().toString());
		return names;
	}

	/** Centre of the named item's name or thumbnail, in the gallery's coordinates. */
	private float[] at(String shown, int part) {
		View item = gallery.getChildAt(shownNames().indexOf(shown));
		assertNotNull(shown + " in " + shownNames(), item);
		View p = item.findViewById(part);
		// x adds the item's left, since p's left is relative to the item; y takes only p's top, so
		// it matches gallery coordinates only for items at the gallery's top edge.
		return new float[] {item.getLeft() + p.getLeft() + p.getWidth() / 2f, p.getTop() + p.getHeight() / 2f};
	}

	/** Saved with its thumbnail; the projects in natural order (numbers of any length), with thumbnails, the open one as < name >. */
	@Test
	public void dashboardListsProjectsNaturallySortedWithThumbnails() throws Exception {
		View gl = AnimationishActivity.mMainGLView;
		// A horizontal stroke across the middle gives the saved thumbnail something other than
		// background.
		drag(gl, gl.getWidth() * 0.3f, gl.getHeight() * 0.5f, gl.getWidth() * 0.7f, gl.getHeight() * 0.5f);
		openDashboard("Film 10", "Film 2", "b", "Film 12345678901");
		// The open project is named Animation, and the save wrote its thumbnail beside it as
		// Animation.png.
		Bitmap thumb = BitmapFactory.decodeFile(new File(Project.getProjectsDirectory(), "Animation.png").getPath());
		int ink = 0;
		for (int y = 0; y < thumb.getHeight(); ++y)
			for (int x = 0; x < thumb.getWidth(); ++x)
				if (thumb.getPixel(x, y) != thumb.getPixel(0, 0)) ++ink;
		assertTrue("stroke in the thumbnail", ink > 0);
		// Natural order compares digit runs as numbers: 2 comes before 10, and the 11-digit run
		// after both. b before Film shows that case is ignored, since plain character order would
		// put F first. Film 12345678901 is shown shortened to its last five characters after an
		// ellipsis.
		assertEquals(Arrays.asList("< Animation >", "b", "Film 2", "Film 10", "Film ...78901"), shownNames());
		// The first item is the open project, whose thumbnail was saved above.
		assertTrue(((ImageView) gallery.getChildAt(0).findViewById(R.id.projectItemThumbnail)).getBackground() instanceof BitmapDrawable);
	}

	/** A confirmed single tap on a project opens it in the main screen. */
	@Test
	public void tapOnProjectOpensIt() throws Exception {
		openDashboard("Other");
		// Tapping the thumbnail, not the name, keeps clear of the name's long-press rename.
		singleTap(gallery, at("Other", R.id.projectItemThumbnail));
		returnToMain();
		// Once the result is handed back, the main screen has the tapped project's file open.
		assertEquals(project("Other").getAbsolutePath(), open());
	}

	/** The new project, under the next free name. */
	@Test
	public void newProjectButtonStartsNextProject() throws Exception {
		openDashboard();
		dash.findViewById(R.id.ImageButtonNew).performClick();
		returnToMain();
		// The first free name after Animation is Animation 2, and a new project starts with one
		// panel.
		assertEquals(project("Animation 2").getAbsolutePath(), open());
		assertEquals(1, PFM_Project.instance().getNumberOfPanelsInScene());
	}

	/** Each demo loads as a new project with several panels. */
	@Test
	public void demoButtonsLoadDemosAsNewProjects() throws Exception {
		int[] buttons = {R.id.ImageButtonDemo1, R.id.ImageButtonDemo2, R.id.ImageButtonDemo3};
		for (int i = 0; i < buttons.length; ++i) {
			openDashboard();
			dash.findViewById(buttons[i]).performClick();
			returnToMain();
			// Each demo takes the next free name: Animation 2, 3 and then 4, since the files of
			// earlier demos remain.
			assertEquals(project("Animation " + (i + 2)).getAbsolutePath(), open());
			assertTrue("demo " + (i + 1), PFM_Project.instance().getNumberOfPanelsInScene() > 1);
		}
	}

	private void rename(String shown, String to) {
		longPress(gallery, at(shown, R.id.projectItemName));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the EditText, prefilled with the name as shown.
		EditText input = (EditText) shadowOf(d).getView();
		assertEquals(shown, input.getText().toString());
		input.setText(to);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // labelled OK
		// The 50 ms lets the rename and the gallery refresh run.
		later(50);
	}

	/** A long press on the name renames, by Project.renameProject's rules; the open project only warns. */
	@Test
	public void longPressOnNameRenamesByTheRules() throws Exception {
		openDashboard("Walk", "Run");
		rename("Walk", "Stroll");
		// A rename moves the file, so the old name no longer exists on disk.
		assertFalse(project("Walk").exists());
		assertEquals(Arrays.asList("< Animation >", "Run", "Stroll"), shownNames());
		// Renaming to an existing name (Run) or to a name with a question mark is refused; Stroll
		// stays as it was.
		rename("Stroll", "Run");
		rename("Stroll", "a?b");
		assertEquals(Arrays.asList("< Animation >", "Run", "Stroll"), shownNames());
		assertTrue(project("Stroll").exists());
		// The open project cannot be renamed; a long press only brings up an alert titled with the
		// rename string.
		longPress(gallery, at("< Animation >", R.id.projectItemName));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dash.getString(R.string.renameProject), shadowOf(warning).getTitle().toString());
	}

	/** A long press on the thumbnail deletes; the open project only warns. */
	@Test
	public void longPressOnThumbnailDeletesButNotTheOpenProject() throws Exception {
		openDashboard("Old");
		longPress(gallery, at("Old", R.id.projectItemThumbnail));
		// The confirmation is a DialogFragment tagged deletePanel; the file goes only when its
		// button is clicked.
		DialogFragment delete = (DialogFragment) dash.getFragmentManager().findFragmentByTag("deletePanel");
		delete.getView().findViewById(R.id.deletePanelButton).performClick();
		later(50);
		assertFalse(project("Old").exists());
		assertEquals(Arrays.asList("< Animation >"), shownNames());
		// The open project gives only a warning titled with the delete string, and its file stays.
		longPress(gallery, at("< Animation >", R.id.projectItemThumbnail));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dash.getString(R.string.deleteProject), shadowOf(warning).getTitle().toString());
		assertTrue(project("Animation").exists());
	}

	/** A double tap duplicates as "<name> (Copy)" (a copy's copy "(Copy)2") and never opens. */
	@Test
	public void doubleTapDuplicatesWithoutOpening() throws Exception {
		openDashboard("Walk");
		doubleTap(gallery, at("Walk", R.id.projectItemThumbnail));
		// A copy of a copy gets the counter 2 after (Copy) rather than a second (Copy).
		doubleTap(gallery, at("Walk (Copy)", R.id.projectItemThumbnail));
		assertTrue(project("Walk (Copy)2").exists());
		assertEquals(Arrays.asList("< Animation >", "Walk", "Walk (Copy)", "Walk (Copy)2"), shownNames());
		// The dashboard stays open and the open project is still Animation, so a double tap
		// neither finishes nor switches.
		assertFalse(dash.isFinishing());
		assertEquals(project("Animation").getAbsolutePath(), open());
	}

	/** Six themes; a tap previews, a double tap picks and closes; saved, applied, there after a restart. */
	@Test
	public void themeTapPreviewsDoubleTapPicksAndItLasts() throws Exception {
		openDashboard();
		// Themes 0 and 3 to 5 are checked as visible; 1 and 2 are checked by tapping them below.
		for (int id : new int[] {R.id.themeButton0, R.id.themeButton3, R.id.themeButton4, R.id.themeButton5})
			assertEquals(View.VISIBLE, dash.findViewById(id).getVisibility());
		ImageView one = dash.findViewById(R.id.themeButton1), two = dash.findViewById(R.id.themeButton2);
		singleTap(one, centre(one));
		// A single tap only previews: the static current theme becomes 1 and the button shows the
		// selected frame while the dashboard stays open.
		assertEquals(1, ThemeSwitcher.currentTheme());
		assertEquals(R.drawable.thumb_theme_selected, resId(one.getDrawable()));
		assertFalse(dash.isFinishing());
		doubleTap(two, centre(two));
		// A double tap saves theme 2 in the default preferences; the default -1 would show that
		// nothing was saved.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt(Project.kCurrentTheme, -1));
		returnToMain();
		assertEquals(R.drawable.theme2_mainframe, resId(((ImageView) activity.findViewById(R.id.fullframeview)).getDrawable()));
		relaunch();
		// relaunch resets the static theme, so theme 2 still showing here must have come from the
		// preferences.
		assertEquals(R.drawable.theme2_mainframe, resId(((ImageView) activity.findViewById(R.id.fullframeview)).getDrawable()));
	}

	/** Themes 3-5 are locked (buy dialog) until something is bought. */
	@Test
	public void lockedThemesNeedAPurchase() throws Exception {
		openDashboard();
		ImageView three = dash.findViewById(R.id.themeButton3);
		// A locked theme shows the lock drawable instead of its texture.
		assertEquals(R.drawable.lock, resId(three.getDrawable()));
		doubleTap(three, centre(three));
		// Picking a locked theme opens the buy dialog tagged buy, and the theme stays 0.
		assertTrue(dash.getFragmentManager().findFragmentByTag("buy") instanceof InAppDialogFragment);
		assertEquals(0, ThemeSwitcher.currentTheme());
		dash.findViewById(R.id.dashboardCloseButton).performClick();
		returnToMain();
		// Owning the tools product unlocks themes 3 to 5; a fresh activity then shows their
		// textures.
		InAppBilling.setOwnedForTest("bg2_feature_tools", true);
		relaunch();
		openDashboard();
		three = dash.findViewById(R.id.themeButton3);
		assertEquals(R.drawable.theme3_texture, resId(three.getDrawable()));
		singleTap(three, centre(three));
		assertEquals(3, ThemeSwitcher.currentTheme());
	}

	private View openAbout() {
		dash.findViewById(R.id.poweredByGalbeto).performClick();
		later(50);
		// The about dialog is a DialogFragment tagged about, and its view holds the controls
		// tested.
		return ((DialogFragment) dash.getFragmentManager().findFragmentByTag("about")).getView();
	}

	/** Version and build date; the about page, whose links call back into the app through its bridge. */
	@Test
	public void aboutShowsVersionAndPageWhoseLinksCallBack() throws Exception {
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("http");
		// A browser activity for http VIEW intents is registered, so the app's link intents
		// resolve to a target.
		ComponentName b = new ComponentName("com.android.browser", "com.android.browser.Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(b);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(b, browser);
		openDashboard();
		View about = openAbout();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.buildInfo)).getText().toString());
		assertEquals("Build date " + dash.getString(R.string.buildDate), ((TextView) about.findViewById(R.id.buildDate)).getText().toString());
		WebView web = about.findViewById(R.id.marketingWebView);
		// The page is loaded from the app's assets.
		assertEquals("file:///android_asset/about/index.html", shadowOf(web).getLastLoadedUrl());
		Object bridge = shadowOf(web).getJavascriptInterface("urlActivity");
		String page = new String(context.getAssets().open("about/index.html").readAllBytes(), "UTF-8");
		// Finds calls such as urlActivity.name() or urlActivity.name('url') in the page; group 1
		// is the method and group 2 the optional quoted URL.
		Matcher link = Pattern.compile("urlActivity\\.(\\w+)\\((?:'([^']*)')?\\)").matcher(page);
		int links = 0;
		for (; link.find(); ++links) {
			String url = link.group(2);
			// Each link is replayed by calling the bridge's method through reflection, with its
			// URL argument when the page gives one.
			if (url == null) bridge.getClass().getMethod(link.group(1)).invoke(bridge);
			else bridge.getClass().getMethod(link.group(1), String.class).invoke(bridge, url);
			later(50);
			Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// A call with no URL opens the product page string; a call with one opens that URL.
			assertEquals(url == null ? activity.getString(R.string.productPageURL) : url, view.getDataString());
		}
		// At least one link must be found, or the loop has checked nothing.
		assertTrue(links > 0);
		// Following a link closes the about dialog.
		assertNull("about dialog closed", dash.getFragmentManager().findFragmentByTag("about"));
	}

	/** Touches the consent box (which does not toggle by itself) and answers the confirm dialog. */
	private static void answerConsent(CheckBox box, int which) {
		boolean before = box.isChecked();
		tap(box, centre(box));
		later(50);
		// The tap alone must leave the box as it was; only the answer in the dialog changes it.
		assertEquals(before, box.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		later(50);
	}

	/** Analytics consent through a confirm dialog; the choice saved and applied. */
	@Test
	public void analyticsConsentIsConfirmedSavedAndApplied() throws Exception {
		openDashboard();
		CheckBox box = openAbout().findViewById(R.id.analyticsCheckbox);
		// Consent starts on.
		assertTrue(box.isChecked());
		answerConsent(box, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(box.isChecked());
		// Each default is the opposite of the expected value, so a missing key fails the check.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AnimationishActivity.GA_OPT_OUT, false));
		// The choice is also applied to the analytics library's opt-out, not only saved.
		assertTrue(GoogleAnalytics.getInstance(context).getAppOptOut());
		answerConsent(box, AlertDialog.BUTTON_POSITIVE);
		assertTrue(box.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AnimationishActivity.GA_OPT_OUT, true));
		assertFalse(GoogleAnalytics.getInstance(context).getAppOptOut());
	}

	/** "More" opens the buy dialog, whose tap closes the dashboard; hidden once premium is owned. */
	@Test
	public void moreButtonOffersPremiumUntilOwned() throws Exception {
		openDashboard();
		dash.findViewById(R.id.moreButton).performClick();
		later(50);
		InAppDialogFragment buy = (InAppDialogFragment) dash.getFragmentManager().findFragmentByTag("buy");
		// The buy dialog offers the premium product.
		assertEquals(FeatureTokens.kPremiumProduct, buy.mProduct);
		// A tap on the dialog's view finishes the dashboard with the OK result that returnToMain
		// checks.
		buy.getView().performClick();
		returnToMain();
		InAppBilling.setOwnedForTest(FeatureTokens.kPremiumProduct, true);
		relaunch();
		openDashboard();
		// With premium owned the button is GONE, so it takes no space.
		assertEquals(View.GONE, dash.findViewById(R.id.moreButton).getVisibility());
	}

	/** The close button returns to the main screen, the project still open. */
	@Test
	public void closeButtonReturnsToMainScreen() throws Exception {
		openDashboard();
		dash.findViewById(R.id.dashboardCloseButton).performClick();
		returnToMain();
		// Closing leaves Animation open.
		assertEquals(project("Animation").getAbsolutePath(), open());
	}
}
