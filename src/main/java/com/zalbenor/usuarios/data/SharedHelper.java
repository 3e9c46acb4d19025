/*
 * Small key-value store over the app's SharedPreferences: the session token, the logged_in flag
 * and the profile fields that the splash saves.
 */
package com.zalbenor.usuarios.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each helper opens the same private preferences file, "Cache", and either reads one typed value
 * or writes it with apply.
 */
public final class SharedHelper {

    private SharedHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
    }

    public static void putKey(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk later, so a read straight
        // after this already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putKey(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getKey(Context context, String key) {
        // Reading a key that was stored as a boolean through a string getter throws
        // ClassCastException, so each key must always keep one type.
        return getKey(context, key, "");
    }

    public static String getKey(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static boolean getBoolKey(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }
}
