/*
 * Shows a filterable contact list backed by ContactsAdapter and, when started with a
 * Core.Extra.mode extra, acts as a picker that hands back an address or number as its result. Text
 * typed into the search field flows through onTextChanged to the adapter's filter and is saved per
 * group filter in AppSettings. Core broadcasts are turned into Handler messages, some delayed and
 * coalesced, which reload all contacts, patch one contact, or re-sort by presence on the UI
 * thread. In picker mode a tap either returns the contact's single email at once or opens a
 * context menu built from its address and number lists, and the chosen entry becomes the result.
 * In "telnum" mode a dial screen can also supply the result through onActivityResult.
 */
package com.dalnono.pronto.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.view.Alerts;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;
import com.dalnono.pronto.android.view.telephony.DialActivity;

/**
 * Contact list. With a Core.Extra.mode extra it works as a picker and returns the
 * chosen address or number in the Core.Extra.email result extra.
 */
public class ContactsActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener, TextWatcher  {
	
	EditText			mFilterText;
	ContactsAdapter		theAdapter;
	/**
	 * Null means plain browsing; "email" and "telnum" are the only values the code tests for.
	 */
	String				selectMode;
	
	/**
	 * Set by onItemClick and read by onCreateContextMenu, because the menu callbacks get no
	 * contact of their own; the menu is shown right after this is assigned.
	 */
	private CGPContact	selectedContact = null;
	
	/**
	 * Request code for the dial screen; onActivityResult forwards only results carrying this code.
	 */
	static final 		int DIAL_SELECT_RESULT = 100;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		selectMode = getIntent().getStringExtra(Core.Extra.mode);
		
		setOnClickListeners(new int[] { R.id.goContactGroupsButton, R.id.addContactButton, R.id.contactNumericButton });
		
