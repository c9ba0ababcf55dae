/*
 * Frameless tool palette with brush, eraser and paint bucket buttons and a draw-behind toggle, all
 * acting on AnimationishActivity's shared tool manager. Callers use the four-argument show to pass
 * an anchor point. onStart then measures the content and offsets the dialog window so the palette
 * sits beside that point, on the side facing the screen centre. Picking a tool dismisses the
 * palette and calls the responder's onToolboxDone. The anchor is kept across recreation in the
 * saved state, and the responder is taken from the activity.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFT_ToolManager;

public class ToolboxDialogFragment extends DialogFragment {
	protected ToolboxDialogResponder mResponder;
	/**
	 * Anchor x and y, in the same units as the display size; written by show and saved in
	 * onSaveInstanceState.
	 */
	private int mPalettePosition[] = new int[2];
	/**
	 * The responder lives only in a field; the argument bundle carries nothing. When the system
	 * recreates the palette, the activity is the responder and the anchor comes from the saved state.
	 */
	static ToolboxDialogFragment newInstance(ToolboxDialogResponder responder) {
		ToolboxDialogFragment f = new ToolboxDialogFragment();
		f.mResponder = responder;
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME, theme = 0;
		setStyle(style, theme);
		if (savedInstanceState != null) {
			// On recreation the hosting activity must implement ToolboxDialogResponder, otherwise
			// this cast throws ClassCastException.
			mResponder = (ToolboxDialogResponder) getActivity();
			mPalettePosition = savedInstanceState.getIntArray("palettePosition");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("palettePosition", mPalettePosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/// set up buttons
		View v = inflater.inflate(R.layout.toolbar, container, false);
		this.getDialog().setCanceledOnTouchOutside(true);
		ThemeSwitcher.applyBackgroundTo(v.findViewById(R.id.toolboxLayout), true);

		Button brushButton = (Button) v.findViewById(R.id.toolbarBrushTool);
		Button eraserButton = (Button) v.findViewById(R.id.toolbarEraser);
		Button paintButton = (Button) v.findViewById(R.id.toolbarPaintBucket);

		final ImageButton drawBehind = (ImageButton) v.findViewById(R.id.toolbarDrawBehind);

		// The icon mirrors the manager's state: any state other than YES shows the unselected
		// drawable.
		if(AnimationishActivity.mToolManager.drawBehind() != PFT_ToolManager.DrawBehindState.YES )
			drawBehind.setBackgroundResource(R.drawable.drawbehind );
		else
			drawBehind.setBackgroundResource(R.drawable.drawbehind_selected);

		drawBehind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AnimationishActivity.mToolManager.drawBehind() == PFT_ToolManager.DrawBehindState.YES)
				{
					AnimationishActivity.mToolManager.setDrawBehindState (PFT_ToolManager.DrawBehindState.NO);
					drawBehind.setBackgroundResource(R.drawable.drawbehind);
				}
				else
				{
					AnimationishActivity.mToolManager.setDrawBehindState (PFT_ToolManager.DrawBehindState.YES);
					drawBehind.setBackgroundResource(R.drawable.drawbehind_selected);
				}
			}
		});
		brushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationishActivity.mToolManager.setCurrentTool(PFT_ToolManager.ToolId.BRUSH);
				hideToolbox();
				AnimationishActivity.sActivity.hideLibraryIfVisible ();
			}
		});
		eraserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationishActivity.mToolManager.setCurrentTool(PFT_ToolManager.ToolId.ERASER);
				hideToolbox();
				AnimationishActivity.sActivity.hideLibraryIfVisible ();
			}
		});
		paintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paint is granted if the feature is owned or still available; otherwise the buy
				// dialog opens. The palette closes either way.
				if(FeatureTokens.hasPaint()) {
					AnimationishActivity.mToolManager.setCurrentTool(PFT_ToolManager.ToolId.PAINT);
				} else {
					if(FeatureTokens.isPaintStillAvailable()) {
						AnimationishActivity.mToolManager.setCurrentTool(PFT_ToolManager.ToolId.PAINT);
					} else {
						AnimationishActivity.sActivity.popupBuyDialog("bg2_feature_paint");
					}
				}
				hideToolbox();
				AnimationishActivity.sActivity.hideLibraryIfVisible ();
			}
		});
		// The locked look uses the same test as the click handler, so it appears exactly when a
		// click would open the buy dialog.
		if(!FeatureTokens.hasPaint() && !FeatureTokens.isPaintStillAvailable()) {
			paintButton.setBackgroundResource(R.drawable.paintbucket_selector_locked);
		}
	    return v;
	}

	public void hideToolbox() {
		this.dismiss();
		// mResponder must be non-null here; newInstance sets it, and on recreation it is restored
		// from the activity.
		mResponder.onToolboxDone();
	}

	@Override
	public void onStart()
	{
		// Runs before super.onStart, which shows the dialog, so the window already has its offsets
		// when it appears.
		setPalettePosition();
		super.onStart();
	}

	private void setPalettePosition()
	{
		WindowManager wm = (WindowManager) AnimationishActivity.sActivity.getSystemService(Context.WINDOW_SERVICE);
	    Point screenSize = new Point();
	    wm.getDefaultDisplay().getSize(screenSize);

	    // An unconstrained measure gives the palette's natural width, used below to shift it off
	    // the anchor.
	    this.getView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    int paletteWidth = this.getView().getMeasuredWidth();

	    WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
	    // Offsets are taken from the screen centre. With a 1000-wide screen, anchor 800 and a
	    // palette 200 wide, x is 300 - 100 = 200: the palette is centred at 700, so its right edge
	    // sits at the anchor. With anchor 100, x is -400 + 100 = -300, so its left edge sits at
	    // the anchor.
	    params.x = (mPalettePosition[0] - screenSize.x / 2);
	    if (params.x < 0)
	    	params.x += paletteWidth / 2;
	    else
	    	params.x -= paletteWidth / 2;
	    // Vertically the palette is centred on the anchor, with no shift.
	    params.y = (mPalettePosition[1] - screenSize.y / 2);
	    this.getDialog().getWindow().setAttributes (params);
	}


	public void show(FragmentManager manager, String tag, int xPosition, int yPosition) {
		// Stored before super.show, so onStart can read the anchor when the dialog starts.
		mPalettePosition[0] = xPosition;
		mPalettePosition[1] = yPosition;
	    super.show(manager, tag);
	}
}
