package com.dalnono.pronto.android.svc;

/** The account's voicemail count. */
public class VoiceMail
{
	public static void init() { throw new UnsupportedOperationException("issue 3"); }
	public static void closeFolder() { throw new UnsupportedOperationException("issue 3"); }
}
