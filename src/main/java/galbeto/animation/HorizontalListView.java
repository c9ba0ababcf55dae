/*
 * Lays out a window of equal-width adapter views over a scroll offset and turns touch gestures
 * into scrolling, flings and item callbacks. Data changes, drags, flings and the arrow buttons
 * only change mNextX, mDataChanged or the Scroller and then request a layout. onLayout then clamps
 * the offset, recycles the children that left the window, adds the ones that entered and positions
 * them all. Touches pass through dispatchTouchEvent to a GestureDetector, whose listener does the
 * scrolling and the item callbacks. onInterceptTouchEvent takes the gesture from the children once
 * it scrolls, drags an item out or gains a second finger.
 */
package galbeto.animation;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;

/**
 * Horizontally scrolling strip of adapter views (the timeline, the template library and the
 * dashboard's projects). Items are all as wide as the first one; only the visible ones are
 * children, in adapter order, and views scrolled out are handed back to the adapter as
 * convertView. mNextX is the scroll offset in pixels, applied on the next layout.
 *
 * Gestures: a tap reports onItemSelected twice, on the finger's release and, once no second tap
 * came, again with isSingleTapConfirmed() true; a double tap goes to the OnItemDoubleTapListener,
 * a long press to the OnItemLongClickListener, a drag away from the strip to the
 * OnDragOutListener, and from a second finger on, the gesture belongs to the InsertGestureDetector.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	/** Multiplies the fling velocity (R.dimen.scrollVelocityMultiplier, set by the activity). */
	public static int pixelMultiplier = 1;

	public interface OnItemDoubleTapListener {
		boolean onDoubleTapItem(AdapterView<?> parent, View view, int position, long id);
	}

	/** Told when a finger leaves the strip across it; returning false lets the strip scroll on. */
	public interface OnDragOutListener {
		boolean onDragOutItem(AdapterView<?> parent, View view, int position, long id);
	}

	/** Sees every touch event first; the gestures with more than one finger are its alone. */
	public interface InsertGestureDetector {
		boolean onMotionEvent(MotionEvent ev);
	}

	/** newState is 1 when the strip is scrolled to this listener's end, 0 otherwise. */
	public interface ScrubExtremityListener {
		void onStateChanged(int newState);
	}

	/**
	 * Clamped by onLayout to 0..getMaxX(); a Scroller still running at layout time replaces it
	 * with its own position.
	 */
	protected int mNextX = 0;

	private ListAdapter mAdapter = null;
	private boolean mDataChanged = false;
	/**
	 * Adapter position of child 0; the children hold consecutive positions from here on.
	 */
	private int mFirstIndex = 0;
	/**
	 * Every position is laid out at this width, taken from the first child; it stays 0 until
	 * something has been measured.
	 */
	private int mItemWidth = 0;
	private int mSelectedPosition = INVALID_POSITION;
	/**
	 * Views taken out of the strip, offered back to the adapter as convertView. poll gives null
	 * when the deque is empty, and then the adapter makes a new view.
	 */
	private final ArrayDeque<View> mRecycled = new ArrayDeque<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private OnItemDoubleTapListener mDoubleTapListener = null;
	private OnDragOutListener mDragOutListener = null;
	private InsertGestureDetector mInsertGestureDetector = null;
	private ScrubExtremityListener mLeftExtremity = null;
	private ScrubExtremityListener mRightExtremity = null;
	private Runnable mOnLayoutEnd = null;

	// State of the current touch gesture.
	private boolean mSingleTapConfirmed = false;
	private boolean mScrolling = false;
	private boolean mDraggedOut = false;
	private boolean mMultiTouch = false;

	/**
	 * Any adapter change marks every child stale. The next layout recycles them all and asks the
	 * adapter again, keeping the scroll offset.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}
		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	/**
	 * Posted after each layout while the Scroller runs, so every frame is laid out again.
	 */
	private final Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureListener());
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataObserver);
		reset();
	}

	@Override
	public View getSelectedView() {
		// Position 7 with mFirstIndex 5 is child 2; the result is null when the position is
		// scrolled out of view.
		int index = mSelectedPosition - mFirstIndex;
		return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
	}

	/** Records the selected position; the listener is not called. */
	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
	}

	/** Rebuilds every item view and scrolls back to the start. */
	public void reset() {
		mDataChanged = true;
		mScroller.forceFinished(true);
		mNextX = 0;
		requestLayout();
	}

	public int getFirstVisibleIndex() {
		return mFirstIndex;
	}

	public boolean isSingleTapConfirmed() {
		return mSingleTapConfirmed;
	}

	protected int getMaxX() {
		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		// For example, 10 items of 100 px in a 350 px strip give 650; when all the items fit, the
		// result is 0 and the strip cannot scroll.
		return Math.max(0, count * mItemWidth - getWidth());
	}

	public void setOnDoubleTapListener(OnItemDoubleTapListener listener) {
		mDoubleTapListener = listener;
	}

	public void setOnDragOutListener(OnDragOutListener listener) {
		mDragOutListener = listener;
	}

	public void setInsertGestureDetector(InsertGestureDetector detector) {
		mInsertGestureDetector = detector;
	}

	public void setScrubExtremityListeners(ScrubExtremityListener left, ScrubExtremityListener right) {
		mLeftExtremity = left;
		mRightExtremity = right;
		// Lays out again so the new listeners hear the current edge state at once.
		requestLayout();
	}

	/** Runs at the end of every layout. */
	public void setOnLayoutend(Runnable runnable) {
		mOnLayoutEnd = runnable;
	}

	/**
	 * While arrow is held, the strip scrolls one item towards the left (left true) or the right
	 * every ms milliseconds.
	 */
	public void registerScroller(View arrow, final boolean left, final int ms) {
		final Runnable step = new Runnable() {
			@Override
			public void run() {
				// Starts from the current offset, so each step moves one item on from wherever the
				// strip is; onLayout clamps it at the ends.
				mScroller.startScroll(mNextX, 0, left ? -mItemWidth : mItemWidth, 0, ms);
				requestLayout();
				// Repeats itself every ms milliseconds until the finger lifts.
				postDelayed(this, ms);
			}
		};
		arrow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					// One step runs at once on the press, then the repeats follow; consuming every
					// event keeps the UP coming to this listener.
					step.run();
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					removeCallbacks(step);
				}
				return true;
			}
		});
	}

	public View findViewUnderMotionEvent(MotionEvent ev) {
		return findViewUnderMotionEventX(ev, 0);
	}

	/** The item under the x of the given pointer, or null. */
	public View findViewUnderMotionEventX(MotionEvent ev, int pointerIndex) {
		return findViewAtX(ev.getX(pointerIndex));
	}

	public View findViewUnderDragEvent(DragEvent event) {
		return findViewAtX(event.getX());
	}

	/** -1, 0 or 1 when the drag is over the left, middle or right third of v. */
	public int getDragHorizontalRegionInView(DragEvent event, View v) {
		// x is taken relative to v: with a width of 90, x below 30 gives -1, x from 60 on gives 1,
		// and 0 in between.
		float x = event.getX() - v.getLeft();
		if (x < v.getWidth() / 3f)
			return -1;
		if (x >= v.getWidth() * 2 / 3f)
			return 1;
		return 0;
	}

	private View findViewAtX(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// x is in the strip's coordinates; the left edge counts as inside and the right edge
			// as outside, so adjacent items never both match.
			if (x >= child.getLeft() && x < child.getRight())
				return child;
		}
		return null;
	}

	private int positionOf(View child) {
		// Holds because the children sit in adapter order starting at mFirstIndex.
		return mFirstIndex + indexOfChild(child);
	}

	private void measureItem(View child) {
		// Its own width; at most the strip's height.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	/** Gets the view of position from the adapter (recycling one) and adds it at index. */
	private void addItem(int position, int index) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = generateDefaultLayoutParams();
		// addViewInLayout does not request another layout while this one runs; an index of -1
		// appends.
		addViewInLayout(child, index, params, true);
		measureItem(child);
	}

	private void recycle(View child) {
		removeViewInLayout(child);
		mRecycled.add(child);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		if (mDataChanged) {
			mDataChanged = false;
			// The adapter rebuilds every view, so all children go to the recycler first.
			while (getChildCount() > 0)
				recycle(getChildAt(getChildCount() - 1));
		}

		// The item width, from the first child or else from a view measured for the purpose.
		if (getChildCount() > 0) {
			mItemWidth = getChildAt(0).getMeasuredWidth();
		} else if (mItemWidth == 0 && count > 0) {
			// With no child yet, the first item is measured for its width and parked in the
			// recycler, so the next addItem reuses it.
			View probe = mAdapter.getView(0, mRecycled.poll(), this);
			measureItem(probe);
			mItemWidth = probe.getMeasuredWidth();
			mRecycled.add(probe);
		}

		// computeScrollOffset advances a running fling or arrow scroll to the current time, and
		// its position replaces any drag offset.
		if (mScroller.computeScrollOffset())
			mNextX = mScroller.getCurrX();
		int maxX = getMaxX();
		// Clamping also stops a fling at either end instead of letting it run on.
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= maxX) {
			mNextX = maxX;
			mScroller.forceFinished(true);
		}

		// The visible items are first..last; the others go back to the recycler.
		int w = Math.max(mItemWidth, 1);
		// With w 100, mNextX 250 and a width of 350, first is 2 and last is (250 + 349) / 100 = 5,
		// limited to count - 1.
		int first = mNextX / w;
		int last = Math.min(count - 1, (mNextX + getWidth() - 1) / w);
		// Runs backwards, so a removal leaves the lower indexes, and their positions from the old
		// mFirstIndex, unchanged.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			int position = mFirstIndex + i;
			if (position < first || position > last)
				recycle(getChildAt(i));
		}
		// If leading children were recycled, child 0 now holds first; with no children left, the
		// window starts afresh at first.
		if (getChildCount() == 0 || mFirstIndex < first)
			mFirstIndex = first;
		// When scrolling back, earlier positions are inserted at index 0 one by one, keeping
		// mFirstIndex on child 0.
		for (int position = mFirstIndex - 1; position >= first; position--) {
			addItem(position, 0);
			mFirstIndex = position;
		}
		// Then the positions after the last child are appended, up to last.
		for (int position = mFirstIndex + getChildCount(); position <= last; position++)
			addItem(position, -1);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureItem(child);
			// Position 2 at w 100 and mNextX 250 starts at -50, half out on the left.
			int x = (mFirstIndex + i) * w - mNextX;
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
		}

		// Told on every layout, not only on changes; with maxX 0, both ends report 1.
		if (mLeftExtremity != null)
			mLeftExtremity.onStateChanged(mNextX <= 0 ? 1 : 0);
		if (mRightExtremity != null)
			mRightExtremity.onStateChanged(mNextX >= maxX ? 1 : 0);

		// A fling or an arrow scroll goes on at the next frame.
		if (!mScroller.isFinished())
			post(mRequestLayout);

		if (mOnLayoutEnd != null)
			mOnLayoutEnd.run();
	}

	/**
	 * Every event goes to the gesture detector here, before the children, so that the strip sees
	 * the whole gesture whatever the children do with it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// A new gesture clears the state left by the last one.
		if (action == MotionEvent.ACTION_DOWN) {
			mScrolling = false;
			mDraggedOut = false;
			mMultiTouch = false;
		}
		// The insert detector sees every event, multi-touch included, whatever the strip does with
		// it.
		if (mInsertGestureDetector != null)
			mInsertGestureDetector.onMotionEvent(ev);
		if (action == MotionEvent.ACTION_POINTER_DOWN && !mMultiTouch) {
			// A second finger: the strip's own gestures (taps, long press, scrolling) end here.
			mMultiTouch = true;
			// A copy of the event turned into ACTION_CANCEL makes the GestureDetector drop any
			// pending tap or long press.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			mGesture.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!mMultiTouch)
			mGesture.onTouchEvent(ev);
		// The children still get the event unless onInterceptTouchEvent takes it; returning true
		// keeps the whole gesture coming here.
		super.dispatchTouchEvent(ev);
		return true;
	}

	/** Once the strip scrolls or drags an item out, the children's touch is cancelled. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mScrolling || mDraggedOut || mMultiTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consumes what the strip intercepted; the gesture work was already done in
		// dispatchTouchEvent.
		return true;
	}

	private void itemSelected(MotionEvent e) {
		View child = findViewUnderMotionEvent(e);
		OnItemSelectedListener listener = getOnItemSelectedListener();
		// A tap between or past the items selects nothing and calls no listener.
		if (child != null) {
			mSelectedPosition = positionOf(child);
			if (listener != null)
				listener.onItemSelected(this, child, mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
		}
	}

	/** The deepest long-clickable view under (x, y), given in v's parent's coordinates. */
	private static View longClickableUnder(View v, float x, float y) {
		if (v.getVisibility() != VISIBLE || x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y >= v.getBottom())
			return null;
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				// x and y are moved into the group's own coordinates, scroll included; the
				// children are tried from the last-drawn one down.
				View found = longClickableUnder(group.getChildAt(i), x - v.getLeft() + v.getScrollX(), y - v.getTop() + v.getScrollY());
				if (found != null)
					return found;
			}
		}
		// With no long-clickable descendant under the point, the result is v itself if it takes
		// long clicks.
		return v.isLongClickable() ? v : null;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a fling, so the finger holds the strip.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			itemSelected(e);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mSingleTapConfirmed = true;
			itemSelected(e);
			mSingleTapConfirmed = false;
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View child = findViewUnderMotionEvent(e);
			if (child != null && mDoubleTapListener != null) {
				int position = positionOf(child);
				mDoubleTapListener.onDoubleTapItem(HorizontalListView.this, child, position, mAdapter.getItemId(position));
			}
			return true;
		}

		/**
		 * A view inside the item that takes long presses itself (the project's name) gets this
		 * one first, and the item's listener after it, as ProjectGallery expects.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			View child = findViewUnderMotionEvent(e);
			if (child == null)
				return;
			// e's x and y are in the strip's coordinates, which are the child's parent
			// coordinates, as longClickableUnder expects.
			View inner = longClickableUnder(child, e.getX(), e.getY());
			if (inner != null) {
				// Clears the view's own pending long-press check, so the long click comes from
				// here only.
				inner.cancelLongPress();
				inner.performLongClick();
			}
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (listener != null) {
				int position = positionOf(child);
				listener.onItemLongClick(HorizontalListView.this, child, position, mAdapter.getItemId(position));
			}
		}

		/**
		 * The first move of a gesture decides: across the strip (more vertical than horizontal)
		 * it offers the item to the drag-out listener, else the strip scrolls.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mDraggedOut)
				return true;
			// Only before the strip has scrolled: a mostly vertical first move, such as 5 px
			// across and 20 px down, offers the item under the press point.
			if (!mScrolling && e1 != null && mDragOutListener != null
					&& Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
				View child = findViewUnderMotionEvent(e1);
				if (child != null) {
					int position = positionOf(child);
					// A false result lets this gesture go on as a scroll.
					mDraggedOut = mDragOutListener.onDragOutItem(HorizontalListView.this, child, position, mAdapter.getItemId(position));
					if (mDraggedOut)
						return true;
				}
			}
			mScrolling = true;
			// distanceX is the last x minus this x, so a finger moving left raises mNextX and
			// shows later items.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mDraggedOut)
				return true;
			// Negated, because a finger moving right must lower mNextX; the fling is bounded to
			// 0..getMaxX(), and a multiplier of 2 doubles its speed.
			mScroller.fling(mNextX, 0, (int) (-velocityX * pixelMultiplier), 0, 0, getMaxX(), 0, 0);
			requestLayout();
			return true;
		}
	}
}
