package com.dalnono.pronto.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dalnono.pronto.android.svc.Core;
import com.dalnono.ximss.StandInServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of BUILD.md: builds Core, hands its binder to bindService, idles the main looper,
 * and tears it all down between tests (Core keeps its state in statics).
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

    /** Logs out if needed, destroys Core and resets the server stand-in. */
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
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The activity that the given one started last, as Robolectric recorded it. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
