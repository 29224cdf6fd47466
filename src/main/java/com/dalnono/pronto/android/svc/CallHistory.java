package com.dalnono.pronto.android.svc;

/** The history of ended calls (peer, direction, time, duration), kept in the database. */
public class CallHistory
{
	public static void init() { throw new UnsupportedOperationException("issue 3"); }
}
