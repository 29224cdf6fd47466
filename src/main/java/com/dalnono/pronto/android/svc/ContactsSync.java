package com.dalnono.pronto.android.svc;

/** Reads the server's contacts and roster into CGPContact. */
public class ContactsSync
{
	public static void synchronize() { throw new UnsupportedOperationException("issue 4"); }
	public static void closeFolder() { throw new UnsupportedOperationException("issue 4"); }
}
