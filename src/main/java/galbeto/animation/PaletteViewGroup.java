package galbeto.animation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFC_Palette;
import galbeto.animation.nativeCore.PFC_RGBA;

/**
 * Grid of color pots. The highlight follows the finger, and a pot is picked on release or after
 * 125 ms without a new down or move event.
 */
public class PaletteViewGroup extends ViewGroup
{
	public static int POT_SIZE = 35;
	/**
	 * Static, so every constructor replaces the timer that all instances share.
	 */
	private static Timer mColorSelectionTimer = null;

	// static because initialization gets done only once
	public static boolean sCallInit = false;

	// ref
	public static PFC_Palette mPalette = null;

	Context mContext;
	public PaletteViewItem mCurrentItem = null;
	private TimerTask mColorSelectionTask = null;

	PaletteViewItem[] mItems = null;

	public PaletteDialogResponder mResponder = null;
	public Dialog mDialog = null;

	static {
		// Runs on class load, so AnimationishActivity.sActivity must already be set.
		POT_SIZE = AnimationishActivity.sActivity.getResources().getDimensionPixelSize(R.dimen.potSize);
		
		// hold a static reference to the palette for reinitialization of default palettes
		mPalette = null;
	}

	public PaletteViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mCurrentItem = null;

		// timer used for long-tap; the previous view's timer thread is ended
		if (mColorSelectionTimer != null)
			mColorSelectionTimer.cancel();
		mColorSelectionTimer = new Timer();

		// setup the color selection task
		setupColorSelectionTask();

