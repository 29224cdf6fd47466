/*
 * Builds a contactAppend request for the Contacts mailbox from the name, e-mail and phone fields
 * and sends it; on success it starts a contacts synchronization and returns RESULT_OK.
 */
package com.dalnono.pronto.android.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.ContactsSync;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.Alerts;
import com.dalnono.pronto.android.view.BaseCallAwareActivity;

import org.w3c.dom.Element;

/** Creates a new contact on the server. */
public class EditContactActivity extends BaseCallAwareActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_contact);
		setOnClickListeners(new int[] { R.id.editContactSave });
	}

	@Override
	protected void onProntoBroadcast(Context context, Intent intent) {}

	private String text(int id) {
		return ((EditText)findViewById(id)).getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		String name = text(R.id.editContactName), email = text(R.id.editContactEmail), phone = text(R.id.editContactPhone);
		// At least one of e-mail and phone is required; a name alone is rejected with a toast.
		if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
			Alerts.showToast(this, R.string.errorNoEMailOrTelnum);
			return;
		}
		// <contactAppend mailbox="Contacts"><vCard><FN/><EMAIL><INTERNET/><USERID/></EMAIL><TEL><VOICE/><NUMBER/></TEL></vCard></contactAppend>
		Element xmlRequest = Core.createXIMSSXML("contactAppend");
		xmlRequest.setAttribute("mailbox", "Contacts");
		Element xmlVCard = Core.createXIMSSXML("vCard", null, xmlRequest);
		// FN falls back from name to e-mail to phone: with only the phone 555 filled in, FN is
		// 555.
		xmlVCard.appendChild(Core.createXMLTextElement("FN", TextUtils.isEmpty(name) ? (TextUtils.isEmpty(email) ? phone : email) : name));
		if (!TextUtils.isEmpty(email)) {
			Element xmlEmail = Core.createXIMSSXML("EMAIL", null, xmlVCard);
			// The element created with a parent is never appended again, so the parent form is
			// relied on to attach it.
			Core.createXIMSSXML("INTERNET", null, xmlEmail);
			xmlEmail.appendChild(Core.createXMLTextElement("USERID", email));
		}
		if (!TextUtils.isEmpty(phone)) {
			Element xmlTel = Core.createXIMSSXML("TEL", null, xmlVCard);
			Core.createXIMSSXML("VOICE", null, xmlTel);
			xmlTel.appendChild(Core.createXMLTextElement("NUMBER", phone));
		}
		// Disabling the button keeps a second tap from sending a duplicate append before the
		// reply.
		findViewById(R.id.editContactSave).setEnabled(false);
		// The reply goes to onAppendCompleted, named here as a string, so renaming that method
		// means changing this string.
		Core.getWSession().sendRequest(xmlRequest, this, null, "onAppendCompleted", true);
	}

	public void onAppendCompleted(String errorCode, Element xmlRequest) {
		// The button is enabled again on both outcomes, so the user can retry after an error.
		findViewById(R.id.editContactSave).setEnabled(true);
		if (errorCode != null) {
			showErrorAlert(R.string.serverOpFailed, errorCode);
		} else {
			ContactsSync.synchronize();
			setResult(RESULT_OK);
			finish();
		}
	}
}
