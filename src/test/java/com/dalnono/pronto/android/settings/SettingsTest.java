/*
 * Drives the settings tab and the screens it opens, along with the crash report and the call
 * screen's proximity handling, each after a fresh Core start. Most tests log in to the main screen
 * and open the settings tab. Changes made on the child screens are checked both in the presenceSet
 * requests that StandInServer received and in the tab's own texts, so each round trip is seen from
 * both ends. Where the media engine matters, Core's static mediaPluginInitError is cleared by
 * reflection so Core acts as licensed.
 */
package com.dalnono.pronto.android.settings;

import static com.dalnono.pronto.android.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.*;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.dalnono.media.Plugin;
import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.*;
import com.dalnono.pronto.android.view.*;
import com.dalnono.pronto.android.view.settings.*;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;
import com.dalnono.ximss.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Settings tab, presence, status text, system settings, version info, crash report, proximity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startCore();
    }

    @After
    public void tearDown() {
        stopCore();
    }

    private static SettingsActivity openSettingsTab() throws Exception {
        return (SettingsActivity) openTab(logInToMain().get(), "settings");
    }

    /** That child's text in the last presenceSet received. */
    private static String sent(String tag) {
        // Reads the first element with that tag anywhere in the last presenceSet; it throws if
        // there is none.
        return last("presenceSet").getElementsByTagName(tag).item(0).getTextContent();
    }

    private static int backgroundRes(Activity screen, int id) {
        // Returns the resource the view's background was inflated from, which tells the
        // highlighted presence button apart from the others.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void settingsTabShowsNamePhotoPresenceAndStatus() throws Exception {
        SettingsActivity settings = openSettingsTab();
        assertEquals("Alice Example", text(settings, R.id.settings_name));
        ImageView photo = settings.findViewById(R.id.contactImage);
        // assertSame checks that the tab shows Core's own photo Bitmap object, not a copy.
        assertSame(Core.getMyPhoto(), ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertEquals("Online", text(settings, R.id.settings_roster));
        // An empty status shows as "(no status)".
        assertEquals("(no status)", text(settings, R.id.presence_status));
    }

    @Test
    public void presenceSelectorSendsShowsAndHighlights() throws Exception {
        SettingsActivity settings = openSettingsTab();
        settings.findViewById(R.id.settings_roster).performClick();
        PresenceSelectorActivity selector = open(PresenceSelectorActivity.class, nextStarted());
        selector.findViewById(R.id.presence_set_away).performClick();
        idle();
        // Choosing away finishes the selector, sends presence away, updates the notification and
        // changes the tab's text.
        assertTrue(selector.isFinishing());
        assertEquals("away", sent("presence"));
        assertTrue(notifications().contains("Away"));
        assertEquals("Away", text(settings, R.id.settings_roster));

        settings.findViewById(R.id.settings_roster).performClick();
        selector = open(PresenceSelectorActivity.class, nextStarted());
        // Only the current presence's button loses the plain white background selector.
        assertNotEquals(R.drawable.button_white_background_selector, backgroundRes(selector, R.id.presence_set_away));
        assertEquals(R.drawable.button_white_background_selector, backgroundRes(selector, R.id.presence_set_online));
    }

    @Test
    public void statusTextSentShownAndCleared() throws Exception {
        SettingsActivity settings = openSettingsTab();
        settings.findViewById(R.id.presence_status).performClick();
        PresenceStatusActivity status = open(PresenceStatusActivity.class, nextStarted());
        type(status, R.id.presence_status_value, "In the lab");
        status.findViewById(R.id.status_send_button).performClick();
        idle();
        assertEquals("In the lab", sent("status"));
        // The text goes out as the status child of presenceSet and then shows on the tab.
        assertEquals("In the lab", text(settings, R.id.presence_status));

        settings.findViewById(R.id.presence_status).performClick();
        status = open(PresenceStatusActivity.class, nextStarted());
        // Reopening prefills the current status.
        assertEquals("In the lab", text(status, R.id.presence_status_value));
        status.findViewById(R.id.status_clear_button).performClick();
        idle();
        // Clearing sends an empty status, and the tab falls back to its placeholder.
        assertEquals("", sent("status"));
        assertEquals("(no status)", text(settings, R.id.presence_status));
    }

    @Test
    public void systemSettingsStoredAndReachTheirReaders() throws Exception {
        SettingsActivity settings = openSettingsTab();
        ReflectionHelpers.setStaticField(Core.class, "mediaPluginInitError", null); // a licensed engine
        settings.findViewById(R.id.edit_button).performClick();
        SystemSettingsActivity system = open(SystemSettingsActivity.class, nextStarted());

        ((ListPreference) system.findPreference("prefs_aecm_mode")).setValue("3");
        // Each preference change reaches its reader at once: the AECM mode field in Plugin, the
        // volume, the DTMF method, the dialer integration mode and Core's GSM number.
        assertEquals(3, (int) ReflectionHelpers.getStaticField(Plugin.class, "aecmMode"));
        ((SeekBar) system.findViewById(R.id.seekBarPref)).setProgress(40);
        assertEquals(40, Plugin.getVolume());
        ((ListPreference) system.findPreference("prefs_dtmf_method")).setValue("signal");
        assertEquals("signal", AppSettings.getDTMFSendMethod());
        ((ListPreference) system.findPreference("prefs_dialer_integration")).setValue("2");
        assertEquals(2, AppSettings.getProntoDialerIntegrationMode(app));
        ((EditTextPreference) system.findPreference("prefs_pseudo_pstn_number")).setText("+15550199");
        assertEquals("+15550199", Core.getMyGSMNumber());
    }

    @Test
    public void versionInfoShowsAppLibraryAndEngineVersions() throws Exception {
        SettingsActivity settings = openSettingsTab();
        settings.findViewById(R.id.edit_button).performClick();
        SystemSettingsActivity system = open(SystemSettingsActivity.class, nextStarted());
        // The list position is taken from the preference's order, which matches its position in
        // this list.
        int item = system.findPreference("prefs_version_info").getOrder();
        system.getListView().performItemClick(null, item, 0);
        VersionInfoActivity info = open(VersionInfoActivity.class, nextStarted());
        // Each summary shows the app, Session and Plugin version in turn.
        assertEquals("1.0 (1)", info.findPreference("vinfo_pronto").getSummary());
        assertEquals(Session.getVersion(), info.findPreference("vinfo_ximss").getSummary());
        assertEquals(Plugin.getVersion(), info.findPreference("vinfo_plugin").getSummary());
    }

    @Test
    public void crashReportSendsWordsAndLog() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        shadowOf(login).clickMenuItem(R.id.loginMenuReport);
        CrashlogActivity crash = open(CrashlogActivity.class, nextStarted());
        type(crash, R.id.crashintro, "It froze");
        // Makes startActivity fail when no activity resolves the intent, so the send fails.
        shadowOf(app).checkActivities(true); // no app takes the report
        crash.findViewById(R.id.crashsend).performClick();
        // String.valueOf guards against a null alert.
        idleUntil(() -> crash.isFinishing() || String.valueOf(alert()).startsWith("The report could not be sent"));
        // After a failed send, the crash screen stays open.
        assertFalse(crash.isFinishing());
        shadowOf(app).checkActivities(false);
        crash.findViewById(R.id.crashsend).performClick();
        idleUntil(() -> crash.isFinishing());
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("It froze"));
        // The report text starts with the typed words and carries Core's log.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("CORE service bind request"));
        assertEquals("The report has been sent", ShadowToast.getTextOfLatestToast());
    }

    /** Logs in and calls bob from the main screen (callTo); returns the call screen. */
    private ActivityController<CallLegActivity> callScreen() throws Exception {
        ActivityController<MainActivity> main = logInToMain();
        ReflectionHelpers.setStaticField(Core.class, "mediaPluginInitError", null); // a licensed engine
        // A callTo extra delivered through newIntent makes the main screen start the call screen.
        main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.Extra.callTo, "bob@example.test"));
        return Robolectric.buildActivity(CallLegActivity.class, nextStarted()).setup();
    }

    @Test
    public void proximityReachesCallScreen() throws Exception {
        // With no proximity sensor present, the call screen passes through its whole life cycle.
        callScreen().pause().stop().destroy(); // no sensor: nothing breaks

        // Core is restarted after the sensor is added so that it sees the sensor.
        stopCore();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(sensor);
        startCore();
        Intent gone = new Intent(app, CallLegActivity.class).putExtra(Core.Extra.callID, "gone");
        // A call screen for a call ID that does not exist can also be set up and torn down.
        Robolectric.buildActivity(CallLegActivity.class, gone).setup().pause().stop().destroy(); // a call no longer there
        CallLegActivity call = callScreen().get();
        // The lock overlay is the second child of the content view.
        View lock = ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(1);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f}).build());
        idle();
        // A reading of 0 covers the sensor, which shows the lock.
        assertEquals(View.VISIBLE, lock.getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{8f}).build());
        idle();
        // A reading of 8 hides the lock again.
        assertEquals(View.GONE, lock.getVisibility());
    }
}
