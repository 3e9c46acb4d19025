/*
 * Polls one assistance request by its code and redraws a tracking screen from the latest JSON:
 * status text, a phase strip or progress bar, start PIN, provider search and choice, provider
 * card, pending quote, payment card and request details. The request and reference fields hold the
 * shared state. refresh() fetches the request, calls render(), then loads provider telemetry or
 * the provider list depending on status, and reschedules itself until a terminal status. The map
 * is filled by renderMap and renderRoute once it is ready. Every user action (choose, quote
 * decision, cancel, pay, rate) passes through the shared busy flag and ends with a fresh poll or a
 * return to the main screen.
 */
package com.zalbenor.usuarios.ui.assist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.AssistClient;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.HttpException;

/**
 * Acompanhamento do pedido de assistência do cliente: mapa com local do atendimento,
 * destino e prestador, status, escolha de prestador, orçamento, pagamento e avaliação.
 */
public class AssistTrackingActivity extends AppCompatActivity {

    /**
     * Intent extra key written by intent() and read once in onCreate; every AssistClient call in
     * this class is keyed by the value stored under it.
     */
    private static final String EXTRA_CODE = "code";
    /**
     * Normal poll interval of 5 seconds; the error path in refresh waits twice as long (10
     * seconds) before retrying.
     */
    private static final long POLL_MS = 5_000;
    /**
     * Statuses after which refresh stops posting the next poll; onResume still triggers one fetch
     * when the screen comes back.
     */
    private static final List<String> TERMINAL = Arrays.asList(
            "CLOSED", "CANCELLED", "NO_PROVIDER", "FAILED");

    /** Status em que há rota e telemetria do prestador. */
    private static final List<String> LIVE_LOCATION = Arrays.asList(
            "ACCEPTED", "EN_ROUTE", "ARRIVED", "ASSESSING", "IN_SERVICE",
            "LOADED", "IN_TRANSIT");
    /** Situações de pagamento já liquidadas. */
    private static final List<String> SETTLED_PAYMENT = Arrays.asList(
            "PAID", "NOT_CHARGED", "REFUNDED");
    /** Prestador junto do cliente. */
    private static final List<String> AT_CUSTOMER = Arrays.asList(
            "ARRIVED", "ASSESSING", "IN_SERVICE", "LOADED", "IN_TRANSIT");
    /** Serviço em fase de encerramento. */
    private static final List<String> FINISHING = Arrays.asList(
            "AT_DESTINATION", "COMPLETED", "UNDER_REVIEW", "CLOSED");
    /**
     * Opaque ARGB marker fills: red for the service location, green for the destination.
     */
    private static final int MARKER_GREEN = 0xFF2E7D32;
    private static final int MARKER_RED = 0xFFE53935;

    /**
     * Every network subscription is added here, so clearing it in onDestroy drops callbacks that
     * would otherwise touch views of a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Main-looper handler that schedules poll; onPause removes the pending poll so the loop stops
     * while the screen is hidden.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is required because removeCallbacks matches by reference; a fresh
     * lambda per post could not be cancelled.
     */
    private final Runnable poll = this::refresh;

    /**
     * Request code from the launching intent; a missing extra leaves it null.
     */
    private String code;
    /**
     * Latest request JSON; null until the first successful poll, which is why the map and
     * reference callbacks check it before rendering.
     */
    private JsonObject request;
    /**
     * Reference data loaded once in onCreate; renderSteps reads its timelines per category flow to
     * size the progress bar.
     */
    private JsonObject reference;
    /**
     * Shared guard for act, pay and the rating submit: while one call is in flight, further taps
     * on any of them are ignored rather than queued.
     */
    private boolean busy;
    /**
     * Ensures the rating sheet opens automatically at most once per activity instance; btnRate can
     * still reopen it.
     */
    private boolean ratingPrompted;
    /**
     * Count of successful polls; the provider list reloads when it is divisible by 3, and act
     * resets it to 0 so the next poll reloads the list at once.
     */
    private int pollCount;

    private GoogleMap map;
    private BottomSheetDialog ratingDialog;
    /**
     * Ensures the payment reminder dialog opens at most once per activity instance.
     */
    private boolean paymentPrompted;
    /**
     * Becomes true after the first successful camera move; while false, renderMap clears the map
     * and redraws the fixed markers.
     */
    private boolean framed;
    /**
     * Last drawn route polyline, removed before a new one is added.
     */
    private Polyline routeLine;
    /**
     * Encoded points of routeLine, compared with the next telemetry route to skip redrawing
     * identical geometry.
     */
    private String routePoints;
    /**
     * Provider marker reused across telemetry updates and only moved; reset to null whenever the
     * map is cleared.
     */
    private Marker providerMarker;

    private TextView tvError, tvStatus, tvStatusDetail, tvPin, tvSearching;
    private TextView tvProviderName, tvProviderInfo, tvQuote, tvPayment, tvPixCode, tvDetails, tvCode;
    private ProgressBar pbSteps;
    private View pbSearching, cardPin, cardSearching, cardProvider, cardQuote, cardPayment;
    private LinearLayout llProviders;
    private MaterialButton btnCall, btnChat, btnApprove, btnReject, btnPay, btnRate, btnCancel;

    /**
     * ETA and stale-location text from the last telemetry; render shows it when the status has no
     * hint, and refresh empties it once the status leaves LIVE_LOCATION.
     */
    private String trackingExtra = "";
    /**
     * Avatar URL last loaded into the provider card, so Glide is not asked to reload the same
     * image on every poll.
     */
    private String shownAvatar;

