/*
 * Shows the shared credential question dialog for YouTube: the base fragment builds the view, then
 * this subclass fills in the service name and adds the YouTube logo. newInstance is the package's
 * way to create it, attaching an empty argument Bundle. The system uses the public no-argument
 * constructor when it recreates the dialog.
 */
package galbeto.animation;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galbeto.FlipBoomToshiba.R;

public class YoutubeCredentialQuestionFragment extends CredentialQuestionFragment {
	private static final String kServiceName = "YouTube";

	YoutubeCredentialQuestionFragment (Activity activity) {
		super(activity);
	}

	// Used by the system when it recreates the dialog.
	public YoutubeCredentialQuestionFragment () {
		super(null);
	}
	
	static CredentialQuestionFragment newInstance(Activity activity) {
		CredentialQuestionFragment fragment = new YoutubeCredentialQuestionFragment(activity);
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		TextView credentialQuestion = ((TextView)v.findViewById(R.id.credentialQuestion));
		// Every SERVICE_NAME placeholder in the question text becomes "YouTube", and the base
		// layout must contain a credentialQuestion TextView for this to work.
		String newCredential = credentialQuestion.getText().toString().replace("SERVICE_NAME", kServiceName);
		credentialQuestion.setText(newCredential);
		Drawable logo = getResources().getDrawable(R.drawable.youtube);
		credentialQuestion.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
		return v;
	}
}
