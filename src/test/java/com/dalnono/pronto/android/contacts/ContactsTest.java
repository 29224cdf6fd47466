/*
 * Robolectric tests drive the contacts screens against StandInServer, with a core started and
 * "alice" logged in before each test and stopped after it. The helpers open ContactsActivity in a
 * given mode, read the listed names from the list adapter, build a row view, tap a row, pick a
 * group through ContactGroupsActivity, and fill in the New contact screen. Each test then checks
 * the screens, the intents they start and the requests StandInServer received. Some tests edit
 * alice's account or deliver presence on the server first, so the app must refresh or react before
 * the assertions run.
 */
package com.dalnono.pronto.android.contacts;

import static com.dalnono.pronto.android.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.view.contacts.ContactActivity;
import com.dalnono.pronto.android.view.contacts.ContactGroupsActivity;
import com.dalnono.pronto.android.view.contacts.ContactsActivity;
import com.dalnono.pronto.android.view.contacts.EditContactActivity;
import com.dalnono.pronto.android.view.im.ChatActivity;
import com.dalnono.pronto.android.view.telephony.DialActivity;
import com.dalnono.ximss.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** The contacts tab, groups, filter, contact screen, picker, new contact, presence. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        // Every test relies on this login: the expected names Bob, Carol, Dave, Erin and Frank are
        // what alice's account holds.
        startCore();
        login("alice", "secret");
    }

    @After
    public void tearDown() {
        stopCore();
    }

    private static ContactsActivity contacts(String mode) {
        // A null mode opens the plain contacts tab; "email" and "telnum" open it as a picker that
        // returns a result instead of opening the contact screen.
        return open(ContactsActivity.class, new Intent().putExtra("com.dalnono.pronto.mode", mode));
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.contacts_list);
    }

    private static List<String> names(Activity a) {
        List<String> result = new ArrayList<String>();
        ListAdapter adapter = list(a).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are CGPContact objects, so the names come from getNonNullRealName
            // rather than from the row views.
            result.add(((CGPContact) adapter.getItem(i)).getNonNullRealName());
        }
        return result;
    }

    private static View row(Activity a, String name) {
        ListView list = list(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CGPContact) list.getAdapter().getItem(i)).getNonNullRealName().equals(name)) {
                // A fresh view is built with no view to reuse, so a row can be checked even when
                // the list has not laid it out.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Failing here names the missing contact, which is clearer than the -1 index that tap
        // would otherwise pass on.
        throw new AssertionError(name + " is not listed");
    }

    private static void tap(Activity a, String name) {
        ListView list = list(a);
        // Position and id are both passed as the index in the adapter, since the list handles
        // clicks by position.
        int i = names(a).indexOf(name);
        list.performItemClick(row(a, name), i, i);
    }

    private static void chooseGroup(ContactsActivity a, int button) {
        a.findViewById(R.id.goContactGroupsButton).performClick();
        ContactGroupsActivity groups = open(ContactGroupsActivity.class, nextStarted());
        groups.findViewById(button).performClick();
        // Choosing a group must close the groups screen; idle then runs before the caller reads
        // the title or names.
        assertTrue(groups.isFinishing());
        idle();
    }

    /** Fills the New contact screen opened from the list and saves it. */
    private static EditContactActivity newContact(ContactsActivity a, String name, String email, String phone) {
        a.findViewById(R.id.addContactButton).performClick();
        EditContactActivity edit = open(EditContactActivity.class, nextStarted());
        type(edit, R.id.editContactName, name);
        type(edit, R.id.editContactEmail, email);
        type(edit, R.id.editContactPhone, phone);
        edit.findViewById(R.id.editContactSave).performClick();
        idle();
        return edit;
    }

    @Test
    public void tabListsSyncedContactsRefreshesAndShowsEmptyPanel() {
        // Names are listed in alphabetical order; Erin's row has a bitmap photo and shows her name
        // in contactName.
        ContactsActivity a = contacts(null);
        assertEquals(List.of("Bob Builder", "Carol Contact", "Dave Doe", "Erin Engineer", "Frank Nobody"), names(a));
        assertTrue(((ImageView) row(a, "Erin Engineer").findViewById(R.id.contactImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Erin Engineer", text(row(a, "Erin Engineer"), R.id.contactName));

        // on the server Bob is renamed and Dave leaves the roster: a refresh shows it
        StandInServer.Account alice = StandInServer.account("alice");
        // Item 0 is Bob's roster entry and, after the rename, item 2 is Dave's, as the expected
        // list below shows.
        StandInServer.children(alice.roster, "rosterItem").get(0).setAttribute("name", "Bobby");
        alice.roster.removeChild(StandInServer.children(alice.roster, "rosterItem").get(2));
        shadowOf(a).clickMenuItem(R.id.contactsMenuRefresh);
        // The refresh runs asynchronously, so the test waits 3000 before checking the list.
        idleFor(3000);
        assertEquals(List.of("Bobby", "Carol Contact", "Erin Engineer", "Frank Nobody"), names(a));
        assertEquals(View.GONE, a.findViewById(R.id.contactsEmptyPanel).getVisibility());

        // nothing left on the server: the empty panel
        alice.data.removeChild(alice.roster);
        alice.data.removeChild(alice.contacts);
        // Both the roster and the contacts are removed from the account data and their fields are
        // nulled, so the next refresh finds nothing at all.
        alice.roster = alice.contacts = null;
        shadowOf(a).clickMenuItem(R.id.contactsMenuRefresh);
        idleFor(3000);
        assertEquals(0, names(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.contactsEmptyPanel).getVisibility());
        assertEquals(View.GONE, list(a).getVisibility());
    }

    @Test
    public void groupsChangeListAndTitleAndKeepTheirFilterText() {
        ContactsActivity a = contacts(null);
        // The three arrays run in parallel: for example, Buddies is the roster group with its 3
        // entries (Bob, Carol, Dave), and All contacts shows all 5.
        int[] buttons = {R.id.groupLast, R.id.groupRoster, R.id.groupLocal, R.id.groupServer, R.id.groupAll};
        String[] titles = {"Most contacted", "Buddies", "Phone contacts", "Server contacts", "All contacts"};
        int[] counts = {0, 3, 0, 3, 5};
        for (int i = 0; i < buttons.length; i++) {
            chooseGroup(a, buttons[i]);
            assertEquals(titles[i], text(a, R.id.contactsTitle));
            assertEquals(titles[i], counts[i], names(a).size());
        }
        EditText filter = a.findViewById(R.id.contactsSearchText);
        // The filter is typed while All contacts is the current group, the last one chosen in the
        // loop.
        filter.setText("dave");
        chooseGroup(a, R.id.groupServer);
        // The text is held per group: Server contacts starts with an empty filter, and going back
        // to All restores "dave" along with its narrowed list.
        assertEquals("", filter.getText().toString());
        chooseGroup(a, R.id.groupAll);
        assertEquals("dave", filter.getText().toString());
        assertEquals(List.of("Dave Doe"), names(a));
    }

    @Test
    public void filterNarrowsByNameAndClearIconEmptiesIt() {
        ContactsActivity a = contacts(null);
        EditText filter = a.findViewById(R.id.contactsSearchText);
        filter.setText("eng");
        assertEquals(List.of("Erin Engineer"), names(a));
        // Index 2 of getCompoundDrawables is the right-hand drawable; typing text makes the clear
        // icon show there.
        assertNotNull(filter.getCompoundDrawables()[2]);

        long now = SystemClock.uptimeMillis();
        // A down event 2 pixels from the right edge lands on the clear icon. It empties the field,
        // hides the icon and brings back all 5 names.
        filter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, filter.getWidth() - 2, 5, 0));
        assertEquals("", filter.getText().toString());
        assertNull(filter.getCompoundDrawables()[2]);
        assertEquals(5, names(a).size());
    }

    @Test
    public void contactScreenShowsContactAndCallsOrChats() {
        // Presence is delivered before the list opens, and the contact screen joins the state and
        // the status text into "Away: lunch".
        StandInServer.deliver("<presence peer=\"erin@example.test/phone\"><presence>away</presence><status>lunch</status></presence>");
        idle();
        ContactsActivity a = contacts(null);
        tap(a, "Erin Engineer");
        ContactActivity c = open(ContactActivity.class, nextStarted());
        assertEquals("Erin Engineer", text(c, R.id.contactName));
        assertEquals("Away: lunch", text(c, R.id.contactPresence));
        assertTrue(((ImageView) c.findViewById(R.id.contactImage)).getDrawable() instanceof BitmapDrawable);
        ListView addresses = c.findViewById(R.id.contactAddresses);
        // Erin has three addresses, each shown as "[label] value": the home phone comes first and
        // the work email third.
        assertEquals(3, addresses.getAdapter().getCount());
        assertEquals("[home] +15550103", addresses.getAdapter().getItem(0));
        assertEquals("[work] erin@example.test", addresses.getAdapter().getItem(2));

        // a call is refused while the media engine is unlicensed: the error shows, no call screen
        addresses.performItemClick(null, 0, 0);
        // Item 0 of the address's action menu is the call action, which fails here with
        // callMediaFailed in the alert.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertNull(nextStarted());
        assertTrue(alert().startsWith(c.getString(R.string.callMediaFailed)));

        addresses.performItemClick(null, 2, 2);
        // Item 1 of the same menu on the email address starts ChatActivity, with that address as
        // the chat ID.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent next = nextStarted();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("erin@example.test", next.getStringExtra("com.dalnono.pronto.chatID"));
    }

    @Test
    public void pickerReturnsAddressOrNumberByItsBranches() {
        // email mode, one address: returned at once
        ContactsActivity a = contacts("email");
        // In picker mode the add and numeric buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.addContactButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.contactNumericButton).getVisibility());
        tap(a, "Bob Builder");
        assertTrue(a.isFinishing());
        // With only one address Bob is finished at once, and the address comes back under the
        // "com.dalnono.pronto.Email" extra.
        assertEquals("bob@example.test", shadowOf(a).getResultIntent().getStringExtra("com.dalnono.pronto.Email"));

        // several: the menu lists "[label] value" items, the value of the chosen one returns
        a = contacts("email");
        tap(a, "Carol Contact");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of Carol's menu is not checked; items 1 and 2 show that emails come before phone
        // numbers in email mode.
        assertEquals("[home] carol.home@example.test", menu.getListView().getAdapter().getItem(1).toString());
        assertEquals("[work] +15550101", menu.getListView().getAdapter().getItem(2).toString());
        shadowOf(menu).clickOnItem(1);
        assertEquals("carol.home@example.test", shadowOf(a).getResultIntent().getStringExtra("com.dalnono.pronto.Email"));

        // neither: a toast
        a = contacts("email");
        tap(a, "Frank Nobody");
        // A contact with no email and no phone gets a toast and the picker stays open.
        assertEquals(a.getString(R.string.errorNoEMailOrTelnum), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // telnum mode: numbers first; the numeric button types one in DialActivity
        a = contacts("telnum");
        tap(a, "Carol Contact");
        // In telnum mode the order is reversed, so Carol's work number is item 0.
        assertEquals("[work] +15550101", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        a.findViewById(R.id.contactNumericButton).performClick();
        Intent dial = nextStarted();
        assertEquals("telnum", dial.getStringExtra("com.dalnono.pronto.mode"));
        DialActivity pad = open(DialActivity.class, dial);
        pad.findViewById(R.id.dial5Button).performClick();
        pad.findViewById(R.id.dial7Button).performClick();
        pad.findViewById(R.id.dialCallButton).performClick();
        assertTrue(pad.isFinishing());
        // The pad's result intent is handed back to the picker by hand. The picker returns the
        // typed "57" under the same Email extra and then finishes.
        shadowOf(a).receiveResult(dial, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        assertEquals("57", shadowOf(a).getResultIntent().getStringExtra("com.dalnono.pronto.Email"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void newContactIsCreatedOnServerAndListedOrPhoneScreenOpens() {
        ContactsActivity a = contacts(null);
        // No phone is given, and the saved screen closes itself.
        assertTrue(newContact(a, "Gina New", "gina@example.test", "").isFinishing());
        Element card = StandInServer.received("contactAppend").get(0);
        // The server's contactAppend request carries the email as the USERID of the card.
        assertEquals("gina@example.test", card.getElementsByTagName("USERID").item(0).getTextContent());
        idleFor(3000);
        assertTrue(names(a).contains("Gina New"));

        // In the Phone contacts group, the add button starts the system's insert action on the
        // contacts URI instead of the New contact screen.
        chooseGroup(a, R.id.groupLocal);
        a.findViewById(R.id.addContactButton).performClick();
        Intent phone = nextStarted();
        assertEquals(Intent.ACTION_INSERT, phone.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, phone.getData());
    }

    @Test
    public void newContactForRosterPeerJoinsItsRow() {
        ContactsActivity a = contacts(null);
        // The email matches roster peer Dave, so no new row is added: his row takes the new name
        // and still holds 5 entries in all.
        newContact(a, "Dave Card", "dave@example.test", "+15550105");
        idleFor(3000);
        assertEquals(List.of("Bob Builder", "Carol Contact", "Dave Card", "Erin Engineer", "Frank Nobody"), names(a));
        CGPContact dave = (CGPContact) list(a).getAdapter().getItem(2);
        // getEmails and getTelnums each print their values in angle brackets, so the merged row
        // holds both the email and the new number.
        assertEquals("<dave@example.test><+15550105>", dave.getEmails() + dave.getTelnums());
    }

    @Test
    public void newContactWithoutAddressOrRefusedByServerStaysOpen() {
        // The edit screen is opened directly with an empty intent, without the contacts list.
        EditContactActivity edit = open(EditContactActivity.class, new Intent());
        type(edit, R.id.editContactName, "Nobody");
        edit.findViewById(R.id.editContactSave).performClick();
        assertEquals(edit.getString(R.string.errorNoEMailOrTelnum), ShadowToast.getTextOfLatestToast());
        // The check for an email or a phone runs before anything is sent, so the server received
        // no contactAppend.
        assertEquals(0, StandInServer.received("contactAppend").size());

        type(edit, R.id.editContactPhone, "+15550123");
        StandInServer.failNetwork(false, 5);
        edit.findViewById(R.id.editContactSave).performClick();
        idle();
        assertFalse(edit.isFinishing());
        // After the network error the screen stays open and the save button is enabled again, so
        // the user can retry.
        assertTrue(edit.findViewById(R.id.editContactSave).isEnabled());
        assertTrue(alert().endsWith("communication error"));
        // The network is restored before the test ends.
        StandInServer.recoverNetwork();
    }

    @Test
    public void deliveredPresenceShowsInRowAndRosterSortsByIt() {
        ContactsActivity a = contacts(null);
        chooseGroup(a, R.id.groupRoster);
        assertEquals(List.of("Bob Builder", "Carol Contact", "Dave Doe"), names(a));
        StandInServer.deliver("<presence peer=\"carol@example.test\"><presence>busy</presence></presence>");
        StandInServer.deliver("<presence peer=\"dave@example.test\"><presence>online</presence></presence>");
        idleFor(3000);
        assertEquals("Online", text(row(a, "Dave Doe"), R.id.contactPresence));
        // Roster order follows presence: online Dave comes before busy Carol, and both come before
        // Bob, who has none.
        assertEquals(List.of("Dave Doe", "Carol Contact", "Bob Builder"), names(a));
    }
}
