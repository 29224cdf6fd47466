package com.dalnono.pronto.android.svc;

import android.content.Context;
import android.text.TextUtils;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.model.CGPGroupChatMember;
import com.dalnono.pronto.android.model.CGPMessage;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.TimeUtils;
import com.dalnono.pronto.android.util.XMLUtils;
import com.umojo.orm.EntityManager;
import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A chat is a Pronto-style series of interactions
 */
@Entity(table = "CGP_CHATS")
public class Chat implements Serializable {
	
	/**
	 * init must run before any query or save, since every database call goes through this field.
	 */
	static EntityManager theEntityManager;
	
	// fields stored in a database
	@Id
    @Column(name = "ID")
    private long pk;
	
	// the peer (non-null, unique)
	@Column(name = "CGP_PEER", nullable = false, unique = true)
    @Index(name = "IDX_CHAT_PEER")
    private String peer;
	
	// the name of chat, optional
	@Column(name = "CGP_NAME")
	private String name;
	
	// is this a multiuser chat?
	@Column(name = "CGP_GROUPCHAT")
	@Index(name = "IDX_CHATS_MUC")
	private boolean multiuser;
	
	// creation date
	@Column(name = "CGP_CHAT_CREATED")
    @Index(name = "IDX_CHATS_CREATED")
	private long creationDate;
	
	// last update date
	@Column(name = "CGP_CHAT_UPDATED")
    @Index(name = "IDX_CHATS_LUPD")
	private long lastUpdated;
	
	@Column(name = "CGP_UNREAD_COUNT")
    @Index(name = "IDX_CHATS_UCT")
	private int unreadCount = 0;
	
	@Column(name = "CGP_LAST_MSG")
	private String lastKnownMessage = "";
	
	// fields not stored in a database
	public transient boolean isDead = false;
	/**
	 * Transient fields are not persisted. peerIsSMS is set by the three-argument constructor and
	 * again by getUIName, for a Chat loaded from the database.
	 */
	public transient boolean peerIsSMS = false;
	private transient CGPContact theContact = null;
	public transient long lastFictMessageID = 0;
	public transient String peerDeviceID = null;
	public transient long peerDeviceWhen = 0;
	
	
	
	// mutliuser chat requests
	private static ArrayList<String> multiuserChatRequests = new ArrayList<String>();
	
	
	// process cache
	private static HashMap<String,Chat> chatCache = new HashMap<String,Chat>();

	public long getPk() {
		return pk;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}

	public String getPeer() {
		return peer;
	}

	public void setPeer(String peer) {
		this.peer = peer;
	}
	
