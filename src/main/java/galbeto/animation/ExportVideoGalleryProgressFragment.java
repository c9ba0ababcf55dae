/*
 * Reuses the whole export of its parent and changes only where the file goes. getOutputMediaFile,
 * which the inherited start calls, returns a time-stamped .avi path in a folder named by
 * R.string.saveFolderName under the public Movies directory. newInstance mirrors the parent's, so
 * callers get this type with the same empty arguments.
 */
package galbeto.animation;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import galbeto.FlipBoomToshiba.R;

/////////////////////////////////////////////////////////////////////////////
// Classes
/////////////////////////////////////////////////////////////////////////////

/**
 * The video export of ExportProgressFragment, saved in the Movies gallery instead of the
 * temporary export folder.
 */
public class ExportVideoGalleryProgressFragment extends ExportProgressFragment {

    /////////////////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////////////////

    ExportVideoGalleryProgressFragment(Context c, OnExportDone callback) {
        super(c, callback);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Expose this class of the right type
    /////////////////////////////////////////////////////////////////////////////

    static ExportVideoGalleryProgressFragment newInstance(Context c, OnExportDone callback) {
        // Built directly rather than through the parent's newInstance, which would create the
        // parent type instead.
        ExportVideoGalleryProgressFragment f = new ExportVideoGalleryProgressFragment(c, callback);

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Get the path of the video: Movies/<saveFolderName>/yyyyMMdd_HHmmss.avi
    /////////////////////////////////////////////////////////////////////////////

    @Override
    protected File getOutputMediaFile()
    {
        // Uses the shared Movies directory of external storage rather than the parent's folder at
        // the storage root.
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                mContext.getString(R.string.saveFolderName));

        // As in the parent, a folder that cannot be made is only logged, and the path is still
        // returned.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.i("File system", "Directory in Video Gallery cannot be created.");
        }

        // Same second-resolution name as the parent, so gallery files also sort by export time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir, timeStamp + kVideoExportExtension);
    }
}
