/*
 * A horizontal slider view that picks an integer playback speed between mMinSpeed and mMaxSpeed.
 * Touches map x to a fraction, convert it to a speed, store it in the static mSpeed, report it
 * through the optional callback and redraw. onDraw places the cursor linearly from the same value,
 * and getPlaybackDelay turns it into a per-frame delay in milliseconds.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import galbeto.FlipBoomToshiba.R;

public class PlaybackSpeedCtrl extends View
{

	/**
	 * Static, so all instances and getPlaybackDelay share one speed, and it outlives each control.
	 */
	private static int mSpeed = 10;
	public static int mMinSpeed = 1, mMaxSpeed = 18;
	/**
	 * When false, the constructors skip init, leaving the bitmaps, paint and touch listener unset.
	 */
	public static boolean mCallInit = true;

	public PlaybackSpeedCtrl(Context context)
	{
		super(context);
		if (mCallInit)
			init(context);
	}

	public PlaybackSpeedCtrl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (mCallInit)
			init(context);
	}

	// based on setting, determine the delay, in ms, for the repetition
	// of images during playback
	static int getPlaybackDelay()
	{
		// quadratic transfer function of (21 - speed)
		int delay = 5 * (21 - mSpeed) * (21 - mSpeed) / 2;
		// The delay falls quadratically as speed rises: speed 1 gives 1000 ms, speed 10 gives
		// 5*11*11/2 = 302 ms, and speed 18 gives 22 ms, because of integer division.
		return delay;
	}

	// size of the control
	public static int WIDTH = 255;
	public static int HEIGHT = 120;
	public static int CURSOR_OFFSET = 25;



	private void init(Context context)
	{
		if (AnimationishActivity.sActivity != null)
		{
			WIDTH = AnimationishActivity.sActivity.getResources().getDimensionPixelSize(R.dimen.playbackControlWidth);
			HEIGHT = AnimationishActivity.sActivity.getResources().getDimensionPixelSize(R.dimen.playbackControlHeight);
			CURSOR_OFFSET = AnimationishActivity.sActivity.getResources().getDimensionPixelSize(R.dimen.playbackControlCursorOffset);
		}

		mCursor = BitmapFactory.decodeResource(getResources(), R.drawable.slidertip);
		mSlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
		mPaint = new Paint();
		setOnTouchListener(mTouchListener);
	}

	private Bitmap mSlider = null, mCursor = null;

	private Paint mPaint = null;

	private float x0 = 0;
	/**
	 * This takes WIDTH at construction, before init reloads it; onDraw replaces it, so touches
	 * before the first draw use this value.
	 */
	private float x1 = WIDTH;

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int w = mCursor.getWidth();
		Rect bitmapRect = new Rect();
		bitmapRect.top = 0;
		bitmapRect.left = 0;
		bitmapRect.right = mSlider.getWidth();
		bitmapRect.bottom = mSlider.getHeight();

		Rect dstRect = new Rect();
		dstRect.top = 55 * HEIGHT / 100 - mSlider.getHeight() / 4;
		dstRect.left = w / 2;
		dstRect.right = WIDTH;
		// The band's height equals the cursor width, starting a quarter slider height above 55% of
		// the view's height.
		dstRect.bottom = dstRect.top + w;

		x0 = w;
		x1 = WIDTH - w / 2;

		canvas.drawBitmap(mSlider, bitmapRect, dstRect, mPaint);

		float s = mSpeed;
		float smax = mMaxSpeed;
		float smin = mMinSpeed;
		// The mapping is linear, unlike the pen size slider: speed 10 in 1..18 gives t = 9/17,
		// about 0.53 of the track.
		float t = (s - smin) / (smax - smin);
		int pos = (int) ((x0 + (x1 - x0) * t));
		// The cursor's vertical position is shifted by the CURSOR_OFFSET dimension resource.
		canvas.drawBitmap(mCursor, pos - w / 2, 55 * HEIGHT / 100 - mCursor.getHeight() - 1 - mSlider.getHeight() / 4 + CURSOR_OFFSET, mPaint); // hard-coded
	}

	private OnTouchListener mTouchListener = new OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			float x = event.getX();
			float t = (x - x0) / (x1 - x0);
			if (t < 0)
				t = 0;
			if (t > 1)
				t = 1;

			// set the speed (after scaling by the speed range)
			mSpeed = (int) ((mMaxSpeed - mMinSpeed) * t) + mMinSpeed;

			if (mCallback != null)
				mCallback.onNewSpeed(mSpeed);

			v.invalidate();
			return true;
		}

	};

	// a callback for speed changes
	public interface OnFrameRateChanged
	{
		/**
		 * The speed passed in always lies between mMinSpeed and mMaxSpeed.
		 */
		public void onNewSpeed(int speed);
	}



	/**
	 * There is at most one listener, and a later setOnFrameRateChanged call replaces it; while it
	 * is null, speed changes are only stored.
	 */
	private OnFrameRateChanged mCallback = null;

	void setOnFrameRateChanged(OnFrameRateChanged cb)
	{
		mCallback = cb;
	}

}
