/*
 * Static helpers shared across the app: analytics and crash logging through Firebase, opening
 * links in a browser or store, build and package checks, CPU architecture checks, and a preference
 * read and write pair. The download URLs are computed once when the class loads, from the
 * analysis.server system property and the engine binary name. makeFileExecutable shells out to
 * chmod and blocks until it finishes.
 */
package com.dorvinex.analysis.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dorvinex.analysis.MyApplication;
import com.dorvinex.common.util.DebugLogger;

import lib.common.res.Strings;
import lib.common.util.AppConstants;
import lib.common.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    public static final char[] KOMODO_BIN_PREFIX = {};

    /**
     * Built once at class load from the prefix characters followed by komodo.bin.
     */
    public static final String KOMODO_BIN = new String(KOMODO_BIN_PREFIX) + "komodo.bin";

    public static final boolean DEBUG_BUILD = isDebugBuild();

    /** The download server of engines and the opening book; the setting analysis.server points it at this machine. */
    public static char[] baseUrl = System.getProperty("analysis.server", "http://127.0.0.1:8089/").toCharArray();

    /**
     * Concatenated once at class load, so changing baseUrl afterwards does not update downloadUrl.
     */
    public static String downloadUrl = new String(baseUrl) + KOMODO_BIN;

    public static void trackEvent(String screenName, String category, String action,
                                  MyApplication application, String label) {
        // The legacy tracker only receives the screen name. The event itself goes to Firebase,
        // named by the category, with action and label as its parameters.
        Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
        }

        FirebaseAnalytics firebaseAnalytics =
                FirebaseAnalytics.getInstance(application.getApplicationContext());

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);

        firebaseAnalytics.logEvent(category, bundle);
    }

    public static void makeFileExecutable(File file) throws IOException {
        makeExecutable(file.getAbsolutePath());
    }

    private static void makeExecutable(String fileName) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"chmod", "777", fileName});
        try {
            // Blocks the calling thread until chmod exits. On interrupt the process is destroyed
            // and the failure is reported as an IOException.
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException("chmod failed");
        }

        // DEBUG_BUILD is fixed at class load by isDebugBuild.
        if (AppUtils.DEBUG_BUILD) {
            DebugLogger.getInstance().log("" + 1);
        }
    }

    public static void openInBrowser(Context context, Uri uri) {
        try {
            List<Intent> targetIntents = new ArrayList<Intent>();

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // This fixed web URL is only used to discover which apps handle web links. The
            // caller's uri is what each target intent opens.
            browserIntent.setData(Uri.parse("http://www.site.example"));

            // Offer every app that handles web links, except this app itself
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(browserIntent, 0);
            for (ResolveInfo info : resolveInfoList) {
                String pkg = info.activityInfo.packageName;

                if (pkg.startsWith("com.example.analysis")) {
                    continue;
                }

                Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                targetIntent.setData(uri);
                // Each intent names an explicit component, so the chooser lists exactly the apps
                // found above.
                targetIntent.setComponent(new ComponentName(pkg, info.activityInfo.name));
                targetIntents.add(targetIntent);
            }

            // If no handler is found, the method does nothing and shows no message.
            if (targetIntents.size() > 0) {
                // The first target becomes the chooser's main intent, and the full list is added
                // as initial intents.
                Intent selectorIntent = Intent.createChooser(targetIntents.get(0),
                        context.getString(Strings.open_in_browser));
                selectorIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[0]));
                // NEW_TASK is required when the context is not an activity. CLEAR_TASK clears that
                // task's existing activities before the launch.
                selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                context.startActivity(selectorIntent);
            }
        } catch (ActivityNotFoundException anf) {
        }
    }

    public static void rateApp(Context context) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // getMarketUri picks the store URI for this app's own package.
            rateIntent.setData(getMarketUri(context.getPackageName()));

            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(context, context.getString(Strings.app_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    public static String getUserAgentPrefix() {
        return "ATAndroid/";
    }

    public static Uri getMarketUri(String packageName) {
        if (CommonUtil.isAlternateStore()) {
            return Uri.parse("" + packageName);
        } else {
            return Uri.parse("market://details?id=" + packageName);
        }
    }


    public static String getPreferenceString(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null until savePreferenceString has stored a value under the same key.
        return preferences.getString("", null);
    }

    public static void savePreferenceString(Context context, String id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("", id).apply();
    }

    public static boolean is64Bit() {
        String abi = Build.CPU_ABI;
        // For example, arm64-v8a and x86_64 count as 64-bit, while armeabi-v7a does not.
        return abi.contains("64");
    }

    // Known ABIs are returned as they are; anything else falls back to "armeabi"
    public static String getAbi() {
        String abi = Build.CPU_ABI;
        if (abi.equals("") || abi.equals("armeabi-v7a") || abi.equals("mips")
                || abi.equals("") || abi.equals("") || abi.equals("mips64")) {
            return abi;
        }
        return "armeabi";
    }

    public static void logDisappointment(Context context, String reason, String feature) {
        // Logs a Disappointed event whose reason and value parameters hold the two given strings.
        logEvent(context, "Disappointed", new String[]{"reason", "value"}, new Object[]{reason, feature});
    }

    /**
     * keys and values are parallel arrays, so values needs at least as many entries as keys. Null
     * values are skipped, and values other than String, Boolean or Integer are dropped, so a Long
     * never reaches Firebase. A null keys array logs the event with no parameters.
     */
    public static void logEvent(Context context, String eventName, String[] keys, Object[] values) {
        Bundle bundle = new Bundle();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                Object value = values[i];
                if (value != null) {
                    String key = keys[i];
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt(key, (Integer) value);
                    }
                }
            }
        }

        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    public static boolean isTrialBuild() {
        return MyApplication.isTrial;
    }

    public static boolean isFullEdition(Context context) {
        // True only for the main package in a non-trial build. The alternate package never counts
        // as the full edition.
        return isMainPackage(context) && !isTrialBuild();
    }

    public static boolean isMainPackage(Context context) {
        String packageName = context.getPackageName();
        return packageName.equals(new String(AppConstants.MAIN_PACKAGE));
    }

    public static boolean isAltPackage(Context context) {
        String packageName = context.getPackageName();
        return packageName.equals(new String(AppConstants.ALT_PACKAGE));
    }

    public static boolean isDebugBuild() {
        // Returns a constant false, which DEBUG_BUILD takes at class load.
        return false;
    }

    public static void logError(String message) {
        // Every message goes to Crashlytics. Only pro users also get it in the local debug log.
        FirebaseCrashlytics.getInstance().log(message);
        if (MyApplication.isProUser) {
            DebugLogger.getInstance().log(message);
        }
    }

    public static void setCurrentScreen(Activity activity, String title, Class screenClass) {
        // The screen is reported under the class's simple name, not its fully qualified name.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, title, screenClass.getSimpleName());
    }
}
