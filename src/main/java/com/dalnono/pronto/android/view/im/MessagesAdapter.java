package com.dalnono.pronto.android.view.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalnono.pronto.android.svc.Chat;

/** The messages (CGPMessage) of one chat, as ChatActivity lists them. */
public class MessagesAdapter extends BaseAdapter
{
	public MessagesAdapter(Context context) { }

	public void setDataSource(Chat theChat) { throw new UnsupportedOperationException("issue 6"); }

	@Override
	public int getCount() { throw new UnsupportedOperationException("issue 6"); }

	@Override
	public Object getItem(int position) { throw new UnsupportedOperationException("issue 6"); }

	@Override
	public long getItemId(int position) { throw new UnsupportedOperationException("issue 6"); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { throw new UnsupportedOperationException("issue 6"); }
}
