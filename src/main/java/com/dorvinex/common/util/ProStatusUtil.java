package com.dorvinex.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored pro status. It starts unpaid; nothing in the app grants it.
 */
public class ProStatusUtil {
    static final String KEY = "pro_status";

    public static boolean isPro(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    /** A push message of type 97; it does not grant pro. */
    public static void onPushType97(Context context) {
    }

    /** A push message of type 96; it does not grant pro. */
    public static void onPushType96(Context context) {
    }
}
