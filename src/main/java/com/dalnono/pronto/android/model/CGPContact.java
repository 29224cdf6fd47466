/*
 * Keeps contacts from three sources. Address-book vCards and roster entries are stored in
 * CGP_CONTACTS through a static EntityManager that init must set before any query, save or usage
 * update. The phone's own contacts are read from ContactsContract each time the PHONE_CONTACTS
 * group is listed. E-mails and phone numbers live in one string each: readPhoneData and vCardList
 * build it, parseList splits it back into pairs, and findContact, findPresence and the name
 * fallback scan those pairs. Photos come from a vCard BINVAL or, for phone contacts, lazily from
 * the phone; they are decoded and scaled into a cached bitmap on demand.
 */
package com.dalnono.pronto.android.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.Presence;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.XMLUtils;
import com.umojo.orm.EntityManager;
import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A contact: server address-book and roster contacts are stored; the phone's own contacts
 * (ContactsContract) are read when listed. E-mails and phone numbers are kept as "label<value>label<value>".
 */
@Entity(table = "CGP_CONTACTS")
public class CGPContact {

    /**
     * listContacts handles each group as follows. PHONE_CONTACTS reads the phone. MOST_CONTACTED
     * sorts by usageCount descending and drops contacts never used. ROSTER and SERVER_CONTACTS
     * keep contacts with the matching flag. ALL_CONTACTS keeps every stored contact in name order.
     * AppSettings stores the choice with name() and restores it with valueOf, so renaming a
     * constant breaks stored settings.
     */
    public enum GroupFilter { ALL_CONTACTS, MOST_CONTACTED, ROSTER, PHONE_CONTACTS, SERVER_CONTACTS }

    /**
     * Edge in pixels of the square bitmap that loadPhoto shows.
     */
    private static final int PHOTO_SIZE = 96;
    /**
     * Set by init. Every query, save, delete and stored usage update dereferences it, so any of
     * them before init throws NullPointerException.
     */
    private static EntityManager theEntityManager;

    /**
     * 0 means not stored: save then creates the row, and updateContactUsage skips the database.
     * For a contact read from the phone it holds the ContactsContract _ID, which readPhonePhoto
     * uses to find the photo.
     */
    @Id
    @Column(name = "ID")
    private long pk;

    // vCard UID of an address-book contact, or the roster JID
    @Column(name = "CGP_SERVER_ID")
    @Index(name = "IDX_CONTACT_SERVER_ID")
    private String serverId;

    @Column(name = "CGP_REAL_NAME")
    @Index(name = "IDX_CONTACT_NAME")
    private String realName;

    /**
     * Starts empty so readPhoneData can append pairs to it. getEmails still maps a null column
     * value to "".
     */
    @Column(name = "CGP_EMAILS")
    private String emails = "";

    @Column(name = "CGP_TELNUMS")
    private String telnums = "";

    @Column(name = "CGP_PHOTO")
    private byte[] photo;

    @Column(name = "CGP_FROM_PHONE")
    private boolean fromPhone;

    @Column(name = "CGP_FROM_ROSTER")
    private boolean fromRoster;

    @Column(name = "CGP_FROM_SERVER")
    private boolean fromServer;

    @Column(name = "CGP_USAGE_COUNT")
    private int usageCount;

    /**
     * Transient cache: photoBitmap is photo scaled to photoBitmapSize. phonePhotoRead makes
     * getPhoto ask the phone only once, even when the phone has no photo.
     */
    private transient Bitmap photoBitmap;
    private transient int photoBitmapSize;
    private transient boolean phonePhotoRead;

    /**
     * Must run before any method that touches the table, since they all use the static manager set
     * here.
     */
    public static void init(EntityManager xEntityManager) {
        theEntityManager = xEntityManager;
    }

    public static CGPContact getByPK(long pk) {
        return theEntityManager.createQuery(CGPContact.class).where("pk").isEqualTo(pk).loadSingle();
    }

