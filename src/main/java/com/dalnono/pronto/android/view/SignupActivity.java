package com.dalnono.pronto.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** Sign-up screen: user name, password and real name for a new account on the server. */
public class SignupActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) { throw new UnsupportedOperationException("issue 3"); }

	@Override
	public void onClick(View v) { throw new UnsupportedOperationException("issue 3"); }
}
