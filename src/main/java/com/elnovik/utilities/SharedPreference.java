package com.elnovik.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnovik.extras.ElnoVikApplication;

/**
 * Static access to the application's default shared preferences. Reads return the default when
 * the key is not stored.
 */
public class SharedPreference {

    /**
     * Per-source hit counters, a JSON object of source name to count.
     */
    private static final String KEY_SOURCE_HIT_COUNT = "source_hit_count";

    private static SharedPreferences getPreferences() {
        // Built from the application instance, so no caller needs a context of its own.
        return PreferenceManager.getDefaultSharedPreferences(ElnoVikApplication.getinstance());
    }

    public static String readString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static long readLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static int readInteger(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void writeString(String key, String value) {
        // apply() writes to disk asynchronously, but a read made right after already sees the new
        // value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static void writeLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void writeBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void writeInteger(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void removeKey(String key) {
        // Once removed, later reads of the key return the caller's default.
        getPreferences().edit().remove(key).apply();
    }

    /**
     * Starts the per-source hit counters when there are none yet.
     */
    public static void initializeSourceHitCount() {
        // Writes only when the key is absent, so existing counts survive a restart.
        if (!getPreferences().contains(KEY_SOURCE_HIT_COUNT)) {
            writeString(KEY_SOURCE_HIT_COUNT, "{}");
        }
    }

    /**
     * Resets every per-source hit counter.
     */
    public static void clearHitSourceCount() {
        // Overwrites unconditionally, unlike initializeSourceHitCount.
        writeString(KEY_SOURCE_HIT_COUNT, "{}");
    }
}
