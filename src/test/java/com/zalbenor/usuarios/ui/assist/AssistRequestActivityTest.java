/*
 * New assistance request job, reached from home against the backend stand-in, and the rules it
 * rests on: validation order, destination card, estimate invalidation, vehicle selection, payment
 * modes and typed destination search.
 */
package com.zalbenor.usuarios.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.usuarios.MvpApplication;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.data.network.AssistClient;
import com.zalbenor.usuarios.ui.activity.location_pick.LocationPickActivity;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssistRequestActivityTest {

    /** Categories of every destination mode, one of them with none; for the fixed backend. */
    private static final String CATEGORIES = "{\"data\":[{\"id\":1,\"name\":\"Guincho\",\"destination_mode\":\"REQUIRED\"},"
            + "{\"id\":2,\"name\":\"Bateria\",\"destination_mode\":\"NONE\"},"
            + "{\"id\":3,\"name\":\"Mecânico\",\"destination_mode\":\"OPTIONAL\"},{\"id\":4,\"name\":\"Chaveiro\"}]}";
    /**
     * With two vehicles nothing is selected automatically, which the missing-choice test relies
     * on.
     */
    private static final String TWO_VEHICLES = "{\"data\":[{\"id\":1,\"brand\":\"Fiat\",\"model\":\"Uno\"},"
            + "{\"id\":2,\"brand\":\"VW\",\"model\":\"Gol\"}]}";

    private BackendServer server;
    /**
     * Null unless useFixedBackend ran, which is why tearDown only shuts it down when it is set.
     */
    private MockWebServer fixed;
    /** Bodies of the estimates sent to the fixed backend. */
    private final List<String> estimates = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // RIDE_REQUEST is a static map, so it is cleared before each test to keep destination keys
        // from an earlier test out of the assertions.
        MvpApplication.RIDE_REQUEST.clear();
        server = TestBackend.start();
        TestBackend.signIn();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (fixed != null) fixed.shutdown();
    }

    /** A fixed backend for reply shapes that the stand-in never gives; it prices everything at R$ 10,00. */
    private void useFixedBackend(String reference) throws Exception {
        // Each call makes a new server; the tests call this at most once per test, before opening
        // screens that must reach it.
        fixed = new MockWebServer();
        fixed.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath();
                // Records each estimate body so the tests can check what was sent for pricing, or
                // that nothing was.
                if (path.endsWith("estimates")) estimates.add(r.getBody().readUtf8());
                // Routing goes by path suffix: categories, reference (the body passed in),
                // vehicles, and everything else gets estimate_cents 1000, which is R$ 10,00.
                return new MockResponse().setBody(path.endsWith("categories") ? CATEGORIES
                        : path.endsWith("reference") ? reference
                        : path.endsWith("vehicles") ? TWO_VEHICLES : "{\"estimate_cents\":1000}");
            }
        });
        // Port 0 lets the system pick a free port on the loopback address.
        fixed.start(InetAddress.getLoopbackAddress(), 0);
        // The screens opened after this call talk to the fixed server, as the payment-mode test
        // shows by opening the screen once before and once after.
        System.setProperty("api.base.url", fixed.url("/api/").toString());
    }

    /** Adds a vehicle through the API, as another session of the same user would. */
    private static void ownVehicle(String brand, String model) {
        JsonObject body = new JsonObject();
        body.addProperty("brand", brand);
        body.addProperty("model", model);
        // blockingFirst waits for the reply, so the vehicle exists before the screen loads its
        // list.
        AssistClient.get().createVehicle(body).blockingFirst();
    }

    /** Home's request button opens the screen; waits until the services and vehicles are shown. */
    private AssistRequestActivity openFromHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnAssist).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        AssistRequestActivity a = Robolectric.buildActivity(AssistRequestActivity.class, next).setup().get();
        RecyclerView grid = a.findViewById(R.id.rvCategories);
        RadioGroup vehicles = a.findViewById(R.id.rgVehicles);
        // Waits for both loads: the service grid, and either the vehicle buttons or the no-vehicle
        // text.
        TestBackend.waitFor(() -> grid.getChildCount() > 0 && (vehicles.getChildCount() > 0
                || a.findViewById(R.id.tvNoVehicle).getVisibility() == View.VISIBLE));
        return a;
    }

    /** The payment modes, once the reference data has arrived. */
    private static RadioGroup payments(Activity a) throws Exception {
        RadioGroup group = a.findViewById(R.id.rgPayment);
        // Payment modes come with the reference data, which arrives separately from services and
        // vehicles.
        TestBackend.waitFor(() -> group.getChildCount() > 0);
        return group;
    }

    /**
     * Matches a laid-out cell by its exact name and throws AssertionError when none matches.
     */
    private static void tapService(Activity a, String name) {
        RecyclerView grid = a.findViewById(R.id.rvCategories);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.tvName)).getText().toString())) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no service " + name);
    }

    /** Opens the picker from the given view, places the point on its map, types the address, confirms. */
    private static void pick(Activity a, int opener, double lat, double lng, String address) {
        a.findViewById(opener).performClick();
        // The picker is started for a result; the same intent also sits in the plain started
        // queue.
        Intent pickIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Taking it from the plain queue as well means later getNextStartedActivity calls, such as
        // the tracking check, do not see the picker.
        assertEquals(pickIntent, shadowOf(a).getNextStartedActivity());
        LocationPickActivity pick = Robolectric.buildActivity(LocationPickActivity.class, pickIntent).setup().get();
        // Idling attaches the map fragment before getMapAsync is called on it.
        shadowOf(Looper.getMainLooper()).idle();
        ((SupportMapFragment) pick.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16)));
        // Runs the map callback; the point the picker returns follows the camera, for example
        // -23.56 later shows as destination_latitude in an estimate.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) pick.findViewById(R.id.address)).setText(address);
        pick.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result carries no data intent, so the chosen point and address reach the request
        // screen some other way, as the RIDE_REQUEST checks show.
        shadowOf(a).receiveResult(pickIntent, Activity.RESULT_OK, null);
    }

    /**
     * Collects the EditTexts depth-first in view order, so indexes 0, 1 and 2 are the form's first
     * three fields.
     */
    private static List<EditText> fields(View root) {
        List<EditText> out = new ArrayList<>();
        if (root instanceof EditText) out.add((EditText) root);
        else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(fields(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Fills the inline vehicle form (brand, model, plate) and presses Salvar. */
    private static AlertDialog addVehicle(Activity a, String brand, String model, String plate) {
        a.findViewById(R.id.btnAddVehicle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the vehicle form opened by the add button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> f = fields(d.getWindow().getDecorView());
        f.get(0).setText(brand);
        f.get(1).setText(model);
        f.get(2).setText(plate);
        // Salvar is the positive button; the form is returned so tests can check whether it stayed
        // open.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest toast, which is where the screen shows validation messages.
     */
    private static String press(Activity a) {
        a.findViewById(R.id.btnAction).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The first press of the action button asks for a price; the estimate card appearing means the
     * price arrived.
     */
    private static void priced(Activity a) throws Exception {
        a.findViewById(R.id.btnAction).performClick();
        TestBackend.waitFor(() -> a.findViewById(R.id.cardEstimate).getVisibility() == View.VISIBLE);
    }

    /**
     * A dropped price means three things at once: the card is hidden, the key is cleared, and the
     * button reads see price again.
     */
    private static boolean priceDropped(AssistRequestActivity a) throws Exception {
        return a.findViewById(R.id.cardEstimate).getVisibility() == View.GONE && key(a) == null
                && a.getString(R.string.assist_see_price).equals(text(a, R.id.btnAction));
    }

    /** The idempotency key has no visible trace on the screen. */
    private static String key(AssistRequestActivity a) throws Exception {
        // Reads the private idempotencyKey field by reflection; null means no estimate is held.
        Field f = AssistRequestActivity.class.getDeclaredField("idempotencyKey");
        f.setAccessible(true);
        return (String) f.get(a);
    }

    private static List<String> labels(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString());
        return out;
    }

    private static boolean checked(RadioGroup group, int index) {
        return ((RadioButton) group.getChildAt(index)).isChecked();
    }

    /** Types into the destination field and lets the search's pause and the Places reply pass. */
    private static void typeDestination(Activity a, String text) {
        ((EditText) a.findViewById(R.id.etDestination)).setText(text);
        // 400 ms passes the search's pause; the second idle delivers the Places reply and its
        // rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void towRequestIsPricedThenConfirmedAndOpensTracking() throws Exception {
        AssistRequestActivity a = openFromHome();
        // A freshly signed-in account has no vehicles, so the no-vehicle text shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoVehicle).getVisibility());
        tapService(a, "Guincho");
        // The plate is typed in lowercase and shown in uppercase in the label below.
        AlertDialog form = addVehicle(a, "Fiat", "Argo", "abc1d23");
        RadioGroup vehicles = a.findViewById(R.id.rgVehicles);
        // The saved vehicle becomes the only option and is checked.
        TestBackend.waitFor(() -> vehicles.getChildCount() == 1);
        assertFalse(form.isShowing());
        assertTrue(checked(vehicles, 0));
        assertEquals("Fiat Argo  ·  ABC1D23\nCarro", labels(vehicles).get(0));

        pick(a, R.id.tvOrigin, -23.5614, -46.6559, "Av. Paulista, 1578");
        pick(a, R.id.btnDestinationMap, -23.5874, -46.6576, "Parque Ibirapuera");
        assertEquals("Av. Paulista, 1578", text(a, R.id.tvOrigin));
        assertEquals("Parque Ibirapuera", text(a, R.id.etDestination));
        // Index 1 is "Dinheiro", stored as CASH, as checked on the created request.
        payments(a).getChildAt(1).performClick();

        priced(a);
        // The total is the two breakdown lines added up: 150,00 + 13,05 = 163,05 for 2,9 km.
        assertEquals("R$ 163,05", text(a, R.id.tvEstimateTotal));
        assertEquals(List.of("Saída do prestador: R$ 150,00", "Quilometragem (2,9 km): R$ 13,05"),
                labels(a.findViewById(R.id.llBreakdown)));
        assertTrue(text(a, R.id.tvEstimateNote).endsWith("(Tarifa de demonstração.)"));
        assertEquals(a.getString(R.string.assist_confirm), text(a, R.id.btnAction));

        // The second press confirms the priced request; it opens tracking and finishes this
        // screen.
        a.findViewById(R.id.btnAction).performClick();
        TestBackend.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent tracking = shadowOf(a).getNextStartedActivity();
        assertEquals(AssistTrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals("AS1001", tracking.getStringExtra("code"));
        assertTrue(a.isFinishing());
        JsonObject created = AssistClient.get().request("AS1001").blockingFirst();
        assertEquals("CASH", Json.str(created, "payment_mode"));
        assertEquals("Parque Ibirapuera", Json.str(Json.obj(created, "destination"), "address"));
        // Confirming clears the destination from RIDE_REQUEST.
        assertFalse(MvpApplication.RIDE_REQUEST.containsKey("d_latitude"));
    }

    @Test
    public void eachMissingChoiceGivesItsMessageInOrder() throws Exception {
        // The empty reference data has no payment modes, so the last check fails on payment.
        useFixedBackend("{}");
        AssistRequestActivity a = openFromHome();
        assertEquals("Escolha o serviço.", press(a));
        tapService(a, "Guincho");
        assertEquals("Escolha ou cadastre o veículo.", press(a));
        ((RadioGroup) a.findViewById(R.id.rgVehicles)).getChildAt(0).performClick();
        assertEquals("Escolha onde o veículo está.", press(a));
        pick(a, R.id.tvOrigin, -23.55, -46.63, "Rua A, 1");
        assertEquals("Informe para onde o veículo deve ser levado.", press(a));
        ((EditText) a.findViewById(R.id.etDestination)).setText("Rua B");
        // Typed text alone is not a destination until a suggestion is tapped or the map picker is
        // used.
        assertEquals("Toque em um dos endereços sugeridos para confirmar o destino.", press(a));
        pick(a, R.id.btnDestinationMap, -23.56, -46.64, "Rua B, 2");
        assertEquals("Escolha a forma de pagamento.", press(a));
        // None of the rejected presses reached the pricing endpoint.
        assertTrue(estimates.isEmpty());
    }

    @Test
    public void destinationCardFollowsTheServicesDestinationMode() throws Exception {
        // Only PIX is offered, so pricing below can pass validation.
        useFixedBackend("{\"payment_modes\":[\"PIX\"]}");
        AssistRequestActivity a = openFromHome();
        View card = a.findViewById(R.id.cardDestination);
        // Before any service is chosen, the card shows the required-destination title.
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(a.getString(R.string.assist_step_destination), text(a, R.id.tvDestinationTitle));
        tapService(a, "Mecânico");
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(a.getString(R.string.assist_step_destination_optional), text(a, R.id.tvDestinationTitle));
        // A category with no destination_mode hides the card, as NONE does.
        tapService(a, "Chaveiro");
        assertEquals(View.GONE, card.getVisibility());

        // A destination left over from a service that used one is not priced once the card is hidden.
        ((RadioGroup) a.findViewById(R.id.rgVehicles)).getChildAt(0).performClick();
        pick(a, R.id.tvOrigin, -23.55, -46.63, "Rua A, 1");
        pick(a, R.id.btnDestinationMap, -23.56, -46.64, "Rua B, 2");
        // Bateria is NONE, so the destination picked just before stays stored but hidden.
        tapService(a, "Bateria");
        assertEquals(View.GONE, card.getVisibility());
        // Waits for the payment modes before pricing; PIX is the sole mode.
        payments(a);
        priced(a);
        tapService(a, "Mecânico");
        priced(a);
        // The first estimate went out with the card hidden and carries no destination; the one
        // after switching to the optional service carries it.
        assertFalse(estimates.get(0).contains("destination_latitude"));
        assertTrue(estimates.get(1).contains("\"destination_latitude\":-23.56"));
    }

    @Test
    public void changingAPricedInputDropsTheEstimateAndItsKey() throws Exception {
        // One vehicle, so it is already selected when the screen opens.
        ownVehicle("Fiat", "Uno");
        AssistRequestActivity a = openFromHome();
        RadioGroup payment = payments(a);
        tapService(a, "Bateria (carga)");
        pick(a, R.id.tvOrigin, -23.55, -46.63, "Rua A, 1");
        priced(a);
        String first = key(a);
        assertNotNull(first);
        // Changing the payment mode keeps the same key, so payment is not a priced input.
        payment.getChildAt(2).performClick();
        assertEquals(first, key(a));

        // Changing the service drops the estimate and its key.
        tapService(a, "Pane seca");
        assertTrue(priceDropped(a));
        priced(a);
        // Pricing again makes a new key.
        assertNotEquals(first, key(a));
        pick(a, R.id.tvOrigin, -23.56, -46.64, "Rua C, 3");
        assertTrue(priceDropped(a));
        priced(a);
        // A newly added vehicle is selected, which drops the price; the wait makes sure the list
        // holds both vehicles first.
        addVehicle(a, "VW", "Gol", "");
        TestBackend.waitFor(() -> ((RadioGroup) a.findViewById(R.id.rgVehicles)).getChildCount() == 2);
        assertTrue(priceDropped(a));
        priced(a);
        ((RadioGroup) a.findViewById(R.id.rgVehicles)).getChildAt(0).performClick();
        // Switching back to the first vehicle also drops the price.
        assertTrue(priceDropped(a));
    }

    @Test
    public void vehicleSelectionKeepsTheSoleOneOrTheNewOneAndNeverGuesses() throws Exception {
        ownVehicle("Fiat", "Uno");
        // A sole vehicle is checked when the screen opens.
        assertTrue(checked(openFromHome().findViewById(R.id.rgVehicles), 0));

        ownVehicle("VW", "Gol");
        AssistRequestActivity a = openFromHome();
        RadioGroup two = a.findViewById(R.id.rgVehicles);
        assertEquals(2, two.getChildCount());
        // With two vehicles, none is checked (-1).
        assertEquals(-1, two.getCheckedRadioButtonId());
        assertEquals(View.GONE, a.findViewById(R.id.tvNoVehicle).getVisibility());
        tapService(a, "Pane seca");
        assertEquals("Escolha ou cadastre o veículo.", press(a));
        two.getChildAt(1).performClick();

        // A missing model gives the toast, and the form stays open until it is dismissed.
        AlertDialog form = addVehicle(a, "Ford", "", "");
        assertEquals("Informe marca e modelo.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        form.dismiss();
        addVehicle(a, "Ford", "Ka", "");
        TestBackend.waitFor(() -> two.getChildCount() == 3);
        // The new vehicle, added third, becomes the checked one; with no plate, its label leaves
        // out the plate part.
        assertTrue(checked(two, 2));
        assertEquals("Ford Ka\nCarro", labels(two).get(2));
    }

    @Test
    public void paymentModesComeAsCodesOrAsObjects() throws Exception {
        RadioGroup codes = payments(openFromHome());
        assertEquals(List.of("PIX", "Dinheiro (pague ao prestador)", "Cartão (link de pagamento seguro)",
                "Saldo da carteira"), labels(codes));
        assertTrue(checked(codes, 0));

        // Objects without a code are skipped, a known code gets its label, and an unknown code is
        // shown as it is.
        useFixedBackend("{\"payment_modes\":[{\"code\":\"CARD\"},{\"label\":\"Sem código\"},{\"code\":\"BOLETO\"}]}");
        RadioGroup objects = payments(openFromHome());
        assertEquals(List.of("Cartão (link de pagamento seguro)", "BOLETO"), labels(objects));
        assertTrue(checked(objects, 0));
    }

    @Test
    public void typedDestinationSuggestsNearbyPlacesAndConfirmsTheTappedOne() throws Exception {
        AssistRequestActivity a = openFromHome();
        LinearLayout list = a.findViewById(R.id.llDestinationSuggestions);
        // The origin is in Belo Horizonte, and the Belo Horizonte market is listed first.
        pick(a, R.id.tvOrigin, -19.92, -43.94, "Av. Afonso Pena, 1000");
        typeDestination(a, "mercado");
        assertEquals(List.of("Mercado Central de Belo Horizonte\nAv. Augusto de Lima, 744 - Centro, Belo Horizonte - MG",
                "Mercado Municipal de São Paulo\nRua da Cantareira, 306 - Centro, São Paulo - SP"), labels(list));
        typeDestination(a, "mercadox");
        // A search with no match shows a single "none" row.
        assertEquals(List.of(a.getString(R.string.assist_destination_none)), labels(list));

        typeDestination(a, "estacao da luz");
        // Tapping the first suggestion confirms it as the destination.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field gets the place name and its address joined by " - ", and the suggestion list
        // is emptied.
        assertEquals("Estação da Luz - Praça da Luz, 1 - Luz, São Paulo - SP", text(a, R.id.etDestination));
        assertEquals(0, list.getChildCount());
        // The confirmed point is stored in RIDE_REQUEST as d_latitude and d_longitude.
        assertEquals(-23.5349, (double) MvpApplication.RIDE_REQUEST.get("d_latitude"), 1e-9);
        assertEquals(-46.6353, (double) MvpApplication.RIDE_REQUEST.get("d_longitude"), 1e-9);

        // Editing a confirmed destination drops it until a suggestion is tapped again.
        typeDestination(a, "Estação da Luz, 2");
        // Editing a confirmed destination clears both its address and its coordinates.
        assertNull(MvpApplication.RIDE_REQUEST.get("d_address"));
        assertFalse(MvpApplication.RIDE_REQUEST.containsKey("d_latitude"));
    }
}
