/*
 * Handles an outgoing call request from another app by routing it either through Pronto or through
 * the system dialer, chosen by the user or by a setting. onCreate extracts the number from the
 * intent and shows it with two route buttons. Once the Pronto service connects, integration mode 2
 * picks the route without asking: Pronto when connected to the server, the phone network
 * otherwise. The phone network route depends on a cached list of activities that accept a
 * privileged call intent.
 */
package com.dalnono.pronto.android.view.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.OutgoingCallInterceptor;
import com.dalnono.pronto.android.view.BaseActivity;
import com.dalnono.pronto.android.view.LoginActivity;
import com.dalnono.pronto.android.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class OutgoingCallChooserActivity extends BaseActivity

{
	private String phoneNumber;

	@Override
	public void onProntoServiceConnected()
	{
		// In any other mode the choice is left to the buttons handled in onClick.
		if (AppSettings.getProntoDialerIntegrationMode(this) == 2)
		{
			if (Core.isConnectedToServer())
				callViaPronto();
			else
				callViaPSTN();
		}
	}

	@Override
	public void onProntoBroadcast(Context context, Intent intent)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Falls back to the data URI for CALL intents. For SENDTO with the imto scheme
		// (imto://protocol/address) the number is the address, the URI's last path segment.
		phoneNumber = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
		if (phoneNumber == null)
		{
			String lAction = getIntent().getAction();
			if (lAction != null)
			{
				// For a tel: URI this is the text after the scheme.
				if (lAction.equalsIgnoreCase(Intent.ACTION_CALL))
					phoneNumber = getIntent().getData().getSchemeSpecificPart();
				if (lAction.equalsIgnoreCase(Intent.ACTION_SENDTO))
				{
					Uri u = getIntent().getData();
					if (u.getScheme().equalsIgnoreCase("imto"))
						phoneNumber = u.getLastPathSegment();
				}
			}
		}
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.outgoing_call_chooser);
		setOnClickListeners(new int[]
		{R.id.call_route_pstn, R.id.call_route_pronto});
		((TextView) findViewById(R.id.call_number)).setText(phoneNumber + "");
	}

	private void callViaPronto()
	{
		// Without a server connection the number is handed to LoginActivity as callTo; the chooser
		// closes in both cases.
		if (Core.isConnectedToServer())
			CallLegActivity.startNewCall(this, phoneNumber, true);
		else
			startActivity(new android.content.Intent(this, LoginActivity.class).putExtra(MainActivity.Extra.callTo, phoneNumber));
		finish();
	}

	private void callViaPSTN()
	{
		// An imto link without an address leaves no number for the system dialer.
		if (phoneNumber == null)
		{
			showErrorAlert(0, "No number to call");
			return;
		}
		Intent theIntent = null;
		List<ResolveInfo> lAcceptors = getIntentsForCall(this);
		for (ResolveInfo r : lAcceptors)
		{
			// This only checks that a package starting with "com.android" is among the matches.
			// The intent built below is a plain CALL with a tel URI and does not name that
			// package.
			if (r != null && r.activityInfo.packageName.startsWith("com.android"))
			{
				System.out.println("Trying caller: " + r.resolvePackageName);
				
				theIntent = new Intent(Intent.ACTION_CALL).setData(Uri.fromParts("tel", phoneNumber, null));
				// Called before startActivity, so OutgoingCallInterceptor already has the number
				// when this call is placed.
				OutgoingCallInterceptor.setIgnoreNext(phoneNumber);
				break;
			}
		}
		if (theIntent != null)
		{
			startActivity(theIntent);
			finish();
		}
		else
			showErrorAlert(0, "No system dialer found");
	}
	
	
	/**
	 * Filled on first use and kept for the life of the process, so apps installed or removed later
	 * are not seen.
	 */
	private static List<ResolveInfo> intentsForPSTNCall = null;
	
	private List<ResolveInfo> getIntentsForCall(android.content.Context ctxt)
	{
		// The fixed number only completes the tel URI used for the query.
		if (intentsForPSTNCall == null)
			intentsForPSTNCall = getPossibleActivities(ctxt, getPrivilegedIntent("4155551212"));
		return intentsForPSTNCall;
	}

	private Intent getPrivilegedIntent(String phoneNumber)
	{
		Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED");
		return intent.setData(new Uri.Builder().scheme("tel").appendPath(phoneNumber).build());
	}

	private List<ResolveInfo> getPossibleActivities(android.content.Context theContext, Intent i)
	{
		PackageManager packageManager = theContext.getPackageManager();
		List<ResolveInfo> list = null;
		
		try
		{
			list = packageManager.queryIntentActivities(
					i,
					PackageManager.MATCH_DEFAULT_ONLY |
							PackageManager.GET_RESOLVED_FILTER);
		}
		catch (NullPointerException e)
		{
			// A failing query yields an empty list, which callViaPSTN reports as no system dialer
			// found.
			list = new ArrayList<ResolveInfo>();
		}
		return list;
	}
	
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
			{
				case R.id.call_route_pronto:
					callViaPronto();
					break;
				case R.id.call_route_pstn:
					callViaPSTN();
					break;
			}
	}
}
