package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.dropbox.client2.DropboxAPI;
import com.facebook.Request;
import com.google.analytics.tracking.android.EasyTracker;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import stubs.servers.StandInServers;
import stubs.servers.ToonGoggles;
import stubs.servers.YouTube;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;

/**
 * activity, context, controller, launch, close and recreate are not declared here and come from
 * AppTest.
 */
public class ServicesTest extends AppTest {
	@Before
	public void servers() throws Exception {
		StandInServers.start();
		// A device's clock is far from the epoch; the app takes a login time of 0 for "no token".
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
	}

	@AfterClass
	public static void stopServers() {
		StandInServers.stop();
	}

	/** No connection or wrong credentials ask again; right ones log in, and the export reaches YouTube. */
	@Test
	public void youtubeAsksAgainOnWrongPasswordThenUploads() throws Exception {
		// The list may already hold videos from earlier tests, so the check after the upload is
		// relative to this count.
		int before = StandInServers.youtubeVideos().size();
		publishTo(R.id.youtubeButton);
		// With the servers down, the first answer cannot connect, and the app is expected to ask
		// for credentials again.
		StandInServers.stop();
		Fragment offline = answer(StandInServers.USER, StandInServers.PASSWORD);
		// The identity check matters: only a new fragment under the "credentials" tag proves the
		// dialog was asked again, not merely left showing.
		waitFor("credentials asked again", () -> credentials() != null && credentials() != offline);
		StandInServers.start();
		Fragment first = answer(StandInServers.USER, "wrong");
		waitFor("credentials asked again", () -> credentials() != null && credentials() != first);
		// The dialog asked again after a rejected password starts with an empty password field.
		assertEquals("", ((TextView) credentials().getView().findViewById(R.id.password)).getText().toString());
		answer(StandInServers.USER, StandInServers.PASSWORD);
		assertStatusToast(true, R.drawable.youtube);
		List<YouTube.Video> videos = StandInServers.youtubeVideos();
		assertEquals(before + 1, videos.size());
		// The new upload is appended, so it sits at the index equal to the old size.
		YouTube.Video v = videos.get(before);
		assertEquals(StandInServers.USER, v.user());
		assertTrue(v.slug(), v.slug().endsWith(".avi"));
		assertTrue(v.file().length() > 0);
		assertTrue(CredentialRepository.youtubeAuthIsValid());
		// Clearing the stored auth must make it invalid, which keeps later tests from starting
		// logged in.
		CredentialRepository.setYoutubeAuth(null);
		assertFalse(CredentialRepository.youtubeAuthIsValid());
	}

	/** The first publish creates the app's show with an episode, the next adds one to it under a free name. */
	@Test
	public void toonGogglesCreatesShowOnceAndAddsEpisodes() throws Exception {
		// A user name from nanoTime has no show yet, so the single show found below can only come
		// from this test.
		String user = "tg" + System.nanoTime();
		StandInServers.addAccount(user, "pw");
		publishTo(R.id.toonGogglesButton);
		answer(user, "pw");
		assertStatusToast(true, R.drawable.publishtg);
		// The first publish logged in, so this one must skip the credentials dialog.
		publishTo(R.id.toonGogglesButton);  // logged in: no credentials asked
		assertNull(credentials());
		assertStatusToast(true, R.drawable.publishtg);

		ToonGoggles.Show show = null;
		// The assertNull inside the loop fails if a second show for the same user turns up.
		for (ToonGoggles.Show s : StandInServers.toonGogglesShows())
			if (s.user().equals(user)) { assertNull("one show", show); show = s; }
		assertNotNull(show);
		assertEquals(activity.getString(R.string.app_name), show.name());
		List<String> episodes = new ArrayList<>();
		for (ToonGoggles.Episode e : StandInServers.toonGogglesEpisodes()) {
			if (e.showId() != show.id()) continue;
			episodes.add(e.name());
			assertTrue(e.video().length() > 0);
		}
		// Both publishes use the same project name, so the second episode gets " 2" appended. A
		// project named Dog gives episodes "Dog" and "Dog 2".
		assertEquals(List.of(Project.getCurrentProjectName(), Project.getCurrentProjectName() + " 2"), episodes);
		CredentialRepository.setToonGogglesAuth(null);
		assertFalse(CredentialRepository.toonGogglesAuthIsValid());
	}

