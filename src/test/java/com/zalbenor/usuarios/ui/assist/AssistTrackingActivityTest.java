/*
 * Tracking job: a request created through the app's API followed on the tracking screen against
 * the backend stand-in, the provider's side driven through its control; then the screen's rules.
 * Network calls run on the calling thread, so each poll completes within the looper's idle.
 */
package com.zalbenor.usuarios.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.stubs.backend.ProviderControl;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.data.SharedHelper;
import com.zalbenor.usuarios.data.network.AssistApi;
import com.zalbenor.usuarios.data.network.AssistClient;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so the activity, main looper, dialogs, toasts and clipboard are
 * simulated in the JVM; setUp starts a new backend and signs in before every test, and tearDown
 * stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistTrackingActivityTest {

    /**
     * Category ids sent as category_id by create; the payment rows use both so that one mode can
     * succeed for one service and fail for the other, as with the wallet.
     */
    static final int TOW = 1, BATTERY = 2;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started anew in each setUp and stopped in tearDown, so requests made in one test never
     * appear in another.
     */
    private BackendServer server;
    /**
     * Drives the provider's side of a request on the backend (accept, advance, move, PIN, quote,
     * finish); the screen only sees those changes at its next poll.
     */
    private ProviderControl provider;
    private AssistApi api;
    /**
     * Kept so a test can put the valid access token back after storing a bad one to make polls
     * fail.
     */
    private String token;
    /**
     * Set by open or by a test's own controller; text, shown, click and phase all read from it, so
     * they can only run after that.
     */
    private AssistTrackingActivity activity;

    @Before
    public void setUp() throws Exception {
        // The trampoline scheduler runs the app's io work on the calling thread, so a poll's
        // request and reply finish within the looper task that started it; without it the views
        // could still be stale when the asserts run.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        server = TestBackend.start();
        // Signing in comes before any API call; the tests that overwrite the stored access_token
        // show that the app's calls carry it.
        token = TestBackend.signIn();
        provider = server.provider();
        api = AssistClient.get();
        JsonObject car = new JsonObject();
        car.addProperty("brand", "Fiat");
        car.addProperty("model", "Uno");
        // Every request that create makes refers to vehicle_id 1, and the details card is expected
        // to show this brand and model, so the vehicle has to exist first.
        api.createVehicle(car).blockingFirst();
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    /** A request made through the app's API: the car on Av. Paulista; a tow goes to Vila Mariana. */
    static String create(int category, String mode) {
        // The coordinates are fixed on every request, so the ETAs, the stale-location detail and
        // the map framing asserted below are repeatable.
        JsonObject body = new JsonObject();
        body.addProperty("category_id", category);
        body.addProperty("vehicle_id", 1);
        body.addProperty("origin_latitude", -23.5614);
        body.addProperty("origin_longitude", -46.6559);
        body.addProperty("origin_address", "Av. Paulista, 1578");
        body.addProperty("destination_latitude", -23.5874);
        body.addProperty("destination_longitude", -46.6376);
        body.addProperty("destination_address", "Rua Vergueiro, 3185");
        body.addProperty("payment_mode", mode);
        // A new random UUID goes in as the first argument on every call; blockingFirst waits for
        // the reply and only its "code" is kept, the value every other call takes.
        return Json.str(AssistClient.get().createRequest(UUID.randomUUID().toString(), body).blockingFirst(), "code");
    }

    /** The customer picks the nearest provider through the app's API. */
    static void choose(String code) {
        JsonObject body = new JsonObject();
        // Asks for the providers sorted by "distance" and takes the first entry's provider_id,
        // which picks the nearest one; get(0) throws if the list is empty.
        body.add("provider_id", Json.arr(AssistClient.get().providers(code, "distance").blockingFirst(), "data")
                .get(0).getAsJsonObject().get("provider_id"));
        AssistClient.get().choose(code, body).blockingFirst();
    }

    /** Chosen, accepted, on the spot with the PIN checked, finished. */
    private void complete(String code) {
        choose(code);
        // The PIN handed back on acceptance is the one verifyPin has to receive later.
        String pin = provider.accept(code);
        // Two advances move the request from confirmed to en route and then to on site, the state
        // in which the PIN is checked, as the status table below shows.
        provider.advance(code);
        provider.advance(code);
        provider.verifyPin(code, pin);
        provider.finish(code);
    }

    private void open(String code) {
        // setup() takes the activity through creation to resumed and visible; the idle that
        // follows runs what the resume queued, including its first poll, so the views match the
        // backend on return.
        activity = Robolectric.buildActivity(AssistTrackingActivity.class,
                AssistTrackingActivity.intent(context, code)).setup().get();
        idle();
    }

    private static void idle() {
        // Runs only the tasks that are due now; delayed ones such as the next poll stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the next poll (5 s) run. */
    private static void poll() {
        // Moves the looper clock 5 s ahead and runs every task due by then, so one scheduled poll
        // fires; the retry after a failure waits 10 s and needs two of these, as the banner test
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private String text(int id) {
        // The cast needs a TextView or a subclass, which Buttons are, so button labels such as
        // btnChat and btnPay can be read here too.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both read as hidden, and a parent's visibility
        // is ignored.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The idle lets the click's API call and any dialog or toast it brings up finish before
        // the test checks.
        idle();
    }

    private static Dialog dialog() {
        // The latest dialog shown in this test; press, dialogTexts and the rating steps all act on
        // it.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** Every text shown under a view, joined by "|". */
    private static String texts(View v) {
        // A TextView returns its own text without being walked into, so button labels count as
        // texts.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (!(v instanceof ViewGroup)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // Empty texts are dropped so blank views add no separators: children "A", "" and "B"
            // give "A|B".
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
        }
        return sb.toString();
    }

    private static String dialogTexts() {
        // Walking the decor view picks up the title, message, custom views and buttons alike, e.g.
        // the insufficient-balance message followed by "|OK".
        return texts(dialog().getWindow().getDecorView());
    }

    private static long reminders() {
        // Counts every dialog shown so far in the test, dismissed ones included, whose texts
        // contain the payment reminder; tests compare against an earlier count to see how many new
        // reminders appeared.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> texts(d.getWindow().getDecorView()).contains("Conclua o pagamento")).count();
    }

    @Test
    public void requestIsFollowedFromProviderChoiceToRatingAndHome() {
        String code = create(TOW, "PIX");
        open(code);
        assertEquals(code, text(R.id.tvCode));
        assertEquals("Escolha o prestador", text(R.id.tvStatus));
        LinearLayout list = activity.findViewById(R.id.llProviders);
        // Each row's first child holds the provider's details and its second is the button that
        // chooses that provider.
        assertEquals(2, list.getChildCount());
        assertEquals("Carlos Mendes\n★ 4.8 · 312 atendimentos\n0.1 km · ~1 min\nGuincho plataforma VW Delivery 11.180",
                texts(((ViewGroup) list.getChildAt(0)).getChildAt(0)));
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        idle();
        assertEquals("Pedido enviado ao prestador.", ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.tvSearching).startsWith("Aguardando Carlos Mendes aceitar ("));
        // Choosing empties the provider list and the waiting text names the chosen provider.
        assertEquals(0, list.getChildCount());

        String pin = provider.accept(code);
        // This single chat message is why the chat button reads "Chat (1)" further down.
        provider.say(code, "Estou saindo agora.");
        poll();
        assertEquals("Prestador confirmado", text(R.id.tvStatus));
        assertEquals(pin, text(R.id.tvPin));
        assertEquals("Carlos Mendes", text(R.id.tvProviderName));
        assertEquals("★ 4.8  ·  Guincho plataforma VW Delivery 11.180  ·  GUI1A23", text(R.id.tvProviderInfo));
        click(R.id.btnProviderDetails);
        assertEquals("Carlos Mendes|★ 4.8|Veículo|Guincho plataforma VW Delivery 11.180|Placa|GUI1A23"
                + "|Capacidade|até 3500 kg  ·  até 6.5 m", dialogTexts());
        click(R.id.btnCall);
        // The call button opens the dialer with ACTION_DIAL rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Chat (1)", text(R.id.btnChat));
        click(R.id.btnChat);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssistChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(code, chat.getStringExtra("code"));
        click(R.id.btnStatusSteps);
        // Steps already reached show a time as dd/MM HH:mm and the rest show "—"; the regex checks
        // the layout without depending on the clock.
        assertTrue(dialogTexts(), dialogTexts().matches("Etapas do pedido\\|Prestador confirmado"
                + "\\|Solicitação enviada\\|\\d\\d/\\d\\d \\d\\d:\\d\\d\\|Prestador aceitou\\|\\d\\d/\\d\\d \\d\\d:\\d\\d"
                + "\\|Prestador chegou ao local\\|—\\|Serviço iniciado\\|—\\|Serviço concluído\\|—"));
        click(R.id.btnToggleDetails);
        assertTrue(shown(R.id.cardDetails));
        assertTrue(text(R.id.tvDetails).startsWith("Serviço: Guincho\nVeículo: Fiat Uno\nLocal: Av. Paulista, 1578"
                + "\nDestino: Rua Vergueiro, 3185\nValor: R$ "));

        provider.advance(code);
        provider.advance(code);
        provider.verifyPin(code, pin);
        // After the PIN check this advance brings the request to the evaluating state, where a
        // quote can be made.
        provider.advance(code);
        // The quote adds one item of 4000 cents, which the quote card shows as R$ 40,00.
        provider.quote(code, "Roda travada", Map.of("Patins", 4000L));
        poll();
        assertEquals("Avaliando o veículo", text(R.id.tvStatus));
        // The current amount comes from the backend rather than being written here; if it were
        // 100000 cents the card would read from R$ 1.000,00 to R$ 1.040,00.
        long cents = Json.num(Json.obj(api.request(code).blockingFirst(), "amounts"), "current_cents", 0);
        assertEquals("Roda travada\n• Patins: R$ 40,00\n\nDe " + Json.money(cents) + " para " + Json.money(cents + 4000),
                text(R.id.tvQuote));
        click(R.id.btnApprove);
        assertEquals("Orçamento aprovado.", ShadowToast.getTextOfLatestToast());
        // Approving hides the quote card.
        assertFalse(shown(R.id.cardQuote));

        provider.finish(code);
        poll();
        // Finishing with PIX unpaid brings up exactly one payment reminder at the next poll.
        assertEquals(1, reminders());
        // The reminder's positive button copies the PIX code, the same text shown on the payment
        // card.
        press(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.tvPixCode), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Código PIX copiado. Cole no app do seu banco.", ShadowToast.getTextOfLatestToast());
        // The latest dialog is now the test-payment offer; confirming it hides the payment card
        // and shows the rate button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pagamento de teste confirmado.", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.cardPayment));
        assertTrue(shown(R.id.btnRate));

        ((RatingBar) dialog().findViewById(R.id.rating)).setRating(5);
        dialog().findViewById(R.id.submit).performClick();
        idle();
        assertEquals("Obrigado pela avaliação!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Lit phase icons as capitals, lit connectors as "="; otherwise the progress bar, or "none". */
    private String phase() {
        // Before a provider is confirmed the screen shows a progress bar, read as "bar
        // progress/max", e.g. "bar 1/10".
        if (shown(R.id.pbSteps)) {
            ProgressBar bar = activity.findViewById(R.id.pbSteps);
            return "bar " + bar.getProgress() + "/" + bar.getMax();
        }
        if (!shown(R.id.btnStatusSteps)) return "none";
        // Capital letter for a lit icon, lowercase for an unlit one, "=" for a lit connector and
        // "." for an unlit one: "A=S.f" means arrived and service lit, the first connector lit,
        // finished not yet.
        return icon(R.id.stepArrivedImg, R.drawable.ic_arrived_select, "A") + line(R.id.stepArrivedLine)
                + icon(R.id.stepServiceImg, R.drawable.ic_pickup_select, "S") + line(R.id.stepServiceLine)
                + icon(R.id.stepFinishedImg, R.drawable.ic_finished_select, "F");
    }

    private String icon(int id, int lit, String letter) {
        ImageView image = activity.findViewById(id);
        // Compares the resource the drawable was created from with the lit variant passed in.
        return shadowOf(image.getDrawable()).getCreatedFromResId() == lit ? letter : letter.toLowerCase();
    }

    private String line(int id) {
        // The cast needs the connector's background to be a plain ColorDrawable.
        int color = ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
        // A connector counts as lit only when its color equals ds_primary.
        return color == ContextCompat.getColor(context, R.color.ds_primary) ? "=" : ".";
    }

    @Test
    public void eachStatusShowsItsTextDetailPhaseAndPin() {
        String code = create(TOW, "CASH");
        open(code);
        // One-element array so the lambdas below can store the PIN that a later row checks.
        String[] pin = new String[1];
        // Each row is the provider's step (null for the first), then the expected status, detail,
        // phase() result and whether the PIN card shows.
        Object[][] rows = {
                // provider's step, status, detail, phase strip or progress bar, PIN card
                {null, "Escolha o prestador", "Seu pedido só é enviado depois que você tocar em Escolher.",
                        "bar 1/10", false},
                {(Runnable) () -> choose(code), "Procurando prestador",
                        "Estamos encontrando o prestador mais adequado perto de você.", "bar 1/10", false},
                {(Runnable) () -> pin[0] = provider.accept(code), "Prestador confirmado",
                        "Chegada estimada em ~1 min", "a.s.f", true},
                {(Runnable) () -> {
                    provider.advance(code);
                    // The far position makes the ETA ~18 min and adds the stale-location line to
                    // the detail.
                    provider.move(code, -23.50, -46.60, 300);
                }, "Prestador a caminho", "Chegada estimada em ~18 min\nLocalização do prestador desatualizada.",
                        "a.s.f", true},
                {(Runnable) () -> provider.advance(code), "Prestador no local", "", "A.s.f", true},
                {(Runnable) () -> {
                    // The PIN is checked before the advance off the spot; from here on the PIN
                    // card is hidden.
                    provider.verifyPin(code, pin[0]);
                    provider.advance(code);
                }, "Avaliando o veículo", "", "A=S.f", false},
                {(Runnable) () -> {
                    // Two advances, so the status in between is never asserted.
                    provider.advance(code);
                    provider.advance(code);
                }, "A caminho do destino", "Chegada estimada em ~7 min", "A=S.f", false},
                {(Runnable) () -> provider.advance(code), "No destino", "", "A=S=F", false},
                {(Runnable) () -> provider.finish(code), "Serviço concluído", "Serviço concluído.", "A=S=F", false},
        };
        for (Object[] row : rows) {
            // The step changes only the backend; the screen catches up at a poll.
            if (row[0] != null) ((Runnable) row[0]).run();
            // A status that drops the ETA shows the last one until the following poll.
            for (int i = 0; i < 2 && !(text(R.id.tvStatus).equals(row[1]) && text(R.id.tvStatusDetail).equals(row[2])); i++) {
                poll();
            }
            assertEquals(row[1], text(R.id.tvStatus));
            // The status is the assert message, so a failure names its row.
            assertEquals(row[1] + "", row[2], text(R.id.tvStatusDetail));
            assertEquals(row[1] + "", row[3], phase());
            // The step label is only checked while the phase strip's button is shown.
            if (shown(R.id.btnStatusSteps)) assertEquals(row[1] + " · ver etapas", text(R.id.tvStepLabel));
            assertEquals(row[1] + "", row[4], shown(R.id.cardPin));
        }
        // The PIN text stays in place after its card is hidden.
        assertEquals(pin[0], text(R.id.tvPin));
    }

    @Test
    public void paymentCardFollowsTheModeWithOneReminder() {
        // Each row is the category, the payment mode, the expected pay button label (null means no
        // payment card) and what paying is expected to give.
        Object[][] rows = {
                // service, mode, button, what paying gives
                {TOW, "CARD", "Pagar com cartão", "link"},
                {BATTERY, "CARD", "Pagar com cartão", "Cobrança de teste criada (sem link de pagamento)."},
                {BATTERY, "WALLET", "Pagar com saldo da carteira", "Pagamento realizado."},
                {TOW, "WALLET", "Pagar com saldo da carteira", "Saldo insuficiente na carteira."},
                {BATTERY, "CASH", null, null},
        };
        for (Object[] row : rows) {
            String code = create((int) row[0], (String) row[1]);
            // The request is finished before the screen opens, so the payment card and reminder
            // come up on the first poll.
            complete(code);
            // Dialogs build up across rows, so each row compares against its own starting count.
            long before = reminders();
            open(code);
            // Cash needs no card and no reminder.
            if (row[2] == null) {
                assertFalse(shown(R.id.cardPayment));
                assertEquals(before, reminders());
                continue;
            }
            assertTrue(text(R.id.tvPayment).matches("Total: R\\$ [\\d.]+,\\d\\d\\nForma: "
                    + ("CARD".equals(row[1]) ? "Cartão" : "Saldo da carteira")));
            assertEquals(row[2], text(R.id.btnPay));
            assertEquals(before + 1, reminders());
            // The reminder's positive button carries the same label as the card's pay button.
            assertEquals(row[2], ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            press(DialogInterface.BUTTON_POSITIVE);
            // A card payment for a tow opens a browser on a checkout address ending in the request
            // code.
            if ("link".equals(row[3])) {
                Intent checkout = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, checkout.getAction());
                assertEquals("https://pagamento.zalbenor.example/checkout/" + code, checkout.getDataString());
            } else if ("WALLET".equals(row[1]) && row[0].equals(TOW)) {
                assertEquals(row[3] + "|OK", dialogTexts());
            } else {
                assertEquals(row[3], ShadowToast.getTextOfLatestToast());
            }
            // Card charges are test charges: their confirmation is offered; the wallet pays at once.
            assertEquals(!"WALLET".equals(row[1]), dialogTexts().startsWith("Ambiente de teste"));
            // The payment card stays unless the wallet payment went through.
            assertEquals(!row[3].equals("Pagamento realizado."), shown(R.id.cardPayment));
            poll();
            // A further poll brings no second reminder.
            assertEquals(before + 1, reminders());
        }
    }

    @Test
    public void ratingIsOfferedOnlyWithNoPaymentPendingAndA409GoesHome() {
        String code = create(BATTERY, "PIX");
        complete(code);
        open(code);
        // Rating is held back while the PIX payment is pending; the negative button dismisses the
        // reminder.
        assertFalse(shown(R.id.btnRate));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Paid, then rated, elsewhere while the sheet is open here.
        api.payPix(code).blockingFirst();
        // Payment is made and confirmed outside the screen, so only the next poll shows the rate
        // button and opens the rating dialog.
        api.confirmTestPayment(code).blockingFirst();
        poll();
        assertTrue(shown(R.id.btnRate));
        assertTrue(dialogTexts().startsWith("Como foi o atendimento de "));
        JsonObject stars = new JsonObject();
        stars.addProperty("rating", 4);
        // Rating through the API first means the screen's own submit is refused; the screen then
        // closes the dialog, thanks no one, opens the main screen and finishes.
        api.rate(code, stars).blockingFirst();
        dialog().findViewById(R.id.submit).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertNotEquals("Obrigado pela avaliação!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelSendsTheReasonOnlyWhenOneIsTyped() {
        // The second reason is only spaces and must count as no reason.
        for (String reason : new String[]{"Consegui resolver sozinho", "  "}) {
            String code = create(BATTERY, "CASH");
            open(code);
            click(R.id.btnCancel);
            // The focused view in the cancel dialog is the reason field.
            View field = dialog().getWindow().getDecorView().findFocus();
            ((EditText) field).setText(reason);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Solicitação cancelada.", ShadowToast.getTextOfLatestToast());
            assertEquals("Cancelado", text(R.id.tvStatus));
            // A blank reason leaves the detail empty; otherwise it reads "Motivo: " plus the
            // reason.
            assertEquals(reason.isBlank() ? "" : "Motivo: " + reason, text(R.id.tvStatusDetail));
            assertFalse(shown(R.id.btnCancel));
            assertFalse(shown(R.id.cardSearching));
        }
    }

    /** A common phone's screen: on the default small one the overlay leaves no room to frame the map. */
    @Test
    @Config(qualifiers = "w411dp-h914dp")
    public void routeIsRedrawnOnlyWhenItChanges() {
        String code = create(TOW, "PIX");
        choose(code);
        // Accepted before the screen opens, so the provider marker and route exist from the first
        // poll.
        provider.accept(code);
        open(code);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        poll(); // the first poll comes before the layout; the camera is framed on the next one
        // Markers come in the order origin, destination, provider, so index 2 is the provider.
        List<Marker> markers = map[0].getMarkers();
        assertEquals(List.of("Local do atendimento", "Destino", "Prestador"),
                markers.stream().map(Marker::getTitle).collect(Collectors.toList()));
        // The top map padding equals the overlay's height so the framed points are not hidden
        // behind it.
        assertEquals(activity.findViewById(R.id.mapOverlay).getHeight(), map[0].getPadding()[1]);
        LatLng target = map[0].getCameraPosition().target;
        assertEquals((-23.561 - 23.5874) / 2, target.latitude, 1e-9);
        assertEquals((-46.6559 - 46.6376) / 2, target.longitude, 1e-9);
        Polyline route = map[0].getPolylines().get(0);
        // Exactly one route line is drawn.
        assertEquals(1, map[0].getPolylines().size());

        poll();
        // With nothing changed the same Polyline object stays and the markers are reused, not
        // redrawn.
        assertSame(route, map[0].getPolylines().get(0));
        assertEquals(markers, map[0].getMarkers());

        // Moving the provider changes the route, which is replaced by a new line starting at the
        // new position; the provider marker is moved in place.
        provider.move(code, -23.55, -46.64, 0);
        poll();
        assertEquals(1, map[0].getPolylines().size());
        Polyline moved = map[0].getPolylines().get(0);
        assertNotSame(route, moved);
        assertEquals(-23.55, moved.getPoints().get(0).latitude, 1e-5);
        assertEquals(markers, map[0].getMarkers());
        assertEquals(-46.64, markers.get(2).getPosition().longitude, 1e-9);

        // Two advances bring the provider on site, where the route is removed and the provider
        // marker sits at the service location.
        provider.advance(code);
        provider.advance(code);
        poll();
        assertEquals("Prestador no local", text(R.id.tvStatus));
        assertTrue(map[0].getPolylines().isEmpty());
        assertEquals(-46.6559, markers.get(2).getPosition().longitude, 1e-9);
    }

    @Test
    public void pollingStopsAtATerminalStatus() {
        String code = create(TOW, "PIX");
        open(code);
        choose(code);
        provider.decline(code);
        choose(code);
        provider.decline(code);
        // Two declines, each after a new choice, end in the terminal no-provider status; one poll
        // shows it.
        poll();
        assertEquals("Sem prestador disponível", text(R.id.tvStatus));
        assertEquals("Nenhum prestador disponível agora. A central foi avisada; tente novamente em alguns minutos.",
                text(R.id.tvStatusDetail));
        // A poll would now fail and show the banner.
        SharedHelper.putKey(context, "access_token", "expirado");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(shown(R.id.tvError));
    }

    @Test
    public void aReplyAfterPauseSchedulesNoPollAndResumeRestartsIt() {
        String code = create(BATTERY, "CASH");
        ActivityController<AssistTrackingActivity> controller = Robolectric.buildActivity(
                AssistTrackingActivity.class, AssistTrackingActivity.intent(context, code)).setup();
        activity = controller.get();
        // Paused again while the resume's poll is still in flight; a later poll would now fail.
        controller.pause().resume().pause();
        SharedHelper.putKey(context, "access_token", "expirado");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(shown(R.id.tvError));
        // Resuming polls at once, without waiting, which now fails with the bad token and shows
        // the banner.
        controller.resume();
        idle();
        assertTrue(shown(R.id.tvError));
    }

    @Test
    public void failedPollShowsTheBannerKeepsTheScreenAndRetriesAfterTenSeconds() {
        String code = create(BATTERY, "CASH");
        open(code);
        SharedHelper.putKey(context, "access_token", "expirado");
        poll();
        assertTrue(shown(R.id.tvError));
        // The banner shows the failure message plus a retry note, and the last status stays on
        // screen.
        assertEquals("Sessão inválida. Entre novamente. Tentando de novo…", text(R.id.tvError));
        assertEquals("Escolha o prestador", text(R.id.tvStatus));
        SharedHelper.putKey(context, "access_token", token);
        // The retry is 10 s after the failure, so after only 5 s the banner is still shown even
        // with the token restored.
        poll();
        assertTrue(shown(R.id.tvError));
        // The retry at 10 s succeeds and hides the banner.
        poll();
        assertFalse(shown(R.id.tvError));
    }

    private static Object call(String name, String arg) throws Exception {
        // Looks up a private method taking one String; invoking with a null receiver works only
        // because it is static.
        Method m = AssistTrackingActivity.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    @Test
    public void formatTimeAndImageUrl() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone makes the local times repeatable: 15:04 UTC shows as 12:04 at UTC-3; the
        // finally puts the old zone back for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            // Instants with Z or an explicit offset, with or without fractions, format as dd/MM
            // HH:mm; a time without an offset, a bare date, free text and null all give "—".
            String[][] times = {
                    {"2026-03-05T15:04:09Z", "05/03 12:04"},
                    {"2026-03-05T15:04:09.123456Z", "05/03 12:04"},
                    {"2026-03-05T15:04:09+00:00", "05/03 12:04"},
                    {"2026-03-05T12:04:09.5-03:00", "05/03 12:04"},
                    {"2026-03-05T15:04:09", "—"},
                    {"2026-03-05", "—"},
                    {"ontem às 15h, horário local", "—"},
                    {null, "—"},
            };
            for (String[] t : times) assertEquals(t[0], t[1], call("formatTime", t[0]));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A relative path gets the storage base prefixed; absolute http and https addresses are
        // returned unchanged; an empty string or null gives null.
        assertEquals("https://assist.example/storage/avatars/7.png", call("imageUrl", "avatars/7.png"));
        assertEquals("https://cdn.example/a.png", call("imageUrl", "https://cdn.example/a.png"));
        assertEquals("http://cdn.example/a.png", call("imageUrl", "http://cdn.example/a.png"));
        assertNull(call("imageUrl", ""));
        assertNull(call("imageUrl", null));
    }
}
