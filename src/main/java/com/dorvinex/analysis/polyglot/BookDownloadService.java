/*
 * Downloads a file once, in the background. enqueue schedules the work only while the "opbkin"
 * preference is unset. The worker then saves AppUtils.downloadUrl into the app's files directory,
 * and only a non-null result sets the flag, so a failed download runs again on the next enqueue.
 */
package com.dorvinex.analysis.polyglot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.dorvinex.analysis.engine.EngineInstallService;
import com.dorvinex.analysis.util.AppUtils;

public class BookDownloadService extends JobIntentService {

    /**
     * Schedules the book download unless it has already completed.
     */
    public static void enqueue( final Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("opbkin", false)) {
            try {
                // Job id 13 marks this work; exceptions from enqueueWork are caught and ignored.
                JobIntentService.enqueueWork(context, BookDownloadService.class, 13, new Intent(context,
                        BookDownloadService.class));
            } catch (Exception e) {

            }
        }

    }

    private void markDownloaded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("opbkin", true);
        editor.apply();
    }
    @Override
    protected void onHandleWork(Intent intent) {
        downloadBooks();
    }

    protected void downloadBooks() {
        boolean success = EngineInstallService.downloadFile(AppUtils.downloadUrl, getFilesDir()) != null;
        if (success) {
            markDownloaded();
        }
    }

}