	/** The publish and credentials dialogs come back when the system recreates the main screen, and still work. */
	@Test
	public void publishDialogsWorkAfterRecreation() throws Exception {
		publishTo(R.id.toonGogglesButton);
		// Recreating while the credentials dialog is up checks that it and the publish dialog are
		// restored under their tags.
		recreate();
		credentials().getView().findViewById(R.id.cancelButton).performClick();
		DialogFragment publish = (DialogFragment) activity.getFragmentManager().findFragmentByTag("publish");
		publish.getDialog().findViewById(R.id.youtubeButton).performClick();
		// Lets the YouTube credentials dialog show before the second recreation.
		Host.idle();
		recreate();
		credentials().getView().findViewById(R.id.cancelButton).performClick();
		publish = (DialogFragment) activity.getFragmentManager().findFragmentByTag("publish");
		// Facebook asks for no credentials, so the toast follows straight after this click.
		publish.getDialog().findViewById(R.id.publishFacebook).performClick();
		assertStatusToast(true, R.drawable.facebook);
	}

	/** The session opens for publishing and the exported video reaches the Graph stand-in. */
	@Test
	public void facebookUploadsTheVideo() throws Exception {
		// File.list gives null when the folder does not exist yet, which counts as no old files.
		String[] was = Request.graphFolder().list();
		List<String> old = was == null ? List.of() : List.of(was);
		publishTo(R.id.publishFacebook);
		assertStatusToast(true, R.drawable.facebook);
		File[] now = Request.graphFolder().listFiles();
		assertEquals(old.size() + 1, now.length);
		// Only files added by this publish are checked, by name, against the old listing.
		for (File f : now) if (!old.contains(f.getName())) assertTrue(f.getName().endsWith(".avi") && f.length() > 0);
	}

	/** The first publish signs in and keeps the keys; after a restart they are reused. */
	@Test
	public void dropboxAuthenticatesOnceThenReusesKeptKeys() throws Exception {
		// Gives the shadow package manager an activity for a VIEW of the Dropbox site, so that
		// intent resolves during sign-in.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "com.android.browser.BrowserActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dropbox.com")), browser);
		// The expected upload is named after the project file without ".bogo", plus ".mp4". For
		// example, Dog.bogo gives Dog.mp4 in the stub's app folder.
		File up = new File(DropboxAPI.appFolder(), new File(PFM_Project.instance().projectFilename()).getName().replace(".bogo", "") + ".mp4");
		// Deleting it first means isFile below proves a new upload, not one left by an earlier
		// run.
		up.delete();
		publishTo(R.id.dropboxButton);
		// Pausing and resuming stands for returning from the sign-in screen, when the app takes
		// the finished sign-in.
		controller.pause().resume();  // back from the sign-in screen
		waitFor("first upload", up::isFile);
		String key = Project.DropBoxKey;
		assertNotNull(key);
		assertNotNull(Project.DropBoxSecret);
		// The key must be persisted in default preferences under kDropboxkey to survive the
		// restart below.
		assertEquals(key, PreferenceManager.getDefaultSharedPreferences(context).getString(Project.kDropboxkey, ""));

		close();
		// After a relaunch the same key in Project.DropBoxKey shows that the kept keys were
		// loaded, not a new sign-in.
		launch();
		up.delete();
		publishTo(R.id.dropboxButton);  // no sign-in screen this time
		waitFor("second upload", up::isFile);
		assertTrue(up.length() > 0);
		assertEquals(key, Project.DropBoxKey);
	}

	/** Unchecking the Dropbox link unlinks and clears the stored key; close returns OK. */
	@Test
	public void settingsUnlinksDropboxAndCloses() throws Exception {
		// Stored keys make the settings checkbox start linked and checked.
		AnimationishActivity.mProject.storeDropboxKeys("key", "secret");
		Intent prefs = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(context.getPackageName());
		// Proves the manifest routes ACTION_APPLICATION_PREFERENCES for this package to the
		// settings activity.
		ResolveInfo info = context.getPackageManager().resolveActivity(prefs, 0);
		assertEquals(SettingPanelActivity.class.getName(), info.activityInfo.name);
		Activity settings = Robolectric.buildActivity(SettingPanelActivity.class, prefs).setup().get();
		CheckBox link = settings.findViewById(R.id.dropboxLink);
		assertTrue(link.isEnabled() && link.isChecked());
		link.performClick();
		assertFalse(link.isEnabled());
		assertNull(Project.DropBoxKey);
		// The default "?" tells a stored empty string apart from a missing key.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(Project.kDropboxkey, "?"));
		settings.findViewById(R.id.settingsCloseButton).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(SettingPanelActivity.SETTINGS_OK, shadowOf(settings).getResultCode());
	}

