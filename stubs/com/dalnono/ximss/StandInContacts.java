/*
 * Answers roster and Contacts-folder requests from the account's roster and contacts elements, and
 * keeps one open folder name per account name in a shared map. Close, browse and read requests are
 * handled only for the folder open for that account. For any other folder or an unknown tag,
 * handle returns false. Browse clamps its till index to the last card, and UIDs count positions
 * from one.
 */
package com.dalnono.ximss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stand-in for the server's address book and roster (part of StandInServer): rosterList; the
 * "Contacts" mailbox as a folder (folderOpen, folderBrowse, folderRead, folderClose; the UID of the
 * n-th vCard of the account's contacts is n); contactAppend (a new vCard into that mailbox).
 */
class StandInContacts {

    private static final Map<String, String> openFolders = new HashMap<String, String>(); // account → folder

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        String tag = request.getTagName();
        String folder = request.getAttribute("folder");
        List<Element> cards = (account.contacts == null) ? new ArrayList<Element>() : StandInServer.children(account.contacts, "vCard");
        if (tag.equals("rosterList")) {
            if (account.roster != null) {
                for (Element item : StandInServer.children(account.roster, "rosterItem")) {
                    dataOut.add(StandInServer.copy(request, item));
                }
            }
        } else if (tag.equals("folderOpen") && "Contacts".equals(request.getAttribute("mailbox"))) {
            openFolders.put(account.name, folder);
            Element report = report(request, folder, "init");
            report.setAttribute("messages", String.valueOf(cards.size()));
            dataOut.add(report);
        } else if (tag.equals("contactAppend")) {
            Element card = StandInServer.child(request, "vCard");
            if (card == null) {
                errorOut[0] = "vCard is missing";
            } else {
                card = (Element) contacts(account).appendChild(contacts(account).getOwnerDocument().importNode(card, true));
                if (StandInServer.child(card, "UID") == null) {
                    card.insertBefore(card.getOwnerDocument().createElement("UID"), card.getFirstChild())
                            .setTextContent("contact-" + System.nanoTime());
                }
            }
        } else if (!folder.equals(openFolders.get(account.name))) {
            return false;
        } else if (tag.equals("folderClose")) {
            openFolders.remove(account.name);
        } else if (tag.equals("folderBrowse")) {
            Element index = StandInServer.child(request, "index");
            int from = Integer.parseInt(index.getAttribute("from"));
            int till = Math.min(Integer.parseInt(index.getAttribute("till")), cards.size() - 1);
            for (int i = from; i <= till; i++) {
                Element report = report(request, folder, "index");
                report.setAttribute("index", String.valueOf(i));
                report.setAttribute("UID", String.valueOf(i + 1));
                dataOut.add(report);
            }
        } else if (tag.equals("folderRead")) {
            int uid = Integer.parseInt(request.getAttribute("UID"));
            if (uid < 1 || uid > cards.size()) {
                errorOut[0] = "message is not found";
                return true;
            }
            Element message = StandInServer.element(request, "folderMessage");
            message.setAttribute("folder", folder);
            message.setAttribute("UID", String.valueOf(uid));
            Element mime = StandInServer.element(request, "MIME");
            mime.setAttribute("type", "text");
            mime.setAttribute("subtype", "directory");
            mime.appendChild(StandInServer.copy(request, cards.get(uid - 1)));
            message.appendChild(StandInServer.element(request, "EMail")).appendChild(mime);
            dataOut.add(message);
        } else {
            return false;
        }
        return true;
    }

    private static Element contacts(StandInServer.Account account) {
        if (account.contacts == null) {
            account.contacts = (Element) account.data.appendChild(account.data.getOwnerDocument().createElement("contacts"));
        }
        return account.contacts;
    }

    private static Element report(Element request, String folder, String mode) {
        Element report = StandInServer.element(request, "folderReport");
        report.setAttribute("folder", folder);
        report.setAttribute("mode", mode);
        return report;
    }
}
