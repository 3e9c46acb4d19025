/*
 * Lets the user pick an assistance service, one of their vehicles, where the vehicle is and, when
 * the service uses one, a destination and a payment mode. It then fetches a price and, on a second
 * press of the same button, submits the request and opens tracking. Origin and destination
 * coordinates live in the shared MvpApplication.RIDE_REQUEST map, written after
 * LocationPickActivity returns or by the Places autocomplete flow here. Every change that can
 * alter the price goes through invalidateEstimate, which drops the estimate and its idempotency
 * key so the button goes back to asking for a price. AssistClient calls run on io threads and
 * report on the main thread, and all of them sit in one CompositeDisposable that onDestroy clears.
 */
package com.zalbenor.usuarios.ui.assist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalbenor.usuarios.MvpApplication;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.AssistClient;
import com.zalbenor.usuarios.ui.activity.location_pick.LocationPickActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Escolher serviço → estimar → solicitar.
 *
 * Destino fica oculto quando a categoria não o usa.
 */
public class AssistRequestActivity extends AppCompatActivity {

    /**
     * Request codes for the two picker launches; onActivityResult handles both the same way,
     * re-reading RIDE_REQUEST rather than the returned Intent.
     */
    private static final int PICK_ORIGIN = 701;
    private static final int PICK_DESTINATION = 702;

    /**
     * Holds every Rx subscription so onDestroy can drop them all and no result callback touches
     * views after the activity is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView tvCategoriesState;
    private TextView tvNoVehicle;
    private TextView tvOrigin;
    private EditText etDestination;
    private LinearLayout llDestinationSuggestions;
    private PlacesClient placesClient;
    private AutocompleteSessionToken placesToken;
    /**
     * Last debounced search posted on searchHandler, kept so the next keystroke can cancel it
     * before it runs.
     */
    private Runnable pendingSearch;
    /**
     * True only while code itself writes into etDestination, so the TextWatcher can tell
     * programmatic text from typing and keep the stored destination.
     */
    private boolean settingDestinationText;
    /**
     * Main-looper handler used only for the search debounce; onDestroy empties its queue.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private TextView tvDestinationTitle;
    private TextView tvEstimateTotal;
    private TextView tvEstimateNote;
    private RadioGroup rgVehicles;
    private RadioGroup rgPayment;
    private EditText etReference;
    private EditText etProblem;
    private View cardDestination;
    private View cardEstimate;
    private LinearLayout llBreakdown;
    private MaterialButton btnAction;

    private ProgressDialog progress;

    /**
     * Response of the reference endpoint; payment modes and vehicle classes are read from it.
     */
    private JsonObject reference;
    private final List<JsonObject> categories = new ArrayList<>();
    private final List<JsonObject> vehicles = new ArrayList<>();
    private CategoryAdapter adapter;

    /**
     * Currently tapped category, null until the user picks one; it drives destination visibility,
     * the validation rules and the category_id sent to the server.
     */
    private JsonObject category;
    /**
     * Equals the checked RadioButton id, because each vehicle button is given the vehicle id as
     * its view id.
     */
    private Long vehicleId;
    /**
     * Code stored in the tag of the checked payment button.
     */
    private String paymentMode;
    /**
     * Last estimate response; non-null means the main button confirms instead of asking for a
     * price.
     */
    private JsonObject estimate;
    /**
     * Created together with each estimate and sent with createRequest, so repeated confirmations
     * of the same shown price carry the same key.
     */
    private String idempotencyKey;

    public static Intent intent(Context c) { return new Intent(c, AssistRequestActivity.class); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_assist_request);

