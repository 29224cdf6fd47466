/*
 * Holds the item elements of one disco reply and turns each into a one-line row. initialize
 * replaces all held items and notifies the list. getView then labels each row from the item's name
 * and jid attributes.
 */
package com.dalnono.pronto.android.view.im;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** The disco <item> Elements of a disco#items reply, as XMPPItemBrowserActivity lists them. */
public class XMPPDiscoItemAdapter extends BaseAdapter
{
	private final Context theContext;
	private final List<Element> theItems = new ArrayList<Element>();

	public XMPPDiscoItemAdapter(Context context) { theContext = context; }

	public void initialize(Element xmlItems) {
		theItems.clear();
		Element xItem;
		// Asks for the i-th item element until none is returned. Items keep their reply order, and
		// a reply with no items leaves the list empty.
		for (int i = 0; (xItem = XMLUtils.getElementByTag(xmlItems, "item", null, i)) != null; i++) {
			theItems.add(xItem);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return theItems.size(); }

	@Override
	public Object getItem(int position) { return theItems.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This cast needs the row layout to have a TextView as its root.
		TextView v = (TextView) ((convertView != null) ? convertView : LayoutInflater.from(theContext).inflate(R.layout.xmpp_list_item, parent, false));
		Element xItem = theItems.get(position);
		// DOM getAttribute gives an empty string for a missing attribute, so a nameless item shows
		// only its jid. An item named Rooms with jid conference.example.test shows "Rooms
		// (conference.example.test)".
		v.setText(TextUtils.isEmpty(xItem.getAttribute("name")) ? xItem.getAttribute("jid") : xItem.getAttribute("name") + " (" + xItem.getAttribute("jid") + ")");
		return v;
	}
}
