/*
 * Null-safe readers for the raw Gson JsonObjects that the assist API returns: a missing object, a
 * missing key or a JSON null all read as absent (null, the given default, false or an empty
 * array), and money formats cents as Brazilian reais.
 */
package com.zalbenor.usuarios.ui.assist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public final class Json {

    private Json() {
    }

    public static JsonElement el(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        return o.get(key);
    }

    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = el(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray arr(JsonObject o, String key) {
        JsonElement e = el(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static String str(JsonObject o, String key) {
        return str(o, key, null);
    }

    public static String str(JsonObject o, String key, String fallback) {
        JsonElement e = el(o, key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    public static long num(JsonObject o, String key, long fallback) {
        Double d = dbl(o, key);
        return d != null ? d.longValue() : fallback;
    }

    public static Double dbl(JsonObject o, String key) {
        JsonElement e = el(o, key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static boolean bool(JsonObject o, String key) {
        JsonElement e = el(o, key);
        if (e == null || !e.isJsonPrimitive()) return false;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : "1".equals(e.getAsString()) || "true".equalsIgnoreCase(e.getAsString());
    }

    /** 123456 cents → "R$ 1.234,56". */
    public static String money(long cents) {
        return String.format(new Locale("pt", "BR"), "R$ %,.2f", cents / 100.0);
    }
}
