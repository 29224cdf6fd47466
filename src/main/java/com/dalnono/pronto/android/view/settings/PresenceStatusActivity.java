/*
 * Edits the text of the user's presence status. The field is filled by
 * Presence.putIntoStatusTextView on create and on every resume. The statusEmpty string is handled
 * as a placeholder: it is cleared when the field gains focus and is sent as an empty status. Send
 * and clear both go through changeStatus, which stores the text with Presence.setMyStatus and
 * closes the screen.
 */
package com.dalnono.pronto.android.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Presence;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/**
 * The activity gives user the ability to reset his own presence status text.
 *
 */
public class PresenceStatusActivity extends BaseCallAwareActivity {

	private EditText mStatusText;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.presence_status);

		// The text field is registered too, but onClick has no case for its id, so its clicks do
		// nothing there.
		setOnClickListeners(new int[] { R.id.presence_back_button, 
				R.id.status_send_button,
				R.id.presence_status_value,
				R.id.status_clear_button });
		
		mStatusText = (EditText) findViewById(R.id.presence_status_value);
		
		updateStatus();

		mStatusText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// Compared after trim, so the placeholder is cleared even with stray spaces; any
				// other text is left as typed.
				if (hasFocus && mStatusText.getText().toString().trim().equals(getString(R.string.statusEmpty))) {
					mStatusText.setText("");
				}
			}
		});
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateStatus();
	}
	
	private void updateStatus() {		
		Presence.putIntoStatusTextView(this, mStatusText);		
	}
	
	private void changeStatus(String newStatus) {
		Presence.setMyStatus(newStatus);
		updateStatus();
		finish();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.presence_back_button:
				finish();
				break;
			case R.id.status_clear_button:
				changeStatus("");
				break;
			case R.id.status_send_button:
				String status = mStatusText.getText().toString();
				
				// Covers the field never having gained focus, so the placeholder is still there;
				// this comparison is exact, without trim.
				if (getString(R.string.statusEmpty).equals(status))
					status = "";
				changeStatus(status);
				break;
		}
	}
}
