package com.dalnono.pronto.android.calls;

import static com.dalnono.pronto.android.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnono.pronto.android.R;
import com.dalnono.media.Plugin;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Call;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.LoginActivity;
import com.dalnono.pronto.android.view.MainActivity;
import com.dalnono.pronto.android.view.recent.CallHistoryActivity;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;
import com.dalnono.pronto.android.view.telephony.DialActivity;
import com.dalnono.pronto.android.view.telephony.OutgoingCallChooserActivity;
import com.dalnono.pronto.android.view.telephony.SendDTMFActivity;
import com.dalnono.pronto.android.widgets.SlidingTab;
import com.dalnono.ximss.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Dial pad, calls, call screen, call history, outgoing system calls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Indexed by digit, so KEYS[c - '0'] is the button for character c.
     */
    private static final int[] KEYS = {R.id.dial0Button, R.id.dial1Button, R.id.dial2Button, R.id.dial3Button,
            R.id.dial4Button, R.id.dial5Button, R.id.dial6Button, R.id.dial7Button, R.id.dial8Button, R.id.dial9Button};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        startCore();
        login("alice", "secret");
        // Sets one running task whose base activity is MainActivity, so code that looks at the
        // running tasks finds the main screen in place.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    @After
    public void tearDown() {
        stopCore();
    }

    private static void licensed() {
        // A null error is what these tests treat as a valid license. Before this call, placing or
        // accepting a call shows the license alert.
        ReflectionHelpers.setStaticField(Core.class, "mediaPluginInitError", null);
    }

    private static void typeAddress(String address) {
        // The latest dialog must have a single EditText as its view; the address is typed into it
        // and confirmed with the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets whatever the confirmation posts run before the caller checks the result.
        idle();
    }

    /**
     * Returns the state of the call with that leg id; the leg must be one Call.getById knows.
     */
    private static Call.State state(String leg) {
        return Call.getById(leg).getState();
    }

    /** The remote party calls: the call screen that Core started. */
    private CallLegActivity incoming(String leg, String peer) {
        // Only the activity is kept. Use ringing when the test must drive the screen's lifecycle.
        return ringing(leg, peer).get();
    }

    private ActivityController<CallLegActivity> ringing(String leg, String peer) {
        // The event offers one audio stream, and the screen started in response is then built into
        // a real activity.
        StandInServer.deliver("<callIncoming callLeg='" + leg + "' peer='" + peer + "'><sdp leg='r'><media media='audio'"
                + " port='0' direction='sendrecv'/></sdp></callIncoming>");
        idle();
        // nextStarted consumes the start record, so each ringing call takes the screen started for
        // it.
        ActivityController<CallLegActivity> screen = Robolectric.buildActivity(CallLegActivity.class, nextStarted()).setup();
        idle();
        return screen;
    }

    /** Slides the handle of the call screen's sliding tab to the other side. */
    private static void slide(Activity call, int handle) {
        SlidingTab tab = call.findViewById(R.id.callAcceptOrDeclineSlider);
        // The finger starts 5 pixels inside the handle's outer edge and ends 5 pixels inside the
        // opposite edge. On a 400 pixel tab, handle 0 goes from 5 to 395 and handle 1 from 395 to
        // 5, well past the half-width threshold.
        float from = handle == 0 ? 5 : tab.getWidth() - 5, to = tab.getWidth() - from;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is at the start point; MOVE and UP are both at the end point.
            float x = action == MotionEvent.ACTION_DOWN ? from : to;
            tab.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, tab.getHeight() / 2f, 0));
        }
        idle();
    }

    private static void clickText(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<View>();
        // Views are found by their visible text, so the string must match a shown label exactly,
        // and the first match is clicked.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** The context menu item of the call list's row showing that call. */
    private static void menu(CallLegActivity call, int itemId, String leg) {
        ListView list = call.findViewById(R.id.callLegList);
        int pos = 0;
        // The call list's items are call-leg ids, so the row is found by comparing each item with
        // the leg.
        while (!leg.equals(list.getItemAtPosition(pos))) {
            pos++;
        }
        contextItem(call, itemId, pos);
    }

    /** The system places an outgoing call: what the ordered broadcast leaves as the number to dial. */
    private String outgoing(String number) {
        // An array lets the anonymous receiver write the result. "none" means the final receiver
        // never ran; null is what a receiver sets to stop the system call.
        String[] result = {"none"};
        // The number is both the extra and the initial result data. The final receiver reads what
        // the app's receivers left after running in order.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // The broadcast is delivered on the main looper, so the looper must idle before the result
        // is read.
        idle();
        return result[0];
    }

    /** Dials the address from the dial pad; returns the call screen it opened, or null. */
    private CallLegActivity dial(String address) {
        DialActivity dial = open(DialActivity.class, null);
        // The call button on an empty pad asks for an address, which typeAddress fills in and
        // confirms.
        dial.findViewById(R.id.dialCallButton).performClick();
        typeAddress(address);
        Intent next = nextStarted();
        // A refused call starts no screen, so null marks the refusal.
        return next == null ? null : open(CallLegActivity.class, next);
    }

    @Test
    public void dialPadFormatsDeletesAndAsksForAddress() {
        DialActivity dial = open(DialActivity.class, null);
        // A long press on 0 enters +, so the digits that follow form an international number.
        assertTrue(dial.findViewById(R.id.dial0Button).performLongClick());
        for (char c : "33612345678".toCharArray()) {
            dial.findViewById(KEYS[c - '0']).performClick();
        }
        // The display groups the digits as they are typed: +33, then 612 34 56 78.
        assertEquals("+33 612 34 56 78", text(dial, R.id.dialNumberText));
        dial.findViewById(R.id.dialDeleteButton).performClick();
        assertEquals("+33 612 34 56 7", text(dial, R.id.dialNumberText));
        // A long press on delete clears the whole number, after the short press removed one digit.
        dial.findViewById(R.id.dialDeleteButton).performLongClick();
        assertEquals("", text(dial, R.id.dialNumberText));
        // Tapping the number opens the address dialog. The typed address is shown formatted, and
        // no call starts.
        dial.findViewById(R.id.dialNumberText).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        typeAddress("4155551234");
        assertEquals("(415)555 1234", text(dial, R.id.dialNumberText));
        assertNull(nextStarted());
        dial.findViewById(R.id.dialDeleteButton).performLongClick();
        // With the number cleared, the chat button asks for an address too.
        dial.findViewById(R.id.dialChatButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void placeCallRefusedUnlicensedThenConnectsHangsUpAndShowsFailure() throws Exception {
        // Unlicensed, the dial pad shows the license alert and starts no screen.
        assertNull(dial("bob@example.test"));
        assertTrue(alert().contains("license is not valid"));
        // Resets the shadow's record, so the next alert check sees only the new dialog.
        ShadowAlertDialog.reset();
        // The main screen's callTo extra is refused the same way, and no callStart reaches the
        // server.
        open(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.Extra.callTo, "bob@example.test"));
        assertNull(nextStarted());
        assertTrue(alert().contains("license is not valid"));
        assertTrue(StandInServer.received("callStart").isEmpty());

        licensed();
        CallLegActivity call = dial("bob@example.test");
        // The title says dialing at first. After 5 seconds of looper time, the connected title
        // shows 0:02.
        assertEquals(app.getString(R.string.callTitleDialing), text(call, R.id.callTitleText));
        assertEquals("bob@example.test", StandInServer.received("callStart").get(0).getAttribute("peer"));
        idleFor(5000);
        assertEquals(app.getString(R.string.callTitleConnected, "0:02"), text(call, R.id.callTitleText));
        // Hanging up sends one callKill and shows the ended title, and two seconds later the
        // screen finishes.
        call.findViewById(R.id.callHangup).performClick();
        idle();
        assertEquals(1, StandInServer.received("callKill").size());
        assertEquals(app.getString(R.string.callTitleEnded), text(call, R.id.callTitleText));
        idleFor(2000);
        assertTrue(call.isFinishing());

        call = dial("nobody@example.test");
        idle();
        assertEquals("unknown account", text(call, R.id.callEndErrorText));
        assertEquals(View.VISIBLE, call.findViewById(R.id.callEndButtonSet).getVisibility());
        // Unlike a normal end, the failed call's screen is still open after 6 seconds.
        idleFor(6000);
        assertTrue(!call.isFinishing());
        // Call back places a third callStart, after bob and the unknown address.
        call.findViewById(R.id.callEndCallback).performClick();
        assertEquals(3, StandInServer.received("callStart").size());
    }

    @Test
    public void incomingCallRingsDeclinesRedirectsSilencesAndAccepts() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The incoming call vibrates and shows the incoming title and both incoming control
        // groups.
        CallLegActivity call = incoming("in1", "bob@example.test");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(app.getString(R.string.callTitleIncoming), text(call, R.id.callTitleText));
        assertEquals(View.VISIBLE, call.findViewById(R.id.callIncomingControlSet).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.callIncomingButtonSet).getVisibility());
        // The quiet button stops the vibration without answering.
        call.findViewById(R.id.callQuiet).performClick();
        assertTrue(!shadowOf(vibrator).isVibrating());
        // Accepting while unlicensed shows the alert and leaves the call INCOMING.
        slide(call, 0);
        assertTrue(alert().contains("license is not valid"));
        assertEquals(Call.State.INCOMING, state("in1"));
        // Declining sends callReject with signal code 603 and ends the call.
        slide(call, 1);
        assertEquals("603", StandInServer.received("callReject").get(0).getAttribute("signalCode"));
        assertEquals(Call.State.ENDED, state("in1"));

        call = incoming("in2", "carol@example.test");
        // Redirecting to voicemail sends #voicemail as the peer and closes the screen.
        call.findViewById(R.id.callRedirect).performClick();
        clickText(call, R.string.callTargetVoicemail);
        assertEquals("#voicemail", StandInServer.received("callRedirect").get(0).getAttribute("peer"));
        assertTrue(call.isFinishing());
        // Redirecting to a typed address sends that address as the peer of the second
        // callRedirect.
        call = incoming("in3", "carol@example.test");
        call.findViewById(R.id.callRedirect).performClick();
        clickText(call, R.string.callTargetText);
        typeAddress("bob@example.test");
        assertEquals("bob@example.test", StandInServer.received("callRedirect").get(1).getAttribute("peer"));

        licensed();
        // Once licensed, accepting makes the call ACTIVE, stops the vibration and hides the
        // incoming controls.
        call = incoming("in4", "bob@example.test");
        slide(call, 0);
        assertEquals(Call.State.ACTIVE, state("in4"));
        assertTrue(!shadowOf(vibrator).isVibrating());
        assertEquals(View.GONE, call.findViewById(R.id.callIncomingControlSet).getVisibility());

        // ringing keeps the controller, so the screen can be stopped while the contact picker is
        // open and restarted to receive the picker's result.
        ActivityController<CallLegActivity> in5 = ringing("in5", "carol@example.test");
        in5.get().findViewById(R.id.callRedirect).performClick();
        clickText(in5.get(), R.string.callTargetContacts);
        // The picker's start record is kept for receiveResult later.
        Intent picker = nextStarted();
        in5.pause().stop();
        // in5 ends while its screen is stopped.
        StandInServer.deliver("<callDisconnected callLeg='in5'/>");
        incoming("in6", "bob@example.test"); // the ended call is dropped
        in5.restart();
        shadowOf(in5.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("com.dalnono.pronto.Email", "bob@example.test"));
        // The count stays at the two earlier redirects, because the picker result for the ended
        // in5 sends nothing.
        assertEquals(2, StandInServer.received("callRedirect").size());
    }

    @Test
    public void inCallControlsConferenceTransfersAndReturnHeader() throws Exception {
        licensed();
        CallLegActivity call = dial("bob@example.test");
        idleFor(3000);
        // After the wait, the dialed call is the active one.
        String bob = Call.findActive().getCallLeg();
        // Hold and then resume toggle the plugin's hold flag and send one callUpdate each.
        call.findViewById(R.id.callHoldResume).performClick();
        assertTrue(Plugin.isHeld(bob));
        call.findViewById(R.id.callHoldResume).performClick();
        assertTrue(!Plugin.isHeld(bob) && StandInServer.received("callUpdate").size() == 2);
        call.findViewById(R.id.callMute).performClick();
        call.findViewById(R.id.callSpeaker).performClick();
        assertTrue(Plugin.isMuted(bob) && Plugin.isSpeakerOn());

        // The key pad button starts SendDTMFActivity, built here from that start.
        call.findViewById(R.id.callKeyPadOrNew).performClick();
        ActivityController<SendDTMFActivity> pad = Robolectric.buildActivity(SendDTMFActivity.class,
                nextStarted()).setup();
        // The DTMF method is read at each key press. The 5 goes out as a callSendDTMF signal; the
        // # goes through media and sends no request, so digits() holds only 5.
        AppSettings.setPreference("prefs_dtmf_method", "signal");
        pad.get().findViewById(R.id.dial5Button).performClick();
        AppSettings.setPreference("prefs_dtmf_method", "media");
        pad.get().findViewById(R.id.dialHashButton).performClick();
        idle();
        assertEquals(Arrays.asList("5"), digits());
        // Pausing and resuming the pad keeps both digits on display.
        pad.pause().resume();
        assertEquals("5#", text(pad.get(), R.id.dialNumberText));

        // With no pseudo PSTN number set, the GSM button shows an error alert.
        call.findViewById(R.id.btn_call_togsm).performClick();
        assertEquals(app.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(alert().startsWith(app.getString(R.string.transfer_to_gsm_fail)));

        // The picker returns +15550101 to start a second call. bob goes ONHOLD at once; after 4
        // seconds both legs are MIXED, the peer info is hidden and the title shows the conference.
        call.findViewById(R.id.callAddPerson).performClick();
        shadowOf(call).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("com.dalnono.pronto.Email", "+15550101"));
        String carol = Call.findOtherCall(Call.getById(bob)).getCallLeg();
        assertEquals(Call.State.ONHOLD, state(bob));
        idleFor(4000);
        assertEquals(Call.State.MIXED, state(bob));
        assertEquals(Call.State.MIXED, state(carol));
        assertEquals(View.GONE, call.findViewById(R.id.callPeerInfo).getVisibility());
        assertTrue(text(call, R.id.callTitleText).startsWith("Conference 0:0"));

        // While a call runs, the history screen shows the return header, which opens the
        // conference view by its id.
        CallHistoryActivity recent = open(CallHistoryActivity.class, null);
        View header = recent.findViewById(R.id.return_to_call_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        assertEquals(CallLegActivity.conferenceCallID, nextStarted().getStringExtra(Core.Extra.callID));

        // Muting carol from her row's menu marks her muted in the conference and in the plugin.
        menu(call, R.id.callMenuMute, carol);
        assertTrue(Call.getById(carol).isConferenceMuted() && Plugin.isMuted(carol));
        // Split takes carol out: she becomes ACTIVE, bob stays ONHOLD, and the conference ends.
        menu(call, R.id.callMenuSplit, carol);
        assertEquals(Call.State.ACTIVE, state(carol));
        assertEquals(Call.State.ONHOLD, state(bob));
        assertTrue(!Call.isConferenceActive());

        // From carol's own screen, transferring to bob's row sends callTransfer with bob as
        // otherLeg and ends both legs.
        call = open(CallLegActivity.class, new Intent(app, CallLegActivity.class).putExtra(Core.Extra.callID, carol));
        menu(call, R.id.callMenuTransfer, bob);
        assertEquals(bob, StandInServer.received("callTransfer").get(0).getAttribute("otherLeg"));
        assertTrue(Call.getById(bob).getState() == Call.State.ENDED && state(carol) == Call.State.ENDED);

        // With a pseudo PSTN number set, the GSM button transfers the call to that number, closes
        // the screen and leaves no other call.
        AppSettings.setPreference("prefs_pseudo_pstn_number", "+15550177");
        call = dial("+15550102");
        idleFor(3000);
        call.findViewById(R.id.btn_call_togsm).performClick();
        idle();
        assertEquals("+15550177", StandInServer.received("callTransfer").get(1).getAttribute("peer"));
        assertTrue(call.isFinishing() && Call.findOtherCall(null) == null);
    }

    private static List<String> digits() {
        List<String> result = new ArrayList<String>();
        for (org.w3c.dom.Element e : StandInServer.received("callSendDTMF")) {
            result.add(e.getAttribute("digit"));
        }
        return result;
    }

    @Test
    public void callHistoryListsEndedCallsAndCallsBack() throws Exception {
        licensed();
        CallLegActivity call = dial("bob@example.test");
        // The 65 seconds after the 3 second connect wait are what the outgoing row shows as 1:05.
        idleFor(3000 + 65000);
        call.findViewById(R.id.callHangup).performClick();
        // An incoming call disconnected before it was answered is recorded as missed.
        incoming("in1", "+15550188");
        StandInServer.deliver("<callDisconnected callLeg='in1'/>");
        idle();
        CallHistoryActivity recent = open(CallHistoryActivity.class, null);
        ListView list = recent.findViewById(R.id.callHistoryList);
        // populateItems lays out the rows so getChildAt can read them. The later, missed call is
        // row 0.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("+15550188", text(list.getChildAt(0), R.id.callHistoryName));
        assertTrue(text(list.getChildAt(0), R.id.callHistoryInfo)
                .startsWith(app.getString(R.string.callHistoryMissed)));
        String info = text(list.getChildAt(1), R.id.callHistoryInfo);
        assertTrue(info, info.startsWith(app.getString(R.string.callHistoryOutgoing)) && info.endsWith("1:05"));
        // Tapping the outgoing row calls back, which is the second callStart.
        shadowOf(list).performItemClick(1);
        assertEquals(CallLegActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, StandInServer.received("callStart").size());
    }

    @Test
    public void outgoingSystemCallsRouteByDialerIntegration() throws Exception {
        // By default the number passes through unchanged.
        assertEquals("+15550199", outgoing("+15550199"));
        AppSettings.setPreference("prefs_dialer_integration", "1");
        // With integration 1, the system call is stopped (result null) and the chooser is started
        // instead.
        assertNull(outgoing("+15550199"));
        Intent handed = nextStarted();
        // A dialer that resolves CALL_PRIVILEGED tel intents gives the PSTN route somewhere to go.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.phone";
        dialer.activityInfo.name = "com.android.phone.Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.CALL_PRIVILEGED")
                .setData(new Uri.Builder().scheme("tel").appendPath("4155551212").build()), dialer);
        OutgoingCallChooserActivity chooser = open(OutgoingCallChooserActivity.class, handed);
        assertEquals("+15550199", text(chooser, R.id.call_number));
        // The PSTN route starts ACTION_CALL. Sent back through the broadcast, its number passes
        // unchanged, so the app does not take over its own call again.
        chooser.findViewById(R.id.call_route_pstn).performClick();
        Intent system = nextStarted();
        assertEquals(Intent.ACTION_CALL, system.getAction());
        assertEquals("+15550199", outgoing(system.getData().getSchemeSpecificPart()));
        // An imto link with no address leaves no number, so there is an alert and no start.
        OutgoingCallChooserActivity noAddress = open(OutgoingCallChooserActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://jabber")));
        noAddress.findViewById(R.id.call_route_pstn).performClick();
        assertEquals(": No number to call", alert());
        assertNull(nextStarted());
        // Integration is still on, so the number is taken over again, and the chooser it starts is
        // opened next.
        assertNull(outgoing("+15550199"));

        licensed();
        chooser = open(OutgoingCallChooserActivity.class, nextStarted());
        chooser.findViewById(R.id.call_route_pronto).performClick();
        assertEquals("+15550199", StandInServer.received("callStart").get(0).getAttribute("peer"));
        // After logout, the Pronto route opens the login screen with the number as callTo.
        Core.logout();
        idle();
        chooser = open(OutgoingCallChooserActivity.class, handed);
        chooser.findViewById(R.id.call_route_pronto).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("+15550199", login.getStringExtra("callTo"));

        login("alice", "secret");
        licensed();
        // With integration 2, opening the chooser places the call at once, without a tap.
        AppSettings.setPreference("prefs_dialer_integration", "2");
        open(OutgoingCallChooserActivity.class, handed);
        assertEquals(2, StandInServer.received("callStart").size());
    }

    @Test
    public void imtoLinkIsCalledAtItsAddress() {
        licensed();
        // The address comes from the imto link's path after its service part.
        OutgoingCallChooserActivity chooser = open(OutgoingCallChooserActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://jabber/bob@example.test")));
        assertEquals("bob@example.test", text(chooser, R.id.call_number));
        chooser.findViewById(R.id.call_route_pronto).performClick();
        assertEquals("bob@example.test", StandInServer.received("callStart").get(0).getAttribute("peer"));
    }

    @Test
    public void callToIsPlacedOnceWhenTheMainScreenIsRecreated() {
        licensed();
        // Recreating the main screen must not place callTo again, so there is only one callStart.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.Extra.callTo, "bob@example.test")).setup().recreate();
        idle();
        assertEquals(1, StandInServer.received("callStart").size());
    }

    @Test
    public void conferenceHangupEndsEveryMember() {
        licensed();
        incoming("L0", "bob@example.test");
        // L0 is accepted with hold; L1 is then accepted with L0, and both legs end up MIXED.
        Call.getById("L0").acceptIncoming("hold");
        incoming("L1", "+15550101");
        Call.getById("L1").acceptIncoming("L0");
        idle();
        assertTrue(state("L0") == Call.State.MIXED && state("L1") == Call.State.MIXED);
        CallLegActivity call = open(CallLegActivity.class,
                new Intent(app, CallLegActivity.class).putExtra(Core.Extra.callID, CallLegActivity.conferenceCallID));
        // Hanging up in the conference view kills both legs: two callKill requests and no call
        // left.
        call.findViewById(R.id.callHangup).performClick();
        idle();
        assertEquals(2, StandInServer.received("callKill").size());
        assertNull(Call.findOtherCall(null));
    }

    @Test
    public void conferenceViewTransferSendsNothingAndItsTimerEndsWithIt() {
        licensed();
        for (int i = 0; i < 3; i++) {
            incoming("L" + i, i == 0 ? "bob@example.test" : "+1555010" + i);
            // L0 and L1 are accepted with hold and L2 joins L1, leaving L0 held outside the
            // conference.
            Call.getById("L" + i).acceptIncoming(i < 2 ? "hold" : "L1");
            idle();
        }
        ActivityController<CallLegActivity> view = Robolectric.buildActivity(CallLegActivity.class,
                new Intent(app, CallLegActivity.class).putExtra(Core.Extra.callID, CallLegActivity.conferenceCallID)).setup();
        CallLegActivity call = view.get();
        // A transfer picked in the conference view sends nothing and leaves L0 held.
        menu(call, R.id.callMenuTransfer, "L0");
        assertTrue(StandInServer.received("callTransfer").isEmpty());
        assertEquals(Call.State.ONHOLD, state("L0"));

        // Once the view is destroyed its title timer must stop, so a blanked title stays blank
        // through 2 seconds.
        view.pause().stop().destroy();
        TextView title = call.findViewById(R.id.callTitleText);
        title.setText("");
        idleFor(2000);
        assertEquals("", title.getText().toString());
    }

    @Test
    public void callStateRulesAcceptModesAndConference() throws Exception {
        licensed();
        String[] peers = {"bob@example.test", "+15550101", "+15550102", "+15550103"};
        for (int i = 0; i < 3; i++) {
            incoming("L" + i, peers[i]);
            Call.getById("L" + i).acceptIncoming(i < 2 ? "hold" : "L1");
            idle();
        }
        assertTrue(state("L0") == Call.State.ONHOLD && Plugin.isHeld("L0"));
        // Only L1 and L2 are mixed in the plugin.
        assertEquals(Arrays.asList("L1", "L2"), Arrays.asList(Plugin.getMixedLegs()));
        // Asked with these arguments, listAllCallIds gives the held L0 and * for the conference;
        // the next call, with the arguments swapped, gives every leg.
        assertEquals(Arrays.asList("L0", "*"), Call.listAllCallIds(null, "*"));
        assertEquals(Arrays.asList("L0", "L1", "L2"), Call.listAllCallIds("*", null));
        // Losing L2 leaves L1 alone, so L1 becomes ACTIVE and the conference ends.
        StandInServer.deliver("<callDisconnected callLeg='L2'/>");
        idle();
        assertEquals(Call.State.ACTIVE, state("L1"));
        assertTrue(!Call.isConferenceActive() && Plugin.getMixedLegs().length == 0);
        // End-and-accept on L3 kills both older calls, leaving L3 as the only call.
        incoming("L3", peers[3]).findViewById(R.id.callEndAndAccept).performClick();
        idle();
        assertEquals(2, StandInServer.received("callKill").size());
        assertTrue(state("L0") == Call.State.ENDED && state("L1") == Call.State.ENDED);
        assertEquals(Arrays.asList("L3"), Call.listAllCallIds(null, "*"));
    }
}
