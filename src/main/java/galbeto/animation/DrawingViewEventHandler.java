/*
 * Turns raw touch events on the drawing view into either tool input or view pan and zoom. One
 * finger inside the valid area is forwarded to the tool manager as down, move and up, with each
 * pixel position converted to model space through mConverter. Two fingers switch to a pinch
 * gesture that goes to the tool when it has a valid selection, and otherwise updates mOffsetX,
 * mOffsetY and mScaleFactor, which getOffsetsAndScale hands out. Every command to the tool manager
 * is queued as a Runnable onto the GL view's queue, while toolHandlesGesture queries it directly
 * on the caller's thread. Per-finger state lives in two slots (ids and last positions) that
 * handleTouchEvent fills on down, shifts on up and clears on cancel.
 */
package galbeto.animation;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import galbeto.animation.nativeCore.PFT_ToolManager;

// Handles events that happen in the drawing view

public class DrawingViewEventHandler implements GLEventHandler
{
    private Context mContext = null;
    /**
     * Never assigned in this class; handleTouchEvent returns false for every event while it is
     * null.
     */
    public CoordinateConverter mConverter = null;
    /**
     * Half the view size in pixels, shared by all instances; the pinch zoom subtracts these so the
     * pinch centre is measured from the view middle, and mAspect scales only the X offset.
     */
    public static float mHalfWidth = 512;
    public static float mHalfHeight = 512;
    public static float mAspect = 1;
  
    DrawingViewEventHandler(Context context)
    {
        mContext = context;
    }

    /**
     * Number of fingers currently holding a slot, from 0 to MAX_POINTERS.
     */
    public int numDown()
    {
        return mNumDown;
    }

    /**
     * Restores the identity view with no pan and zoom 1; finger slots and tool state are left
     * untouched.
     */
    public void resetView()
    {
        mOffsetY = 0;
        mOffsetX = 0;
        mScaleFactor = 1;
    }

    @Override
    public CoordinateConverter converter()
    {
        return mConverter;
    }

    /**
     * True when the tool manager has a selection; then two-finger gestures and lone-finger moves
     * go to the tool instead of moving the view.
     */
    public boolean toolHandlesGesture()
    {
        return PFT_ToolManager.instance().hasValidSelection();
    }

