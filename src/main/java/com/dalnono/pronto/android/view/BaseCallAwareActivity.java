/*
 * Adds a "return to call" header to screens that have one: it is shown while Call reports an
 * ongoing call and hidden otherwise, and a tap on it opens the call screen. The header state is
 * refreshed in onStart and each time a call ends, changes state or arrives.
 */
package com.dalnono.pronto.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Call;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;

/** Add a call status indicator 
 */
public abstract class BaseCallAwareActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One receiver registered for three call actions; each of them triggers the same header
		// refresh, and onDestroy unregisters it before the base class tears down.
		registerReceiver(statusChangeReceiver, new IntentFilter(Core.Broadcast.callEnded));
		registerReceiver(statusChangeReceiver, new IntentFilter(Core.Broadcast.callStateChanged));
		registerReceiver(statusChangeReceiver, new IntentFilter(Core.Broadcast.callIncoming));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(statusChangeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateCallStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void updateCallStatus() {
		// The header is looked up lazily because subclasses set their layout after super.onCreate;
		// if the layout has no such view it stays null and the lookup is retried on the next
		// update.
		if (callBadge == null) {
			if ((callBadge = findViewById(R.id.return_to_call_header)) != null) {
				callBadge.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CallLegActivity.startActivityForAnyCall(BaseCallAwareActivity.this);
					}
				});
			}
		}
		if (callBadge != null) {
			// Visible only when Call.findOtherCall(null) returns a call; otherwise it is removed
			// from the layout with GONE.
			callBadge.setVisibility(Call.findOtherCall(null) != null ? View.VISIBLE : View.GONE);
		}
	}

	private View callBadge;

	private class CallStatusChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCallStatus();
		}
	}

	private CallStatusChangeReceiver statusChangeReceiver = new CallStatusChangeReceiver();
}
