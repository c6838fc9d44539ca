/*
 * Writes debug messages to the Android log under the tag DebugLogger through one shared instance.
 */
package com.dorvinex.common.util;

import android.util.Log;

public class DebugLogger {
    private static final DebugLogger instance = new DebugLogger();

    public static DebugLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("DebugLogger", message);
    }
}
