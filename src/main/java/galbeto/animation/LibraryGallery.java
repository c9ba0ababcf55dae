/*
 * A horizontal gallery of templates from the default category. The adapter creates cells, keeps
 * every cell it creates, and reloads recycled ones in place. updateCurrent highlights the cell
 * whose position matches an id. Dragging an item out records its id in mDraggedId and starts a
 * platform drag; GLSurfaceViewImpl.onDrop reads that id when the drop lands. The template manager
 * is bound lazily on the adapter's first getCount.
 */
package galbeto.animation;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_TemplateManager;

public class LibraryGallery extends HorizontalListView implements HorizontalListView.OnDragOutListener {
    public Adapter mAdapter;
    /**
     * When false, the constructor sets no adapter or listeners.
     */
    public static boolean callInit = false;
    public static long mDraggedId = 0;
    public PFM_TemplateManager mManager = null;
    public long mCategory;

    public LibraryGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(callInit == false)
            return;

        mAdapter = new Adapter(context, this);
        setAdapter(mAdapter);

        // Set the listeners
        setOnItemSelectedListener(new MyItemSelectedListener());

        setOnDragOutListener(this);
    }

    public void init() {
        mManager = AnimationishActivity.mTemplateManager;

        mCategory = mManager.defaultCategory();
    }


    @Override
    public boolean onDragOutItem(AdapterView<?> parent, View view, int position, long id) {
        // Resetting this to -1 tells GLSurfaceViewImpl.onDrop that the drop comes from the
        // library, not the timeline.
        TimelineGallery.mCurrentDraggedOutPosition = -1;
        mDraggedId = id;
        mAdapter.updateCurrent(id);

        // The clip data is empty, because the drop side reads mDraggedId instead.
        ClipData data = ClipData.newPlainText("", "");
        DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        view.startDrag(data, shadowBuilder, view, 0);

        return true;
    }
    
    public class Adapter extends BaseAdapter {
        LibraryGallery mGallery;
        public Adapter(Context c, LibraryGallery ctrl) {
            myContext = c;
            mGallery = ctrl;
        }

        /**
         * Holds every cell this adapter created. Recycled cells are reused, so the list grows only
         * when a new cell is made.
         */
        ArrayList< LibraryCellView > mViews = new ArrayList< LibraryCellView > ();

        public int getCount() {
            // Binds the manager and category the first time the count is needed.
            if(mGallery.mManager == null)
                mGallery.init();

            int count;
            // Without purchased templates, and with the resource flag set, only a fixed number of
            // unlocked templates is listed. A negative native count is treated as 0.
            if(FeatureTokens.hasTemplates() ==false && getResources().getBoolean(R.bool.hideLockedTemplates))
                count = getResources().getInteger(R.integer.numberOfUnlockedTemplates);
            else
                count = (int)mGallery.mManager.numTemplatesForCategory(mGallery.mCategory);

            if(count < 0) count = 0;
            return (count);
        }

        public long currentItem = 0;
        /**
         * Item ids equal positions, so the id is compared with each cell's position. Passing -1
         * deselects every shown cell, because getView always gives a cell a position of 0 or more.
         */
        public void updateCurrent(long currentPos) {
            currentItem = currentPos;

            for(int i=0; i < mViews.size(); ++i) {
                LibraryCellView convertView = mViews.get(i);
                if(convertView.position() == currentPos) {
                    convertView.setSelected(true);
                } else {
                    convertView.setSelected(false);
                }

            }
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        private Context myContext;

        /**
         * The cast assumes recycled views are always cells from this adapter.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LibraryCellView v;

            if (convertView == null) {
                v = LibraryCellView.createCell(myContext, mGallery);
                mViews.add(v);
            } else {
                v = (LibraryCellView)convertView;
            }
            v.setPositionAndThumbnail(position);
            return v;
        }
    }

    class MyItemSelectedListener implements  AdapterView.OnItemSelectedListener
    {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          mAdapter.updateCurrent(id);
        }
        public void onNothingSelected(AdapterView<?> parent)
        {
            mAdapter.updateCurrent(-1);
        }
    }
}