		// if this paletteview is created afresh (i.e. with a new palette format),
		// then init the palette items now, so they know how to paint themselves
		if (sCallInit)
		{
			// Items are built only when sCallInit is set. Otherwise mItems stays null and onLayout
			// places nothing.
			initView();
		}

	}

	private void setupColorSelectionTask()
	{
		mColorSelectionTask = new TimerTask()
		{
			@Override
			public void run()
			{
				AnimationishActivity.sActivity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						dismissPaletteDialog();
					}
				});
			}
		};
	}

	private void dismissPaletteDialog()
	{
		// Does nothing if the finger never rested on a pot.
		if (mCurrentItem != null)
		{ // make sure to select the over item upon "taping"
			// The dialog is hidden, not dismissed.
			mDialog.hide();
			mResponder.onPickedColor(mCurrentItem.mIndex);
		}
	}

	boolean eventInsideItem(MotionEvent event, PaletteViewItem child)
	{
		android.graphics.Rect viewRect = new android.graphics.Rect();
		int[] pos = new int[2];
		child.getLocationOnScreen(pos);
		int left = pos[0], right = pos[0] + child.getWidth(), top = pos[1], bottom = pos[1] + child.getHeight();
		viewRect.set(left, top, right, bottom);
		// Raw coordinates and getLocationOnScreen are both in screen space, so the dialog window
		// offset does not affect the test.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		return (viewRect.contains(x, y));
	}

	// this method implements the selection of the item underlying the event
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int childCount = getChildCount();
		// over
		Log.i("TOOL", "event x, y: " + event.getRawX() + ", " + event.getRawY());
		for (int i = 0; i < childCount; i++)
		{
			PaletteViewItem child = (PaletteViewItem) getChildAt(i);
			if (eventInsideItem(event, child))
			{
				Log.i("TOOL", "OVER: " + child.mIndex);
				// update selection
				if (child != mCurrentItem)
				{
					if (mCurrentItem != null)
					{
						mCurrentItem.setSelectedState(false);
					}

					mCurrentItem = child;
					mCurrentItem.setSelectedState(true);
					// notify responder about updated selection
					mResponder.onSelectedColor(mCurrentItem.mIndex);
					playSoundEffect(android.view.SoundEffectConstants.CLICK);
				}
				break;
			}
		}

		// select or trigger timeout
		int eventAction = event.getAction();
		// A cancelled TimerTask cannot be scheduled again, so a new task is created before each
		// schedule call.
		mColorSelectionTask.cancel(); // reset the timer informing the activity about the selection event
		if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_MOVE)
		{
			setupColorSelectionTask();
			// The pick fires only if no further down or move event arrives within 125 ms.
			mColorSelectionTimer.schedule(mColorSelectionTask, 125); // 125 ms to go, then vanishes...
		}
		else if (eventAction == MotionEvent.ACTION_UP)
		{
			dismissPaletteDialog();
		}

		// make sure no-one else catches it...
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mItems != null)
		{

			// always remove the views that have been laid out before
			removeAllViewsInLayout();
			// Children are removed and re-added on every pass, so child order always matches
			// mItems and the palette indices.
			int i;
			for (i = 0; i < mItems.length; i++)
				addAndMeasureChild(mItems[i], i);

			int pot_width = POT_SIZE; // width of each pot
			int pot_height = POT_SIZE; // height of each pot
			int start_x = 0, start_y = 0;

			// the layout rules
			int maxItems = getChildCount();
			// this number is used to set the fill pattern (hard-coded!!)
			// (note this changes with the palette in use...)
			int itemsPerColumn = maxItems / 12; // how many items before you wrap

			// Expects at least 12 items so that itemsPerColumn is non-zero. For example, 48 items give
			// itemsPerColumn 4: columns of 4 pots, 12 columns across.
			int i_item = 0;
			for (i_item = 0; i_item < getChildCount(); i_item++)
			{
				// if it's time to change, wrap!
				if (i_item != 0 && (i_item % itemsPerColumn == 0))
				{
					// Each wrap starts a new column one pot to the right, back at the top.
					start_x += pot_width;
					start_y = 0;
				}

				View child = getChildAt(i_item);
				child.layout(start_x, start_y, start_x + pot_width, start_y + pot_height);
				start_y += pot_height;
			}
		}
	}

	// Utility functions to get things laid out
	private void addAndMeasureChild(View rChild, int viewPos)
	{
		LayoutParams params = rChild.getLayoutParams();
		if (params == null)
		{
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(rChild, viewPos, params, true);
		// This measurement does not size the pots: onLayout always gives them POT_SIZE by
		// POT_SIZE.
		rChild.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	// special button class which has an integer index
	public class PaletteViewItem extends ImageView
	{
		public int mIndex;
		public PFC_RGBA mRgba;

		public PaletteViewItem(Context context, int index, PFC_RGBA rgba)
		{
			super(context);
			mIndex = index;
			mRgba = rgba;
			setImageResource(ThemeSwitcher.getColoritem(false));
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// fill with the pot color, then call super to draw the image on top
			canvas.drawRGB((int) (mRgba.getR() * 255.0f), (int) (mRgba.getG() * 255.0f), (int) (mRgba.getB() * 255.0f));
			super.onDraw(canvas);
		}

		void setSelectedState(boolean active)
		{
			setImageResource(ThemeSwitcher.getColoritem(active));
		}
	}

	/* this function should only get called if sCallInit is set... i.e. when a new
	 * color palette should be used to populate this view group. Manage the
	 * current color palette using this palette to use it
	 */
	void initView()
	{
		// The palette is static and is created only once, so later views reuse it.
		if (mPalette == null)
			mPalette = new PFC_Palette();

		// set the items in the color palette
		mItems = new PaletteViewItem[mPalette.numColors()];

		// The item index equals the palette color index that the responder receives.
		for (int i = 0; i < mPalette.numColors(); i++)
		{
			PFC_RGBA rgba = new PFC_RGBA(mPalette.color(i));
			mItems[i] = new PaletteViewItem(mContext, i, rgba);
			mItems[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PaletteViewItem item = (PaletteViewItem) v;

					mDialog.hide();
					mResponder.onPickedColor(item.mIndex);
				}
			});
		}
	}
}
