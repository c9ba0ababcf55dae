/*
 * Runs one launch of the app under Robolectric from start to end. It starts StandInServers,
 * registers the crack sound and starts the launcher activity. It then brings up that activity's GL
 * surface by hand through Host, clicks through to the dashboard and opens the settings intent,
 * saving a PNG of each window on the way. The order matters: Host reads the drawing view that the
 * main activity sets up, so the GL steps can only follow its start.
 */
package galbeto.animation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.servers.StandInServers;

import galbeto.FlipBoomToshiba.R;

/**
 * The start (README): launches the app under Robolectric the way Android does - the main activity
 * from the launcher intent, the dashboard from its button, the settings screen from its intent -
 * and leaves a screenshot of each under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandInServers.start();
		Context ctx = RuntimeEnvironment.getApplication();
		Host.announceMedia(ctx);
		File shots = new File("target/screenshots");

		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Host.surface, settle and frame all read the static drawing view that this activity
		// creates, so they must come after it is started.
		AnimationishActivity main = (AnimationishActivity) start(launch);
		Host.surface();
		Host.settle();
		Host.frame();
		Host.screenshot(main, new File(shots, "main.png"));

		main.findViewById(R.id.utilitiesButton).performClick();
		Host.settle();
		// Robolectric only records the activity that the click started; the recorded intent is
		// resolved and started here by hand.
		Activity dashboard = start(shadowOf(main).getNextStartedActivity());
		Host.screenshot(dashboard, new File(shots, "dashboard.png"));

		Intent prefs = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(ctx.getPackageName());
		Activity settings = start(prefs);
		Host.screenshot(settings, new File(shots, "settings.png"));
		System.out.println("Screenshots in " + shots.getAbsolutePath());
		StandInServers.stop();
	}

	/** Resolves the intent to its activity as Android does, and brings that activity up. */
	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// An intent that no activity matches gives no ResolveInfo, so the next line throws rather
		// than starting anything.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup() takes the activity through create, start and resume, as a launch would.
		return Robolectric.buildActivity(c, intent).setup().get();
	}
}
