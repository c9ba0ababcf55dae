/*
 * Exports the current panel as a PNG into a folder under the public Pictures directory, named by
 * date and time, with no user choice of location. start holds a screen wake lock and queues the
 * render onto the GL view's queue, where the tool manager draws the panel into a byte array at the
 * export size. It then posts back to the view to write the bitmap, release the lock and report the
 * file to the callback. The layout reuses the shared export fragment but hides its cancel button,
 * and the progress, lock, size and callback fields are inherited from ExportProgressFragment.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

/////////////////////////////////////////////////////////////////////////////
// Classes
/////////////////////////////////////////////////////////////////////////////

public class ExportPictureGalleryProgressFragment extends ExportProgressFragment {

    /////////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////////

    public final static String kPictureExportExtension = ".png";

    /////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////

    ExportPictureGalleryProgressFragment(Context c, OnExportDone callback) {
        super(c, callback);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Expose this class of the right type
    /////////////////////////////////////////////////////////////////////////////

    static ExportPictureGalleryProgressFragment newInstance(Context c, OnExportDone callback) {
        // The arguments bundle stays empty; context and callback travel through the constructor.
        ExportPictureGalleryProgressFragment f = new ExportPictureGalleryProgressFragment(c, callback);

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Get the path to where the picture will be put. Export happens immediately, no user selection.
    /////////////////////////////////////////////////////////////////////////////

    @Override
    protected File getOutputMediaFile()
    {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                mContext.getString(R.string.saveFolderName));

        // mkdirs returns false when the folder already exists, so only a still-missing folder is
        // logged; the file path is returned either way.
        if (! mediaStorageDir.mkdirs()) {
            if ( !mediaStorageDir.exists()){
                Log.i("File system", "Directory in Picture Gallery cannot be created.");
            }
        }

        // Create a media file name
        Date d = new Date();
        // Local date and time to the second: eight date digits, an underscore and six time digits,
        // then the .png extension.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(d);
        return new File(mediaStorageDir.getPath() + File.separator +
                timeStamp + kPictureExportExtension);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Create the layout for the view
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

            View v =  inflater.inflate(R.layout.exportfragment, container, false);
            ImageButton cancel = (ImageButton) v.findViewById(R.id.exportCancel);
            // Once started the export runs to completion, so the cancel button is hidden.
            cancel.setVisibility(View.GONE); // No cancel button
            mBar = (ProgressBar) v.findViewById(R.id.progressBar);
            mGears = (ImageView) v.findViewById(R.id.gearLabel);

            return v;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Render the current panel at the export resolution and save it as a picture.
    /////////////////////////////////////////////////////////////////////////////

    public void start(){

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed, until the save finishes; released inside the posted
        // runnable.
        mLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mLock.acquire();

        File filename = getOutputMediaFile();
        if (filename != null)
        {
            // Export size comes from integer resources, independent of the on-screen view size.
            mExportWidth = AnimationishActivity.sActivity.getResources().getInteger(R.integer.exportWidth);
            mExportHeight = AnimationishActivity.sActivity.getResources().getInteger(R.integer.exportHeight);

            AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
                public void run()
                {
                    Log.i("Export", "Generate render for frame ");

                    // Grab the current panel
                    int panel = PFM_Project.instance().getCurrentPanel();

                    // Grab the matrix for rendering
                    float[] mvp = new float[16];
                    // The matrix is built for the export size, not the screen.
                    GLRenderer.getMVPMatrixForExport(mvp, mExportWidth, mExportHeight);

                    // Create a buffer for what will be rendered
                    int len = mExportWidth * mExportHeight * 4;
                    // Four bytes per pixel to match ARGB_8888 in SaveImage; for example 1000 x 500
                    // needs 2,000,000 bytes.
                    byte[] bytes = new byte[len];

                    // Ask the ToolManager to render the panel
                    len = (int) PFT_ToolManager.instance().renderPanel(panel,mExportWidth, mExportHeight,mvp,bytes,len);

                    // Put it into the buffer
                    final Buffer buffer = ByteBuffer.wrap(bytes, 0, len);

                    // The length returned by renderPanel bounds the wrapped buffer, and the bitmap
                    // copy needs width x height x 4 bytes from it. Saving and UI updates are
                    // posted back to the view's thread.
                    AnimationishActivity.mMainGLView.post(new Runnable()
                    {
                        public void run()
                        {
                            // Update the UI
                            mBar.setProgress(10);
                            // The file is written before the lock is released and the callback is
                            // told; the callback is skipped when mIsCancel is set or no callback
                            // exists.
                            SaveImage(filename, buffer, mExportWidth, mExportHeight);
                            mLock.release();
                            if (!mIsCancel && mCallback != null )
                                mCallback.onDone(filename);

                            mBar.setProgress(100);
                        }
                    });
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Write image to the desired output file (located at filename with width and height)
    /////////////////////////////////////////////////////////////////////////////

    public void SaveImage(File filename, Buffer b, int width, int height) {
        OutputStream fOutputStream = null;
        // Pixels are copied from the buffer without conversion, so its bytes must already be in
        // the bitmap's ARGB_8888 memory layout.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.copyPixelsFromBuffer(b);

        try {
            // Opening the stream creates or truncates the file, so canWrite checks a file that now
            // exists.
            fOutputStream = new FileOutputStream(filename);

            // PNG is lossless, so the quality argument of 90 has no effect.
            if ( filename.canWrite() )
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
            else
                Log.i("Export", "Cannot write to file");

        } catch (FileNotFoundException e) {
            Log.i("Export", "Picture output: Stream error");
        } finally {
            // The stream is closed whether or not compression ran; a failure to close is only
            // logged.
            try {
                if (fOutputStream != null) {
                    fOutputStream.close();
                }
            } catch (IOException e) {
                Log.i("Export", "Picture output: Stream error while saving picture");
            }
        }

        // Frees the bitmap's pixel memory at once; the bitmap must not be used after this.
        bitmap.recycle();
    }
}
