/*
 * Handles instant messages that arrive as readIM and iqRead data, through async processors
 * registered in init. onReadIM turns invitations into Chat.acceptMultiuser calls and hands other
 * messages to their Chat. storeIncomingInstantMessage saves a message, updates its chat's unread
 * count and last message, broadcasts, and notifies when the message is unread. openChat, set by
 * registerOpenChat, decides which messages count as unread.
 */
package com.dalnono.pronto.android.svc;

import android.content.Context;
import android.content.Intent;

import com.dalnono.pronto.android.model.CGPMessage;
import com.dalnono.pronto.android.util.XMLUtils;
import com.dalnono.pronto.android.view.im.ChatActivity;
import com.umojo.orm.EntityManager;

import org.w3c.dom.Element;

/** Instant messages: incoming IMs and invitations, their storage, notifications and room names. */
public class IM
{
	private static final String UNIQUE = "http://jabber.org/protocol/muc#unique";

	private static EntityManager theEntityManager;
	private static String openChat = null;

	public static void init(EntityManager xEntityManager) {
		theEntityManager = xEntityManager;
		Chat.init(xEntityManager);
		// The second registration pairs with the uniqueName id that requestUniqueRoomName sends.
		Core.getWSession().setAsyncProcessor(IM.class, "onReadIM", "readIM", null, null);
		Core.getWSession().setAsyncProcessor(IM.class, "onUniqueName", "iqRead", "iqid", "uniqueName");
	}

	/** Async processor: <readIM peer="jid[/res]" [clientID=..] [type=..]>[<body>..</body>|<composing/>|<gone/>|<x ../>]</readIM> */
	public static Object onReadIM(Element xmlData) {
		String peer = xmlData.getAttribute("peer");
		// The resource part is cut off, so "a@b/phone" is handled as "a@b".
		if (peer.indexOf('/') >= 0) {
			peer = peer.substring(0, peer.indexOf('/'));
		}
		Element xmlInvite = XMLUtils.getElementByTag(xmlData, "invite");
		Element xmlDirect = XMLUtils.getElementByTag(xmlData, "x", "jabber:x:conference", 0);
		// In a mediated invitation, peer is the room and the inviter is the invite's from; a
		// direct one names the room in jid, and peer is the inviter.
		if (xmlInvite != null) {
			Element xmlReason = XMLUtils.getElementByTag(xmlInvite, "reason");
			Chat.acceptMultiuser(peer, (xmlReason == null) ? "" : XMLUtils.getTextContent(xmlReason), xmlInvite.getAttribute("from"));
			return xmlData;
		} else if (xmlDirect != null) {
			Chat.acceptMultiuser(xmlDirect.getAttribute("jid"), xmlDirect.getAttribute("reason"), peer);
			return xmlData;
		}
		Chat theChat = Chat.findChat(peer);
		// A chat is created only for a message with a body that is not groupchat, so typing
		// notices and room messages open no new chat.
		if (theChat == null && XMLUtils.getElementByTag(xmlData, "body") != null && !"groupchat".equals(xmlData.getAttribute("type"))) {
			theChat = Chat.findOrCreateChat(peer);
		}
		if (theChat != null) {
			theChat.onIncomingMessage(xmlData);
		}
		return xmlData;
	}

	public static void storeIncomingInstantMessage(CGPMessage theIM, Chat theChat) {
		theEntityManager.create(theIM);
		// A message counts as unread unless its chat is the open screen or the user sent it, with
		// the sender compared ignoring case.
		boolean unread = !theChat.getPeer().equals(openChat) && !Core.getMyEMail().equalsIgnoreCase(theIM.getSender());
		if (unread) {
			theChat.setUnreadCount(theChat.getUnreadCount() + 1);
		}
		theChat.setLastKnownMessage(theIM.getMessage());
		theChat.setLastUpdated(theIM.getCreated());
		theEntityManager.save(theChat);
		Core.broadcastNewIM(theIM);
		Core.broadcastChatUpdated(theChat);
		if (unread) {
			notify(theChat, theIM);
		}
	}

	/**
	 * Saves a locally made message that is never pending and keeps its key in the chat's
	 * lastFictMessageID; it changes no unread count and raises no notification.
	 */
	public static void storeFictInstantMessage(Chat theChat, String sender, String recipient, String text) {
		CGPMessage theIM = new CGPMessage(theChat.getPeer(), sender, recipient, text);
		theIM.setPending(false);
		theEntityManager.create(theIM);
		theChat.lastFictMessageID = theIM.getPk();
		Core.broadcastNewIM(theIM);
	}

	/** The chat whose screen is open (its messages raise no unread count nor notification); null: none. */
	public static void registerOpenChat(String peer) {
		openChat = peer;
	}

	public static void clearNotifications() {
		Notifier.cancelIM();
	}

	/** Asks the conference service for a unique room name; the answer comes to onUniqueName. */
	public static void requestUniqueRoomName() {
		// Sent to the conference service of the user's domain, for example conference.example.com
		// for a user at example.com.
		Core.sendXIMSSRequest(Core.createIQGetRequest("conference." + Core.getMyDomain(), "uniqueName", "unique", UNIQUE));
	}

	/** Async processor: <iqRead peer="service" iqid="uniqueName" type="result"><unique>name</unique></iqRead> */
	public static Object onUniqueName(Element xmlData) {
		Element xmlUnique = XMLUtils.getElementByTag(xmlData, "unique");
		if (xmlUnique != null) {
			Intent theIntent = new Intent(Core.Broadcast.uniqueNameCreated)
					.putExtra(Core.Extra.email, XMLUtils.getTextContent(xmlUnique).trim() + "@" + xmlData.getAttribute("peer"));
			Core.getService().sendBroadcast(theIntent);
		}
		return xmlData;
	}

	private static void notify(Chat theChat, CGPMessage theIM) {
		Context ctx = Core.getService();
		Notifier.showIM(theChat.getUIName(ctx), theIM.getMessage(), new Intent(ctx, ChatActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(Core.Extra.chatID, theChat.getPeer()));
	}
}
