/*
 * A login screen that fills its fields from stored settings once the Core service is connected,
 * stores the entered values and starts a login through Core. checkState chooses what to do from
 * Core's state: go on to MainActivity when a session exists, or show the progress dialog while a
 * login runs. Login start and completion broadcasts drive the same dialog and checks. Editing the
 * server field asks Core for that server's pre-session features, and the signup button is shown
 * only when a "signup" feature comes back.
 */
package com.dalnono.pronto.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.DebugLog;

/**
 *	This activity is used to login.
 */
public class LoginActivity extends BaseActivity implements TextWatcher {
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private EditText mServerEditText;
	private CheckBox mSecure;
	private ProgressDialog mProgressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		setOnClickListeners(new int[]{R.id.loginButton, R.id.signup});

		// Generic error broadcasts show no alert here; login failures are reported by the
		// loginCompleted handler instead.
		setSuppressErrorAlerts(true);

		mServerEditText = ((EditText)findViewById(R.id.login_server));

		mSecure = ((CheckBox)findViewById(R.id.login_securely));
		mUserNameEditText = ((EditText)findViewById(R.id.login_username));
		mPasswordEditText = ((EditText)findViewById(R.id.login_password));

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.messageLoginInProgress));
		mProgressDialog.setCancelable(true);
		// Cancelling the progress dialog turns automatic login off in the stored settings.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				AppSettings.setAutoLogin(false);
			}
		});

		// Each edit of the server field calls afterTextChanged, which requests the feature list
		// for the new address.
		mServerEditText.addTextChangedListener(this);

		subscribeToProntoEvent(Core.Broadcast.loginStarted);
		subscribeToProntoEvent(Core.Broadcast.loginCompleted);
		subscribeToProntoEvent(Core.Broadcast.listFeaturesCompleted);
	}

	@Override
	public void onProntoServiceConnected() {
		// Fields are filled here, not in onCreate, because the stored values are read once the
		// service is available.
		mUserNameEditText.setText(AppSettings.getUserName());
		mPasswordEditText.setText(AppSettings.getPassword());
		mServerEditText.setText(AppSettings.getServerAddress());
		mSecure.setChecked(AppSettings.getSecureMode());

		checkState();
	}

	@Override
	protected void onDestroy() {
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkState();
	}

	/**
	 * Called from onStart, on service connection, after doLogin and after a login completes, so
	 * whichever of these comes last finds the current state. Without a service connection it only
	 * logs; the later connection calls it again.
	 */
	private void checkState() {
		if (!isServiceConnected()) {
			log("service has not been connected yet");
		}
		else if (Core.isSessionInProgress()) {
			// The extras of the intent that started this screen are passed on, so a request
			// carried by that intent reaches MainActivity.
			startActivity(new Intent(LoginActivity.this, MainActivity.class).putExtras(getIntent()));
			finish();
		}
		else if (Core.isLoginInProgress()) {
			mProgressDialog.show();
		}
	}

	public void onProntoBroadcast(Context context, Intent intent) {
		if (Core.Broadcast.listFeaturesCompleted.equals(intent.getAction())) {
			findViewById(R.id.signup).setVisibility(Core.getPreSessionFeature("signup") != null ? View.VISIBLE : View.GONE);
		}
		else if (Core.Broadcast.loginStarted.equals(intent.getAction())) {
			mProgressDialog.show();
		}
		else if (Core.Broadcast.loginCompleted.equals(intent.getAction())) {
			// hide rather than dismiss keeps the same dialog for the next login; onDestroy
			// dismisses it.
			mProgressDialog.hide();
			String errorText = intent.getStringExtra(Core.Extra.errorText);
			if (errorText != null) {
				// When Core reports no network connection, the alert names that as the cause;
				// otherwise it reports a failed login. Both append the server's error text.
				showErrorAlert(!Core.isNetworkConnected() ? R.string.noNetworkError : R.string.loginFailed, errorText);
			}
			checkState();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loginButton:
				doLogin();
				break;
			case R.id.signup:
				startActivityForResult(new Intent(this, SignupActivity.class)
						.putExtra("serverName", mServerEditText.getText().toString())
						.putExtra("securely", mSecure.isChecked()),
						1391
				);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful signup returns the new user name and password, which are placed in the
		// fields and used for an immediate login.
		if (resultCode == RESULT_OK && requestCode == 1391) {
			mUserNameEditText.setText(data.getStringExtra("resultUserName"));
			mPasswordEditText.setText(data.getStringExtra("resultPassword"));
			doLogin();
		}
	}

	private void doLogin() {
		String userName = mUserNameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		String server = mServerEditText.getText().toString();
		boolean isSecure = mSecure.isChecked();
		// A failed check shows an alert and stores nothing.
		if (validate(userName, password)) {
			// The entered values are stored before the login call, so the fields show them the
			// next time the service connects.
			AppSettings.setLoginData(server, isSecure, userName, password);
			Core.login(server, isSecure, userName, password);
			checkState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_screen_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.loginMenuReport:
				try {
					// Sent with false and no introduction, unlike the crash report screen; any
					// error is printed and the item still counts as handled.
					DebugLog.sendCrashReport(this, false, null);
				}
				catch (Throwable err) {
					err.printStackTrace();
				}
				handled = true;
				break;
		}
		return handled;
	}

	private boolean validate(String username, String password) {
		int errorStringId = 0;
		// Both the user name and the password must be non-empty; for example an empty password
		// sets the error text id and the method returns false.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			errorStringId = R.string.errorLoginEmptyNameOrPassword;
		}
		if (errorStringId != 0) {
			showErrorAlert(errorStringId, null);
			return false;
		}
		else {
			return true;
		}
	}

	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	public void afterTextChanged(Editable editable) {
		// The address is trimmed before the request, so surrounding spaces do not change which
		// server is asked.
		Core.listFeatures(editable.toString().trim(), mSecure.isChecked());
	}
}
