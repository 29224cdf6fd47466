/*
 * Shows every known chat as a row with its display name, unread count and last message, and opens
 * the chat screen for a tapped row. updateList rebuilds the rows from Chat.listAllChats() at
 * creation and again on each subscribed broadcast. It tells setVisibleListView whether any row
 * exists, which chooses between the list and the no-chats panel.
 */
package com.dalnono.pronto.android.view.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/** Chats tab: all chats with name, unread count and last message. */
public class ChatsActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener
{
	private ArrayAdapter<Chat> theAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats);
		setOnClickListeners(new int[] { R.id.chatsRoomsButton });
		// Rows reuse convertView when one is given, so every field is set on each call. An unread
		// count of zero writes an empty string, so a recycled row keeps no old number.
		theAdapter = new ArrayAdapter<Chat>(this, R.layout.chat_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.chat_list_item, parent, false);
				Chat theChat = getItem(position);
				((TextView) v.findViewById(R.id.chat_name)).setText(theChat.getUIName(ChatsActivity.this));
				((TextView) v.findViewById(R.id.chat_unread)).setText(theChat.getUnreadCount() > 0 ? "" + theChat.getUnreadCount() : "");
				((TextView) v.findViewById(R.id.chat_last_message)).setText(theChat.getLastKnownMessage());
				return v;
			}
		};
		ListView mList = (ListView) findViewById(R.id.chats_list);
		mList.setAdapter(theAdapter);
		mList.setOnItemClickListener(this);
		// Any of these three events rebuilds the whole list through onProntoBroadcast, which does
		// not check the action.
		subscribeToProntoEvent(Core.Broadcast.chatUpdated);
		subscribeToProntoEvent(Core.Broadcast.readIM);
		subscribeToProntoEvent(Core.Broadcast.loginCompleted);
		updateList();
	}

	private void updateList()
	{
		// Clearing first means a finished session shows no chats rather than stale ones. The list
		// is refilled only while a session is in progress.
		theAdapter.clear();
		if (Core.isSessionInProgress()) {
			theAdapter.addAll(Chat.listAllChats());
		}
		setVisibleListView(R.id.chats_list, R.id.chats_no_chats_panel, !theAdapter.isEmpty());
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent)
	{
		updateList();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		// ChatActivity gets the chat through its peer address.
		startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, theAdapter.getItem(position).getPeer()));
	}

	@Override
	public void onClick(View v)
	{
		// Only the rooms button is registered in onCreate, so any click opens the XMPP browser
		// without checking which view was clicked.
		startActivity(new Intent(this, XMPPItemBrowserActivity.class));
	}
}
