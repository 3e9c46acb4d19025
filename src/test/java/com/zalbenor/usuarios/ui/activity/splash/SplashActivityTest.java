/*
 * Launch job: each route out of the splash, run from the manifest's launcher against the backend
 * stand-in.
 */
package com.zalbenor.usuarios.ui.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.data.SharedHelper;
import com.zalbenor.usuarios.ui.activity.OnBoardActivity;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts from the manifest's launcher intent and follows the splash's first route
 * against a fresh BackendServer.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Confirms the launcher is SplashActivity, then advances the main looper clock by 2200 ms so
     * the splash's timed work can run.
     */
    private SplashActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        return splash;
    }

    private String next(SplashActivity splash) throws InterruptedException {
        // Routes that wait on a reply from an io thread need waitFor, up to 10 s, before the
        // started intent is popped.
        TestBackend.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserGoesToOnboarding() throws Exception {
        SplashActivity splash = launch();
        assertEquals("Versão 1", ((TextView) splash.findViewById(R.id.note)).getText().toString());
        // With no stored session the splash goes to sign-in.
        assertEquals(OnBoardActivity.class.getName(), next(splash));
    }

    @Test
    public void signedInUserGetsProfileSavedAndHome() throws Exception {
        // Signing in first stores a token and logged_in; the profile reply then fills user_id,
        // currency and measurementType, as checked below.
        TestBackend.signIn();
        SplashActivity splash = launch();
        assertEquals(MainActivity.class.getName(), next(splash));
        assertEquals("1", SharedHelper.getKey(context, "user_id"));
        assertEquals("R$", SharedHelper.getKey(context, "currency"));
        assertEquals("km", SharedHelper.getKey(context, "measurementType"));
        assertTrue(SharedHelper.getBoolKey(context, "logged_in", false));
    }

    @Test
    public void profileErrorWithStoredTokenStillGoesHome() throws Exception {
        SharedHelper.putKey(context, "logged_in", true);
        // The profile call fails with this token, yet because a token is stored the route is still
        // home.
        SharedHelper.putKey(context, "access_token", "expirado");
        assertEquals(MainActivity.class.getName(), next(launch()));
    }

    @Test
    public void profileErrorWithoutTokenResetsSessionAndGoesToOnboarding() throws Exception {
        SharedHelper.putKey(context, "logged_in", true);
        // logged_in is set but no token is stored: the profile error sends the user to sign-in.
        assertEquals(OnBoardActivity.class.getName(), next(launch()));
        // The default passed here is true, so this only passes if false was actually written to
        // the store.
        assertFalse(SharedHelper.getBoolKey(context, "logged_in", true));
    }

    @Test
    public void noProfileReplyWithinTimeoutGoesHome() throws Exception {
        TestBackend.signIn();
        // A loopback socket on a free port (0) with a backlog of 5 that never replies, so the
        // profile request waits with no answer; try-with-resources closes it.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Overrides the URL set in setUp only after signIn has already used the real server.
            System.setProperty("api.base.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            SplashActivity splash = launch();
            assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
            // Another 8000 ms of looper time, 10200 ms in total, lets the splash's wait run out,
            // and the route taken is home.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void releaseBuildWarnsWhenDriverAppIsInstalled() throws Exception {
        PackageInfo driver = new PackageInfo();
        driver.packageName = "com.zalbenor.conductor";
        // Registering a PackageInfo under the driver app's package makes the package manager
        // report it as installed.
        shadowOf(context.getPackageManager()).installPackage(driver);
        SplashActivity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The warning cannot be dismissed, and no screen starts until its positive button is
        // pressed; with no session that leads to sign-in.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(OnBoardActivity.class.getName(), next(splash));
    }
}
