package com.dalnono.pronto.android.view.recent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/** Recent tab: the call history; a row calls back. */
public class CallHistoryActivity extends BaseCallAwareActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) { throw new UnsupportedOperationException("issue 8"); }

	@Override
	public void onClick(View v) { throw new UnsupportedOperationException("issue 8"); }
}
