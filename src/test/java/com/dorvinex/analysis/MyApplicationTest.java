/*
 * Checks the app's start under Robolectric. After the main looper idles, the engine-thread
 * preference must equal AnalysisController.recommendedThreadCount() and the message channel must
 * exist. A second onCreate must leave a value already stored untouched.
 */
package com.dorvinex.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startSeedsTheThreadCountOnceAndCreatesTheMessageChannel() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Idling the main looper runs any work posted during start before the preference and
        // channel are checked.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(String.valueOf(AnalysisController.recommendedThreadCount()), prefs.getString("key_engine_threads_2", null));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("com.dorvinex.analysisgenbro"));
        // commit, not apply, writes the value synchronously before onCreate runs again.
        prefs.edit().putString("key_engine_threads_2", "7").commit();
        app.onCreate();
        assertEquals("7", prefs.getString("key_engine_threads_2", null));
    }
}
