/*
 * Runs the project dashboard: a gallery of saved projects, buttons for a new project and three
 * demos, six theme buttons and a purchase prompt. Project actions go to the static main activity
 * instance, AnimationishActivity.sActivity, and then the dashboard finishes with
 * DASHBOARD_ACTIVITY_OK. Each theme button feeds its own GestureDetector, whose listener applies
 * the theme on a single tap, applies it and closes on a double tap, or opens the buy dialog for
 * themes 3 to 5 when nothing has been bought. switchTheme() redraws the button thumbnails, the
 * dashboard background and the gallery frame from ThemeSwitcher's current theme. renameSelected(),
 * duplicateSelected() and deleteSelected() all act on the gallery's current selection through
 * editFile().
 */
package galbeto.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;

public class DashboardActivity extends Activity
{
	/**
	 * Result code set on every exit path shown here, whether a project was opened, created or
	 * demoed, or the screen was simply closed.
	 */
	public	static final int					DASHBOARD_ACTIVITY_OK	= 100;
	public	static	final	int	SETTINGS_RESULT	=	2100;
	/**
	 * Mode values understood by editFile(); any other value falls through all of its branches and
	 * changes nothing.
	 */
	public	final	static	int	kRENAME_MODE	=	2;				
	public	final	static	int	kDUPLICATE_MODE	=	3;		
	public	final	static	int	kDELETE_MODE	=	4;

	/**
	 * Created with the activity, so it posts to the thread that built it; used to defer the buy
	 * dialog out of gesture callbacks.
	 */
	Handler	mHandler				=	new Handler();

	ImageButton		mWoodButton		=	null,
					mMetallicButton	=	null,
					mStoneButton	=	null,
					mButtonTheme3	=	null,
					mButtonTheme4	=	null,
					mButtonTheme5	=	null;
	ProjectGallery	mGallery		=	null;

