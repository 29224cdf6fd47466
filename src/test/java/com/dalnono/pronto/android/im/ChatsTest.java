package com.dalnono.pronto.android.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.TestHost;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.svc.Chat;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.IM;
import com.dalnono.pronto.android.util.TimeUtils;
import com.dalnono.pronto.android.view.contacts.ContactActivity;
import com.dalnono.pronto.android.view.files.FileCategoriesActivity;
import com.dalnono.pronto.android.view.im.ChatActivity;
import com.dalnono.pronto.android.view.im.ChatsActivity;
import com.dalnono.pronto.android.view.telephony.DialActivity;
import com.dalnono.ximss.StandInServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/** Issue 6: chats and instant messages, logged in as alice to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        TestHost.startCore();
        TestHost.login("alice", "secret");
        TestHost.idle();
        IM.registerOpenChat(null); // chat screens of earlier tests were never paused
    }

    @After
    public void tearDown() {
        TestHost.stopCore();
    }

    static void deliver(String xml) {
        StandInServer.deliver(xml);
        TestHost.idle();
    }

    static void bobSays(String inner) {
        deliver("<readIM peer=\"" + BOB + "/phone\" clientID=\"phone\" type=\"chat\">" + inner + "</readIM>");
    }

    static <T extends Activity> T open(Class<T> c, String extra, String value) {
        return Robolectric.buildActivity(c, new Intent().putExtra(extra, value)).setup().get();
    }

    static ChatActivity open(String peer) {
        return open(ChatActivity.class, Core.Extra.chatID, peer);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Element last(String tag) {
        List<Element> all = StandInServer.received(tag);
        return all.get(all.size() - 1);
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static int notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void chatsTabListsChatsAndOpensOne() {
        ChatsActivity tab = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.chats_no_chats_panel).getVisibility());
        deliver("<readIM peer=\"5551234@telnum\" type=\"chat\"><body>sms</body></readIM>");
        bobSays("<body>hi</body>");
        bobSays("<body>there</body>");
        ListView list = tab.findViewById(R.id.chats_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("SMS: 5551234", text(list.getAdapter().getView(1, null, list), R.id.chat_name));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Builder 2 there", text(row, R.id.chat_name) + " " + text(row, R.id.chat_unread)
                + " " + text(row, R.id.chat_last_message));
        list.performItemClick(row, 0, 0);
        assertEquals(BOB, TestHost.nextStarted(tab).getStringExtra(Core.Extra.chatID));
    }

    @Test
    public void chatFromDialPadOrContactAndSendStoresShowsAndSends() {
        DialActivity dial = open(DialActivity.class, Core.EXTRA_PHONE_NUMBER, "551");
        dial.findViewById(R.id.dialChatButton).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, TestHost.nextStarted(dial)).setup().get();
        assertEquals("SMS: 551", text(chat, R.id.chatName));
        chat.findViewById(R.id.chatSendButton).performClick();
        assertTrue(StandInServer.received("sendIM").isEmpty());
        ((EditText) chat.findViewById(R.id.chatMessageEdit)).setText("hello");
        chat.findViewById(R.id.chatSendButton).performClick();
        TestHost.idle();
        assertEquals("", text(chat, R.id.chatMessageEdit));
        assertEquals("hello", text(((ListView) chat.findViewById(R.id.chatMessageList)).getAdapter().getView(0, null, null), R.id.message_text));
        assertEquals("551@telnum hello", last("sendIM").getAttribute("peer") + " " + last("sendIM").getTextContent());
        assertEquals(1, Chat.findChat("551@telnum").listMessages().size());

        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, new Intent().putExtra(Core.Extra.contactPK,
                CGPContact.findContact("erin@example.test").getPk())).setup().get();
        ListView addresses = contact.findViewById(R.id.contactAddresses);
        for (int i = 0; i < addresses.getCount(); i++) {
            if (addresses.getItemAtPosition(i).toString().endsWith("erin@example.test")) {
                addresses.performItemClick(null, i, 0);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("erin@example.test", TestHost.nextStarted(contact).getStringExtra(Core.Extra.chatID));
    }

    @Test
    public void incomingMessagesAreStoredCountedNotifiedAndReadWhenOpen() {
        int others = notifications();
        bobSays("<composing/>");
        assertNull(Chat.findChat(BOB));
        bobSays("<body>first</body><delay stamp=\"2024-01-02T03:04:05Z\"/>");
        Chat theChat = Chat.findChat(BOB);
        assertEquals(1, theChat.getUnreadCount());
        assertEquals(others + 1, notifications());
        assertEquals(TimeUtils.parseISOTime("2024-01-02T03:04:05Z").getTime(), theChat.listMessages().get(0).getCreated());
        bobSays("<paused/>");
        assertEquals(1, theChat.listMessages().size());

        ChatActivity chat = open(BOB);
        assertEquals(0, Chat.findChat(BOB).getUnreadCount());
        assertEquals(others, notifications());
        bobSays("<body>second</body>");
        assertEquals(0, Chat.findChat(BOB).getUnreadCount());
        assertEquals(others, notifications());
        assertEquals(2, ((ListView) chat.findViewById(R.id.chatMessageList)).getAdapter().getCount());
    }

    @Test
    public void tappingALinkOpensIt() {
        bobSays("<body>http://example.test/page</body>");
        bobSays("<body>plain text</body>");
        ChatActivity chat = open(BOB);
        ListView list = chat.findViewById(R.id.chatMessageList);
        list.performItemClick(null, 1, 0);
        assertNull(TestHost.nextStarted(chat));
        list.performItemClick(null, 0, 0);
        Intent view = TestHost.nextStarted(chat);
        assertEquals(Intent.ACTION_VIEW + " http://example.test/page", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void closeSendsGoneAndForgetsTheChat() {
        bobSays("<body>bye</body>");
        ChatActivity chat = open(BOB);
        shadowOf(chat).clickMenuItem(R.id.chatMenuClose);
        TestHost.idle();
        assertEquals(BOB, last("sendIM").getAttribute("peer"));
        assertEquals("gone", ((Element) last("sendIM").getFirstChild()).getTagName());
        assertTrue(chat.isFinishing());
        assertNull(Chat.findChat(BOB));
        assertTrue(Chat.listAllChats().isEmpty());
    }

    @Test
    public void sendFileSendsTheChosenStoredFileUrl() {
        bobSays("<body>send me the notes</body>");
        ChatActivity chat = open(BOB);
        shadowOf(chat).clickMenuItem(R.id.chatMenuSendFile);
        Intent pick = TestHost.nextStarted(chat);
        FileCategoriesActivity files = Robolectric.buildActivity(FileCategoriesActivity.class, pick).setup().get();
        TestHost.idle();
        ListView list = (ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(files.isFinishing());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        TestHost.idle();
        assertEquals("http://example.test/~alice/notes.txt", last("sendIM").getTextContent());
    }

    @Test
    public void callFromChatIsRefusedWhileUnlicensed() {
        bobSays("<body>call me</body>");
        ChatActivity chat = open(BOB);
        shadowOf(chat).clickMenuItem(R.id.chatMenuCall);
        TestHost.idle();
        assertTrue(alert().contains(Core.getMediaPluginError()));
        assertNull(TestHost.nextStarted(chat));
    }

    @Test
    public void withoutServerSendAndMenuGiveAnError() {
        bobSays("<body>hi</body>");
        ChatActivity chat = open(BOB);
        StandInServer.failNetwork(true, 0);
        TestHost.idle();
        ((EditText) chat.findViewById(R.id.chatMessageEdit)).setText("lost");
        chat.findViewById(R.id.chatSendButton).performClick();
        TestHost.idle();
        String error = chat.getString(R.string.serverOpFailed);
        assertTrue(alert().startsWith(error));
        assertEquals(1, Chat.findChat(BOB).listMessages().size());
        ShadowAlertDialog.reset();
        assertFalse(shadowOf(chat).clickMenuItem(R.id.chatMenuClose));
        TestHost.idle();
        assertTrue(alert().startsWith(error));
        assertTrue(Chat.findChat(BOB) != null);
    }
}
