/*
 * Shows the user's own name, presence, status text and photo, and opens the screens that change
 * them. updatePresenceInfo fills the views from Core and Presence on each resume and on every
 * broadcast, after onCreate subscribes to presenceChanged. Logout shows a progress dialog that
 * cannot be cancelled and calls Core.logout only while a session is in progress; onDestroy
 * dismisses that dialog.
 */
package com.dalnono.pronto.android.view.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.Presence;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/**
 * This activity shows a set of user's own settings.
 * Such as presence status and info, picture and name.
 * 
 */
public class SettingsActivity extends BaseCallAwareActivity {

	/**
	 * Created once in onCreate and shown during logout; in this class only onDestroy dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// settings_roster is the presence line and opens PresenceSelectorActivity; presence_status
		// opens PresenceStatusActivity.
		setOnClickListeners(new int[] { R.id.settings_roster, R.id.logout_button, R.id.edit_button, R.id.presence_status });

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.loggingOutMessage));
		mProgressDialog.setCancelable(false);
		
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
	}

	@Override
	protected void onResume() {
		super.onResume();

		updatePresenceInfo();	
	}
	
	@Override
	protected void onDestroy () {
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onProntoServiceConnected() {
	}
	
	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		updatePresenceInfo();		
	}

	private void updatePresenceInfo() {		
		// Any error is printed and swallowed, and views updated before it keep their new values.
		try {
			CGPContact me = Core.getMyProfile();
			
			((TextView) findViewById(R.id.settings_name)).setText(me != null ? me.getNonNullRealName() : "");
			
			TextView mPresenceText = (TextView) findViewById(R.id.settings_roster);
			Presence.putIntoTextView(this, mPresenceText, Presence.getMyPresenceInfo(), true);

			TextView mStatusText = (TextView) findViewById(R.id.presence_status);
			Presence.putIntoStatusTextView(this, mStatusText);
			
			Bitmap myPhoto = Core.getMyPhoto();
			// With no photo, the image view keeps whatever image it already shows.
			if (myPhoto != null) {
				((ImageView) findViewById(R.id.contactImage)).setImageBitmap(myPhoto);
			} 
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.logout_button:
				initiateLogoutProcess();
				break;
	
			case R.id.edit_button:
				intent = new Intent(SettingsActivity.this, SystemSettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.presence_status:
				intent = new Intent(SettingsActivity.this, PresenceStatusActivity.class);
				startActivity(intent);
				break;
			case R.id.settings_roster:
				intent = new Intent(SettingsActivity.this, PresenceSelectorActivity.class);
				startActivity(intent);
				break;
		}
	}	

	private void initiateLogoutProcess() {

		// Without a session in progress the tap does nothing: no dialog and no logout call.
		if (Core.isSessionInProgress()) {
			mProgressDialog.show();
			Core.logout();
		}
	}

}
