/*
 * Tests the engine download and install service against a local DownloadServer that serves a
 * temporary folder, with AppUtils.baseUrl pointed at it. Each status the service broadcasts on the
 * install action is recorded in arrival order, and the tests compare the whole sequence. The
 * install action names one engine by id, display name, file and slot. The check action compares
 * the server's engines/config.json with the list cached in preferences ("i_e_cf", its server time
 * "i_e_cf_fmt", its check time "i_e_cf_t"), and installs only when the version differs.
 */
package com.dorvinex.analysis.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.TestEnv;
import com.dorvinex.analysis.database.EngineDatabaseHelper;
import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.analysis.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class EngineInstallServiceTest {
    /**
     * Version 2 listing one engine, id "sf", file "sfd". The only '2' is the version, so
     * replace('2', '1') gives the same list as version 1.
     */
    private static final String CONFIG = "{\"v\": 2, \"e\": [{\"i\": \"sf\", \"n\": \"Stockfish D\", \"p\": \"sfd\", \"np\": \"sfd\"}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Integer> statuses = new ArrayList<>();
    private DownloadServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp();
        server = new DownloadServer(tmp.getRoot(), 0);
        server.start();
        // The base address is kept as a char array.
        AppUtils.baseUrl = server.getBaseUrl().toCharArray();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status is recorded as 0.
                statuses.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter(new String(EngineInstallService.installAction)));
    }

    @After
    public void tearDown() {
        server.stop();
        TestEnv.tearDown();
    }

    private void serveEngineAndOpenBoard() throws Exception {
        File folder = engineFolder();
        // The engine is served as a zip with one stored entry named "sfd" holding the stockfish
        // binary, at engines/sf/<abi>/sfd.zip, where the service looks.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "sfd.zip")))) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("sfd"));
            Files.copy(new File("/usr/games/stockfish").toPath(), zip);
        }
        Robolectric.buildActivity(BoardActivity.class).setup();
        // Opening the board makes the controller create its engines; waiting for them lets an
        // install replace engine 0 in place.
        assertTrue(TestEnv.idleUntil(() -> AnalysisController.engines != null, 20000));
    }

    private File engineFolder() {
        File folder = new File(tmp.getRoot(), "engines/sf/" + AppUtils.getAbi());
        folder.mkdirs();
        return folder;
    }

    private void run(Intent intent) throws Exception {
        var service = Robolectric.buildService(EngineInstallService.class, intent).create().startCommand(0, 1);
        // Waits up to 60 seconds for the service to stop itself, then idles once more so its last
        // local broadcasts arrive before destroy.
        assertTrue(TestEnv.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 60000));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    private Intent install() {
        return new Intent(new String(EngineInstallService.installAction)).putExtra("engineid", "sf")
                .putExtra("displayname", "Stockfish D").putExtra("filename", "sfd").putExtra("enginepos", 0);
    }

    @Test
    public void installsTheEngineFromTheServerAndFailsWithoutIt() throws Exception {
        // Three runs: with nothing served, with a file that is not a zip, and with the real zip.
        // They record 1,4 then 1,2,4 then 1,2,3.
        run(install());
        Files.writeString(new File(engineFolder(), "sfd.zip").toPath(), "no zip");
        run(install());
        serveEngineAndOpenBoard();
        run(install());
        assertEquals(List.of(1, 4, 1, 2, 4, 1, 2, 3), statuses);
        // A successful install leaves an executable "sfd" in the app's files, a database row and
        // engine 0 switched to it.
        File engine = new File(app.getFilesDir(), "sfd");
        assertTrue(engine.canExecute());
        var saved = EngineDatabaseHelper.loadEngines(new EngineDatabaseHelper(app).getReadableDatabase()).get(0);
        assertEquals("Stockfish D sfd", saved.engineDisplayName + " " + saved.engineFileName);
        assertEquals("Stockfish D", AnalysisController.engines[0].engineName);
        assertEquals(engine, AnalysisController.engines[0].engineFile);
    }

    @Test
    public void installsOnlyWhenTheServerListChanges() throws Exception {
        serveEngineAndOpenBoard();
        var prefs = PreferenceManager.getDefaultSharedPreferences(app);
        File config = new File(tmp.getRoot(), "engines/config.json");
        Files.writeString(config.toPath(), CONFIG);
        // Fixes the file time the server reports; the service stores it as "i_e_cf_fmt".
        config.setLastModified(1600000000000L);
        // The cached list is version 1 and the server has version 2, so the list counts as changed
        // and the engine is installed.
        Intent check = new Intent(new String(EngineInstallService.checkAction)).putExtra("ecf", CONFIG.replace('2', '1')).putExtra("eef", true);
        run(check);
        assertEquals(List.of(1, 2, 3), statuses);
        assertEquals(CONFIG, prefs.getString("i_e_cf", null));
        assertEquals(1600000000000L, prefs.getLong("i_e_cf_fmt", 0));
        long checked = prefs.getLong("i_e_cf_t", 0);
        // Not modified since: config.json is not read, only the check time moves.
        Files.writeString(config.toPath(), CONFIG.replace('2', '3'));
        config.setLastModified(1600000000000L);
        run(check);
        assertEquals(CONFIG, prefs.getString("i_e_cf", null));
        assertTrue(prefs.getLong("i_e_cf_t", 0) > checked);
        // Newer, same version: no install; status 4 as no engine exists.
        config.setLastModified(1700000000000L);
        // putExtra overwrites the extras on the same intent, so the cached list is now version 3,
        // matching the server file.
        run(check.putExtra("ecf", CONFIG.replace('2', '3')).putExtra("eef", false));
        assertEquals(List.of(1, 2, 3, 4), statuses);
        assertEquals(1700000000000L, prefs.getLong("i_e_cf_fmt", 0));
    }

    @Test
    public void checksTheListAgainAfterABadListOrAFailedInstall() throws Exception {
        var prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first list has a version but no engines, so nothing is installed and only 4 is
        // recorded.
        File config = new File(tmp.newFolder("engines"), "config.json");
        Intent check = new Intent(new String(EngineInstallService.checkAction)).putExtra("eef", true);
        Files.writeString(config.toPath(), "{\"v\": 2}");
        config.setLastModified(1500000000000L);
        run(check);
        // The engine the list names is not on the server yet.
        Files.writeString(config.toPath(), CONFIG);
        config.setLastModified(1600000000000L);
        run(check.putExtra("ecf", prefs.getString("i_e_cf", null)));
        assertEquals(List.of(4, 1, 4), statuses);
        // A failed install drops both the cached list and its time, so the next check reads the
        // list again instead of skipping it as unchanged.
        assertFalse(prefs.contains("i_e_cf") || prefs.contains("i_e_cf_fmt"));
        serveEngineAndOpenBoard();
        // Now the zip is served, and the same list installs the engine and is cached.
        run(check.putExtra("ecf", prefs.getString("i_e_cf", null)));
        assertEquals(List.of(4, 1, 4, 1, 2, 3), statuses);
        assertEquals(CONFIG, prefs.getString("i_e_cf", null));
    }
}
