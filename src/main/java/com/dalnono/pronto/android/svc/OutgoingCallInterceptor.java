package com.dalnono.pronto.android.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver of the system's outgoing calls: routes them by the dialer integration mode. */
public class OutgoingCallInterceptor extends BroadcastReceiver
{
	public static void setIgnoreNext(String phoneNumber) { throw new UnsupportedOperationException("issue 8"); }

	@Override
	public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException("issue 8"); }
}
