/*
 * Lists the project files from the projects directory as a horizontal strip and routes gestures on
 * them to project actions. rescan fills mFiles in number-aware name order, and ProjectAdapter
 * turns each file into a row with a shortened name, its thumbnail and a frame that marks the open
 * project. A tap loads the project through the dashboard, a long press on the name label starts a
 * rename, a long press on the item offers deletion, and a double tap starts a duplicate. Rename
 * and duplicate pass the file in mCurrentSelection, and init runs from the constructor only if the
 * static mCallInit was set first.
 */
package galbeto.animation;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;

public class ProjectGallery extends HorizontalListView {
	/**
	 * Must be true before the view is inflated; otherwise the constructor leaves mFiles and the
	 * adapter unset.
	 */
	public static boolean mCallInit = false;
	/**
	 * Project files in display order; adapter positions and item ids index straight into it.
	 */
	public File[] mFiles = null;
    /**
     * File chosen for rename, duplicate or loading; it reaches the dashboard because this gallery
     * is passed along with the request.
     */
    public File mCurrentSelection = null;
		
	public DashboardActivity mActivity = null;
	// Reference to ourself, handed to the dashboard when editing a file
	private ProjectGallery mySelf = null;
	
	/**
	 * Set by the name label's long-press listener so that the item-level long-press listener skips
	 * its delete path; that listener clears the flag again.
	 */
	private boolean mIsRenaming = false;
	
