/*
 * Supplies list rows for the messages of one chat, each showing the sender, the time and the text.
 * setDataSource swaps in the chat's message list and tells the list view to redraw; until then the
 * adapter is empty. The own address is shown as the self label, a known contact as its real name,
 * and anyone else as the raw address.
 */
package com.dalnono.pronto.android.view.im;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.model.CGPMessage;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;

import java.util.ArrayList;
import java.util.List;

/** The messages (CGPMessage) of one chat, as ChatActivity lists them. */
public class MessagesAdapter extends BaseAdapter
{
	private final Context theContext;
	/**
	 * Starts empty, so getCount is 0 before setDataSource is called.
	 */
	private List<CGPMessage> theMessages = new ArrayList<CGPMessage>();

	public MessagesAdapter(Context context) { theContext = context; }

	public void setDataSource(Chat theChat) {
		// The list from listMessages is held as returned, and getCount and getView read it on
		// every call.
		theMessages = theChat.listMessages();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return theMessages.size(); }

	@Override
	public Object getItem(int position) { return theMessages.get(position); }

	/**
	 * Row ids come from the message's pk rather than its position.
	 */
	@Override
	public long getItemId(int position) { return theMessages.get(position).getPk(); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = (convertView != null) ? convertView : LayoutInflater.from(theContext).inflate(R.layout.chat_message_item, parent, false);
		CGPMessage msg = theMessages.get(position);
		String sender = msg.getSender();
		if (sender != null && sender.equalsIgnoreCase(Core.getMyEMail())) {
			sender = theContext.getString(R.string.chatLabelMyself);
		} else {
			// A null sender skips the contact lookup. A contact with an empty real name leaves the
			// address in place.
			CGPContact theContact = (sender == null) ? null : CGPContact.findContact(sender);
			if (theContact != null && !TextUtils.isEmpty(theContact.getRealName())) {
				sender = theContact.getRealName();
			}
		}
		((TextView) v.findViewById(R.id.message_sender)).setText(sender);
		((TextView) v.findViewById(R.id.message_time)).setText(DateFormat.format("yyyy-MM-dd HH:mm", msg.getCreated()));
		((TextView) v.findViewById(R.id.message_text)).setText(msg.getMessage());
		return v;
	}
}
