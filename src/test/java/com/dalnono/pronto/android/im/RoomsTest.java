package com.dalnono.pronto.android.im;

import static com.dalnono.pronto.android.TestHost.*;
import static com.dalnono.pronto.android.im.ChatsTest.chat;
import static com.dalnono.pronto.android.im.ChatsTest.deliver;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPMessage;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.im.ChatAccept;
import com.dalnono.pronto.android.view.im.ChatActivity;
import com.dalnono.pronto.android.view.im.ChatSettingsActivity;
import com.dalnono.pronto.android.view.im.XMPPItemBrowserActivity;
import com.dalnono.pronto.android.view.im.XMPPSelectorActivity;
import com.dalnono.ximss.StandInIM;
import com.dalnono.ximss.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

/** Group chats and XMPP browsing, logged in as alice; the stand-in serves the rooms. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    /**
     * Room addresses on the conference host.
     */
    static final String LOBBY = "lobby@conference.example.test";
    static final String TEAM = "team@conference.example.test";
    /**
     * The logged-in account's address, expected as the id of its own member entry in a room.
     */
    static final String ME = "alice@example.test";

    @Before
    public void setUp() {
        startCore();
        login("alice", "secret");
    }

    @After
    public void tearDown() {
        stopCore();
    }

    static ChatSettingsActivity lobbyWithBob() {
        // Creates the room chat locally first, so that the occupant presence added next has a chat
        // to land in.
        Chat.findOrCreateMultiuser(LOBBY, "test");
        StandInIM.occupant(LOBBY, "Bob", "bob@example.test/home");
        // Lets the occupant presence reach the chat before the settings screen reads its members.
        idle();
        return open(ChatSettingsActivity.class, new Intent().putExtra(Core.Extra.chatID, LOBBY));
    }

    static String member(Activity a, int position) {
        ListView list = a.findViewById(R.id.chat_participants);
        // A null convertView builds a fresh row, and the row text is nickname, role and email
        // joined by spaces.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.member_nickname) + " " + text(row, R.id.member_role) + " " + text(row, R.id.member_email);
    }

    static int count(Activity a, int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter().getCount();
    }

    static ChatAccept invited(String room) {
        // The invite is a MUC user x element sent from the room; Core answers by starting
        // ChatAccept, which is then opened from nextStarted.
        deliver("<readIM peer=\"" + room + "\"><x xmlns=\"http://jabber.org/protocol/muc#user\">"
                + "<invite from=\"bob@example.test\"><reason>meet</reason></invite></x></readIM>");
        return open(ChatAccept.class, nextStarted());
    }

    static Dialog dialog(Activity a, int button, int edit, String text) {
        // Works for any screen whose dialog has the given edit field and a btn_save button; the
        // closing idle lets the request and the room's answer arrive.
        a.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(edit)).setText(text);
        dialog.findViewById(R.id.btn_save).performClick();
        idle();
        return dialog;
    }

    @Test
    public void invitationIsAcceptedOpenedOrDeclinedOnce() {
        ChatAccept accept = invited(LOBBY);
        assertEquals("Bob Builder invites you to " + LOBBY, text(accept, R.id.chat_accept_text));
        // A second invitation in jabber:x:conference form for the same room, while the accept
        // screen is up, starts no other screen.
        deliver("<readIM peer=\"bob@example.test\"><x xmlns=\"jabber:x:conference\" jid=\"" + LOBBY + "\"/></readIM>");
        assertNull(nextStarted());
        accept.findViewById(R.id.chat_decline).performClick();
        assertTrue(accept.isFinishing());
        // Declining finishes the screen without creating the chat.
        assertNull(Chat.findChat(LOBBY));

        invited(LOBBY).findViewById(R.id.chat_accept).performClick();
        idle();
        assertEquals(LOBBY, last("presenceSet").getAttribute("peer"));
        // Accepting joins by sending presenceSet to the room with a MUC x element as the last
        // child.
        assertEquals("http://jabber.org/protocol/muc", ((Element) last("presenceSet").getLastChild()).getAttribute("xmlns"));
        assertEquals(ME, Chat.findChat(LOBBY).findGroupChatMember("Alice Example").getId());
        // Plain accept opens no chat screen, whereas accept-and-open starts one for the room.
        assertNull(nextStarted());

        invited(TEAM).findViewById(R.id.chat_accept_and_open).performClick();
        assertEquals(TEAM, nextStarted().getStringExtra(Core.Extra.chatID));
    }

    @Test
    public void roomMembersMessagesAndOwnExit() {
        ChatSettingsActivity settings = lobbyWithBob();
        assertEquals(2, count(settings, R.id.chat_participants));
        // The own entry comes first as moderator, followed by the other occupant, whose email is
        // the bare form of the full JID.
        assertEquals("Alice Example moderator " + ME, member(settings, 0));
        assertEquals("Bob participant bob@example.test", member(settings, 1));

        ChatActivity chat = chat(LOBBY);
        type(chat, R.id.chatMessageEdit, "hi all");
        chat.findViewById(R.id.chatSendButton).performClick();
        idle();
        deliver("<readIM peer=\"" + LOBBY + "/Bob\" clientID=\"Bob\" type=\"groupchat\"><body>hello</body></readIM>");
        // The same room resource with type chat instead of groupchat is stored as a private
        // message from the room address, prefixed "(private)".
        deliver("<readIM peer=\"" + LOBBY + "/Bob\" clientID=\"Bob\" type=\"chat\"><body>psst</body></readIM>");
        // A null JID takes the occupant out of the room, which adds a "left the chat room" line.
        StandInIM.occupant(LOBBY, "Bob", null);
        idle();
        StringBuilder shown = new StringBuilder();
        for (CGPMessage m : Chat.findChat(LOBBY).listMessages()) {
            shown.append(m.getSender()).append(':').append(m.getMessage()).append('\n');
        }
        // Join and leave lines and group messages carry the occupant's bare address as sender, and
        // own messages carry ME.
        assertEquals("bob@example.test:*** bob@example.test joined the chat room\n" + ME + ":hi all\n"
                + "bob@example.test:hello\n" + LOBBY + ":(private) psst\n"
                + "bob@example.test:*** bob@example.test left the chat room\n", shown.toString());
        // The participants list follows the departure at once.
        assertEquals(1, count(settings, R.id.chat_participants));

        // Unavailable presence for the own nickname, with MUC status code 110 for self-presence,
        // means the account left; the chat goes away and both screens finish.
        deliver("<presence peer=\"" + LOBBY + "/Alice Example\" clientID=\"Alice Example\" type=\"unavailable\">"
                + "<x xmlns=\"http://jabber.org/protocol/muc#user\"><item role=\"none\"/><status code=\"110\"/></x></presence>");
        assertNull(Chat.findChat(LOBBY));
        assertTrue(settings.isFinishing() && chat.isFinishing());
    }

    @Test
    public void renameSendsSubjectAndTheRoomAnswerRenamesTheChat() {
        ChatSettingsActivity settings = lobbyWithBob();
        deliver("<readIM peer=\"" + LOBBY + "/Bob\" clientID=\"Bob\" type=\"groupchat\"><body>hello</body></readIM>");
        ChatActivity chat = chat(LOBBY);
        dialog(settings, R.id.room_name, R.id.chatName, "");
        // An empty name sends nothing.
        assertTrue(StandInServer.received("sendIM").isEmpty());
        dialog(settings, R.id.room_name, R.id.chatName, "Planning");
        // A non-empty name goes out as sendIM text, and the room's answer renames the chat on both
        // screens and in the chat list.
        assertEquals("Planning", last("sendIM").getTextContent());
        assertEquals("Planning", text(settings, R.id.room_name));
        assertEquals("Planning", text(chat, R.id.chatName));
        assertEquals("Planning", Chat.listAllChats().get(0).getName());
        assertEquals("", Chat.listAllChats().get(0).getLastKnownMessage()); // read before the rename
    }

    @Test
    public void memberMenuSendsAdminItemsAndTheRoomAnswerUpdatesTheList() {
        ChatSettingsActivity settings = lobbyWithBob();
        // Position 1 is the second occupant; the moderator item sends an iqSend whose first
        // grandchild is the admin item carrying nick and role.
        contextItem(settings, R.id.menu_chat_member_moderator, 1);
        Element item = (Element) last("iqSend").getFirstChild().getFirstChild();
        assertEquals("Bob moderator", item.getAttribute("nick") + " " + item.getAttribute("role"));
        // The room's answer, not the request, updates the row's role.
        assertEquals("Bob moderator bob@example.test", member(settings, 1));
        contextItem(settings, R.id.chatMenuMemberKick, 1);
        // Kicking removes the occupant from the list.
        assertEquals(1, count(settings, R.id.chat_participants));

        // The occupant is re-added with a bare JID, so a ban can name it.
        StandInIM.occupant(LOBBY, "Bob", "bob@example.test");
        idle();
        contextItem(settings, R.id.menu_chat_member_ban, 1);
        item = (Element) last("iqSend").getFirstChild().getFirstChild();
        // A ban sends role none with affiliation outcast, and the occupant leaves the list again.
        assertEquals("none outcast", item.getAttribute("role") + " " + item.getAttribute("affiliation"));
        assertEquals(1, count(settings, R.id.chat_participants));
    }

    @Test
    public void addMemberMakesARoomFromAOneToOneChatOrInvitesInARoom() {
        Chat.findOrCreateChat("carol@example.test");
        // The second chat screen stays open so the test can check that adding a member starts only
        // the new room's screen.
        chat("carol@example.test"); // another chat screen left open
        Chat.findOrCreateChat("bob@example.test");
        ChatActivity chat = chat("bob@example.test");
        chat.findViewById(R.id.chatAddMemberButton).performClick();
        Intent pick = nextStarted();
        // Adding a member asks the picker for an email address.
        assertEquals("email", pick.getStringExtra("com.dalnono.pronto.mode"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(Core.Extra.email, "carol@example.test"));
        idle();
        String room = nextStarted().getStringExtra(Core.Extra.chatID);
        // From a one-to-one chat, the picked address turns into a new multi-user room whose ID has
        // the uniqtask- prefix; the room is opened.
        assertTrue(room.startsWith("uniqtask-") && Chat.findChat(room).isMultiuser());
        assertNull(nextStarted());
        StringBuilder invited = new StringBuilder();
        for (Element e : StandInServer.received("sendIM")) {
            invited.append(e.getAttribute("peer")).append(',');
        }
        // For each person, a sendIM to the room comes before the one to that person, first for the
        // current peer and then for the picked address.
        assertEquals(room + ",bob@example.test," + room + ",carol@example.test,", invited.toString());
        // The own member in the new room maps to the account address.
        assertEquals(ME, Chat.findChat(room).findGroupChatMember("Alice Example").getId());

        ChatSettingsActivity settings = open(ChatSettingsActivity.class, new Intent().putExtra(Core.Extra.chatID, room));
        settings.findViewById(R.id.chatAddMemberButton).performClick();
        shadowOf(settings).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra(Core.Extra.email, "erin@example.test"));
        // In an existing room, adding a member sends a sendIM to the picked address only.
        assertEquals("erin@example.test", last("sendIM").getAttribute("peer"));
    }

    @Test
    public void selectorAddsListsDeletesAndOpensTrees() {
        XMPPSelectorActivity sel = open(XMPPSelectorActivity.class, null);
        // The empty name is refused, so three attempts leave two trees.
        for (String name : new String[] {"", "jabber.example.org", "conference.example.test"}) {
            dialog(sel, R.id.xmpp_add_tree_button, R.id.new_xmpp_tree_name, name);
        }
        assertEquals(2, count(sel, R.id.xmpp_tree_selector_list));
        contextItem(sel, R.id.xmpp_tree_menu_delete, 1);
        // Reopening the selector shows that the deletion was kept, and only the conference tree
        // remains.
        sel = open(XMPPSelectorActivity.class, null);
        ListView list = sel.findViewById(R.id.xmpp_tree_selector_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Clicking a tree starts a browser with the tree name in Core.Extra.email.
        assertEquals("conference.example.test", nextStarted().getStringExtra(Core.Extra.email));
    }

    @Test
    public void browserShowsItemsOpensNestedTreesAndRooms() {
        XMPPItemBrowserActivity top = open(XMPPItemBrowserActivity.class, null);
        // With no extra, the browser shows the account's domain, and its first item is the
        // conference service.
        assertEquals("example.test", text(top, R.id.xmpp_tree_title));
        ((ListView) top.findViewById(R.id.xmpp_items_list)).performItemClick(null, 0, 0);
        idle();
        Intent nested = nextStarted();
        assertEquals("conference.example.test", nested.getStringExtra(Core.Extra.email));

        // A controller is kept so the screen can be destroyed explicitly before the last checks.
        ActivityController<XMPPItemBrowserActivity> rooms = Robolectric.buildActivity(XMPPItemBrowserActivity.class, nested).setup();
        idle();
        ListView list = rooms.get().findViewById(R.id.xmpp_items_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(LOBBY, nextStarted().getStringExtra(Core.Extra.chatID));
        // Clicking a room item opens its chat and creates it as multi-user.
        assertTrue(Chat.findChat(LOBBY).isMultiuser());
        // A bare name typed here is joined to this tree's host, so "team" opens TEAM.
        type(rooms.get(), R.id.xmpp_item_name_edit, "team");
        rooms.get().findViewById(R.id.xmpp_enter_item_button).performClick();
        idle();
        assertEquals(TEAM, nextStarted().getStringExtra(Core.Extra.chatID));
        int asked = StandInServer.received("iqSend").size();
        shadowOf(rooms.get()).clickMenuItem(R.id.menu_xmpp_tree_refresh);
        idle();
        // Refresh sends one more iqSend, and the list keeps the same two items.
        assertEquals(asked + 1, StandInServer.received("iqSend").size());
        assertEquals(2, list.getAdapter().getCount());
        rooms.destroy();

        // Once the nested browser is gone, a browser opened with no extra shows the last tree
        // used.
        assertEquals("conference.example.test", text(open(XMPPItemBrowserActivity.class, null), R.id.xmpp_tree_title));
        XMPPItemBrowserActivity empty = open(XMPPItemBrowserActivity.class, new Intent().putExtra(Core.Extra.email, LOBBY));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.chats_no_chats_panel).getVisibility());
        // A room address has no items, so the empty panel shows and the list is hidden.
        assertEquals(View.GONE, empty.findViewById(R.id.xmpp_items_list).getVisibility());
    }
}
