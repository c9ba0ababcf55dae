/*
 * Hosts the drawing screen of a frame-by-frame animation editor. It builds the GL drawing view,
 * the toolbar, the timeline and the template library, and it routes button taps to the native
 * tool, command and project managers. Any work that touches the project or the drawing is queued
 * on the GL thread with mMainGLView.queueEvent. Each such job then posts a follow-up to the UI
 * thread that refreshes the timeline cache and requests a render. Static fields such as sActivity,
 * mProject and mToolManager are read by other classes, so onCreate must run before them. Premium
 * features are gated through FeatureTokens, and exports finish with a status message, a toast or a
 * Dropbox upload.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.facebook.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.ExportProgressFragment.OnExportDone;
import galbeto.animation.nativeCore.Core;
import galbeto.animation.nativeCore.PFM_CommandManager;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFM_TemplateManager;
import galbeto.animation.nativeCore.PFM_ThumbnailManager;
import galbeto.animation.nativeCore.PFT_ToolManager;
import galbeto.animation.nativeCore.PFT_ToolManager.OnionSkinState;
import galbeto.animation.nativeCore.PFT_ToolManager.SelectionOperation;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

public class AnimationishActivity extends Activity implements ToolboxDialogResponder, PaletteDialogResponder {
	
	/**
	 * publishDropBox first probes for a launch intent for this package. If nothing resolves, it
	 * falls back to a browser intent, and it aborts with a toast only when neither can be
	 * launched.
	 */
	private final String DROPBOX_PACKAGE_NAME = "com.dropbox.android";
	/**
	 * Request code that showDashboard passes when it starts the dashboard. onActivityResult
	 * matches it to reapply the theme and drop cached thumbnails once the dashboard closes.
	 */
	public final int DASHBOARD_RESULT = 12345;
	static{
		// Static initializers run once when the class loads, so both gallery flags are already set
		// before onCreate inflates the layout that contains those galleries.
		TimelineGallery.callInit = true;
		LibraryGallery.callInit = true;
	}

	/**
	 * Value that createStatusMessage writes into Message.what. handleStatusMessage consumes only
	 * messages carrying this value and leaves every other message to the caller's handler.
	 */
	private final static int kExportStatusMessageCode = 10;
	
	/**
	 * File.createTempFile inserts a generated middle part between these two strings, so every
	 * capture gets its own name with the BG_CAPTURE_ prefix and the .jpg suffix.
	 */
	private static final String JPEG_FILE_PREFIX = "BG_CAPTURE_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	
    /**
     * Request code for the camera intent that takePicture starts; onActivityResult recognises the
     * returned photo by it.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	
	
	/**
	 * Set by startPlayback and cleared by stopPlayback. While it is true, updateSelectionBox keeps
	 * the selection operation buttons hidden.
	 */
	public static boolean isPlaybackOn = false;	    

	/**
	 * These three containers hold the toolbars and the timeline. startPlayback makes them
	 * INVISIBLE and stopPlayback restores them, so the drawing fills the screen during playback.
	 */
	public  View mLeftLayout;
	public  View mRightLayout;
	public  View mTimelineLayout;
	
	/**
	 * Created in onCreate. The selection buttons spend and query its tool tokens, and onStart,
	 * onStop and onDestroy forward the lifecycle to it.
	 */
	public FeatureTokens mTokens;	

	/**
	 * Static initializers run in textual order, so this call runs before the logging block below,
	 * which calls Core.libraryLoaded again into a local variable.
	 */
	public static int coreLoaded = Core.libraryLoaded();
	
	/**
	 * Output file handed to the camera app. onSaveInstanceState stores it and onCreate restores
	 * it, so onActivityResult can still find the photo when the system recreated this screen while
	 * the camera ran.
	 */
	private Uri fileUri;
	
	/**
	 * These managers are static, so they outlive any single activity instance. Tool choice, onion
	 * skin state and undo history survive a recreation within the same process.
	 */
	public static PFM_CommandManager mCommandManager = new PFM_CommandManager();
	public static PFT_ToolManager mToolManager = new PFT_ToolManager();
	public static TextTool mTextTool = new TextTool();

	/**
	 * Assigned first thing in onCreate. The static helpers showHourglass, getOutputMediaFile,
	 * displayStatusToast and handleStatusMessage read it, so they need onCreate to have run.
	 */
	public static AnimationishActivity sActivity = null;
	/**
	 * The default of 96 holds only until onCreate replaces it with the drawingViewIconSize
	 * dimension.
	 */
	public static int sDrawingIconSize = 96;

	static{
		int coreLoaded = Core.libraryLoaded();
		Log.w("Activity", "Core library loaded: " + coreLoaded);
	}
	
	
	public static GLSurfaceViewImpl mMainGLView = null;
	/**
	 * Created only when it is still null, so a single Project instance is kept across activity
	 * recreations for as long as the process lives.
	 */
	public static Project  mProject = null;
	public static PFM_TemplateManager mTemplateManager = null;
	/**
	 * A fresh dialog is built on every onCreate. showHourglass and hideHourglass then reuse it by
	 * changing its message and its visibility.
	 */
	public static ProgressDialog mProgressDialog = null;
	
	/**
	 * Raw screen coordinates of the most recent ACTION_DOWN. dispatchTouchEvent measures later
	 * moves against this point.
	 */
	public static int[] mCrackPointerStart = new int[2]; 
	
	public View mLibraryFrame;
	public TimelineGallery mTimeline;	
	/**
	 * Needs both mProgressDialog and sActivity, which onCreate sets, and resolves resource_id to
	 * the text shown under the spinner.
	 */
	public static void showHourglass(int resource_id){
		mProgressDialog.setMessage(sActivity.getResources().getString(resource_id));
		mProgressDialog.show();
	}
	/**
	 * Hides the dialog without dismissing it, so the next showHourglass can show the same instance
	 * again.
	 */
	public static void hideHourglass(){
		mProgressDialog.hide();
	}
	/**
	 * The Dropbox app key and secret are read from string resources; createDropBoxAPI pairs them
	 * into an AppKeyPair.
	 */
	final String getDropBoxAppKey(){
		return getResources().getString(R.string.dropboxkey);
	}
	final String getDropBoxAppSecret(){
		return getResources().getString(R.string.dropboxsecret);
	}

	/**
	 * Preference key read at the end of onCreate, with false as its default, to set the analytics
	 * opt-out.
	 */
	public static final String GA_OPT_OUT = "isGaOptOut";
	/**
	 * Request code for browser launches from registerAction and visitGalbeto. onActivityResult
	 * deliberately does nothing for it.
	 */
	public static final int VISIT_URL = 34382;

	/**
	 * Goes through the overridden startActivityForResult, so a device with no browser gets the
	 * cannotLaunchIntent toast instead of an exception.
	 */
	public void registerAction(){
	    AnalyticsManager.trackButtonEventWithLabel(this, "Register", 0);
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sActivity.getResources().getString(R.string.registerURL)));
	    sActivity.startActivityForResult(browserIntent, VISIT_URL);		
	}
	
	/**
	 * The feature string tells InAppDialogFragment which purchase to offer. The tokens object is
	 * passed along with it.
	 */
	public void popupBuyDialog(String feature){
		InAppDialogFragment df = InAppDialogFragment.newInstance(mTokens,feature);
        df.show(getFragmentManager(),"upgrade");	
	}
	
	/**
	 * The crack fragment is armed at every press point. A move of more than 15 raw pixels on
	 * either axis cancels it, and so does any other action such as up or cancel. For example, a
	 * down at (100,200) followed by a move to (110,218) gives dx=10, which is within the limit,
	 * but dy=18, which exceeds 15 and cancels. The event always reaches super, so normal view
	 * handling is never blocked.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {	
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			mCrackPointerStart[0] = (int)ev.getRawX();
			mCrackPointerStart[1] = (int)ev.getRawY();			
			mCrackFragment.makeCrackOnStandby(sActivity, getFragmentManager(), mCrackPointerStart);			
			
		}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
			// Absolute values are taken by hand. dy is checked only when dx is within the limit,
			// because either axis alone is enough to cancel.
			float diffx = mCrackPointerStart[0]-ev.getRawX();
			float diffy = mCrackPointerStart[1]-ev.getRawY();
			if(diffx < 0)diffx = -diffx;
			if(diffx > 15){
				mCrackFragment.cancelCrack();			
			}else{
				if(diffy < 0)diffy = -diffy;
				if(diffy > 15){
					mCrackFragment.cancelCrack();						
				}
			}
		}else{
			mCrackFragment.cancelCrack();			
		}		
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * The order here matters. sActivity and the thumbnail resolution are set first, then the
	 * tokens, project and progress dialog, and setContentView runs before any findViewById.
	 * Listeners come after the views exist, and updateToolButtons runs only once both tool buttons
	 * are stored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		sActivity = this;
		// The camera's output file, when the system recreated this screen while the camera ran.
		if(savedInstanceState != null)
			fileUri = savedInstanceState.getParcelable("fileUri");
				
		//
		// Calculate render size for drawing view
		//
		int tlheight = getResources().getDimensionPixelSize(R.dimen.timelineHeight);
		// Thumbnail width keeps a 4:3 ratio to the timeline height, and integer division
		// truncates. For example, a height of 90 gives (90*4)/3 = 120, while 91 gives 364/3 = 121.
		int tlwidth = (tlheight*4)/3;
		TimelineCellView.RENDERED_ITEM_WIDTH = tlwidth;
        TimelineCellView.RENDERED_ITEM_HEIGHT = tlheight;
        
        float[] mvpMatrix = new float[16];
		// The export MVP matrix is computed for the thumbnail size, and the thumbnail manager
		// renders timeline cells at that resolution.
		GLRenderer.getMVPMatrixForExport(mvpMatrix,TimelineCellView.RENDERED_ITEM_WIDTH,TimelineCellView.RENDERED_ITEM_HEIGHT);	
		PFM_ThumbnailManager.instance().setResolution(TimelineCellView.RENDERED_ITEM_WIDTH,TimelineCellView.RENDERED_ITEM_HEIGHT,mvpMatrix);
		
		ThemeSwitcher.initStyleMapping(this);
		
		mTokens = new FeatureTokens(this);		
		sDrawingIconSize = getResources().getDimensionPixelSize(R.dimen.drawingViewIconSize);
		Log.i("TOOL","ICON SIZE "+ sDrawingIconSize );
		if(mProject  == null){
			mProject = new Project(this);
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(" ");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);

		ProjectGallery.mCallInit = true;
		// Registers the shared text tool with the static tool manager on every onCreate, not just
		// the first one.
		mTextTool.registerToManager(mToolManager);
		setContentView(R.layout.main);	
		
		final DrawingViewEventHandler handler = new DrawingViewEventHandler(this);
		// The handler is created first so the GL view can dispatch touches to it. The handler gets
		// its coordinate converter, the renderer, only afterwards, once the view exists.
		mMainGLView =  GLSurfaceViewImpl.createWithRenderer(this, handler);

		//
		// Give handler access to the drawing so we can computer world coords.
		//
		
		handler.mConverter = mMainGLView.mRenderer;
		
		
		mDrawingViewHandler = handler;
		// Must be created before any touch arrives, because dispatchTouchEvent dereferences
		// mCrackFragment on every event.
		mCrackFragment = CrackDialogFragment.newInstance();
		
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		// Inserting at index 0 puts the GL surface first among mainLayout's children, so the
		// toolbars added by the layout draw over it.
		mainLayout.addView(mMainGLView,0);
		//
		// Arrow scroll listeners
		//
		TimelineGallery timeline = (TimelineGallery)this.findViewById(R.id.timeline);
		ImageView leftTimelineArrow = (ImageView)this.findViewById(R.id.timelineArrowLeft);
		ImageView rightTimelineArrow = (ImageView)this.findViewById(R.id.timelineArrowright);
		
		timeline.setScrubExtremityListeners(new ArrowExtremityListener(leftTimelineArrow,R.drawable.arrowleft,R.drawable.arrowbg),
											new ArrowExtremityListener(rightTimelineArrow,R.drawable.arrowright,R.drawable.arrowbg));
		// The dimension can round down to 0 on some densities, so it is clamped to at least 1 to
		// keep scrolling from stalling.
		HorizontalListView.pixelMultiplier = getResources().getDimensionPixelSize(R.dimen.scrollVelocityMultiplier);
		if(HorizontalListView.pixelMultiplier < 1)HorizontalListView.pixelMultiplier=1;
		// The boolean separates the left arrow from the right one, and both arrows use the same
		// 250 value.
		timeline.registerScroller(leftTimelineArrow, true, 250);
		timeline.registerScroller(rightTimelineArrow, false, 250);
		
		View rightFiller = this.findViewById(R.id.rightLayoutFiller);
		rightFiller.setVisibility(View.INVISIBLE);
		
		mLeftLayout = this.findViewById(R.id.leftlayout);
		mRightLayout =this.findViewById(R.id.rightlayout);
		mTimelineLayout = this.findViewById(R.id.timelineLayout);
		
		LibraryGallery library = (LibraryGallery)this.findViewById(R.id.library);
		ImageView leftArrow = (ImageView)this.findViewById(R.id.libraryArrowLeft);
		ImageView rightArrow = (ImageView)this.findViewById(R.id.libraryArrowRight);
		
		library.setScrubExtremityListeners(new ArrowExtremityListener(leftArrow,R.drawable.arrowleft,R.drawable.arrowbg),
											new ArrowExtremityListener(rightArrow,R.drawable.arrowright,R.drawable.arrowbg));		
		//showTemplateButton
		final View showTemplate = this.findViewById(R.id.showTemplateButton);
		showTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLibrary();
			}
		});
		
		View moreTemplatesButton  = this.findViewById(R.id.moreTemplateButton);
		// The button stays active only when premium is not owned and the resource flag allows it.
		// Otherwise it is set to GONE, so it gives up its layout space.
		if(!FeatureTokens.hasPremium() && getResources().getBoolean(R.bool.showTemplatesMoreButton))
		moreTemplatesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				hideLibraryIfVisible();
				popupBuyDialog("bg_premium");
			}
		});
		else{		   
			moreTemplatesButton.setVisibility(View.GONE);
		}
		
		View buyPremium = this.findViewById(R.id.buyPremiumButton);
		
		// Without premium, the button opens the buy dialog. Once premium is owned or active, it is
		// reskinned as a register button that opens the registration page.
		if(!FeatureTokens.isPremium() && !FeatureTokens.hasPremium()){ 
				buyPremium.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					hideLibraryIfVisible();
					popupBuyDialog("bg_premium");
				}
			});
		}else{
			buyPremium.setBackgroundResource(R.drawable.registerbutton_selector);
			buyPremium.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					hideLibraryIfVisible();
					registerAction();
				}
			});
			
		}
		//
		// Toolbar Actions
		//	
		
		ImageButton toolButton = (ImageButton) findViewById(R.id.toolButton);
		// Stored so updateToolButtons can swap this button's icons to match the current tool.
		mCurrentToolButton = toolButton;
		toolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// When select is active and a different drawing tool was remembered, a tap
					// returns straight to that tool. Otherwise the toolbox opens, and it refreshes
					// the buttons itself through onToolboxDone.
					if(mToolManager.currentTool() == ToolId.SELECT && mOthertoolId != ToolId.SELECT){
						mToolManager.setCurrentTool(mOthertoolId);
						updateToolButtons();
					}else{
						showToolbar();
						//the updateToolButton is not called here, because it will be where the
						//menu will call it, if they are hitting enter, it has the same behavior
						//then if they want to cancel the call to updateToolButtons is invalid.
					}				
			}
		});
		
		ImageButton dashboardButton = (ImageButton) findViewById(R.id.utilitiesButton);
		dashboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					showDashboard();					
			}
		});
		ImageButton undoButton = (ImageButton) findViewById(R.id.undoButton);		
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
					performUndo();
			}
		});

		ImageButton paletteButton = (ImageButton) findViewById(R.id.paletteButton);
		paletteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
					showPalette();
			}
		});

		ImageButton playButton = (ImageButton) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				startPlayback();
			}
		});
		
		ImageButton cameraButton = (ImageButton) findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Capture runs only when the camera feature is unlocked; otherwise the tap opens
				// the purchase dialog for it.
				if(FeatureTokens.hasCamera()){
					takePicture();
				}else{
					popupBuyDialog("bg2_feature_camera");
				}
			}
		});
		
		// INVISIBLE rather than GONE, so the hidden button keeps its slot and the toolbar does not
		// shift.
		if(!this.getResources().getBoolean(R.bool.hasCameraButton))
			cameraButton.setVisibility(View.INVISIBLE);


		ImageButton publishButton = (ImageButton) findViewById(R.id.publishButton);
		publishButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				publish();
			}
		});
		if(!this.getResources().getBoolean(R.bool.hasPublishButton))
			publishButton.setVisibility(View.INVISIBLE);		
		
		
		
		ToggleButton onionSkinButton = (ToggleButton) findViewById(R.id.onionSkinButton);
		onionSkinButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
					updateOnionSkin((ToggleButton)v);
			}
		});
		// The tool manager is static, so the toggle is synced to the onion skin state it already
		// holds, which may survive from a previous instance.
		onionSkinButton.setChecked(mToolManager.onionSkinState()!= OnionSkinState.OFF);
		

		ImageButton selectToolButton = (ImageButton) findViewById(R.id.selectToolButton);	
		selectToolButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Records the tool in use before switching to select, so the tool button can
				// switch back to it later.
				if(mToolManager.currentTool()!=ToolId.SELECT){
					mOthertoolId = mToolManager.currentTool();
				}
				mToolManager.setCurrentTool(ToolId.SELECT);				
				updateToolButtons();
				// The GL view is re-rendered only when the manager reports that it had to fill an
				// empty selection.
				if(mToolManager.makeSureSelectionIsNotEmptyIfPossible()){
					mMainGLView.requestRender();
				}				
				
			}
		});
		mSelectToolButton = selectToolButton;
		// updateToolButtons dereferences both mCurrentToolButton and mSelectToolButton, so it can
		// only run after both are assigned.
		updateToolButtons();
		
		//
		// Library
		//
		mLibraryFrame = findViewById(R.id.libraryFrameLayout);
		// The template library starts hidden. toggleLibrary and showLibrary reveal it later.
		mLibraryFrame.setVisibility(View.INVISIBLE);
		mTimeline  = (TimelineGallery) findViewById(R.id.timeline);		
		
		
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        handler.mFrameHeight = size.y - 106;
        
        // Must run before anything uses mTemplateManager, because it creates that manager after
        // making sure the template library file exists in private storage.
        setupLibraryFolder();

        
        // The demo files are copied again on every onCreate, so loadDemoProject always finds them
        // in the files directory.
        copyDemoProjects();
        
        //
        // Setup temp folder;
        //
        
        String files = this.getFilesDir().getAbsolutePath();
        // Native temporary files go into the app's private files directory.
        PFT_ToolManager.setTempFolder(files);
        Log.i("BoomGoggles","temp folder "+ files);
        ThemeSwitcher.applyCurrentThemeTo(this);
        
        mSelectToolButtonGroup = findViewById(R.id.selectToolButtonGroup);
        mSelectToolButtonGroup.setVisibility(View.GONE);
        
        // Slots are filled by the k*Operation indices. reflectLicensing later casts these entries
        // to ImageButton, so the layout ids must refer to ImageButtons.
        mSelectionOperationButtons[kCopyOperation] = 		findViewById(R.id.copyButton); 
        mSelectionOperationButtons[kDeleteOperation]= 	findViewById(R.id.deleteButton); 
        mSelectionOperationButtons[kRaiseOperation]   = 	findViewById(R.id.raiseButton); 
        mSelectionOperationButtons[kLowerOperation]   =   findViewById(R.id.lowerButton); 
        mSelectionOperationButtons[kGroupOperation]   =   findViewById(R.id.groupButton); 
        mSelectionOperationButtons[kUngroupOperation] =   findViewById(R.id.ungroupButton); 

        // Runs on every creation. Whether the dialog actually appears depends on a resource flag
        // and the installed-premium check.
        displayPremiumInstalledDialog();

        
        // A tool token is consumed before the copy runs, and the purchase dialog opens if none is
        // left. The copy runs on the GL thread and the render on the UI thread. When that use
        // spent the last token on a non-premium install, reflectLicensing switches the icons to
        // their locked look. Unlike the other operations, copy does not clear the current frame's
        // thumbnail.
        mSelectionOperationButtons[kCopyOperation].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if(!mTokens.consumeToolToken(kCopyOperation)){
						popupBuyDialog("bg2_feature_tools");
					}else{
						mMainGLView.queueEvent(new Runnable(){
							public void run(){
								PFT_ToolManager.instance().performOperations(SelectionOperation.COPY_OPERATION);
								mMainGLView.post(new Runnable(){
									public void run(){
										mMainGLView.requestRender();
										if(!FeatureTokens.isPremium() && !mTokens.isToolTokenStillAvailable(kCopyOperation)){
											reflectLicensing();
										}
									}
								});
							}
						});
					}					
				}
			});        
        // Delete is never token-gated and never locked by reflectLicensing. After the GL-thread
        // delete, the current frame's cached thumbnail is cleared so the timeline redraws it.
        mSelectionOperationButtons[kDeleteOperation].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	                mMainGLView.queueEvent(new Runnable(){
	                    public void run(){
	                    	PFT_ToolManager.instance().performOperations(SelectionOperation.DELETE_OPERATION);
	                    	mMainGLView.post(new Runnable(){
								public void run(){								
									TimelineCellView.clearCurrentFrame();
									mMainGLView.requestRender();
								}
							});	                        
	                    }
	                });
					
				}
			});        
        // Same flow as copy: consume a token or offer the purchase, run on the GL thread, then
        // clear the frame thumbnail, render, and relock the icons once tokens run out.
        mSelectionOperationButtons[kRaiseOperation]   .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if(!mTokens.consumeToolToken(kRaiseOperation)){
						popupBuyDialog("bg2_feature_tools");
					}else{					
						mMainGLView.queueEvent(new Runnable(){
							public void run(){
								PFT_ToolManager.instance().performOperations(SelectionOperation.RAISE_OPERATION);
								mMainGLView.post(new Runnable(){
									public void run(){
										TimelineCellView.clearCurrentFrame();
										mMainGLView.requestRender();
										if(!FeatureTokens.isPremium() && !mTokens.isToolTokenStillAvailable(kRaiseOperation)){
											reflectLicensing();
										}
									}
								});
							}
						});
					}
			}
			});        
        
        // Same token-gated flow for lowering the selection; the token index kLowerOperation is
        // also its button's slot.
        mSelectionOperationButtons[kLowerOperation]   .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if(!mTokens.consumeToolToken(kLowerOperation)){
						popupBuyDialog("bg2_feature_tools");
					}else{					
						mMainGLView.queueEvent(new Runnable(){
								public void run(){
									PFT_ToolManager.instance().performOperations(SelectionOperation.LOWER_OPERATION);
									mMainGLView.post(new Runnable(){
										public void run(){
											TimelineCellView.clearCurrentFrame();
											mMainGLView.requestRender();
											if(!FeatureTokens.isPremium() && !mTokens.isToolTokenStillAvailable(kLowerOperation)){
												reflectLicensing();
											}
										}
									});
								}
							});
					}
				}
			});        
        
        // Same token-gated flow for grouping the selected items.
        mSelectionOperationButtons[kGroupOperation]   .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mTokens.consumeToolToken(kGroupOperation)){
					popupBuyDialog("bg2_feature_tools");
				}else{				
					mMainGLView.queueEvent(new Runnable(){
							public void run(){
								PFT_ToolManager.instance().performOperations(SelectionOperation.GROUP_OPERATION);
								mMainGLView.post(new Runnable(){
									public void run(){
										TimelineCellView.clearCurrentFrame();
										mMainGLView.requestRender();
										if(!FeatureTokens.isPremium() && !mTokens.isToolTokenStillAvailable(kGroupOperation)){
											reflectLicensing();
										}
									}
								});
							}
						});
					}
				}
			});        
        // Same token-gated flow for ungrouping.
        mSelectionOperationButtons[kUngroupOperation] .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mTokens.consumeToolToken(kUngroupOperation)){
					popupBuyDialog("bg2_feature_tools");
				}else{				
				mMainGLView.queueEvent(new Runnable(){
						public void run(){
							PFT_ToolManager.instance().performOperations(SelectionOperation.UNGROUP_OPERATION);
							mMainGLView.post(new Runnable(){
								public void run(){
									TimelineCellView.clearCurrentFrame();
									mMainGLView.requestRender();
									if(!FeatureTokens.isPremium() && !mTokens.isToolTokenStillAvailable(kUngroupOperation)){
										reflectLicensing();
									}
								}
							});
						}
					});
				}
			}
			});        
        // Applies the stored analytics opt-out, which defaults to participating when the
        // preference was never written.
        AnalyticsManager.setOptOut(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean(GA_OPT_OUT, false));


    }
    /**
     * Only logs the new configuration; no views are rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration c){
        super.onConfigurationChanged(c);
        Log.i("TOOL","on config changed "+ c);
    }

    /**
     * Copies a bundled asset into private storage under the same name, replacing any earlier copy.
     * The copy runs in chunks of at most 10000 bytes while available() reports data. For example,
     * 25000 available bytes are written as 10000, then 10000, then 5000. A missing asset is only
     * logged.
     */
    private void copyDemoProject(String name){
        try{
            FileOutputStream file = openFileOutput(name, MODE_PRIVATE);
            Log.i("BoomGoggles","DEMO COPY "+ name);
            AssetManager amgr = getAssets();
            InputStream stream =amgr.open(name, AssetManager.ACCESS_UNKNOWN);
            int len = stream.available();
            byte buff[] = new byte[10000];
            while(len != 0){
                if(len >=buff.length)len=buff.length;
                stream.read(buff, 0, len);
                file.write(buff, 0, len);
                len = stream.available();
            }
            stream.close();
            file.close();
        }catch(FileNotFoundException e){
            Log.i("BoomGoggles","File not Found");
        }catch(IOException e){
            e.printStackTrace();
        }

    }
    
    private void copyDemoProjects(){
    	copyDemoProject("demo1.demo");
    	copyDemoProject("demo2.demo");
    	copyDemoProject("demo3.demo");
    }
    
    /**
     * Copies the template library asset into private storage only when the file is missing or
     * empty. It then points the native project at the files directory and builds the template
     * manager. If the asset itself is missing, it returns early and mTemplateManager is not
     * created.
     */
    private void setupLibraryFolder(){
        //copy the file from assets to the app dir!
        // move the template libraries on to the main folder so they can be accessed by 
        // the core.
        String projectDir = getFilesDir().getAbsolutePath();
        try{            
            FileInputStream ins = openFileInput(kPredefined);
            // An empty file is treated as missing by throwing into the same branch that performs
            // the copy.
            if(ins.available() == 0)throw new FileNotFoundException();
            ins.close();
        }catch(FileNotFoundException e){            
            try{
                FileOutputStream file = openFileOutput(kPredefined, MODE_PRIVATE);
                Log.i("BoomGoggles","LIBRARY COPY");
                AssetManager amgr = getAssets();
                InputStream stream =amgr.open(kPredefined, AssetManager.ACCESS_UNKNOWN);
                int len = stream.available();
                byte buff[] = new byte[10000];
                while(len != 0){
                    if(len >=buff.length)len=buff.length;
                    stream.read(buff, 0, len);
                    file.write(buff, 0, len);
                    len = stream.available();
                }
                stream.close();
                file.close();
            }catch(FileNotFoundException ii){
                Log.i("BoomGoggles","File not Found");
                return;
            }catch(IOException ii){
                ii.printStackTrace();
            }

        }catch(IOException e){
            e.printStackTrace();
        }
        Log.i("BoomGoggles","LIBRARY OK");
        // The data directory must be set before PFM_TemplateManager is constructed, since the
        // library file lives there.
        PFM_Project.setApplicationDataDirectory(projectDir);
        mTemplateManager = new PFM_TemplateManager();
        long cat    = mTemplateManager.defaultCategory();
        long numTpl = mTemplateManager.numTemplatesForCategory(cat);
        Log.i("BoomGoggles","cat: "+ cat + " num: "+ numTpl);

        // Only logs each template's thumbnail size for the default category; nothing is stored.
        for(long i=0;i<numTpl;++i){
            long thumbsz = mTemplateManager.thumbnailSizeForTemplate(cat,i);
            Log.i("BoomGoggles","tplindex: "+ i + " size: "+ thumbsz);

        }
    }
    /**
     * Creates a uniquely named JPEG in an external-storage folder whose name comes from a
     * resource. It returns null when the folder cannot be created or the temporary file fails, and
     * takePicture skips the capture on null.
     */
    private static File getOutputMediaFile() {
        File mediaFile = null;
        Log.i("Camera", Environment.getExternalStorageState());
        String floc =sActivity.getResources().getString(R.string.BoomGogglesImageFolder);
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),floc);
        // mkdirs is only attempted when the folder does not exist yet, because the &&
        // short-circuits.
        if (!mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()) {
            Log.d("BoomGoggles", "failed to create directory");
        }else{
            try{
                mediaFile = File.createTempFile(JPEG_FILE_PREFIX, JPEG_FILE_SUFFIX,
                        mediaStorageDir);
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return mediaFile;
    }
    
    private CrackDialogFragment mCrackFragment  = null;
    
	private ImageButton mCurrentToolButton = null;
	private ImageButton mSelectToolButton = null;

	public DrawingViewEventHandler mDrawingViewHandler = null;

    /**
     * The same name is used for the bundled asset and for its copy in private storage.
     */
    private final String kPredefined = "predefined.library";

    /**
     * Set when Dropbox authentication is launched. onResume uses it to finish the handshake when
     * the user comes back, and uploadToDropbox clears it.
     */
    private boolean mIsAuthenticatingDropbox = false;
    
	/**
	 * Saves the project before leaving. The library is hidden and the spinner shown on the UI
	 * thread, the save and view reset run on the GL thread, and back on the UI thread the spinner
	 * hides, the dashboard starts and the thumbnail cache is dropped.
	 */
	void showDashboard(){
		if(mLibraryFrame.getVisibility() == View.VISIBLE){
			hideLibrary();
		}
		showHourglass(R.string.savingProject);
		mMainGLView.queueEvent(new Runnable(){
			public void run(){
				mProject.save(true);	
				mDrawingViewHandler.resetView();
				mMainGLView.post(new Runnable(){
					public void run(){
						hideHourglass();
						Intent mainIntent = new Intent(AnimationishActivity.this, DashboardActivity.class);  		      
						AnimationishActivity.this.startActivityForResult(mainIntent,DASHBOARD_RESULT);
		      
	
						TimelineCellView.clearCache();
					}
				});
			}
		});	
				
	}

	/**
	 * The undo runs on the GL thread while holding the GL view's synchronization object.
	 * Afterwards the UI thread drops all cached thumbnails and notifies the timeline adapter,
	 * since any frame may have changed.
	 */
	void performUndo (){
		// make sure the library isn't blocking the screen.
		hideLibraryIfVisible();
		
		mMainGLView.queueEvent(new Runnable(){
			public void run(){
			
				synchronized(mMainGLView.synchronizedObject()){
					AnimationishActivity.mCommandManager.undoLastOperation();
				}
				mMainGLView.post(new Runnable(){
					public void run(){
						TimelineCellView.clearCache();
						mTimeline.mAdapter.notifyDataSetChanged();
						mMainGLView.requestRender();
						}
				});				
			}
		});
	
	}

	
    
	/**
	 * Last tool other than select. While select is active, updateToolButtons uses it to choose the
	 * tool button's icon.
	 */
	public PFT_ToolManager.ToolId mPreviousTool = ToolId.BRUSH;
	public View mSelectToolButtonGroup = null;
	/**
	 * Six slots, one for each k*Operation index from 0 to 5.
	 */
	public View[] mSelectionOperationButtons = new View[6];

	// Indices into mSelectionOperationButtons and tool token ids
	public static final int kCopyOperation = 0;
	public static final int kDeleteOperation = 1;
	public static final int kRaiseOperation = 2;
	public static final int kLowerOperation = 3;
	public static final int kGroupOperation = 4;
	public static final int kUngroupOperation = 5;
	
	/**
	 * The operation buttons appear only when every condition holds: there is a selection vector,
	 * playback is off, no pointer is down, the selection is valid and the select tool is active.
	 * In every other case they are GONE.
	 */
	void updateSelectionBox(float[] vector, boolean selectionValid){
		ToolId toolid = mToolManager.currentTool();
		
		if(vector!=null && !isPlaybackOn && 
				mDrawingViewHandler.numDown() == 0 
				&& selectionValid
				&& (toolid==ToolId.SELECT)){
			mSelectToolButtonGroup.setVisibility(View.VISIBLE);
		}else{
			mSelectToolButtonGroup.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Swaps the button icons to show which tool is active. With select active, the select button
	 * glows and the tool button shows the remembered tool in its normal state. For example, going
	 * from BRUSH to SELECT gives the select glow and the plain brush on the tool button.
	 */
	void updateToolButtons(){
		final ToolId toolId = mToolManager.currentTool();
		if(toolId == ToolId.SELECT){
			//
			// Flip buttons;
			//
			
			mSelectToolButton.setImageResource(R.drawable.selecttool_glow);

			if(mPreviousTool == ToolId.BRUSH){
				mCurrentToolButton.setBackgroundResource(R.drawable.brushtool);
				mCurrentToolButton.setImageResource(R.drawable.brushtool_selector);
			}else if(mPreviousTool == ToolId.ERASER){
				mCurrentToolButton.setBackgroundResource(R.drawable.eraser);
				mCurrentToolButton.setImageResource(R.drawable.eraser_selector);
			}else if(mPreviousTool == ToolId.PAINT){
				mCurrentToolButton.setBackgroundResource(R.drawable.paintbucket);				
				mCurrentToolButton.setImageResource(R.drawable.paintbucket_selector);
			}else if(mPreviousTool == ToolId.TEXT){
				mCurrentToolButton.setBackgroundResource(R.drawable.texttool_selector);				
				mCurrentToolButton.setImageResource(R.drawable.texttool_selector);
			
								
			}					
		}else if(toolId == ToolId.BRUSH ){
			mCurrentToolButton.setBackgroundResource(R.drawable.brushtool_glow);			
			mCurrentToolButton.setImageResource(R.drawable.brushtool_glow);
			mSelectToolButton.setBackgroundResource(R.drawable.selecttool_selector_main);			
			mSelectToolButton.setImageResource(R.drawable.selecttool_selector_main);
		}else if(toolId == ToolId.ERASER ){
			mSelectToolButton.setBackgroundResource(R.drawable.selecttool_selector_main);			
			mCurrentToolButton.setBackgroundResource(R.drawable.eraser_glow);
			mCurrentToolButton.setImageResource(R.drawable.eraser_glow);
			mSelectToolButton.setImageResource(R.drawable.selecttool_selector_main);
		}else if(toolId == ToolId.PAINT ){
			//paint
			mSelectToolButton.setBackgroundResource(R.drawable.selecttool_selector_main);			
			
			mCurrentToolButton.setBackgroundResource(R.drawable.paintbucket_glow);				
			mCurrentToolButton.setImageResource(R.drawable.paintbucket_glow);
			mSelectToolButton.setImageResource(R.drawable.selecttool_selector_main);
		}else if(toolId == ToolId.TEXT ){			
			mSelectToolButton.setBackgroundResource(R.drawable.selecttool_selector_main);			
			mCurrentToolButton.setBackgroundResource(R.drawable.texttool_glow);
			mCurrentToolButton.setImageResource(R.drawable.texttool);
		}
		// SELECT is never recorded, so mPreviousTool always names a drawing tool.
		if(toolId != ToolId.SELECT)				
			mPreviousTool = toolId;
	}
	/**
	 * Called when the toolbox closes, so the buttons reflect whatever tool was chosen there.
	 */
	@Override
	public void onToolboxDone() {
		this.updateToolButtons();
	}
	/**
	 * Tool to return to when the tool button is tapped while select is active. It is written only
	 * by the select button, so it can differ from mPreviousTool.
	 */
	ToolId mOthertoolId = ToolId.BRUSH;
	/**
	 * The toggle's new checked state becomes ON or OFF in the tool manager, and then a render
	 * shows or hides the onion skin.
	 */
	void updateOnionSkin(ToggleButton b){

		if(b.isChecked()){
			mToolManager.setOnionSkinState(OnionSkinState.ON);
		}else{
			mToolManager.setOnionSkinState(OnionSkinState.OFF);
		}
		mMainGLView.requestRender();
	}
    /**
     * Nothing happens when no output file could be created. The file is made writable for
     * everyone, since the second argument false drops the owner-only restriction, so the separate
     * camera app can write into it.
     */
    void takePicture() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	File f = getOutputMediaFile();
    	if(f!=null){
            f.setWritable(true, false);
            fileUri = Uri.fromFile(f); 
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); 
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    	}
    	
    }
    /**
     * Dispatches on the request code: camera capture, dashboard return, browser return, the
     * Facebook login code, or else super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
    		TimelineCellView.clearCache();
	        if(resultCode == Activity.RESULT_OK){
        		showHourglass(R.string.empty);
                Log.i("Camera", "PICTURE OK: "+ fileUri.getEncodedPath());
                String path = fileUri.getEncodedPath();
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		        bmOptions.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(path,bmOptions);
		        int photoW = bmOptions.outWidth;
		        int photoH = bmOptions.outHeight;
		        // The size limit is clamped to between 320 and 2000, and the scale uses the
		        // shorter side. For example, a 3264x2448 photo with a limit of 800 gives scale =
		        // 2448/800 + 1 = 4, which decodes to 816x612.
		        int max = (int)getResources().getDimension(R.dimen.maxCameraImageSize);
		        if(max < 320)max=320;
		        if(max> 2000)max=2000;
		        int scale = (photoW)/max + 1;
		        if(photoH < photoW)
		        	scale = (photoH)/max +1; 
		        Log.i("TOOL","Max: " + max + "Size: "+ photoW + "x" + photoH +  "scale: "+ scale + " new size: "+ (photoW/scale) + "x" + (photoH/scale)); 
                bmOptions.inJustDecodeBounds = false;
		        bmOptions.inSampleSize =scale;
		        bmOptions.inPurgeable = true;
		        final Bitmap bitmap = BitmapFactory.decodeFile(path,bmOptions);
		        
                if(bitmap != null){
                	// Pixels are copied into an int array on the UI thread, so the GL job only
                	// needs px and the bitmap's size. The photo file is deleted once it has been
                	// read.
                	int numpx = bitmap.getWidth()*bitmap.getHeight();
                	final int[] px = new int[numpx];
                	bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                	//delete the file we won't need it anymore
                	File c = new File (path);
                	c.delete();
                	hideHourglass();
	                mMainGLView.queueEvent(new Runnable(){
	                	public void run(){
	                        // The pixel array is set as the current panel's background on the
	                        // native project; the UI thread then refreshes the thumbnails and the
	                        // timeline.
	                        mProject.mProject.setProjectPanelBackgroundImagePixels(bitmap.getWidth(), bitmap.getHeight(), px);	
	                        mMainGLView.post(new Runnable(){
	    	                	public void run(){
	    	                		TimelineCellView.clearCache();
	    	                        mMainGLView.requestRender();
	    	                        mTimeline.mAdapter.notifyDataSetChanged();
	    	                	}
	    	                });
	                	}
	                });
                }else{                	
                	hideHourglass();
                }                
	        }else if(resultCode == Activity.RESULT_CANCELED){
	            Log.i("Camera", "PICTURE CANCEL");
	            // User cancelled the image capture                
	        }else{
	            // Image capture failed
	            Log.i("Camera", "PROBLEM");
	        }
        }else if (requestCode == DASHBOARD_RESULT){   
            //code that should be run after dashboard exits
            ThemeSwitcher.applyCurrentThemeTo(this);
    		// The dashboard may have changed the theme or the project, so cached timeline
    		// thumbnails are dropped.
    		TimelineCellView.clearCache();
        } else if(requestCode==VISIT_URL) {
        	
        }
        // Facebook Login function
        else if(requestCode == 64206)
        {
        	// Results for this request code are handed to the active Facebook Session so it can
        	// complete its login flow.
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }else{
        	super.onActivityResult(requestCode, resultCode, data);
        }
   }
    
	/**
	 * Restarts the tokens and refreshes the locked icons, then loads any project file passed as
	 * the intent's data URI. The data is cleared afterwards so a later onStart does not load the
	 * same file again.
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    mTokens.onStart();
	    reflectLicensing();
	    Intent intent = getIntent();
	    if(intent !=null){
	    	Uri data = intent.getData();
		    if(data!=null){
		    	String proj = data.getPath();
		    	Log.i("TOOL","loading: "+ proj);
		    	loadArgumentProject(proj);
		    	intent.setData(null);
		    }
	    }
	    AnalyticsManager.trackActivityStart(this);
	}
	/**
	 * Saves the project before super.onStop and before the tokens and analytics stop.
	 */
	@Override
	public void onStop() {
	    mProject.save(false);
	    super.onStop();
	    mTokens.onStop();
	    AnalyticsManager.trackActivityStop(this);
	}
	/**
	 * Closes any active Facebook session and clears its token before the activity is torn down.
	 */
	@Override
    public void onDestroy(){
		// Facebook closing session on destroy function
		if (Session.getActiveSession() != null) {
			Log.i("Facebook", "Closing facebook session...");
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		super.onDestroy();
		mTokens.onDestroy();	    
    	
	}
    /**
     * The GL surface must be paused alongside the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMainGLView.onPause();
    }

    /**
     * Keeps the camera output URI across recreation; onCreate reads it back under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Resumes the GL view. If a Dropbox login was started, it then either finishes authentication
     * and stores the new keys, or forgets the API and the saved key. The upload is posted rather
     * than called directly, so it starts after onResume returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMainGLView.onResume();
        
        if(mDBApi !=null && mIsAuthenticatingDropbox)
    	{
        	if (mDBApi.getSession().authenticationSuccessful()) {
    	        try {
    	            // MANDATORY call to complete auth.
    	            // Sets the access token on the session
    	            mDBApi.getSession().finishAuthentication();

    	            AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();

    	            // save the OAuth credentials somewhere so you can
    	            // just call mDBApi.getSession().setAccessTokenPair(storedAuth))
    	            // the next time the user authenticates
    	            mProject.storeDropboxKeys(tokens.key,tokens.secret);
    	            mMainGLView.post(new Runnable(){ public void run(){uploadToDropbox();}});
    	        } catch (IllegalStateException e) {
    	            Log.i("DbAuthLog", "Error authenticating", e);
    	        }
	        }else{
	        	// A failed or abandoned login drops the API and the stored key, so the next
	        	// publishDropBox starts authentication again.
	        	mDBApi = null;
	        	mProject.DropBoxKey=null;
	        	mProject.savePreferences();
	        }
    	}
    }
    
	  /**
	   * Builds the token pair from the keys saved on the project; publishDropBox only calls this
	   * after checking that both are non-null.
	   */
	  AccessTokenPair getDropboxAccessToken(){
	    return new AccessTokenPair(mProject.DropBoxKey, mProject.DropBoxSecret);
	  }
	
	//
	// Panel methods
	//
	public void setCurrentPanel(final int index){
		mProject.mProject.setCurrentPanel(index);
		mMainGLView.requestRender();
	
	}
	
	
	
	
	/**
	 * Loads a demo copied by copyDemoProjects from the private files directory. Once the GL thread
	 * finishes, the timeline is rebuilt and the first cell selected.
	 */
	public void loadDemoProject(final String proj){
        mMainGLView.queueEvent(new Runnable(){
                    public void run(){
                    	File dir = AnimationishActivity.this.getFilesDir();
                    	File f = new File(dir,proj);
                        mProject.loadDemo(f.getAbsolutePath());
                        mMainGLView.post(new Runnable(){
    	                	public void run(){
                                AnimationishActivity.this.mTimeline.reset();
    	                        AnimationishActivity.this.mTimeline.selectCell(0);
    	                	}
    	                });
                    }
                });
	}
	/**
	 * Loads an arbitrary path through the same loadDemo call. Unlike loadDemoProject, it also
	 * drops cached thumbnails.
	 */
	public void loadArgumentProject(final String proj){
        mMainGLView.queueEvent(new Runnable(){
                    public void run(){
                        mProject.loadDemo(new File(proj).getAbsolutePath());
                        mMainGLView.post(new Runnable(){
    	                	public void run(){
    	                		AnimationishActivity.this.mTimeline.reset();
    	                        AnimationishActivity.this.mTimeline.selectCell(0);
    	                        TimelineCellView.clearCache();
    	                	}
    	                });
                    }
                });
	}
	/**
	 * Replaces the project on the GL thread, then resets the timeline to its first cell.
	 */
	public void newProject(){
		mMainGLView.queueEvent(new Runnable(){
            public void run(){
            	mProject.newProject();                        
            	mMainGLView.post(new Runnable(){
                	public void run(){
                        AnimationishActivity.this.mTimeline.reset();
                        AnimationishActivity.this.mTimeline.selectCell(0);
                	}
                });
            }
        });
	}
	/**
	 * Null means no Dropbox session is in use. The API is created lazily and set back to null
	 * after unlinking or a failed upload.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;   
	/**
	 * Creates an API only so that there is a session to unlink. It then clears the stored key and
	 * persists the preferences.
	 */
	public void unlinkDropBox(){
				
		if(mDBApi == null){
			mDBApi = createDropBoxAPI();
		}
		mDBApi.getSession().unlink();
		
		mProject.DropBoxKey=null;
    	mDBApi = null;
    	mProject.savePreferences();
	}
	
	/**
	 * Exports the animation to a file, then uploads it from the completion callback. For example,
	 * a project file named walk.bogo is uploaded as walk.mp4. Dropbox errors clear the stored keys
	 * and drop the API so the next publish authenticates again. The exported file is deleted only
	 * when it was opened for reading.
	 */
	public void uploadToDropbox()
	{
		  Log.i("Dropbox","publishing");
		  mIsAuthenticatingDropbox = false;
		  publishWithCallback(new OnExportDone(){
			public void onDone(File path){
    	            FileInputStream inputStream = null;	            
    	            try {
    	                inputStream = new FileInputStream(path);
    	                File upfile = new File(mProject.mProject.projectFilename());
    	                String fname = upfile.getName();
    	                String dbfname = fname.replace(".bogo","")+ ".mp4";
    	                DropboxAPI.Entry response = mDBApi.putFile(dbfname,inputStream,path.length(),null, null);
    	                Log.i("DbExampleLog", "The uploaded file's rev is: " + response.rev);
    	            } catch (DropboxUnlinkedException e) {
    	                // User has unlinked; forget the stored keys.
    	                Log.e("DbExampleLog", "User has unlinked.");
    	                mProject.storeDropboxKeys(null,null);
    	                mDBApi=null;
    	            } catch (DropboxException e) {
    	                Log.e("DbExampleLog", "Something went wrong while uploading.");
    	                mProject.storeDropboxKeys(null,null);
    	                mDBApi=null;
    	            } catch (FileNotFoundException e) {
    	                Log.e("DbExampleLog", "File not found.");
    	            } finally {
    	                if (inputStream != null) {
    	                    try {
    	                        inputStream.close();
    	                        path.delete();
    	                    } catch (IOException e) {}
    	                }
    	        }
			}
		});		
	}
	/**
	 * Each call builds a new session, scoped to the app's own folder by ACCESS_TYPE.
	 */
	public DropboxAPI<AndroidAuthSession> createDropBoxAPI(){
		AppKeyPair appKeys = new AppKeyPair(getDropBoxAppKey(), getDropBoxAppSecret());
		AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		return new DropboxAPI<AndroidAuthSession>(session);		
	}
	private static final AccessType ACCESS_TYPE = AccessType.APP_FOLDER  ;
	/**
	 * Aborts with a toast when neither the Dropbox app nor a browser can be launched. Otherwise it
	 * reuses an existing API, restores saved keys, or starts authentication, which completes in
	 * onResume. If the restored keys still authenticate, the upload starts right away.
	 */
	public void publishDropBox(){
	    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(DROPBOX_PACKAGE_NAME);
        if(!checkIfValidIntent(launchIntent)){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dropbox.com"));
            if(!checkIfValidIntent(browserIntent)){
                Log.i("Dropbox","Aborting export. Dropbox app is not installed and cannot use the browser.");
                displayStatusToast(false, null, getResources().getString(R.string.cannotLaunchIntent));
                return;
            }
        }
		if(mDBApi==null){
			Log.i("Dropbox","creating api");
			mDBApi = createDropBoxAPI();
			Log.i("TOOL","Start");
			if(mProject.DropBoxKey != null && mProject.DropBoxSecret!=null){

				AccessTokenPair access = this.getDropboxAccessToken();
			    mDBApi.getSession().setAccessTokenPair(access);
			    if(mDBApi.getSession().authenticationSuccessful()){
			    	Log.i("Dropbox","auth success");
			    	uploadToDropbox();
			    }else{
			    	Log.i("Dropbox","restart auth");
			    	mIsAuthenticatingDropbox = true;
			    	mDBApi.getSession().startAuthentication(AnimationishActivity.sActivity);
			    }
			}else{
		    	Log.i("Dropbox","authenticate");
				mIsAuthenticatingDropbox = true;
				mDBApi.getSession().startAuthentication(AnimationishActivity.sActivity);
			}

		}else{
			uploadToDropbox();
		}		
	}
	
	/**
	 * Always returns true.
	 */
	public boolean isValidSession(){
	    return true;
    }
	
	/**
	 * Loads the project after a 100 ms delay, posted to the GL view's UI-thread queue.
	 */
	public void delayedLoadProject(final String filename){
	    mMainGLView.postDelayed(new Runnable(){
	        public void run(){
	            loadProject(filename);
	        }
	    },100);
	}
	/**
	 * Marks the next render as the first one, then loads on the GL thread behind the spinner and
	 * resets the timeline to cell 0 afterwards.
	 */
	public void loadProject(final String filename){
	    GLRenderer.sFirstRender = true;
	    showHourglass(R.string.loadingProject);
	    mMainGLView.queueEvent(new Runnable(){
	        public void run(){
	            mProject.loadProject(filename);
	            mMainGLView.post(new Runnable(){
	                public void run(){
	                    hideHourglass();
	                    AnimationishActivity.this.mTimeline.reset();
	                    AnimationishActivity.this.mTimeline.selectCell(0);
	                }
	            });
	        }
	    });
	}
	
	/**
	 * When select is active, the tool first switches to brush, so the toolbox opens on a drawing
	 * tool. The toolbox is placed next to the tool button.
	 */
	void showToolbar(){
		hideLibraryIfVisible();
		
		if(mToolManager.currentTool()==PFT_ToolManager.ToolId.SELECT){
			mToolManager.setCurrentTool(ToolId.BRUSH);
			updateToolButtons();
		}
		ImageButton toolButton = (ImageButton) findViewById(R.id.toolButton);

		Point pt = this.getPalettePosition(toolButton);
		ToolboxDialogFragment newFragment = ToolboxDialogFragment.newInstance(this);
        newFragment.show(getFragmentManager(),"toolbox",pt.x,pt.y);		
	}
	/**
	 * Measures the button with unspecified specs and returns its right edge at half its height.
	 * For example, a button at (10,300) measuring 80x60 gives (90,330).
	 */
	Point getPalettePosition(ImageButton button ){
		
		//Find the real position;
		
		int[] position = new int[2];
		button.getLocationOnScreen(position);
		button.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width  = button.getMeasuredWidth();
		int height = button.getMeasuredHeight();		
		return new Point(position[0]+width,position[1]+height/2);	
	}
	void showPalette(){
		hideLibraryIfVisible();
		ImageButton paletteButton = (ImageButton) findViewById(R.id.paletteButton);
		Point pt = this.getPalettePosition(paletteButton);
		PaletteDialogFragment newFragment = PaletteDialogFragment.newInstance(this);
		newFragment.show(getFragmentManager(),"palette",pt.x,pt.y);   
	}
	/**
	 * Returns true only when the library was visible and has now been hidden.
	 */
	boolean hideLibraryIfVisible(){
		Log.i("Library","hideLibraryIfVisible");
		boolean ret = false;
		if(mLibraryFrame.getVisibility() == View.VISIBLE){
			hideLibrary();
			ret=true;
		}
		return ret;
	}
	void hideLibrary(){
		Log.i("Library","hideLibrary");
		mLibraryFrame.setVisibility(View.INVISIBLE);			
	}
	/**
	 * On non-premium installs, the gallery is reset each time it opens, so its content reflects
	 * the current licensing.
	 */
	void showLibrary(){
		Log.i("Library","showLibrary");
		if(!FeatureTokens.isPremium()){
			LibraryGallery library = (LibraryGallery)this.findViewById(R.id.library);
			library.reset();
		}
		mLibraryFrame.setVisibility(View.VISIBLE);		
	}
	void toggleLibrary(){	
		Log.i("Library","toggleLibrary");
		if(mLibraryFrame.getVisibility() == View.VISIBLE){
			hideLibrary();
		}else{
			showLibrary();
		}
	}
	
	/**
	 * Applies the palette entry at index as the current tool color, without closing the palette.
	 */
	@Override
	public void onSelectedColor(int index) {
        mToolManager.setCurrentColor(PaletteViewGroup.mPalette.color(index));
	}
    /**
     * The palette is looked up by the "palette" tag that showPalette used and dismissed. Picking a
     * color while the eraser is active switches to the brush, so the color is actually used.
     */
    @Override
	public void onPickedColor(int index) {
    	//dismiss the old one
    	DialogFragment f = (DialogFragment)getFragmentManager().findFragmentByTag("palette");
        f.dismiss();
        
        mToolManager.setCurrentColor(PaletteViewGroup.mPalette.color(index));
        ToolId tool = mToolManager.currentTool();
        if(tool == ToolId.ERASER){
        	mToolManager.setCurrentTool(ToolId.BRUSH);
        	updateToolButtons();
        }
	}
    /**
     * Counterpart of startPlayback. It restores the three containers but leaves the selection
     * button group to updateSelectionBox.
     */
    void stopPlayback(){
    	
    	mLeftLayout.setVisibility(View.VISIBLE);
    	mRightLayout.setVisibility(View.VISIBLE);
    	mTimelineLayout.setVisibility(View.VISIBLE);

    	isPlaybackOn = false;
    }
    /**
     * Hides every control and the selection buttons, resets the view, and opens the play dialog.
     * The project then jumps to panel 0 so playback starts at the beginning.
     */
    void startPlayback(){
    	mSelectToolButtonGroup.setVisibility(View.GONE);
    	hideLibraryIfVisible();
    	//get rid of all the buttons
    	
    	mLeftLayout.setVisibility(View.INVISIBLE);
    	mRightLayout.setVisibility(View.INVISIBLE);
    	mTimelineLayout.setVisibility(View.INVISIBLE);

    	isPlaybackOn = true;
        mDrawingViewHandler.resetView();
    	PlayDialogFragment newFragment = PlayDialogFragment.newInstance();
        newFragment.show(getFragmentManager(),"play");
        PFM_Project.instance().setCurrentPanel(0);
    	mMainGLView.requestRender();

    }

    /**
     * Opens the publish dialog; the library is hidden first so it cannot cover the dialog.
     */
    void publish(){
    	hideLibraryIfVisible();
    	PublishDialogFragment newFragment = PublishDialogFragment.newInstance();
        newFragment.show(getFragmentManager(),"publish");			    	
    }
    /**
     * Exports at the width and height taken from integer resources. onDone receives the resulting
     * file.
     */
    void publishWithCallback(OnExportDone onDone){
        ExportProgressFragment nf = ExportProgressFragment.newInstance(this,onDone);
        nf.show(getFragmentManager(),"progress");			    	
        nf.start(getResources().getInteger(R.integer.exportWidth),
                 getResources().getInteger(R.integer.exportHeight));
    }
    /**
     * Same flow, but sized by the library-specific export dimensions.
     */
    void publishToVideoGalleryWithCallback(OnExportDone onDone){
        ExportVideoGalleryProgressFragment nf = ExportVideoGalleryProgressFragment.newInstance(this,onDone);
        nf.show(getFragmentManager(),"progress");			    	
        nf.start(getResources().getInteger(R.integer.exportWidthLibrary),
                 getResources().getInteger(R.integer.exportHeightLibrary));
    }
    /**
     * The picture export takes no size; start runs with the fragment's own settings.
     */
    void publishToPictureGalleryWithCallback(OnExportDone onDone){
        ExportPictureGalleryProgressFragment nf = ExportPictureGalleryProgressFragment.newInstance(this,onDone);
        nf.show(getFragmentManager(),"progress");                
        nf.start();
    }

	void visitGalbeto() {
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.productPageURL)));
	    startActivityForResult(browserIntent, VISIT_URL);
	}


	
	/**
	 * Swaps the publish button for a spinning wait icon and disables it. disableExportWaitingState
	 * undoes this once handleStatusMessage runs.
	 */
	void enableExportWaitingState() {
        ImageButton exportButton = (ImageButton)sActivity.findViewById(R.id.publishButton);
        if(exportButton != null){
            exportButton.setImageResource(R.drawable.wait);
            exportButton.setBackgroundResource(R.drawable.wait);
            exportButton.setEnabled(false);
            Animation an = AnimationUtils.loadAnimation(sActivity,R.anim.working_animation);
            exportButton.startAnimation(an);
        }
    }

	void disableExportWaitingState() {
	    ImageButton exportButton = (ImageButton)sActivity.findViewById(R.id.publishButton);
	    if(exportButton != null){
	        exportButton.setImageResource(R.drawable.publish_selector);
	        exportButton.setBackgroundResource(R.drawable.publish);
	        exportButton.setEnabled(true);
	        exportButton.clearAnimation();
	    }
	}
	
    /**
     * Does nothing on premium installs. Otherwise it hides the buy button once premium is owned
     * and refreshes the library if it is open. Each token-gated operation shows a locked icon when
     * tools are not unlocked and no token is left for it. Delete is never locked, and the camera
     * icon follows hasCamera.
     */
    public void reflectLicensing(){
		if(!FeatureTokens.isPremium()){
    		View buyPremium = this.findViewById(R.id.buyPremiumButton);
    		if(FeatureTokens.hasPremium()){
				buyPremium.setVisibility(View.INVISIBLE);				
    		}
    		LibraryGallery library = (LibraryGallery)this.findViewById(R.id.library);
    		
    		if(mLibraryFrame.getVisibility() == View.VISIBLE){
    			library.reset();
    		}
	        if(!FeatureTokens.hasTools() && !mTokens.isToolTokenStillAvailable(kRaiseOperation)){
	            ((ImageButton)mSelectionOperationButtons[kRaiseOperation]).setImageResource(R.drawable.raise_selector_locked);
	        }else{
	        	((ImageButton)mSelectionOperationButtons[kRaiseOperation]).setImageResource(R.drawable.raise_selector);
	        }
	        if(!FeatureTokens.hasTools() && !mTokens.isToolTokenStillAvailable(kLowerOperation)){
	        	((ImageButton)mSelectionOperationButtons[kLowerOperation]).setImageResource(R.drawable.lower_selector_locked);
	        }else{
	        	((ImageButton)mSelectionOperationButtons[kLowerOperation]).setImageResource(R.drawable.lower_selector);
	        }
	        if(!FeatureTokens.hasTools() && !mTokens.isToolTokenStillAvailable(kGroupOperation)){
	        	((ImageButton)mSelectionOperationButtons[kGroupOperation]).setImageResource(R.drawable.group_selector_locked);
	        }else{
	        	((ImageButton)mSelectionOperationButtons[kGroupOperation]).setImageResource(R.drawable.group_selector);
	        }
	        if(!FeatureTokens.hasTools() && !mTokens.isToolTokenStillAvailable(kUngroupOperation)){
	        	((ImageButton)mSelectionOperationButtons[kUngroupOperation]).setImageResource(R.drawable.ungroup_selector_locked);
	        }else{
	        	((ImageButton)mSelectionOperationButtons[kUngroupOperation]).setImageResource(R.drawable.ungroup_selector);
	        }

	        if(!FeatureTokens.hasTools() && !mTokens.isToolTokenStillAvailable(kCopyOperation)){
	            ((ImageButton)mSelectionOperationButtons[kCopyOperation]).setImageResource(R.drawable.copy_selector_locked);
	        }else{
	        	((ImageButton)mSelectionOperationButtons[kCopyOperation]).setImageResource(R.drawable.copy_selector);
	        }
	        
       	ImageButton cameraButton = (ImageButton) findViewById(R.id.cameraButton);
			if(!FeatureTokens.hasCamera()){
				cameraButton.setImageResource(R.drawable.camera_selector_locked);
			}else{
				cameraButton.setImageResource(R.drawable.camera_selector);
			}
		}
		
		
	}

	/**
	 * Shows the launch-premium prompt only when the resource flag allows it, a premium app is
	 * installed, and this install is not premium itself.
	 */
	public void displayPremiumInstalledDialog(){
		boolean displayPremiumDialog = false;
		// showPremiumInstalledDialog decides whether the dialog may be shown at all:
		// true means we display the dialog and false means we hide it.
		if(sActivity.getResources().getBoolean(R.bool.showPremiumInstalledDialog)){
    		if(mTokens.isPremiumInstalled() && !FeatureTokens.isPremium()){
    			// Display launchPremiumDialog only if a premium app is installed and this one isn't premium
    			displayPremiumDialog = true;  
    		}
    	}
		//
    	// Set up the launch Premium Dialog
    	//
		if(displayPremiumDialog){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	    // Get dialog's layout
    	    // Adding the relative layout into the builder to make the launch dialog work better with animation.
    		RelativeLayout relativeView = new RelativeLayout(sActivity.getApplicationContext());
    	    builder.setView(relativeView);

    	    // Apply the custom layout to the dialog
    	    final AlertDialog premiumDialog = builder.create();
    	    // The prompt's layout is inflated into the RelativeLayout already set as the dialog's
    	    // view.
    	    View dialogLayout = premiumDialog.getLayoutInflater().inflate(R.layout.premiumlaunch, relativeView);

    	    // Set up Launch button
    	    ImageButton launchButton = (ImageButton) dialogLayout.findViewById(R.id.premiumLaunchLogo);
    		// Create and show Animation for the move of the boom used to animate the launch button
    		final Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.delete_panel_animation);
	    	// The launch logo is animated from the moment the dialog is built.
	    	launchButton.startAnimation(logoAnimation);
    		
	    	launchButton.setOnClickListener(new View.OnClickListener(){
	    		@Override
	    		public void onClick(View v){
	    			launchPremiumApp();
	    		}
	    	});

    	    // Set up cancel button
    	    Button cancelButton = (Button) dialogLayout.findViewById(R.id.premiumCancelButton);
    	    cancelButton.setOnClickListener(new View.OnClickListener(){
    	    	public void onClick(View v){
    	    		premiumDialog.cancel();
    	    	}
    	    });
			
			builder.setCancelable(true);
	        premiumDialog.show();
	        
    	}
	}
	
	/**
	 * Each name in the validPremiumApp array is prefixed to form a package name. The first one
	 * that has a launch intent is started and the loop stops, and when none is installed nothing
	 * happens.
	 */
	public void launchPremiumApp(){	
		String validPremiumApps[] = getResources().getStringArray(R.array.validPremiumApp);

		PackageManager packageManager = getPackageManager();
		
		for(String currentPremiumApp : validPremiumApps){
			// Build the intent to launch the premium app
			Intent launchIntent = packageManager.getLaunchIntentForPackage("galbeto."+currentPremiumApp);
	        
			// Make sure the intent is valid
			if (launchIntent != null){
	        	// Send tracker to analytics
				AnalyticsManager.trackUpsellApp(this);

				// Make sure the intent as a category
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				startActivity(launchIntent);
				break;
	        }	
		}
	}
	
	/**
	 * Builds a toast from a success flag, an optional icon and an optional message; a null icon or
	 * message is simply not set.
	 */
	public static void displayStatusToast(boolean successStatus, Integer iconID, String errorToastMessage){
	    // Prepare the status toast
	    StatusToast resultToast = new StatusToast(sActivity.getApplicationContext());

	    // Set the status of the message
	    resultToast.setExportStatus(successStatus);
	    
	    // Set logo ID (it could be unknow (null)
	    if(iconID != null) resultToast.setExportLogo(iconID);
	    
	    // Set the message
	    if(errorToastMessage != null) resultToast.setErrorMessage(errorToastMessage);
	    
	    // Display the toast
	    resultToast.show();
    }

    /**
     * Takes a Message from the shared pool and stores the three values under the keys that
     * handleStatusMessage reads back.
     */
    public static Message createStatusMessage(boolean exportStatus, int exportIconID, String errorMessage){
        Message resultMessage = Message.obtain();
        resultMessage.what = kExportStatusMessageCode;
        Bundle messageData = new Bundle();
        messageData.putBoolean("exportStatus", exportStatus);
        messageData.putInt("exportIconID", exportIconID);
        messageData.putString("errorMessage", errorMessage);
        resultMessage.setData(messageData);
        return resultMessage;
    }

    /**
     * Returns true only for messages tagged with kExportStatusMessageCode, which it turns into a
     * toast while restoring the publish button. Any other message returns false so the caller can
     * handle it.
     */
    public static boolean handleStatusMessage(Message msg){
        boolean result = false;
        if(msg.what == kExportStatusMessageCode){
            Bundle messageData = msg.getData();
            displayStatusToast(messageData.getBoolean("exportStatus"), messageData.getInt("exportIconID"), messageData.getString("errorMessage"));
            sActivity.disableExportWaitingState();
            result = true;
        }
        return result;
    }

    /**
     * Every launch from this activity goes through the resolve check. An intent with no matching
     * activity produces a toast instead of an ActivityNotFoundException.
     */
    @Override
    public void startActivity(Intent intent){
        if(checkIfValidIntent(intent)){
            super.startActivity(intent);
        }else{
            displayStatusToast(false, null, getResources().getString(R.string.cannotLaunchIntent));
        }
    }

    /**
     * Same check for result launches, which covers the camera, the dashboard and the browser.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode){
        if(checkIfValidIntent(intent)){
            super.startActivityForResult(intent, requestCode);
        }else{
            displayStatusToast(false, null, getResources().getString(R.string.cannotLaunchIntent));
        }
    }

    /**
     * Valid means the intent is non-null and the package manager resolves an activity for it.
     */
    private boolean checkIfValidIntent(Intent intent){
        return (intent != null && intent.resolveActivity(getPackageManager()) != null);
    }
}
