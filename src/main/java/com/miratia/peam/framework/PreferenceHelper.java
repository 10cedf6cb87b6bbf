/*
 * Process-wide singleton over the private "pref_env" shared preferences. Every put commits
 * synchronously, and the getters return fixed defaults for missing keys: false for booleans and
 * Integer.MIN_VALUE for ints.
 */
package com.miratia.peam.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static PreferenceHelper instance;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    private String prefName = "pref_env";

    private PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.commit();
    }

    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton never holds on to an activity
            // passed in by a caller.
            instance = new PreferenceHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getInt(String key) {
        // Integer.MIN_VALUE marks a missing key, and callers must handle it as "unset".
        return prefs.getInt(key, Integer.MIN_VALUE);
    }
}