	/**
	 * Opens the in-app purchase dialog with the main activity's tokens and the "bg_premium" key.
	 */
	public	void	popupBuyDialog()
	{
		InAppDialogFragment df = InAppDialogFragment.newInstance(AnimationishActivity.sActivity.mTokens, "bg_premium");

		// Whenever the dialog runs this runnable, the dashboard finishes first, and the premium
		// purchase starts one second later. It is posted on the main activity's GL view rather
		// than on this finishing activity.
		df.mRunnable =
				new Runnable()
				{
					@Override
					public void run()
					{
						closeActivity();
						AnimationishActivity.mMainGLView.postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										AnimationishActivity.sActivity.mTokens.buyPremium();
									}
								}, 1000);
					}
				};

		df.show(getFragmentManager(), "buy");
	}

	public	void	reflectLicensing() { }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);

		// Static handle to the live dashboard; this class sets it here and never clears it.
		sDashboard	=	this;

		mGallery = (ProjectGallery) findViewById(R.id.projects);

		// Back-reference that lets the gallery reach this activity.
		mGallery.mActivity	=	this;

		ImageView	leftGalleryArrow	=	(ImageView)findViewById(R.id.projectsArrowLeft);
		ImageView	rightGalleryArrow	=	(ImageView)findViewById(R.id.projectsArrowright);

		// Each arrow view is handed to a listener together with its arrow drawable and the empty
		// drawable, one listener for each scrub end of the gallery.
		mGallery.setScrubExtremityListeners(new ArrowExtremityListener(leftGalleryArrow, R.drawable.arrowleft, R.drawable.empty),
				new ArrowExtremityListener(rightGalleryArrow, R.drawable.arrowright, R.drawable.empty));

		final ImageButton closeButton = (ImageButton) findViewById(R.id.dashboardCloseButton);

		closeButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						closeActivity();
					}
				});

		View poweredByGalbeto = findViewById(R.id.poweredByGalbeto);
		poweredByGalbeto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AboutDialogFragment newFragment = AboutDialogFragment.newInstance();
				newFragment.show(DashboardActivity.this.getFragmentManager(), "about");
			}
		});

		//-- Theme buttons

		mWoodButton 	= (ImageButton) findViewById(R.id.themeButton0);
		mStoneButton	= (ImageButton) findViewById(R.id.themeButton1);
		mMetallicButton	= (ImageButton) findViewById(R.id.themeButton2);
		mButtonTheme3	= (ImageButton) findViewById(R.id.themeButton3);
		mButtonTheme4	= (ImageButton) findViewById(R.id.themeButton4);
		mButtonTheme5	= (ImageButton) findViewById(R.id.themeButton5);

		// Each theme button gets its own detector, whose listener remembers the button and its
		// theme constant. The touch listener passes every event to that detector and returns
		// whether the detector consumed it.
		mGestureTheme0 = new GestureDetector(this, new MyDoubleTapListener(mWoodButton, ThemeSwitcher.kTheme0));
		mWoodButton.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureTheme0.onTouchEvent(event);
					}
				});

		mGestureTheme1 = new GestureDetector(this, new MyDoubleTapListener(mStoneButton, ThemeSwitcher.kTheme1));
		mStoneButton.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureTheme1.onTouchEvent(event);
					}
				});

		mGestureTheme2 = new GestureDetector(this, new MyDoubleTapListener(mMetallicButton, ThemeSwitcher.kTheme2));
		mMetallicButton.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureTheme2.onTouchEvent(event);
					}
				});

		mGestureTheme3 = new GestureDetector(this, new MyDoubleTapListener(mButtonTheme3, ThemeSwitcher.kTheme3));
		mButtonTheme3.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureTheme3.onTouchEvent(event);
					}
				});

		mGestureTheme4 = new GestureDetector(this, new MyDoubleTapListener(mButtonTheme4, ThemeSwitcher.kTheme4));
		mButtonTheme4.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureTheme4.onTouchEvent(event);
					}
				});

		mGestureTheme5 = new GestureDetector(this, new MyDoubleTapListener(mButtonTheme5, ThemeSwitcher.kTheme5));
		mButtonTheme5.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mGestureTheme5.onTouchEvent(event);
					}
				});

		ImageButton moreButton = (ImageButton) findViewById(R.id.moreButton);
		moreButton
			.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupBuyDialog();
					}
				});

		// Hide moreButton if premium is bought, or if the configuration says not to show it.
		if (FeatureTokens.hasPremium())
			moreButton.setVisibility(View.GONE);
		else
		{
			if (!getResources().getBoolean(R.bool.showSkinsMoreButton))
				moreButton.setVisibility(View.GONE);
		}

		// hide theme buttons depending on the resources configuration
		if (!getResources().getBoolean(R.bool.hasSixThemes)) {
			mButtonTheme3.setVisibility(View.GONE);
			mButtonTheme4.setVisibility(View.GONE);
			mButtonTheme5.setVisibility(View.GONE);
		}

		ImageButton newProjectButton = (ImageButton) findViewById(R.id.ImageButtonNew);
		newProjectButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						newProject();
					}
				});

		// The three demo buttons differ only in the asset name that is passed to demoProject().
		ImageButton demo1ProjectButton = (ImageButton) findViewById(R.id.ImageButtonDemo1);

		demo1ProjectButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						demoProject("demo1.demo");
					}
				});

		ImageButton demo2ProjectButton = (ImageButton) findViewById(R.id.ImageButtonDemo2);

		demo2ProjectButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						demoProject("demo2.demo");
					}
				});

		ImageButton demo3ProjectButton = (ImageButton) findViewById(R.id.ImageButtonDemo3);

		demo3ProjectButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						demoProject("demo3.demo");
					}
				});
	
	
		// kUseCurrent only redraws for the stored theme without saving. It must come after mGallery
		// is set, because switchTheme() refreshes the gallery.
		switchTheme(ThemeSwitcher.kUseCurrent);
	}

	@Override
	protected	void	onStart()
	{
		super.onStart();

		AnalyticsManager.trackActivityStart(this);
	}

	@Override
	protected	void	onStop()
	{
		super.onStop();

		AnalyticsManager.trackActivityStop(this);
	}

	/**
	 * Logs the demo name, asks the main activity to load it, then finishes this dashboard with
	 * DASHBOARD_ACTIVITY_OK.
	 */
	void demoProject(String demoName) {
		Log.i("Dashboard", "Demo: " + demoName);

		AnimationishActivity.sActivity.loadDemoProject(demoName);
		setResult(DASHBOARD_ACTIVITY_OK);
		finish();

	}

	/**
	 * Same pattern as demoProject(): the main activity creates the project, then the dashboard
	 * finishes with the OK result.
	 */
	void newProject() {
		Log.i("Dashboard", "New project");
		AnimationishActivity.sActivity.newProject();
		setResult(DASHBOARD_ACTIVITY_OK);
		finish();
	}

	/**
	 * Passes the absolute path to delayedLoadProject() instead of loading here, then finishes like
	 * the other project actions.
	 */
	void loadProject(File file) {
		AnimationishActivity.sActivity.delayedLoadProject(file.getAbsolutePath());
		setResult(DASHBOARD_ACTIVITY_OK);
		finish();
	}

	/**
	 * Applies a mode to the gallery's current selection and returns at once when nothing is
	 * selected. Delete and duplicate set ret, so mGallery is refreshed at the end. Rename is
	 * asynchronous: ret stays false, and the passed gallery is refreshed from the dialog handler
	 * only if renameProject() reports success.
	 */
	void	editFile(ProjectGallery gallery, int	mode)	{
		boolean	ret	= false;
		
		File	file	=	gallery.mCurrentSelection;
		
		if	(file	==	null)
			return;
		
		if	(mode	==	kDELETE_MODE)
		{	
			// ret is whatever deleteProject() returns, so a failed delete leaves the gallery as it
			// is.
			ret	=	AnimationishActivity.sActivity.mProject.deleteProject(file.getAbsolutePath());	
		}
		else	if	(mode	==	kDUPLICATE_MODE)
		{		
			// ret is set before the call, so the gallery is refreshed after every duplicate,
			// whatever duplicateProject() did.
			ret	=	true;
			AnimationishActivity.sActivity.mProject.duplicateProject(file.getAbsolutePath());			
		}
		else	if	(mode	==	kRENAME_MODE)
		{
			//-- Can't rename current project file
			if	(file.getAbsolutePath().compareTo(PFM_Project.instance().projectFilename())	==	0)
				return;
				
			// The dialog does not block, so editFile() returns before the user answers, and the
			// code below the mode branches runs with ret still false.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(getResources().getString(R.string.renameProject));
			alert.setMessage(getResources().getString(R.string.typeInNewProjectName));

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);
			
			// Prefills the field with the file name after every ".bogo" occurrence is removed; the
			// typed text is used as it stands for the target name.
			input.setText(file.getName().replace(".bogo", ""));
			
			alert.setNegativeButton(getResources().getString(R.string.okString),
									new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable	value	=	input.getText();

					String	f	=	value.toString();

					// Empty names and names containing "/" are ignored; otherwise the target is
					// the projects directory plus the typed name. For example, "walk" becomes
					// <projects>/walk, while "a/b" is dropped without any message.
					if	(!	f.isEmpty()  &&  f.indexOf("/")	==	-1)
					{
						File	folder	=	Project.getProjectsDirectory();
						File	toFile	=	new	File(folder,f);

						boolean	ret	= AnimationishActivity.sActivity.mProject.renameProject(file.getAbsolutePath(),toFile.getAbsolutePath());
						if	(ret)
							gallery.somethingChanged();
					}
				}
			});

			// This button does nothing beyond the dismissal that AlertDialog performs for any of
			// its buttons.
			alert.setPositiveButton(getResources().getString(R.string.cancelString),
									new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			alert.show();
		}
		
		if	(ret)
			mGallery.somethingChanged();
	}

	void	renameSelected()
	{
		editFile(mGallery,kRENAME_MODE);
	}

	void	duplicateSelected()
	{
		editFile(mGallery,kDUPLICATE_MODE);
	}

	void	deleteSelected()
	{
		editFile(mGallery,kDELETE_MODE);
	}

	void	closeActivity()
	{
		setResult(DASHBOARD_ACTIVITY_OK);
		finish();
	}

	/**
	 * Until something is bought, the texture becomes the button background with the lock drawn
	 * over it as the image. After a purchase, the texture is set as the image itself.
	 */
	void	setSkinImage(int buttonId, int imageResId)
	{
		if	(! FeatureTokens.hasBoughtAnything())
		{
			((ImageButton)findViewById(buttonId)).setBackgroundResource(imageResId);
			((ImageButton)findViewById(buttonId)).setImageResource(R.drawable.lock);
		}
		else
		{
			((ImageButton)findViewById(buttonId)).setImageResource(imageResId);
		}
	}

	/**
	 * theme is 0 to 5, or kUseCurrent to redraw for the current theme. Preferences are saved only
	 * when ThemeSwitcher reports that the theme was set. A current theme outside 0 to 5 leaves the
	 * buttons unchanged, but the frame and gallery are still refreshed.
	 */
	void	switchTheme(int theme)
	{
		if	(theme != ThemeSwitcher.kUseCurrent)
		{
			if	(ThemeSwitcher.setCurrentTheme(theme))
				AnimationishActivity.mProject.savePreferences();
		}

		// Example: switchTheme(4) stores 4 if setCurrentTheme() accepts it and saves preferences,
		// then marks button 4 selected and the other five unselected, and tiles the theme4
		// dashboard background.
		switch	(ThemeSwitcher.currentTheme())
		{
			case	ThemeSwitcher.kTheme0:
				((ImageButton)findViewById(R.id.themeButton0)).setImageResource(R.drawable.thumb_theme_selected);
				((ImageButton)findViewById(R.id.themeButton1)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton2)).setImageResource(R.drawable.thumb_theme_unselected);
				// While one of the first three themes is active, buttons 3 to 5 show their
				// textures instead of a selection thumbnail, with a lock while nothing is bought.
				setSkinImage(R.id.themeButton3, R.drawable.theme3_texture);
				setSkinImage(R.id.themeButton4, R.drawable.theme4_texture);
				setSkinImage(R.id.themeButton5, R.drawable.theme5_texture);
				findViewById(R.id.dashboardLayout).setBackgroundResource(R.drawable.theme0_dashboardtiled);
				break;

			case	ThemeSwitcher.kTheme1:
				((ImageButton)findViewById(R.id.themeButton0)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton1)).setImageResource(R.drawable.thumb_theme_selected);
				((ImageButton)findViewById(R.id.themeButton2)).setImageResource(R.drawable.thumb_theme_unselected);
				setSkinImage(R.id.themeButton3, R.drawable.theme3_texture);
				setSkinImage(R.id.themeButton4, R.drawable.theme4_texture);
				setSkinImage(R.id.themeButton5, R.drawable.theme5_texture);
				findViewById(R.id.dashboardLayout).setBackgroundResource(R.drawable.theme1_dashboardtiled);
				break;

			case	ThemeSwitcher.kTheme2:
				((ImageButton)findViewById(R.id.themeButton0)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton1)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton2)).setImageResource(R.drawable.thumb_theme_selected);
				setSkinImage(R.id.themeButton3, R.drawable.theme3_texture);
				setSkinImage(R.id.themeButton4, R.drawable.theme4_texture);
				setSkinImage(R.id.themeButton5, R.drawable.theme5_texture);
				findViewById(R.id.dashboardLayout).setBackgroundResource(R.drawable.theme2_dashboardtiled);
				break;

			// When a theme from 3 to 5 is active, all six buttons show plain selected or
			// unselected thumbnails, so the texture and lock images set by setSkinImage() are
			// replaced.
			case	ThemeSwitcher.kTheme3:
				((ImageButton)findViewById(R.id.themeButton0)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton1)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton2)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton3)).setImageResource(R.drawable.thumb_theme_selected);
				((ImageButton)findViewById(R.id.themeButton4)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton5)).setImageResource(R.drawable.thumb_theme_unselected);
				findViewById(R.id.dashboardLayout).setBackgroundResource(R.drawable.theme3_dashboardtiled);
				break;

			case	ThemeSwitcher.kTheme4:
				((ImageButton)findViewById(R.id.themeButton0)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton1)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton2)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton3)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton4)).setImageResource(R.drawable.thumb_theme_selected);
				((ImageButton)findViewById(R.id.themeButton5)).setImageResource(R.drawable.thumb_theme_unselected);
				findViewById(R.id.dashboardLayout).setBackgroundResource(R.drawable.theme4_dashboardtiled);
				break;

			case	ThemeSwitcher.kTheme5:
				((ImageButton)findViewById(R.id.themeButton0)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton1)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton2)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton3)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton4)).setImageResource(R.drawable.thumb_theme_unselected);
				((ImageButton)findViewById(R.id.themeButton5)).setImageResource(R.drawable.thumb_theme_selected);
				findViewById(R.id.dashboardLayout).setBackgroundResource(R.drawable.theme5_dashboardtiled);
				break;
		}

		// Runs after the per-theme images for every theme, including one that matched no case.
		ThemeSwitcher.applyBackgroundTo(findViewById(R.id.projectsListFrame), true);
		
		mGallery.somethingChanged();
	}

	public	static	DashboardActivity	sDashboard					=	null;

	/**
	 * Gesture listener for one theme button; mTheme is the ThemeSwitcher value that the button
	 * stands for. Only the tap callbacks act; the others report the event as unhandled or do
	 * nothing.
	 */
	class	MyDoubleTapListener
		implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		public	int			mTheme	=	0;
		View				mView	=	null;

		MyDoubleTapListener(View v,	int	t)
		{
			mTheme	=	t;
			mView	=	v;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// Themes numbered 3 and above stay locked until something is bought. The popup is
			// posted to mHandler, so it is shown after this gesture callback has returned.
			if	(! FeatureTokens.hasBoughtAnything()  &&  mTheme	>=	3)
			{
				mHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								popupBuyDialog();
							}
						});
			}
			else
			{
				// A double tap applies the theme, then leaves the dashboard at once.
				switchTheme(mTheme);
				closeActivity();
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			// Raw events inside a double tap are not handled here; the action happens in
			// onDoubleTap().
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// The detector calls this only after it has ruled out a second tap. Unlike
			// onDoubleTap(), it applies the theme but keeps the dashboard open so other themes can
			// be tried.
			if	(! FeatureTokens.hasBoughtAnything()  &&  mTheme	>=	3)
			{
				mHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								popupBuyDialog();
							}
						});
			}
			else
			{
				switchTheme(mTheme);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
	}

	/**
	 * One detector per theme button, created in onCreate() and read by that button's touch
	 * listener.
	 */
	GestureDetector														mGestureTheme0;
	GestureDetector														mGestureTheme1;
	GestureDetector														mGestureTheme2;
	GestureDetector														mGestureTheme3;
	GestureDetector														mGestureTheme4;
	GestureDetector														mGestureTheme5;
}
