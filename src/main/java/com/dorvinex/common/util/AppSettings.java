/*
 * Holds one shared instance around the default SharedPreferences, made on the first getInstance
 * call.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read once.
 */
public class AppSettings {
    private static AppSettings instance;
    public final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so a passed activity is not
            // held by the static instance.
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }
}
