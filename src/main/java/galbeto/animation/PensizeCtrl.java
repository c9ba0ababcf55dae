/*
 * A horizontal slider view that sets the shared tool manager's pen size. A touch maps its x
 * position to a fraction t between 0 and 1, squares it, and picks a size between minPensize() and
 * the tool manager's maximum. onDraw reverses this with a square root to place the cursor, and it
 * draws a circle that previews the current size. The touch bounds x0 and x1 are static: onDraw
 * writes them and the touch listener reads them, so until the first draw a touch uses the defaults
 * 0 and 180.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFT_ToolManager;

public class PensizeCtrl extends View
{

	private PFT_ToolManager mToolManager;
	private Bitmap mSlider = null, mCursor = null;

	private Paint mPaint = null;

	/**
	 * The tool manager's minimum is multiplied by this factor; init replaces the default with the
	 * minPensizeFactor string resource.
	 */
	public float pensizeFactor = 1.0f;

	public PensizeCtrl(Context context)
	{
		super(context);
		init(context);
	}

	public PensizeCtrl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	// size of the control
	public static int WIDTH = 180;
	public static int HEIGHT = 120;

	/**
	 * An integer resource in percent, so a value of 150 becomes 1.5; it only scales the preview
	 * circle's radius.
	 */
	private static float mScreenScaleFactor = 1.0f;
	
	private void init(Context context)
	{
		if (AnimationishActivity.sActivity != null)
		{
			WIDTH = AnimationishActivity.sActivity.getResources().getDimensionPixelSize(R.dimen.penSizeControlWidth);
			HEIGHT = AnimationishActivity.sActivity.getResources().getDimensionPixelSize(R.dimen.penSizeControlHeight);
			mScreenScaleFactor = AnimationishActivity.sActivity.getResources().getInteger(R.integer.screenScaleFactor) / 100.0f;
		}

		mToolManager = AnimationishActivity.mToolManager;
		mCursor = BitmapFactory.decodeResource(getResources(), R.drawable.slidertip);
		mSlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
		setOnTouchListener(mTouchListener);

		// set factor using the value stored in a string resource
		String factorString = AnimationishActivity.sActivity.getResources().getString(R.string.minPensizeFactor);
		// Float.parseFloat throws NumberFormatException if the resource text is not a number.
		pensizeFactor = Float.parseFloat(factorString);
		Log.i("Pensize", "Factor: " + pensizeFactor);

	}

	private static float x0 = 0;
	private static float x1 = WIDTH;

	/**
	 * All size conversions use this scaled minimum, so dragging can never go below it.
	 */
	float minPensize()
	{
		return PFT_ToolManager.minPensize() * pensizeFactor;
	}

	private OnTouchListener mTouchListener = new OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			float x = event.getX();
			// This is the fraction of the track that the finger covers; with x0 20 and x1 160, x
			// 90 gives 0.5, and values outside the track are clamped.
			float t = (x - x0) / (x1 - x0);
			if (t < 0)
				t = 0;
			if (t > 1)
				t = 1;

			// make the tip go a little slower in the beginning
			// (making the smaller sizes easier to pick)
			t *= t;

			// set the pensize
			float dt = (PFT_ToolManager.maxPensize() - minPensize());
			float pensize = minPensize() + t * dt;
			mToolManager.setPensize(pensize);

			Log.i("BoomGoggles", "PEN: " + dt + " " + t + " setting to: " + pensize);

			v.invalidate();
			return true;
		}
	};
	
	

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int w = mCursor.getWidth();
		// The track is inset by half the cursor width plus 2 px so that the cursor tip stays
		// inside the view.
		x0 = w / 2 + 2;
		x1 = WIDTH - w / 2 - 2;
		Rect bitmapRect = new Rect();
		bitmapRect.top = 0;
		bitmapRect.left = 0;
		bitmapRect.right = mSlider.getWidth();
		bitmapRect.bottom = mSlider.getHeight();

		Rect dstRect = new Rect();
		// this is to avoid slider going over cursor when too small
		dstRect.top = (95 * HEIGHT) / 100 - (3 * mCursor.getHeight()) / 4;
		dstRect.left = w / 2;
		dstRect.right = WIDTH;
		dstRect.bottom = (95 * HEIGHT) / 100;

		canvas.drawBitmap(mSlider, bitmapRect, dstRect, mPaint);

		float s = mToolManager.pensize();
		float smax = PFT_ToolManager.maxPensize();
		float smin = minPensize();
		float t = (s - smin) / (smax - smin);
		// The square root undoes the squaring in the touch listener, so a size a quarter of the
		// way up the range puts the cursor at mid-track.
		t = (float) Math.sqrt(t);
		int pos = (int) ((x0 + (x1 - x0) * t));
		canvas.drawBitmap(mCursor, pos - w / 2, HEIGHT - mCursor.getHeight() - 1, mPaint);

		float r = getPenSizeRadius(s, smax);
		canvas.drawCircle(WIDTH / 2, HEIGHT / 2 - 10, r, mPaint);
	}

	private float getPenSizeRadius(float s, float smax)
	{
		// get the display information
		DisplayMetrics metrics = new DisplayMetrics();
		AnimationishActivity.sActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		//hard-coded size
		float r = (30.0f * s / smax) * mScreenScaleFactor * metrics.density;
		return r;
	}

}
