/*
 * Browses an XMPP service discovery tree: it lists the items cached by XMPPBrowser for one
 * address, and when an item is picked it asks for that item's info and then opens a nested browser
 * or a group chat. Both steps are asynchronous. setCurrentTreeAddress and openItem show a progress
 * dialog and start a query, and onProntoBroadcast finishes the work when a discoItemsUpdated or
 * discoInfoUpdated broadcast arrives for the matching address. The shown address is saved to a
 * private preference on destroy and reused on the next start when the intent carries no address.
 */
package com.dalnono.pronto.android.view.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.XMPPBrowser;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.XMLUtils;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

import org.w3c.dom.Element;

public class XMPPItemBrowserActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener {
	/**
	 * Preference key under which currentTreeAddress is saved in onDestroy and read back in
	 * onCreate.
	 */
	private static final String keyLastXMPPTree = "lastXMPPTree";

	/**
	 * Address whose items are listed; item broadcasts for any other address are ignored.
	 */
	private String			currentTreeAddress;

	/**
	 * Address whose disco info was last requested. It starts empty rather than null so the
	 * comparison in onProntoBroadcast can run before any item is opened.
	 */
	private String			targetItemAddress	= "";
	private ListView		itemList;

	private static final int SELECT_EXTERNAL = 1;