    /**
     * Builds the launch intent carrying the request code read back in onCreate.
     */
    public static Intent intent(Context ctx, String code) {
        return new Intent(ctx, AssistTrackingActivity.class).putExtra(EXTRA_CODE, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds views, wires listeners, requests the map asynchronously and loads reference data
        // in parallel; polling starts in onResume, which always follows onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_tracking);
        code = getIntent().getStringExtra(EXTRA_CODE);

        tvError = findViewById(R.id.tvError);
        tvStatus = findViewById(R.id.tvStatus);
        tvStatusDetail = findViewById(R.id.tvStatusDetail);
        tvPin = findViewById(R.id.tvPin);
        tvSearching = findViewById(R.id.tvSearching);
        tvProviderName = findViewById(R.id.tvProviderName);
        tvProviderInfo = findViewById(R.id.tvProviderInfo);
        tvQuote = findViewById(R.id.tvQuote);
        tvPayment = findViewById(R.id.tvPayment);
        tvPixCode = findViewById(R.id.tvPixCode);
        tvDetails = findViewById(R.id.tvDetails);
        tvCode = findViewById(R.id.tvCode);
        pbSteps = findViewById(R.id.pbSteps);
        cardPin = findViewById(R.id.cardPin);
        cardSearching = findViewById(R.id.cardSearching);
        pbSearching = findViewById(R.id.pbSearching);
        cardProvider = findViewById(R.id.cardProvider);
        cardQuote = findViewById(R.id.cardQuote);
        cardPayment = findViewById(R.id.cardPayment);
        llProviders = findViewById(R.id.llProviders);
        btnCall = findViewById(R.id.btnCall);
        btnChat = findViewById(R.id.btnChat);
        btnApprove = findViewById(R.id.btnApprove);
        btnReject = findViewById(R.id.btnReject);
        btnPay = findViewById(R.id.btnPay);
        btnRate = findViewById(R.id.btnRate);
        btnCancel = findViewById(R.id.btnCancel);

        // The code is shown as-is; it is not refreshed from later poll results.
        tvCode.setText(code);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnChat.setOnClickListener(v ->
                startActivity(AssistChatActivity.intent(this, code)));
        btnCancel.setOnClickListener(v -> confirmCancel());
        btnRate.setOnClickListener(v -> showRating());
        findViewById(R.id.btnStatusSteps).setOnClickListener(v -> showTimeline());

        // O mapa reserva no topo a altura do cartão sobreposto.
        View overlay = findViewById(R.id.mapOverlay);
        // Parameters b - t and ob - ot are the new and old overlay heights; top map padding is
        // updated only when the height changes, and the null check covers layout passes that
        // happen before getMapAsync delivers the map.
        overlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (map != null && (b - t) != (ob - ot)) map.setPadding(0, b - t, 0, 0);
        });

        // Detalhes ficam recolhidos até o usuário pedir.
        View cardDetails = findViewById(R.id.cardDetails);
        MaterialButton btnToggleDetails = findViewById(R.id.btnToggleDetails);
        btnToggleDetails.setOnClickListener(v -> {
            // Toggles by current visibility, e.g. GONE becomes VISIBLE with the hide label, and
            // back on the next tap.
            boolean open = cardDetails.getVisibility() != View.VISIBLE;
            cardDetails.setVisibility(open ? View.VISIBLE : View.GONE);
            btnToggleDetails.setText(open ? R.string.assist_hide_details : R.string.assist_show_details);
        });

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // The map may arrive before or after the first poll: if the request is already loaded the
        // map is drawn here, otherwise render() draws it later because framed is still false. The
        // initial padding copies the overlay height measured so far.
        if (mapFragment != null) mapFragment.getMapAsync(m -> {
            map = m;
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setPadding(0, overlay.getHeight(), 0, 0);
            if (request != null) renderMap(null);
        });

