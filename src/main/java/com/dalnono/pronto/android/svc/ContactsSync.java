/*
 * Mirrors the server's Contacts mailbox and the roster into stored CGPContact rows through a chain
 * of XIMSS requests whose callbacks all run on one ContactsSync instance. synchronize opens the
 * folder, the init report starts a browse, and each index report sends a folderRead. After the
 * browse, or at once when nothing is browsed, the roster is listed. serverSeen and rosterSeen
 * collect the primary keys met on each side, and onRosterCompleted deletes or re-flags every other
 * contact unless some step failed.
 */
package com.dalnono.pronto.android.svc;

import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.XMLUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads the server's address book (the "Contacts" mailbox, opened as a folder) and the roster into
 * CGPContact: folderOpen, folderBrowse, folderRead of each vCard, then rosterList. Contacts no
 * longer on the server are dropped at the end.
 */
public class ContactsSync {

    /**
     * Local folder name used in every folder request for the opened Contacts mailbox.
     */
    static final String FOLDER = "pronto-contacts";

    private static ContactsSync current;        // the running sync; its answers are ignored once replaced
    /**
     * True after a successful folderOpen until closeFolder; a new sync closes the old folder
     * first, so the server reports it afresh.
     */
    private static boolean folderOpen;

    private final Set<Long> serverSeen = new HashSet<Long>(), rosterSeen = new HashSet<Long>();
    /**
     * failed blocks the final deletion pass. added makes the end broadcast contacts-added, and is
     * set both by new contacts and by deletions. browsing tells onFolderOpened that
     * onBrowseCompleted will start the roster read.
     */
    private boolean failed, added, browsing;

    public static void synchronize() {
        // Only one sync runs at a time: a call while current is set does nothing until
        // onRosterCompleted or closeFolder clears it.
        if (!Core.isConnectedToServer() || current != null) {
            return;
        }
        current = new ContactsSync();
        Core.broadcastContactsSync(true);
        if (folderOpen) {
            Element xmlClose = Core.createXIMSSXML("folderClose");
            xmlClose.setAttribute("folder", FOLDER);
            Core.sendXIMSSRequest(xmlClose);
        }
        Element xmlRequest = Core.createXIMSSXML("folderOpen");
        xmlRequest.setAttribute("folder", FOLDER);
        xmlRequest.setAttribute("mailbox", "Contacts");
        Core.sendXIMSSRequest(xmlRequest, current, "onFolderReport", "onFolderOpened", true);
    }

    /** The session is gone: the folder is closed with it and a running sync ends. */
    public static void closeFolder() {
        folderOpen = false;
        if (current != null) {
            current = null;
            Core.broadcastContactsSync(false);
        }
    }

    // <folderReport folder mode="init" messages="N"/> or <folderReport folder mode="index" index UID/>
    public void onFolderReport(Element xmlData, Element xmlRequest) {
        if (this != current) {
            return;
        }
        // With messages="3" the browse asks for indexes from 0 till 2; with 0 messages nothing is
        // browsed and browsing stays false.
        if ("init".equals(xmlData.getAttribute("mode"))) {
            int count = Integer.parseInt(xmlData.getAttribute("messages"));
            if (count > 0) {
                browsing = true;
                Element xmlBrowse = Core.createXIMSSXML("folderBrowse");
                xmlBrowse.setAttribute("folder", FOLDER);
                Element xmlIndex = Core.createXIMSSXML("index", null, xmlBrowse);
                xmlIndex.setAttribute("from", "0");
                xmlIndex.setAttribute("till", String.valueOf(count - 1));
                Core.sendXIMSSRequest(xmlBrowse, this, "onFolderReport", "onBrowseCompleted", true);
            }
        } else if (xmlData.hasAttribute("UID")) {
            Element xmlRead = Core.createXIMSSXML("folderRead");
            xmlRead.setAttribute("folder", FOLDER);
            xmlRead.setAttribute("UID", xmlData.getAttribute("UID"));
            Core.sendXIMSSRequest(xmlRead, this, "onFolderMessage", "onStepCompleted", true);
        }
    }

    public void onFolderOpened(String errorCode, Element xmlRequest) {
        if (this != current) {
            return;
        }
        // browsing was set by the init report if messages were found; otherwise the roster is read
        // right away, even after an error.
        folderOpen = (errorCode == null);
        onStepCompleted(errorCode, xmlRequest);
        if (!browsing) {
            readRoster();
        }
    }

    // every folderRead is sent by now, and answers come in order: the roster is read after every vCard
    public void onBrowseCompleted(String errorCode, Element xmlRequest) {
        if (this == current) {
            onStepCompleted(errorCode, xmlRequest);
            readRoster();
        }
    }

