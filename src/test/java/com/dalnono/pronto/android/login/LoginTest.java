package com.dalnono.pronto.android.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.View;
import android.widget.EditText;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.TestHost;
import com.dalnono.pronto.android.svc.*;
import com.dalnono.pronto.android.view.*;
import com.dalnono.ximss.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

/** Issue 3: logging in, errors, sign-up, auto-login, logout, main screen, server alerts, network trouble. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.startCore();
    }

    @After
    public void tearDown() {
        TestHost.stopCore();
    }

    public static LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.idle();
        return login;
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void press(LoginActivity login, String server, String user, String password) {
        type(login, R.id.login_server, server);
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    static LoginActivity submit(LoginActivity login, String server, String user, String password) throws Exception {
        press(login, server, user, password);
        StandInServer.awaitLogin();
        TestHost.idleUntil(() -> !Core.isLoginInProgress());
        return login;
    }

    /** Logs in as alice from the login screen and opens the main screen. */
    public static ActivityController<MainActivity> logInToMain() throws Exception {
        LoginActivity login = submit(openLogin(), "example.test", "alice", "secret");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestHost.idle();
        return main;
    }

    /** The user selects a tab; its screen is built from the tab's intent (Robolectric hosts no tab content). */
    public static Activity openTab(MainActivity main, String tag) throws Exception {
        main.getTabHost().setCurrentTabByTag(tag);
        Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        Activity screen = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
                .asSubclass(Activity.class), content).setup().get();
        TestHost.idle();
        return screen;
    }

    private Intent broadcast(String action) {
        Intent found = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            found = action.equals(sent.getAction()) ? sent : found;
        }
        return found;
    }

    public static List<String> notificationTexts() {
        List<String> texts = new ArrayList<String>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    public static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** As a new process would: the old Core goes, its session with it, and a new Core starts. */
    private static void restartCore() throws Exception {
        Core.getService().onDestroy();
        field(Core.class, "sessionInProgress").set(null, false);
        field(Core.class, "wSession").set(null, null);
        TestHost.startCore();
    }

    private void setNetworkUp(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return (alert == null || !alert.isShowing()) ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void logInOpensMainScreenWithSession() throws Exception {
        LoginActivity login = openLogin();
        press(login, "example.test", "alice", "secret");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        StandInServer.awaitLogin();
        TestHost.idleUntil(() -> Core.isSessionInProgress());
        assertFalse(progress.isShowing());

        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (String tag : new String[]{"contacts", "chats", "call", "callHistory", "settings"}) {
            assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tag));
        }
        assertEquals("Login failed: license is not valid", alertText());
        assertEquals(1, StandInServer.received("licenseCheck").size());

        assertEquals("alice@example.test", Core.getMyEMail());
        assertEquals("Alice Example", Core.getMyProfile().getRealName());
        assertTrue(Math.abs(Core.getServerTimeDelta()) < 5000);
        assertEquals("Europe/Berlin", Core.getUserPreference("TimeZone"));
        assertNotNull(Core.getMyPhoto());
        assertEquals(1, StandInServer.received("signalBind").size());
        assertTrue(AppSettings.getAutoLogin());
        assertEquals("alice", AppSettings.getUserName());
        assertEquals(2, broadcast(Core.Broadcast.voiceMailUpdated).getLongExtra(Core.Extra.ID, -1));
    }

    @Test
    public void loginErrorsShowAlerts() throws Exception {
        LoginActivity login = submit(openLogin(), "example.test", "alice", "");
        assertEquals("Enter a user name and a password", alertText());
        assertTrue(StandInServer.received("login").isEmpty());

        AppSettings.setAutoLogin(true);
        submit(login, "example.test", "alice", "wrong");
        assertEquals("Login failed: incorrect password or account name", alertText());
        assertFalse(AppSettings.getAutoLogin());

        submit(login, "example.test", "bob", "builder");
        assertEquals("Login failed: Mobile access is not enabled for this account", alertText());
        assertFalse(Core.isSessionInProgress());

        submit(login, "nowhere.test", "alice", "secret");
        assertEquals("Login failed: server is not found", alertText());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signupCreatesAccountThenLogsIn() throws Exception {
        LoginActivity login = openLogin();
        View signup = login.findViewById(R.id.signup);
        assertEquals(View.GONE, signup.getVisibility());
        type(login, R.id.login_server, "example.test");
        TestHost.idleUntil(() -> signup.getVisibility() == View.VISIBLE);
        signup.performClick();
        Intent toSignup = shadowOf(login).getNextStartedActivityForResult().intent;
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();
        type(screen, R.id.signup_username, "alice");
        type(screen, R.id.signup_password, "pw");
        screen.findViewById(R.id.signup_button).performClick();
        TestHost.idleUntil(() -> alertText() != null);
        assertEquals("Sign-up failed: account already exists", alertText());

        type(screen, R.id.signup_username, "carol");
        type(screen, R.id.signup_realname, "Carol New");
        screen.findViewById(R.id.signup_button).performClick();
        TestHost.idleUntil(() -> screen.isFinishing());
        shadowOf(login).callOnActivityResult(1391, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StandInServer.awaitLogin();
        TestHost.idleUntil(() -> Core.isSessionInProgress());
        assertEquals("carol@example.test", Core.getMyEMail());
        assertEquals("Carol New", Core.getMyProfile().getRealName());
    }

    @Test
    public void autoLoginAfterLoginButNotAfterLogout() throws Exception {
        submit(openLogin(), "example.test", "alice", "secret");
        restartCore();
        StandInServer.awaitLogin();
        TestHost.idleUntil(() -> Core.isSessionInProgress());
        assertEquals(2, StandInServer.received("login").size());

        Core.logout();
        TestHost.idle();
        restartCore();
        assertFalse(Core.isLoginInProgress());
        assertEquals(2, StandInServer.received("login").size());
    }

    @Test
    public void logoutFromSettingsTabClosesSessionAndScreens() throws Exception {
        Activity settings = openTab(logInToMain().get(), "settings");
        settings.findViewById(R.id.logout_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestHost.idle();
        assertEquals(1, StandInServer.received("bye").size());
        assertFalse(Core.isSessionInProgress());
        assertNotNull(broadcast(Core.Broadcast.loggedOut));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void mainScreenRestoresLastTabAndJumps() throws Exception {
        ActivityController<MainActivity> first = logInToMain();
        openTab(first.get(), "settings");
        first.pause().stop().destroy();
        assertEquals("settings", Robolectric.buildActivity(MainActivity.class).setup().get().getCurrentTabTag());

        MainActivity jumped = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.Extra.jumpTo, "Chats")).setup().get();
        assertEquals("chats", jumped.getCurrentTabTag());
    }

    @Test
    public void serverAlertNotifiedUntilNextLogin() throws Exception {
        submit(openLogin(), "example.test", "alice", "secret");
        StandInServer.deliver("<alert>Maintenance at 22:00</alert>");
        TestHost.idle();
        assertTrue(notificationTexts().contains("Maintenance at 22:00"));

        Core.logout();
        TestHost.idle();
        submit(openLogin(), "example.test", "alice", "secret");
        assertFalse(notificationTexts().contains("Maintenance at 22:00"));
    }

    @Test
    public void networkTroubleReportedRecoveredThenClosedAndAutoLogin() throws Exception {
        submit(openLogin(), "example.test", "alice", "secret");
        StandInServer.failNetwork(false, 20);
        TestHost.idle();
        assertTrue(Core.isSessionInProgress());
        assertNotNull(broadcast(Core.Broadcast.networkProblem));
        assertTrue(notificationTexts().contains("No network connection"));
        StandInServer.recoverNetwork();
        TestHost.idle();
        assertNotNull(broadcast(Core.Broadcast.networkRecovered));
        assertTrue(notificationTexts().contains("Online"));

        setNetworkUp(false);
        StandInServer.failNetwork(false, 180);
        TestHost.idle();
        assertFalse(Core.isSessionInProgress());
        assertNotNull(broadcast(Core.Broadcast.networkFailure));
        assertFalse(Core.isLoginInProgress());

        StandInServer.recoverNetwork();
        setNetworkUp(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idle();
        StandInServer.awaitLogin();
        TestHost.idleUntil(() -> Core.isSessionInProgress());
        assertEquals(2, StandInServer.received("login").size());
    }
}
