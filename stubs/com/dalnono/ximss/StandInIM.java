package com.dalnono.ximss;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Part of the server stand-in: sendIM, presenceSet for rooms, muc admin iq, invitations requests and
 * unique room names. For the rooms it knows (conference items of the data file's xmpp tree, and the
 * unique rooms it named) it acts as a group-chat service. For tests: occupant(room, nick,
 * jid) makes another party enter (jid null: leave) a room.
 */
public class StandInIM {
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    private static Element state; // the data root the rooms below belong to (reset() loads a new one)
    private static final Map<String, Map<String, String[]>> rooms = new HashMap<String, Map<String, String[]>>(); // nick -> {jid, role, affiliation}
    private static final Map<String, String> subjects = new HashMap<String, String>();
    private static final Set<String> banned = new HashSet<String>();
    private static int unique;

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        String tag = request.getTagName();
        String peer = request.getAttribute("peer").toLowerCase();
        Map<String, String[]> room = room(peer);
        String me = account.address();
        if (tag.equals("presenceSet")) {
            String nick = request.getAttribute("clientID");
            Element presence = StandInServer.child(request, "presence");
            if (room == null) {
                return true;
            } else if ("offline".equals(presence == null ? null : presence.getTextContent()) || "unavailable".equals(request.getAttribute("type"))) {
                leave(peer, nick, me, null);
            } else if (banned.contains(peer + " " + me)) {
                errorOut[0] = "banned from the room";
            } else if (!room.containsKey(nick)) {
                for (String other : room.keySet()) {
                    StandInServer.push(presence(peer, other, room.get(other), false, null));
                }
                room.put(nick, new String[]{me, room.isEmpty() ? "moderator" : "participant", room.isEmpty() ? "owner" : "none"});
                StandInServer.push(presence(peer, nick, room.get(nick), false, "110"));
                if (subjects.containsKey(peer)) {
                    StandInServer.push(message(peer, nick, "subject", subjects.get(peer)));
                }
            }
            return true;
        } else if (tag.equals("sendIM")) {
            String nick = nick(room, me);
            Element subject = StandInServer.child(request, "subject");
            Element body = StandInServer.child(request, "body");
            if (room == null || !"groupchat".equals(request.getAttribute("type"))) {
                return true;
            } else if (nick == null) {
                errorOut[0] = "not in the room";
            } else if (subject != null) {
                subjects.put(peer, subject.getTextContent());
                StandInServer.push(message(peer, nick, "subject", subject.getTextContent()));
            } else if (body != null) {
                Element m = message(peer, nick, null, null);
                m.appendChild(m.getOwnerDocument().importNode(body, true));
                StandInServer.push(m);
            }
            return true;
        } else if (!tag.equals("iqSend")) {
            return false;
        }
        Element query = StandInServer.child(request, "query");
        Element item = (query == null) ? null : StandInServer.child(query, "item");
        if (StandInServer.child(request, "unique") != null && isService(peer)) {
            Element answer = StandInServer.element(request, "iqRead");
            answer.setAttribute("peer", peer);
            answer.setAttribute("iqid", request.getAttribute("iqid"));
            answer.setAttribute("type", "result");
            String name = "uniqtask-" + (++unique);
            answer.appendChild(StandInServer.element(request, "unique")).setTextContent(name);
            rooms.put(name + "@" + peer, new LinkedHashMap<String, String[]>());
            StandInServer.push(answer);
            return true;
        } else if (room == null || item == null || !"http://jabber.org/protocol/muc#admin".equals(query.getAttribute("xmlns"))) {
            return false;
        }
        String nick = item.getAttribute("nick");
        String[] target = room.get(nick);
        String[] self = room.get(nick(room, me));
        if (self == null || !"moderator".equals(self[1])) {
            errorOut[0] = "not allowed";
        } else if (target == null) {
            errorOut[0] = "item not found";
        } else if ("outcast".equals(item.getAttribute("affiliation"))) {
            banned.add(peer + " " + target[0]);
            leave(peer, nick, me, "301");
        } else if ("none".equals(item.getAttribute("role"))) {
            leave(peer, nick, me, "307");
        } else {
            target[1] = item.getAttribute("role");
            StandInServer.push(presence(peer, nick, target, false, target[0].equals(me) ? "110" : null));
        }
        return true;
    }

    /** Another party enters the room under the nickname (jid null: the nickname leaves it). */
    public static void occupant(String room, String nick, String jid) {
        synchronized (StandInServer.class) {
            Map<String, String[]> occupants = room(room.toLowerCase());
            if (jid == null) {
                leave(room.toLowerCase(), nick, null, null);
            } else {
                occupants.put(nick, new String[]{jid, occupants.isEmpty() ? "moderator" : "participant", "none"});
                StandInServer.push(presence(room.toLowerCase(), nick, occupants.get(nick), false, null));
            }
        }
    }

    private static void leave(String peer, String nick, String me, String code) {
        String[] who = rooms.get(peer).remove(nick);
        if (who != null) {
            who[1] = "none";
            Element p = presence(peer, nick, who, true, code);
            if (who[0].equals(me)) {
                ((Element) p.getFirstChild().appendChild(p.getOwnerDocument().createElement("status"))).setAttribute("code", "110");
            }
            StandInServer.push(p);
        }
    }

    private static Element presence(String room, String nick, String[] who, boolean gone, String code) {
        Element p = StandInServer.data().getOwnerDocument().createElement("presence");
        p.setAttribute("peer", room + "/" + nick);
        p.setAttribute("clientID", nick);
        if (gone) {
            p.setAttribute("type", "unavailable");
        }
        Element x = (Element) p.appendChild(p.getOwnerDocument().createElement("x"));
        x.setAttribute("xmlns", MUC_USER);
        Element item = (Element) x.appendChild(p.getOwnerDocument().createElement("item"));
        item.setAttribute("jid", who[0]);
        item.setAttribute("role", who[1]);
        item.setAttribute("affiliation", who[2]);
        if (code != null) {
            ((Element) x.appendChild(p.getOwnerDocument().createElement("status"))).setAttribute("code", code);
        }
        return p;
    }

    private static Element message(String room, String nick, String attr, String value) {
        Element m = StandInServer.data().getOwnerDocument().createElement("readIM");
        m.setAttribute("peer", room + "/" + nick);
        m.setAttribute("clientID", nick);
        m.setAttribute("type", "groupchat");
        if (attr != null) {
            m.setAttribute(attr, value);
        }
        return m;
    }

    private static String nick(Map<String, String[]> room, String jid) {
        if (room != null) {
            for (Map.Entry<String, String[]> e : room.entrySet()) {
                if (e.getValue()[0].equals(jid)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The room's occupants if the room is known, else null; the state starts anew with each reset(). */
    private static Map<String, String[]> room(String jid) {
        if (state != StandInServer.data()) {
            state = StandInServer.data();
            rooms.clear();
            subjects.clear();
            banned.clear();
            for (Element item : StandInDisco.items(state)) {
                if (item.getAttribute("jid").indexOf('@') > 0 && StandInDisco.isConference(item)) {
                    rooms.put(item.getAttribute("jid").toLowerCase(), new LinkedHashMap<String, String[]>());
                }
            }
        }
        return rooms.get(jid);
    }

    private static boolean isService(String jid) {
        for (Element item : StandInDisco.items(StandInServer.data())) {
            if (item.getAttribute("jid").equalsIgnoreCase(jid) && jid.indexOf('@') < 0 && StandInDisco.isConference(item)) {
                return true;
            }
        }
        return false;
    }
}
