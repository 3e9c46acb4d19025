/*
 * Sign-in job: good credentials reach home with the token saved; a wrong password and an empty
 * field give their messages.
 */
package com.zalbenor.usuarios.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.data.SharedHelper;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the sign-in screen against BackendServer; each test starts its own server and screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardActivityTest {

    /**
     * The application context is the same one whose stored keys SharedHelper reads in the
     * assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private OnBoardActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // The screen is built after TestBackend.start has set api.base.url.
        activity = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills both fields and clicks sign in; setting the text alone sends nothing.
     */
    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void goodCredentialsSaveTheTokenAndOpenHome() throws Exception {
        signIn(BackendServer.EMAIL, BackendServer.PASSWORD);
        // The login reply comes back on an io thread, so waitFor keeps running the main looper,
        // for up to 10 s, until a started activity is recorded.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A saved token and logged_in = true together make up the stored session.
        assertFalse(SharedHelper.getKey(context, "access_token").isEmpty());
        assertTrue(SharedHelper.getBoolKey(context, "logged_in", false));
    }

    @Test
    public void wrongPasswordShowsTheBackendMessage() throws Exception {
        signIn(BackendServer.EMAIL, "errada");
        // The backend's error text reaches the toast unchanged.
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("E-mail ou senha incorretos.", ShadowToast.getTextOfLatestToast());
        // No screen was started, and logged_in still reads false with false as its default.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(SharedHelper.getBoolKey(context, "logged_in", false));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        // No waitFor here: both toasts appear at the click itself, before any request. The email
        // is checked first, so ("", "x") gives invalid_email and (valid email, "") gives
        // invalid_password.
        signIn("", "x");
        assertEquals(context.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        signIn(BackendServer.EMAIL, "");
        assertEquals(context.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
    }
}
