/*
 * Loads one contact by primary key, either by scanning the phone's contacts or by direct lookup,
 * shows its name, photo and presence, and lists its phone numbers and e-mail addresses; tapping an
 * address offers a call or a chat, and each presenceChanged broadcast refreshes the presence line.
 */
package com.dalnono.pronto.android.view.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.Presence;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;
import com.dalnono.pronto.android.view.im.ChatActivity;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;

import java.util.ArrayList;
import java.util.List;

/** One contact: name, photo, presence and the addresses to call or chat with. */
public class ContactActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener
{
	private CGPContact theContact;
	private final List<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		long pk = getIntent().getLongExtra(Core.Extra.contactPK, 0);
		if (getIntent().getBooleanExtra(Core.Extra.contactPhonePK, false)) {
			// The phone contacts are scanned in full with no break, so if several share this key
			// the last one wins.
			for (CGPContact x : CGPContact.listContacts(CGPContact.GroupFilter.PHONE_CONTACTS, null, this, Integer.MAX_VALUE)) {
				if (x.getPk() == pk) {
					theContact = x;
				}
			}
		} else {
			theContact = CGPContact.getByPK(pk);
		}
		// Without a contact the activity finishes before any view is set, so the later steps never
		// see a null contact.
		if (theContact == null) {
			finish();
			return;
		}
		setContentView(R.layout.contact);
		((TextView)findViewById(R.id.contactName)).setText(theContact.getNonNullRealName());
		theContact.loadPhoto((ImageView)findViewById(R.id.contactImage));
		List<String> items = new ArrayList<String>();
		// Telephone numbers come first, then e-mails, in both lists.
		for (String list : new String[] { theContact.getTelnums(), theContact.getEmails() }) {
			for (String[] x : CGPContact.parseList(list)) {
				// Each parsed entry has two parts: an empty first part shows the second alone, and
				// ["work", "555"] shows "[work] 555".
				items.add(x[0].length() == 0 ? x[1] : "[" + x[0] + "] " + x[1]);
				// addresses runs parallel to the adapter's items, so a list position picks the
				// bare address.
				addresses.add(x[1]);
			}
		}
		ListView list = (ListView)findViewById(R.id.contactAddresses);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(this);
		updatePresence();
		subscribeToProntoEvent(Core.Broadcast.presenceChanged);
	}

	private void updatePresence() {
		Presence.putIntoTextView(this, (TextView)findViewById(R.id.contactPresence), theContact.findPresence(true), false);
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		updatePresence();
	}

	@Override
	public void onClick(View v) {}

	@Override
	public void onItemClick(AdapterView<?> adapter, View itemView, final int position, long id) {
		new AlertDialog.Builder(this)
			.setTitle(addresses.get(position))
			.setItems(new CharSequence[] { getString(R.string.contactCall), getString(R.string.contactChat) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which 0 is the call entry and 1 the chat entry, in the order of the two
						// strings above.
						if (which == 0) {
							CallLegActivity.startNewCall(ContactActivity.this, addresses.get(position), false);
						} else {
							ChatActivity.startChat(ContactActivity.this, addresses.get(position), null);
						}
					}
				})
			.show();
	}
}
