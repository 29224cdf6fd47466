/*
 * A screen where the user types an introduction and sends a crash report. The send runs on a
 * background thread behind a progress dialog. The result object tells the UI thread what happened:
 * a Throwable leads to an error alert and keeps the screen open, and anything else leads to a
 * toast and closes the screen.
 */
package com.dalnono.pronto.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.util.DebugLog;

/**
 *	This activity is used to send a crash report.
 */
public class CrashlogActivity extends BaseActivity {
	private EditText mIntro;
	private Button bSend;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crashlogreport);
		// The send button is the only view wired to onClick, matching the single case handled
		// there.
		setOnClickListeners(new int[]{R.id.crashsend});

		mIntro = ((EditText)findViewById(R.id.crashintro));
		mIntro.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.crashsend: doCrashSend(); break;
		}
	}

	private void doCrashSend() {
		AsyncTask<Object, Object, Object> theTask = new AsyncTask<Object, Object, Object>() {
			ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				// Created on the UI thread before the background work starts, so onPostExecute can
				// always dismiss it.
				mProgressDialog = new ProgressDialog(CrashlogActivity.this);
				mProgressDialog.setMessage(getResources().getString(R.string.textFileUploadInProgress));
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(Object o) {
				mProgressDialog.dismiss();
				// A failed send keeps the screen open with the error, so the report can be sent again.
				if (o instanceof Throwable) {
					showErrorAlert(R.string.crashlogs_not_sent, ((Throwable) o).getMessage());
					return;
				}
				Toast toast = Toast.makeText(CrashlogActivity.this, getString(R.string.crashlogs_has_been_sent), Toast.LENGTH_SHORT);
				toast.show();
				finish();
			}

			@Override
			protected Object doInBackground(Object... objects) {
				try {
					// The introduction typed by the user goes with the report; the second argument
					// is true here, while the login menu sends with false.
					DebugLog.sendCrashReport(CrashlogActivity.this, true, mIntro.getText().toString());
				}
				catch(Exception e) {
					e.printStackTrace();
					return e;
				}
				catch(Throwable t) {
					t.printStackTrace();
					return t;
				}
				// Any non-Throwable result counts as success in onPostExecute.
				return true;
			}
		};
		theTask.execute();
	}
}
