/*
 * Stand-in for the app's backend (for tests and the README's start command): a JDK HttpServer on
 * 127.0.0.1 serving the app's base URL /api/ from in-memory state. This file holds the HTTP
 * plumbing, sign-in with bearer tokens and the account endpoints (profile, services, version
 * check, card, trips, trip cancel); the assistance endpoints are in Assist.
 */
package com.zalbenor.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BackendServer {

    public static final String EMAIL = "cliente@zalbenor.example";
    public static final String PASSWORD = "senha123";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Assist assist = new Assist();
    private final ProviderControl provider = new ProviderControl(assist);
    private final Set<String> tokens = new HashSet<>();
    private final List<JsonObject> trips = new ArrayList<>(List.of(
            trip(1, "COMPLETED", "Av. Paulista, 1578 - Bela Vista, São Paulo - SP", "Rua Augusta, 2690 - Jardins", -10),
            trip(2, "CANCELLED", "Rua Vergueiro, 3185 - Vila Mariana, São Paulo - SP", "Av. Ibirapuera, 3103", -3),
            trip(3, "SCHEDULED", "Rua da Consolação, 930 - São Paulo - SP", "Av. Brig. Faria Lima, 2232", 2),
            trip(4, "SCHEDULED", "Av. Rebouças, 3970 - Pinheiros, São Paulo - SP", "Rua Teodoro Sampaio, 1020", 5)));
    private HttpServer http;

    private BackendServer() {
    }

    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.http.createContext("/api/", s::handle);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The provider's side (another machine): for runs and tests, never for the app. */
    public ProviderControl provider() {
        return provider;
    }

    /** A reply: status code and JSON body. */
    record Reply(int code, JsonElement body) {
    }

    /** An error reply: {"message":..., "fields":{"name":["msg"]}}. */
    static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    static Fail fail(int code, String message) {
        return new Fail(code, o("message", message));
    }

    static Fail invalid(String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        return new Fail(422, o("message", message, "fields", o(field, list)));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().substring(5).replaceAll("/+$", "");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body;
            try {
                body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw fail(400, "JSON inválido.");
            }
            synchronized (assist) {
                reply = route(ex.getRequestMethod() + " " + path, query, body,
                        ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Idempotency-Key"));
            }
        } catch (Fail f) {
            reply = new Reply(f.code, f.body);
        } catch (RuntimeException e) {
            reply = new Reply(500, o("message", "Erro interno: " + e));
        }
        byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(String route, Map<String, String> query, JsonObject body, String auth, String key) {
        if (route.equals("POST user/oauth/token")) {
            if (str(body, "email") == null) throw invalid("email", "Informe o e-mail.");
            if (str(body, "password") == null) throw invalid("password", "Informe a senha.");
            if (!EMAIL.equalsIgnoreCase(str(body, "email")) || !PASSWORD.equals(str(body, "password"))) {
                throw fail(401, "E-mail ou senha incorretos.");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return ok(o("access_token", token, "token_type", "Bearer"));
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            throw fail(401, "Sessão inválida. Entre novamente.");
        }
        switch (route) {
            case "GET user/details":
                return ok(o("id", 1, "first_name", "Ana", "last_name", "Ribeiro", "email", EMAIL, "mobile", "+5511987650000",
                        "picture", "", "currency", "R$", "language", "pt", "wallet_balance", assist.walletCents / 100.0,
                        "measurement", "km", "referral_unique_id", "ANA1001", "referral_count", "0", "ride_otp", "1",
                        "stripe_publishable_key", "", "app_contact", "+551140000000"));
            case "GET user/services": {
                JsonArray list = new JsonArray();
                assist.categories.forEach(c -> list.add(o("id", c.get("id"), "name", c.get("name"), "marker", "")));
                return ok(list);
            }
            case "POST user/checkversion": {
                // A version whose leading number is below 1 must update.
                String version = str(body, "version");
                if (version == null) throw invalid("version", "Informe a versão do app.");
                String major = version.replaceAll("^(\\d*).*$", "$1");
                return ok(o("force_update", major.isEmpty() || Integer.parseInt(major) < 1,
                        "url", "https://play.google.com/store/apps/details?id=com.zalbenor.usuarios"));
            }
            case "POST user/card":
                if (str(body, "stripe_token") == null) throw invalid("stripe_token", "Cartão inválido.");
                return ok(o("message", "Cartão adicionado."));
            case "GET user/trips":
            case "GET user/upcoming/trips": {
                // Upcoming = scheduled, soonest first; past = the rest, newest first.
                boolean upcoming = route.contains("upcoming");
                JsonArray list = new JsonArray();
                trips.stream().filter(t -> "SCHEDULED".equals(str(t, "status")) == upcoming)
                        .sorted((a, b) -> (upcoming ? 1 : -1) * when(a).compareTo(when(b))).forEach(list::add);
                return ok(list);
            }
            case "POST user/cancel/request": {
                Long id = num(body, "id");
                JsonObject trip = trips.stream().filter(t -> id != null && t.get("id").getAsLong() == id).findFirst()
                        .orElseThrow(() -> fail(404, "Viagem não encontrada."));
                if (!"SCHEDULED".equals(str(trip, "status"))) throw fail(409, "Esta viagem não pode mais ser cancelada.");
                trip.addProperty("status", "CANCELLED");
                trip.addProperty("finished_at", LocalDateTime.now().format(DATE));
                return ok(o("message", "Viagem cancelada."));
            }
            default:
                return assist.call(route.substring(0, route.indexOf(' ')), route.substring(route.indexOf(' ') + 1),
                        query, body, key);
        }
    }

    private static JsonObject trip(long id, String status, String from, String to, int days) {
        String at = LocalDateTime.now().plusDays(days).withSecond(0).format(DATE);
        boolean upcoming = "SCHEDULED".equals(status);
        return o("id", id, "booking_id", "TRP" + (10230 + id), "status", status, "s_address", from, "d_address", to,
                "schedule_at", upcoming ? at : null, "assigned_at", upcoming ? null : at, "finished_at", upcoming ? null : at);
    }

    private static String when(JsonObject trip) {
        return str(trip, "schedule_at") != null ? str(trip, "schedule_at") : str(trip, "finished_at");
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else if (v != null) j.addProperty(k, v.toString());
        }
        return j;
    }

    /** A non-blank trimmed string, or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        String s = e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    /** A number (also sent as text), or null. */
    static Double dbl(JsonObject o, String key) {
        try {
            return str(o, key) == null ? null : Double.valueOf(str(o, key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long num(JsonObject o, String key) {
        Double d = dbl(o, key);
        return d == null ? null : d.longValue();
    }
}
