/*
 * Chat job: the chat of an accepted request against the backend stand-in, the provider writing
 * through its control: it loads, sends, polls only while shown and closes when the service ends.
 */
package com.zalbenor.usuarios.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.stubs.backend.ProviderControl;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.data.network.AssistClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AssistChatActivityTest {

    private BackendServer server;
    /**
     * Set by the test before bubbles, send or shown is called, since each of them reads views from
     * it.
     */
    private AssistChatActivity activity;

    @Before
    public void setUp() throws Exception {
        // The trampoline scheduler runs IO work on the calling thread, so network calls finish
        // before the next statement runs; tearDown undoes this with RxJavaPlugins.reset.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        server = TestBackend.start();
        TestBackend.signIn();
        JsonObject car = new JsonObject();
        car.addProperty("brand", "Fiat");
        car.addProperty("model", "Uno");
        // blockingFirst waits for the reply, so the account has a vehicle before the test creates
        // its request.
        AssistClient.get().createVehicle(car).blockingFirst();
    }

    @After
    public void tearDown() {
        server.stop();
        // Restores the default Rx schedulers so later tests do not inherit the synchronous IO
        // scheduler.
        RxJavaPlugins.reset();
    }

    /**
     * Moves the main looper's clock forward, running delayed posts that fall due within that time,
     * such as the next poll.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Bubble texts, the other side's as "<text", mine as ">text". */
    private String bubbles() {
        // Reads the message bubbles in display order; a bubble with END gravity counts as mine and
        // any other gravity counts as the other side's.
        LinearLayout list = activity.findViewById(R.id.llMessages);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView bubble = (TextView) list.getChildAt(i);
            int gravity = ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity;
            // Each bubble ends with ';', so two messages read as "<Olá;>Oi;".
            sb.append(gravity == Gravity.END ? ">" : "<").append(bubble.getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Types the text, presses send, then idles the main looper so the posted UI update runs before
     * the test asserts.
     */
    private void send(String text) {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
        activity.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chatLoadsSendsPollsWhileShownAndCloses() {
        // The provider control lets the test act as the provider on the same backend: accept, say,
        // advance and finish.
        ProviderControl provider = server.provider();
        String code = AssistTrackingActivityTest.create(AssistTrackingActivityTest.TOW, "CASH");
        AssistTrackingActivityTest.choose(code);
        // accept returns the service PIN, which verifyPin needs later to close the service.
        String pin = provider.accept(code);
        // A message sent before the screen opens must appear on the first load.
        provider.say(code, "Olá, estou a caminho.");
        ActivityController<AssistChatActivity> controller = Robolectric.buildActivity(AssistChatActivity.class,
                AssistChatActivity.intent(RuntimeEnvironment.getApplication(), code)).setup();
        activity = controller.get();
        // Only the provider's message is shown, on the other side.
        assertEquals("<Olá, estou a caminho.;", bubbles());
        assertTrue(shown(R.id.composer));
        assertFalse(shown(R.id.tvClosed));

        // A whitespace-only text is not sent, so the bubbles stay as they were.
        send("   ");
        assertEquals("<Olá, estou a caminho.;", bubbles());
        send("Estou ao lado do posto.");
        assertEquals("<Olá, estou a caminho.;>Estou ao lado do posto.;", bubbles());
        // The input is cleared after a successful send.
        assertEquals("", ((EditText) activity.findViewById(R.id.etMessage)).getText().toString());

        provider.say(code, "Chego em 5 min.");
        // Idling 4 seconds is enough for a poll to fetch the provider's new message while the
        // screen is shown.
        idleFor(4);
        assertEquals("<Olá, estou a caminho.;>Estou ao lado do posto.;<Chego em 5 min.;", bubbles());

        // Paused again while the resume's load is still in flight: its reply schedules no poll.
        controller.pause().resume().pause();
        // This message arrives while the screen is paused; 12 idle seconds without it appearing
        // show that no poll runs while paused.
        provider.say(code, "Cheguei.");
        idleFor(12);
        assertTrue(bubbles().endsWith("<Chego em 5 min.;"));
        // Resuming loads at once, so a plain idle, without moving the clock, is enough to show the
        // missed message.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bubbles().endsWith("<Chego em 5 min.;<Cheguei.;"));

        // Two advances, the PIN check and finish take the service to its end, which the next poll
        // reports.
        provider.advance(code);
        provider.advance(code);
        provider.verifyPin(code, pin);
        provider.finish(code);
        idleFor(4);
        // Once the service has ended, the composer is hidden and the closed notice is shown.
        assertFalse(shown(R.id.composer));
        assertTrue(shown(R.id.tvClosed));
        // Closing keeps the four messages already shown: two from the provider before the pause,
        // mine, and the one fetched on resume.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.llMessages)).getChildCount());
    }
}
