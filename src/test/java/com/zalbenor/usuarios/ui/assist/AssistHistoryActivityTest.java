/*
 * My assistance requests job, reached from home against the backend stand-in: two pages and a row
 * that opens its tracking; the error text that retries on tap and the empty text.
 */
package com.zalbenor.usuarios.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.data.network.AssistClient;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistHistoryActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // There is no sign-in here; each test signs in itself, so the error test can start with no
        // session.
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the screen the way a user does: it taps home's assist card and builds the activity
     * from the intent home started, so its extras are the ones home sets.
     */
    private AssistHistoryActivity openFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.cardAssist).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(AssistHistoryActivity.class, next).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void twoPagesLoadAndARowOpensItsTracking() throws Exception {
        TestBackend.signIn();
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("brand", "Fiat");
        vehicle.addProperty("model", "Uno");
        AssistClient.get().createVehicle(vehicle).blockingFirst();
        // Eleven requests are one more than the ten rows of the first page, so a second page
        // exists.
        for (int i = 1; i <= 11; i++) {
            JsonObject body = new JsonObject();
            body.addProperty("category_id", 2);
            body.addProperty("vehicle_id", 1);
            body.addProperty("origin_latitude", -23.55);
            body.addProperty("origin_longitude", -46.63);
            body.addProperty("origin_address", "Rua " + i);
            body.addProperty("payment_mode", "PIX");
            AssistClient.get().createRequest("chave-" + i, body).blockingFirst();
        }

        AssistHistoryActivity a = openFromHome();
        LinearLayout items = a.findViewById(R.id.llItems);
        View more = a.findViewById(R.id.btnMore);
        TestBackend.waitFor(() -> items.getChildCount() == 10);
        assertEquals(View.GONE, a.findViewById(R.id.tvState).getVisibility());
        // The newest request comes first: "Rua 11", code AS1011.
        View newest = items.getChildAt(0);
        assertEquals("Bateria (carga)", text(newest, R.id.tvService));
        assertEquals("Procurando prestador", text(newest, R.id.tvStatus));
        assertEquals("Rua 11", text(newest, R.id.tvAddress));
        // The date is formatted in UTC as dd/MM/yyyy to match the meta line, which joins code,
        // date and price with "  ·  ".
        String today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("AS1011  ·  " + today + "  ·  R$ 90,00", text(newest, R.id.tvMeta));
        assertEquals(View.VISIBLE, more.getVisibility());

        // Loading more brings the eleventh row; with nothing left, the button is hidden.
        more.performClick();
        TestBackend.waitFor(() -> items.getChildCount() == 11);
        assertEquals(View.GONE, more.getVisibility());
        // The last row is the oldest request, "Rua 1", whose code AS1001 is passed to tracking as
        // the "code" extra.
        items.getChildAt(10).performClick();
        Intent tracking = shadowOf(a).getNextStartedActivity();
        assertEquals(AssistTrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals("AS1001", tracking.getStringExtra("code"));
    }

    @Test
    public void errorTextRetriesOnTapAndEmptyListSaysSo() throws Exception {
        // Without a session, the first load fails with the invalid-session text.
        AssistHistoryActivity a = openFromHome();
        TextView state = a.findViewById(R.id.tvState);
        TestBackend.waitFor(() -> state.getText().toString().startsWith("Sessão inválida. Entre novamente."));
        // The error text is followed by a newline and the retry hint.
        assertEquals("Sessão inválida. Entre novamente.\n" + a.getString(R.string.assist_retry), state.getText().toString());

        // After signing in, tapping the state text retries; the account has no requests, so the
        // empty text shows and the more button stays hidden.
        TestBackend.signIn();
        state.performClick();
        TestBackend.waitFor(() -> state.getText().toString().equals(a.getString(R.string.assist_history_empty)));
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnMore).getVisibility());
    }
}
