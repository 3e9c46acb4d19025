/*
 * Every screen that the manifest declares opens and closes under Robolectric without an exception.
 */
package com.zalbenor.usuarios;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.zalbenor.stubs.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Smoke test over the package's declared activities rather than a fixed list, so a newly declared
 * screen is covered automatically.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityOpens() throws Exception {
        // The server starts and the account signs in first, so screens that fetch data when
        // created reach BackendServer with a stored session.
        BackendServer server = TestBackend.start();
        TestBackend.signIn();
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A floor of 13 keeps an empty or short activity list from letting the loop pass with
        // nothing checked.
        assertTrue(activities.length >= 13);
        for (ActivityInfo info : activities) {
            // Each activity starts with no extras and goes through the full lifecycle from create
            // to destroy; any exception along the way fails the test.
            Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(info.name))
                    .setup().pause().stop().destroy();
        }
        server.stop();
    }
}
