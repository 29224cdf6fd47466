package com.dalnono.pronto.android.svc;

import com.dalnono.pronto.android.model.CGPMessage;
import com.umojo.orm.EntityManager;

/** Instant messages: incoming IMs and invitations, their storage, notifications and room names. */
public class IM
{
	public static void init(EntityManager xEntityManager) { throw new UnsupportedOperationException("issue 3"); }
	public static void storeIncomingInstantMessage(CGPMessage theIM, Chat theChat) { throw new UnsupportedOperationException("issue 6"); }
	public static void storeFictInstantMessage(Chat theChat, String sender, String recipient, String text) { throw new UnsupportedOperationException("issue 7"); }
	public static void registerOpenChat(String peer) { throw new UnsupportedOperationException("issue 6"); }
	public static void clearNotifications() { throw new UnsupportedOperationException("issue 6"); }
	public static void requestUniqueRoomName() { throw new UnsupportedOperationException("issue 7"); }
}
