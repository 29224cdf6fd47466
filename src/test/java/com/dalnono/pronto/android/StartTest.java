/*
 * Checks the start of the app under Robolectric. The launcher intent opens the splash screen,
 * which shows the version, carries an animation, and finishes after starting the login screen.
 * That login screen is then built twice from the same intent, first with empty fields and then
 * filled from login data stored through AppSettings.
 */
package com.dalnono.pronto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;

import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.view.LoginActivity;
import com.dalnono.pronto.android.view.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the app: the launcher intent, the splash screen, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Each test gets a fresh Core with bindService wired to it.
        TestHost.startCore();
    }

    @After
    public void tearDown() {
        // Core keeps its state in statics, so it is torn down after each test to keep the tests
        // independent.
        TestHost.stopCore();
    }

    @Test
    public void launcherOpensSplashThenLoginFilledFromSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher entry, so this also checks that the
        // splash screen is the one launched.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        assertEquals("1.0 (1)", TestHost.text(splash, R.id.version_number));
        assertTrue(splash.findViewById(R.id.splash_animation).getBackground() instanceof AnimationDrawable);
        // Reading the next started activity consumes it, so later checks see only newer starts.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());

        // open also asserts that the intent names LoginActivity.
        LoginActivity login = TestHost.open(LoginActivity.class, next);
        System.out.println("Screen: " + login.getClass().getSimpleName());
        assertEquals("", TestHost.text(login, R.id.login_username));
        assertEquals("", TestHost.text(login, R.id.login_server));

        // The login data is stored after the first screen was built. Only the second screen, built
        // anew from the same intent, can show these values.
        AppSettings.setLoginData("example.test", false, "alice", "secret");
        login = TestHost.open(LoginActivity.class, next);
        assertEquals("alice", TestHost.text(login, R.id.login_username));
        assertEquals("secret", TestHost.text(login, R.id.login_password));
        assertEquals("example.test", TestHost.text(login, R.id.login_server));
    }
}