    /**
     * Positions arrive already in model space; the call runs later on the GL view's queue, so x
     * and y are captured as finals.
     */
    public void postPointerDown(final float x, final float y)
    {
        AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                AnimationishActivity.mToolManager.pointerDown(PFT_ToolManager.EventContext.DRAWING_VIEW, x,y);
            }
        });
    }

    /**
     * Used when the first of two fingers lifts and the remaining one takes over: the tool restarts
     * from this model point instead of receiving a new press.
     */
    public void postFakePointerDown(final float x, final float y)
    {
        AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                AnimationishActivity.mToolManager.resetInitialClick(PFT_ToolManager.EventContext.DRAWING_VIEW, x,y);
            }
        });
    }

    /**
     * The arrays hold one entry per pointer and their length is passed as the count;
     * handleTouchEvent always passes single-element arrays.
     */
    public void postPointerMove(final float[] x, final float[] y)
    {
        AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                AnimationishActivity.mToolManager.pointerMove(PFT_ToolManager.EventContext.DRAWING_VIEW, x.length,x,y);
            }
        });
    }

    /**
     * The timeline's current frame is cleared on the caller's thread before the up is queued;
     * postToolGesture and postPointerCancel do the same.
     */
    public void postPointerUp()
    {
        TimelineCellView.clearCurrentFrame();
        AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                AnimationishActivity.mToolManager.pointerUp(PFT_ToolManager.EventContext.DRAWING_VIEW);
            }
        });

    }

    /**
     * dx and dy are a model-space translation, scaleFactor the ratio of finger spread since the
     * last move, angle the signed rotation in radians, and the pivot the model-space midpoint of
     * the two fingers.
     */
    public void postToolGesture(final float dx,final float dy,final float scaleFactor,final float angle,final float pivotx,final float pivoty)
    {
        TimelineCellView.clearCurrentFrame();
        AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                AnimationishActivity.mToolManager.gesture(PFT_ToolManager.EventContext.DRAWING_VIEW, dx, dy, scaleFactor, angle, pivotx, pivoty);
            }
        });
    }

    /**
     * Abandons whatever the tool is doing instead of committing it.
     */
    public void postPointerCancel()
    {
        TimelineCellView.clearCurrentFrame();
        AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                AnimationishActivity.mToolManager.cancelCurrentToolOperation();
            }
        });
    }



    /**
     * Sizes the slot arrays; a third finger down is rejected.
     */
    public final int MAX_POINTERS = 2;
    
    private float[] mPointerX = new float[MAX_POINTERS];
    private float[] mPointerY = new float[MAX_POINTERS];
    /**
     * Slot 0 is the finger that started the touch, slot 1 the second; INVALID_POINTER_ID marks an
     * empty slot.
     */
    private int[] mPointerId = {INVALID_POINTER_ID,INVALID_POINTER_ID,};
    private boolean[] mDown = {false,false};
    /**
     * Event time of the last first-finger down, 0 before any; drives the double-tap reset and the
     * cancel-or-commit choice when a second finger lands.
     */
    private long mPreviousTime = 0;
    private boolean mSendToTool = false;
    private boolean mGesture = false;
    private int mNumDown = 0;
    private float mPreviousScale = 1;
    /**
     * Pixel y at and below which touches count as outside the frame; see eventIsInsideValidArea.
     */
    public float mFrameHeight = 1024; // Initial value
    private static final int INVALID_POINTER_ID = -1;
  
    // -----------------------------------------------------------------------
    // Handle touch events
    // -----------------------------------------------------------------------
    
    public float mOffsetX = 0;
    public float mOffsetY = 0;
    public float mScaleFactor = 1.0f;

    public static final int MINIMUM_LENGTH = 25;

    /**
     * Only the first pointer of the event is tested. Example: a touch at (80, 300) fails x >= 100,
     * and one at (300, 1024) with the initial mFrameHeight fails y < mFrameHeight.
     */
    boolean eventIsInsideValidArea(MotionEvent ev)
    {
        float x = ev.getX();
        float y = ev.getY();

        // Excludes the strip on the left and everything below the frame

        return x >= 100 && y < mFrameHeight;
    }

    void computeGestureParams(MotionEvent ev, float[] x,float[] y)
    {
    }
  
    /**
     * Returns true only for the double tap that resets the view; every other event returns false.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent ev) {
  
        boolean toolHandled = false;

        // Without a converter no pixel can be mapped to model space, so the event is dropped.
        if(mConverter == null)
            return false;

        AnimationishActivity.sActivity.hideLibraryIfVisible();
        // The ‘action’ here is used not only to determine if the event was up or down
        // but also what the index of the pointer that went up / down was

        final int rawAction = ev.getAction();
        final int action = ev.getActionMasked();
        // Index of the pointer that changed for POINTER_DOWN and POINTER_UP; for plain DOWN, UP
        // and MOVE the index bits are zero, so index 0 is used.
        final int pointerIndex = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        final int pointerCount = ev.getPointerCount();

        switch(action)
        {
            // Pointers going up or down
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
            {

                Log.i("TOOL","DOWN: " + pointerCount + " " + (mNumDown+1));
                // A third finger is reported as not handled, and both existing slots keep their
                // state.
                if(mNumDown >= MAX_POINTERS)
                {
                    Log.i("TOOL", "Too many pointers");

                    return false;
                }
                mPointerId[mNumDown] = pointerId;
                mPointerX[mNumDown] = ev.getX(pointerIndex);
                mPointerY[mNumDown] = ev.getY(pointerIndex);


                mDown[mNumDown] = true;
                mNumDown++;

                // First finger: either a double tap that resets the view or the start of a tool
                // stroke.
                if(mNumDown == 1)
                {
                    long currentTime= ev.getEventTime();

                    // Two first-finger downs less than 150 ms apart reset pan and zoom and cancel
                    // any tool operation; downs at 1000 and 1120 ms reset, 1000 and 1200 ms do
                    // not.
                    if (mPreviousTime != 0 && currentTime - mPreviousTime < 150) // Double tap
                    {
                        Log.i("TOOL", "Reset view");
                        mSendToTool = false;
                        postPointerCancel();
                        mOffsetY = 0;
                        mOffsetX = 0;
                        mScaleFactor = 1;
                        toolHandled = true;
                    }
                    else
                    {
                        // A stroke starts only inside the valid area; outside it, later moves
                        // reach the tool only while it has a selection.
                        mSendToTool = eventIsInsideValidArea(ev); // A tool may want to know if the finger is down
                        if(mSendToTool)
                        {
                            float[] pt = new float[2];
                            mConverter.pixelToModel(mPointerX[0],mPointerY[0],pt);

                            postPointerDown(pt[0], pt[1]);
                        }
                    }

                    // Updated on every first-finger down, including a resetting one, so a third
                    // quick tap is timed against the second.
                    mPreviousTime = currentTime;
                }
                else if(mNumDown >= 2)
                {
                    // A second finger ends the single-finger stroke: arriving under 500 ms after
                    // the first finger it cancels the stroke, otherwise the stroke is committed
                    // with an up.
                    if(mSendToTool)
                    {
                        long currentTime = ev.getEventTime();

                        if(mPreviousTime != 0 && currentTime-mPreviousTime < 500)
                        {
                            postPointerCancel();
                        }
                        else
                        {
                            postPointerUp();
                        }
                    }

                    mSendToTool = false;
                    mGesture = true;
                    mPreviousScale = 1;
                }
                break;
            }

            case MotionEvent.ACTION_UP: // Last pointer going up
            case MotionEvent.ACTION_POINTER_UP:
            {
                // A finger that never got a slot leaves the count and the gesture as they are.
                if (action == MotionEvent.ACTION_POINTER_UP && pointerId != mPointerId[0] && pointerId != mPointerId[1])
                    break;
                // An up with no finger counted, for example after ACTION_CANCEL zeroed the count,
                // falls to the reset branch below.
                if(mNumDown > 0)
                {
                    mNumDown--;

                    // Going from two fingers to one ends the pinch; if the first finger lifted,
                    // the remaining one moves into slot 0 so single-finger moves track it.
                    if(mNumDown == 1) // Down to single pointer. Indicate that there is now just one pointer
                    {
                        mGesture = false;

                        // If the pointer that went up was the first one, we'll
                        // fake a mouse-down with the pointer that is left.

                        if (pointerId == mPointerId[0]) {
                            mPointerId[0] = mPointerId[1];
                            mPointerId[1] = INVALID_POINTER_ID;

                            // The lifted finger is still present in this event, so the remaining
                            // one is found by id, not by index.
                            final int i = ev.findPointerIndex(mPointerId[0]); // Starting pointer
                            if (i >= 0 && i < pointerCount) {
                                mPointerX[0] = ev.getX(i);
                                mPointerY[0] = ev.getY(i);

                                Log.i("TOOL", "SENDING FAKE DOWN: " + mPointerX[0] + " " + mPointerY[0]);


                                // Only a tool with a selection resumes from the remaining finger;
                                // otherwise the lone finger is not sent to the tool.
                                if (toolHandlesGesture()) {
                                    mSendToTool = true;
                                    float pt[] = new float[2];
                                    mConverter.pixelToModel(mPointerX[0], mPointerY[0], pt);


                                    postFakePointerDown(pt[0], pt[1]);
                                }
                            }
                        }
                    } else {
                        // Last finger up: the stroke is committed if it was being sent or the tool
                        // holds a selection.
                        if (mSendToTool || toolHandlesGesture())
                            postPointerUp();
                    }


                    // Runs after every counted finger up, whichever branch was taken.
                    TimelineCellView.scheduleUpdate();
                }
                else
                {
                    // Reset everything
                    mGesture = false;
                    // Up with no finger counted: both slots are cleared and any tool operation is
                    // cancelled.
                    mSendToTool = false;

                    mPointerId[1] = mPointerId[0] = INVALID_POINTER_ID;
                    mDown[1] = mDown[0] = false;

                    postPointerCancel();

                }

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                final float[] x = new float[MAX_POINTERS];
                final float[] y = new float[MAX_POINTERS];


                // With two fingers, each move yields an incremental pan, scale and rotation
                // measured against the positions stored by the previous move.
                if(mGesture)
                {
                    // Starts from the stored positions so a slot whose finger is missing from this
                    // event keeps its last value.
                    x[0] = mPointerX[0];
                    x[1] = mPointerX[1];
                    y[0] = mPointerY[0];
                    y[1] = mPointerY[1];
                    
                    // Locate updated values for the two points
                    for (int i = 0; i < pointerCount; i++) {
                        int p = ev.getPointerId(i);
                        if (p == mPointerId[0]) {
                            x[0] = ev.getX(i);
                            y[0] = ev.getY(i);
                        } else if (p == mPointerId[1]) {
                            x[1] = ev.getX(i);
                            y[1] = ev.getY(i);
                        }
                    }

                    // center of the two gesture points
                    float centerX = (x[0] + x[1]) / 2.0f;
                    float centerY = (y[0] + y[1]) / 2.0f;

                    // calculate scale factor based on ratio of previous distances
                    float newDistance = (float) Math.sqrt((x[1] - x[0]) * (x[1] - x[0]) + (y[1] - y[0]) * (y[1] - y[0]));
                    // Scale is the ratio of new to old spread, and coincident old fingers give 1.
                    // Example: old (0,0),(100,0) and new (10,0),(210,0) give 200 / 100 = 2.
                    float oldDistance = (float) Math.sqrt((mPointerX[1] - mPointerX[0]) * (mPointerX[1] - mPointerX[0]) + (mPointerY[1] - mPointerY[0]) * (mPointerY[1] - mPointerY[0]));
                    float scaleFactor = 1.0f;
                    if (oldDistance != 0)
                    {
                        scaleFactor = newDistance / oldDistance;
                    }

                    // Calculate rotation angle theta
                    float newDx = x[1]-x[0];
                    float newDy = y[1]-y[0];
                    float oldDx = mPointerX[1]-mPointerX[0];
                    float oldDy = mPointerY[1]-mPointerY[0];

                    // Signed angle from the old finger vector to the new one, from cross and dot
                    // products; old (1,0) and new (0,1) give atan2(-1, 0) = -pi/2.
                    float angle = (float) Math.atan2(newDx*oldDy-newDy*oldDx,newDx*oldDx+newDy*oldDy);

                    // Midpoint movement in pixels; for the example above, -(0 + 100 - 220) / 2 =
                    // 60 in x.
                    float dx = -(mPointerX[0] + mPointerX[1] - (x[1] + x[0]))/2.0f;
                    float dy = -(mPointerY[0] + mPointerY[1] - (y[1] + y[0]))/2.0f;

                    if(toolHandlesGesture())
                    {
                        {
                            float[] p0 = new float[2];
                            float[] d = new float[2];
                            float[] cen = new float[2];

                            // Converting the origin and subtracting it turns the pixel delta into
                            // a model-space delta; the centre becomes the model-space pivot.
                            mConverter.pixelToModel(0,0,p0);
                            mConverter.pixelToModel(dx,dy,d);
                            mConverter.pixelToModel(centerX,centerY,cen);

                            postToolGesture(d[0]-p0[0],d[1]-p0[1],scaleFactor,angle,cen[0],cen[1]);
                        }
                    }
                    else
                    {

                        // Zoom accumulates over moves and is clamped to 0.01..100 after each step.
                        mScaleFactor *= scaleFactor;


                        if (mScaleFactor < .01f)
                            mScaleFactor = .01f; // Minimum scale condition:
                        if (mScaleFactor > 100.0f)
                            mScaleFactor = 100.0f;


                        centerX -= mHalfWidth;
                        centerY -= mHalfHeight;

                        // Pan and the centre terms are divided by the new zoom. The centre terms
                        // keep the pinch point fixed: centre 100 px right of middle at ratio 2
                        // from zoom 1 adds (100 - 200) / 2 = -50. Only X takes mAspect.
                        mOffsetX = mOffsetX + dx / mScaleFactor * mAspect + (centerX - centerX * scaleFactor) / mScaleFactor * mAspect;
                        mOffsetY = mOffsetY + dy / mScaleFactor + (centerY - centerY * scaleFactor) / mScaleFactor;
                    }



                    // Stored only after use, because the next move measures against these.
                    mPointerX[0] = x[0];
                    mPointerX[1] = x[1];
                    mPointerY[0] = y[0];
                    mPointerY[1] = y[1];

                     break;
                 }
                 else
                 {
                     // Single finger: only slot 0 is followed, and only while its id is still in
                     // the event.
                     int currentIndex = ev.findPointerIndex(mPointerId[0]);

                     if(currentIndex >= 0 && currentIndex<pointerCount) // Have we found a starting pointer?
                     {
                         // Moves reach the tool during an active stroke or while it has a
                         // selection; otherwise a lone finger does nothing.
                         if (mSendToTool || toolHandlesGesture())
                         {
                             x[0] = ev.getX(currentIndex);
                             y[0] = ev.getY(currentIndex);

                             float[] pt = new float[2];
                             mConverter.pixelToModel(x[0], y[0], pt);

                             final float[] tx = {pt[0]};
                             final float[] ty = {pt[1]};

                             postPointerMove(tx, ty);
                             mPointerX[0] = x[0];
                             mPointerY[0] = y[0];
                         }
                    }

                    break;
                }
            }

            // System cancel: all finger state, including the count, is dropped and any tool
            // operation aborted.
            case MotionEvent.ACTION_CANCEL:
            {

                mGesture = false;
                mSendToTool = false;
                mNumDown = 0;

                mPointerId[1] = mPointerId[0] = INVALID_POINTER_ID;
                mDown[1] = mDown[0] = false;

                postPointerCancel();

                break;
            }
        }
        
        return toolHandled;
    }

    /**
     * values needs room for three entries: x offset, y offset and zoom.
     */
    @Override
    public void getOffsetsAndScale(float[] values)
    {
        values[0] = mOffsetX;
        values[1] = mOffsetY;
        values[2] = mScaleFactor;
    }
}
