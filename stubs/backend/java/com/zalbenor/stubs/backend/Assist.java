/*
 * Stand-in for the app's backend, assistance part (for tests and the README's start command):
 * catalog, reference data, vehicles, estimates from the haversine distance, idempotent requests,
 * paged history, providers ranked by distance, choice, cancel, quotes, payments, rating, chat and
 * telemetry with an encoded-polyline route. State is in memory; calls run under this object's lock.
 */
package com.zalbenor.stubs.backend;

import static com.zalbenor.stubs.backend.BackendServer.dbl;
import static com.zalbenor.stubs.backend.BackendServer.fail;
import static com.zalbenor.stubs.backend.BackendServer.invalid;
import static com.zalbenor.stubs.backend.BackendServer.num;
import static com.zalbenor.stubs.backend.BackendServer.o;
import static com.zalbenor.stubs.backend.BackendServer.ok;
import static com.zalbenor.stubs.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalbenor.stubs.backend.BackendServer.Reply;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Assist {

    static final int PAGE_SIZE = 10, AWAIT_SECONDS = 60, STALE_SECONDS = 120, RADIUS_KM = 50, KMH = 30;
    static final Map<String, List<String>> TIMELINES = Map.of(
            "TOW", List.of("SEARCHING", "ACCEPTED", "EN_ROUTE", "ARRIVED", "ASSESSING", "LOADED",
                    "IN_TRANSIT", "AT_DESTINATION", "COMPLETED", "CLOSED"),
            "ROADSIDE", List.of("SEARCHING", "ACCEPTED", "EN_ROUTE", "ARRIVED", "ASSESSING",
                    "IN_SERVICE", "COMPLETED", "CLOSED"));
    static final Map<String, String> LABELS = Map.ofEntries(Map.entry("SEARCHING", "Procurando prestador"),
            Map.entry("ACCEPTED", "Prestador confirmado"), Map.entry("EN_ROUTE", "Prestador a caminho"),
            Map.entry("ARRIVED", "Prestador no local"), Map.entry("ASSESSING", "Avaliando o veículo"),
            Map.entry("IN_SERVICE", "Em atendimento"), Map.entry("LOADED", "Veículo embarcado"),
            Map.entry("IN_TRANSIT", "A caminho do destino"), Map.entry("AT_DESTINATION", "No destino"),
            Map.entry("COMPLETED", "Serviço concluído"), Map.entry("CLOSED", "Encerrado"),
            Map.entry("CANCELLED", "Cancelado"), Map.entry("NO_PROVIDER", "Sem prestador disponível"));
    static final List<String> LIVE = List.of("ACCEPTED", "EN_ROUTE", "ARRIVED", "ASSESSING", "IN_SERVICE",
            "LOADED", "IN_TRANSIT");
    static final List<String> AT_SCENE = List.of("ARRIVED", "ASSESSING", "IN_SERVICE", "LOADED",
            "IN_TRANSIT", "AT_DESTINATION");
    static final List<String> MODES = List.of("PIX", "CASH", "CARD", "WALLET");
    static final List<String> MODE_LABELS = List.of("PIX", "Dinheiro", "Cartão", "Saldo da carteira");
    static final JsonObject CLASSES = o("CAR", "Carro", "MOTORCYCLE", "Moto", "SUV", "SUV / Picape",
            "VAN", "Van / Utilitário");

    /** A provider of the roster, based at lat/lng, serving one flow. */
    record Provider(long id, String name, double rating, long jobs, String flow, double lat, double lng,
                    JsonObject unit) {
    }

    /** One assistance request. */
    static final class Req {
        String code, status = "SEARCHING", mode, payStatus = "PENDING", pin, cancelReason, address, destinationAddress,
                problem;
        JsonObject category, vehicle, times = new JsonObject();
        double oLat, oLng;
        Double dLat, dLng, pLat, pLng;
        long id, estimate, current, fixAt, awaitUntil, readUpTo;
        Long finalCents, rating;
        Provider chosen, provider;
        boolean pinVerified;
        final Set<Long> declined = new HashSet<>();
        final List<JsonObject> quotes = new ArrayList<>(), messages = new ArrayList<>();
    }

    final List<JsonObject> categories = List.of(
            category(1, "TOW_LIGHT", "Guincho", "TOW", "REQUIRED", 15000, 450),
            category(2, "BATTERY_JUMP", "Bateria (carga)", "ROADSIDE", "NONE", 9000, 0),
            category(3, "FUEL", "Pane seca", "ROADSIDE", "NONE", 8000, 0),
            category(4, "LOCKSMITH_KEY", "Chaveiro", "ROADSIDE", "NONE", 12000, 0),
            category(5, "TIRE_CHANGE", "Troca de pneu", "ROADSIDE", "NONE", 8500, 0));
    final List<Provider> providers = List.of(
            provider(11, "Carlos Mendes", 4.8, 312, "TOW", -23.561, -46.655, "Guincho plataforma",
                    "VW Delivery 11.180", "GUI1A23", 3500, 6.5),
            provider(12, "Roberta Lima", 4.6, 158, "TOW", -23.530, -46.600, "Guincho asa-delta",
                    "Ford Cargo 816", "GUI2B34", 4000, 7.0),
            provider(13, "José Almeida", 4.9, 421, "ROADSIDE", -23.600, -46.690, "Moto socorro",
                    "Honda CG 160", "MOT3C45", 0, 0),
            provider(14, "Fernanda Rocha", 4.7, 97, "ROADSIDE", -23.545, -46.610, "Utilitário de apoio",
                    "Fiat Strada", "UTL4D56", 650, 0),
            provider(15, "Paulo Nascimento", 4.5, 203, "TOW", -22.905, -47.060, "Guincho plataforma",
                    "Mercedes Accelo 1016", "GUI5E67", 3500, 6.0));
    final List<JsonObject> vehicles = new ArrayList<>();
    final List<Req> requests = new ArrayList<>();
    final Map<String, Req> byKey = new HashMap<>();
    long walletCents = 15000, nextId = 1;

    private static JsonObject category(long id, String code, String name, String flow, String destination,
                                       long base, long perKm) {
        return o("id", id, "code", code, "name", name, "flow", flow, "destination_mode", destination,
                "base_cents", base, "per_km_cents", perKm);
    }

    private static Provider provider(long id, String name, double rating, long jobs, String flow, double lat,
                                     double lng, String equipment, String model, String plate, int kg, double m) {
        return new Provider(id, name, rating, jobs, flow, lat, lng, o("equipment_label", equipment,
                "model", model, "plate", plate, "max_weight_kg", kg, "max_length_m", m));
    }

    Reply call(String method, String path, Map<String, String> query, JsonObject body, String key) {
        switch (method + " " + path) {
            case "GET catalog/categories":
                return ok(o("data", array(categories)));
            case "GET catalog/reference": {
                JsonObject timelines = new JsonObject();
                TIMELINES.forEach((flow, list) -> timelines.add(flow, array(list)));
                return ok(o("payment_modes", array(MODES), "vehicle_classes", CLASSES, "timelines", timelines));
            }
            case "GET customer/vehicles":
                return ok(o("data", array(vehicles)));
            case "POST customer/vehicles": {
                String kind = str(body, "vehicle_class") == null ? "CAR" : str(body, "vehicle_class");
                if (!CLASSES.has(kind)) throw invalid("vehicle_class", "Tipo de veículo inválido.");
                if (str(body, "brand") == null) throw invalid("brand", "Informe a marca.");
                if (str(body, "model") == null) throw invalid("model", "Informe o modelo.");
                vehicles.add(o("id", vehicles.size() + 1, "brand", str(body, "brand"), "model", str(body, "model"),
                        "plate", str(body, "plate"), "vehicle_class", kind, "vehicle_class_label", CLASSES.get(kind)));
                return new Reply(201, vehicles.get(vehicles.size() - 1));
            }
            case "POST customer/estimates":
                return ok(estimate(body));
            case "POST customer/requests":
                return create(key, body);
            case "GET customer/requests": {
                int page = Math.max(1, parseInt(query.get("page"), 1));
                JsonArray data = new JsonArray();
                for (int i = requests.size() - 1 - (page - 1) * PAGE_SIZE, n = 0; i >= 0 && n < PAGE_SIZE; i--, n++) {
                    data.add(view(requests.get(i)));
                }
                int last = Math.max(1, (requests.size() + PAGE_SIZE - 1) / PAGE_SIZE);
                return ok(o("data", data, "meta", o("current_page", page, "last_page", last)));
            }
            default:
                break;
        }
        String[] p = path.split("/");
        if (p.length < 3 || !path.startsWith("customer/requests/")) throw fail(404, "Rota não encontrada.");
        Req r = find(p[2]);
        String sub = p.length == 3 ? "" : path.substring(path.indexOf(p[2]) + p[2].length() + 1);
        if (method.equals("POST") && p.length == 5 && p[3].equals("quotes")) return decideQuote(r, p[4], body);
        switch (method + " " + sub) {
            case "GET ":
                return ok(view(r));
            case "GET tracking":
                return ok(tracking(r));
            case "GET providers": {
                JsonArray data = new JsonArray();
                for (Provider v : candidates(r)) {
                    double km = km(r.oLat, r.oLng, v.lat(), v.lng());
                    data.add(o("provider_id", v.id(), "name", v.name(), "rating", v.rating(),
                            "completed_jobs", v.jobs(), "distance_km", round1(km), "eta_minutes", eta(km),
                            "unit", v.unit()));
                }
                return ok(o("data", data));
            }
            case "POST choose": {
                if (!"SEARCHING".equals(r.status)) throw fail(409, "A escolha de prestador não está mais aberta.");
                if (r.chosen != null) throw fail(409, "Aguarde a resposta do prestador escolhido.");
                Long id = num(body, "provider_id");
                r.chosen = candidates(r).stream().filter(v -> id != null && v.id() == id).findFirst()
                        .orElseThrow(() -> invalid("provider_id", "Este prestador não está disponível para o pedido."));
                r.awaitUntil = System.currentTimeMillis() + AWAIT_SECONDS * 1000L;
                return ok(view(r));
            }
            case "POST cancel":
                if (!canCancel(r)) throw fail(409, "Este pedido não pode mais ser cancelado.");
                r.status = "CANCELLED";
                r.cancelReason = str(body, "reason");
                r.chosen = null;
                r.payStatus = "NOT_CHARGED";
                stamp(r, "cancelled_at");
                return ok(view(r));
            case "GET messages": {
                long after = parseInt(query.get("after"), 0);
                JsonArray data = new JsonArray();
                r.messages.stream().filter(m -> m.get("id").getAsLong() > after).forEach(data::add);
                r.readUpTo = nextId;
                return ok(o("data", data, "can_send", contactOpen(r)));
            }
            case "POST messages":
                if (str(body, "body") == null) throw invalid("body", "Escreva uma mensagem.");
                if (!contactOpen(r)) throw fail(409, "O chat deste pedido está encerrado.");
                return new Reply(201, o("data", message(r, str(body, "body"), true)));
            case "POST payments/pix":
            case "POST payments/card":
            case "POST payments/wallet":
                return pay(r, sub.substring(9).toUpperCase(Locale.ROOT));
            case "POST payments/confirm-test":
                if (!"AWAITING_PAYMENT".equals(r.payStatus)) throw fail(409, "Não há cobrança de teste pendente.");
                r.payStatus = "PAID";
                close(r);
                return ok(o("payment_status", r.payStatus, "status", r.status));
            case "POST rating": {
                if (r.finalCents == null) throw fail(409, "A avaliação fica disponível depois da conclusão do serviço.");
                if (r.rating != null) throw fail(409, "Este pedido já foi avaliado.");
                Long stars = num(body, "rating");
                if (stars == null || stars < 1 || stars > 5) throw invalid("rating", "Dê uma nota de 1 a 5.");
                r.rating = stars;
                close(r);
                return new Reply(201, o("rated", true, "rating", stars));
            }
            default:
                throw fail(404, "Rota não encontrada.");
        }
    }

    /** Validates the priced inputs; price = base + haversine km (tow only) × km rate. */
    private JsonObject estimate(JsonObject body) {
        Long categoryId = num(body, "category_id");
        JsonObject c = categories.stream().filter(x -> categoryId != null && x.get("id").getAsLong() == categoryId)
                .findFirst().orElseThrow(() -> invalid("category_id", "Escolha o serviço."));
        Long vehicleId = num(body, "vehicle_id");
        if (vehicleId == null || vehicleId < 1 || vehicleId > vehicles.size()) {
            throw invalid("vehicle_id", "Escolha ou cadastre o veículo.");
        }
        double[] origin = point(body, "origin");
        if (origin == null) throw invalid("origin_latitude", "Escolha onde o veículo está.");
        boolean towed = "REQUIRED".equals(str(c, "destination_mode"));
        double[] to = towed ? point(body, "destination") : null;
        if (towed && to == null) throw invalid("destination_latitude", "Informe para onde o veículo deve ser levado.");
        double km = to == null ? 0 : round1(km(origin[0], origin[1], to[0], to[1]));
        long base = c.get("base_cents").getAsLong(), distance = Math.round(km * c.get("per_km_cents").getAsLong());
        JsonArray breakdown = new JsonArray();
        breakdown.add(o("label", "Saída do prestador", "cents", base));
        if (towed) {
            breakdown.add(o("label", String.format(new Locale("pt", "BR"), "Quilometragem (%.1f km)", km),
                    "cents", distance));
        }
        return o("category_id", categoryId, "estimate_cents", base + distance, "breakdown", breakdown,
                "distance_km", km, "is_demo_tariff", true);
    }

    /** The same Idempotency-Key gives back the request it first created. */
    private Reply create(String key, JsonObject body) {
        if (key == null || key.isBlank()) throw fail(400, "Falta o cabeçalho Idempotency-Key.");
        if (byKey.containsKey(key)) return ok(view(byKey.get(key)));
        JsonObject e = estimate(body);
        Req r = new Req();
        r.mode = str(body, "payment_mode");
        if (!MODES.contains(r.mode)) throw invalid("payment_mode", "Escolha a forma de pagamento.");
        r.address = str(body, "origin_address");
        if (r.address == null) throw invalid("origin_address", "Informe o endereço do local.");
        r.id = requests.size() + 1;
        r.code = "AS" + (1000 + r.id);
        r.category = categories.get((int) e.get("category_id").getAsLong() - 1);
        r.vehicle = vehicles.get(num(body, "vehicle_id").intValue() - 1);
        double[] origin = point(body, "origin");
        r.oLat = origin[0];
        r.oLng = origin[1];
        if ("REQUIRED".equals(str(r.category, "destination_mode"))) {
            r.dLat = point(body, "destination")[0];
            r.dLng = point(body, "destination")[1];
            r.destinationAddress = str(body, "destination_address");
        }
        r.problem = str(body, "problem_description");
        r.estimate = r.current = e.get("estimate_cents").getAsLong();
        stamp(r, "created_at");
        requests.add(r);
        byKey.put(key, r);
        return new Reply(201, view(r));
    }

    Req find(String code) {
        Req r = requests.stream().filter(x -> x.code.equals(code)).findFirst()
                .orElseThrow(() -> fail(404, "Pedido não encontrado."));
        // An offer left unanswered expires and the choice opens again.
        if (r.chosen != null && System.currentTimeMillis() >= r.awaitUntil) r.chosen = null;
        return r;
    }

    private JsonObject view(Req r) {
        Provider p = r.provider;
        long unread = r.messages.stream()
                .filter(m -> !m.get("mine").getAsBoolean() && m.get("id").getAsLong() >= r.readUpTo).count();
        JsonObject awaiting = r.chosen == null ? null : o("provider_id", r.chosen.id(), "provider_name",
                r.chosen.name(), "seconds_left", Math.max(0, (r.awaitUntil - System.currentTimeMillis() + 999) / 1000));
        return o("id", r.id, "code", r.code, "status", r.status, "status_label", LABELS.get(r.status),
                "category", r.category, "vehicle", r.vehicle,
                "origin", o("address", r.address, "latitude", r.oLat, "longitude", r.oLng),
                "destination", r.dLat == null ? null
                        : o("address", r.destinationAddress, "latitude", r.dLat, "longitude", r.dLng),
                "problem_description", r.problem, "payment_mode", r.mode,
                "payment_mode_label", MODE_LABELS.get(MODES.indexOf(r.mode)), "payment_status", r.payStatus,
                "amounts", o("estimate_cents", r.estimate, "current_cents", r.current, "final_cents", r.finalCents),
                "choice", o("enabled", "SEARCHING".equals(r.status), "awaiting", awaiting),
                "provider", p == null ? null : o("id", p.id(), "name", p.name(), "rating", p.rating(),
                        "phone", "+55119" + (80000000 + p.id() * 1111)),
                "unit", p == null ? null : p.unit(), "start_pin", r.pin, "pin_verified", r.pinVerified,
                "contact_open", contactOpen(r), "unread_messages", unread, "can_cancel", canCancel(r),
                "cancel_reason", r.cancelReason, "rated", r.rating != null, "quotes", array(r.quotes),
                "timestamps", r.times, "created_at", r.times.get("created_at"));
    }

    /** Providers of the category's flow within the radius and not declined, nearest first. */
    List<Provider> candidates(Req r) {
        return providers.stream().filter(v -> v.flow().equals(str(r.category, "flow"))
                        && !r.declined.contains(v.id()) && km(r.oLat, r.oLng, v.lat(), v.lng()) <= RADIUS_KM)
                .sorted(Comparator.comparingDouble(v -> km(r.oLat, r.oLng, v.lat(), v.lng())))
                .collect(Collectors.toList());
    }

    private static boolean canCancel(Req r) {
        return List.of("SEARCHING", "ACCEPTED", "EN_ROUTE").contains(r.status);
    }

    static boolean contactOpen(Req r) {
        return r.provider != null && (LIVE.contains(r.status) || "AT_DESTINATION".equals(r.status));
    }

    private Reply decideQuote(Req r, String quoteId, JsonObject body) {
        JsonObject q = r.quotes.stream().filter(x -> x.get("id").getAsString().equals(quoteId)).findFirst()
                .orElseThrow(() -> fail(404, "Orçamento não encontrado."));
        if (!"PENDING".equals(str(q, "status"))) throw fail(409, "Este orçamento já foi respondido.");
        String decision = str(body, "decision");
        if (!"APPROVE".equals(decision) && !"REJECT".equals(decision)) {
            throw invalid("decision", "Responda APPROVE ou REJECT.");
        }
        q.addProperty("status", decision.equals("APPROVE") ? "APPROVED" : "REJECTED");
        for (JsonElement item : q.getAsJsonArray("items")) {
            if (decision.equals("APPROVE")) r.current += item.getAsJsonObject().get("cents").getAsLong();
        }
        return ok(view(r));
    }

    /**
     * Charges the final amount in the request's own mode. PIX and CARD make a test charge (no real
     * gateway): PIX with a copy-and-paste code, CARD with a test checkout link for a request with a
     * destination (a tow) and without one otherwise; both settle through confirm-test. WALLET pays
     * from the balance at once and is refused when the balance is short.
     */
    private Reply pay(Req r, String mode) {
        if (r.finalCents == null) throw fail(409, "O pagamento fica disponível quando o serviço for concluído.");
        if ("PAID".equals(r.payStatus)) throw fail(409, "Este pedido já está pago.");
        if (!mode.equals(r.mode)) {
            throw fail(422, "Este pedido é pago com " + MODE_LABELS.get(MODES.indexOf(r.mode)) + ".");
        }
        long total = r.finalCents;
        if ("WALLET".equals(mode)) {
            if (walletCents < total) throw fail(422, "Saldo insuficiente na carteira.");
            walletCents -= total;
            r.payStatus = "PAID";
            close(r);
            return ok(o("payment", o("mode", mode, "status", "PAID", "amount_cents", total)));
        }
        r.payStatus = "AWAITING_PAYMENT";
        return ok(o("payment", o("mode", mode, "status", "PENDING", "amount_cents", total, "is_test", true,
                "pix_copy_paste", "PIX".equals(mode) ? pix(r.code, total) : null, "checkout_url",
                "CARD".equals(mode) && r.dLat != null ? "https://pagamento.zalbenor.example/checkout/" + r.code : null)));
    }

    /** A Pix copy-and-paste payload: EMV fields closed by their CRC16-CCITT. */
    static String pix(String txid, long cents) {
        String s = emv("00", "01") + emv("26", emv("00", "br.gov.bcb.pix") + emv("01", "pix@zalbenor.example"))
                + emv("52", "0000") + emv("53", "986") + emv("54", String.format(Locale.ROOT, "%.2f", cents / 100.0))
                + emv("58", "BR") + emv("59", "ZALBENOR ASSISTENCIA") + emv("60", "SAO PAULO")
                + emv("62", emv("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return s + String.format("%04X", crc & 0xFFFF);
    }

    private static String emv(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    /** A completed request that is paid and rated is closed. */
    static void close(Req r) {
        if ("COMPLETED".equals(r.status) && "PAID".equals(r.payStatus) && r.rating != null) {
            r.status = "CLOSED";
            stamp(r, "closed_at");
        }
    }

    JsonObject message(Req r, String text, boolean mine) {
        JsonObject m = o("id", nextId++, "body", text, "mine", mine, "created_at", now());
        r.messages.add(m);
        return m;
    }

    /** Provider location and staleness; toward the next stop also distance, ETA and route. */
    private JsonObject tracking(Req r) {
        JsonObject t = o("status", r.status);
        if (!LIVE.contains(r.status)) return t;
        t.add("provider_location", o("latitude", r.pLat, "longitude", r.pLng));
        t.addProperty("location_stale", System.currentTimeMillis() - r.fixAt > STALE_SECONDS * 1000L);
        double[] to = List.of("ACCEPTED", "EN_ROUTE").contains(r.status) ? new double[]{r.oLat, r.oLng}
                : "IN_TRANSIT".equals(r.status) ? new double[]{r.dLat, r.dLng} : null;
        if (to != null) {
            double km = km(r.pLat, r.pLng, to[0], to[1]);
            t.addProperty("distance_km", round1(km));
            t.addProperty("eta_minutes", eta(km));
            t.add("route", o("points", encode(new double[][]{{r.pLat, r.pLng}, to})));
        }
        return t;
    }

    /** Google's encoded polyline format (5 decimals, zig-zag deltas in 5-bit chunks). */
    static String encode(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static long eta(double km) {
        return Math.max(1, Math.round(km / KMH * 60));
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** {prefix}_latitude/_longitude in range, or null. */
    private static double[] point(JsonObject body, String prefix) {
        Double lat = dbl(body, prefix + "_latitude"), lng = dbl(body, prefix + "_longitude");
        return lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180 ? null : new double[]{lat, lng};
    }

    private static int parseInt(String s, int fallback) {
        return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : fallback;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static void stamp(Req r, String key) {
        if (!r.times.has(key)) r.times.addProperty(key, now());
    }

    private static JsonArray array(List<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(x -> a.add(x instanceof JsonElement ? (JsonElement) x : new JsonPrimitive(x.toString())));
        return a;
    }
}