    public ProjectGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mySelf = this;
		if ( mCallInit )
			init();
	}
 
	/**
	 * Rebuilds the list while keeping the scroll offset: mNextX is saved, restored after reset(),
	 * and clamped to getMaxX() in case the list got shorter.
	 */
	public void somethingChanged() {
		int nextX = mNextX;
		rescan();
		reset();
		mNextX = nextX;
		if ( mNextX >= getMaxX() )
			mNextX = getMaxX();
		requestLayout();
	}
	
	/**
	 * Makes the scroll-to-open-project step run only on the first layout that has files.
	 */
	boolean mFirstLayout = true;
	
	@Override
	protected synchronized void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		if ( mFiles != null && mFirstLayout) {
			mFirstLayout = false;
	        String currentProjectFilename = AnimationishActivity.mProject.mProject.projectFilename();

			// Item width is taken as 4/3 of the item height, matching the 4:3 thumbnails: a 90 px
			// height gives 120 px, so the project at index 3 scrolls to x = 360.
			int projectWidth = DashboardActivity.sDashboard.getResources().getDimensionPixelSize(R.dimen.dashboardProjectItemHeight) * 4 / 3;
			for ( int foundIndex = 0; foundIndex < mFiles.length; ++foundIndex) {
				// Exact path match; if the open project is not in the list, the scroll position
				// stays as it was.
				if( currentProjectFilename.compareTo(mFiles[foundIndex].getAbsolutePath()) == 0) {
					mNextX = foundIndex * projectWidth;
					break;
				}
			}
		}
    	super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Keeps only files with the project extension, then sorts them; if the directory is
	 * unavailable, mFiles keeps its previous value.
	 */
	void rescan() {
        File filesPath = Project.getProjectsDirectory();
        if ( filesPath != null ) {
        	// first sort the names
            mFiles = filesPath.listFiles(mFilter);
            Arrays.sort(mFiles, new AlphaNameComparator());
        }
	}
	
	/**
	 * Scans before creating the adapter, because the adapter reads mFiles directly.
	 */
	void init() {
		//  set all the listeners
        rescan();
        mAdapter = new ProjectAdapter();
    	setAdapter(mAdapter);
    	// and the non-default listener 
    	this.setOnItemSelectedListener(mListener);
    	
    	// and the delete dialog
    	setOnItemLongClickListener(mRenameOrDeleteListener);
    	
    	// propriete double click listener of duplicate
    	setOnDoubleTapListener(mDuplicateListener);
	}

	
	/**
	 * Item ids equal positions, which is why the listeners use id as an index into mFiles.
	 */
	class ProjectAdapter extends BaseAdapter {
    	@Override
    	public int getCount() {
    		return mFiles.length;
    	}
    	@Override
    	public Object getItem(int position) {
    		return mFiles[position];
    	}
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	/**
    	 * Passes mySelf rather than this, because inside the adapter this is the adapter, and the
    	 * dashboard needs the gallery that holds mCurrentSelection.
    	 */
    	private void onRename(final int position) {
    		Log.i("TOOL", "RENAME ITEM " + getItemId(position));
    		mCurrentSelection = mFiles[(int)getItemId(position)];
    		DashboardActivity.sDashboard.editFile(mySelf, DashboardActivity.kRENAME_MODE);
    	}

		/**
		 * The caller's text becomes the title and the fixed cannot-perform string the body; OK
		 * only dismisses the dialog.
		 */
		private void showWarningDialog(String message) {
			Resources res = getResources();
			AlertDialog alertDialog = new AlertDialog.Builder(DashboardActivity.sDashboard).create();
			alertDialog.setTitle(message);
			alertDialog.setMessage(res.getString(R.string.cannotPerform));
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
					res.getString(R.string.okString), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{ return; }});
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.show();
		}
    	
    	/**
    	 * Runs on every getView, so a recycled row's label always gets the listener for its
    	 * current position. For the open project a long press shows a warning instead of renaming.
    	 */
    	private void setupProjectItemListeners(final int position, View projectItem) {
    		String currentProjectFilename = AnimationishActivity.mProject.mProject.projectFilename();
    		boolean cannotDoOperation = (currentProjectFilename.compareTo(mFiles[(int)getItemId(position)].getAbsolutePath()) == 0);
    		
    		TextView textView = (TextView) projectItem.findViewById(R.id.projectItemName);
    		if( cannotDoOperation ) {
    			textView.setOnLongClickListener( 
						new View.OnLongClickListener(){
							public boolean onLongClick(View v) {
								mIsRenaming = true;
								showWarningDialog(getResources().getString(R.string.renameProject));
								return true;
							}});
    		}
    		else {
    			textView.setOnLongClickListener( 
						new View.OnLongClickListener(){
							public boolean onLongClick(View v) {
								mIsRenaming = true;
								onRename(position);
								return true;
							}});
    		}
    	}
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		View retval = convertView;
    		// A row is inflated only when no view can be recycled; everything below is set on
    		// every call so nothing carries over from the last project shown in the row.
    		if(retval == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				retval = inflater.inflate(R.layout.project_item, null);
    		}
    		
    		setupProjectItemListeners(position, retval);
    		
    		TextView textView = (TextView) retval.findViewById(R.id.projectItemName);
    		String name = mFiles[position].getName();
      		name = name.replaceAll(Project.kProjectExtension + "$", "");
    		// Names longer than 12 characters keep 5 from each end: "Walk cycle final" becomes
    		// "Walk ...final".
    		if ( name.length() > 12)
    			name = name.substring(0, 5) + "..." + name.substring(name.length()-5);
    		
    		String currentProjectFilename = PFM_Project.instance().projectFilename();
    		// The open project is wrapped in angle brackets and, further down, gets the selected
    		// frame.
    		if( currentProjectFilename.compareTo(mFiles[position].getAbsolutePath()) == 0) {
    			textView.setText("< " + name + " >");
    		}
    		else {
    			textView.setText(name);
    		}
    		
    		ImageView imageView = (ImageView) retval.findViewById(R.id.projectItemThumbnail);
    		// Thumbnail path is the project path with the extension removed plus the native
    		// thumbnail suffix. A missing or unreadable file clears the background, so a recycled row
    		// shows no other project's preview.
    		String filename = mFiles[position].getAbsolutePath().replace(
    				Project.kProjectExtension, "") +
    				PFM_Project.projectThumbnailSuffix();
			Bitmap bm = BitmapFactory.decodeFile(filename);
			if( bm != null)
			{
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
        		imageView.setBackgroundDrawable(bd);
			}
			else
				imageView.setBackgroundDrawable(null);
    		
    		if ( currentProjectFilename.compareTo(mFiles[position].getAbsolutePath()) == 0) {
    			// Both frames come from ThemeSwitcher, so they follow the active theme.
    			imageView.setImageResource(ThemeSwitcher.getProjectGallerySelectedFrame());         			
    		}
    		else{
    			imageView.setImageResource(ThemeSwitcher.getProjectGalleryFrame());        			
    		}
     		
    		return retval;
    	}
    }
	private ProjectAdapter mAdapter = null;
	
    /**
     * The open project gets a warning instead of deletion. For any other project, the delete
     * dialog's callback deletes the file and then refreshes through somethingChanged. Every path
     * returns false.
     */
    public AdapterView.OnItemLongClickListener mRenameOrDeleteListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// shouldn't remove the current project...
			// so I have to check it.
			if( !mIsRenaming ) {
		        String currentProjectFilename = AnimationishActivity.mProject.mProject.projectFilename();
		        if( currentProjectFilename.compareTo(mFiles[(int)id].getAbsolutePath()) == 0) {
					Resources res = getResources();
					AlertDialog alertDialog = new AlertDialog.Builder(DashboardActivity.sDashboard).create();
					alertDialog.setTitle(R.string.deleteProject);
					alertDialog.setMessage(res.getString(R.string.cannotPerform));
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
							res.getString(R.string.okString), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
								{ return; }});
					alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.show(); 	        	
		        	return false;
		        }
		        else {
			        Log.i("TOOL", "DELETE ITEM " + id);
			        // The file is looked up again in mFiles by item id when the user confirms.
			        DialogFragment newFragment = DeletePanelDialogFragment.newInstance(view, id,
			        	new DeletePanelDialogFragment.OnDelete() {
							public void onDelete(long itemId) {
								File f = mFiles[(int)itemId];
								AnimationishActivity.mProject.deleteProject(f.getAbsolutePath());
								somethingChanged();
							} }
					);
			        newFragment.show(DashboardActivity.sDashboard.getFragmentManager(), "deletePanel");
	        	}
			}
			mIsRenaming = false;
			return false;
		} };
	/**
	 * Acts only on confirmed single taps and only once mActivity is set.
	 */
	public AdapterView.OnItemSelectedListener mListener = new AdapterView.OnItemSelectedListener() {
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	Log.i("TOOL", "on item selected: " + isSingleTapConfirmed());
    		if( isSingleTapConfirmed() ) {
    			if ( mActivity != null) {
    				// go and loop throug the children and cancel the image
    				// force the selection of the current child
    				int childCount = getChildCount();
    				for ( int frame = 0; frame < childCount; ++frame) {
    					// if this child corresponds to the selected project then mark
    					// it as selected
    					View item = getChildAt(frame);
    					ImageView imageView = (ImageView) item.findViewById(R.id.projectItemThumbnail);
    					// The children cover only the visible items, so a child's adapter position
    					// is the first visible index plus its child index.
    					if ( getFirstVisibleIndex()+frame == position ) {
    		    			imageView.setImageResource(R.drawable.project_panel_selected);         			

    						mCurrentSelection = mFiles[position];
    		    			// Loading happens inside the loop for the child that matches the
    		    			// tapped position, so nothing loads if that item is not on screen.
    		    			DashboardActivity.sDashboard.loadProject(mCurrentSelection);
    					}
    					else {
    		    			imageView.setImageResource(R.drawable.project_panel);        			
    					}
    				}
    			}
    		}
    	}
    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    		// Clears the selection and restores the plain frame on every visible item.
    		mCurrentSelection = null;
    		// we will have to loop on all the views of out children
    		// to lead them were they belong
    		int childCount = getChildCount();
			for ( int frame = 0; frame < childCount; ++frame) {
				View item = getChildAt(frame);

				// do the change of the resource
				ImageView imageView = (ImageView) item.findViewById(R.id.projectItemThumbnail);
				imageView.setImageResource(R.drawable.project_panel);        			

			}
    	} };
    	
    /**
     * Accepts any path that ends in the project extension and rejects null.
     */
    public FileFilter mFilter = new FileFilter() {
    	@Override
    	public boolean accept(File pathname) {
       		// return false if the file doesn't end with the project extension
    		if ( pathname!=null && pathname.getAbsolutePath().endsWith(Project.kProjectExtension))
    			return true;
    		return false;
    	}
    };

    /**
     * Orders names naturally: each name is split on runs of spaces and compared chunk by chunk,
     * ignoring case, with all-digit chunks compared as numbers.
     */
    class AlphaNameComparator implements Comparator<File>  { 
        //override the compare() method
        public int compare(File f1, File f2)
        {
			int result= -1;
			String filename1 = f1.getName();
			String filename2 = f2.getName();
			// The trailing extension is removed so that it takes no part in the comparison.
			filename1 = filename1.replaceAll(".bogo$", "");
			filename2 = filename2.replaceAll(".bogo$", "");

			String chunks1[] = filename1.split("[ ]+");
			String chunks2[] = filename2.split("[ ]+");

			// compare each chunk, when one of the chunk don't match, break the loop.
			int index = 0;
			for ( ; index < chunks1.length && index < chunks2.length; ++index) {
				if( chunks1[index].compareToIgnoreCase(chunks2[index]) == 0 ) {
					continue;
				}
				else {
					// BigInteger lets digit runs of any length compare without overflow. "Project
					// 9" against "Project 10" gives -1, where plain text order would put "10"
					// first.
					if( chunks1[index].matches("[0-9]+") &&
						chunks2[index].matches("[0-9]+") ) {
						BigInteger num1 = new BigInteger(chunks1[index]);
						BigInteger num2 = new BigInteger(chunks2[index]);
						result = num1.compareTo(num2);
						// Equal values written differently, such as "01" and "1", go by their text.
						if (result == 0)
							result = chunks1[index].compareToIgnoreCase(chunks2[index]);
					}
					else
					{
						// assume that it is a string...
						result = chunks1[index].compareToIgnoreCase(chunks2[index]);
					}
					break;
				}
			}
			
			// Only true when every shared chunk matched; then the name with fewer chunks sorts
			// first, so "Walk" precedes "Walk 2".
			if ( index >= chunks1.length || index >= chunks2.length ) {
				if ( chunks1.length == chunks2.length )
				{
					//they are the same, why do the math
					result = 0;
				}
				else
				{
					// assume that the shortest is lesser and the longest is last
					result = chunks1.length < chunks2.length ? -1 : 1;
				}
			}
        	return result;
        } 
    }
    /**
     * Double tap stores the tapped file, using id as an index like the other listeners, and asks
     * the dashboard to duplicate it.
     */
    public class MyDuplicateListener implements HorizontalListView.OnItemDoubleTapListener {

		@Override
		public boolean onDoubleTapItem(AdapterView<?> parent, View view, int position,long id) {
			Log.i("TOOL", "Duplicate item");
    		mCurrentSelection = mFiles[(int)id];
			DashboardActivity.sDashboard.editFile(mySelf, DashboardActivity.kDUPLICATE_MODE);
			Log.i("TOOL", "Duplicate item done");

			return true;
		} }
    
    MyDuplicateListener mDuplicateListener = new MyDuplicateListener();
}
