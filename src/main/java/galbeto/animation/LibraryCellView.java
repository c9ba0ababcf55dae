/*
 * A fixed-size image cell in the library gallery. The template's thumbnail is the background and a
 * frame image sits on top; the frame changes with locked and selected state. The cell's position
 * is the template index within the gallery's category. Its size comes from resources, with the
 * width keeping a 130:106 ratio.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import galbeto.FlipBoomToshiba.R;

public class LibraryCellView extends ImageView {
    /**
     * Shared by all cells and overwritten by every initView call.
     */
    public static int ITEM_WIDTH = 130;
    public static int ITEM_HEIGHT = 106;
    public static final int CURRENT = 1;
    public static final int UNUSED = 2;
    public static final int DEFAULT = 3;

    public int currentState = DEFAULT;

    ImageView mImageView;

    public long position() {
        return mPosition;
    }

    private long mPosition = -1;
    public LibraryCellView(Context context) {
        super(context);
    }

    public void initView(Context context, LibraryGallery ctrl) {
        ITEM_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.libraryheight);
        // Integer division truncates: a height of 212 gives 260, and 100 gives 122.
        ITEM_WIDTH = ITEM_HEIGHT*130/106;

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // mImageView is the cell itself.
        mImageView = this;
        mGallery = ctrl;
    }

    public static LibraryCellView createCell(Context ctx, LibraryGallery ctrl) {
        LibraryCellView ret = new LibraryCellView(ctx);
        ret.initView(ctx, ctrl);
        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(ITEM_WIDTH, ITEM_HEIGHT);
    }

    BitmapDrawable mBitmap = null;
    LibraryGallery mGallery = null;

    /**
     * Templates that are not valid get the locked frame.
     */
    public void setPositionAndThumbnail(long p) {
            if(!FeatureTokens.isTemplateValid(p))
                setPositionAndThumbnail(p, R.drawable.library_frame_transparent_locked);
            else
                setPositionAndThumbnail(p, R.drawable.library_frame_transparent);
    }

    /**
     * mPosition is always updated. The native call fills pixels and returns the bytes written, and
     * only that many are decoded. When the size is 0 or decoding fails, the cell shows the frame
     * alone, with no other template's image.
     */
    private void setPositionAndThumbnail(long p, int id) {
        mPosition = p;
        mImageView.setBackgroundDrawable(null);
        mImageView.setImageResource(id);
        final long thumbSize = mGallery.mManager.thumbnailSizeForTemplate(mGallery.mCategory, p);
        if(thumbSize != 0) {
            byte [] pixels = new byte[(int)thumbSize];
            long bytesWritten = mGallery.mManager.thumbnailForTemplate(mGallery.mCategory, p, pixels, thumbSize);
            Bitmap bitmap = BitmapFactory.decodeByteArray(pixels, 0, (int) bytesWritten);
            if(bitmap != null) {
                mBitmap = new BitmapDrawable(getResources(), bitmap);
                mImageView.setBackgroundDrawable(mBitmap);
                // The frame image is set again after the background so it stays drawn over the
                // thumbnail.
                mImageView.setImageResource(id);
            }
        }
    }

    /**
     * Picks one of four frames from validity and selection. super is not called, so the view's own
     * selected state is unchanged.
     */
    public void setSelected(boolean selected) {
        if(FeatureTokens.isTemplateValid(mPosition)) {
            if (selected)
                mImageView.setImageResource(R.drawable.library_frame_transparent_selected);
            else
                mImageView.setImageResource(R.drawable.library_frame_transparent);
        } else {
            if(selected)
                mImageView.setImageResource(R.drawable.library_frame_transparent_selected_locked);
            else
                mImageView.setImageResource(R.drawable.library_frame_transparent_locked);
        }
    }
}