    /** The stored contact having this address (roster JID or e-mail; a "digits@telnum" address matches a phone number), or null. */
    public static CGPContact findContact(String address) {
        // A null or empty address matches nothing.
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        int slash = address.indexOf('/');
        String addr = (slash > 0 ? address.substring(0, slash) : address).toLowerCase(Locale.US);
        // Seven characters is the length of "@telnum". Only digits and '+' survive, so "+1 (555)
        // 12@telnum" gives "+155512"; each stored number is stripped the same way before
        // comparing.
        String digits = addr.endsWith("@telnum") ? addr.substring(0, addr.length() - 7).replaceAll("[^0-9+]", "") : null;
        // Every stored contact is loaded and checked in query order; the first whose serverId, any
        // e-mail or, for telnum addresses, any number matches is returned.
        for (CGPContact x : theEntityManager.createQuery(CGPContact.class).load()) {
            if (addr.equalsIgnoreCase(x.serverId)) {
                return x;
            }
            for (String[] e : parseList(x.emails)) {
                if (addr.equalsIgnoreCase(e[1])) {
                    return x;
                }
            }
            if (!TextUtils.isEmpty(digits)) {
                for (String[] t : parseList(x.telnums)) {
                    if (digits.equals(t[1].replaceAll("[^0-9+]", ""))) {
                        return x;
                    }
                }
            }
        }
        return null;
    }

    /** A contact that is not stored, for a peer that no contact has. */
    public static CGPContact createDummy(String peer, String name) {
        // pk stays 0, so the contact is not in the table; updateContactUsage only counts in
        // memory. Making the peer the single e-mail lets getNonNullRealName fall back to the peer
        // address when name is null or empty.
        CGPContact theContact = new CGPContact();
        theContact.realName = name;
        theContact.setSingleEmail(peer);
        return theContact;
    }

    /**
     * Contacts of a group whose name or addresses contain text (any case), at most max of them;
     * ctx (null: the Core service) reads the phone's contacts.
     */
    public static List<CGPContact> listContacts(GroupFilter filter, String text, Context ctx, int max) {
        List<CGPContact> all;
        // Stored contacts come already sorted by the query. Phone contacts come sorted by
        // DISPLAY_NAME, and the group flags are not checked for them.
        if (filter == GroupFilter.PHONE_CONTACTS) {
            all = readPhoneContacts(ctx == null ? Core.getService() : ctx);
        } else {
            all = theEntityManager.createQuery(CGPContact.class)
                    .orderBy(filter == GroupFilter.MOST_CONTACTED ? "usageCount" : "realName",
                            filter == GroupFilter.MOST_CONTACTED ? "DESC" : "ASC")
                    .load();
        }
        String lowText = TextUtils.isEmpty(text) ? null : text.toLowerCase();
        List<CGPContact> result = new ArrayList<CGPContact>();
        for (CGPContact x : all) {
            // Stops once max matches are kept; a max of 0 or less gives an empty list.
            if (result.size() >= max) {
                break;
            }
            if ((filter == GroupFilter.ROSTER && !x.fromRoster) ||
                (filter == GroupFilter.SERVER_CONTACTS && !x.fromServer) ||
                (filter == GroupFilter.MOST_CONTACTED && x.usageCount == 0)) {
                continue;
            }
            if (lowText == null || (x.getNonNullRealName() + x.getEmails() + x.getTelnums()).toLowerCase().contains(lowText)) {
                result.add(x);
            }
        }
        return result;
    }

