package com.dalnono.pronto.android.view.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.w3c.dom.Element;

/** The disco <item> Elements of a disco#items reply, as XMPPItemBrowserActivity lists them. */
public class XMPPDiscoItemAdapter extends BaseAdapter
{
	public XMPPDiscoItemAdapter(Context context) { }

	public void initialize(Element xmlItems) { throw new UnsupportedOperationException("issue 7"); }

	@Override
	public int getCount() { throw new UnsupportedOperationException("issue 7"); }

	@Override
	public Object getItem(int position) { throw new UnsupportedOperationException("issue 7"); }

	@Override
	public long getItemId(int position) { throw new UnsupportedOperationException("issue 7"); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { throw new UnsupportedOperationException("issue 7"); }
}
