package com.dalnono.pronto.android.view.contacts;

import android.app.Activity;

/** Helpers for the phone's own contacts. */
public class PhoneContactUtils
{
	/** Opens the phone's own new-contact screen for a result with the request code. */
	public static void createNewPhoneContact(Activity activity, int requestCode) { throw new UnsupportedOperationException("issue 4"); }
}
