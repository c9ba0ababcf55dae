/*
 * Shows a frameless popup holding one animated delete button, placed over a given panel view.
 * Tapping the button dismisses the popup and reports the panel id to an OnDelete callback.
 * newInstance() keeps the view, id and callback in plain fields and leaves the arguments bundle
 * empty.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import galbeto.FlipBoomToshiba.R;

public class DeletePanelDialogFragment extends DialogFragment
{
	static DeletePanelDialogFragment newInstance(View v,long id, OnDelete callback) {
		DeletePanelDialogFragment f = new DeletePanelDialogFragment();
		
		f.mView		=	v;
		f.mPanelId	=	id;
		f.mCallback	=	callback;

		Bundle args = new Bundle();

		f.setArguments(args);
		return f;
	}
	
	public static interface OnDelete
	{
		void onDelete(long	panelId);
	}

	private long	mPanelId	= 0;
	private View	mView		= null;
	
	private OnDelete	mCallback	=	null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removes the dialog frame so only the inflated button layout is shown.
		int style = DialogFragment.STYLE_NO_FRAME;
		
		setStyle(style, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(galbeto.FlipBoomToshiba.R.layout.deletepanel, container, false);

		getDialog()
				.setCanceledOnTouchOutside(true);

		// Without an anchor view, the button gets no click handler and the dialog keeps its
		// default centred position.
		if	(mView	!=	 null)
		{
			ImageButton	button	=	(ImageButton)v.findViewById(galbeto.FlipBoomToshiba.R.id.deletePanelButton);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissal is requested before the callback receives the panel id.
					dismiss();

					mCallback.onDelete(mPanelId);
				}
			});

			Animation buttonJump = AnimationUtils.loadAnimation(AnimationishActivity.sActivity,R.anim.delete_panel_animation);
			button.startAnimation(buttonJump);

			Rect			r			=	new	Rect();
			Rect			displaySize	=	new	Rect();

			mView.getGlobalVisibleRect(r);

			getDialog().getWindow().getWindowManager().getDefaultDisplay().getRectSize(displaySize);

			WindowManager.LayoutParams	params =	getDialog().getWindow().getAttributes();

			// Position the dialog (centred by default) at the top-right corner of the panel view
			params.x =	- displaySize.width() /2 + r.right;
			// The window x and y act as offsets from the centred position. Example: a 1280x800
			// display and a panel with right 900 and top 200 give x = -640 + 900 = 260 and y =
			// -400 + 200 = -200.
			params.y =	- displaySize.height() /2 + r.top;

			getDialog().getWindow().setAttributes(params);
		}
		
		return v;
	}
}
