/*
 * Shows one timeline panel as a cell with a single ImageView child: its background holds the
 * panel's thumbnail and its image holds a theme-dependent frame overlay. Thumbnails come from the
 * native thumbnail manager as RGBA bytes and are converted to bitmaps. They are kept in a static
 * cache keyed by panel position, shared by all cells under a lock. Cells register with the main GL
 * view when laid out and unregister on detach. scheduleUpdate debounces requests before queueing
 * the renderer's thumbnail pass on the GL thread, and view changes are posted back to the UI
 * thread.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFM_ThumbnailManager;

public class TimelineCellView extends ViewGroup implements GLSurfaceViewImpl.SubviewInterface {
	public static int ITEM_WIDTH = 1;
	public static int ITEM_HEIGHT = 1;
	
	/**
	 * Pixel size of thumbnails from the native manager; initView copies these into ITEM_WIDTH and
	 * ITEM_HEIGHT. They stay zero until assigned, which would give zero-size cells and bitmaps.
	 */
	public static int RENDERED_ITEM_WIDTH;
	public static int RENDERED_ITEM_HEIGHT;
	
	public static final int CURRENT = 1;
	public static final int UNUSED = 2;
	public static final int DEFAULT = 3;
	public static final int CURRENT_LEFT = 4;
	public static final int CURRENT_RIGHT = 5;
	
	public int currentState = DEFAULT;
	public boolean mAttached = true;
	/**
	 * Panel index shown by this cell and its cache key; -1 until setPosition is called.
	 */
	private long mPosition = -1;
	/**
	 * Right edge from the last layout; it stays -1 until the cell is laid out, and until then
	 * updateThumbnail does nothing.
	 */
	public int mRight = -1;
	public int mCurrentTheme = -1;
	
	/**
	 * Times from SystemClock.elapsedRealtime: mLastCacheChange marks the latest cache clear or
	 * removal, and mLastUpdate records which change the last queued pass started from.
	 */
	public static long mLastUpdate = -1;
	public static long mLastCacheChange = -1;
	
	   /**
	    * Skips the pass during playback and until the renderer has drawn once, so nothing is
	    * queued before the GL side is ready.
	    */
	   public static void updateThumbnails()
	   {
	      if (AnimationishActivity.isPlaybackOn) return;
	      if (AnimationishActivity.mMainGLView == null) return;
	      if (AnimationishActivity.mMainGLView.mRenderer == null) return;
	      if (AnimationishActivity.mMainGLView.mRenderer.mFirstDrawDone == false) return;
	      mLastUpdate = mLastCacheChange;
	      AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
	         public void run()
	         {            
	            AnimationishActivity.mMainGLView.mRenderer.updateThumbnails();
	         }    
	      });    
	   }
	   
	   public static Timer mThumbnailTimer = null;
	   /**
	    * Cancels any pending timer and starts a new one, so a burst of calls within 50 ms leads to
	    * a single updateThumbnails call.
	    */
	   public static void scheduleUpdate()
	   {
	      if (mThumbnailTimer != null)
	      {
	         mThumbnailTimer.cancel();
	         mThumbnailTimer.purge();
	      }
	      mThumbnailTimer = new Timer();
	      mThumbnailTimer.schedule(new TimerTask() {
	         public void run()
	         {
	            updateThumbnails();
	         }
	         }, 50);
	   }
	   
	   /**
	    * Every access in this class synchronizes on this map itself.
	    */
	   private static TreeMap<Long, BitmapDrawable> sBitmapCache = new TreeMap<Long, BitmapDrawable>();
	   
	   public static void clearCache()
	   {
	      synchronized(sBitmapCache)
	      {
	         sBitmapCache.clear();
	         mLastCacheChange = SystemClock.elapsedRealtime();
	      }
	   }
	   
	   /**
	    * Drops only the current panel's thumbnail, so that panel alone is rendered again on the
	    * next pass.
	    */
	   public static void clearCurrentFrame()
	   {
	      long panel = PFM_Project.instance().getCurrentPanel();
	      synchronized(sBitmapCache) {
	         sBitmapCache.remove (panel);
	         mLastCacheChange = SystemClock.elapsedRealtime();
	      }
	   }
	   
	   /**
	    * Applies the cached drawable for the new position if there is one; otherwise the previous
	    * background stays until updateThumbnail stores a new one. The identity check avoids
	    * setting the same drawable again.
	    */
	   public void setPosition(long position) 
	   {
	      mPosition = position;
	      
	      synchronized(sBitmapCache) {
	         if (mImageView != null)
	         {
	            if (sBitmapCache.containsKey(mPosition)) {
	               BitmapDrawable bd = sBitmapCache.get(mPosition);
	               if (mImageView.getBackground() != bd)
	                  mImageView.setBackgroundDrawable(bd);
	            }
	         }
	      }
	   }
	  
	   /**
	    * Unregisters from the GL view by position; onLayout registers the cell again the next time
	    * it is laid out.
	    */
	   public void onDetachedFromWindow()
	   {
	      mAttached = false;
	      AnimationishActivity.mMainGLView.removeSubview(mPosition);
	      super.onDetachedFromWindow();
	   }
	   
	   public void reuseView()
	   {	      
	      mImageView.setVisibility(View.VISIBLE);
	   }
	   
	   public void onAttachedToWindow()
	   {
	      mAttached = true;
	      super.onAttachedToWindow();
	   }
	   
	   public long position() { return mPosition; }
	   
	   @Override
	   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	      // The null check guards only the addSubview call; mRight and the child layout are set on
	      // every pass. The single child fills the whole cell.
	      if (AnimationishActivity.mMainGLView != null)
	         AnimationishActivity.mMainGLView.addSubview(mPosition, this);
	         mRight = right;
	         final int count = getChildCount();
	         for (int i=0; i<count; i++) {
	            final View child = getChildAt(i);

	            child.layout(0, 0, right-left, bottom-top);
	         }
	   }
	   
	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	            // Width is always ITEM_WIDTH whatever the spec says; height takes the size the
	            // parent offers.
	            setMeasuredDimension(ITEM_WIDTH, MeasureSpec.getSize(heightMeasureSpec));
	   }
	   
	   ImageView mImageView;
	   
	   public void initView(Context context, TimelineCtrl ctrl)
	   {
	      if (mImageView != null)
	         this.removeView(mImageView);
	      ITEM_WIDTH = RENDERED_ITEM_WIDTH;
	      ITEM_HEIGHT = RENDERED_ITEM_HEIGHT;
	      
	      mImageView = null;
	      ImageView iv = new ImageView(context);
	      LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	      iv.setLayoutParams(lp);
	      // An impossible state forces the next setFrame call to set the frame image.
	      currentState = -1;
	      mAttached = true;
	      iv.setBackgroundResource(R.drawable.timelinecell);
	      iv.setImageResource(ThemeSwitcher.getTimelineFrame());
	      iv.setScaleType(ImageView.ScaleType.FIT_XY);
	      setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	      addView(iv);
	      mImageView = iv;
	   }
	   
	   public static TimelineCellView createCell(Context context, TimelineCtrl ctrl) {
	      TimelineCellView ret = new TimelineCellView(context);
	      ret.initView(context, ctrl);
	      return ret;
	   }
	   
	   public TimelineCellView(Context context) {
		   super(context);
	   }
	   
	   public void setFrame(int state) {
	      // Redraws when the state changes or when the theme has changed since the last call.
	      // Example: CURRENT under theme 2 with the default mapping shows the metallic selected
	      // frame.
	      if (state != currentState || mCurrentTheme != ThemeSwitcher.currentTheme())
	      {
	    	  mCurrentTheme = ThemeSwitcher.currentTheme();
	    	  
	         currentState = state;
	         
	         if (state == CURRENT)
	         {
	            mImageView.setImageResource(ThemeSwitcher.getTimelineSelectedFrame());
	         }
	         else if (state == CURRENT_LEFT)
	         {
	            mImageView.setImageResource(ThemeSwitcher.getTimelineSelectedLeftFrame());
	         }
	         else if (state == CURRENT_RIGHT)
	         {
	            mImageView.setImageResource(ThemeSwitcher.getTimelineSelectedRightFrame());   
	         }
	         else if (state == UNUSED)
	         {
	            mImageView.setImageResource(ThemeSwitcher.getTimelineUnusedFrame());
	         }
	         else
	         {
	            mImageView.setImageResource(ThemeSwitcher.getTimelineFrame());
	         }
	      }
	   }
	   
	   public boolean thumbnailIsValid()
	   {
	      synchronized(sBitmapCache) {
	      
	      if (sBitmapCache.containsKey(mPosition))
	         return true;
	      else 
	         return false;
	      }
	   }
	   
	   public void updateThumbnail()
	   {
	      // Detached cells and cells not yet laid out are skipped.
	      if (mAttached == false || mRight < 0) return;
	      
	      if (thumbnailIsValid())
	      {
	         // A cached thumbnail is applied again on the UI thread instead of being rendered
	         // again.
	         AnimationishActivity.sActivity.mMainGLView.post(new Runnable() {
	            public void run() {
	               setPosition(mPosition);
	            }
	         });
	         return;
	      }
	      
	      Log.i("Timeline", "update thumbnail for " + mPosition + " right: " + mRight);
	         
	      final long position = mPosition;
	      if (mImageView != null)
	      {   
	         PFM_ThumbnailManager thumbnailManager = PFM_ThumbnailManager.instance();
	         // Four bytes per pixel; an 80 by 60 thumbnail needs 19200 bytes for 4800 pixels.
	         int size = RENDERED_ITEM_HEIGHT * RENDERED_ITEM_WIDTH * 4;
	         byte[] bytes = new byte[size];
	         int rendered = (int)thumbnailManager.thumbnailForPanel((int)position, bytes, size);
	
	         // convert RGBA bytes into ARGB pixels
	         int nColors = RENDERED_ITEM_HEIGHT * RENDERED_ITEM_WIDTH;
	         int [] colors = new int[nColors];
	         for (int index = 0; index < nColors; ++index)
	         {
	            byte alpha = bytes[index * 4 + 3];
	            byte red = bytes[index * 4];
	            byte green = bytes[index * 4 + 1];
	            byte blue = bytes[index * 4 + 2];
	            // Masking with 0xff stops the signed bytes from sign-extending into the higher
	            // channels.
	            colors[index] = ((alpha & 0xff) << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
	         }
	         Bitmap unscaled = Bitmap.createBitmap(colors, RENDERED_ITEM_WIDTH,	RENDERED_ITEM_HEIGHT, Bitmap.Config.ARGB_8888);
	         Bitmap bitmap = unscaled;
	         // Scales only when ITEM_WIDTH or ITEM_HEIGHT differs from the rendered size, then
	         // recycles the unscaled bitmap.
	         if (RENDERED_ITEM_WIDTH != ITEM_WIDTH || RENDERED_ITEM_HEIGHT != ITEM_HEIGHT)
	         {
	            bitmap = Bitmap.createScaledBitmap(unscaled, ITEM_WIDTH, ITEM_HEIGHT, true);
	            unscaled.recycle();
	         }
	         if (bitmap != null)
	         {
	            final BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
	            // The position and view are captured now, so the result is stored under the panel
	            // that was rendered even if the cell moves before the runnable runs.
	            final ImageView imageView = mImageView;
	            AnimationishActivity.sActivity.mMainGLView.post(new Runnable() {
	               public void run() {
	                  synchronized(sBitmapCache) {
	                  
	                  sBitmapCache.remove (position);
	                  sBitmapCache.put(position, bd);
	                  }
	                  imageView.setBackgroundDrawable(bd);
	               }
	            });
	         }            
	      }
	      
	   }
}
