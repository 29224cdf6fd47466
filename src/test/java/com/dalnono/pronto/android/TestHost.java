package com.dalnono.pronto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.svc.IM;
import com.dalnono.pronto.android.view.LoginActivity;
import com.dalnono.pronto.android.view.MainActivity;
import com.dalnono.ximss.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

/**
 * The test host: builds Core, hands its binder to bindService, idles the main looper,
 * and tears it all down between tests (Core keeps its state in statics); plus what the tests share.
 */
public final class TestHost {
    private static ServiceController<Core> controller;

    private TestHost() {
    }

    /** Creates Core, makes bindService hand out its binder and registers the key tones (KeyPadActivity). */
    public static Core startCore() {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(Core.class).create();
        Core core = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Core.class), core.onBind(new Intent(app, Core.class)));
        for (int tone : new int[] {R.raw.k0, R.raw.k1, R.raw.k2, R.raw.k3, R.raw.k4, R.raw.k5, R.raw.k6, R.raw.k7,
                R.raw.k8, R.raw.k9, R.raw.kstar, R.raw.khash}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        idle();
        return core;
    }

    /** Logs out if needed, destroys Core, resets the server stand-in and what screens left open by a test still hold. */
    public static void stopCore() {
        if (Core.isSessionInProgress() || Core.isLoginInProgress()) {
            Core.logout();
            idle();
        }
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        StandInServer.reset();
        IM.registerOpenChat(null);
        ReflectionHelpers.setStaticField(Core.class, "proximityLockCounter", 0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (delayed tasks). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (other threads may be working). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException err) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }

    /** Logs in as a user would have it done by auto-login setup: through Core, then waits. */
    public static void login(String user, String password) {
        Core.login("example.test", false, user, password);
        idleUntil(() -> Core.isSessionInProgress());
    }

    /** Fills the login screen and presses its button. */
    public static void press(LoginActivity login, String server, String user, String password) {
        type(login, R.id.login_server, server);
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in as alice from the login screen and opens the main screen. */
    public static ActivityController<MainActivity> logInToMain() throws Exception {
        press(open(LoginActivity.class, null), "example.test", "alice", "secret");
        StandInServer.awaitLogin();
        idleUntil(() -> !Core.isLoginInProgress());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** The user selects a tab; its screen is built from the tab's intent (Robolectric hosts no tab content). */
    public static Activity openTab(MainActivity main, String tag) throws Exception {
        main.getTabHost().setCurrentTabByTag(tag);
        Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        return open(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
    }

    /** The screen built, set up and idled from the intent, which must name that screen if it names one. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return opened;
    }

    /** The activity started last by any screen or service (Robolectric keeps one record for all). */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The message of the alert dialog showing last, or null. */
    public static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return (alert == null || !alert.isShowing()) ? null : shadowOf(alert).getMessage().toString();
    }

    /** The user picks that item of the context menu of the list row at that position. */
    public static void contextItem(Activity screen, int id, final int position) {
        screen.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
    }

    /** The texts of the notifications shown. */
    public static List<String> notifications() {
        List<String> texts = new ArrayList<String>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The last request of that tag the server stand-in received. */
    public static Element last(String tag) {
        List<Element> all = StandInServer.received(tag);
        return all.get(all.size() - 1);
    }
}
