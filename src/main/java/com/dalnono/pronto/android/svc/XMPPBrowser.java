package com.dalnono.pronto.android.svc;

import com.dalnono.pronto.android.model.CGPXMPPExternal;
import com.umojo.orm.EntityManager;

import java.util.List;

import org.w3c.dom.Element;

/** XMPP trees kept in the database, and disco#items / disco#info queries with their cached replies. */
public class XMPPBrowser
{
	public static void init(EntityManager xEntityManager) { throw new UnsupportedOperationException("issue 3"); }
	public static List<CGPXMPPExternal> listExternalXMPP() { throw new UnsupportedOperationException("issue 7"); }
	public static void addExternalXMPP(String address) { throw new UnsupportedOperationException("issue 7"); }
	public static void removeExternalXMPP(CGPXMPPExternal tree) { throw new UnsupportedOperationException("issue 7"); }
	public static void queryDiscoItems(String jid) { throw new UnsupportedOperationException("issue 7"); }
	public static void queryDiscoInfo(String jid) { throw new UnsupportedOperationException("issue 7"); }
	/** @return the cached disco#items reply (its item children) for the JID, or null */
	public static Element getCachedDiscoItems(String jid) { throw new UnsupportedOperationException("issue 7"); }
	/** @return the cached disco#info reply (its identity children) for the JID, or null */
	public static Element getCachedDiscoInfo(String jid) { throw new UnsupportedOperationException("issue 7"); }
	public static void clearDiscoItems(String jid) { throw new UnsupportedOperationException("issue 7"); }
}
