/*
 * Thin wrapper over one SharedPreferences file for string and long values.
 */
package com.prilara.sdk.tools.preference;

import android.content.SharedPreferences;

public class Preference {

    private final SharedPreferences sharedPreferences;

    public Preference(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() returns at once and writes to disk in the background; this SharedPreferences can
        // read the new value immediately.
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * If the key holds a value of another type, this throws ClassCastException, so each key must
     * keep one type.
     */
    public long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }
}
