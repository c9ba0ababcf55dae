/*
 * Draws the main canvas and keeps the matrices that map between screen pixels and model
 * coordinates. onSurfaceChanged records the surface size and a default orthographic projection.
 * Each onDrawFrame builds the model-view-projection matrix from the event handler's pan and zoom,
 * passes its transpose to the native layer, and draws the current panel. pixelToModel and
 * modelToPixel therefore reflect the last drawn frame. During playback every frame posts a delayed
 * task that advances the panel and requests the next render, which keeps the loop running. Subview
 * thumbnails are refreshed while the subview map is locked.
 */
package galbeto.animation;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFG_GLES2;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

public class GLRenderer implements GLSurfaceView.Renderer, CoordinateConverter {
    /**
     * Stays true until the first frame drawn outside playback. While it is true and playback is
     * off, every frame posts a request to show the hourglass; clearing it posts a request to hide
     * it.
     */
    public static boolean sFirstRender = true;
    /**
     * Counts live renderers; finalize decrements it. A second instance is only logged, never
     * refused.
     */
    private static int sNumInstance = 0;
    public GLEventHandler mEventHandler= null;


    private final float[] mPanelMVPMatrixT = new float[16];
    /**
     * Transposed copy of mMVPMatrix in the form handed to PFG_GLES2.setMvpMatrix.
     */
    private final float[] mMVPMatrixT = new float[16];
    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjMatrix = new float[16];
    private final float[] mVMatrix = new float[16];
    private final float[] mMVPMatrixInv = new float[16];
    /**
     * The handler fills [0] and [1] with x and y offsets in pixels and [2] with a zoom factor;
     * onDrawFrame converts the offsets to normalized units in place.
     */
    private float[] mOffsetAndScale = new float[3];
    private int nDraw = 0;
    private float mHeight = 1f;
    private float mWidth = 1f; //needs to be >0
    private float mAspect = 1f;
    /**
     * Maps frame id to subview; TreeMap gives updateThumbnails ascending id order. The map is also
     * the lock handed out by synchronizedObject.
     */
    private TreeMap<Long, GLSurfaceViewImpl.SubviewInterface> mSubviews = new TreeMap<Long, GLSurfaceViewImpl.SubviewInterface>();

    public GLRenderer() {
        super();
        ++sNumInstance;
        if(sNumInstance > 1)
            Log.e("GLRenderer", "ERROR Cannot create more than one instance...");
    }

    /**
     * Replaces any subview already stored under frameId. The nested lock in removeSubview is
     * reentrant, so this cannot deadlock.
     */
    public void setSubviewRect(long frameId, GLSurfaceViewImpl.SubviewInterface subview) {
        synchronized (mSubviews) {
            removeSubview(frameId);
            mSubviews.put(frameId, subview);
        }
    }

    /**
     * Does nothing when frameId is absent.
     */
    public void removeSubview(long frameId) {
        synchronized (mSubviews) {
            if (mSubviews.containsKey(frameId)) mSubviews.remove(frameId);
        }
    }

    /**
     * Callers that synchronize on this object exclude updateThumbnails, setSubviewRect and
     * removeSubview while they hold it.
     */
    public Object synchronizedObject() {
        return mSubviews;
    }

