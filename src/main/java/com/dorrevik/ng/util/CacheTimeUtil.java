/*
 * Wraps the app's default SharedPreferences in static getters and setters, so callers pass only a
 * key and a default. Every write goes through apply, which updates the in-memory values at once
 * and saves to disk in the background. A read right after a put therefore already sees the new
 * value.
 */
package com.dorrevik.ng.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrevik.ng.DLApp;

/**
 * The app's settings store: one SharedPreferences file, the default one, so a preference screen
 * writes the same keys. It also keeps the "last refreshed" time of each list under the list's TAG,
 * which TextUtil.formatLastTime reads back through getTime.
 */
public final class CacheTimeUtil {

    private static SharedPreferences getPreferences() {
        // Looked up on every call, with DLApp.instance as the context.
        return PreferenceManager.getDefaultSharedPreferences(DLApp.instance);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /**
     * Saves a list's refresh time (ms) under the list's TAG.
     */
    public static void saveTime(String key, long time) {
        // Stored as a long, so the key must be read back with getTime rather than getInt or
        // getString.
        getPreferences().edit().putLong(key, time).apply();
    }

    /**
     * Returns the time saveTime stored under key, or defValue if none was stored.
     */
    public static long getTime(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }
}
