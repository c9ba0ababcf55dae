/*
 * Shows a dialog with a progress bar and turning gears while the native exporter writes the
 * animation, frame by frame, to a time-stamped AVI file. The caller shows the fragment and then
 * calls start(width, height). start takes a wake lock, picks the output file through
 * getOutputMediaFile, which subclasses override to change the folder, and queues a Runnable on the
 * GL view's thread. Each run of that Runnable renders one frame, posts the percentage to the UI
 * thread and queues itself again. After the last frame it finishes the file and, back on the UI
 * thread, releases the lock, closes the dialog and passes the file to mCallback. The cancel button
 * only sets mIsCancel; the GL thread sees it on its next run, abandons the export and deletes the
 * file.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_ExportAvi;

/////////////////////////////////////////////////////////////////////////////
// Classes
/////////////////////////////////////////////////////////////////////////////

/**
 * Progress dialog of the video export: exports the whole animation, one panel per frame, to an
 * AVI file in the temporary export folder, then hands the file to the callback.
 */
public class ExportProgressFragment extends DialogFragment {

    /////////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////////

    public final static String kVideoExportExtension = ".avi";

    /////////////////////////////////////////////////////////////////////////////
    // Called on the UI thread with the exported file (never after a cancel)
    /////////////////////////////////////////////////////////////////////////////

    public interface OnExportDone {
        void onDone(File path);
    }

    /**
     * Used for resources, the power service and the gear animation, so it must be set before start
     * or onStart run.
     */
    protected Context mContext;
    protected OnExportDone mCallback;
    protected ProgressBar mBar;
    protected ImageView mGears;
    /**
     * Taken in start and released once per start on either path: by the GL thread on a cancel, or
     * by the UI thread after the last frame.
     */
    protected PowerManager.WakeLock mLock;
    protected int mExportWidth, mExportHeight;
    // Set by the cancel button on the UI thread, read by the export on the GL thread.
    protected volatile boolean mIsCancel = false;

    /////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////

    ExportProgressFragment(Context c, OnExportDone callback) {
        mContext = c;
        mCallback = callback;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Expose this class of the right type
    /////////////////////////////////////////////////////////////////////////////

    static ExportProgressFragment newInstance(Context c, OnExportDone callback) {
        // The arguments are left empty; all the state comes in through the constructor's fields.
        ExportProgressFragment f = new ExportProgressFragment(c, callback);

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar: the layout is the whole dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Get the path of the video: <BoomGogglesTmpExportFolder>/yyyyMMdd_HHmmss.avi
    /////////////////////////////////////////////////////////////////////////////

    protected File getOutputMediaFile()
    {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                mContext.getString(R.string.BoomGogglesTmpExportFolder));

        // Whether or not the folder could be made, the path below is built the same way; a failure
        // is only logged.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.i("File system", "Temporary export directory cannot be created.");
        }

        // Local time to the second, so the names sort in export order.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir, timeStamp + kVideoExportExtension);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Create the layout for the view
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.exportfragment, container, false);
        ImageButton cancel = (ImageButton) v.findViewById(R.id.exportCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The export stops on the GL thread at its next frame and deletes the file.
                mIsCancel = true;
                dismiss();
            }
        });
        // The progress posts in start use mBar, so they rely on this view having been created
        // first.
        mBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mGears = (ImageView) v.findViewById(R.id.gearLabel);

        return v;
    }

    /////////////////////////////////////////////////////////////////////////////
    // The gears turn while the dialog is shown
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
        // Restarted each time the dialog becomes visible again.
        mGears.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.gear_animation));
    }

    /////////////////////////////////////////////////////////////////////////////
    // Export every panel at width x height, one frame per GL event. May be called from any
    // thread: the views are only touched on the UI thread.
    /////////////////////////////////////////////////////////////////////////////

    public void start(int width, int height){

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed, until the export ends.
        mLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mLock.acquire();

        mExportWidth = width;
        mExportHeight = height;
        // Chosen once per start on the calling thread, so every GL run and the final UI callback
        // refer to the same file.
        final File filename = getOutputMediaFile();
        // The video plays at the playback speed: one panel every getPlaybackDelay() ms.
        final long fps = 1000 / PlaybackSpeedCtrl.getPlaybackDelay();

        // For the fps above, a playback delay of 125 ms gives 1000 / 125 = 8; the division is
        // integer, so 300 ms gives 3.
        AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
            // A field of the Runnable, so it survives the re-queues of this same object: it is
            // built on the first run only and reused for every frame.
            PFM_ExportAvi mExporter = null;

            public void run()
            {
                if (mExporter == null) {
                    float[] mvp = new float[16];
                    // The projection is computed for the export size rather than the screen's and
                    // is filled in before the exporter is built.
                    GLRenderer.getMVPMatrixForExport(mvp, mExportWidth, mExportHeight);
                    mExporter = new PFM_ExportAvi(fps, mExportWidth, mExportHeight, mvp);
                    if (!mExporter.startExport(filename.getPath()))
                        Log.i("Export", "Video output: cannot start " + filename);
                }

                // Checked on every run, the first one included, so a cancel stops the export at
                // the next frame. Returning without re-queuing ends the loop, and the button has
                // already dismissed the dialog.
                if (mIsCancel) {
                    mExporter.cancelExport();
                    mExporter.delete();
                    filename.delete();
                    mLock.release();
                    return;
                }

                // A true result is treated as frames still to go; a false one falls through to
                // finishing the file.
                if (mExporter.processOneFrame()) {
                    // Copied into a final local, so the UI-thread Runnable shows this frame's
                    // value.
                    final int progress = mExporter.percentageAccomplished();
                    AnimationishActivity.mMainGLView.post(new Runnable() {
                        public void run() {
                            mBar.setProgress(progress);
                        }
                    });
                    // Next frame in a later GL event, so drawing goes on in between.
                    AnimationishActivity.mMainGLView.queueEvent(this);
                    return;
                }

                // The file is completed on the GL thread before the UI side hands it on.
                mExporter.finishExport();
                mExporter.delete();

                // Back on the UI thread to close the dialog and run the callback.
                AnimationishActivity.mMainGLView.post(new Runnable()
                {
                    public void run()
                    {
                        // Released first, so the lock is let go even when a late cancel returns
                        // early below.
                        mLock.release();
                        // A cancel that came after the last frame still removes the file.
                        if (mIsCancel) {
                            filename.delete();
                            return;
                        }
                        mBar.setProgress(100);
                        // Allows state loss, because this post can run after the activity has
                        // saved its state, where a plain dismiss throws.
                        dismissAllowingStateLoss();
                        // Reached only after a full export with no cancel, so the callback never
                        // gets a deleted file.
                        if (mCallback != null)
                            mCallback.onDone(filename);
                    }
                });
            }
        });
    }
}