    private static List<CGPContact> readPhoneContacts(Context ctx) {
        // A LinkedHashMap keyed by _ID keeps the DISPLAY_NAME order and lets readPhoneData attach
        // numbers and addresses by CONTACT_ID. Any exception is logged, and whatever was gathered
        // so far is returned, possibly nothing.
        Map<Long, CGPContact> found = new LinkedHashMap<Long, CGPContact>();
        ContentResolver cr = ctx.getContentResolver();
        try {
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    CGPContact x = new CGPContact();
                    x.pk = cur.getLong(0);
                    x.realName = cur.getString(1);
                    x.fromPhone = true;
                    found.put(x.pk, x);
                }
                cur.close();
            }
            // Data rows whose CONTACT_ID was not among the listed contacts are skipped in
            // readPhoneData.
            readPhoneData(ctx, found, Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL, true);
            readPhoneData(ctx, found, Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS, Email.TYPE, Email.LABEL, false);
        } catch (Exception err) {
            DebugLog.err("cannot read the phone contacts", err);
        }
        return new ArrayList<CGPContact>(found.values());
    }

    private static void readPhoneData(Context ctx, Map<Long, CGPContact> found, Uri uri,
                                      String idCol, String valueCol, String typeCol, String labelCol, boolean isPhone) {
        // The projection order fixes the column indices read below: 0 id, 1 value, 2 type, 3
        // custom label.
        Cursor cur = ctx.getContentResolver().query(uri, new String[]{idCol, valueCol, typeCol, labelCol}, null, null, null);
        if (cur == null) {
            return;
        }
        while (cur.moveToNext()) {
            CGPContact x = found.get(cur.getLong(0));
            if (x != null && !TextUtils.isEmpty(cur.getString(1))) {
                // getTypeLabel turns the type code, or the custom label for a custom type, into
                // display text. A number then appends as, for example, "Mobile<+15551234>".
                CharSequence label = isPhone ?
                        Phone.getTypeLabel(ctx.getResources(), cur.getInt(2), cur.getString(3)) :
                        Email.getTypeLabel(ctx.getResources(), cur.getInt(2), cur.getString(3));
                String item = (label == null ? "" : label) + "<" + cur.getString(1) + ">";
                if (isPhone) {
                    x.telnums += item;
                } else {
                    x.emails += item;
                }
            }
        }
        cur.close();
    }

    public static void loadPhoto(CGPContact theContact, ImageView theView) {
        // A null contact gets the generic contact-card icon instead of a photo.
        if (theContact == null) {
            theView.setImageResource(android.R.drawable.sym_contact_card);
        } else {
            theContact.loadPhoto(theView);
        }
    }

    public static void loadGroupPhoto(ImageView theView) {
        theView.setImageResource(android.R.drawable.ic_menu_myplaces);
    }

    // "label<value>label<value>" → {label, value} pairs
    public static List<String[]> parseList(String list) {
        List<String[]> result = new ArrayList<String[]>();
        int from = 0, open, close;
        while (list != null && (open = list.indexOf('<', from)) >= 0 && (close = list.indexOf('>', open)) > open) {
            result.add(new String[]{list.substring(from, open), list.substring(open + 1, close)});
            from = close + 1;
        }
        return result;
    }

    public long getPk() { return pk; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getRealName() { return realName; }
    public void setRealName(String realName) { this.realName = realName; }
    public String getEmails() { return emails == null ? "" : emails; }
    public String getTelnums() { return telnums == null ? "" : telnums; }
    public boolean isFromPhone() { return fromPhone; }
    public boolean isFromRoster() { return fromRoster; }
    public void setFromRoster(boolean fromRoster) { this.fromRoster = fromRoster; }
    public boolean isFromServer() { return fromServer; }
    public void setFromServer(boolean fromServer) { this.fromServer = fromServer; }

    /** The real name, else the first e-mail or phone number, else "". */
    public String getNonNullRealName() {
        // For example, with no name, no e-mails and telnums "cell<+1555>", the result is "+1555".
        // The getters map null columns to "".
        if (!TextUtils.isEmpty(realName)) {
            return realName;
        }
        List<String[]> x = parseList(getEmails());
        if (x.isEmpty()) {
            x = parseList(getTelnums());
        }
        return x.isEmpty() ? "" : x.get(0)[1];
    }

    public void setSingleEmail(String email) {
        // Replaces all e-mails with one unlabeled entry; null or empty clears the list.
        emails = TextUtils.isEmpty(email) ? "" : "<" + email + ">";
    }

    /** The e-mail if the contact has exactly one, else null. */
    public String singleEmail() {
        // A contact with no e-mails or with two or more gives null.
        List<String[]> x = parseList(emails);
        return x.size() == 1 ? x.get(0)[1] : null;
    }

    /** Presence of the contact's first address that has one: {presence} or, withStatus, {presence, status}; null if none is known. */
    public String[] findPresence(boolean withStatus) {
        // The roster or vCard id is tried first, then the e-mails in stored order. Phone numbers
        // are never looked up.
        List<String> addresses = new ArrayList<String>();
        if (!TextUtils.isEmpty(serverId)) {
            addresses.add(serverId);
        }
        for (String[] e : parseList(emails)) {
            addresses.add(e[1]);
        }
        for (String address : addresses) {
            String[] info = Presence.getCachedPresence(address);
            if (info != null) {
                return withStatus ? info : new String[]{info[0]};
            }
        }
        return null;
    }

    /** Stores the contact (created on first save). */
    public void save() {
        // The create branch is taken whenever pk is still 0.
        if (pk == 0) {
            theEntityManager.create(this);
        } else {
            theEntityManager.save(this);
        }
    }

    public void delete() {
        theEntityManager.delete(this);
    }

    public void updateContactUsage() {
        // The counter rises in memory for every contact. It is written only for stored contacts
        // not read from the phone, as a single-column update, so other unsaved edits to this
        // object are not written with it.
        usageCount++;
        if (pk != 0 && !fromPhone) {
            theEntityManager.createQuery(CGPContact.class).where("pk").isEqualTo(pk)
                    .update("usageCount", usageCount);
        }
    }

    /**
     * Takes name, UID, e-mails, phone numbers and photo from a vCard element:
     * FN (or N/GIVEN N/FAMILY), UID, EMAIL/USERID, TEL/NUMBER, PHOTO/BINVAL (base64); the first other
     * child element of an EMAIL or TEL (WORK, HOME, CELL, ...; not INTERNET, PREF, VOICE) is its label.
     */
    public void setBoxVCardXML(Element vCard) {
        // Name and UID keep their old values when the card lacks them. E-mails, numbers and photo
        // are always replaced, so a card without PHOTO clears the photo.
        if (vCard == null) {
            return;
        }
        String name = text(vCard, "FN");
        if (TextUtils.isEmpty(name)) {
            // For example, GIVEN "Ann" with no FAMILY gives "Ann" after the trim.
            name = ((text(vCard, "GIVEN") == null ? "" : text(vCard, "GIVEN")) + " "
                    + (text(vCard, "FAMILY") == null ? "" : text(vCard, "FAMILY"))).trim();
        }
        if (!TextUtils.isEmpty(name)) {
            realName = name;
        }
        String uid = text(vCard, "UID");
        if (!TextUtils.isEmpty(uid)) {
            serverId = uid;
        }
        emails = vCardList(vCard, "EMAIL", "USERID");
        telnums = vCardList(vCard, "TEL", "NUMBER");
        String binval = text(vCard, "BINVAL");
        photo = TextUtils.isEmpty(binval) ? null : Base64.decode(binval, Base64.DEFAULT);
        // Dropping the cached bitmap makes the next getPhoto decode the new bytes.
        photoBitmap = null;
    }

    private static String text(Element parent, String tag) {
        // Null when the tag is absent; otherwise the text content, trimmed.
        Element x = XMLUtils.getElementByTag(parent, tag);
        return (x == null) ? null : XMLUtils.getTextContent(x).trim();
    }

    private static String vCardList(Element vCard, String tag, String valueTag) {
        // Walks the EMAIL or TEL elements by index i until getElementByTag returns null. Items
        // without a value are skipped.
        StringBuilder result = new StringBuilder();
        Element item;
        for (int i = 0; (item = XMLUtils.getElementByTag(vCard, tag, null, i)) != null; i++) {
            String value = text(item, valueTag);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            String label = "";
            for (Node x = item.getFirstChild(); x != null; x = x.getNextSibling()) {
                String type = x.getNodeName();
                if (x.getNodeType() == Node.ELEMENT_NODE && !type.equals(valueTag) &&
                    !type.equals("INTERNET") && !type.equals("PREF") && !type.equals("VOICE")) {
                    label = type.toLowerCase(Locale.US);
                    break;
                }
            }
            result.append(label).append('<').append(value).append('>');
        }
        return result.toString();
    }

    /** The photo scaled to size x size, or null if the contact has none. */
    public Bitmap getPhoto(int size) {
        // A phone contact's photo is fetched from the phone once and then kept in photo.
        if (photo == null && fromPhone && !phonePhotoRead) {
            phonePhotoRead = true;
            photo = readPhonePhoto();
        }
        if (photo == null) {
            return null;
        }
        // Decoding and scaling happen again only when the requested size differs from the cached
        // one, or when nothing is cached yet.
        if (photoBitmap == null || photoBitmapSize != size) {
            Bitmap full = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            // Bytes that do not decode leave photoBitmap null, so null is returned and later calls
            // decode again.
            photoBitmap = (full == null) ? null : Bitmap.createScaledBitmap(full, size, size, true);
            photoBitmapSize = size;
        }
        return photoBitmap;
    }

    private byte[] readPhonePhoto() {
        // Uses the Core service's resolver. Any exception, including one raised when the service
        // is not running, is logged and yields null.
        try {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(Core.getService().getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, pk));
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception err) {
            DebugLog.err("cannot read the phone contact photo", err);
            return null;
        }
    }

    public void loadPhoto(ImageView theView) {
        // Contacts without a photo get the generic contact-card icon.
        Bitmap bitmap = getPhoto(PHOTO_SIZE);
        if (bitmap != null) {
            theView.setImageBitmap(bitmap);
        } else {
            theView.setImageResource(android.R.drawable.sym_contact_card);
        }
    }
}