	/** Screens, button presses and upsells are recorded; none once the user opted out. */
	@Test
	public void analyticsRecordsHitsUnlessOptedOut() throws Exception {
		// Registering a launcher activity for the premium package makes the app treat premium as
		// installed on launch.
		ComponentName premium = new ComponentName("galbeto.FlipBoomToshibaPremium", "galbeto.FlipBoomToshibaPremium.Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(premium);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(premium, main);

		// Closing before taking the count puts the screen hit of the next launch in the slice
		// below.
		close();
		int n = EasyTracker.hits.size();
		launch();  // shows the premium-installed dialog
		launchPremium();
		publishTo(R.id.dropboxButton);
		List<Map<String, String>> hits = EasyTracker.hits.subList(n, EasyTracker.hits.size());
		assertTrue(hits.toString(), has(hits, "screenName", AnimationishActivity.class.getName()));
		assertTrue(hits.toString(), has(hits, "category", "upsell"));
		assertTrue(hits.toString(), has(hits, "label", "Publish Dropbox"));

		// commit writes synchronously, so the opt-out is in place before the relaunch reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AnimationishActivity.GA_OPT_OUT, true).commit();
		close();
		n = EasyTracker.hits.size();
		launch();
		launchPremium();
		publishTo(R.id.dropboxButton);
		// Fails if any hit was added, and the message lists the extra hits.
		assertEquals(EasyTracker.hits.subList(n, EasyTracker.hits.size()).toString(), n, EasyTracker.hits.size());
	}

	/**
	 * True if any hit has the given value for the field. An empty list gives false.
	 */
	private static boolean has(List<Map<String, String>> hits, String field, String value) {
		for (Map<String, String> h : hits) if (value.equals(h.get(field))) return true;
		return false;
	}

	/** Taps the launch button of the premium-installed dialog shown last. */
	private void launchPremium() {
		// When several matching dialogs are showing, the one listed last wins. If none shows, logo
		// stays null and the click throws.
		View logo = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.premiumLaunchLogo) != null) logo = d.findViewById(R.id.premiumLaunchLogo);
		logo.performClick();
		Host.idle();
	}

	/**
	 * Toast count taken when publishTo starts; assertStatusToast waits for it to rise.
	 */
	private int toasts;

	/** Opens the publish dialog from its button and taps the target. */
	private void publishTo(int button) {
		toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.publishButton).performClick();
		Host.idle();
		DialogFragment publish = (DialogFragment) activity.getFragmentManager().findFragmentByTag("publish");
		// The target buttons live in the fragment's Dialog, not in the activity's view tree.
		publish.getDialog().findViewById(button).performClick();
		Host.idle();
	}

	private CredentialQuestionFragment credentials() {
		return (CredentialQuestionFragment) activity.getFragmentManager().findFragmentByTag("credentials");
	}

	/** Fills the credentials dialog and presses OK; returns the dialog answered. */
	private Fragment answer(String user, String password) {
		// Throws NullPointerException if no credentials dialog is showing.
		CredentialQuestionFragment f = credentials();
		((TextView) f.getView().findViewById(R.id.username)).setText(user);
		((TextView) f.getView().findViewById(R.id.password)).setText(password);
		f.getView().findViewById(R.id.okButton).performClick();
		Host.idle();
		// The answered fragment is returned so callers can wait for a different one to appear.
		return f;
	}

	/** Waits for the status toast of the last publish and checks its outcome and logo. */
	private void assertStatusToast(boolean success, int logo) throws Exception {
		waitFor("status toast", () -> ShadowToast.shownToastCount() > toasts);
		Toast t = ShadowToast.getLatestToast();
		assertTrue(t instanceof StatusToast);
		ImageView status = t.getView().findViewById(R.id.exportStatus);
		ImageView service = t.getView().findViewById(R.id.exportLogo);
		// Drawables are matched by the resource id they were created from, not by pixels.
		assertEquals(success ? R.drawable.success : R.drawable.failure, shadowOf(status.getDrawable()).getCreatedFromResId());
		assertEquals(logo, shadowOf(service.getDrawable()).getCreatedFromResId());
	}

	/** Lets the GL thread, the worker threads and the main looper run until done (bounded). */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls at most 2000 times with 20 ms sleeps, roughly 40 s plus settling time, before
		// giving up.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); ++i) {
			Host.settle();
			Thread.sleep(20);
		}
		// The condition is tested once more, so a timeout fails with the given description.
		assertTrue(what, done.getAsBoolean());
	}
}
