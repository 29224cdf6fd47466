package com.dalnono.pronto.android.view.contacts;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

/** The phone's own contacts. */
public class PhoneContactUtils
{
	/** Opens the phone's own new-contact screen for a result with the request code. */
	public static void createNewPhoneContact(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), requestCode);
	}
}
