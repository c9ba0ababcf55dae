/*
 * Checks the state after the first launch of a fresh install: a new Animation.bogo project with
 * one panel in the projects directory, the bundled library and demo files copied non-empty into
 * the files directory, and templates in the default category.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

import galbeto.animation.nativeCore.PFM_Project;

public class StartTest extends AppTest {
	/** A fresh install starts on a new project in the projects folder, assets copied out. */
	@Test
	public void freshInstallStartsNewProjectAndCopiesAssets() {
		String name = PFM_Project.instance().projectFilename();
		assertEquals(new File(Project.getProjectsDirectory(), "Animation.bogo").getAbsolutePath(), name);
		assertEquals(1, PFM_Project.instance().getNumberOfPanelsInScene());
		for (String f : new String[] {"predefined.library", "demo1.demo", "demo2.demo", "demo3.demo"})
			assertTrue(f, new File(activity.getFilesDir(), f).length() > 0);
		assertTrue(AnimationishActivity.mTemplateManager.numTemplatesForCategory(AnimationishActivity.mTemplateManager.defaultCategory()) > 0);
	}
}
