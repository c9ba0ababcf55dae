package galbeto.animation;

import android.view.MotionEvent;

/**
 * What the drawing view (GLSurfaceViewImpl) and its renderer (GLRenderer) need from the object
 * that handles the drawing view's touches: see DrawingViewEventHandler.
 */
public interface GLEventHandler {
	/**
	 * Maps view pixels to model coordinates.
	 */
	public CoordinateConverter converter();

	/**
	 * Handles one touch event of the drawing view.
	 */
	public boolean handleTouchEvent(MotionEvent ev);

	/**
	 * values[0], values[1]: pan offset in pixels; values[2]: scale.
	 */
	public void getOffsetsAndScale(float[] values);
}
