/*
 * Singleton that hands out Preference wrappers over named private SharedPreferences files.
 */
package com.prilara.sdk.tools.preference;

import android.content.Context;

public class PreferenceManager {

    private static final PreferenceManager instance = new PreferenceManager();
    private Context context;

    public static PreferenceManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * setContext must have been called first; while context is null this throws
     * NullPointerException.
     */
    public Preference getCustomPreference(String name) {
        return new Preference(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