	private ProgressDialog mProgressDialog;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_tree_browser);
		setOnClickListeners(new int[]{R.id.xmpp_enter_item_button, R.id.xmpp_selector_button});
		itemList = (ListView) findViewById(R.id.xmpp_items_list);
		itemList.setOnItemClickListener(this);
		itemList.setCacheColorHint(Color.TRANSPARENT);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.xmppOpProgress));


		// Subscriptions are made before setCurrentTreeAddress sends the first query.
		subscribeToProntoEvent(Core.Broadcast.discoItemsUpdated);
		subscribeToProntoEvent(Core.Broadcast.discoInfoUpdated);

		// The address comes from the intent extra, then the last saved tree, then the server name.
		// For example, with no extra and nothing saved, Core.getServerName() is browsed.
		String treeAddress = getIntent().getStringExtra(Core.Extra.email);
		if (treeAddress == null)
			treeAddress = getPrivateStringPreference(keyLastXMPPTree, "");
		if (treeAddress.length() == 0)
			treeAddress = Core.getServerName();

		setCurrentTreeAddress(treeAddress);

	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its activity window.
		mProgressDialog.dismiss();
		setPrivatePreference(keyLastXMPPTree, currentTreeAddress);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onProntoServiceConnected() {
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {
		String updatedJID = intent.getStringExtra(Core.Extra.email);
		if (Core.Broadcast.discoItemsUpdated.equals(intent.getAction())) {
			// A fresh adapter is built from the cache on each matching update, and the empty panel
			// is shown instead of the list when it has no rows.
			if (currentTreeAddress.equalsIgnoreCase(updatedJID)) {
				XMPPDiscoItemAdapter mAdapter = new XMPPDiscoItemAdapter(this);
				mAdapter.initialize(XMPPBrowser.getCachedDiscoItems(currentTreeAddress));
				setVisibleListView(R.id.xmpp_items_list, R.id.chats_no_chats_panel, mAdapter.getCount() != 0);
				itemList.setAdapter(mAdapter);
				mProgressDialog.hide();
			}
		} else if (Core.Broadcast.discoInfoUpdated.equals(intent.getAction())) {
			// Only the info reply for the item the user picked hides the progress dialog and
			// decides what to open.
			if (targetItemAddress.equalsIgnoreCase(updatedJID)) {
				mProgressDialog.hide();
				processClickedJIDInfo();
			}
		}

	}

	/**
	 * Hides the list, shows the address as title and starts the items query. The list reappears
	 * only when the matching discoItemsUpdated broadcast arrives.
	 */
	private void setCurrentTreeAddress(String newTreeAddress) {
		setVisibleListView(R.id.xmpp_items_list, R.id.chats_no_chats_panel, false);
		TextView view = (TextView) findViewById(R.id.xmpp_tree_title);
		currentTreeAddress = newTreeAddress;
		view.setText(newTreeAddress);
		mProgressDialog.show();
		XMPPBrowser.queryDiscoItems(currentTreeAddress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.xmpp_selector_button:
			startActivity(new Intent(this, XMPPSelectorActivity.class));
			finish();
			break;
		case R.id.xmpp_enter_item_button:
			enterEditName();
			break;

		default:
			break;
		}
	}

	private void enterEditName() {
		String roomId = ((EditText) findViewById(R.id.xmpp_item_name_edit)).getText().toString();
		if (!TextUtils.isEmpty(roomId)) {
			if (roomId.indexOf("@") < 0)
				roomId += ("@" + currentTreeAddress);
			openItem(roomId);
		}
	}

	/**
	 * Records the target before querying, so the later discoInfoUpdated broadcast can be matched
	 * against it.
	 */
	void openItem(String itemAddress) {
		targetItemAddress = itemAddress;
		DebugLog.info("selected item=" + targetItemAddress);
		mProgressDialog.show();
		XMPPBrowser.queryDiscoInfo(targetItemAddress);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		if (!Core.isConnectedToServer()) {
			Core.broadcastError(R.string.serverOpFailed, "No connection to server");
		} else {
			// Adapter rows are disco item XML elements, and their jid attribute is the address to
			// open.
			Element xitem = (Element) a.getItemAtPosition(position);
			openItem(xitem.getAttribute("jid"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.xmpp_tree_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_xmpp_tree_refresh:
			// Drops the cached items for this tree, then reloads the same address exactly as on
			// first display.
			XMPPBrowser.clearDiscoItems(currentTreeAddress);
			setCurrentTreeAddress(currentTreeAddress);
			result = true;
			break;
		default:
			result = false;
		}
		return result;

	}

	/**
	 * Classifies the clicked item from its cached disco info by identity categories and advertised
	 * features, then opens a browser or a chat. It does nothing if there is no target or no cached
	 * info.
	 */
	private void processClickedJIDInfo() {
		Element xmlInfo = XMPPBrowser.getCachedDiscoInfo(targetItemAddress);
		if (targetItemAddress.length() == 0 || xmlInfo == null)
			return;
		boolean isDirectory = false;
		boolean isConference = false;
		boolean hasDiscoItems = false;
		int idx = 0;
		Element xelm;
		// idx++ walks the matching elements one at a time until getElementByTag returns null.
		while ((xelm = XMLUtils.getElementByTag(xmlInfo, "identity", null, idx++)) != null) {
			String theCategory = xelm.getAttribute("category");
			if (theCategory.equalsIgnoreCase("directory")
					|| theCategory.equalsIgnoreCase("server"))
				isDirectory = true;
			else if (theCategory.equalsIgnoreCase("conference"))
				isConference = true;
		}
		idx = 0;
		while ((xelm = XMLUtils.getElementByTag(xmlInfo, "feature", null, idx++)) != null) {
			if (xelm.getAttribute("var").equalsIgnoreCase("http://jabber.org/protocol/disco#items")) {
				hasDiscoItems = true;
			}
		}
		if (isDirectory || (hasDiscoItems && targetItemAddress.indexOf('@') < 0)) {
			startActivity(new Intent(this, XMPPItemBrowserActivity.class).putExtra(Core.Extra.email,
					targetItemAddress));
			return;
		}
		// A conference is registered as a multiuser chat keyed by its address and then opened.
		// Items of any other kind open nothing.
		if (isConference) {
			Chat.findOrCreateMultiuser(targetItemAddress, "selected");
			startActivity(new Intent(this, ChatActivity.class).putExtra(Core.Extra.chatID, targetItemAddress));
		}
	}

}
