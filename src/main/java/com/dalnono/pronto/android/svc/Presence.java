/*
 * Keeps the user's own presence and status text, plus a cache of peers' presence taken from the
 * session's presence data. onPresence sends room presences to the multiuser Chat. Other presences
 * are stored as {presence, status} under the lowercased bare address and then broadcast.
 * setUserPresence and setMyStatus send a presenceSet while connected and always broadcast the
 * user's own change, while the label and icon helpers map presence values for display.
 */
package com.dalnono.pronto.android.svc;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The user's own presence and status text, and the presence of peers: {presence, status} by
 * bare address. Room presences go to the room's Chat.
 */
public class Presence {

    /**
     * Public and also read through getUserPresence; start resets it to offline.
     */
    public static String currentPresence = "offline";
    /**
     * null sends no status element at all, and getMyPresenceInfo shows it as "".
     */
    private static String myStatus = null;
    private static final Map<String, String[]> theCache = new HashMap<String, String[]>();

    /**
     * Pairs of presence value and label: even indexes hold values, and the next index holds the
     * value's label.
     */
    private static final String[] LABELS = {
            "online", "Online", "away", "Away", "be-back", "Be right back", "busy", "Busy",
            "on-phone", "On the phone", "in-meeting", "In a meeting", "out-lunch", "Out to lunch",
            "offline", "Offline"};

    /** Receives the peers' presence messages of the session. */
    public static void init() {
        Core.getWSession().setAsyncProcessor(Presence.class, "onPresence", "presence", null, null);
    }

    /** A new session: no presence known yet, own presence offline until set. */
    public static void start() {
        clearCache();
        currentPresence = "offline";
        myStatus = null;
        Core.broadcastPresenceChanged(null, null);
    }

    public static void clearCache() {
        theCache.clear();
    }

    /** {presence, status} of a bare address, or null if unknown. */
    public static String[] getCachedPresence(String address) {
        // Keys are stored lowercase, so the lookup matches any case of the address.
        return (address == null) ? null : theCache.get(address.toLowerCase());
    }

    /** Async processor: <presence peer="..." [clientID=".."] [type="unavailable"]><presence>away</presence><status>..</status></presence> */
    public static Object onPresence(Element xmlData) {
        String peer = xmlData.getAttribute("peer");
        // "a@b/phone" becomes "a@b".
        int slash = peer.indexOf('/');
        if (slash > 0) {
            peer = peer.substring(0, slash);
        }
        Chat theChat = Chat.findChat(peer);
        if (theChat != null && theChat.isMultiuser()) {
            theChat.onPresence(xmlData);
            return xmlData;
        }

        String type = xmlData.getAttribute("type");
        String presence;
        // unavailable means offline. No type means available, with the presence child's text or
        // "online" when there is none. Any other type is logged and left out of the cache.
        if ("unavailable".equals(type)) {
            presence = "offline";
        } else if (TextUtils.isEmpty(type)) {
            Element xmlPresence = XMLUtils.getElementByTag(xmlData, "presence");
            presence = (xmlPresence == null) ? "online" : XMLUtils.getTextContent(xmlPresence).trim();
        } else {
            DebugLog.info("presence of " + peer + " ignored: type=" + type);
            return xmlData;
        }
        Element xmlStatus = XMLUtils.getElementByTag(xmlData, "status");
        String status = (xmlStatus == null) ? "" : XMLUtils.getTextContent(xmlStatus).trim();
        // A newer presence of the same peer replaces the older entry.
        theCache.put(peer.toLowerCase(), new String[]{presence, status});
        DebugLog.info("presence of " + peer + ": " + presence);
        // The contact found for the peer, possibly null, goes with the broadcast.
        Core.broadcastPresenceChanged(peer, CGPContact.findContact(peer));
        return xmlData;
    }

    public static String getUserPresence() {
        return currentPresence;
    }

    /** Sets and sends the user's presence (online, away, be-back, busy, offline, ...). */
    public static void setUserPresence(String presence) {
        currentPresence = presence;
        sendMyPresence();
        // The ongoing status notification is refreshed with the new presence label.
        Notifier.updateStatus(presence);
    }

    /** Sets and sends the user's status text ("" clears it). */
    public static void setMyStatus(String status) {
        myStatus = status;
        sendMyPresence();
    }

    private static void sendMyPresence() {
        // Without a connection nothing is sent; the stored values go out with a later call to
        // setUserPresence or setMyStatus.
        if (Core.isConnectedToServer()) {
            Element xmlRequest = Core.createXIMSSXML("presenceSet");
            xmlRequest.appendChild(Core.createXMLTextElement("presence", currentPresence));
            if (myStatus != null) {
                xmlRequest.appendChild(Core.createXMLTextElement("status", myStatus));
            }
            Core.sendXIMSSRequest(xmlRequest);
        }
        // The broadcast carries the user's own address and no contact.
        Core.broadcastPresenceChanged(Core.getMyEMail(), null);
    }

    /** {own presence, own status text} */
    public static String[] getMyPresenceInfo() {
        return new String[]{currentPresence, myStatus == null ? "" : myStatus};
    }

    static String getPresenceLabel(String presence) {
        // Steps by two over the pairs: "be-back" matches at index 4 and returns "Be right back"
        // from index 5.
        for (int i = 0; i < LABELS.length; i += 2) {
            if (LABELS[i].equals(presence)) {
                return LABELS[i + 1];
            }
        }
        // An unknown value is shown as it is, and null gives an empty label.
        return presence == null ? "" : presence;
    }

    private static int getPresenceIcon(String presence) {
        // Busy, on-phone and in-meeting share the busy icon; any other value, unknown ones
        // included, gets the away icon.
        return "online".equals(presence) ? android.R.drawable.presence_online :
               "offline".equals(presence) ? android.R.drawable.presence_offline :
               ("busy".equals(presence) || "on-phone".equals(presence) || "in-meeting".equals(presence)) ?
                       android.R.drawable.presence_busy : android.R.drawable.presence_away;
    }

    /** Shows a presence {presence, status} with its icon; own == false also shows a peer's status text. */
    public static void putIntoTextView(Context ctx, TextView view, String[] presenceInfo, boolean own) {
        // A missing presence clears both the text and the icon.
        if (presenceInfo == null || presenceInfo[0] == null) {
            view.setText("");
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }
        String text = getPresenceLabel(presenceInfo[0]);
        // The user's own status text is shown separately, by putIntoStatusTextView.
        if (!own && presenceInfo.length > 1 && !TextUtils.isEmpty(presenceInfo[1])) {
            text += ": " + presenceInfo[1];
        }
        view.setText(text);
        view.setCompoundDrawablesWithIntrinsicBounds(getPresenceIcon(presenceInfo[0]), 0, 0, 0);
    }

    /** Shows the user's status text, or the statusEmpty text. */
    public static void putIntoStatusTextView(Context ctx, TextView view) {
        view.setText(TextUtils.isEmpty(myStatus) ? ctx.getString(R.string.statusEmpty) : myStatus);
    }
}