    public boolean mFirstDrawDone = false;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        --sNumInstance;
    }


    /**
     * Maps pixels to normalized device coordinates, with y flipped because pixel y grows downward,
     * then applies only the inverse's diagonal scale and translation. For example, with mWidth 800
     * and x 400, x0 is 0 and point[0] is mMVPMatrixInv[12]. Only point[0] and point[1] are
     * written.
     */
    public void pixelToModel(float x, float y, float []point) {
        float x0 = 2 * x / mWidth - 1.0f;
        float y0 = -(2 * y / mHeight - 1.0f);
        point[0] = mMVPMatrixInv[0] * x0 + mMVPMatrixInv[12];
        point[1] = mMVPMatrixInv[5] * y0 + mMVPMatrixInv[13];
    }

    /**
     * Inverse of pixelToModel, written at point[i] and point[i+1]. A normalized x of -1 gives
     * pixel 0 and +1 gives mWidth; y is flipped the same way.
     */
    public void modelToPixel(float x, float y, float []point, int i) {
        float tempx = mMVPMatrix[0]*x + mMVPMatrix[12];
        float tempy = mMVPMatrix[5]*y + mMVPMatrix[13];
        point[i] = (tempx + 1) * mWidth / 2;
        point[i+1] = (-tempy + 1) * mHeight / 2;
    }


    /**
     * Builds the same view scale as onDrawFrame, with y negated (so the image is flipped
     * vertically) and no pan or zoom, and stores the transpose in mvp as in mMVPMatrixT.
     */
    public static void getMVPMatrixForExport(float[] mvp, float width, float height) {
        float aspect = width/height;
        float [] projMatrix = new float[16];
        Matrix.orthoM(projMatrix, 0, -aspect, aspect, -1, 1, 1, -1);
        float [] vMatrix = new float[16];
        Matrix.setIdentityM(vMatrix, 0);
        Matrix.scaleM(vMatrix, 0, 0.00533333333f / 10, -0.00533333333f / 10, 1.0f);
        float [] tempMVP = new float[16];
        Matrix.multiplyMM(tempMVP, 0, projMatrix, 0, vMatrix, 0);

        Matrix.transposeM(mvp, 0, tempMVP, 0);
    }

    /**
     * Returns at once until a frame has been drawn. Each subview's updateThumbnail runs under the
     * lock in ascending frame-id order. Afterwards the stored matrix, the full-surface viewport
     * and the default projection are set again, so later drawing starts from the screen's own
     * state.
     */
    public void updateThumbnails() {
        if(!mFirstDrawDone) return;
        synchronized (mSubviews) {

            Log.i("Timeline", "update thumbnails: " + mSubviews.size());
            Set<Long> set = mSubviews.navigableKeySet();
            if(!set.isEmpty()) {
                for (Iterator<Long> i = set.iterator(); i.hasNext(); ) {
                    Long id = i.next();
                    GLSurfaceViewImpl.SubviewInterface subview = mSubviews.get(id);
                    subview.updateThumbnail();
                }
            }

            PFG_GLES2.setMvpMatrix(mMVPMatrixT);
            GLES20.glViewport(0, 0, (int)mWidth, (int)mHeight);
            Matrix.orthoM(mProjMatrix, 0, -mAspect, mAspect, -1, 1, 1, -1);
        }
    }


    public void onDrawFrame(GL10 unused) {
        if(sFirstRender && !AnimationishActivity.isPlaybackOn) {
            AnimationishActivity.sActivity.mMainGLView.post(new Runnable() {
                public void run() {
                    AnimationishActivity.showHourglass(R.string.loadingProject);
                }
            });
        }

        mFirstDrawDone= true;
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The view matrix scales model units by 0.000533333, so 1875 model units span 1.0 in
        // normalized space.
        Matrix.setIdentityM(mVMatrix, 0);
        Matrix.scaleM(mVMatrix, 0, 0.00533333333f/10, 0.00533333333f/10, 1.0f);

        // Pan and zoom are recomputed only outside playback or on panel 1. Otherwise mProjMatrix
        // keeps whatever it last held.
        if(PFM_Project.instance().getCurrentPanel() == 1 || AnimationishActivity.isPlaybackOn == false) {
            if(mEventHandler != null) {
                mEventHandler.getOffsetsAndScale(mOffsetAndScale);
                // Pixel offsets become normalized units; with mWidth 800, an x offset of 400
                // becomes 1.0.
                mOffsetAndScale[0] /= (mWidth / 2);
                mOffsetAndScale[1] /= (mHeight / 2);
                // Shares the current aspect and half-sizes with the touch handler through its
                // static fields.
                DrawingViewEventHandler.mAspect = mAspect;
                DrawingViewEventHandler.mHalfWidth = mWidth / 2;
                DrawingViewEventHandler.mHalfHeight = mHeight / 2;

                Matrix.setIdentityM(mProjMatrix, 0);
                // Dividing x by the aspect keeps model units square. translateM multiplies on the
                // right, so the offset is applied before the zoom and is scaled by it. Y is
                // negated because pixel offsets grow downward.
                Matrix.scaleM(mProjMatrix, 0, mOffsetAndScale[2] / mAspect, mOffsetAndScale[2], 1);
                Matrix.translateM(mProjMatrix, 0, mOffsetAndScale[0], -mOffsetAndScale[1], 0.0f);
            }

        }

        // The forward, transposed and inverse matrices are all derived from the same product, so
        // the drawing and both conversion methods agree.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
        Matrix.transposeM(mMVPMatrixT, 0, mMVPMatrix, 0);
        Matrix.invertM(mMVPMatrixInv, 0, mMVPMatrix, 0);
        PFG_GLES2.setMvpMatrix(mMVPMatrixT);

        if(AnimationishActivity.isPlaybackOn == false) {

            AnimationishActivity.mToolManager.drawCurrentPanel(PFT_ToolManager.EventContext.DRAWING_VIEW);
            // The selection box is read here in model coordinates. It is converted to pixels later
            // on the UI thread, using whichever matrices are current when that task runs.
            final float [] box = new float[4];
            final boolean valid = PFT_ToolManager.instance().selectionBox(box);
            AnimationishActivity.mMainGLView.post(new Runnable() {
                public void run() {
                    float [] fbox = new float[4];
                    modelToPixel(box[0], box[1], fbox, 0);
                    modelToPixel(box[2], box[3], fbox, 2);
                    AnimationishActivity.sActivity.updateSelectionBox(fbox, valid);

                    // When paint is selected but no paint is owned or still available, the tool
                    // falls back to the brush.
                    if(PFT_ToolManager.instance().currentTool() == PFT_ToolManager.ToolId.PAINT) {
                        if(!AnimationishActivity.sActivity.mTokens.hasPaint() && !AnimationishActivity.sActivity.mTokens.isPaintStillAvailable()) {
                            AnimationishActivity.mToolManager.setCurrentTool(PFT_ToolManager.ToolId.BRUSH);
                            AnimationishActivity.sActivity.updateToolButtons();
                        }
                    }

                }
            });

        } else {
            AnimationishActivity.mToolManager.drawCurrentPanel(PFT_ToolManager.EventContext.PLAYBACK_VIEW);
        }

        // Playback loop: after the speed-dependent delay, if playback is still on, the panel
        // advances unless paused and wraps at the end. With 5 panels, panel 4 becomes 5 and then
        // 0. While paused the same panel is rendered again, which keeps the loop alive.
        if(AnimationishActivity.isPlaybackOn == true) {
            int delay = PlaybackSpeedCtrl.getPlaybackDelay();
                AnimationishActivity.sActivity.mMainGLView.postDelayed(new Runnable() {
                    public void run() {
                        if (AnimationishActivity.isPlaybackOn) {


                                long nFrames = PFM_Project.instance().getNumberOfPanelsInScene();
                                long frame = PFM_Project.instance().getCurrentPanel();
                                if (!PlayDialogFragment.sIsPaused)
                                    ++frame;
                                if (frame >= nFrames)
                                    frame = 0;
                                PFM_Project.instance().setCurrentPanel((int) frame);


                            AnimationishActivity.sActivity.mMainGLView.requestRender();
                        }
                    }
                }, delay);

        } else if(sFirstRender) {
            // The first frame drawn outside playback ends the loading state.
            sFirstRender = false;
            AnimationishActivity.sActivity.mMainGLView.post(new Runnable() {
                public void run() {
                    AnimationishActivity.hideHourglass();
                }
            });
        }
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        PFG_GLES2.instance().setSurfaceSize(width, height);
        mWidth = width;
        mHeight = height;
        // A 1600x1000 surface gives an aspect of 1.6 and an x range of -1.6 to 1.6.
        mAspect = (float) width / height;
        Matrix.orthoM(mProjMatrix, 0, -mAspect, mAspect, -1, 1, 1, -1);
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The clear colour is set only here, so in this class later changes to mBgColor take
        // effect on the next surface creation. Shaders are rebuilt because a new surface comes
        // with a fresh GL context.
        GLES20.glClearColor(mBgColor[0], mBgColor[1], mBgColor[2], mBgColor[3]);
        PFG_GLES2.recreateShaders();

        Log.i("BoomGoggles", "onSurfaceCreated");
    }

    public float [] mBgColor = {1.0f, 1.0f, 1.0f, 1.0f};


    /**
     * Returns the shader handle as created; compile status is left to the caller.
     */
    public static int loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Logs and throws on the first pending GL error, so the loop body runs at most once.
     */
    public static void checkGlError(String glOperation) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("BoomGoggles", glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }

}