        tvCategoriesState = findViewById(R.id.tvCategoriesState);
        tvNoVehicle = findViewById(R.id.tvNoVehicle);
        tvOrigin = findViewById(R.id.tvOrigin);
        etDestination = findViewById(R.id.etDestination);
        llDestinationSuggestions = findViewById(R.id.llDestinationSuggestions);
        tvDestinationTitle = findViewById(R.id.tvDestinationTitle);
        tvEstimateTotal = findViewById(R.id.tvEstimateTotal);
        tvEstimateNote = findViewById(R.id.tvEstimateNote);
        rgVehicles = findViewById(R.id.rgVehicles);
        rgPayment = findViewById(R.id.rgPayment);
        etReference = findViewById(R.id.etReference);
        etProblem = findViewById(R.id.etProblem);
        cardDestination = findViewById(R.id.cardDestination);
        cardEstimate = findViewById(R.id.cardEstimate);
        llBreakdown = findViewById(R.id.llBreakdown);
        btnAction = findViewById(R.id.btnAction);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddVehicle).setOnClickListener(v -> showVehicleForm());

        // Origin can only come from the map picker; the destination can come from the picker or
        // from typed search.
        tvOrigin.setOnClickListener(v -> pickLocation("select_source", PICK_ORIGIN));
        findViewById(R.id.btnDestinationMap)
                .setOnClickListener(v -> pickLocation("select_destination", PICK_DESTINATION));
        setupDestinationSearch();

        btnAction.setOnClickListener(v -> onAction());

        RecyclerView rvCategories = findViewById(R.id.rvCategories);
        rvCategories.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new CategoryAdapter();
        rvCategories.setAdapter(adapter);

        // Checked id maps straight to a vehicle id; NO_ID means nothing is checked. The vehicle is
        // part of the estimate payload, so a change drops the price.
        rgVehicles.setOnCheckedChangeListener((g, id) -> {
            vehicleId = id == View.NO_ID ? null : Long.valueOf(id);
            invalidateEstimate();
        });
        // Payment is not part of basePayload, so changing it leaves the current estimate valid.
        rgPayment.setOnCheckedChangeListener((g, id) -> {
            View r = g.findViewById(id);
            paymentMode = r != null ? (String) r.getTag() : null;
        });

        // Runs before any category is chosen, so the destination card starts visible and marked
        // required.
        renderPlaces();
        loadAll();
    }

    @Override protected void onDestroy() {
        // Removing pending searches first keeps searchDestination from running after destruction;
        // the progress dialog is dismissed so it does not outlive the window.
        searchHandler.removeCallbacksAndMessages(null);
        disposables.clear();
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Starts three independent loads with no ordering between them; only a categories failure
     * offers retry, and a retry reruns all three.
     */
    private void loadAll() {
        tvCategoriesState.setVisibility(View.VISIBLE);
        tvCategoriesState.setText(R.string.assist_loading);
        // Clears any retry listener from an earlier failure so tapping the label while loading
        // does not start another load.
        tvCategoriesState.setOnClickListener(null);

        // On failure only a toast appears; the payment group stays empty and paymentMode stays
        // null, so validate blocks the request.
        disposables.add(AssistClient.get().reference()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> { reference = r; renderPayments(); },
                        e -> toast(AssistErrors.message(e))));

        disposables.add(AssistClient.get().categories()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    // The list is cleared first so a retry replaces rather than duplicates
                    // entries.
                    categories.clear();
                    for (JsonElement e : Json.arr(r, "data")) categories.add(e.getAsJsonObject());
                    adapter.notifyDataSetChanged();
                    if (categories.isEmpty()) tvCategoriesState.setText("Nenhum serviço disponível no momento.");
                    else tvCategoriesState.setVisibility(View.GONE);
                },
                e -> {
                    // Turns the state label into a retry button showing the error and the retry
                    // hint.
                    tvCategoriesState.setText(AssistErrors.message(e) + "\n" + getString(R.string.assist_retry));
                    tvCategoriesState.setOnClickListener(v -> loadAll());
                }));

        // No explicit selection here: renderVehicles keeps the current choice or picks the only
        // vehicle.
        loadVehicles(null);
    }

    /**
     * select is the vehicle id to check once the list arrives, such as a just-created vehicle;
     * null keeps the usual selection rules.
     */
    private void loadVehicles(Long select) {
        disposables.add(AssistClient.get().vehicles()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    vehicles.clear();
                    for (JsonElement e : Json.arr(r, "data")) vehicles.add(e.getAsJsonObject());
                    renderVehicles(select);
                },
                e -> toast(AssistErrors.message(e))));
    }

    private void renderVehicles(Long select) {
        // The listener is detached while buttons are removed and re-checked so the rebuild does
        // not call invalidateEstimate; it is reattached at the end.
        rgVehicles.setOnCheckedChangeListener(null);
        rgVehicles.removeAllViews();
        for (JsonObject v : vehicles) {
            RadioButton rb = new RadioButton(this);
            long id = Json.num(v, "id", 0L);
            // Vehicle id doubles as view id, which is how the checked-change listener and
            // findViewById map back to the vehicle.
            rb.setId((int) id);
            String plate = Json.str(v, "plate");
            // Example: brand Fiat, model Argo, plate XYZ gives "Fiat Argo  ·  XYZ" on the first
            // line and the class label, or the raw class code when no label exists, on the second.
            rb.setText(Json.str(v, "brand", "") + " " + Json.str(v, "model", "")
                    + (plate != null ? "  ·  " + plate : "") + "\n"
                    + Json.str(v, "vehicle_class_label", Json.str(v, "vehicle_class", "")));
            rb.setPadding(16, 16, 16, 16);
            rgVehicles.addView(rb);
        }
        tvNoVehicle.setVisibility(vehicles.isEmpty() ? View.VISIBLE : View.GONE);

        // Priority: the requested id, then the previous choice, then the sole vehicle when exactly
        // one exists. With two vehicles and nothing chosen, none is checked and vehicleId stays
        // null.
        Long target = select != null ? select : vehicleId;
        if (target == null && vehicles.size() == 1) target = Json.num(vehicles.get(0), "id", 0L);
        // A target is kept only if a button with that id was built; a vehicle that no longer comes
        // back from the server leaves vehicleId null.
        if (target != null && rgVehicles.findViewById(target.intValue()) != null) {
            rgVehicles.check(target.intValue());
            vehicleId = target;
        } else {
            vehicleId = null;
        }
        // Same handling as the listener set in onCreate.
        rgVehicles.setOnCheckedChangeListener((g, id) -> {
            vehicleId = id == View.NO_ID ? null : Long.valueOf(id);
            invalidateEstimate();
        });
    }

    /**
     * Each payment_modes entry is either a plain string code or an object with a code field;
     * entries without a code are skipped.
     */
    private void renderPayments() {
        rgPayment.removeAllViews();
        JsonArray modes = Json.arr(reference, "payment_modes");
        for (JsonElement e : modes) {
            String code = e.isJsonPrimitive() ? e.getAsString()
                    : Json.str(e.getAsJsonObject(), "code");
            if (code == null) continue;
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setTag(code);
            rb.setText(paymentLabel(code));
            rb.setPadding(16, 12, 16, 12);
            rgPayment.addView(rb);
            // With no mode chosen the first code is checked and stored; from then on paymentMode
            // is set, so a later rebuild re-checks only the button matching the earlier choice.
            if (paymentMode == null || paymentMode.equals(code)) {
                rgPayment.check(rb.getId());
                paymentMode = code;
            }
        }
    }

    /**
     * Known codes get customer-facing labels; any other code is shown as it arrives.
     */
    static String paymentLabel(String code) {
        switch (code) {
            case "PIX": return "PIX";
            case "CASH": return "Dinheiro (pague ao prestador)";
            case "CARD": return "Cartão (link de pagamento seguro)";
            case "WALLET": return "Saldo da carteira";
            default: return code;
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Origem / destino
    // ──────────────────────────────────────────────────────────────────────

    private void renderPlaces() {
        // Missing keys show empty text; the destination goes through setDestinationText so the
        // watcher does not treat it as typing and erase the coordinates.
        tvOrigin.setText(MvpApplication.RIDE_REQUEST.containsKey("s_address")
                ? String.valueOf(MvpApplication.RIDE_REQUEST.get("s_address")) : "");
        setDestinationText(MvpApplication.RIDE_REQUEST.containsKey("d_address")
                ? String.valueOf(MvpApplication.RIDE_REQUEST.get("d_address")) : "");

        // No category yet counts as REQUIRED; a category without destination_mode counts as NONE
        // and hides the card. Any value other than NONE or REQUIRED shows the optional title.
        String mode = category == null ? "REQUIRED" : Json.str(category, "destination_mode", "NONE");
        cardDestination.setVisibility("NONE".equals(mode) ? View.GONE : View.VISIBLE);
        tvDestinationTitle.setText("REQUIRED".equals(mode)
                ? R.string.assist_step_destination : R.string.assist_step_destination_optional);
    }

    /**
     * With no estimate the card hides and the button asks for a price; otherwise total, breakdown,
     * note and the confirm label are shown.
     */
    private void renderEstimate() {
        if (estimate == null) {
            cardEstimate.setVisibility(View.GONE);
            btnAction.setText(R.string.assist_see_price);
            return;
        }
        cardEstimate.setVisibility(View.VISIBLE);
        // Total comes from estimate_cents, treated as 0 when absent, formatted by Json.money.
        tvEstimateTotal.setText(Json.money(Json.num(estimate, "estimate_cents", 0L)));

        llBreakdown.removeAllViews();
        // Breakdown rows are rebuilt on every render, each as "label: amount".
        for (JsonElement e : Json.arr(estimate, "breakdown")) {
            JsonObject item = e.getAsJsonObject();
            TextView row = new TextView(this);
            row.setTextAppearance(R.style.Ds_Text_Body_Secondary);
            row.setText(Json.str(item, "label", "") + ": " + Json.money(Json.num(item, "cents", 0L)));
            llBreakdown.addView(row);
        }

        StringBuilder note = new StringBuilder();
        // Distance is mentioned only when positive; 12.34 km is shown with one decimal using the
        // device locale, e.g. 12,3 under a Portuguese locale.
        Double km = Json.dbl(estimate, "distance_km");
        if (km != null && km > 0) {
            note.append(String.format(Locale.getDefault(),
                    "Distância estimada: %.1f km. ", km));
        }
        note.append("Valor final confirmado pelo sistema; serviços extras só com "
                + "sua aprovação.");
        // Demo tariff responses get an extra notice appended.
        if (Json.bool(estimate, "is_demo_tariff")) {
            note.append(" (Tarifa de demonstração.)");
        }
        tvEstimateNote.setText(note.toString());
        btnAction.setText(R.string.assist_confirm);
    }

    /**
     * If Places setup throws, placesClient stays null and typed searches show a message pointing
     * to the map instead. The session token is shared by autocomplete and the following
     * fetchPlace.
     */
    private void setupDestinationSearch() {
        try {
            String key = getString(R.string.google_map_key);
            // Initialization is process-wide, so it is done only when not already done.
            if (!Places.isInitialized()) {
                Places.initialize(getApplicationContext(), key);
            }
            placesClient = Places.createClient(this);
            placesToken = AutocompleteSessionToken.newInstance();
        } catch (Exception e) {
            placesClient = null;
        }

        etDestination.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // Ignores text set by code, such as the label written after choosing a suggestion.
                if (settingDestinationText) return;
                // Any edit after a confirmed destination discards its coordinates, so validate
                // asks for a fresh suggestion tap and the shown price is dropped.
                if (MvpApplication.RIDE_REQUEST.containsKey("d_latitude")) {
                    MvpApplication.RIDE_REQUEST.remove("d_address");
                    MvpApplication.RIDE_REQUEST.remove("d_latitude");
                    MvpApplication.RIDE_REQUEST.remove("d_longitude");
                    invalidateEstimate();
                }
                // Debounce: each keystroke cancels the pending search and schedules a new one 400
                // ms later, so typing a word quickly triggers one search. Queries under 3
                // characters clear suggestions without searching.
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                String query = s.toString().trim();
                if (query.length() < 3) {
                    llDestinationSuggestions.removeAllViews();
                    return;
                }
                // The query is captured so the response can be compared with the field's text when
                // it arrives.
                pendingSearch = () -> searchDestination(query);
                searchHandler.postDelayed(pendingSearch, 400L);
            }
        });
    }

    /**
     * The flag brackets setText because the TextWatcher runs synchronously inside it on the main
     * thread.
     */
    private void setDestinationText(String text) {
        settingDestinationText = true;
        etDestination.setText(text);
        settingDestinationText = false;
    }

    private void searchDestination(String query) {
        if (placesClient == null) {
            showSuggestionMessage("Busca de endereços indisponível. Use o mapa.");
            return;
        }
        showSuggestionMessage(getString(R.string.assist_destination_searching));
        // Predictions are limited to Brazil and tied to the current session token.
        FindAutocompletePredictionsRequest.Builder request =
                FindAutocompletePredictionsRequest.builder()
                        .setSessionToken(placesToken)
                        .setCountries("BR")
                        .setQuery(query);
        // Biases results toward a box 0.5 degrees each way around the origin; origin -23.5, -46.6
        // gives corners -24.0, -47.1 and -23.0, -46.1. Biasing ranks results, it does not exclude
        // others.
        if (MvpApplication.RIDE_REQUEST.containsKey("s_latitude")
                && MvpApplication.RIDE_REQUEST.containsKey("s_longitude")) {
            double lat = toDouble(MvpApplication.RIDE_REQUEST.get("s_latitude"));
            double lng = toDouble(MvpApplication.RIDE_REQUEST.get("s_longitude"));
            request.setLocationBias(RectangularBounds.newInstance(
                    new LatLng(lat - 0.5, lng - 0.5),
                    new LatLng(lat + 0.5, lng + 0.5)));
        }
        placesClient.findAutocompletePredictions(request.build())
                .addOnSuccessListener(response -> {
                    // Results arriving after the activity started finishing are dropped.
                    if (isFinishing()) return;
                    // A response for text the user has since changed is discarded so slow older
                    // results cannot replace newer ones.
                    if (!query.equals(etDestination.getText().toString().trim())) return;
                    List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
                    llDestinationSuggestions.removeAllViews();
                    if (predictions.isEmpty()) {
                        showSuggestionMessage(getString(R.string.assist_destination_none));
                        return;
                    }
                    // Shows at most the first five predictions.
                    for (int i = 0; i < Math.min(5, predictions.size()); i++) {
                        llDestinationSuggestions.addView(suggestionRow(predictions.get(i)));
                    }
                })
                .addOnFailureListener(e -> {
                    if (isFinishing()) return;
                    showSuggestionMessage("Não foi possível buscar endereços: " + e.getMessage());
                });
    }

    /**
     * Row shows primary text, with secondary text on a second line when non-empty. Padding is 12
     * dp in pixels, e.g. 24 px at density 2.0, with half that as top margin.
     */
    private View suggestionRow(AutocompletePrediction prediction) {
        TextView row = new TextView(this);
        String primary = prediction.getPrimaryText(null).toString();
        String secondary = prediction.getSecondaryText(null).toString();
        row.setText(secondary.isEmpty() ? primary : primary + "\n" + secondary);
        row.setTextAppearance(R.style.Ds_Text_Body);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundResource(R.drawable.bg_field_soft);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        row.setLayoutParams(lp);
        row.setOnClickListener(v -> selectDestination(prediction));
        return row;
    }

    /**
     * Predictions are turned into coordinates by fetching the place with LAT_LNG, NAME and ADDRESS
     * under the same session token.
     */
    private void selectDestination(AutocompletePrediction prediction) {
        showSuggestionMessage(getString(R.string.assist_destination_searching));
        FetchPlaceRequest request = FetchPlaceRequest.builder(
                prediction.getPlaceId(),
                Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.ADDRESS))
                .setSessionToken(placesToken)
                .build();
        placesClient.fetchPlace(request)
                .addOnSuccessListener(response -> {
                    if (isFinishing()) return;
                    Place place = response.getPlace();
                    // A place without coordinates is refused and nothing is stored.
                    if (place.getLatLng() == null) {
                        showSuggestionMessage("Este endereço não tem localização. Escolha outro ou use o mapa.");
                        return;
                    }
                    String name = place.getName();
                    // Address falls back to the prediction's full text. Name "Shopping X" with
                    // address "Rua Y, 10" gives "Shopping X - Rua Y, 10"; an address already
                    // starting with the name is used alone.
                    String address = place.getAddress() != null
                            ? place.getAddress() : prediction.getFullText(null).toString();
                    String label = name == null || address.startsWith(name)
                            ? address : name + " - " + address;
                    MvpApplication.RIDE_REQUEST.put("d_address", label);
                    MvpApplication.RIDE_REQUEST.put("d_latitude", place.getLatLng().latitude);
                    MvpApplication.RIDE_REQUEST.put("d_longitude", place.getLatLng().longitude);
                    // A fresh token starts a new autocomplete session for the next search.
                    placesToken = AutocompleteSessionToken.newInstance();
                    llDestinationSuggestions.removeAllViews();
                    // Written with the guard flag, otherwise the watcher would immediately remove
                    // the coordinates just stored.
                    setDestinationText(label);
                    hideKeyboard();
                    // A new destination changes the price inputs, so the old estimate is dropped.
                    invalidateEstimate();
                })
                .addOnFailureListener(e -> {
                    if (isFinishing()) return;
                    showSuggestionMessage("Não foi possível abrir este endereço: " + e.getMessage());
                });
    }

    /**
     * Replaces the suggestion list with one message; used for searching, no results and errors.
     */
    private void showSuggestionMessage(String message) {
        llDestinationSuggestions.removeAllViews();
        TextView tv = new TextView(this);
        tv.setTextAppearance(R.style.Ds_Text_Body_Secondary);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(message);
        llDestinationSuggestions.addView(tv);
    }

    /**
     * Single place where a shown price is discarded; clearing estimate and key together keeps a
     * confirmation from ever reusing a key tied to a different price.
     */
    private void invalidateEstimate() {
        estimate = null;
        idempotencyKey = null;
        renderEstimate();
    }

    /**
     * actionName tells LocationPickActivity which point is being chosen.
     */
    private void pickLocation(String action, int requestCode) {
        Intent i = new Intent(this, LocationPickActivity.class);
        i.putExtra("actionName", action);
        startActivityForResult(i, requestCode);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks change nothing; on success the texts are re-read from RIDE_REQUEST and
        // the price is dropped.
        if ((requestCode == PICK_ORIGIN || requestCode == PICK_DESTINATION)
                && resultCode == android.app.Activity.RESULT_OK) {
            renderPlaces();
            invalidateEstimate();
        }
    }

    /**
     * Does nothing when no view has focus; otherwise hides the keyboard and clears focus.
     */
    private void hideKeyboard() {
        View v = getCurrentFocus();
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        v.clearFocus();
    }

    // ──────────────────────────────────────────────────────────────────────
    // Ação principal
    // ──────────────────────────────────────────────────────────────────────

    private void onAction() {
        // Validation runs on both presses, so edits between getting the price and confirming are
        // checked again.
        hideKeyboard();
        String problem = validate();
        if (problem != null) { toast(problem); return; }
        if (estimate == null) {
            requestEstimate();
        } else {
            confirmRequest();
        }
    }

    /**
     * Returns the message for the first unmet requirement, in order category, vehicle, origin,
     * destination, payment, or null when all are met.
     */
    private String validate() {
        if (category == null) return "Escolha o serviço.";
        if (vehicleId == null) return "Escolha ou cadastre o veículo.";
        if (!MvpApplication.RIDE_REQUEST.containsKey("s_latitude")
                || !MvpApplication.RIDE_REQUEST.containsKey("s_longitude")) {
            return "Escolha onde o veículo está.";
        }
        // Destination is demanded only when destination_mode is REQUIRED; the message tells an
        // empty field apart from typed text that was never confirmed by tapping a suggestion.
        if ("REQUIRED".equals(Json.str(category, "destination_mode"))
                && !MvpApplication.RIDE_REQUEST.containsKey("d_latitude")) {
            return etDestination.getText().toString().trim().isEmpty()
                    ? "Informe para onde o veículo deve ser levado."
                    : "Toque em um dos endereços sugeridos para confirmar o destino.";
        }
        if (paymentMode == null) return "Escolha a forma de pagamento.";
        return null;
    }

    /**
     * Shared by estimate and confirmation so the request carries the same inputs that were priced.
     * Destination is sent only when its card is visible and coordinates exist, so a hidden card
     * leaves out a leftover destination.
     */
    private JsonObject basePayload() {
        JsonObject body = new JsonObject();
        // category_id falls back to 0 when the category has no id.
        body.addProperty("category_id", Json.num(category, "id", 0L));
        body.addProperty("vehicle_id", vehicleId);
        body.addProperty("origin_latitude", toDouble(MvpApplication.RIDE_REQUEST.get("s_latitude")));
        body.addProperty("origin_longitude", toDouble(MvpApplication.RIDE_REQUEST.get("s_longitude")));
        if (cardDestination.getVisibility() == View.VISIBLE
                && MvpApplication.RIDE_REQUEST.containsKey("d_latitude")) {
            body.addProperty("destination_latitude",
                    toDouble(MvpApplication.RIDE_REQUEST.get("d_latitude")));
            body.addProperty("destination_longitude",
                    toDouble(MvpApplication.RIDE_REQUEST.get("d_longitude")));
        }
        return body;
    }

    /**
     * Map values may be numbers or text; text is parsed, and text that is not numeric makes
     * parseDouble throw NumberFormatException.
     */
    private static double toDouble(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue()
                : Double.parseDouble(String.valueOf(o));
    }

    private void requestEstimate() {
        // Non-cancelable progress blocks further presses until the call ends.
        showProgress("Calculando preço…");
        disposables.add(AssistClient.get().estimate(basePayload())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    dismissProgress();
                    estimate = r;
                    // Nova chave de idempotência por preço mostrado; as confirmações reusam-na.
                    idempotencyKey = UUID.randomUUID().toString();
                    renderEstimate();
                },
                e -> { dismissProgress(); showError(AssistErrors.message(e)); }));
    }

    /**
     * Adds payment, addresses and optional free-text fields to the base payload and sends them
     * with the estimate's key; after a failure the estimate is kept, so pressing again resends the
     * same key.
     */
    private void confirmRequest() {
        JsonObject body = basePayload();
        body.addProperty("payment_mode", paymentMode);
        body.addProperty("origin_address",
                String.valueOf(MvpApplication.RIDE_REQUEST.get("s_address")));
        // This local shadows the reference field for the rest of the method.
        String reference = etReference.getText().toString().trim();
        if (!reference.isEmpty()) body.addProperty("origin_reference", reference);
        // Destination address is sent only when basePayload included destination coordinates.
        if (body.has("destination_latitude")) {
            body.addProperty("destination_address",
                    String.valueOf(MvpApplication.RIDE_REQUEST.get("d_address")));
        }
        String problem = etProblem.getText().toString().trim();
        if (!problem.isEmpty()) body.addProperty("problem_description", problem);

        showProgress("Enviando pedido…");
        disposables.add(AssistClient.get().createRequest(idempotencyKey, body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    dismissProgress();
                    // The returned code identifies the request for the tracking screen.
                    String code = Json.str(r, "code");
                    // Only the destination is cleared from the shared map; the origin stays for
                    // the next request.
                    MvpApplication.RIDE_REQUEST.remove("d_address");
                    MvpApplication.RIDE_REQUEST.remove("d_latitude");
                    MvpApplication.RIDE_REQUEST.remove("d_longitude");
                    startActivity(AssistTrackingActivity.intent(this, code));
                    // Finishing removes the form from the back stack so back does not return to a
                    // submitted request.
                    finish();
                },
                e -> { dismissProgress(); showError(AssistErrors.message(e)); }));
    }

    // ──────────────────────────────────────────────────────────────────────
    // Cadastro de veículo inline
    // ──────────────────────────────────────────────────────────────────────

    private void showVehicleForm() {
        // Dialog form is built in code with 20 dp side padding.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);

        // Parallel lists: the spinner shows labels and the same index gives the code sent to the
        // server.
        List<String> classCodes = new ArrayList<>();
        List<String> classLabels = new ArrayList<>();
        JsonElement classes = Json.el(reference, "vehicle_classes");
        // vehicle_classes may be an object mapping code to label, or an array of plain codes or
        // objects with code and label; non-text labels fall back to the code.
        if (classes != null && classes.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : classes.getAsJsonObject().entrySet()) {
                classCodes.add(entry.getKey());
                classLabels.add(entry.getValue().isJsonPrimitive()
                        ? entry.getValue().getAsString() : entry.getKey());
            }
        } else if (classes != null && classes.isJsonArray()) {
            for (JsonElement e : classes.getAsJsonArray()) {
                if (e.isJsonPrimitive()) {
                    classCodes.add(e.getAsString());
                    classLabels.add(e.getAsString());
                } else {
                    classCodes.add(Json.str(e.getAsJsonObject(), "code"));
                    classLabels.add(Json.str(e.getAsJsonObject(), "label",
                            Json.str(e.getAsJsonObject(), "code")));
                }
            }
        }
        // With nothing usable from the reference data, CAR is the only choice.
        if (classCodes.isEmpty()) {
            classCodes.add("CAR");
            classLabels.add("Carro");
        }

        Spinner spClass = new Spinner(this);
        spClass.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, classLabels));
        // CAR is preselected when offered; otherwise the spinner starts at the first class.
        int carIndex = classCodes.indexOf("CAR");
        if (carIndex >= 0) spClass.setSelection(carIndex);
        form.addView(spClass);

        EditText etBrand = field("Marca (ex.: Fiat)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText etModel = field("Modelo (ex.: Argo)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText etPlate = field("Placa (opcional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        form.addView(etBrand);
        form.addView(etModel);
        form.addView(etPlate);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Cadastrar veículo")
                .setView(form)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Salvar", null)
                .create();
        // The positive button's listener is replaced after showing so the dialog stays open on
        // invalid input and while saving; the builder's default would close it on any tap.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String brand = etBrand.getText().toString().trim();
                    String model = etModel.getText().toString().trim();
                    // Brand and model are required; the plate is optional and upper-cased with the
                    // root locale.
                    if (brand.isEmpty() || model.isEmpty()) {
                        toast("Informe marca e modelo.");
                        return;
                    }
                    JsonObject body = new JsonObject();
                    // Spinner position indexes the code list built alongside the labels.
                    body.addProperty("vehicle_class", classCodes.get(spClass.getSelectedItemPosition()));
                    body.addProperty("brand", brand);
                    body.addProperty("model", model);
                    String plate = etPlate.getText().toString().trim().toUpperCase(Locale.ROOT);
                    if (!plate.isEmpty()) body.addProperty("plate", plate);

                    showProgress("Salvando veículo…");
                    disposables.add(AssistClient.get().createVehicle(body)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(r -> {
                                dismissProgress();
                                dialog.dismiss();
                                // Reloads vehicles asking for the new id to be checked, and drops
                                // the price since the vehicle choice may change.
                                loadVehicles(Json.num(r, "id", 0L));
                                invalidateEstimate();
                            },
                            e -> { dismissProgress(); toast(AssistErrors.message(e)); }));
                }));
        dialog.show();
    }

    /**
     * Input type combines the given flags with TYPE_CLASS_TEXT.
     */
    private EditText field(String hint, int capFlag) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(capFlag | InputType.TYPE_CLASS_TEXT);
        et.setSingleLine(true);
        return et;
    }

    // ──────────────────────────────────────────────────────────────────────
    // UI auxiliar
    // ──────────────────────────────────────────────────────────────────────

    /** Ícones locais pelo código da categoria. */
    static int iconFor(String code) {
        // Order matters: prefix checks win over substring checks, so a code like EV_BATTERY gets
        // the EV icon, and unknown or null codes get the wrench.
        if (code == null) return R.drawable.ic_assist_wrench;
        if (code.startsWith("TOW")) return R.drawable.ic_assist_tow;
        if (code.startsWith("EV")) return R.drawable.ic_assist_ev;
        if (code.contains("BATTERY") || code.contains("JUMP")) return R.drawable.ic_assist_battery;
        if (code.contains("FUEL")) return R.drawable.ic_assist_fuel;
        if (code.contains("LOCK") || code.contains("KEY")) return R.drawable.ic_assist_key;
        return R.drawable.ic_assist_wrench;
    }

    /**
     * Any earlier dialog is dismissed first so at most one progress dialog exists.
     */
    private void showProgress(String message) {
        dismissProgress();
        progress = new ProgressDialog(this);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Works when no dialog exists; the field is always null afterwards.
     */
    private void dismissProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;
    }

    /**
     * Estimate and confirmation failures use this dialog; other failures use toasts.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ──────────────────────────────────────────────────────────────────────
    // Adapter das categorias (grade)
    // ──────────────────────────────────────────────────────────────────────

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {

        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell inflates the category item layout without attaching it to the grid yet.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_assist_category, parent, false);
            return new Holder(v);
        }

        @Override public void onBindViewHolder(@NonNull Holder h, int position) {
            JsonObject c = categories.get(position);
            h.name.setText(Json.str(c, "name", ""));
            h.icon.setImageResource(iconFor(Json.str(c, "code")));
            // Compared by id; the differing fallbacks -1 and -2 keep two categories without ids
            // from both looking selected.
            boolean selected = category != null
                    && Json.num(category, "id", -1L) == Json.num(c, "id", -2L);
            h.itemView.setSelected(selected);
            // Tapping stores the category, rebinds the grid to move the highlight, re-evaluates
            // the destination card and drops the price.
            h.itemView.setOnClickListener(v -> {
                category = c;
                notifyDataSetChanged();
                renderPlaces();
                invalidateEstimate();
            });
        }

        @Override public int getItemCount() { return categories.size(); }

        /**
         * Caches the icon and name views so binding does not look them up again.
         */
        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;

            Holder(View v) {
                super(v);
                icon = v.findViewById(R.id.ivIcon);
                name = v.findViewById(R.id.tvName);
            }
        }
    }
}
