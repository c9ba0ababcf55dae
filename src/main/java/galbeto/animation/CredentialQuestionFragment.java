/*
 * Shows a username and password, prefilled from the setters, and hands the edits back through the
 * getters. The caller sets the fields and the callback before showing the dialog. onCreateView
 * copies the stored strings into the two text views. Only the OK button copies the views' text
 * back into mUsername and mPassword, then dismisses and runs the callback, which reads them
 * through the getters. Cancel leaves the stored strings as they were.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galbeto.FlipBoomToshiba.R;

/**
 * Asks for a service's username and password (R.layout.credentials). Subclasses put the service
 * name in place of SERVICE_NAME in the question. OK keeps the fields, dismisses and runs the
 * callback; cancel only dismisses.
 */
public class CredentialQuestionFragment extends DialogFragment {
	/**
	 * Both start empty, so a field the caller never set shows blank.
	 */
	private String mUsername = "";
	private String mPassword = "";
	private Runnable mCallback = null;
	/**
	 * Kept from onCreateView so the OK listener can read what was typed.
	 */
	private TextView mUsernameView = null;
	private TextView mPasswordView = null;

	// The dialog runs in the activity that shows it; the argument is not needed beyond that.
	CredentialQuestionFragment(Activity activity) {
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setCallback(Runnable callback) {
		mCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.credentials, container, false);
		((TextView)v.findViewById(R.id.credentialQuestion)).setText(R.string.CredentialQuestion);

		// Set before show, so the fields are filled from what the caller gave.
		mUsernameView = (TextView)v.findViewById(R.id.username);
		mPasswordView = (TextView)v.findViewById(R.id.password);
		mUsernameView.setText(mUsername);
		mPasswordView.setText(mPassword);

		v.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read before dismiss and before the callback, so the callback sees the edited
				// values through getUsername and getPassword.
				mUsername = mUsernameView.getText().toString();
				mPassword = mPasswordView.getText().toString();
				dismiss();
				// With no callback set, OK only stores the fields and closes.
				if (mCallback != null)
					mCallback.run();
			}
		});
		v.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}
}
