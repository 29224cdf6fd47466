package com.dalnono.pronto.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/** Creates a new contact on the server. */
public class EditContactActivity extends BaseCallAwareActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) { throw new UnsupportedOperationException("issue 4"); }

	@Override
	public void onClick(View v) { throw new UnsupportedOperationException("issue 4"); }
}