	public boolean isMultiuser() {
		return multiuser;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	
	public Chat() {
		
	}
	
	public Chat(String xPeer, String xName, boolean xMultiuser) {
		peer = xPeer;
		// SMS peers are recognised only by the "@telnum" suffix. xPeer must not be null here.
		peerIsSMS = (peer.endsWith("@telnum"));
		getContact();
		DebugLog.info("Chat("+peer+")"+(xMultiuser?"(multi)":"")+" created. Contact["+((theContact==null)?"null":theContact.getPk())+"] loaded");
		name = xName;
		multiuser = xMultiuser;
		// Creation and last-update times start from the same timestamp.
		creationDate = (lastUpdated = System.currentTimeMillis());
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	
	public String getLastKnownMessage() {
		return lastKnownMessage;
	}

	public void setLastKnownMessage(String lastKnownMessage) {
		this.lastKnownMessage = lastKnownMessage;
	}
	
	public boolean isAdHoc() {
		return getPeer().startsWith("uniqtask-");
	}
	
	
	public CGPContact getContact() {
		// The contact is looked up once. While theContact is non-null it is never re-queried.
		if (theContact == null) {
			theContact = CGPContact.findContact(peer);
			if (theContact != null) {
				theContact.updateContactUsage();
			} else {
				theContact = CGPContact.createDummy(peer, name);
			}
			
		}
		return theContact;
	}
	
	
	public void onIncomingMessage(Element xmlData) {

		// Typing notifications (composing, paused) return before peerDeviceID is touched and
		// before anything is stored.
		String theType = xmlData.getAttribute("type");

		// is this a composing indication?
		if (XMLUtils.getElementByTag(xmlData, "composing")!=null) { 
			return;
		}
		
		// 'paused' notification?
		if (XMLUtils.getElementByTag(xmlData, "paused")!=null) {
			return;
		}
		
		String sender = getPeer();
		String recipient = Core.getMyEMail();
				
		if (isMultiuser() && "groupchat".equalsIgnoreCase(theType)) {

			String subject = xmlData.getAttribute("subject");
			// A non-empty subject on a groupchat message is treated as a room rename only. No chat
			// message is stored for it.
			if (!TextUtils.isEmpty(subject)) {
				updateChatName(subject);
				return;
			}
			
			
			sender = xmlData.getAttribute("clientID");
						
			
			// ==== message from system?
			if (TextUtils.isEmpty(sender)) {
				sender = "[SYSTEM]";
			} else {
				// clientID is the sender's room nickname. It is replaced by the member's stored id
				// when the member is known, otherwise the nickname itself is kept as sender.
				CGPGroupChatMember member = findGroupChatMember(sender);
				if (member != null) {
					sender = member.getId();
				}
				
				// Our own echoed room message is recorded as sent to the room rather than received
				// by us.
				if (Core.getMyEMail().equalsIgnoreCase(sender)) {
					recipient = getPeer();
				}
			}
			
		}

		String content;
		if (XMLUtils.getElementByTag(xmlData, "gone") != null) {
			if (!isMultiuser()) {
				// After a gone notice, later sends are no longer pinned to the device that ended
				// the conversation.
				peerDeviceID = null;
			}
			content = "*** "+sender+" finished the conversation";
		}
		else {
			if (!isMultiuser()) {
				// Remember which device last spoke and when; sendInstantMessage uses both.
				peerDeviceID = xmlData.getAttribute("clientID");
				peerDeviceWhen = System.currentTimeMillis();
			}
			Element xmlBody = XMLUtils.getElementByTag(xmlData, "body");
			if (xmlBody == null) {
				// A message with neither a gone notice nor a body produces nothing.
				return;
			}
			content = XMLUtils.getTextContent(xmlBody);
			
			// private/direct message
			if (isMultiuser() && !"groupchat".equalsIgnoreCase(theType)) {
				// Inside a multiuser chat, any type other than groupchat is a private message and
				// gets the prefix.
				content = Core.getService().getString(R.string.chatPrivatePrefix)+ content;
			}
		}
		
		CGPMessage theIM = new CGPMessage(getPeer(), sender, recipient, content);
		theIM.setPending(false);
		
		
		// see if the server tells us when this message was sent to her
		Element xmlDelay = XMLUtils.getElementByTag(xmlData, "delay");
		if (xmlDelay != null) {
			// A parseable delay stamp replaces the message creation time. A missing or unparseable
			// stamp keeps the default.
			Date xMsgDate = TimeUtils.parseISOTime(xmlDelay.getAttribute("stamp"));
			if (xMsgDate != null) {
				theIM.setCreated(xMsgDate.getTime());
			}
		}
		
		IM.storeIncomingInstantMessage(theIM, this);
	
		
	}
	

	// =================================>
	// static members
	
	public static void init(EntityManager xEntityManager) {
		theEntityManager = xEntityManager;
		chatCache.clear();
	}
	
	/**
	 * List all chats - most unread first
	 * @return
	 */
	public static List<Chat> listAllChats() {
		// Only unread count orders the list, so chats with equal counts come back in no set order.
		return theEntityManager.createQuery(Chat.class)
				.orderBy("unreadCount", "DESC")
				.load();
	}

	/**
	 * Find a chat by peer
	 */
	public static Chat findChat(String peer) {
		// The cache is keyed by the exact peer string. Misses are not cached, so each miss queries
		// the database again.
		Chat theChat = chatCache.get(peer);
		if (theChat == null) {
			theChat = theEntityManager.createQuery(Chat.class)
					.where("peer").isEqualTo(peer)
					.loadSingle();
			if (theChat != null) {
				chatCache.put(peer, theChat);
			}
		}
		return theChat;
	}
	
	/**
	 * Find a chat by some peer.
	 * The chat will be created if it was not existing before.
	 * Note: 2-peer chat support only
	 * @param peer
	 * @return
	 */
	public static Chat findOrCreateChat(String peer) {
		// A null peer returns null without any query or creation.
		if (peer == null) {
			return null;  // no-peer, no chat!
		}
		Chat theChat = findChat(peer);
		if (theChat == null) {
			theChat = new Chat(peer, null, false);
			theEntityManager.create(theChat);
			chatCache.put(peer, theChat);
			Core.broadcastChatUpdated(theChat);
			DebugLog.info("chat("+ peer + ") created(peer-to-peer)");
		}
		return theChat;
	}
	
	/**
	 * List messages in a chat
	 * @return
	 */
	public List<CGPMessage> listMessages() {
		return theEntityManager.createQuery(CGPMessage.class)
			.where("chat").isEqualTo(getPeer())
			.orderBy("created", "ASC")
			.load();
	}
	
	public void markAsRead() {
		// The database row is updated by peer; the in-memory copy is cleared the same way, so a
		// later save of this object keeps the row as it is.
		theEntityManager.createQuery(Chat.class)
			.where("peer").isEqualTo(getPeer())
			.update("unreadCount",0, "lastKnownMessage", "");
		setUnreadCount(0);
		setLastKnownMessage("");
		Core.broadcastChatUpdated(this);
	}
	
	/**
	 * Close this chat and clean up the history
	 */
	public void close() {
		DebugLog.info("chat(" + getPeer()+ ") closing");
		if (isMultiuser()) {
			// ==========> if a multiuser chat, kick self from the chat, then delete local history
			CGPGroupChatMember theMember = theEntityManager
					.createQuery(CGPGroupChatMember.class)
					.where("chat").isEqualTo(getPeer())
					.where("id").isEqualTo(Core.getMyEMail())
					.loadSingle();
			if (theMember != null) {
				// We leave the room by sending offline presence under our own nickname. No
				// presence is sent if we have no member row.
				setRoomPresence(theMember.getClientId(), "offline", false);
			}
		} else {
			// ==========> if a regular polar chat, signal server that we are
			// done with the chat
			Element xmlRequest = Core.createXIMSSXML("sendIM");
			xmlRequest.setAttribute("peer", getPeer());
			Core.createXIMSSXML("gone", null, xmlRequest);
			Core.sendXIMSSRequest(xmlRequest);
		}
		
		// clean up the process cache
		chatCache.remove(getPeer());

		
		theEntityManager.createQuery(CGPMessage.class)
			.where("chat").isEqualTo(getPeer())
			.delete();
		theEntityManager.createQuery(CGPGroupChatMember.class)
			.where("chat").isEqualTo(getPeer())
			.delete();
		theEntityManager.delete(this);
		// isDead is set before the broadcast so listeners can tell this update is a close.
		isDead = true;
		Core.broadcastChatUpdated(this);
		
	}

	/**
	 * Find/create a multiuser chat
	 * @param peer
	 * @param source
	 * @return
	 */
	public static Chat findOrCreateMultiuser(final String peer, final String source) {		
		Chat theChat = findChat(peer);

		// An existing peer-to-peer chat with this peer is deleted and replaced by a multiuser one.
		// The cache entry is overwritten below.
		if ((theChat != null) && !theChat.isMultiuser()) {
			theEntityManager.delete(theChat);
			theChat = null;
		}

		if (theChat == null) {
			theChat = new Chat(peer, null, true);
			theEntityManager.create(theChat);
			chatCache.put(peer, theChat);
			Core.broadcastChatUpdated(theChat);
			DebugLog.info("chat("+ peer + ") created(multiuser) "+source);
			
			// enter the room
			theChat.enterRoom();
			
			// Creating the room clears any pending invitation for it.
			if (multiuserChatRequests.contains(peer)) {
				multiuserChatRequests.remove(peer);
			}
		}
		return theChat;
	}
	
	/**
	 * Handle an incoming invitation to the multiuser chat
	 * @param peer
	 * @param subject
	 * @param from
	 */
	public  static void acceptMultiuser(String peer, String subject, String from) {
		Chat theChat = findChat(peer);
		// The invitation is shown at most once per peer while it is pending, and never when a
		// multiuser chat for the peer already exists.
		if (theChat == null || !theChat.isMultiuser()) {
			if (!multiuserChatRequests.contains(peer)) {
				multiuserChatRequests.add(peer);
				Notifier.showChatInvitation(peer, subject, from);
			}
		}
	}
	
	/**
	 * Decline a request for multiuser chat
	 * @param peer
	 */
	public static void declineMultiuser(final String peer) {
		if (multiuserChatRequests.contains(peer)) {
			multiuserChatRequests.remove(peer);
		}
	}
	
	// ==========================================>
	// object methods
	
	/**
	 * Change the mutliuser chat name
	 * @param newName
	 */
	public void submitNewChatName(String newName) {
		Element xmlRequest = Core.createXIMSSXML("sendIM");
		xmlRequest.setAttribute("peer", getPeer());
		// The local name is not changed here. updateChatName applies a subject when one arrives in
		// onIncomingMessage.
		xmlRequest.setAttribute("type", "groupchat");
		xmlRequest.appendChild(Core.createXMLTextElement("subject", newName));
		Core.sendXIMSSRequest(xmlRequest);
	}

	/**
	 * Make a (very rudimentary) admin request
	 * @param role -- moderator | participant 
	 * @param affiliation -- owner | admin | member
	 * @param nickName
	 * @param jid
	 */
	public void sendMUCAdmin(String role, String affiliation, String nickName, String jid) {
		Element xmlRequest = Core.createXIMSSXML("iqSend");
		xmlRequest.setAttribute("peer", getPeer());
		xmlRequest.setAttribute("iqid", "admin");
		xmlRequest.setAttribute("type", "set");
		Element xmlItem = Core.createXIMSSXML("item",null, 
				Core.createXIMSSXML("query", "http://jabber.org/protocol/muc#admin", xmlRequest));
		// Null arguments are left out of the item, so callers can change just role or just
		// affiliation.
		if (role != null) {
			xmlItem.setAttribute("role", role);
		}
		if (affiliation != null) {
			xmlItem.setAttribute("affiliation", affiliation);
		}
		if (nickName != null) {
			xmlItem.setAttribute("nick", nickName);
		}
		if (jid != null) {
			xmlItem.setAttribute("jid", jid);
		} 
		Core.sendXIMSSRequest(xmlRequest);
	}
	
	/**
	 * Rename this multiuser chat
	 * @param newName
	 */
	public void updateChatName(final String newName) {
		DebugLog.info("chat("+ getPeer()+ ") new name="+ newName);
		setName(newName);
		theEntityManager.save(this);
		Core.broadcastChatUpdated(this);
	}
	
	/**
	 * a generic multiuser chat presence
	 * @param clientID
	 * @param presence
	 * @param withMUC
	 */
	void setRoomPresence(String clientID, String presence, boolean withMUC) {
		Element xmlRequest = Core.createXIMSSXML("presenceSet");
		xmlRequest.setAttribute("peer", getPeer());
		xmlRequest.setAttribute("clientID", clientID);
		xmlRequest.appendChild(Core.createXMLTextElement("presence", presence));
		if (withMUC) {
			Core.createXIMSSXML("x", "http://jabber.org/protocol/muc", xmlRequest);
		}
		Core.sendXIMSSRequest(xmlRequest);
	}
	
	/**
	 * Enter the multiuser chat room
	 */
	public void enterRoom() {
		String nickName = (Core.getMyProfile() == null) ? "" : Core.getMyProfile().getRealName();  
		if (TextUtils.isEmpty(nickName)) {
			nickName = 
					Core.getMyEMail().substring(0, Core.getMyEMail().indexOf('@'));
		}
		setRoomPresence(nickName, "online", true);
	}

	/**
	 * Send an invitation
	 * @param other
	 */
	public void inviteToGroupChat(String other) {
		Element xmlRequest = Core.createXIMSSXML("sendIM");
		xmlRequest.setAttribute("peer", getPeer());
		xmlRequest.setAttribute("iqid", "mediatedInvite");
		// First a mediated invitation through the room, then a direct one sent to the invitee
		// naming the room.
		Element xmlX = Core.createXIMSSXML("x", "http://jabber.org/protocol/muc#user" , xmlRequest);
		Element xmlInvite = Core.createXIMSSXML("invite", null ,xmlX);
		xmlInvite.setAttribute("to", other);
		Core.sendXIMSSRequest(xmlRequest);
		
		// ======================> also, send a 'direct' invitation
		xmlRequest = Core.createXIMSSXML("sendIM");
		xmlRequest.setAttribute("peer", other);
		xmlRequest.setAttribute("iqid", "directInvite");
		xmlX = Core.createXIMSSXML("x", "jabber:x:conference" , xmlRequest);
		xmlX.setAttribute("jid", getPeer());
		Core.sendXIMSSRequest(xmlRequest);
	}
	
	/**
	 * Dispatch a multiuser chat client's presence
	 * @param xmlMessage
	 */
	void onPresence(Element xmlMessage) {
		String clientID = xmlMessage.getAttribute("clientID");
		boolean isSelf = false;
		
		String eMail = "";
		String role = "";

		// if there is a element in there, handle it
		Element xmlX = XMLUtils.getElementByTag(xmlMessage, "x", "http://jabber.org/protocol/muc#user", 0);
		if (xmlX != null) {
			int statusIndex = 0;
			while (true) {
				Element xmlStatus = XMLUtils.getElementByTag(xmlX, "status",null,statusIndex);
				if (xmlStatus == null) {
					break;
				} else {
					// MUC status code 110 marks presence that refers to this client. All status
					// children are scanned.
					if ("110".equalsIgnoreCase(xmlStatus.getAttribute("code"))) {
						isSelf = true;
					}
				}
				statusIndex++;
			}
			
			Element xmlItem = XMLUtils.getElementByTag(xmlX, "item");
			if (xmlItem != null) {
				if (!isSelf) {
					eMail = xmlItem.getAttribute("jid");
					int slash = eMail.indexOf("/");
					if (slash >= 0) {
						// Strip the resource part of the jid, e.g. "user@host/phone" gives
						// "user@host".
						eMail = eMail.substring(0, slash);
					}
				}
				role = xmlItem.getAttribute("role");
			}

		}
		
		// our own presence: use our own address
		if (isSelf) {
			eMail = Core.getMyEMail();
		} 
		
		if (TextUtils.isEmpty(eMail)) {
			// Without a jid the member id falls back to the room nickname.
			eMail = clientID;
		}
		
		
		DebugLog.info("chat("+ getPeer()+ ") status update for "+ clientID+ (isSelf?"(self)":"")+": role="+ role + ", jid=" + eMail);
		
		// update the member
		CGPGroupChatMember theMember = findGroupChatMember(clientID);

		if (xmlMessage.getAttribute("type").equals("unavailable")) {
			// =====> remove existing member
			if (theMember != null) {
				// Losing our own membership closes the whole chat, not just the member row. An
				// unavailable presence for an unknown nickname changes nothing.
				if (theMember.getId().equalsIgnoreCase(Core.getMyEMail())) {
					isSelf = true;
				}
				DebugLog.info("chat("+ getPeer()+ ") "+ clientID+ (isSelf?"(self)":"") +" removed");
				theEntityManager.delete(theMember);
				if (isSelf) {
					close(); // this also removes the chat from chat list
				} else {
					IM.storeFictInstantMessage(this, eMail, Core.getMyEMail(), String.format("*** %s left the chat room", eMail));
				}
			}
			
		} else {
			// =====>
			if (theMember == null) {
				theMember = new CGPGroupChatMember();
				theMember.setChat(getPeer());
				theMember.setId(eMail);
				theMember.setClientId(clientID);
				theMember.setRole(role);
				theEntityManager.create(theMember);
				
				DebugLog.info("chat("+ getPeer()+ ") "+ clientID+ (isSelf?"(self)":"") +" added -> " + role + ",jid="+eMail);
				if (!isSelf) {
					IM.storeFictInstantMessage(this, eMail, Core.getMyEMail(), String.format("*** %s joined the chat room", eMail));
				}
			} else {
				// this is an update
				if (!TextUtils.isEmpty(eMail)) {
					theMember.setId(eMail);
				}
				if (!TextUtils.isEmpty(role)) {
					theMember.setRole(role);
				}
				theEntityManager.save(theMember);
				DebugLog.info("chat("+ getPeer()+ ") "+ clientID+ (isSelf?"(self)":"") +" updated -> " + role + ",jid="+eMail);
			}
		}
		Core.broadcastChatUpdated(this);	
	}
	
	/**
	 * List participants of multiuser chat
	 * @return
	 */
	public List<CGPGroupChatMember> listGroupChatMembers() {
		return theEntityManager.createQuery(CGPGroupChatMember.class)
		.where("chat").isEqualTo(getPeer())
		.load();
	}
	
	/**
	 * Find participant of multiuser chat
	 * @return
	 */
	public CGPGroupChatMember findGroupChatMember(final String nickname) {
		return theEntityManager.createQuery(CGPGroupChatMember.class)
		.where("chat").isEqualTo(getPeer())
		.where("clientId").isEqualTo(nickname)
		.loadSingle();
	}
	
	/**
	 * Count participants of multiuser chat
	 * @return
	 */
	public long countGroupChatMembers() {
		return theEntityManager.createQuery(CGPGroupChatMember.class)
		.where("chat").isEqualTo(getPeer())
		.loadCount();
	}
	
	
	void sendInstantMessage(final String messageText, final long theId) {
		
		Element xmlRequest = Core.createXIMSSXML("sendIM");
		
		if (xmlRequest != null) {
			xmlRequest.setAttribute("peer", getPeer());
			// ====> set the destination ID -- if we are known to have one
			if (!TextUtils.isEmpty(peerDeviceID) &&
					System.currentTimeMillis() < peerDeviceWhen + 50*60*1000) {
				// Pin the message to the peer's last known device only if that device was heard
				// from within the last 50 minutes (50*60*1000 = 3,000,000 ms). Otherwise no
				// clientID is set.
				xmlRequest.setAttribute("clientID", peerDeviceID);
			}
			xmlRequest.setAttribute("type", isMultiuser()?
					"groupchat" :
					"chat");
			
			// theId is nonzero only for peer-to-peer messages stored locally by send. Multiuser
			// messages carry no iqid.
			if (theId != 0) {
				xmlRequest.setAttribute("iqid", "" + theId);
			}
			
			xmlRequest.appendChild(Core.createXMLTextElement("body", messageText));
			Core.sendXIMSSRequest(xmlRequest);
		}
	}
	
	/**
	 * Send a message to this chat; peer-to-peer messages are stored locally first
	 * @param messageText
	 */
	public void send(final String messageText) 
	{
		long theId = 0;
		// Only peer-to-peer messages are stored and broadcast before sending. Multiuser messages
		// are sent unstored, and theId stays 0.
		if (!isMultiuser()) {
			CGPMessage theIM = new CGPMessage(getPeer(), Core.getMyEMail(), getPeer(), messageText);
			theEntityManager.create(theIM);
			Core.broadcastNewIM(theIM);
			theId = theIM.getPk();
		}
		// Just send the usual plain-text IM
		sendInstantMessage(messageText, theId);
	}

	public String getUIName(Context ctx) {
		peerIsSMS = peer.endsWith("@telnum");
		String theName = getName();
		if (TextUtils.isEmpty(theName)) {
			// An unnamed ad hoc room is labelled "myself" plus each other member's real name or
			// address, comma-separated.
			if (isMultiuser() && isAdHoc()) {
				theName = ctx.getString(R.string.chatLabelMyself);
				for (CGPGroupChatMember xMember : listGroupChatMembers()) {
					String theJID = xMember.getId();
					if (!theJID.equalsIgnoreCase(Core.getMyEMail())) {
						CGPContact memberContact = CGPContact.findContact(theJID);
						String realName = (memberContact == null)?null:memberContact.getRealName();
						theName += "," +
								(!TextUtils.isEmpty(realName)?realName:theJID);
					} 
				}
			} else {
				// The loaded contact, else the stored one, is consulted. Without a real name the
				// peer is shown, and SMS peers lose the "@telnum" suffix, e.g. "12345@telnum" gives
				// "12345".
				CGPContact xContact = (theContact != null) ? theContact : CGPContact.findContact(peer);
				theName = 
					((xContact == null) || TextUtils.isEmpty((theName = xContact.getRealName()))) ?  
					 (peerIsSMS ? peer.substring(0, peer.lastIndexOf("@telnum")) : peer)  :
					theName;
			}
		}

		// mark SMS peers
		if (peerIsSMS) {
			// The SMS prefix is also added to an explicit chat name, e.g. "SMS: 12345".
			theName = "SMS: "+theName;
		}
		return theName;
	}
		
}