		mFilterText = (EditText) findViewById(R.id.contactsSearchText);
		mFilterText.addTextChangedListener(this);
		mFilterText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mFilterText.requestFocus();
				// a touch on the clear icon at the right edge empties the filter
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// A touch landing within 32 pixels to the left of the right padding edge
					// counts as a tap on the clear icon; clearing the text fires onTextChanged,
					// which resets the filter, and returning true consumes the event.
					if (event.getX() > mFilterText.getMeasuredWidth() - mFilterText.getPaddingRight() - 32){
						InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
						mFilterText.setText("");
						return true;
					}
				}
				
				return false;
			}
		});
		// theAdapter is still null here, so updateFilter does nothing; only the icon update takes
		// effect.
		updateFilter(null);
		updateFilterInputTextUI(null);
		
		ListView mList = (ListView)findViewById(R.id.contacts_list);
		// The adapter calls back listViewChanged on this activity whenever its row count may have
		// changed.
		theAdapter = new ContactsAdapter(this, mList);
		mList.setOnItemClickListener(this);
		mList.setAdapter(theAdapter);
		mList.setFastScrollEnabled(true);
		
		// Initial load; textFilter is still null, so the query runs unfiltered for the current
		// group.
		theAdapter.updateAll();
		// In picker mode adding contacts is hidden, and the numeric dial button appears only in
		// "telnum" mode.
		if (selectMode != null) {
			findViewById(R.id.addContactButton).setVisibility(View.GONE);
			findViewById(R.id.contactNumericButton).setVisibility("telnum".equals(selectMode) ? View.VISIBLE : View.GONE);
		}
		setContactsTitle();
		
		
        subscribeToProntoEvent(Core.Broadcast.contactUpdated);
        subscribeToProntoEvent(Core.Broadcast.contactsAdded);
        subscribeToProntoEvent(Core.Broadcast.presenceChanged);   
        subscribeToProntoEvent(Core.Broadcast.contactsGroupChanged); 
	}

	/**
	 * Swaps in the empty panel when the adapter is missing or has no rows.
	 */
	public void listViewChanged() {
        setVisibleListView(R.id.contacts_list, R.id.contactsEmptyPanel, theAdapter != null && theAdapter.getCount() != 0);
	}

	
 	@Override
	public void onProntoBroadcast(Context context, Intent intent) {
		String theAction = intent.getAction();
		DebugLog.debug("Contacts activity msg received: " + theAction);
		// Single-contact updates are ignored while the phone-contacts group is shown.
		if (theAction.equals(Core.Broadcast.contactUpdated) 
									&& AppSettings.getCurrentGroupFilter() != CGPContact.GroupFilter.PHONE_CONTACTS
		) {
			// The pk goes into a Bundle; a missing extra becomes 0, which adapter.update skips
			// because it only acts on pk > 0.
			Message msg = new Message(); msg.what = MESSAGE_UPDATE_SPECIFIC_CONTACT;
			Bundle msgData = new Bundle(); msgData.putLong(Core.Extra.contactPK, intent.getLongExtra(Core.Extra.contactPK, 0));
			msg.setData(msgData);
			mHandler.sendMessage(msg);
		} else if (theAction.equals(Core.Broadcast.contactsAdded)) {
			// Removing the pending message before re-posting coalesces bursts: broadcasts at 0,
			// 0.5 and 1.0 s give one full reload at 3.0 s.
			mHandler.removeMessages(MESSAGE_UPDATE_ALL_CONTACTS);
			mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_ALL_CONTACTS, 2000);
		} else if (theAction.equals(Core.Broadcast.presenceChanged)) {
			// Same coalescing for presence changes, with a 1 s delay; only the ordering is
			// refreshed, not the data.
			mHandler.removeMessages(MESSAGE_UPDATE_PRESENCES);
			mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PRESENCES, 1000);
		} else if (theAction.equals(Core.Broadcast.contactsGroupChanged)) {
			onGroupFilterChanged();
		} 
	}
	
    final static int MESSAGE_UPDATE_ALL_CONTACTS = 1;
    final static int MESSAGE_UPDATE_SPECIFIC_CONTACT = 2;
    final static int MESSAGE_UPDATE_PRESENCES = 3;
    
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
	 * adapter updates run on that thread.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what){
	            case MESSAGE_UPDATE_ALL_CONTACTS:
	            	DebugLog.debug("ContactsActivity: executing UI actions on actual update all contacts message");
	            	theAdapter.updateAll();
	                break;
	            case MESSAGE_UPDATE_SPECIFIC_CONTACT:
	            	DebugLog.debug("ContactsActivity: executing UI actions on actual update specific contact message: " 
	            				+ msg.getData().getLong(Core.Extra.contactPK, 0));
	            	theAdapter.update(msg.getData().getLong(Core.Extra.contactPK, 0), false);
	                break;
	            case MESSAGE_UPDATE_PRESENCES:
	            	DebugLog.debug("ContactsActivity: executing UI actions on presence changed message");
	            	theAdapter.updateAllPresences();
	            	break;
	            default:
	                break;
	        }
	        super.handleMessage(msg);
	    }
	};
	private void onGroupFilterChanged() {
		// setText fires onTextChanged, which reloads the adapter with the filter saved for the
		// newly selected group.
		mFilterText.setText(AppSettings.getContactsUserFilter(AppSettings.getCurrentGroupFilter()));
		setContactsTitle();
		
	}

	
	private void setContactsTitle() {
		// Zero means no title change; the switch has no default, so a group without a case leaves
		// the title as it was.
		int			textStringId = 0;
		if (selectMode != null) {
			textStringId = R.string.titleSelectContact;
		} else
			switch(AppSettings.getCurrentGroupFilter()) {
			case ALL_CONTACTS: 		textStringId = R.string.contactGroupAll; break;
			case MOST_CONTACTED: 	textStringId = R.string.contactGroupLast; break;
			case ROSTER: 			textStringId = R.string.contactGroupRoster; break;
			case PHONE_CONTACTS: 	textStringId = R.string.contactGroupLocal; break;
			case SERVER_CONTACTS: 	textStringId = R.string.contactGroupServer; break;
			}
		if (textStringId != 0) {
			((TextView)findViewById(R.id.contactsTitle)).setText(textStringId);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.goContactGroupsButton:
			startActivity(new Intent(this, ContactGroupsActivity.class));
			break;
		case R.id.addContactButton:
			// The add button does nothing in picker mode.
			if (selectMode == null) {
				addContact();
			}
			break;
		case R.id.contactNumericButton:
			// The dial screen's choice returns through onActivityResult under DIAL_SELECT_RESULT.
			if ("telnum".equals(selectMode)) {
				startActivityForResult(new Intent(this, DialActivity.class)
										.putExtra(Core.Extra.mode, selectMode),
										DIAL_SELECT_RESULT);
			}
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id) {
		selectedContact = (CGPContact)adapter.getAdapter().getItem(position);
		
		if (selectedContact != null) {
			if (selectMode == null) {
				// Browse mode opens the contact detail screen; phone-originated contacts also get
				// the contactPhonePK flag.
				Intent intent = new Intent(this, ContactActivity.class).putExtra(Core.Extra.contactPK, selectedContact.getPk());
				if (selectedContact.isFromPhone()) {
					intent.putExtra(Core.Extra.contactPhonePK, true);
				}
				startActivity(intent);
			} else {
				// In "email" mode a contact whose singleEmail is non-null is returned straight
				// away, with no menu.
				if (selectMode.equals("email") && (selectedContact.singleEmail() != null)) {
					setResult(RESULT_OK, 
							new Intent(this, ContactActivity.class).putExtra(Core.Extra.email, selectedContact.singleEmail())
					);
					finish();
				} else if (TextUtils.isEmpty(selectedContact.getEmails()) && TextUtils.isEmpty(selectedContact.getTelnums())) {
					Alerts.showToast(this, R.string.errorNoEMailOrTelnum);
				} else {
					// Registration lasts only for this one showContextMenu call, so the list does
					// not offer the menu on long press at other times.
					registerForContextMenu(adapter);
					adapter.showContextMenu();
					unregisterForContextMenu(adapter);
				}
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int before,	int count) {}
	
	/**
	 * Every keystroke reloads the adapter and re-saves the filter.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateFilter(s.toString());
		updateFilterInputTextUI(s.toString());
	}

	public void afterTextChanged(Editable s) {}


	private void updateFilterInputTextUI(String s) {
		// The search icon stays on the left; the clear icon on the right appears only while there
		// is text.
		mFilterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contacts_search_edit_image, 0, TextUtils.isEmpty(s) ? 0 : R.drawable.filter_clear_icon, 0);	
	}

	private void updateFilter(String s) {
		if (theAdapter != null) {
			theAdapter.filter(s);
			// Stored under the current group so onGroupFilterChanged can restore it when that
			// group is selected again; null is stored as is.
			AppSettings.setContactsUserFilter(this, AppSettings.getCurrentGroupFilter(this), s);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contacts_options, menu);
	    return true;
	}

	/**
	 * Every context menu entry shares this item id, so onContextItemSelected tells entries apart
	 * by their title.
	 */
	static final int DIAL_CALL_MENU = Menu.NONE;

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean			processed = true;
		switch (item.getItemId()) {
	    case R.id.contactsMenuRefresh:
	    	Core.startContactsSync();
	    	theAdapter.updateAll();
	        break;
	    default:
	    	processed = super.onOptionsItemSelected(item);
        	break;
		}
		
		return processed;
	}

	private void addContact() {
		// The phone-contacts group creates a device contact through PhoneContactUtils; every other
		// group opens EditContactActivity.
		if (AppSettings.getCurrentGroupFilter() == CGPContact.GroupFilter.PHONE_CONTACTS) {
			PhoneContactUtils.createNewPhoneContact(this, 999);
		} else {
			startActivityForResult(new Intent(this, EditContactActivity.class),
					81771);
		}
	}
	
	// Adds one menu item per "<value>" entry of the list; text before an entry becomes a "[label] " prefix
	private static int buildCallMenuGroup(ContextMenu theMenu, String theList, int groupId) {
		int			count = 0; 
		int			from = 0, open, close;
		while ((from >= 0) && (open = theList.indexOf('<', from)) >= 0 && (close = theList.indexOf('>', from)) > open) {
			String title = open > from ? ("[" + theList.substring(from, open) + "] ") : ""; 
			title += theList.substring(open+1, close);
			theMenu.add(groupId, DIAL_CALL_MENU, 0, title);
			from = close + 1;
			count++;
		}
		DebugLog.info("buildCallMenuGroup(" + count + "): " + theList);
		return count;
	}

	public void onCreateContextMenu(ContextMenu theMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(theMenu, v, menuInfo);
		if (selectedContact != null) {
			int total = 0;
			// selectMode is non-null here because the menu is registered only from the picker
			// branch of onItemClick. The list matching the mode goes into group 1, so it is listed
			// first.
			if (selectMode.equalsIgnoreCase("email")) {
	    		total += buildCallMenuGroup(theMenu, selectedContact.getEmails(), 1);
	    		total += buildCallMenuGroup(theMenu, selectedContact.getTelnums(), 2);
			} else {
				total += buildCallMenuGroup(theMenu, selectedContact.getTelnums(), 1);
				total += buildCallMenuGroup(theMenu, selectedContact.getEmails(), 2);
			}
			// An empty menu gets a toast instead; the header is set only when the contact has a
			// real name.
			if (total == 0) {
				Alerts.showToast(this, getString(R.string.errorNoEMailOrTelnum));
			} else if (!TextUtils.isEmpty(selectedContact.getRealName())) {
				theMenu.setHeaderTitle(selectedContact.getRealName());
			}
		}
	}

	public boolean onContextItemSelected(MenuItem theItem) {
		String theText = theItem.getTitle().toString();
		int idx = theText.length() < 5 || theText.charAt(0) != '[' ? -1 : theText.indexOf("] ");
		if (idx > 0) {
			theText = theText.substring(idx+2);
		}
		if (!TextUtils.isEmpty(theText)) {
			// Numbers are returned under the same Core.Extra.email key as addresses.
			setResult(RESULT_OK,
					new Intent(this, ContactsActivity.class).putExtra(Core.Extra.email, theText)
					);
			finish();			
		}
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and any other request code leave the picker open.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case DIAL_SELECT_RESULT: 
				setResult(RESULT_OK,
						new Intent(this, ContactsActivity.class).putExtra(Core.Extra.email, data.getStringExtra(Core.Extra.email))
						);
				finish();			
				break;
			}
		}
	}
}
