/*
 * Shows one button per contact group; a tap stores the matching GroupFilter in AppSettings,
 * broadcasts contactsGroupChanged and closes the screen.
 */
package com.dalnono.pronto.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact.GroupFilter;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

/** Chooses the contact group (GroupFilter) that the contacts tab shows. */
public class ContactGroupsActivity extends BaseCallAwareActivity
{
	// button ids in GroupFilter order
	private static final int[] BUTTONS = { R.id.groupAll, R.id.groupLast, R.id.groupRoster, R.id.groupLocal, R.id.groupServer };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_groups);
		setOnClickListeners(BUTTONS);
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < BUTTONS.length; i++) {
			if (BUTTONS[i] == v.getId()) {
				// A button's index picks the filter at the same index of GroupFilter.values():
				// groupRoster, at index 2, selects the third constant, so reordering either list
				// changes the choice.
				AppSettings.setCurrentGroupFilter(GroupFilter.values()[i]);
				sendBroadcast(new Intent(Core.Broadcast.contactsGroupChanged));
				finish();
			}
		}
	}
}
