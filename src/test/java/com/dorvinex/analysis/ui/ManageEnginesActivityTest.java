/*
 * Drives the engine-management screen through Robolectric. The tests cover listing, toggling,
 * deleting and saving engines, upgrading an old database, and the install menu. They also cover
 * installing a picked file, engine apps found on the device, and the engine settings screen. Each
 * test starts from TestEnv.setUp and ends with TestEnv.tearDown, and most build the activity
 * through open. The list is read through names, which yields each entry followed by "+" when
 * checked or "-" otherwise. Steps that finish later are checked with TestEnv.idleUntil and a
 * timeout in milliseconds.
 */
package com.dorvinex.analysis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.R;
import com.dorvinex.analysis.TestEnv;
import com.dorvinex.analysis.database.EngineDatabaseHelper;
import com.dorvinex.common.ui.FileBrowserActivity;
import com.kalab.chess.enginesupport.ChessEngineResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lib.common.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageEnginesActivityTest {
    /**
     * Application returned by TestEnv.setUp; used for the package manager, the database path and
     * default preferences.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp();
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    /**
     * Creates, starts and resumes the activity with the given intent, which may be null; each call
     * makes a new instance.
     */
    private ActivityController<ManageEnginesActivity> open(Intent intent) {
        return Robolectric.buildActivity(ManageEnginesActivity.class, intent).setup();
    }

    private String names(ManageEnginesActivity activity) {
        ListView list = activity.findViewById(R.id.lstManageEngines);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // For two entries where only the first is checked this yields "A+;B-;", so one string
            // comparison checks order, names and checked state together.
            names.append(list.getItemAtPosition(i)).append(list.isItemChecked(i) ? "+" : "-").append(';');
        }
        return names.toString();
    }

    @Test
    public void listsTogglesDeletesAndSaves() throws Exception {
        // Reaches the screen the way a user does, from the board's menu, so the intent the board
        // builds is the one under test.
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class).setup().get();
        shadowOf(board).clickMenuItem(R.id.menu_manage_engines);
        Intent intent = shadowOf(board).getNextStartedActivity();
        ActivityController<ManageEnginesActivity> controller = open(intent);
        ManageEnginesActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lstManageEngines);
        assertEquals("StockfishNN 12+;Critter 1.6a-;", names(activity));
        // Tapping position 1 checks the second entry, as the next assertion shows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("StockfishNN 12+;Critter 1.6a+;", names(activity));
        // A long press on the first entry starts the activity's action mode, whose menu holds the
        // delete action used next.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
        assertEquals("Critter 1.6a+;", names(activity));
        controller.pause().stop().destroy();
        // Saving may still be running after destroy, so each poll opens a new instance and
        // compares its list until only the remaining checked entry shows up.
        assertTrue(TestEnv.idleUntil(() -> {
            AnalysisController.engineInfos = null; // read board.db again
            return names(open(intent).get()).equals("Critter 1.6a+;");
        }, 5000));
    }

    @Test
    public void upgradeFromAnOldListKeepsTheDatabaseOpen() throws Exception {
        // Builds a board.db in the older layout: one engines table with a single BLOB column
        // holding a serialized list of engine entries.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("board.db"), null);
        old.execSQL("create table engines (engine_details BLOB)");
        ContentValues cv = new ContentValues();
        cv.put("engine_details", CommonUtil.serialize(new ArrayList<>(List.of(
                new EngineInfo("Old", "libold.so", 1, 0, 1), new EngineInfo("Komodo", "libkomodo.so", 1, 0, 1)))));
        old.insert("engines", null, cv);
        // The version is stored so the helper meets an existing database of version 13 when it
        // opens the file.
        old.setVersion(13);
        old.close();
        SQLiteDatabase db = new EngineDatabaseHelper(app).getWritableDatabase();
        // Half a second lets work started by the open run before the handle is checked, so the
        // assertion covers the state after opening, not just its return.
        Thread.sleep(500);
        assertTrue(db.isOpen());
        // The serialized entries are not what is loaded first: the first engine is the built-in
        // one.
        assertEquals("StockfishNN 12", EngineDatabaseHelper.loadEngines(db).get(0).engineDisplayName);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fake resolver entry whose activity is packageName + ".Main"; the metadata bundle starts
     * empty so a test can add keys such as the engine file.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.metaData = new Bundle();
        return resolve;
    }

    @Test
    public void installMenuExplainsAndroid10() {
        // Registers an app that answers web view intents, so the activity can resolve the link it
        // offers.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example")), app("org.example.browser"));
        ManageEnginesActivity activity = open(null).get();
        shadowOf(activity).clickMenuItem(R.id.menu_install_engine);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_engine_error_android_10_security), message(dialog));
        // Confirming opens a chooser; the link it wraps is checked by a fragment of its address.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString().contains("android-10-security"));
    }

    private void install(ManageEnginesActivity activity, Intent picked, int message) throws Exception {
        // Without the reset, a toast from an earlier call would satisfy the wait at once.
        ShadowToast.reset();
        activity.onActivityResult(1, Activity.RESULT_OK, picked);
        // Waits up to 15 s for the install to report its outcome as a toast, then compares the
        // text with the expected resource.
        assertTrue(TestEnv.idleUntil(() -> ShadowToast.getLatestToast() != null, 15000));
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installsAPickedEngineFileOnce() throws Exception {
        // A folder with one executable engine copied from the host and one text file that is not
        // an engine.
        File dir = Files.createTempDirectory("picked").toFile();
        Files.copy(new File("/usr/games/stockfish").toPath(), new File(dir, "stockfish").toPath());
        Files.write(new File(dir, "notes.txt").toPath(), "no engine\n".getBytes());
        Intent pick = new Intent(app, FileBrowserActivity.class).putExtra("LAST_FILE_PATH", dir.getPath());
        // The browser opens at the folder; tapping list position 2 picks the engine file, and the
        // browser returns it as its result.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        ((ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent picked = shadowOf(browser).getResultIntent();
        ManageEnginesActivity activity = open(null).get();
        install(activity, picked, R.string.engine_successfully_installed);
        // The copy lands in the app's files folder with execute permission.
        assertTrue(new File(activity.getFilesDir(), "stockfish").canExecute());
        // The new engine is appended after the two built-ins and starts checked.
        assertEquals("StockfishNN 12+;Critter 1.6a-;Stockfish 15.1+;", names(activity));
        // Picking the same file again is refused rather than adding a second entry.
        install(activity, picked, R.string.engine_error_already_exists);
        // A non-engine file given directly by path fails and leaves no copy behind.
        install(activity, new Intent().putExtra("KEY_FILE_PATH", dir + "/notes.txt"), R.string.could_not_install_engine);
        assertFalse(new File(activity.getFilesDir(), "notes.txt").exists());
    }

    @Test
    public void engineAppBringsTheProDialogOnce() throws Exception {
        // An app declaring an engine file in its metadata, found through
        // ChessEngineResolver.ACTION.
        ResolveInfo engines = app("org.example.engines");
        engines.activityInfo.metaData.putString(ChessEngineResolver.ENGINE_FILE, "libengine.so");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ChessEngineResolver.ACTION), engines);
        ManageEnginesActivity activity = open(null).get();
        // The activity first shows a progress dialog; the wait ends once a dialog of another kind
        // is the latest one.
        assertTrue(TestEnv.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        assertEquals(activity.getString(R.string.msg_pro_dialog_open_exch_engine), message(ShadowDialog.getLatestDialog()));
        // Opening again with the same app still installed.
        open(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog right after the second open is captured; once it closes, no newer
        // dialog may have appeared, so the offer is shown only the first time.
        assertTrue(TestEnv.idleUntil(() -> !progress.isShowing(), 5000));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsOpenAtEngineOptionsAndStoreThreads() {
        ManageEnginesActivity activity = open(null).get();
        // The engine options menu starts the settings activity; its intent is used to build that
        // activity.
        shadowOf(activity).clickMenuItem(R.id.menu_engine_options);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // A board setting is absent, so the screen opened is limited to engine options.
        assertNull(settings.findPreference("key_piece"));
        // Position 0 of the screen opens the threads list dialog.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 0, 0);
        AlertDialog threads = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positions count from 0, so position 2 is the third choice, stored as "3".
        threads.getListView().performItemClick(null, 2, 2);
        threads.dismiss(); // what the preference posts to the dialog's window, which Robolectric leaves unattached
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("key_engine_threads_2", null));
    }
}
