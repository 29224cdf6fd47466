/*
 * Key pad shown during a call that sends each pressed key as a DTMF tone on the Call named by the
 * callID extra. The digits sent so far are kept on the Call: onResume loads them into the buffer
 * and onPause stores the buffer back, so reopening the pad shows them. The screen closes when the
 * call cannot be found or when a callEnded broadcast arrives for its call leg.
 */
package com.dalnono.pronto.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Call;
import com.dalnono.pronto.android.svc.Core;

public class SendDTMFActivity extends KeyPadActivity
{
	private Call theCall;

	public SendDTMFActivity()
	{
		super(false);
	}
		

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.key_pad);
		theCall = Call.getById(getIntent().getStringExtra(Core.Extra.callID));
		if (theCall == null)
			finish();
		else
			subscribeToProntoEvent(Core.Broadcast.callEnded);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (theCall != null)
		{
			mNumberBuf.setLength(0);
			mNumberBuf.append(theCall.getDTMFSetSent());
			formatAndSetNumber();
		}
	}
	
	@Override
	public void onPause()
	{
		if (theCall != null)
			theCall.setDTMFSetSent(mNumberBuf.toString());
		super.onPause();
	}
	
	@Override
	protected void onProntoBroadcast(Context context, Intent intent)
	{
		if (Core.Broadcast.callEnded.equals(intent.getAction()) && theCall.getCallLeg().equalsIgnoreCase(intent.getStringExtra(Core.Extra.callID)))
			finish();
	}
	
	
	@Override
	protected void onKeyPadClick(char aCode)
	{
		// The first argument is true when the DTMF send method setting is "signal". Digit keys map
		// to their values 0–9, '*' to 10 and '#' to 11, e.g. '7' sends 7.
		theCall.sendDTMF(
				AppSettings.getDTMFSendMethod().equals("signal"),
				aCode == '*' ? 10 : aCode == '#' ? 11 : aCode - '0');
	}

}
