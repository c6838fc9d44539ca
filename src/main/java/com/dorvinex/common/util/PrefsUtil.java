package com.dorvinex.common.util;

import android.content.SharedPreferences;

public class PrefsUtil {

    /** Writes the changes in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
