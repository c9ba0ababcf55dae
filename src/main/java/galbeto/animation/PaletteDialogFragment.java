package galbeto.animation;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import galbeto.FlipBoomToshiba.R;

/**
 * Frameless palette dialog that opens next to the point passed to show(x, y) and reports taps on
 * its color pots to mResponder.
 */
public class PaletteDialogFragment extends DialogFragment
{
	/**
	 * Screen x and y in pixels, filled by show(manager, tag, x, y). They stay at 0 if the
	 * inherited two-argument show is used.
	 */
	private int[] mPalettePosition = new int[2];
	protected PaletteDialogResponder mResponder;

	/**
	 * The responder is kept in a field, not in the arguments Bundle, which stays empty.
	 */
	static PaletteDialogFragment newInstance(PaletteDialogResponder responder)
	{
		PaletteDialogFragment f = new PaletteDialogFragment();
		f.mResponder = responder;

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, 0);

	}

	// when showing the dialog, make sure the view group initializes its palette items
	@Override
	public View onCreateView(LayoutInflater infl, ViewGroup vg, Bundle savedInstanceState)
	{
		// make sure to init
		PaletteViewGroup.sCallInit = true;

		// create the view
		View view = infl.inflate(R.layout.colorpalette, vg, false);
		getDialog().setCanceledOnTouchOutside(true);

		// set background theme
		ThemeSwitcher.applyBackgroundTo(view.findViewById(R.id.colorPalette), true);

		// reposition the palette dialog
		Display display = AnimationishActivity.sActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		float offsetX = AnimationishActivity.sActivity.getResources().getDimension(R.dimen.paletteViewWidth) / 2 + AnimationishActivity.sActivity.getResources().getDimension(R.dimen.leftLayoutWidth) + 50;
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// Window x and y are offsets from the centered default position. For example, a width of
		// 1280 and an offsetX of 300 give x = -640 + 300 = -340, so the window is 340 px left of
		// center.
		params.x = -width / 2 + (int) offsetX;
		params.y = 50;
		getDialog().getWindow().setAttributes(params);

		// provide the responder to the view group
		PaletteViewGroup paletteView = (PaletteViewGroup) view.findViewById(R.id.paletteViewGroup);
		paletteView.mDialog = this.getDialog();
		paletteView.mResponder = mResponder;

		return view;
	}

	/**
	 * onStart runs after onCreateView, so getView() exists here, and this position replaces the
	 * one set in onCreateView.
	 */
	@Override
	public void onStart()
	{
		// position the palette at the requested location before showing it
		setPalettePosition();
		super.onStart();
	}

	private void setPalettePosition()
	{
		WindowManager window = (WindowManager) AnimationishActivity.sActivity.getSystemService(Context.WINDOW_SERVICE);
		Point wSize = new Point();
		window.getDefaultDisplay().getSize(wSize);

		// to acquire the width of the panel, we need to force measuring the row
		getView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int palettePanelWidth = getView().getMeasuredWidth();

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// Converts the screen point into an offset from the center, then moves the panel half its
		// width toward the center. For example, a point at 200 on a 1280 screen with a 300 px
		// panel gives -440 + 150 = -290, so the panel's left edge sits at 200.
		params.x = mPalettePosition[0] - wSize.x / 2;
		if (params.x < 0)
			params.x += palettePanelWidth / 2;
		else
			params.x -= palettePanelWidth / 2;
		params.y = mPalettePosition[1] - wSize.y / 2;
		getDialog().getWindow().setAttributes(params);
	}

	// we override show so as to set the position with the current button x,y
	public void show(FragmentManager manager, String tag, int x, int y)
	{
		// Must be stored before super.show, because onStart reads them.
		mPalettePosition[0] = x;
		mPalettePosition[1] = y;
		super.show(manager, tag);
	}

}