    private void readRoster() {
        Core.sendXIMSSRequest(Core.createXIMSSXML("rosterList"), this, "onRosterItem", "onRosterCompleted", true);
    }

    public void onStepCompleted(String errorCode, Element xmlRequest) {
        if (errorCode != null) {
            DebugLog.err("contacts sync: <" + xmlRequest.getTagName() + "> failed: " + errorCode, null);
            failed = true;
        }
    }

    // <folderMessage folder UID>...<vCard>...</vCard>...</folderMessage>
    public void onFolderMessage(Element xmlData, Element xmlRequest) {
        Element xmlVCard = XMLUtils.getElementByTag(xmlData, "vCard");
        if (this != current || xmlVCard == null) {
            return;
        }
        Element xmlUID = XMLUtils.getElementByTag(xmlVCard, "UID");
        CGPContact theContact = (xmlUID == null) ? null : CGPContact.findContact(XMLUtils.getTextContent(xmlUID).trim());
        if (theContact == null) {
            // a new card takes over a stored contact not from the server that has one of its addresses
            CGPContact card = new CGPContact();
            card.setBoxVCardXML(xmlVCard);
            // Index 1 of each parsed entry is looked up as a contact key, and the first stored
            // contact not from the server wins.
            for (String[] email : CGPContact.parseList(card.getEmails())) {
                CGPContact stored = CGPContact.findContact(email[1]);
                if (stored != null && !stored.isFromServer()) {
                    theContact = stored;
                    break;
                }
            }
        }
        // state is taken before the change so store can tell new, changed and unchanged contacts
        // apart; null means the contact is new.
        String before = state(theContact);
        if (theContact == null) {
            theContact = new CGPContact();
        }
        theContact.setBoxVCardXML(xmlVCard);
        theContact.setFromServer(true);
        store(theContact, before);
        // Marks the contact as present on the server for the final pass in onRosterCompleted.
        serverSeen.add(theContact.getPk());
    }

    // <rosterItem peer name subscription><group/></rosterItem>
    public void onRosterItem(Element xmlData, Element xmlRequest) {
        String peer = xmlData.getAttribute("peer");
        if (this != current || peer.length() == 0) {
            return;
        }
        CGPContact theContact = CGPContact.findContact(peer);
        String before = state(theContact);
        if (theContact == null) {
            // An unknown roster peer gets a placeholder contact whose server id is the peer
            // address.
            theContact = CGPContact.createDummy(peer, null);
            theContact.setServerId(peer);
        }
        // The roster name is applied only to contacts not met as server vCards, so a vCard's name
        // takes precedence.
        if (!serverSeen.contains(theContact.getPk())) {
            theContact.setRealName(xmlData.hasAttribute("name") ? xmlData.getAttribute("name") : null);
        }
        theContact.setFromRoster(true);
        store(theContact, before);
        rosterSeen.add(theContact.getPk());
    }

    public void onRosterCompleted(String errorCode, Element xmlRequest) {
        if (this != current) {
            return;
        }
        onStepCompleted(errorCode, xmlRequest);
        // After any failed step the seen sets may be incomplete, so nothing is deleted or
        // re-flagged.
        if (!failed) {
            for (CGPContact contact : CGPContact.listContacts(CGPContact.GroupFilter.ALL_CONTACTS, null, null, Integer.MAX_VALUE)) {
                boolean inServer = serverSeen.contains(contact.getPk()), inRoster = rosterSeen.contains(contact.getPk());
                // A contact met neither as a vCard nor in the roster is deleted, and the deletion
                // sets added so the end broadcasts a list change.
                if (!inServer && !inRoster) {
                    contact.delete();
                    added = true;
                } else if (inServer != contact.isFromServer() || inRoster != contact.isFromRoster()) {
                    String before = state(contact);
                    contact.setFromServer(inServer);
                    contact.setFromRoster(inRoster);
                    store(contact, before);
                }
            }
        }
        // Clearing current lets the next synchronize start and makes later answers to this
        // instance be ignored.
        current = null;
        if (added) {
            Core.broadcastContactsAdded();
        }
        Core.broadcastContactsSync(false);
    }

    private static String state(CGPContact contact) {
        // A fingerprint of the shown fields and both flags; a difference after saving triggers a
        // contact-updated broadcast.
        return (contact == null) ? null : contact.getRealName() + contact.getEmails() + contact.getTelnums() + contact.isFromServer() + contact.isFromRoster();
    }

    // before: state() of the stored contact before the change (null: a new one)
    private void store(CGPContact theContact, String before) {
        theContact.save();
        if (before == null) {
            added = true;
        } else if (!before.equals(state(theContact))) {
            Core.broadcastContactUpdated(theContact);
        }
    }
}
