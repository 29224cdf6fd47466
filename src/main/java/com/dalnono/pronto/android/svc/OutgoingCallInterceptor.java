package com.dalnono.pronto.android.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalnono.pronto.android.view.telephony.OutgoingCallChooserActivity;

/** Receiver of the system's outgoing calls: routes them by the dialer integration mode. */
public class OutgoingCallInterceptor extends BroadcastReceiver
{
	private static String ignoreNext = null;

	/** The next outgoing call to this number goes to the system dialer as it is. */
	public static void setIgnoreNext(String phoneNumber)
	{
		ignoreNext = phoneNumber;
	}

	/** With the dialer integration on, the system's call is cancelled and its number handed to OutgoingCallChooserActivity. */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String number = getResultData();
		if (number == null) number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (number == null) return;
		if (number.equals(ignoreNext))
		{
			ignoreNext = null;
			return;
		}
		if (AppSettings.getProntoDialerIntegrationMode(context) == 0) return;
		setResultData(null);
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null),
				context, OutgoingCallChooserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
