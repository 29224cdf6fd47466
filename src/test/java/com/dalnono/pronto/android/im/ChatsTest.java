/*
 * Drives the chat screens and the Chats tab under Robolectric against StandInServer, with each
 * test starting Core, logging in before it runs and stopping Core afterwards. Incoming traffic
 * enters through deliver, which hands raw XIMSS XML to StandInServer and then idles so that Core's
 * handlers and the open screens catch up. bobSays wraps a body or chat-state element in a readIM
 * from BOB's phone resource. Outgoing requests are checked through StandInServer.received and
 * last. RoomsTest reuses the static helpers deliver and chat.
 */
package com.dalnono.pronto.android.im;

import static com.dalnono.pronto.android.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.TimeUtils;
import com.dalnono.pronto.android.view.files.FileCategoriesActivity;
import com.dalnono.pronto.android.view.im.ChatActivity;
import com.dalnono.pronto.android.view.im.ChatsActivity;
import com.dalnono.pronto.android.view.telephony.DialActivity;
import com.dalnono.ximss.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/** Chats and instant messages, logged in as alice to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    /**
     * Bare address of the one-to-one peer. bobSays adds a "/phone" resource, yet the tests look
     * the chat up by this bare form.
     */
    static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        // Core must be running before login, so every test starts from a live session.
        startCore();
        login("alice", "secret");
    }

    @After
    public void tearDown() {
        stopCore();
    }

    static void deliver(String xml) {
        StandInServer.deliver(xml);
        // Without idle, the work queued by the delivery would not have run yet, and assertions
        // made right after would see the old state.
        idle();
    }

    static void bobSays(String inner) {
        // inner is pasted into the XML unescaped, so callers must pass well-formed element markup.
        deliver("<readIM peer=\"" + BOB + "/phone\" clientID=\"phone\" type=\"chat\">" + inner + "</readIM>");
    }

    /** The chat screen of that peer or room. */
    static ChatActivity chat(String peer) {
        // The chat ID goes in Core.Extra.chatID, and a room address works the same way as a peer
        // address.
        return open(ChatActivity.class, new Intent().putExtra(Core.Extra.chatID, peer));
    }

    @Test
    public void chatsTabListsChatsAndOpensOne() {
        ChatsActivity tab = open(ChatsActivity.class, null);
        // With no chats yet, the empty-state panel shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.chats_no_chats_panel).getVisibility());
        // A telnum peer writes first; the test then expects BOB's chat, which received the later
        // messages, at position 0.
        deliver("<readIM peer=\"5551234@telnum\" type=\"chat\"><body>sms</body></readIM>");
        bobSays("<body>hi</body>");
        bobSays("<body>there</body>");
        ListView list = tab.findViewById(R.id.chats_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        // The row joins name, unread count and last message: two unread bodies from BOB give count
        // 2 and the text "there".
        assertEquals("Bob Builder 2 there", text(row, R.id.chat_name) + " " + text(row, R.id.chat_unread)
                + " " + text(row, R.id.chat_last_message));
        list.performItemClick(row, 0, 0);
        assertEquals(BOB, nextStarted().getStringExtra(Core.Extra.chatID));
    }

    @Test
    public void chatFromDialPadAndSendStoresShowsAndSends() {
        DialActivity dial = open(DialActivity.class, new Intent().putExtra(Core.EXTRA_PHONE_NUMBER, "551"));
        // The dial pad's chat button makes a chat for "<number>@telnum", which the title shows as
        // "SMS: <number>".
        dial.findViewById(R.id.dialChatButton).performClick();
        ChatActivity chat = open(ChatActivity.class, nextStarted());
        assertEquals("SMS: 551", text(chat, R.id.chatName));
        // With the edit field empty, send does nothing, so no sendIM is recorded.
        chat.findViewById(R.id.chatSendButton).performClick();
        assertTrue(StandInServer.received("sendIM").isEmpty());
        type(chat, R.id.chatMessageEdit, "hello");
        chat.findViewById(R.id.chatSendButton).performClick();
        idle();
        // After a send the field clears, the message appears in the list, a sendIM goes to the
        // telnum peer with the text, and the Chat stores it.
        assertEquals("", text(chat, R.id.chatMessageEdit));
        assertEquals("hello", text(((ListView) chat.findViewById(R.id.chatMessageList)).getAdapter().getView(0, null, null), R.id.message_text));
        assertEquals("551@telnum hello", last("sendIM").getAttribute("peer") + " " + last("sendIM").getTextContent());
        assertEquals(1, Chat.findChat("551@telnum").listMessages().size());
    }

    @Test
    public void incomingMessagesAreStoredCountedNotifiedAndReadWhenOpen() {
        // Login may already have raised notifications, so counts are measured against this
        // baseline.
        int others = notifications().size();
        bobSays("<composing/>");
        // A chat-state element alone creates no chat; only a body does.
        assertNull(Chat.findChat(BOB));
        bobSays("<body>first</body><delay stamp=\"2024-01-02T03:04:05Z\"/>");
        Chat theChat = Chat.findChat(BOB);
        assertEquals(1, theChat.getUnreadCount());
        assertEquals(others + 1, notifications().size());
        // The delay stamp, not the arrival time, becomes the message's creation time.
        assertEquals(TimeUtils.parseISOTime("2024-01-02T03:04:05Z").getTime(), theChat.listMessages().get(0).getCreated());
        bobSays("<paused/>");
        // A paused state adds no message.
        assertEquals(1, theChat.listMessages().size());

        ChatActivity chat = chat(BOB);
        // Opening the chat screen marks its messages read and removes its notification.
        assertEquals(0, Chat.findChat(BOB).getUnreadCount());
        assertEquals(others, notifications().size());
        bobSays("<body>second</body>");
        // While the screen is open, new messages arrive already read and raise no notification.
        assertEquals(0, Chat.findChat(BOB).getUnreadCount());
        assertEquals(others, notifications().size());
        assertEquals(2, ((ListView) chat.findViewById(R.id.chatMessageList)).getAdapter().getCount());
    }

    @Test
    public void tappingALinkOpensIt() {
        bobSays("<body>http://example.test/page</body>");
        bobSays("<body>plain text</body>");
        ChatActivity chat = chat(BOB);
        ListView list = chat.findViewById(R.id.chatMessageList);
        // Position 1 holds the plain message, and clicking it starts nothing.
        list.performItemClick(null, 1, 0);
        assertNull(nextStarted());
        list.performItemClick(null, 0, 0);
        Intent view = nextStarted();
        // Clicking the link message starts ACTION_VIEW on the URL.
        assertEquals(Intent.ACTION_VIEW + " http://example.test/page", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void closeSendsGoneAndForgetsTheChat() {
        bobSays("<body>bye</body>");
        ChatActivity chat = chat(BOB);
        shadowOf(chat).clickMenuItem(R.id.chatMenuClose);
        idle();
        assertEquals(BOB, last("sendIM").getAttribute("peer"));
        // Closing sends a sendIM to the peer whose first child is a gone chat state, finishes the
        // screen and removes the chat.
        assertEquals("gone", ((Element) last("sendIM").getFirstChild()).getTagName());
        assertTrue(chat.isFinishing());
        assertNull(Chat.findChat(BOB));
        assertTrue(Chat.listAllChats().isEmpty());
    }

    @Test
    public void sendFileSendsTheChosenStoredFileUrl() {
        bobSays("<body>send me the notes</body>");
        ChatActivity chat = chat(BOB);
        shadowOf(chat).clickMenuItem(R.id.chatMenuSendFile);
        Intent pick = nextStarted();
        FileCategoriesActivity files = open(FileCategoriesActivity.class, pick);
        // The file list is the first child of the content view, and it holds two entries.
        ListView list = (ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(files.isFinishing());
        // Picking finishes the file screen with a result, which is handed to the chat by hand; the
        // chat then sends the stored file's URL as text.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        idle();
        assertEquals("http://example.test/~alice/notes.txt", last("sendIM").getTextContent());
    }

    @Test
    public void callFromChatIsRefusedWhileUnlicensed() {
        bobSays("<body>call me</body>");
        ChatActivity chat = chat(BOB);
        shadowOf(chat).clickMenuItem(R.id.chatMenuCall);
        idle();
        // Without a media license, the call item shows Core.getMediaPluginError in an alert and
        // starts no call screen.
        assertTrue(alert().contains(Core.getMediaPluginError()));
        assertNull(nextStarted());
    }

    @Test
    public void withoutServerSendAndMenuGiveAnError() {
        bobSays("<body>hi</body>");
        ChatActivity chat = chat(BOB);
        // Cutting the network after the chat is open makes later server operations fail.
        StandInServer.failNetwork(true, 0);
        idle();
        type(chat, R.id.chatMessageEdit, "lost");
        chat.findViewById(R.id.chatSendButton).performClick();
        idle();
        String error = chat.getString(R.string.serverOpFailed);
        assertTrue(alert().startsWith(error));
        // The failed send shows serverOpFailed, and the unsent text is not stored, so one message
        // remains.
        assertEquals(1, Chat.findChat(BOB).listMessages().size());
        // Clearing the shown dialogs makes alert() next read only the alert from the close
        // attempt.
        ShadowAlertDialog.reset();
        assertFalse(shadowOf(chat).clickMenuItem(R.id.chatMenuClose));
        idle();
        assertTrue(alert().startsWith(error));
        // The failed close leaves the chat in place.
        assertTrue(Chat.findChat(BOB) != null);
    }
}
