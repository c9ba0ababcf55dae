/*
 * Shows the scene's panels as a horizontal strip of cells and turns taps, double taps, long
 * presses, two-finger spreads and drags into panel edits on the native project. Each edit is
 * queued onto the GL view's event thread, and after the native call returns, a second runnable is
 * posted back to refresh the adapter and request a render. The adapter pads the panel count with
 * filler cells and gives each created cell a frame: current, current with an insert side, unused
 * or default. Drag state is shared through the static fields mCurrentDragPosition and
 * mCurrentDraggedOutPosition, which the drag listener writes and the drop handlers and
 * updateCurrent read.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.content.ClipData;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import galbeto.animation.nativeCore.PFM_Project;

public class TimelineGallery extends HorizontalListView implements TimelineCtrl
{
	/**
	 * Position of the panel being dragged out of the strip, or -1 when the current drag carries a
	 * template instead; set by MyDragOutListener and reset on drop and on drag end.
	 */
	public static int mCurrentDraggedOutPosition = -1;
	/**
	 * Side of the hovered cell during a drag, from getDragHorizontalRegionInView: negative selects
	 * INSERT_LEFT, positive INSERT_RIGHT, zero REPLACE. It is static, so every gallery instance
	 * shares it.
	 */
	public static int mCurrentDragPosition = 0;
	/**
	 * When true the constructor runs init itself; otherwise init must be called before any
	 * callback touches mAdapter.
	 */
	public static boolean callInit = false;
	public Adapter mAdapter;

	/**
	 * Lets refreshPanels notify the adapter without the observer calling
	 * TimelineCellView.clearCache.
	 */
	boolean mClearCacheOnInvalidate = true;
	/**
	 * Both kinds of data set notification call TimelineCellView.clearCache unless
	 * mClearCacheOnInvalidate has been switched off.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged () {
			if (mClearCacheOnInvalidate)
				TimelineCellView.clearCache();
		}
		@Override
		public void onInvalidated () {
			if (mClearCacheOnInvalidate)
				TimelineCellView.clearCache();
		}
	};

	public TimelineGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TimelineGallery.callInit)
			this.init ();
	}

	public void init()
	{
		// the adapter, need this
		mAdapter = new Adapter(this.getContext(), this);
		// Registered before setAdapter, so every later notifyDataSetChanged passes through
		// mObserver.
		mAdapter.registerDataSetObserver(mObserver);
		this.setAdapter(mAdapter);

		// listeners
		this.setOnItemSelectedListener(new MyItemSelectedListener());
		setSelection(0);
		mDragListener = new MyDragListener();
		this.setOnDragListener(mDragListener);
		this.setOnItemLongClickListener(new MyLongClickListener());
		this.setOnDoubleTapListener(new MyDoubleClickListener());
		this.setInsertGestureDetector(new MyInsertGestureDetector());
		this.setOnDragOutListener(new MyDragOutListener());

		// on layout end, we need to update all cells geometry
		this.setOnLayoutend(new Runnable() {
			public void run() {
				TimelineCellView.scheduleUpdate();
			}
		});
	}

	public void onSceneModified()
	{
	}

	/**
	 * Reapplies the cell frames around the project's current panel so the selection marks are
	 * drawn again.
	 */
	public void onThemeChanged()
	{
    	mAdapter.updateCurrent( AnimationishActivity.mProject.mProject.getCurrentPanel() );
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// -1 matches no cell position, so later getView calls frame no cell as CURRENT.
		mAdapter.currentItem =-1;
	}


	@Override
	public long numCells() {
		return AnimationishActivity.mProject.mProject.getNumberOfPanelsInScene();
	}

	@Override
	public long currentCell() {
		return AnimationishActivity.mProject.mProject.getCurrentPanel();
	}

	/**
	 * Sets the activity's current panel first, then reframes the cells. During a left-insert drag,
	 * updateCurrent may move the current panel one step further left.
	 */
	@Override
	public void selectCell(long position) {
		AnimationishActivity.sActivity.setCurrentPanel((int)position);
		mAdapter.updateCurrent(position);
	}
	
	
	/**
	 * If FeatureTokens rejects the dragged template, only the buy dialog opens. Otherwise the drag
	 * side picks the drop option; for example -1 gives INSERT_LEFT. The category and template
	 * index are copied into finals before queuing, because the GL thread runs the drop later.
	 */
	public void dropTemplateOnCell(TimelineCellView cell) {
		final int position = (int) cell.position();
		Log.i("Drag", "Dropped template index " + LibraryGallery.mDraggedId);
    	final long category = AnimationishActivity.mTemplateManager.defaultCategory ();
    	final long tplIndex = LibraryGallery.mDraggedId;
    	if (!FeatureTokens.isTemplateValid(LibraryGallery.mDraggedId)) {
    		AnimationishActivity.sActivity.popupBuyDialog("bg2_feature_library");
    	} else {
        	PFM_Project.DropOption currentOption = PFM_Project.DropOption.REPLACE;
        	if(mCurrentDragPosition < 0) {
        		currentOption = PFM_Project.DropOption.INSERT_LEFT;
        	} else if (mCurrentDragPosition > 0) {
        		currentOption = PFM_Project.DropOption.INSERT_RIGHT;
        	}
        	final PFM_Project.DropOption option = currentOption;
        	
        	// display feedback
        	mCurrentDragPosition = 0;
        	this.mAdapter.updateCurrent(position);
        	
        	// queue call on the GL thread
    		AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
    			@Override
    			public void run() {
    				Log.i("Drag", "dropTemplateAtFrame " + position);
    				PFM_Project.instance().dropTemplateAtFrame(category, tplIndex, position, option);
    				Log.i("Drag", "Dropped returned");
    	            AnimationishActivity.mMainGLView.post(new Runnable() {
    	            	public void run() {
    	                	mAdapter.notifyDataSetChanged();
    	                	AnimationishActivity.mMainGLView.requestRender();
    	            	}
    	            });
    			}
    		});
    	}
	}

	// update all views (but not their actual geometry),
	// in order to reflect panels content update
	void refreshPanels() {
		// DataSetObservable notifies its observers synchronously, so the flag is off only for this
		// one notification and is restored straight after it.
		mClearCacheOnInvalidate = false;
		mAdapter.notifyDataSetChanged();
		mClearCacheOnInvalidate = true;
	}
	
	/**
	 * id equals position here (getItemId returns the position). When duplicatePanel succeeds, the
	 * copy is assumed to sit at panelId + 1 and is selected; on failure the UI is left unchanged.
	 */
	class MyDoubleClickListener implements OnItemDoubleTapListener {
		@Override
		public boolean onDoubleTapItem(AdapterView<?> parent, View view, int position, long id) {
			Log.i("TimelineCell", "duplicate "+ id);
			final long panelId = id;
			AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
				@Override
				public void run () {
					if (PFM_Project.instance().duplicatePanel((int)panelId)) {
			            AnimationishActivity.mMainGLView.post(new Runnable() {
			            	@Override
			            	public void run() {
			            		TimelineGallery.this.selectCell (panelId + 1);
 			                	mAdapter.notifyDataSetChanged();
			            	}
			            });
					}
				}
			});
			return true;
		}
	}

	/**
	 * Only the dialog's onDelete callback queues deletePanel, and the strip is refreshed only if
	 * the native call reports success. Returning true consumes the long press.
	 */
	class MyLongClickListener implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			DialogFragment newFragment = DeletePanelDialogFragment.newInstance (view, id, new DeletePanelDialogFragment.OnDelete() {
				@Override
				public void onDelete(long id) {
					final long panelId = id;
					AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
						@Override
						public void run () {
							if (PFM_Project.instance().deletePanel((int)panelId)) {
					            AnimationishActivity.mMainGLView.post(new Runnable() {
					            	@Override
					            	public void run() {
			 		                	mAdapter.notifyDataSetChanged();
			 		                	AnimationishActivity.mMainGLView.requestRender();
					            	}
					            });
							}
						}
					});
				}});
			newFragment.show(AnimationishActivity.sActivity.getFragmentManager(), "deletePanel");
			return true;
		}
	}

	class MyItemSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent , View view, int position, long id) {
			Log.i("Timeline", "onItemSelected: " + position + " " + id);
			// Filler cells pass ids at or beyond the panel count to selectCell unchanged.
			TimelineGallery.this.selectCell(id);
			// if we are at the end of the gallery, the cells may have needs to be reloaded as they may change
			if (id == AnimationishActivity.mProject.mProject.getNumberOfPanelsInScene() - 1) {
				TimelineGallery.this.refreshPanels();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.i("Timeline", "onNothingSelected");
			// Falls back to the first panel.
			TimelineGallery.this.selectCell(0);
		}
	}

	/**
	 * Two-finger insert gesture: the first finger lands on a real panel, the second on a
	 * neighbouring panel, then a spread wider than 1.5 cell widths queues one blank-panel insert.
	 * operationPerformed limits this to one insert until a finger lands or lifts again.
	 */
	class MyInsertGestureDetector implements InsertGestureDetector {
		private boolean firstValid = false;
		private boolean secondValid = false;
		private long firstId = -1;
		private long secondId = -1;
		private boolean operationPerformed = false;

		public boolean onMotionEvent(MotionEvent ev) {
			boolean retval = false;

			// looking for two fingers down
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				operationPerformed = false;
				Log.i("GESTURE", "DOWN " + ev.getX(0));
				// Only a touch on an existing panel arms the gesture; touches on filler cells
				// leave firstValid unchanged.
				View v = TimelineGallery.this.findViewUnderMotionEvent(ev);
				if (v != null) {
					TimelineCellView cv = (TimelineCellView) v;
					long position = cv.position();
					if (position < PFM_Project.instance().getNumberOfPanelsInScene()) {
						firstId = position;
						firstValid = true;
						retval = true;
					}
				}
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
			{
				operationPerformed = false;
				Log.i("GESTURE", "SECOND DOWN " + ev.getX(0));
				View v = TimelineGallery.this.findViewUnderMotionEventX(ev, 1);
				if (v != null) {
					if (firstValid) {
						TimelineCellView cv = (TimelineCellView) v;
						long position = cv.position();
						if (position < PFM_Project.instance().getNumberOfPanelsInScene()) {
							secondId = position;
							// Neighbours only: with the first finger on 3, a second finger on 2 or
							// 4 is valid and one on 5 is not.
							secondValid = (position == firstId + 1) || (position + 1 == firstId);
							retval = true;
						}
						Log.i("GESTURE", "ids " + firstId + " " + secondId);
					}
				}
			}

			// looking for two fingers up
			if (ev.getActionMasked() == MotionEvent.ACTION_UP)
			{
				// A lift returns true only if this gesture inserted a panel, so the gallery
				// consumes that up event instead of treating it as a tap.
				retval = operationPerformed;
				operationPerformed = false;
				Log.i("GESTURE", "UP " + retval);
				firstValid = false;
				firstId = -1;
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
			{
				retval = operationPerformed;
				operationPerformed = false;
				Log.i("GESTURE", "SECOND UP " + retval);
				secondId = -1;
				secondValid = false;
			}

			// looking for the fingers distance to be wide
			if (!operationPerformed)
			{
				if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
					if (firstValid && secondValid && ev.getPointerCount() == 2) {
						// Only horizontal separation counts, and the sign is dropped because
						// either finger may be on the left.
						float distance = ev.getX(0) - ev.getX(1);
						if (distance < 0) distance = -distance;
						if (distance > (TimelineCellView.ITEM_WIDTH * 1.5)) {
							retval = true;
							operationPerformed = true;

							// Fingers on 3 and 4 give insertPoint 4, which is passed to
							// insertBlankPanelAfter.
							final long insertPoint = firstId < secondId ? secondId : firstId;
							AnimationishActivity.mMainGLView.queueEvent(new Runnable () {
								@Override
								public void run () {
									Log.i("GESTURE", "INSERTING FRAME");
									PFM_Project.instance().insertBlankPanelAfter((int)insertPoint);
									AnimationishActivity.mMainGLView.post(new Runnable() {
										@Override
										public void run() {
											TimelineGallery.this.mAdapter.notifyDataSetChanged();
											AnimationishActivity.mMainGLView.requestRender();
										}
									});
								}
							});
						}
					}
				}
			}

			return retval;
      }
	}

	/**
	 * Only real panels (id below the panel count) start a platform drag. The ClipData is empty and
	 * the cell view is the local state. Recording the source position makes the drop handler treat
	 * this drag as a panel move rather than a template drop. The method always returns false.
	 */
	class MyDragOutListener implements OnDragOutListener {
		@Override
		public boolean onDragOutItem(AdapterView<?> parent, final View view, int position, long id)
		{
			if (id < AnimationishActivity.mProject.mProject.getNumberOfPanelsInScene() && view != null) {
				mCurrentDraggedOutPosition = position;
				final ClipData data = ClipData.newPlainText("", "");
				final DragShadowBuilder shadowBuilder = new DragShadowBuilder(view);
				
				view.startDrag(data, shadowBuilder, view, 0);
			}
			return false;
		}

	}
    /**
     * Moves panel from onto cell to, with pos as the side. The move is skipped when it would
     * change nothing: from 3, to 2, pos 1 (right of 2) gives 2 + 1 == 3. A drop on the source
     * itself is skipped as well. Afterwards, the panel the project reports as current is selected.
     */
    void internalPanelDrag(final int from, final long to, int pos)
	{
		Log.i("Drag", "internal drag " + from + " to " + to + " pos: " + pos);
	    if (from != to && (int)to + pos != from) {
	    	Log.i("Drag", "Performing operation");
	      PFM_Project.DropOption currentOption = PFM_Project.DropOption.REPLACE;
	      if (pos < 0)
	        currentOption = PFM_Project.DropOption.INSERT_LEFT;
	      else if (pos > 0)
	        currentOption = PFM_Project.DropOption.INSERT_RIGHT;

	      // queue call on GL thread
	      final PFM_Project.DropOption option = currentOption;
	      // The move runs on the GL thread, and the selection and adapter refresh are posted back
	      // once it returns.
	      AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
	    	  public void run() {
	    	          PFM_Project.instance().movePanelTo(from, (int)to, option);
                      AnimationishActivity.mMainGLView.post(new Runnable() {
                      	@Override
                      	public void run() {
                      		int newP = PFM_Project.instance().getCurrentPanel();
                      		TimelineGallery.this.selectCell (newP);
         		          	TimelineGallery.this.mAdapter.notifyDataSetChanged();
         		          	AnimationishActivity.mMainGLView.requestRender();
                      	}
                      });
	    	  }
	      });
	    } else
	    	Log.i("Drag", "Nothing to do");
	  }

	MyDragListener mDragListener = null;
	class MyDragListener implements OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Returning true for every action, including ACTION_DRAG_STARTED, keeps the strip
			// receiving the whole drag sequence.
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				Log.i("Drag", "ACTION_DRAG_ENTERED");
				break;
			// Each location update recomputes the side and selects the hovered cell, which makes
			// updateCurrent draw the insert marker.
			case DragEvent.ACTION_DRAG_LOCATION:
				View target = findViewUnderDragEvent(event);
				if (target != null) {
					mCurrentDragPosition = getDragHorizontalRegionInView(event, target);
					TimelineCellView cv = (TimelineCellView) target;
					selectCell(cv.position());
				}
				break;
			// Clears both drag fields and redraws the cells without clearing their cache.
			case DragEvent.ACTION_DRAG_ENDED:
				Log.i("Drag", "DRAG_ENDED");
				mCurrentDragPosition = 0;
				mCurrentDraggedOutPosition = -1;
				refreshPanels ();
				break;
			// Leaving the strip drops the insert marker and restores the frame of the project's
			// current panel.
			case DragEvent.ACTION_DRAG_EXITED:
				mCurrentDragPosition = 0;
				selectCell(PFM_Project.instance().getCurrentPanel());
				break;
			case DragEvent.ACTION_DROP:
				target = findViewUnderDragEvent(event);
				if (target != null) {
					TimelineCellView cv = (TimelineCellView) target;
					mCurrentDragPosition = getDragHorizontalRegionInView(event, target);

					// a panel dragged out of the timeline, otherwise a template
					if (mCurrentDraggedOutPosition != -1) {
						internalPanelDrag(mCurrentDraggedOutPosition, cv.position(), mCurrentDragPosition);
					}
					else {
						dropTemplateOnCell(cv);
					}
					mCurrentDraggedOutPosition = -1;
				}

				break;
			default:
				break;
			}
			return true;
		}
	}
    /**
     * Adapter over cell positions: each item and id is simply its position. It keeps every cell
     * view it creates in mViews, so updateCurrent can reframe them without a relayout.
     */
    public class Adapter extends BaseAdapter {
        ArrayList<TimelineCellView> mViews = new ArrayList<TimelineCellView>();
        TimelineCtrl mCtrl = null;

        /**
         * Read from the project once, when the adapter is built.
         */
        public long currentItem = AnimationishActivity.mProject.mProject.getCurrentPanel();

		private Context myContext;

        public Adapter(Context c, TimelineCtrl ctrl) {
            myContext = c;
            mCtrl = ctrl;
        }

        public int getCount() {
        	// Always at least 15 cells and at least 10 fillers: 3 panels give 13, raised to 15; 8
        	// panels give 18.
        	long c = mCtrl.numCells() + 10;
        	if (c < 15)
        		return 15;
        	return (int)c;
        }

        public void updateCurrent(long position)
        {
        	// An insert-left on cell p > 0 is shown as an insert-right on p - 1, which also
        	// becomes the current panel. On cell 0 it stays as insert-left, CURRENT_LEFT.
        	int currentDragPosition = mCurrentDragPosition;
        	if (mCurrentDragPosition == -1 && position > 0)
        	{
        		--position;
        		currentDragPosition = 1;
        		AnimationishActivity.sActivity.setCurrentPanel((int)position);
        	}

        	currentItem = position;

    		long numCells = mCtrl.numCells();
			// Only cells already created by getView are reframed here; a cell created later gets
			// its frame in getView.
			for(int i = 0 ; i < mViews.size(); ++i)
			{
				TimelineCellView v = mViews.get(i);

				long p = v.position();
				if (p == position) {
					if(currentDragPosition == 0) {
						v.setFrame(TimelineCellView.CURRENT);
					} else if (currentDragPosition == 1) {
						v.setFrame(TimelineCellView.CURRENT_RIGHT);
					}
					else {
						v.setFrame(TimelineCellView.CURRENT_LEFT);
					}
				}
				else {
					// UNUSED marks filler cells past the last panel, DEFAULT real unselected
					// panels.
					if (p >= numCells)
						v.setFrame(TimelineCellView.UNUSED);
					else
						v.setFrame(TimelineCellView.DEFAULT);
				}
			}
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	TimelineCellView cell;
            // Recycled cells are reinitialised and reused, and only new cells are added, so mViews
            // holds each distinct cell once.
            if (convertView == null) {
                cell = TimelineCellView.createCell(myContext, mCtrl);
                mViews.add(cell);
            } else
            {
            	cell = (TimelineCellView) convertView;
            	cell.initView(myContext, mCtrl);
            }
            cell.setPosition(position);

            // update frame according to selection
			long numCells = mCtrl.numCells();
            // getView sets only plain CURRENT; the insert-side frames come from updateCurrent
            // alone.
            if (position == currentItem)
            {
            	cell.setFrame(TimelineCellView.CURRENT);
            }
            else {
            	if (position >= numCells)
            		cell.setFrame(TimelineCellView.UNUSED);
            	else
            		cell.setFrame(TimelineCellView.DEFAULT);
            }

            return cell;
        }
    }
}
