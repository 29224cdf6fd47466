/*
 * Stores ended-call records through the ORM entity manager and lists them newest first by their
 * started field. Adding a record also broadcasts callHistoryUpdated.
 */
package com.dalnono.pronto.android.svc;

import android.content.Intent;

import com.dalnono.pronto.android.model.CGPCallRecord;
import com.umojo.orm.EntityManager;
import com.umojo.orm.EntityManagerFactory;

import java.util.List;

/** The history of ended calls (peer, direction, time, duration), kept in the database. */
public class CallHistory
{
	private static EntityManager theEntityManager;

	public static void init()
	{
		theEntityManager = EntityManagerFactory.getEntityManager(Core.getService());
	}

	static void addRecord(CGPCallRecord theRecord)
	{
		// Before init has run, a record is dropped without being saved or broadcast.
		if (theEntityManager == null) return;
		theEntityManager.create(theRecord);
		Core.getService().sendBroadcast(new Intent(Core.Broadcast.callHistoryUpdated));
	}

	public static List<CGPCallRecord> listRecords()
	{
		// Listing sets up the manager lazily, unlike adding.
		if (theEntityManager == null) init();
		return theEntityManager.createQuery(CGPCallRecord.class).orderBy("started", "DESC").load();
	}
}
