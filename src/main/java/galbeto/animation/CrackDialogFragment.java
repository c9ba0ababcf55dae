/*
 * Full-screen dialog that plays a five-frame crack image animation, centred on a screen position,
 * with a sound. makeCrackOnStandby schedules myShow after kLongPressTime, and cancelCrack removes
 * that pending call, so a press released early shows nothing. myShow stores the position, shows
 * the dialog and starts a new MediaPlayer, which onDismiss releases. onCreateView restarts the
 * frames, and onStart sizes the window to the display and places the image. A tap dismisses the
 * dialog only once the last frame is shown.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import galbeto.FlipBoomToshiba.R;

public class CrackDialogFragment extends DialogFragment {
    /**
     * 3000 ms, so the crack appears after a three-second hold.
     */
    public static int kLongPressTime = 3000; // in milliseconds.
    Handler mAnimationHandler = new Handler();
    ImageView crackView = null;
    MediaPlayer mPlayer = null;
    private int mAnimationState = 0;
    final Handler mCrackHandler = new Handler(); // Used for long press.
    Runnable mCrackRunnable = null; // Used for long press.
    /**
     * Stays {0,0} until myShow assigns the caller's array; that assignment shares the array rather
     * than copying it.
     */
    private int mCrackPosition[] = new int[2];
    
    
    static CrackDialogFragment newInstance()
    {
        CrackDialogFragment f = new CrackDialogFragment();
        
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setStyle (DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.cracklayout, container, false);
        getDialog ().setCanceledOnTouchOutside (true);
        crackView = (ImageView)v.findViewById(R.id.crackImageView);
        // Reset so the frames start over each time the view is created.
        mAnimationState = 0;
        updateDrawable();
        v.setOnClickListener(new View.OnClickListener ()
        {
                public void onClick(View v) {
                    // Taps during the animation are ignored so all frames play.
                    if (isAnimationFinished () ) {
                        dismiss();
                    }
                }});
        return v;
    }
    
    void updateDrawable ()
    {
        int [] res = {
                R.drawable.crack1a,
                R.drawable.crack2a,
                R.drawable.crack3a,
                R.drawable.crack4a,
                R.drawable.crack5a
                };
        if (crackView != null) {
            // mAnimationState indexes frames 0 to 4. Each call shows one frame and schedules the
            // next 100 ms later, so the frames appear at 0, 100, 200, 300 and 400 ms. After the
            // fifth the state is 5, nothing more is posted and isAnimationFinished turns true.
            crackView.setImageResource (res [mAnimationState]);
            crackView.invalidate ();
            mAnimationState ++;
            if (mAnimationState != 5)
            {
                // Show the next frame of the crack animation, 100 ms later.
                mAnimationHandler.postDelayed (new Runnable()
                {
                    public void run ()
                    {
                        updateDrawable ();
                    }
                }, 100);
            }
        }
    }
    
    public boolean isAnimationFinished ()
    {
        return mAnimationState >= 5;
    }

    public void makeCrackOnStandby (final Activity a, final FragmentManager manager, final int position[]) {
        
        mCrackRunnable = new Runnable() {
            public void run() {
                myShow (a, manager, position);
            }
        };

        // Only the most recently scheduled runnable is kept, and that is the one cancelCrack
        // removes.
        mCrackHandler.postDelayed(mCrackRunnable, kLongPressTime);
    }

    public void cancelCrack () {
        // Does nothing if nothing was scheduled, or if the runnable has already run.
        if (mCrackRunnable != null) {
            mCrackHandler.removeCallbacks(mCrackRunnable);
        }
    }
    public void myShow (Activity a, FragmentManager manager, final int position[])
    {
        mCrackPosition = position;
        this.show (manager,
                   "crack");
        // A new player is made for each showing and started right after show is requested.
        mPlayer = MediaPlayer.create(a.getApplicationContext(), R.raw.cracksound);
        mPlayer.start ();
    }
    
    @Override
    public void onDismiss (DialogInterface dialog)
    {
        super.onDismiss (dialog);
        // The sound's player is made anew at each showing.
        if (mPlayer != null)
            mPlayer.release ();
    }

    @Override
    public void onStart ()
    {
        Display display = AnimationishActivity.sActivity.getWindowManager().getDefaultDisplay();
        
        Point size = new Point();
        Matrix m;
        int imageWidth;
        int imageHeight;

        // The display size is in pixels; matching the window to it lets the stored screen position
        // be used directly as image coordinates.
        display.getSize(size);
        WindowManager.LayoutParams dialogParams = getDialog ().getWindow ().getAttributes ();
        dialogParams.width = size.x;
        dialogParams.height = size.y;
        getDialog ().getWindow ().setAttributes (dialogParams);
        
        // Place the crack : 
        crackView.measure (View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured with UNSPECIFIED specs, so these are the drawable's own dimensions.
        imageWidth = crackView.getMeasuredWidth ();
        imageHeight = crackView.getMeasuredHeight ();
        
        m = new Matrix ();
        m.reset ();
        m.setScale (1, 1);
        // Moves the image so its centre lands on the position. Example: position (400, 300) and a
        // 200×100 image give a translation of (300, 250), with integer halves.
        m.postTranslate (mCrackPosition [0] - imageWidth / 2,
                         mCrackPosition [1] - imageHeight / 2);
        crackView.setImageMatrix (m);
        
        // DialogFragment's onStart shows the dialog, so the attributes and matrix are set before
        // it appears.
        super.onStart ();
    }
}
