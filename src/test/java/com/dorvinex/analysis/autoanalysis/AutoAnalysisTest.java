/*
 * Runs the background auto-analysis over a short game on an open board, using the real stockfish
 * that TestEnv links in. Each test opens the board with the game, starts the service with an
 * intent ("sec" seconds per position, "eidx" engine index, "user_stopped" to end a run), then
 * finish polls the main looper until the moves view shows the closing summary. The service must
 * have stopped itself before the test destroys it. Notification id 12 carries both the foreground
 * notice and the progress and end messages.
 */
package com.dorvinex.analysis.autoanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvinex.analysis.R;
import com.dorvinex.analysis.TestEnv;
import com.dorvinex.analysis.ui.AutoAnalysisActivity;
import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.common.views.BaseBoardView;

import app.res.values.IdRes;
import app.res.values.StringRes;
import shared.ui.res.MessageRes;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoAnalysisTest {
    // 2...Qh4 leaves the queen to Nxh4, which 3.d3 misses
    private static final String GAME = "1. e4 e5 2. Nf3 Qh4 3. d3 *";
    private Application app;
    private BoardActivity board;
    /**
     * Kept so that finish and a second start command reach the same service instance.
     */
    private ServiceController<AutoAnalysisService> service;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp();
    }

    @After
    public void tearDown() {
        // The running flag is static; clearing it stops the next test from seeing a run that is
        // already going.
        AutoAnalysisService.isRunning = false;
        TestEnv.tearDown();
    }

    private void openBoard() {
        board = Robolectric.buildActivity(BoardActivity.class, new Intent(app, BoardActivity.class)
                .putExtra(Intent.EXTRA_TEXT, GAME)).setup().get();
    }

    private AutoAnalysisService start(Intent intent) {
        // The first command uses start id 1; the stop test later sends a second one with id 2
        // through this controller.
        service = Robolectric.buildService(AutoAnalysisService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    private Intent oneSecond() {
        return new Intent(app, AutoAnalysisService.class).putExtra("sec", 1).putExtra("eidx", 0);
    }

    /** Waits for the board's refresh at the end of the run, then lets Android destroy the service. */
    private String finish() throws Exception {
        TextView moves = board.findViewById(R.id.moves);
        // The summary appears only when the run ends; 40 seconds covers engine start plus one
        // second per searched position.
        assertTrue(TestEnv.idleUntil(() -> moves.getText().toString().contains("(StockfishNN 12, average depth "), 40000));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return moves.getText().toString();
    }

    private String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private boolean progressShown() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12);
        // Progress reads like "40% - ...", and nothing is found before the first update.
        return shown != null && text(shown, Notification.EXTRA_TEXT).matches("\\d+% - .*");
    }

    @Test
    public void annotatesTheBoardsGameChosenOnTheScreen() throws Exception {
        openBoard();
        shadowOf(board).clickMenuItem(R.id.menu_auto_analysis);
        AutoAnalysisActivity screen = Robolectric.buildActivity(AutoAnalysisActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        assertEquals("StockfishNN 12", ((Spinner) screen.findViewById(IdRes.spinnerEngine)).getAdapter().getItem(0));
        SeekBar seek = screen.findViewById(IdRes.seekSeconds);
        seek.setProgress(19);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Releasing the thumb at 19 pulls the bar back to 4 and shows the free-version toast.
        assertEquals(4, seek.getProgress());
        assertEquals(screen.getString(StringRes.auto_analysis_free_version), ShadowToast.getTextOfLatestToast());
        // Progress 0 becomes 1 second in the start intent, as the checks below show.
        seek.setProgress(0);
        // Clearing the list makes the next started service the one the Start button launches.
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.btnStart).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(1, intent.getIntExtra("sec", 0));
        assertTrue(intent.getBooleanExtra("withcomm", false));

        AutoAnalysisService running = start(intent);
        assertEquals(12, shadowOf(running).getLastForegroundNotificationId());
        assertEquals(app.getString(MessageRes.auto_analysis_background_msg_running),
                text(shadowOf(running).getLastForegroundNotification(), Notification.EXTRA_TITLE));
        BaseBoardView view = board.findViewById(R.id.boardView);
        // The run steps the board through the game, so a change from this snapshot shows it is
        // walking the moves.
        byte[] end = view.getPosition().clone();
        assertTrue(TestEnv.idleUntil(() -> !Arrays.equals(end, view.getPosition()), 20000));
        assertTrue(TestEnv.idleUntil(this::progressShown, 20000));
        String pgn = finish();
        // 3.d3 gets $4 and a comment, plus a blunder note and a 3.Nxh4 variation.
        assertTrue(pgn, pgn.contains("3. d3 $4 {("));
        assertTrue(pgn, pgn.contains("A blunder. Better is 3. Nxh4 "));
        assertTrue(pgn, pgn.contains("( 3. Nxh4 "));
    }

    @Test
    public void searchesOnlyTheFirstBookPosition() throws Exception {
        File pgn = new File(app.getFilesDir(), "g.pgn");
        Files.writeString(pgn.toPath(), "[Result \"*\"]\n\n" + GAME + "\n");
        // Polyglot builds komodo.bin in the app's files from this one game; "-min-game 1" keeps
        // positions seen only once.
        new ProcessBuilder("/usr/games/polyglot", "make-book", "-pgn", pgn.getPath(), "-bin",
                new File(app.getFilesDir(), "komodo.bin").getPath(), "-min-game", "1").start().waitFor();
        File input = TestEnv.recordEngineInput(app);
        openBoard();
        start(oneSecond());
        finish();
        // Every position of the game is in the book, so exactly one "go movetime" in the engine
        // input shows that only the first book position was searched.
        assertEquals(1, Files.readAllLines(input.toPath()).stream().filter(l -> l.startsWith("go movetime")).count());
    }

    @Test
    public void lowBatteryEndsTheRun() throws Exception {
        openBoard();
        start(oneSecond());
        // The low-battery broadcast ends the run early, yet the summary is still written and
        // notification 12 gets the low-battery title.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        finish();
        Notification last = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12);
        assertEquals(app.getString(MessageRes.auto_analysis_background_msg_stopped_low_battery), text(last, Notification.EXTRA_TITLE));
    }

    @Test
    public void userStopsTheRun() throws Exception {
        // with no run going, a stop only ends the service
        start(new Intent(app, AutoAnalysisService.class).putExtra("user_stopped", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        openBoard();
        start(oneSecond());
        assertTrue(TestEnv.idleUntil(this::progressShown, 20000));
        // The stop goes to the live service while progress is showing; the run still writes its
        // summary and a stopped toast follows.
        service.withIntent(new Intent(app, AutoAnalysisService.class).putExtra("user_stopped", true)).startCommand(0, 2);
        finish();
        assertEquals(app.getString(MessageRes.auto_analysis_background_msg_stopped), ShadowToast.getTextOfLatestToast());
    }
}
