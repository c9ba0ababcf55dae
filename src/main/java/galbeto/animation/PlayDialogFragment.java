/*
 * A frameless dialog shown while an animation plays, with a speed slider, a pause toggle and a
 * finish button. newInstance stores the timeline cell selected before playback in the arguments,
 * so onCreate can restore it after the system recreates the dialog. The finish button and the back
 * key both dismiss the dialog, and onDismiss then stops playback, selects the stored cell again
 * and asks the GL view to render it.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import galbeto.FlipBoomToshiba.R;

public class PlayDialogFragment extends DialogFragment
{
	/**
	 * Static pause flag, reset to false on each onCreateView and flipped by the pause button.
	 */
	public static boolean sIsPaused = false;
	public PlaybackSpeedCtrl mSpeedCtrl;
	long mFrameBeforePlayback = 0;
	boolean mExternalDismiss = true;


	static PlayDialogFragment newInstance()
	{
		PlayDialogFragment f = new PlayDialogFragment();

		// remember the cell selected before playback
		if (AnimationishActivity.sActivity != null)
			f.mFrameBeforePlayback = AnimationishActivity.sActivity.mTimeline.currentCell();

		Bundle args = new Bundle();
		args.putLong("frameBeforePlayback", f.mFrameBeforePlayback);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments keep the cell when the system recreates the dialog.
		mFrameBeforePlayback = getArguments().getLong("frameBeforePlayback");

		// remove title space and dim background
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		// don't allow to cancel
		this.setCancelable(false);
	}

	@Override
	public View onCreateView(final LayoutInflater infl, ViewGroup vg, Bundle savedInstanceState)
	{

		View view = infl.inflate(R.layout.playbackfragment, vg, true);

		mSpeedCtrl = (PlaybackSpeedCtrl) view.findViewById(R.id.playbackSpeedCtrl);


		ImageButton button = (ImageButton) view.findViewById(R.id.finishPlayButton);
		button.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				finishPlay();
			}
		});

		sIsPaused = false;
		final ImageButton pause = (ImageButton) view.findViewById(R.id.pauseButton);
		pause.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// The icons swap: while paused, the button shows the play image, and while
				// playing, it shows the paused image.
				sIsPaused = !sIsPaused;
				if (sIsPaused)
				{
					pause.setBackgroundResource(R.drawable.play);
					pause.setImageResource(R.drawable.play_selector);
				}
				else
				{
					pause.setBackgroundResource(R.drawable.paused);
					pause.setImageResource(R.drawable.paused_selector);
				}
			}
		});

		getDialog().setOnKeyListener(mOnKeyListener);

		return view;
	}

	public DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
		{
			// The back key dismisses even though the dialog is not cancelable; returning true
			// consumes the key, and other keys pass through.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				dismiss();
				return true;
			}
			return false;
		}
	};

	/**
	 * This runs on each dismissal, from both the finish button and the back key, and it restores
	 * the timeline to the cell saved in newInstance.
	 */
	public void onDismiss(DialogInterface dialog)
	{

		// stop the playback
		AnimationishActivity.sActivity.stopPlayback();

		// set the current cell back to which was selected before playback
		AnimationishActivity.sActivity.mTimeline.selectCell(mFrameBeforePlayback);

		// make sure the current cell is displayed
		AnimationishActivity.mMainGLView.requestRender();

	}

	/**
	 * This is the finish button's path: it clears mExternalDismiss and then dismisses.
	 */
	public void finishPlay()
	{
		mExternalDismiss = false;
		dismiss();
	}

}
