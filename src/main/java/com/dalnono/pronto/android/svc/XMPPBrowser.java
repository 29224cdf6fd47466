package com.dalnono.pronto.android.svc;

import android.content.Intent;

import com.dalnono.pronto.android.model.CGPXMPPExternal;
import com.umojo.orm.EntityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/** XMPP trees kept in the database, and disco#items / disco#info queries with their cached replies. */
public class XMPPBrowser
{
	private static final String ITEMS = "http://jabber.org/protocol/disco#items";
	private static final String INFO = "http://jabber.org/protocol/disco#info";

	private static EntityManager theEntityManager;
	private static final Map<String, Element> discoItems = new HashMap<String, Element>();
	private static final Map<String, Element> discoInfo = new HashMap<String, Element>();

	public static void init(EntityManager xEntityManager) {
		theEntityManager = xEntityManager;
		discoItems.clear();
		discoInfo.clear();
		Core.getWSession().setAsyncProcessor(XMPPBrowser.class, "onDiscoItems", "iqRead", "iqid", "discoItems");
		Core.getWSession().setAsyncProcessor(XMPPBrowser.class, "onDiscoInfo", "iqRead", "iqid", "discoInfo");
	}

	public static List<CGPXMPPExternal> listExternalXMPP() {
		return theEntityManager.createQuery(CGPXMPPExternal.class).orderBy("address", "ASC").load();
	}

	public static void addExternalXMPP(String address) {
		if (theEntityManager.createQuery(CGPXMPPExternal.class).where("address").isEqualTo(address).loadCount() == 0) {
			theEntityManager.create(new CGPXMPPExternal(address));
		}
	}

	public static void removeExternalXMPP(CGPXMPPExternal tree) {
		theEntityManager.delete(tree);
	}

	/** Asks the disco items of the JID; the reply is cached and broadcast (discoItemsUpdated). */
	public static void queryDiscoItems(String jid) {
		Core.sendXIMSSRequest(Core.createIQGetRequest(jid, "discoItems", "query", ITEMS));
	}

	/** Asks the disco info of the JID; the reply is cached and broadcast (discoInfoUpdated). */
	public static void queryDiscoInfo(String jid) {
		Core.sendXIMSSRequest(Core.createIQGetRequest(jid, "discoInfo", "query", INFO));
	}

	/** @return the cached disco#items reply (its item children) for the JID, or null */
	public static Element getCachedDiscoItems(String jid) {
		return discoItems.get(key(jid));
	}

	/** @return the cached disco#info reply (its identity children) for the JID, or null */
	public static Element getCachedDiscoInfo(String jid) {
		return discoInfo.get(key(jid));
	}

	public static void clearDiscoItems(String jid) {
		discoItems.remove(key(jid));
	}

	/** Async processor: <iqRead peer="jid" iqid="discoItems" type="result|error"><query ..><item jid= name=/>..</query></iqRead> */
	public static Object onDiscoItems(Element xmlData) {
		return store(xmlData, discoItems, Core.Broadcast.discoItemsUpdated);
	}

	/** Async processor: <iqRead peer="jid" iqid="discoInfo" type="result|error"><query ..><identity ../><feature ../></query></iqRead> */
	public static Object onDiscoInfo(Element xmlData) {
		return store(xmlData, discoInfo, Core.Broadcast.discoInfoUpdated);
	}

	private static Object store(Element xmlData, Map<String, Element> cache, String action) {
		String jid = xmlData.getAttribute("peer");
		cache.put(key(jid), xmlData);
		Core.getService().sendBroadcast(new Intent(action).putExtra(Core.Extra.email, jid));
		return xmlData;
	}

	private static String key(String jid) {
		return jid.toLowerCase(Locale.US);
	}
}
