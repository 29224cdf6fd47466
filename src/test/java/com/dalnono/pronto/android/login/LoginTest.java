/*
 * Covers logging in, login errors, sign-up, auto-login, logout, the main screen's tabs, server
 * alerts and network loss, all against StandInServer. Login is asynchronous: press fills the form
 * and taps login, StandInServer.awaitLogin lets the server side handle it, and idleUntil pumps the
 * looper until Core reaches the awaited state. submit bundles these steps for logins that may
 * fail. Network faults come from StandInServer.failNetwork and recoverNetwork, while Android's
 * view of connectivity is set on the shadow ConnectivityManager. setUp only starts Core, so each
 * test logs in itself.
 */
package com.dalnono.pronto.android.login;

import static com.dalnono.pronto.android.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.View;
import android.widget.CheckBox;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.*;
import com.dalnono.pronto.android.view.*;
import com.dalnono.ximss.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Logging in, errors, sign-up, auto-login, logout, main screen, server alerts, network trouble. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startCore();
    }

    @After
    public void tearDown() {
        stopCore();
    }

    private static LoginActivity openLogin() {
        return open(LoginActivity.class, null);
    }

    private static LoginActivity submit(LoginActivity login, String server, String user, String password) throws Exception {
        press(login, server, user, password);
        StandInServer.awaitLogin();
        // Waits for the login to end, whether it succeeded or failed, so callers can read the
        // alert or the session state next.
        idleUntil(() -> !Core.isLoginInProgress());
        return login;
    }

    private Intent broadcast(String action) {
        Intent found = null;
        // Keeps the last matching broadcast and returns null if none was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            found = action.equals(sent.getAction()) ? sent : found;
        }
        return found;
    }

    /** As a new process would: the old Core goes, its session with it, and a new Core starts. */
    private static void restartCore() {
        // The session flags are static, so they outlive the service object in this JVM and are
        // reset by reflection; without this the new Core would still see the old session.
        Core.getService().onDestroy();
        ReflectionHelpers.setStaticField(Core.class, "sessionInProgress", false);
        ReflectionHelpers.setStaticField(Core.class, "wSession", null);
        startCore();
    }

    private void setNetworkUp(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a mobile network as connected or disconnected, which is what Core reads to
        // decide whether to log in.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void logInOpensMainScreenWithSession() throws Exception {
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.login_securely)).setChecked(true);
        press(login, "example.test", "alice", "secret");
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog stays up while the login runs and closes once the session starts.
        assertTrue(progress.isShowing());
        StandInServer.awaitLogin();
        idleUntil(() -> Core.isSessionInProgress());
        assertFalse(progress.isShowing());

        MainActivity main = open(MainActivity.class, nextStarted());
        for (String tag : new String[]{"contacts", "chats", "call", "callHistory", "settings"}) {
            // The main screen has these five tabs.
            assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tag));
        }
        // With no valid license, one licenseCheck is made and its failure shows in an alert.
        assertEquals("Login failed: license is not valid", alert());
        assertEquals(1, StandInServer.received("licenseCheck").size());

        assertEquals("alice@example.test", Core.getMyEMail());
        // After login Core has the address, an https session URL, profile, time zone, photo and
        // signal binding.
        assertTrue(Core.getSessionUrl().startsWith("https://example.test/Session/s"));
        assertEquals("Alice Example", Core.getMyProfile().getRealName());
        assertEquals(1, StandInServer.received("readTime").size());
        assertEquals("Europe/Berlin", Core.getUserPreference("TimeZone"));
        assertNotNull(Core.getMyPhoto());
        assertEquals(1, StandInServer.received("signalBind").size());
        // Auto-login and the user name are saved.
        assertTrue(AppSettings.getAutoLogin());
        assertEquals("alice", AppSettings.getUserName());
        // The voicemail count from the server is broadcast.
        assertEquals(2, broadcast(Core.Broadcast.voiceMailUpdated).getLongExtra(Core.Extra.ID, -1));
    }

    @Test
    public void loginErrorsShowAlerts() throws Exception {
        LoginActivity login = submit(openLogin(), "example.test", "alice", "");
        assertEquals("Enter a user name and a password", alert());
        // An empty password is refused before any login request is sent.
        assertTrue(StandInServer.received("login").isEmpty());

        AppSettings.setAutoLogin(true);
        submit(login, "example.test", "alice", "wrong");
        assertEquals("Login failed: incorrect password or account name", alert());
        // A wrong password turns auto-login off.
        assertFalse(AppSettings.getAutoLogin());

        submit(login, "example.test", "bob", "builder");
        assertEquals("Login failed: Mobile access is not enabled for this account", alert());
        // An account without mobile access is refused, and no session starts.
        assertFalse(Core.isSessionInProgress());

        submit(login, "nowhere.test", "alice", "secret");
        assertEquals("Login failed: server is not found", alert());
        // An unknown server fails too, and no screen is started by any of these failures.
        assertNull(nextStarted());
    }

    @Test
    public void fatalNetworkErrorWhileLoggingInEndsTheLogin() throws Exception {
        LoginActivity login = openLogin();
        press(login, "example.test", "alice", "secret");
        StandInServer.awaitLogin();
        StandInServer.failNetwork(true, 0);
        // A fatal failure in mid-login ends the login with no session and a no-network alert.
        idleUntil(() -> !Core.isLoginInProgress());
        assertFalse(Core.isSessionInProgress());
        assertEquals("Login failed: No network connection", alert());

        StandInServer.recoverNetwork();
        submit(login, "example.test", "alice", "secret");
        // After recovery, the same login screen can log in again.
        assertTrue(Core.isSessionInProgress());
    }

    @Test
    public void signupCreatesAccountThenLogsIn() throws Exception {
        LoginActivity login = openLogin();
        View signup = login.findViewById(R.id.signup);
        assertEquals(View.GONE, signup.getVisibility());
        type(login, R.id.login_server, "example.test");
        // The sign-up link appears only after a server is entered, and it appears later, hence
        // idleUntil.
        idleUntil(() -> signup.getVisibility() == View.VISIBLE);
        signup.performClick();
        ShadowActivity.IntentForResult toSignup = shadowOf(login).getNextStartedActivityForResult();
        SignupActivity screen = open(SignupActivity.class, toSignup.intent);
        type(screen, R.id.signup_username, "alice");
        type(screen, R.id.signup_password, "pw");
        screen.findViewById(R.id.signup_button).performClick();
        idleUntil(() -> alert() != null);
        // An existing user name is refused with an alert, and the screen stays open.
        assertEquals("Sign-up failed: account already exists", alert());

        type(screen, R.id.signup_username, "carol");
        type(screen, R.id.signup_realname, "Carol New");
        screen.findViewById(R.id.signup_button).performClick();
        idleUntil(() -> screen.isFinishing());
        // Success finishes sign-up with a result; feeding it back to the login screen makes it log
        // in as the new account.
        shadowOf(login).callOnActivityResult(toSignup.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StandInServer.awaitLogin();
        idleUntil(() -> Core.isSessionInProgress());
        assertEquals("carol@example.test", Core.getMyEMail());
        assertEquals("Carol New", Core.getMyProfile().getRealName());
    }

    @Test
    public void autoLoginAfterLoginButNotAfterLogout() throws Exception {
        submit(openLogin(), "example.test", "alice", "secret");
        restartCore();
        StandInServer.awaitLogin();
        idleUntil(() -> Core.isSessionInProgress());
        // After a successful login, the restarted Core logs in by itself, which makes two login
        // requests.
        assertEquals(2, StandInServer.received("login").size());

        Core.logout();
        idle();
        restartCore();
        assertFalse(Core.isLoginInProgress());
        // Logout turns auto-login off, so the next restart sends no login.
        assertEquals(2, StandInServer.received("login").size());
    }

    @Test
    public void logoutFromSettingsTabClosesSessionAndScreens() throws Exception {
        Activity settings = openTab(logInToMain().get(), "settings");
        settings.findViewById(R.id.logout_button).performClick();
        // Logout first shows a dialog, then sends bye, ends the session, broadcasts loggedOut and
        // finishes the settings screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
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
        // The last tab is saved and restored when a new main screen opens.
        assertEquals("settings", open(MainActivity.class, null).getCurrentTabTag());

        MainActivity jumped = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.Extra.jumpTo, "Chats"));
        // jumpTo "Chats" selects the "chats" tab.
        assertEquals("chats", jumped.getCurrentTabTag());
    }

    @Test
    public void serverAlertNotifiedUntilNextLogin() throws Exception {
        submit(openLogin(), "example.test", "alice", "secret");
        StandInServer.deliver("<alert>Maintenance at 22:00</alert>");
        idle();
        // A server alert becomes a notification.
        assertTrue(notifications().contains("Maintenance at 22:00"));

        Core.logout();
        idle();
        submit(openLogin(), "example.test", "alice", "secret");
        // The alert notification is gone after the next login.
        assertFalse(notifications().contains("Maintenance at 22:00"));
    }

    @Test
    public void networkTroubleReportedRecoveredThenClosedAndAutoLogin() throws Exception {
        submit(openLogin(), "example.test", "alice", "secret");
        // A non-fatal failure keeps the session, broadcasts networkProblem and notifies that there
        // is no connection.
        StandInServer.failNetwork(false, 20);
        idle();
        assertTrue(Core.isSessionInProgress());
        assertNotNull(broadcast(Core.Broadcast.networkProblem));
        assertTrue(notifications().contains("No network connection"));
        StandInServer.recoverNetwork();
        idle();
        assertNotNull(broadcast(Core.Broadcast.networkRecovered));
        // Recovery broadcasts networkRecovered and notifies "Online".
        assertTrue(notifications().contains("Online"));

        StandInServer.failNetwork(true, 0); // fatal: closed, then Core logs in again by itself
        StandInServer.recoverNetwork();
        idle();
        // The fatal close broadcasts networkFailure before the automatic login, which is the
        // second login request.
        assertNotNull(broadcast(Core.Broadcast.networkFailure));
        StandInServer.awaitLogin();
        idleUntil(() -> Core.isSessionInProgress());
        assertEquals(2, StandInServer.received("login").size());

        setNetworkUp(false);
        StandInServer.failNetwork(false, 180);
        idle();
        // When Android reports no network, the failure ends the session and Core does not try to
        // log in.
        assertFalse(Core.isSessionInProgress());
        assertFalse(Core.isLoginInProgress());

        StandInServer.recoverNetwork();
        setNetworkUp(true);
        // The connectivity broadcast with the network up makes Core log in again, which is the
        // third login request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        StandInServer.awaitLogin();
        idleUntil(() -> Core.isSessionInProgress());
        assertEquals(3, StandInServer.received("login").size());
    }
}
