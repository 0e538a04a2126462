/*
 * Offers typed load and save calls over the app's default SharedPreferences, each with a fixed
 * result for a missing key. A load right after a save in the same process already sees the new
 * value, because apply() updates memory at once and writes to disk later.
 */
package com.beldario.appid1022.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the default SharedPreferences, the same store that PrefsIoUtil and Prefs use.
 * Works with a bare base context, so it can be built in attachBaseContext. Every write uses
 * apply().
 */
public class MyPreferencesManager {

    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" when the key is absent, never null.
     */
    public String loadStringPreferences(String key) {
        // A key that holds a value of another type makes getString throw ClassCastException rather
        // than return "". The same holds for the other typed loads.
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // Each save opens its own editor, so several saves in a row are separate commits rather
        // than one batch.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns 0 when the key is absent.
     */
    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 when the key is absent.
     */
    public long loadLongPreferences(String key) {
        return preferences.getLong(key, 0L);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Returns false when the key is absent.
     */
    public boolean loadBooleanPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when the key is absent, otherwise a copy the caller may change and save back.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> values = preferences.getStringSet(key, null);
        // The set SharedPreferences returns must not be changed in place, which is why a new
        // HashSet is handed out.
        return values == null ? null : new HashSet<>(values);
    }

    public void saveStringSet(String key, Set<String> values) {
        // Saving the copy from loadStringSet stores a new set object, so the change is written.
        preferences.edit().putStringSet(key, values).apply();
    }
}
