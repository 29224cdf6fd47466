/*
 * Lists the file names the server returns for a fileList request. When the user taps one, the
 * screen finishes with RESULT_OK and an Intent holding a web URL built from the account name and
 * domain. onCreate sends the request, and onFileData then adds one row per reply element as the
 * elements arrive. onFileListCompleted only reports a failure.
 */
package com.dalnono.pronto.android.view.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

import org.w3c.dom.Element;

/** The account's stored files; the chosen one goes back as an URL. */
public class FileCategoriesActivity extends BaseCallAwareActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Filled only by onFileData, so the row order is the order of the reply elements.
	 */
	private ArrayAdapter<String> theAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView mList = new ListView(this);
		setContentView(mList);
		theAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mList.setAdapter(theAdapter);
		mList.setOnItemClickListener(this);
		// The callbacks are given by name as strings, so renaming onFileData or
		// onFileListCompleted means changing this call as well.
		Core.getWSession().sendRequest(Core.createXIMSSXML("fileList"), this, "onFileData", "onFileListCompleted", true);
	}

	/** Data of fileList: one <fileInfo fileName=".." ../> per stored file. */
	public void onFileData(Element xmlData, Element xmlRequest)
	{
		theAdapter.add(xmlData.getAttribute("fileName"));
	}

	public void onFileListCompleted(String errorCode, Element xmlRequest)
	{
		// A null code means success. On failure, the rows already added stay in the list.
		if (errorCode != null) {
			Core.broadcastError(R.string.serverOpFailed, errorCode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		String me = Core.getMyEMail();
		String url = "http://" + Core.getMyDomain() + "/~" + me.substring(0, me.indexOf('@')) + "/" + theAdapter.getItem(position);
		setResult(RESULT_OK, new Intent().putExtra(Core.Extra.URL, url));
		finish();
	}

	/**
	 * Nothing in this screen subscribes to broadcasts or registers click listeners, so both
	 * handlers stay empty.
	 */
	@Override
	protected void onProntoBroadcast(Context context, Intent intent) { }

	@Override
	public void onClick(View v) { }
}
