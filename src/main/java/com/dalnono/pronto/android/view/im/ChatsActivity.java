package com.dalnono.pronto.android.view.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/** Chats tab: all chats with name, unread count and last message. */
public class ChatsActivity extends BaseCallAwareActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) { throw new UnsupportedOperationException("issue 6"); }

	@Override
	public void onClick(View v) { throw new UnsupportedOperationException("issue 6"); }
}
