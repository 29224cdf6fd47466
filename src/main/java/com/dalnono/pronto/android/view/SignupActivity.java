/*
 * Passes a new account's user name, password and real name, with the server name and security flag
 * from the launching intent, to Core.signup; the signupCompleted broadcast then either shows the
 * error text or returns the credentials to the caller.
 */
package com.dalnono.pronto.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Core;

/** Sign-up screen: user name, password and real name for a new account on the server. */
public class SignupActivity extends BaseActivity
{
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private EditText mRealNameEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		setOnClickListeners(new int[]{R.id.signup_button});
		mUserNameEditText = (EditText)findViewById(R.id.signup_username);
		mPasswordEditText = (EditText)findViewById(R.id.signup_password);
		mRealNameEditText = (EditText)findViewById(R.id.signup_realname);
		subscribeToProntoEvent(Core.Broadcast.signupCompleted);
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		String errorText = intent.getStringExtra(Core.Extra.errorText);
		if (errorText != null) {
			showErrorAlert(R.string.signupFailed, errorText);
		}
		else {
			// The user name is trimmed and the password kept as typed, the same as in the signup
			// call, so the caller gets what was registered.
			setResult(RESULT_OK, new Intent()
					.putExtra("resultUserName", mUserNameEditText.getText().toString().trim())
					.putExtra("resultPassword", mPasswordEditText.getText().toString()));
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// securely is false when the launching intent lacks it.
		Core.signup(getIntent().getStringExtra("serverName"), getIntent().getBooleanExtra("securely", false),
				mUserNameEditText.getText().toString().trim(), mPasswordEditText.getText().toString(),
				mRealNameEditText.getText().toString().trim());
	}
}
