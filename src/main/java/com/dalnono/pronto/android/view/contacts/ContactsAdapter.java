/*
 * Holds the CGPContact rows of ContactsActivity's list and reloads, patches and reorders them.
 * updateAll queries contacts for the current group and text filter, rebuilds a first-letter
 * section index, and tells the activity to toggle its empty panel. update replaces, removes or
 * appends one contact by primary key, and updateAllPresences only re-sorts. Rows are sorted by
 * presence weight only in the roster group; other groups keep the query's order. getView rebinds
 * name and photo only when a row's tag changes, but it rewrites the presence text on every call.
 */
package com.dalnono.pronto.android.view.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.model.CGPContact.GroupFilter;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Presence;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.view.BaseActivity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsAdapter extends ArrayAdapter<CGPContact>	 {

	LayoutInflater  mInflater = null;
	BaseActivity 	theActivity;
	ListView		adapterView;
	
	String			textFilter;
	GroupFilter		groupFilter;
	/**
	 * Maps the first character of a real name to the index of the first row starting with it;
	 * rebuilt by resection.
	 */
	private Map<String, Integer> sections = new HashMap<String, Integer>();
	
	
	public ContactsAdapter(BaseActivity context, ListView lv) {
		super(context, R.layout.contact_list_item);
		theActivity = context;
		adapterView = lv;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	PresenceComparator presenceComparator = new PresenceComparator();
	RealNameComparator realNameComparator = new RealNameComparator();

	/**
	 * Sort failures are logged instead of thrown, so a failing comparator cannot abort an update.
	 */
	private void sortByGroup() {
		try {
			if (groupFilter == GroupFilter.ROSTER) {
				sort(presenceComparator);
			}
		} catch (Throwable err) {
			DebugLog.err(err.getMessage(), err);
		} 
	}
	
	private void logIDs(String prefix) {
		StringBuffer buf = new StringBuffer();
		for (int x=0; x<getCount(); x++) {
			buf.append(' ').append(getItem(x).getPk());
		}
		DebugLog.info(prefix + buf);
	}
	
	public void updateAll() {
		groupFilter = AppSettings.getCurrentGroupFilter();
		// Most-contacted lists are capped at 100 rows, all other groups at 1000.
		List<CGPContact> newList = CGPContact.listContacts(groupFilter, textFilter, null, (groupFilter == GroupFilter.MOST_CONTACTED ? 100 : 1000));
		DebugLog.info("ContactsAdapter: updateAll. " + newList.size() + " read");
		// Suppresses a notification per clear/add; ArrayAdapter.notifyDataSetChanged at the end
		// sends one and switches auto-notify back on.
		setNotifyOnChange(false);
		clear();
		for(CGPContact x: newList) {
			add(x);
		}
		sortByGroup();
		// Runs after sorting because section indices depend on the final row order.
		resection();
		theActivity.listViewChanged();
		notifyDataSetChanged();  
	}
	private void resection() {
        sections.clear();
        for (int i = 0; i < getCount(); i++) {
        	CGPContact c = getItem(i);
        	if (c != null && !TextUtils.isEmpty(c.getRealName())) {
	        	// Example: names "Anna", "Alex", "Bob" give {"A"=0, "B"=2}; only the first row per
	        	// character is kept, and case matters.
	        	String key = c.getRealName().substring(0, 1);
	        	if (!sections.containsKey(key)) {
	        		sections.put(key, i);
	        	}
        	}
        }
		
	}
	public void update(long thePk, boolean changedPresence) {
		if (thePk > 0) {
			CGPContact	newContact = CGPContact.getByPK(thePk);
			
			int x = getCount();
			while(--x >= 0 && getItem(x).getPk() != thePk);
			boolean		changedPosition = false;
			setNotifyOnChange(false); 
			
			// A found row is replaced in place at index x, or just removed if the contact no
			// longer exists; a contact with no row yet is appended at the end.
			if (x >= 0) {
				if (newContact == null || !getItem(x).getNonNullRealName().equals(newContact.getNonNullRealName()))
					changedPosition = true;
				if (changedPresence && groupFilter == CGPContact.GroupFilter.ROSTER)
					changedPosition = true;
				remove(getItem(x));
				if (newContact != null) {
					insert(newContact, x);
				}
			} else if (newContact != null) {
				changedPosition = true;
				add(newContact);
			}
			
			DebugLog.info("ContactsAdapter(" + (groupFilter == GroupFilter.ROSTER ? "presence" : groupFilter) + "): update(" + thePk + ") x=" + x + (changedPosition ? " (sort)" : ""));
			sortByGroup();
			notifyDataSetChanged();  
			// Notifies the activity only when the row count may have changed, that is after a
			// removal or an append.
			if (newContact == null || x < 0)
				theActivity.listViewChanged();
		}
	}

	public void updateAllPresences() {
		sortByGroup();
		notifyDataSetChanged();
	}
	
	/**
	 * One view type, so any recycled convertView is always a contact_list_item row.
	 */
	public int getViewTypeCount() {
		return 1;
	}
	public int getItemViewType(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item, null);
		}

		DebugLog.info("ContactsGetView: i=" + position + ", firstVis=" + adapterView.getFirstVisiblePosition() + ", lastVis=" + adapterView.getLastVisiblePosition());
		if (position < getCount()) {
			final CGPContact theContact = getItem(position);
			// The tag is compared by reference: a recycled row still showing the same object skips
			// rebinding, while an object swapped in by update forces a fresh name and photo.
			if (convertView.getTag() != theContact) {
				convertView.setTag(theContact);
				((TextView)convertView.findViewById(R.id.contactName)).setText(theContact.getNonNullRealName());
				theContact.loadPhoto((ImageView)convertView.findViewById(R.id.contactImage));
			}
			
			// Presence is rewritten every time because it changes without the row's contact object
			// changing.
			Presence.putIntoTextView(
						getContext(), 
							(TextView)convertView.findViewById(R.id.contactPresence), 
						theContact.findPresence(true), 
						false
			);
		} 

		return convertView;
	}

	/**
	 * Stores the text and reloads; null or empty means no text filter is passed to the query.
	 */
	public void filter(String text) {
		textFilter = text;
		updateAll();
	}
    
	
	/**
	 * Equal names are ordered by pk, so two distinct contacts both named "Bob" never compare as 0.
	 */
	private static int  CompareRealNames(CGPContact f1, CGPContact f2) {
    	final String n1 = f1.getNonNullRealName();
    	final String n2 = f2.getNonNullRealName();
    	int			i = n1.compareTo(n2);
    	if (i == 0) {
    		i = f1.getPk() > f2.getPk() ? 1 : -1;
    	}
    	return i;
	} 
	


	/**
	 * Equal contacts compare as 0; otherwise rows sort by ascending weight, so online (1) comes
	 * before away (10), which comes before no presence (1000).
	 */
	public class PresenceComparator implements Comparator<CGPContact> {
		public int compare(CGPContact f1, CGPContact f2) {
        	int			i = 0;
        	if (!f1.equals(f2)) {
        		int v2 = getPresenceWeight(f2.findPresence(false));
        		int v1 = getPresenceWeight(f1.findPresence(false));
        		
        		try {
        			i = Integer.valueOf(v1).compareTo(Integer.valueOf(v2));
        		} catch (Throwable err) {
        			
        		}
        	}
        	return i;
        } 
	}
	public class RealNameComparator implements Comparator<CGPContact> {
		public int compare(CGPContact f1, CGPContact f2) {
        	// The same pk compares as 0; otherwise rows are ordered by name and then by pk.
        	return f1.getPk() == f2.getPk() ? 0 : CompareRealNames(f1, f2);
        } 
	}
	
	// Lower weight sorts first; contacts without presence go last
	private static int getPresenceWeight(String[] presenceInfo) {
		// presenceInfo[0] holds the status; known statuses map to 1–6, "away" to 10, and any other
		// string to 20.
		return presenceInfo == null ? 1000 : 
				     		"online".equals(presenceInfo[0]) ? 1 :
				     		"on-phone".equals(presenceInfo[0]) ? 2 :
				     		"busy".equals(presenceInfo[0]) ? 3 :
				     		"in-meeting".equals(presenceInfo[0]) ? 4 :
				     		"be-back".equals(presenceInfo[0]) ? 5 :
				     			"out-lunch".equals(presenceInfo[0]) ? 6 :
				     				"away".equals(presenceInfo[0]) ? 10 : 20;
	}
	
}
