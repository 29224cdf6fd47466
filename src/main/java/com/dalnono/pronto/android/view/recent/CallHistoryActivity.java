/*
 * Shows the call history as rows, each with a name and a line giving direction, start time and
 * duration. Tapping a row calls back that row's peer. refresh rebuilds the rows from
 * CallHistory.listRecords() at creation and on each callHistoryUpdated broadcast. It tells
 * setVisibleListView whether any record exists, which chooses between the list and the empty view.
 */
package com.dalnono.pronto.android.view.recent;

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
import com.dalnono.pronto.android.model.CGPCallRecord;
import com.dalnono.pronto.android.svc.CallHistory;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.TimeUtils;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;

import java.text.DateFormat;
import java.util.Date;

/** Recent tab: the call history; a row calls back. */
public class CallHistoryActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener
{
	private ArrayAdapter<CGPCallRecord> theAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_history);
		theAdapter = new ArrayAdapter<CGPCallRecord>(this, R.layout.call_history_item)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Recycled rows are reused as they are, so both text fields are rewritten for
				// every position.
				View theView = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.call_history_item, null);
				// The direction label checks missed before incoming, so a missed incoming call
				// reads as missed, and any record that is neither reads as outgoing. The line then
				// adds a short date and time and the printable duration, so a 65 second outgoing
				// call ends in 1:05.
				CGPCallRecord theRecord = getItem(position);
				((TextView) theView.findViewById(R.id.callHistoryName)).setText(theRecord.getName());
				((TextView) theView.findViewById(R.id.callHistoryInfo)).setText(
						getString(theRecord.isMissed() ? R.string.callHistoryMissed
								: theRecord.isIncoming() ? R.string.callHistoryIncoming : R.string.callHistoryOutgoing)
						+ ", " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(theRecord.getStarted()))
						+ ", " + TimeUtils.getPrintableCallDuration(theRecord.getDuration()));
				return theView;
			}
		};
		ListView theList = (ListView) findViewById(R.id.callHistoryList);
		theList.setAdapter(theAdapter);
		theList.setOnItemClickListener(this);
		subscribeToProntoEvent(Core.Broadcast.callHistoryUpdated);
		refresh();
	}

	private void refresh()
	{
		// Clearing before adding keeps the rows equal to the current records instead of appending
		// a second copy.
		theAdapter.clear();
		theAdapter.addAll(CallHistory.listRecords());
		setVisibleListView(R.id.callHistoryList, R.id.callHistoryEmpty, !theAdapter.isEmpty());
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent)
	{
		// Only this action is subscribed, and the check keeps any other broadcast from rebuilding
		// the list.
		if (Core.Broadcast.callHistoryUpdated.equals(intent.getAction())) refresh();
	}

	/**
	 * No click listeners are registered in this screen, so this stays empty.
	 */
	@Override
	public void onClick(View v) { }

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// The call back goes to the record's peer through the call screen's start helper.
		CallLegActivity.startNewCall(this, theAdapter.getItem(position).getPeer(), false);
	}
}
