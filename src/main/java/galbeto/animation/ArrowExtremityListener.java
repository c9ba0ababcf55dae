/*
 * Switches an ImageView between an arrow and a no-arrow image as a scroll view reports reaching or
 * leaving an extremity. State 1 shows the no-arrow image, and any other state shows the arrow. A
 * change to state 1 also plays a click, except on the first report.
 */
package galbeto.animation;

import android.widget.ImageView;

public class ArrowExtremityListener implements HorizontalListView.ScrubExtremityListener {
    ImageView mView;
    int mBitmapArrow;
    int mBitmapNoArrow;
    int mState = -1;
    
    ArrowExtremityListener (ImageView view, int arrow, int noArrow) {
        mView = view;
        mBitmapArrow    = arrow;
        mBitmapNoArrow = noArrow;
    }

     @Override
    public void onStateChanged (int newState) {
         if(mView != null)
         {
             // mState starts at -1, so the first report always sets an image without a sound.
             boolean firstSet = mState == -1;
             
             if(newState != mState)
             {
                 mState = newState;
                 
                 if(mState == 1)
                 {               
                     mView.setImageResource (mBitmapNoArrow);
                     if (!firstSet) {
                         
                        mView.playSoundEffect (android.view.SoundEffectConstants.CLICK);
                     }
                 } else {
                     mView.setImageResource (mBitmapArrow);
                 }
     
             }
         }
    }
}
