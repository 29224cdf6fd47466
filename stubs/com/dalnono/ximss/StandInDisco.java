package com.dalnono.ximss;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Part of the server stand-in: iqSend disco#items and disco#info requests, answered as async
 * iqRead messages from the data file's xmpp tree (nested items are the disco items; identity and
 * feature children the disco info; an item with items also has the disco#items feature).
 */
class StandInDisco {
    private static final String ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String INFO = "http://jabber.org/protocol/disco#info";

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        Element query = request.getTagName().equals("iqSend") ? StandInServer.child(request, "query") : null;
        String ns = (query == null) ? "" : query.getAttribute("xmlns");
        if (!ns.equals(ITEMS) && !ns.equals(INFO)) {
            return false;
        }
        String jid = request.getAttribute("peer");
        Element found = null;
        for (Element item : items(StandInServer.data())) {
            if (item.getAttribute("jid").equalsIgnoreCase(jid)) {
                found = item;
            }
        }
        Element answer = StandInServer.element(request, "iqRead");
        answer.setAttribute("peer", jid);
        answer.setAttribute("iqid", request.getAttribute("iqid"));
        answer.setAttribute("type", found == null ? "error" : "result");
        Element result = (Element) answer.appendChild(StandInServer.element(request, found == null ? "error" : "query"));
        if (found == null) {
            result.setTextContent("item-not-found");
        } else {
            result.setAttribute("xmlns", ns);
            boolean hasItems = !StandInServer.children(found, "item").isEmpty();
            for (Element e : StandInServer.children(found, null)) {
                if (ns.equals(ITEMS) && e.getTagName().equals("item")) {
                    Element copy = StandInServer.element(request, "item");
                    copy.setAttribute("jid", e.getAttribute("jid"));
                    copy.setAttribute("name", e.getAttribute("name"));
                    result.appendChild(copy);
                } else if (ns.equals(INFO) && !e.getTagName().equals("item")) {
                    hasItems &= !ITEMS.equals(e.getAttribute("var"));
                    result.appendChild(StandInServer.copy(request, e));
                }
            }
            if (ns.equals(INFO) && hasItems) {
                ((Element) result.appendChild(StandInServer.element(request, "feature"))).setAttribute("var", ITEMS);
            }
        }
        StandInServer.push(answer);
        return true;
    }

    /** All items of the data file's xmpp tree. */
    static List<Element> items(Element root) {
        List<Element> all = new ArrayList<Element>();
        Element xmpp = StandInServer.child(root, "xmpp");
        if (xmpp != null) {
            for (int i = 0; i < xmpp.getElementsByTagName("item").getLength(); i++) {
                all.add((Element) xmpp.getElementsByTagName("item").item(i));
            }
        }
        return all;
    }

    static boolean isConference(Element item) {
        for (Element identity : StandInServer.children(item, "identity")) {
            if ("conference".equals(identity.getAttribute("category"))) {
                return true;
            }
        }
        return false;
    }
}
