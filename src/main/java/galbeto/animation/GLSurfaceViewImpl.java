/*
 * A GL view that owns a GLRenderer, renders only on request and forwards touches to a
 * GLEventHandler. createWithRenderer gives the same handler to both the view and the renderer.
 * Templates dropped from the library gallery are converted to model coordinates on the UI thread,
 * then added to the current panel through a task queued on the renderer thread. Subview
 * registration and the shared lock are delegated to the renderer.
 */
package galbeto.animation;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

public class GLSurfaceViewImpl extends GLSurfaceView {
	public final Handler mHandler = new Handler();



    private GLEventHandler mEventHandler = null;
    public GLRenderer mRenderer = null;

    public boolean isPaused = false;

    /**
     * setEGLContextClientVersion must come before setRenderer, and setRenderMode needs the
     * renderer already set. Both are GLSurfaceView rules.
     */
    public static GLSurfaceViewImpl createWithRenderer(Context ctx, GLEventHandler handler)
    {
        GLSurfaceViewImpl ret = new GLSurfaceViewImpl(ctx);

        ret.setEGLContextClientVersion(2);


        // Set the Renderer for drawing on the GLSurfaceView
        ret.mRenderer = new GLRenderer();
        ret.mRenderer.mEventHandler = handler;
        ret.setRenderer(ret.mRenderer);

        // Render the view only when there is a change in the drawing data
        ret.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        ret.mEventHandler = handler;

        return ret;

    }

    /**
     * Created by each constructor through initDrag.
     */
    MyDragListener mDragListener = null;

	public GLSurfaceViewImpl(Context context) {
		super(context);
        initDrag();
	}


    public GLSurfaceViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrag();
    }


    /**
     * Acts only when no timeline frame is being dragged out; LibraryGallery.onDragOutItem sets
     * that position to -1. A locked template opens the purchase dialog instead. The panel index
     * and model point are captured on the UI thread before the native drop is queued.
     */
    private void onDrop(final float x, final float y) {
        if(TimelineGallery.mCurrentDraggedOutPosition == -1) {
            if(FeatureTokens.isTemplateValid(LibraryGallery.mDraggedId)) {
                CoordinateConverter converter = mEventHandler.converter();
                final float[] point = new float[2];
                converter.pixelToModel(x, y, point);
                final long category = AnimationishActivity.mTemplateManager.defaultCategory();
                final long tplIndex = LibraryGallery.mDraggedId;

                final int position = PFM_Project.instance().getCurrentPanel();
                AnimationishActivity.mToolManager.setCurrentTool(PFT_ToolManager.ToolId.SELECT);
                AnimationishActivity.sActivity.updateToolButtons();

                // The drop, the frame reset and the render request all run on the renderer thread.
                AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
                    public void run() {
                        Log.i("Drag", "dropTemplateAtFrame "+ position);
                        PFM_Project.instance().dropTemplateAtFrame(category, tplIndex, position, PFM_Project.DropOption.PASTE, point[0], point[1]);
                        Log.i("Drag", "Dropped returned");
                        TimelineCellView.clearCurrentFrame();
                        AnimationishActivity.mMainGLView.requestRender();
                    }
                });
            } else {
                AnimationishActivity.sActivity.popupBuyDialog("bg2_feature_library");
            }
        }
    }

    public void addSubview(long frameId, SubviewInterface subview) {
        mRenderer.setSubviewRect(frameId, subview);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("BoomGoggles", "SURFACE DESTROYED");
        super.surfaceDestroyed(holder);
    }

    public void removeSubview(long frameId) {
        mRenderer.removeSubview(frameId);
    }

    public interface SubviewInterface {
		void updateThumbnail();
	}

	void initDrag() {
        mDragListener = new MyDragListener();
        setOnDragListener(mDragListener);
    }

    /**
     * Returning true for every action, including ACTION_DRAG_STARTED, keeps the view receiving the
     * rest of the drag. Only ACTION_DROP acts.
     */
    class MyDragListener implements OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // do nothing
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.i("Drag", "ACTION_DRAG_ENTERED");
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    GLSurfaceViewImpl.this.onDrop(event.getX(), event.getY());
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                default:
                    break;
            }
            return true;
        }
    }

	@Override
	public void onPause() {
	    // Set before GLSurfaceView pauses its render thread, and cleared before it resumes.
	    isPaused = true;
        Log.i("BoomGoggles", "GL VIEW ON PAUSE");
        super.onPause();
	}

	@Override
	public void onResume() {
        isPaused = false;
        Log.i("BoomGoggles", "GL VIEW ON RESUME");
        super.onResume();
	}

    public Object synchronizedObject() {
        return mRenderer.synchronizedObject();
    }




	/**
	 * Every event is consumed and triggers a render, even when no handler is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
        if(mEventHandler!=null)
		    mEventHandler.handleTouchEvent(e);

		requestRender();

		return true;
	}
}
