/*
 * Checks the opening-book download job. enqueue schedules job 13, onHandleWork fetches the book
 * from a local server into komodo.bin and sets "opbkin", and once that flag is set enqueue
 * schedules nothing.
 */
package com.dorvinex.analysis.polyglot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorvinex.analysis.TestEnv;
import com.dorvinex.analysis.util.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsTheBookUntilOneDownloadSucceeds() throws Exception {
        // JobIntentService keeps its enqueuers in a static map; clearing it makes this test's
        // application scheduler the one that gets used.
        TestEnv.forgetJobEnqueuers();
        Application app = RuntimeEnvironment.getApplication();
        var prefs = PreferenceManager.getDefaultSharedPreferences(app);
        var jobs = app.getSystemService(JobScheduler.class);
        File book = new File(app.getFilesDir(), "komodo.bin");
        DownloadServer server = new DownloadServer(tmp.getRoot(), 0);
        server.start();
        // The book address is the local server followed by the KOMODO_BIN name.
        AppUtils.downloadUrl = server.getBaseUrl() + AppUtils.KOMODO_BIN;
        BookDownloadService.enqueue(app);
        assertNotNull(jobs.getPendingJob(13));
        // The server has no book yet, so this attempt leaves neither the file nor the flag.
        Robolectric.setupService(BookDownloadService.class).onHandleWork(new Intent());
        assertFalse(book.exists() || prefs.getBoolean("opbkin", false));
        // Cancelling the pending job means the next pending job seen comes from the next enqueue.
        jobs.cancelAll();
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
        Files.write(new File(tmp.getRoot(), AppUtils.KOMODO_BIN).toPath(), bytes);
        BookDownloadService.enqueue(app);
        assertNotNull(jobs.getPendingJob(13));
        Robolectric.setupService(BookDownloadService.class).onHandleWork(new Intent());
        assertArrayEquals(bytes, Files.readAllBytes(book.toPath()));
        assertTrue(prefs.getBoolean("opbkin", false));
        jobs.cancelAll();
        BookDownloadService.enqueue(app);
        // After a successful download the flag keeps enqueue from scheduling again.
        assertNull(jobs.getPendingJob(13));
        server.stop();
    }
}
