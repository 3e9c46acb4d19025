/*
 * Test support: starts the backend stand-in on this machine, points the app at it through the
 * api.base.url setting, signs the account in, and waits for replies that arrive on io threads.
 */
package com.zalbenor.usuarios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.usuarios.data.SharedHelper;
import com.zalbenor.usuarios.data.network.ApiClient;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start();
        System.setProperty("api.base.url", server.url());
        return server;
    }

    /** Signs the stand-in's account in and stores the session the way the sign-in screen does. */
    public static String signIn() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", BackendServer.EMAIL);
        params.put("password", BackendServer.PASSWORD);
        String token = ApiClient.get().login(params).blockingFirst().getAccessToken();
        SharedHelper.putKey(RuntimeEnvironment.getApplication(), "access_token", token);
        SharedHelper.putKey(RuntimeEnvironment.getApplication(), "logged_in", true);
        return token;
    }

    /** Runs the main looper until the condition holds (replies come from io threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