        // Referência carrega em paralelo ao pedido.
        disposables.add(AssistClient.get().reference()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    // Reference data can arrive after the first poll, so render() runs again to
                    // pick up the category timeline; errors are swallowed and the screen keeps
                    // rendering without it.
                    reference = r;
                    if (request != null) render();
                }, e -> {}));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the polling loop stopped in onPause with an immediate fetch.
        refresh();
    }

    @Override
    protected void onPause() {
        // Stops the scheduled poll so nothing new is posted while the activity is not in the
        // foreground.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposes all pending subscriptions before the views go away.
        disposables.clear();
        super.onDestroy();
    }

    // ---------------- Polling ----------------

    private void refresh() {
        // Cancelling first keeps a single loop: refresh is also called from onResume, act and pay,
        // and without this a manual refresh would leave an extra scheduled poll running alongside.
        handler.removeCallbacks(poll);
        disposables.add(AssistClient.get().request(code)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    // A successful poll hides any error banner left by earlier failures.
                    tvError.setVisibility(View.GONE);
                    request = r;
                    String status = Json.str(r, "status", "");
                    // Outside the live statuses the telemetry text and route are dropped before
                    // render(), so an old ETA or path is never shown, e.g. after COMPLETED.
                    if (!LIVE_LOCATION.contains(status)) {
                        trackingExtra = "";
                        renderRoute(null);
                    }
                    // render() runs before loadTracking, so telemetry that arrives afterwards
                    // overwrites the status detail with a fresh ETA.
                    render();
                    if (LIVE_LOCATION.contains(status)) loadTracking();
                    // Lista de prestadores só com a escolha aberta; atualiza a cada
                    // 3 ciclos de polling.
                    if ("SEARCHING".equals(status) && choiceOpen() && pollCount % 3 == 0) {
                        loadProviders();
                    }
                    // Incremented after the check, so the very first poll (count 0) always loads
                    // the list.
                    pollCount++;
                    // Reschedules only for non-terminal statuses while the screen is resumed, e.g.
                    // EN_ROUTE keeps polling while CANCELLED, or a reply after onPause, stops it.
                    if (!TERMINAL.contains(status)
                            && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.postDelayed(poll, POLL_MS);
                    }
                }, e -> {
                    // On failure the last rendered state stays on screen; the banner explains the
                    // retry, which is scheduled after 10 seconds.
                    tvError.setText(AssistErrors.message(e) + " Tentando de novo…");
                    tvError.setVisibility(View.VISIBLE);
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.postDelayed(poll, POLL_MS * 2);
                    }
                }));
    }

    /** Telemetria do prestador: ETA, posição e rota. */
    private void loadTracking() {
        disposables.add(AssistClient.get().tracking(code)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    // A missing ETA yields -1 and no text; e.g. eta 7 gives "Chegada estimada em
                    // ~7 min", and a stale location adds a second line below it.
                    long eta = Json.num(t, "eta_minutes", -1);
                    String extra = eta >= 0 ? "Chegada estimada em ~" + eta + " min" : "";
                    if (Json.bool(t, "location_stale")) {
                        extra += (extra.isEmpty() ? "" : "\n")
                                + "Localização do prestador desatualizada.";
                    }
                    // Stored so later render() calls can show it; the view is set directly only
                    // when non-empty, leaving render's text otherwise.
                    trackingExtra = extra;
                    if (!extra.isEmpty()) tvStatusDetail.setText(extra);
                    // Missing provider_location or route objects pass null, so renderMap keeps the
                    // existing marker and renderRoute removes the line.
                    renderMap(Json.obj(t, "provider_location"));
                    renderRoute(Json.obj(t, "route"));
                }, e -> { /* telemetria é best-effort */ }));
    }

    // ---------------- Seleção de prestador ----------------

    /** A escolha está aberta quando habilitada e sem proposta aguardando resposta. */
    private boolean choiceOpen() {
        // Worked cases: choice {"enabled": true} with no awaiting object is open; any awaiting
        // object or a missing choice closes it.
        JsonObject choice = Json.obj(request, "choice");
        return choice != null && Json.bool(choice, "enabled")
                && Json.obj(choice, "awaiting") == null;
    }

    private void loadProviders() {
        // Asks the server for providers ordered by distance; results replace the list in
        // renderProviders.
        disposables.add(AssistClient.get().providers(code, "distance")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderProviders, e -> {
                    // On failure the list is replaced by a single caption carrying the error
                    // message.
                    llProviders.removeAllViews();
                    llProviders.addView(caption(AssistErrors.message(e)));
                }));
    }

    /**
     * Rebuilds every section from the request field; called after each poll and when reference
     * data arrives, so apart from the one-shot prompts it only sets view state.
     */
    private void render() {
        JsonObject r = request;
        String status = Json.str(r, "status", "");

        // An open choice overrides the server label, telling the user that nothing is sent until
        // they pick a provider.
        if ("SEARCHING".equals(status) && choiceOpen()) {
            tvStatus.setText("Escolha o prestador");
            tvStatusDetail.setText("Seu pedido só é enviado depois que você tocar em Escolher.");
        } else {
            tvStatus.setText(Json.str(r, "status_label", status));
            // statusHint returns an empty string for statuses without a description, which the
            // next lines use to decide between hint and telemetry text.
            String hint = statusHint(status);
            // Cancelado mantém o motivo; os demais sem dica mostram o ETA da telemetria.
            tvStatusDetail.setText(hint.isEmpty() && !"CANCELLED".equals(status) ? trackingExtra : hint);
        }

        renderSteps(status);

        // The PIN card is shown only while a PIN exists and is not yet verified; its text is
        // updated whenever a PIN is present.
        String pin = Json.str(r, "start_pin");
        cardPin.setVisibility(pin != null && !Json.bool(r, "pin_verified") ? View.VISIBLE : View.GONE);
        if (pin != null) tvPin.setText(pin);

        renderSearching(status);
        renderProvider();
        renderQuote();
        // The return value drives both the one-shot payment reminder and the hiding of the rating
        // offer below.
        boolean paymentPending = renderPayment(status);
        renderDetails();

        btnCancel.setVisibility(Json.bool(r, "can_cancel") ? View.VISIBLE : View.GONE);

        // The reminder opens only once even though paymentPending stays true across polls.
        if (paymentPending && !paymentPrompted) {
            paymentPrompted = true;
            showPaymentPrompt();
        }

        // A avaliação só é oferecida sem pagamento pendente.
        boolean show = ("COMPLETED".equals(status) || "CLOSED".equals(status))
                && !paymentPending
                && !Json.bool(r, "rated") && Json.obj(r, "provider") != null;
        // Worked case: COMPLETED with a PIX charge unsettled hides the button; once the status is
        // settled and rated is still false it appears. CASH never counts as pending, so rating is
        // offered right away.
        btnRate.setVisibility(show ? View.VISIBLE : View.GONE);
        // The sheet opens automatically only the first time; later renders just keep the button
        // visible.
        if (show && !ratingPrompted) {
            ratingPrompted = true;
            showRating();
        }

        // Until the camera is framed, each render retries drawing the map, covering a map that
        // arrived early or had no size yet.
        if (map != null && !framed) renderMap(null);
    }

    /** Descrição de cada estado. */
    private String statusHint(String status) {
        // Only these statuses have a fixed description; every other status returns empty and falls
        // back to telemetry text in render.
        switch (status) {
            case "SEARCHING":
                return "Estamos encontrando o prestador mais adequado perto de você.";
            case "SCHEDULED":
                return "Atendimento agendado.";
            case "NO_PROVIDER":
                return "Nenhum prestador disponível agora. A central foi avisada; tente novamente em alguns minutos.";
            case "CANCELLED":
                // The cancel reason comes from the request; without one the hint is empty and
                // render leaves the detail blank rather than showing telemetry.
                String reason = Json.str(request, "cancel_reason");
                return reason != null ? "Motivo: " + reason : "";
            case "COMPLETED":
                return "Serviço concluído.";
            case "CLOSED":
                return "Atendimento encerrado. Obrigado!";
            default:
                return "";
        }
    }

    /**
     * Linha das três fases (chegada, serviço, conclusão) com o prestador em campo;
     * nos demais status, barra de progresso do fluxo da categoria.
     */
    private void renderSteps(String status) {
        // ACCEPTED and EN_ROUTE mean the provider is travelling; atScene also counts the finishing
        // statuses so the arrival step stays lit to the end.
        boolean enRoute = "ACCEPTED".equals(status) || "EN_ROUTE".equals(status);
        boolean atScene = AT_CUSTOMER.contains(status) || FINISHING.contains(status);
        View steps = findViewById(R.id.btnStatusSteps);
        // The phase strip is shown only with a provider in the field; otherwise the category
        // progress bar below is used.
        steps.setVisibility((enRoute || atScene) ? View.VISIBLE : View.GONE);

        if (!enRoute && !atScene) {
            // Without a category flow the TOW timeline is looked up.
            String flow = Json.str(Json.obj(request, "category"), "flow", "TOW");
            JsonArray timeline = Json.arr(Json.obj(reference, "timelines"), flow);
            int index = -1;
            // The loop keeps the last matching position if a status appears more than once.
            for (int i = 0; i < timeline.size(); i++) {
                if (status.equals(timeline.get(i).getAsString())) index = i;
            }
            // Worked case: a five-entry timeline with the status at index 1 gives max 5 and
            // progress 2; a status not in the timeline, or an empty timeline, hides the bar.
            if (timeline.size() == 0 || index < 0) {
                pbSteps.setVisibility(View.GONE);
            } else {
                pbSteps.setVisibility(View.VISIBLE);
                pbSteps.setMax(timeline.size());
                pbSteps.setProgress(index + 1);
            }
            return;
        }

        // Worked cases: EN_ROUTE lights nothing; ARRIVED lights arrival; IN_SERVICE lights arrival
        // and service plus the first connector; COMPLETED lights all three icons and both
        // connectors.
        boolean service = atScene && !"ARRIVED".equals(status);
        boolean finished = FINISHING.contains(status);

        ((ImageView) findViewById(R.id.stepArrivedImg)).setImageResource(atScene
                ? R.drawable.ic_arrived_select : R.drawable.ic_arrived);
        ((ImageView) findViewById(R.id.stepServiceImg)).setImageResource(service
                ? R.drawable.ic_pickup_select : R.drawable.ic_pickup);
        ((ImageView) findViewById(R.id.stepFinishedImg)).setImageResource(finished
                ? R.drawable.ic_finished_select : R.drawable.ic_finished);

        int accent = ContextCompat.getColor(this, R.color.ds_primary);
        int idle = ContextCompat.getColor(this, R.color.ds_border);
        findViewById(R.id.stepArrivedLine).setBackgroundColor(service ? accent : idle);
        findViewById(R.id.stepServiceLine).setBackgroundColor(finished ? accent : idle);

        TextView label = findViewById(R.id.tvStepLabel);
        label.setText(getString(R.string.assist_steps_label,
                Json.str(request, "status_label", status)));

        // Cores do cartão conforme a fase atual.
        int bg;
        int fg;
        // Checked from the latest phase down, because finishing statuses also satisfy service and
        // atScene.
        if (finished) {
            bg = R.color.assist_phase_done_bg; fg = R.color.assist_phase_done_fg;
        } else if (service) {
            bg = R.color.assist_phase_service_bg; fg = R.color.assist_phase_service_fg;
        } else if (atScene) {
            bg = R.color.assist_phase_onsite_bg; fg = R.color.assist_phase_onsite_fg;
        } else {
            bg = R.color.assist_phase_route_bg; fg = R.color.assist_phase_route_fg;
        }
        GradientDrawable card = new GradientDrawable();
        card.setColor(ContextCompat.getColor(this, bg));
        // ANDing with 0x55FFFFFF keeps the foreground RGB and, for an opaque colour, lowers alpha
        // to 0x55, giving a faint border in the phase colour.
        card.setStroke(dp(1), ContextCompat.getColor(this, fg) & 0x55FFFFFF);
        card.setCornerRadius(getResources().getDimension(R.dimen.ds_radius_lg));
        steps.setBackground(card);
        label.setTextColor(ContextCompat.getColor(this, fg));

        // The strip replaces the progress bar in these statuses.
        pbSteps.setVisibility(View.GONE);
    }

    private void renderSearching(String status) {
        // The searching card exists only in SEARCHING; every other status hides it.
        if (!"SEARCHING".equals(status)) {
            cardSearching.setVisibility(View.GONE);
            return;
        }
        cardSearching.setVisibility(View.VISIBLE);
        JsonObject choice = Json.obj(request, "choice");
        JsonObject awaiting = Json.obj(choice, "awaiting");

        // Barra indeterminada enquanto procura; some quando a escolha está aberta.
        pbSearching.setVisibility(choiceOpen() ? View.GONE : View.VISIBLE);

        if (awaiting != null) {
            // Proposta pendente: mostra a espera pela resposta e limpa a lista.
            long left = Json.num(awaiting, "seconds_left", 0);
            tvSearching.setText("Aguardando " + Json.str(awaiting, "provider_name", "o prestador")
                    + " aceitar (" + left + " s)…");
            // While an offer waits for the provider, the choice list is cleared so no second
            // provider can be picked.
            llProviders.removeAllViews();
        } else if (choice != null && Json.bool(choice, "enabled")) {
            // The list itself is filled asynchronously by loadProviders on every third poll.
            tvSearching.setText("Prestadores disponíveis perto de você:");
        } else {
            tvSearching.setText("Procurando o prestador compatível mais próximo…");
            llProviders.removeAllViews();
        }
    }

    private void renderProviders(JsonObject response) {
        // The list is rebuilt from scratch on every load, so rows never duplicate.
        llProviders.removeAllViews();
        JsonArray providers = Json.arr(response, "data");
        if (providers.size() == 0) {
            llProviders.addView(caption("Nenhum prestador disponível no momento. Continuamos procurando."));
            return;
        }
        // Nome, avaliação, atendimentos, distância e equipamento de cada prestador.
        for (JsonElement e : providers) {
            JsonObject p = e.getAsJsonObject();
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            TextView info = new TextView(this);
            info.setTextAppearance(R.style.Ds_Text_Body);
            JsonObject unit = Json.obj(p, "unit");
            // A missing rating is shown as 0.0; e.g. rating 4.75 and 12 jobs give "★ 4.8 · 12
            // atendimentos", with the decimal separator of the device locale.
            StringBuilder summary = new StringBuilder()
                    .append(Json.str(p, "name", "Prestador"))
                    .append(String.format(Locale.getDefault(), "\n★ %.1f · %d atendimentos",
                            Json.dbl(p, "rating") == null ? 0.d : Json.dbl(p, "rating"),
                            Json.num(p, "completed_jobs", 0)));
            // The distance line appears only when distance_km is present; e.g. 3.2 km with eta 9
            // gives "3.2 km · ~9 min".
            Double km = Json.dbl(p, "distance_km");
            if (km != null) {
                summary.append(String.format(Locale.getDefault(), "\n%.1f km · ~%d min",
                        km, Json.num(p, "eta_minutes", 0)));
            }
            if (unit != null) {
                summary.append("\n").append(Json.str(unit, "equipment_label", ""))
                        .append(" ").append(Json.str(unit, "model", ""));
            }
            info.setText(summary.toString());
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            MaterialButton choose = new MaterialButton(this);
            choose.setText("Escolher");
            // Each button captures its own provider id; a missing id defaults to 0.
            long providerId = Json.num(p, "provider_id", 0);
            // Choosing goes through act, so it is ignored while another action is in flight.
            choose.setOnClickListener(v -> choose(providerId));
            row.addView(choose);
            llProviders.addView(row);
        }
    }

    /**
     * The card is hidden until the request has a provider object.
     */
    private void renderProvider() {
        JsonObject provider = Json.obj(request, "provider");
        if (provider == null) {
            cardProvider.setVisibility(View.GONE);
            return;
        }
        cardProvider.setVisibility(View.VISIBLE);
        tvProviderName.setText(Json.str(provider, "name", "Prestador"));

        // Só recarrega o avatar se a URL mudou.
        String avatar = imageUrl(Json.str(provider, "avatar"));
        // A null avatar leaves whatever image was last loaded; only a new non-empty URL triggers a
        // Glide load.
        if (avatar != null && !avatar.equals(shownAvatar)) {
            shownAvatar = avatar;
            loadAvatar(avatar, findViewById(R.id.ivProvider));
        }

        StringBuilder info = new StringBuilder();
        Double rating = Json.dbl(provider, "rating");
        // A rating of zero or less is treated as no rating and omitted.
        if (rating != null && rating > 0) info.append(String.format(Locale.getDefault(), "★ %.1f", rating));
        JsonObject unit = Json.obj(request, "unit");
        if (unit != null) {
            if (info.length() > 0) info.append("  ·  ");
            info.append(Json.str(unit, "equipment_label", "")).append(" ")
                    .append(Json.str(unit, "model", ""));
            String plate = Json.str(unit, "plate");
            if (plate != null) info.append("  ·  ").append(plate);
        }
        // trim removes the stray space when equipment label or model is empty.
        tvProviderInfo.setText(info.toString().trim());

        // Ligação e chat só quando o contato está liberado.
        boolean contactAllowed = Json.bool(request, "contact_open");
        String phone = Json.str(provider, "phone");
        // Calling needs both an open contact and a phone; chat needs only the open contact.
        btnCall.setVisibility(contactAllowed && phone != null ? View.VISIBLE : View.GONE);
        btnCall.setOnClickListener(v -> startActivity(new Intent(
                Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        btnChat.setVisibility(contactAllowed ? View.VISIBLE : View.GONE);
        long unread = Json.num(request, "unread_messages", 0);
        // e.g. three unread messages give "Chat (3)".
        btnChat.setText(unread > 0 ? "Chat (" + unread + ")" : "Chat");

        // The sheet reads request at click time, so it reflects the latest poll rather than the
        // one that set this listener.
        findViewById(R.id.btnProviderDetails).setOnClickListener(v -> showProviderDetails());
    }

    /** Detalhes do prestador: avatar, nota e o veículo do atendimento. */
    private void showProviderDetails() {
        // Does nothing if the provider disappeared between render and the tap.
        JsonObject provider = Json.obj(request, "provider");
        if (provider == null) return;

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View content = getLayoutInflater().inflate(R.layout.dialog_assist_provider, null);

        // The URL may be null; both placeholder and error drawables are the user icon, so the
        // avatar falls back to it.
        loadAvatar(imageUrl(Json.str(provider, "avatar")), content.findViewById(R.id.ivAvatar));
        ((TextView) content.findViewById(R.id.tvName)).setText(Json.str(provider, "name", "Prestador"));

        Double rating = Json.dbl(provider, "rating");
        ((TextView) content.findViewById(R.id.tvRating)).setText(rating != null && rating > 0
                ? String.format(Locale.getDefault(), "★ %.1f", rating)
                : getString(R.string.assist_provider_no_rating));

        LinearLayout info = content.findViewById(R.id.llInfo);
        JsonObject unit = Json.obj(request, "unit");
        if (unit != null) {
            // Trimming makes two empty parts produce an empty string, which skips the vehicle row.
            String vehicle = (Json.str(unit, "equipment_label", "") + " "
                    + Json.str(unit, "model", "")).trim();
            if (!vehicle.isEmpty()) {
                info.addView(infoRow(getString(R.string.assist_provider_vehicle), vehicle));
            }
            String plate = Json.str(unit, "plate");
            if (plate != null) {
                info.addView(infoRow(getString(R.string.assist_provider_plate), plate));
            }

            // Capacidade de carga do equipamento.
            Double maxWeight = Json.dbl(unit, "max_weight_kg");
            Double maxLength = Json.dbl(unit, "max_length_m");
            StringBuilder capacity = new StringBuilder();
            // Worked case: 3500 kg and 6.5 m give "até 3500 kg  ·  até 6.5 m"; a zero or missing
            // value drops its part, and both missing drop the row.
            if (maxWeight != null && maxWeight > 0) {
                capacity.append(String.format(Locale.getDefault(), "até %.0f kg", maxWeight));
            }
            if (maxLength != null && maxLength > 0) {
                if (capacity.length() > 0) capacity.append("  ·  ");
                capacity.append(String.format(Locale.getDefault(), "até %.1f m", maxLength));
            }
            if (capacity.length() > 0) {
                info.addView(infoRow(getString(R.string.assist_provider_capacity), capacity.toString()));
            }
        }

        // A new sheet is built on every tap and is not kept in a field.
        dialog.setContentView(content);
        dialog.show();
    }

    /** Timeline do pedido a partir dos `timestamps`. */
    private void showTimeline() {
        // Missing timestamps make every row below show a dash, because formatTime returns one for
        // null.
        JsonObject times = Json.obj(request, "timestamps");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(20), dp(24), dp(24));

        TextView title = new TextView(this);
        title.setTextAppearance(R.style.Ds_Text_H2);
        title.setText(R.string.assist_steps_title);
        content.addView(title);

        TextView current = new TextView(this);
        current.setTextAppearance(R.style.Ds_Text_Body_Secondary);
        current.setText(Json.str(request, "status_label", ""));
        current.setPadding(0, dp(4), 0, dp(8));
        content.addView(current);

        // The five steps are always listed in this fixed order; steps not yet reached show a dash.
        String[][] steps = {
                {"created_at", "Solicitação enviada"},
                {"accepted_at", "Prestador aceitou"},
                {"arrived_at", "Prestador chegou ao local"},
                {"started_at", "Serviço iniciado"},
                {"completed_at", "Serviço concluído"},
        };
        for (String[] step : steps) {
            content.addView(infoRow(step[1], formatTime(Json.str(times, step[0]))));
        }
        // The cancellation row is added only when a cancellation time exists.
        String cancelled = Json.str(times, "cancelled_at");
        if (cancelled != null) {
            content.addView(infoRow("Cancelado", formatTime(cancelled)));
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(content);
        dialog.show();
    }

    /**
     * Formata ISO-8601 (com offset "+00:00" ou "Z") como "dd/MM HH:mm" na zona local.
     */
    private static String formatTime(String iso) {
        // Anything shorter than 19 characters, the length of the date-time part without offset, is
        // shown as a dash.
        if (iso == null || iso.length() < 19) return "—";
        try {
            String normalized;
            // Only the first 19 characters are kept, dropping fractional seconds; a trailing Z
            // becomes the numeric offset +0000.
            if (iso.endsWith("Z")) {
                normalized = iso.substring(0, 19) + "+0000";
            } else {
                // "+00:00" -> "+0000" (o padrão "Z" do SimpleDateFormat não
                // aceita o offset com dois-pontos).
                normalized = iso.substring(0, 19) + iso.substring(iso.length() - 6).replace(":", "");
            }
            // Parsing uses Locale.US so the pattern is read the same on every device.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized);
            if (date == null) return "—";
            // The parsed instant is printed in the device's default time zone and locale.
            return new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(date);
        } catch (ParseException | StringIndexOutOfBoundsException e) {
            // Malformed strings, including offsets that do not parse, end here and show a dash.
            return "—";
        }
    }

    /** Resolve um caminho relativo do armazenamento para URL completa. */
    private static String imageUrl(String avatar) {
        // Null or empty input gives null; values starting with "http" are returned unchanged,
        // anything else is prefixed with the storage base.
        if (avatar == null || avatar.isEmpty()) return null;
        return avatar.startsWith("http") ? avatar : "https://assist.example/storage/" + avatar;
    }

    private void loadAvatar(String url, ImageView target) {
        // Glide.with(this) ties the load to the activity lifecycle; dontAnimate avoids a crossfade
        // when the same slot is reused.
        Glide.with(this)
                .load(url)
                .apply(RequestOptions.placeholderOf(R.drawable.ic_user_placeholder)
                        .error(R.drawable.ic_user_placeholder)
                        .dontAnimate())
                .into(target);
    }

    /** Linha rótulo/valor usada no modal do prestador e na timeline. */
    private View infoRow(String label, String value) {
        // Weights 1 and 2 give the label a third of the width and the right-aligned value two
        // thirds.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, dp(8));
        TextView tvLabel = new TextView(this);
        tvLabel.setTextAppearance(R.style.Ds_Text_Body_Secondary);
        tvLabel.setText(label);
        row.addView(tvLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tvValue = new TextView(this);
        tvValue.setTextAppearance(R.style.Ds_Text_Body);
        tvValue.setGravity(Gravity.END);
        tvValue.setText(value);
        row.addView(tvValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        return row;
    }

    private void renderQuote() {
        JsonObject pending = null;
        // If several quotes are PENDING, the last one in the array is shown.
        for (JsonElement e : Json.arr(request, "quotes")) {
            JsonObject q = e.getAsJsonObject();
            if ("PENDING".equals(Json.str(q, "status"))) pending = q;
        }
        if (pending == null) {
            cardQuote.setVisibility(View.GONE);
            return;
        }
        cardQuote.setVisibility(View.VISIBLE);
        // Starts with the quote reason, then one bullet per item with its amount formatted by
        // Json.money.
        StringBuilder text = new StringBuilder(Json.str(pending, "reason", ""));
        for (JsonElement e : Json.arr(pending, "items")) {
            JsonObject item = e.getAsJsonObject();
            text.append("\n• ").append(Json.str(item, "label", "")).append(": ")
                    .append(Json.money(Json.num(item, "cents", 0L)));
        }
        // e.g. previous_cents 15000 and new_cents 18000 show the old and new totals formatted by
        // Json.money.
        text.append("\n\nDe ").append(Json.money(Json.num(pending, "previous_cents", 0)))
                .append(" para ").append(Json.money(Json.num(pending, "new_cents", 0)));
        tvQuote.setText(text.toString());

        // Listeners are replaced on every render, each capturing the id of the quote currently
        // shown.
        long quoteId = Json.num(pending, "id", 0);
        btnApprove.setOnClickListener(v -> decideQuote(quoteId, "APPROVE"));
        btnReject.setOnClickListener(v -> decideQuote(quoteId, "REJECT"));
    }

    /**
     * Cobrança exibida quando o serviço terminou e o pagamento não foi liquidado.
     * Retorna true quando há um botão de pagamento a usar.
     */
    private boolean renderPayment(String status) {
        // Payment is awaited only in COMPLETED or UNDER_REVIEW with an unsettled status; a missing
        // payment_status counts as unsettled.
        String paymentStatus = Json.str(request, "payment_status", "");
        boolean awaiting = (("COMPLETED".equals(status) || "UNDER_REVIEW".equals(status))
                && !SETTLED_PAYMENT.contains(paymentStatus));
        if (!awaiting) {
            cardPayment.setVisibility(View.GONE);
            return false;
        }
        cardPayment.setVisibility(View.VISIBLE);

        JsonObject amounts = Json.obj(request, "amounts");
        // final_cents wins, then current_cents, then 0.
        long total = Json.num(amounts, "final_cents",
                Json.num(amounts, "current_cents", 0));
        String mode = Json.str(request, "payment_mode", "");
        // The server label is preferred, with AssistRequestActivity.paymentLabel as fallback for
        // the raw mode.
        String modeLabel = Json.str(request, "payment_mode_label",
                AssistRequestActivity.paymentLabel(mode));
        tvPayment.setText("Total: " + Json.money(total) + "\nForma: " + modeLabel);

        // Each online mode wires the button to its own AssistClient call; CASH and unknown modes
        // hide it.
        switch (mode) {
            case "CASH":
                tvPayment.append("\nPague diretamente ao prestador.");
                btnPay.setVisibility(View.GONE);
                break;
            case "PIX":
                btnPay.setVisibility(View.VISIBLE);
                btnPay.setText("Gerar código PIX");
                btnPay.setOnClickListener(v -> pay(AssistClient.get().payPix(code), mode));
                break;
            case "CARD":
                btnPay.setVisibility(View.VISIBLE);
                btnPay.setText("Pagar com cartão");
                btnPay.setOnClickListener(v -> pay(AssistClient.get().payCard(code), mode));
                break;
            case "WALLET":
                btnPay.setVisibility(View.VISIBLE);
                btnPay.setText("Pagar com saldo da carteira");
                btnPay.setOnClickListener(v -> pay(AssistClient.get().payWallet(code), mode));
                break;
            default:
                btnPay.setVisibility(View.GONE);
                break;
        }
        // True only for PIX, CARD and WALLET, so cash payment never triggers the reminder or
        // blocks the rating offer.
        return btnPay.getVisibility() == View.VISIBLE;
    }

    /** Lembrete do pagamento pendente. */
    private void showPaymentPrompt() {
        JsonObject amounts = Json.obj(request, "amounts");
        // Uses the same total rule as renderPayment so the dialog and card agree.
        long total = Json.num(amounts, "final_cents",
                Json.num(amounts, "current_cents", 0));
        String mode = Json.str(request, "payment_mode_label", "");
        // The positive button reuses btnPay's label and click, so the dialog path is identical to
        // the card button; render calls renderPayment before this, so both are already set.
        new AlertDialog.Builder(this)
                .setTitle("Serviço concluído")
                .setMessage("Total: " + Json.money(total)
                        + "\nForma de pagamento: " + mode
                        + "\n\nConclua o pagamento para finalizar o atendimento.")
                .setPositiveButton(btnPay.getText(), (d, w) -> btnPay.performClick())
                .setNegativeButton("Depois", null)
                .show();
    }

    /** Texto do cartão de detalhes do pedido. */
    private void renderDetails() {
        // Each section is appended only when its object or field is present.
        JsonObject r = request;
        StringBuilder sb = new StringBuilder();
        JsonObject category = Json.obj(r, "category");
        if (category != null) sb.append("Serviço: ").append(Json.str(category, "name", "")).append("\n");
        JsonObject vehicle = Json.obj(r, "vehicle");
        if (vehicle != null) {
            sb.append("Veículo: ").append(Json.str(vehicle, "brand", "")).append(" ")
                    .append(Json.str(vehicle, "model", ""));
            String plate = Json.str(vehicle, "plate");
            if (plate != null) sb.append(" · ").append(plate);
            sb.append("\n");
        }
        JsonObject origin = Json.obj(r, "origin");
        if (origin != null) sb.append("Local: ").append(Json.str(origin, "address", "")).append("\n");
        JsonObject destination = Json.obj(r, "destination");
        if (destination != null) sb.append("Destino: ").append(Json.str(destination, "address", "")).append("\n");
        JsonObject amounts = Json.obj(r, "amounts");
        if (amounts != null) {
            // Shows current_cents, falling back to estimate_cents and then 0.
            sb.append("Valor: ")
                    .append(Json.money(Json.num(amounts, "current_cents",
                            Json.num(amounts, "estimate_cents", 0))))
                    .append("\n");
        }
        String problem = Json.str(r, "problem_description");
        if (problem != null) sb.append("Problema: ").append(problem);
        // trim drops the trailing newline left by the last section.
        tvDetails.setText(sb.toString().trim());
    }

    /** Desenha a rota (polilinha codificada) no mapa. */
    private void renderRoute(JsonObject route) {
        // Before the map is ready the route is skipped; the next telemetry call draws it.
        if (map == null) return;
        String points = Json.str(route, "points");
        // Sem rota, remove a linha.
        if (points == null || points.isEmpty()) {
            if (routeLine != null) routeLine.remove();
            routeLine = null;
            routePoints = null;
            return;
        }
        // Mesma geometria → não redesenha a cada polling.
        if (points.equals(routePoints) && routeLine != null) return;
        routePoints = points;

        // The old line is removed before the new one so only one route is ever on the map.
        if (routeLine != null) routeLine.remove();
        // PolyUtil.decode expands the encoded polyline format; zIndex 0 keeps it below the markers
        // at 1 and 2.
        routeLine = map.addPolyline(new PolylineOptions()
                .addAll(PolyUtil.decode(points))
                .width(dp(5))
                .color(ContextCompat.getColor(this, R.color.ds_primary_dark))
                .zIndex(0f));
    }

    /**
     * Marcadores e enquadramento. A câmera é enquadrada só uma vez; depois disso
     * apenas o marcador do prestador é atualizado.
     */
    private void renderMap(JsonObject providerLocation) {
        // Both the map and a request are required, since markers come from the request's origin
        // and destination.
        if (map == null || request == null) return;
        LatLng origin = point(Json.obj(request, "origin"));
        LatLng destination = point(Json.obj(request, "destination"));
        LatLng provider = point(providerLocation);

        // Início e destino são desenhados até o primeiro enquadramento.
        if (!framed) {
            // clear() removes every overlay, including the provider marker and route, so their
            // references are reset; the route returns on the next telemetry.
            map.clear();
            providerMarker = null;
            routeLine = null;
            routePoints = null;
            if (origin != null) {
                map.addMarker(new MarkerOptions().position(origin)
                        .title("Local do atendimento")
                        .icon(markerIcon(R.drawable.carro_cliente, MARKER_RED, Color.WHITE))
                        .anchor(0.5f, 0.5f).zIndex(1f));
            }
            if (destination != null) {
                map.addMarker(new MarkerOptions().position(destination)
                        .title("Destino")
                        .icon(markerIcon(R.drawable.destino, MARKER_GREEN, Color.WHITE))
                        .anchor(0.5f, 0.5f).zIndex(1f));
            }
        }

        // The provider marker is created once and then only moved; a missing location leaves it
        // where it was.
        if (provider != null) {
            if (providerMarker == null) {
                providerMarker = map.addMarker(new MarkerOptions().position(provider)
                        .title("Prestador")
                        .icon(markerIcon(R.drawable.guincheiro,
                                ContextCompat.getColor(this, R.color.ds_primary), Color.BLACK))
                        .anchor(0.5f, 0.5f).zIndex(2f));
            } else {
                // Mesmo marcador a cada polling: só atualiza a posição.
                providerMarker.setPosition(provider);
            }
        }

        // Bounds include only the points present, counted for the single-point case.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int points = 0;
        for (LatLng p : new LatLng[]{origin, destination, provider}) {
            if (p != null) { bounds.include(p); points++; }
        }
        // With no coordinates the camera stays put and framed remains false.
        if (points == 0 || framed) return;
        try {
            // One point centres the camera at zoom 15; two or more fit them all with 48dp padding.
            if (points == 1) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        origin != null ? origin : provider, 15));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(48)));
            }
            // After this the clear, fixed markers and camera are skipped; later calls only move
            // the provider marker.
            framed = true;
        } catch (IllegalStateException ignored) {
            // Mapa ainda sem tamanho — o próximo ciclo tenta de novo.
        }
    }

    /** Marcador circular com anel branco e ícone tingido no centro. */
    private BitmapDescriptor markerIcon(int drawableResource, int backgroundColor, int iconColor) {
        // A 46dp disc, a 3dp white ring and a 10dp inset leave a 26dp icon area in the centre.
        int size = dp(46);
        int ringSize = dp(3);
        int padding = dp(10);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;

        paint.setColor(Color.WHITE);
        // A full white circle under a coloured circle smaller by the ring width produces the white
        // ring.
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(backgroundColor);
        canvas.drawCircle(center, center, center - ringSize, paint);

        Drawable icon = ContextCompat.getDrawable(this, drawableResource);
        if (icon != null) {
            // mutate() keeps the tint from leaking into other users of the same drawable resource.
            icon = icon.mutate();
            // SRC_IN repaints every opaque pixel of the icon in iconColor, keeping its shape.
            icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
            icon.setBounds(padding, padding, size - padding, size - padding);
            icon.draw(canvas);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Returns null when the object or either coordinate is missing, which callers treat as no
     * point.
     */
    private static LatLng point(JsonObject coordinate) {
        Double lat = Json.dbl(coordinate, "latitude");
        Double lng = Json.dbl(coordinate, "longitude");
        return lat != null && lng != null ? new LatLng(lat, lng) : null;
    }

    // ---------------- Ações ----------------

    private void choose(long providerId) {
        // Body is {"provider_id": id}; act then resets pollCount so the list reloads on the next
        // poll.
        JsonObject body = new JsonObject();
        body.addProperty("provider_id", providerId);
        act(AssistClient.get().choose(code, body), "Pedido enviado ao prestador.");
    }

    private void decideQuote(long quoteId, String decision) {
        JsonObject body = new JsonObject();
        // Sends APPROVE or REJECT; the toast text follows the same decision.
        body.addProperty("decision", decision);
        act(AssistClient.get().decideQuote(code, quoteId, body),
                "APPROVE".equals(decision) ? "Orçamento aprovado." : "Orçamento recusado.");
    }

    private void confirmCancel() {
        // The reason is optional: an empty field sends a body without the reason property.
        EditText reason = new EditText(this);
        reason.setHint("Motivo (opcional)");
        reason.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new AlertDialog.Builder(this)
                .setTitle("Cancelar solicitação?")
                .setMessage("Após o prazo gratuito pode haver taxa de cancelamento.")
                .setView(reason)
                .setNegativeButton("Voltar", null)
                .setPositiveButton("Cancelar pedido", (d, w) -> {
                    JsonObject body = new JsonObject();
                    String value = reason.getText().toString().trim();
                    if (!value.isEmpty()) body.addProperty("reason", value);
                    act(AssistClient.get().cancel(code, body), "Solicitação cancelada.");
                })
                .show();
    }

    // ---------------- Avaliação ----------------

    /** Conteúdo de fragment_rating_dialog (estrelas, comentário, Enviar) num BottomSheetDialog. */
    private void showRating() {
        // Prevents a second sheet from stacking when the button and the automatic prompt both
        // fire.
        if (ratingDialog != null && ratingDialog.isShowing()) return;
        JsonObject provider = Json.obj(request, "provider");
        View content = getLayoutInflater().inflate(R.layout.fragment_rating_dialog, null);
        ((TextView) content.findViewById(R.id.ratings_name)).setText(
                getString(R.string.assist_rate_provider, Json.str(provider, "name", "o prestador")));
        loadAvatar(imageUrl(Json.str(provider, "avatar")), content.findViewById(R.id.avatar));

        RatingBar bar = content.findViewById(R.id.rating);
        EditText comment = content.findViewById(R.id.comment);
        View submit = content.findViewById(R.id.submit);

        // Kept in a field so the guard above and goHome can find it.
        ratingDialog = new BottomSheetDialog(this);
        ratingDialog.setContentView(content);
        submit.setOnClickListener(v -> {
            if (busy) return;
            busy = true;
            submit.setEnabled(false);
            JsonObject body = new JsonObject();
            // The star value is rounded with a floor of 1; e.g. 0 stars sends 1 and 3.5 sends 4.
            body.addProperty("rating", Math.max(1, Math.round(bar.getRating())));
            String value = comment.getText().toString().trim();
            if (!value.isEmpty()) body.addProperty("comment", value);
            disposables.add(AssistClient.get().rate(code, body)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> {
                        busy = false;
                        toast("Obrigado pela avaliação!");
                        goHome();
                    }, e -> {
                        busy = false;
                        // 409: pedido já avaliado.
                        if (e instanceof HttpException && ((HttpException) e).code() == 409) {
                            goHome();
                            return;
                        }
                        // Other failures re-enable Enviar so the user can retry.
                        submit.setEnabled(true);
                        showError(AssistErrors.message(e));
                    }));
        });
        ratingDialog.show();
    }

    /** Fecha a avaliação e volta à tela principal. */
    private void goHome() {
        // The sheet is dismissed before the activity finishes, so no window outlives it.
        if (ratingDialog != null) ratingDialog.dismiss();
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes
        // activities above it.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    // ---------------- Pagamento ----------------

    private void pay(Observable<JsonObject> call, String mode) {
        // Shares busy with act and rating, so a payment cannot start while another action runs.
        if (busy) return;
        busy = true;
        btnPay.setEnabled(false);
        disposables.add(call
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    busy = false;
                    btnPay.setEnabled(true);
                    // Accepts both a response wrapped in "payment" and a flat payment object.
                    JsonObject payment = Json.obj(r, "payment") != null ? Json.obj(r, "payment") : r;
                    if ("PIX".equals(mode)) {
                        String copyPaste = Json.str(payment, "pix_copy_paste");
                        if (copyPaste == null) {
                            toast("O código PIX não foi gerado. Tente novamente.");
                        } else {
                            tvPixCode.setVisibility(View.VISIBLE);
                            tvPixCode.setText(copyPaste);
                            // Copia o código direto para a área de transferência.
                            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (clip != null) {
                                clip.setPrimaryClip(ClipData.newPlainText("PIX", copyPaste));
                            }
                            toast("Código PIX copiado. Cole no app do seu banco.");
                        }
                    } else if ("CARD".equals(mode)) {
                        // O cartão é pago no checkout externo.
                        String url = Json.str(payment, "checkout_url");
                        if (url != null) {
                            // Card payment opens the checkout URL in an external viewer.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else {
                            toast(Json.bool(payment, "is_test")
                                    ? "Cobrança de teste criada (sem link de pagamento)."
                                    : "Link de pagamento indisponível. Tente novamente.");
                        }
                    } else {
                        toast("Pagamento realizado.");
                    }

                    // Cobrança de teste: oferece simular a confirmação.
                    if (Json.bool(payment, "is_test") && !"WALLET".equals(mode)) {
                        offerTestConfirmation();
                    }
                    // Refreshing picks up the new payment status, which may hide the payment card.
                    refresh();
                }, e -> {
                    busy = false;
                    btnPay.setEnabled(true);
                    showError(AssistErrors.message(e));
                }));
    }

    private void offerTestConfirmation() {
        // The simulated confirmation goes through act, so it is blocked while another action is
        // busy.
        new AlertDialog.Builder(this)
                .setTitle("Ambiente de teste")
                .setMessage("Esta cobrança é de teste e não tem valor real. Simular a confirmação do pagamento?")
                .setPositiveButton("Simular pagamento",
                        (d, w) -> act(AssistClient.get().confirmTestPayment(code),
                                "Pagamento de teste confirmado."))
                .setNegativeButton("Agora não", null)
                .show();
    }

    /**
     * Runs a one-off action with the busy guard; both outcomes end with refresh so the screen
     * reflects the server state.
     */
    private void act(Observable<JsonObject> call, String success) {
        if (busy) return;
        busy = true;
        disposables.add(call
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    busy = false;
                    toast(success);
                    // Resetting the counter makes the next poll reload the provider list.
                    pollCount = 0;
                    refresh();
                }, e -> {
                    busy = false;
                    showError(AssistErrors.message(e));
                    // Refreshing after failure too, because the server state may have changed
                    // anyway.
                    refresh();
                }));
    }

    /**
     * Secondary-style text used for empty and error messages in the provider list.
     */
    private TextView caption(String text) {
        TextView tv = new TextView(this);
        tv.setTextAppearance(R.style.Ds_Text_Body_Secondary);
        tv.setText(text);
        tv.setPadding(0, dp(8), 0, dp(8));
        return tv;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; e.g. density 2.75 makes dp(46) = 126.5, rounded to
        // 127.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showError(String message) {
        // Errors use a modal dialog so they are not missed, unlike the transient toasts below.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
