/*
 * Exercises the board screen under Robolectric with the real stockfish from TestEnv. Positions
 * arrive by KEY_FEN or by pasting through the clipboard and paste menu, and moves by onUserMove,
 * button clicks or touch events. Results are read from the views and from the static
 * GameController.game and AnalysisController fields, which TestEnv.tearDown resets. Square indices
 * run from a8 = 0 to h1 = 63 by rows, so e2 is 6*8+4 = 52 and e4 is 4*8+4 = 36.
 */
package com.dorvinex.analysis.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.R;
import com.dorvinex.analysis.TestEnv;
import com.dorvinex.analysis.engine.EngineInstallService;
import com.dorvinex.analysis.views.BoardView;
import com.dorvinex.common.controller.GameController;

import app.notation.SquareNames;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {
    private BoardActivity board;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    private BoardActivity open(String fen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class).putExtra(BoardActivity.KEY_FEN, fen);
        board = Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
        return board;
    }

    private String text(int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    /**
     * Goes through the same menu path the user takes, so the status view shows the load result.
     */
    private void paste(String text) {
        board.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("game", text));
        shadowOf(board).clickMenuItem(R.id.menu_paste);
    }

    @Test
    public void analysesThePositionWithTheBundledEngine() throws Exception {
        open("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3");
        // The first child of the engine area shows engine 0's status line.
        TextView engine = (TextView) ((LinearLayout) board.findViewById(R.id.engineViews)).getChildAt(0);
        // The status must hold the engine name, a signed score with two decimals, a depth and a
        // speed; the line starts with "3. " because White is on move 3.
        assertTrue(TestEnv.idleUntil(() -> engine.getText().toString().matches("(?s)Stockfish.*[+-]\\d\\.\\d\\d.*Depth=\\d+.*N/s.*")
                && text(R.id.pvLines).startsWith("3. "), 20000));
        assertTrue(((BoardView) board.findViewById(R.id.boardView)).arrowActive[0]);
        // Asking for more lines must give two lines within 20 seconds.
        board.findViewById(R.id.btnMoreLines).performClick();
        assertTrue(TestEnv.idleUntil(() -> text(R.id.pvLines).split("\n").length == 2, 20000));
        assertEquals("Stop", text(R.id.btnAnalyze));
        // The Analyze button toggles between the "Stop" and "Analyze" labels.
        board.findViewById(R.id.btnAnalyze).performClick();
        assertEquals("Analyze", text(R.id.btnAnalyze));
    }

    @Test
    public void theEngineGetsTheThreadsSetting() throws Exception {
        File input = TestEnv.recordEngineInput(RuntimeEnvironment.getApplication());
        // The Threads setting for the engine is stored as the string "3".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_engine_threads_2", "3").commit();
        open("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        assertTrue(TestEnv.idleUntil(() -> input.exists() && text(R.id.pvLines).length() > 0, 20000));
        String sent = Files.readString(input.toPath());
        // The first option the engine receives must set Threads to 3.
        assertTrue(sent, sent.substring(sent.indexOf("setoption")).startsWith("setoption name Threads value 3\n"));
    }

    @Test
    public void openingChecksTheServerEngineListAndSchedulesTheBook() {
        var app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("i_e_cf", "{\"v\": 1}")
                .putLong("i_e_cf_t", 5).putString("e0nm", "sfd").commit();
        open(null);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The check is the last service started while the board opens.
        Intent check = started.get(started.size() - 1);
        assertEquals(new String(EngineInstallService.checkAction), check.getAction());
        assertEquals("{\"v\": 1}", check.getStringExtra("ecf"));
        assertEquals(5, check.getLongExtra("ecft", 0));
        // The default of true would hide a missing extra, so false proves the board sent false.
        assertFalse(check.getBooleanExtra("eef", true));
        // Opening the board also schedules the book download job 13.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(13));
    }

    @Test
    public void movesAreMadeCheckedPromotedAndUndone() {
        // White pawns on a7 and e2, a black pawn on e7, kings on e1 and e8.
        open("4k3/P3p3/8/8/8/8/4P3/4K3 w - - 0 1");
        board.onUserMove(52, 36);
        assertEquals("e4", GameController.game.getLastMove().toString());
        board.onUserMove(12, 28);
        assertEquals("e5", GameController.game.getLastMove().toString());
        // e4-e5 runs into the black pawn now on e5, so the status shows the illegal-move text.
        board.onUserMove(36, 28);
        assertEquals(board.getString(R.string.illegal_move), text(R.id.status));
        // a7-a8 opens the promotion dialog; item 0 gives a queen, which checks the king along the
        // empty eighth rank.
        board.onUserMove(8, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals("a8=Q+", GameController.game.getLastMove().toString());
        board.findViewById(R.id.btnUndo).performClick();
        assertEquals("e5", GameController.game.getLastMove().toString());
    }

    @Test
    public void aVerticalDragOnTheBoardPlaysTheMove() {
        open("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        View view = board.findViewById(R.id.boardView);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float size = view.getWidth() / 8f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Rows are measured in squares from the top, so 6.5, 5.5 and 4.5 are the middles of ranks
        // 2, 3 and 4; with column 4.5 (the e-file) this drags e2 to e4.
        float[] rows = {6.5f, 5.5f, 4.5f, 4.5f};
        for (int i = 0; i < actions.length; i++) {
            // Events go through the decor view so the window routes them to the board; they are
            // spaced 20 ms apart.
            board.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(0, 20 * i, actions[i], at[0] + 4.5f * size, at[1] + rows[i] * size, 0));
        }
        assertEquals("e4", GameController.game.getLastMove().toString());
    }

    @Test
    public void stepsBackAndForwardAndABackMoveBecomesAVariation() {
        open("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        board.onUserMove(52, 36);
        board.onUserMove(12, 28);
        board.findViewById(R.id.btnBack).performClick();
        assertEquals("e4", GameController.game.getLastMove().toString());
        assertEquals(0, ((BoardView) board.findViewById(R.id.boardView)).getPosition()[36]);
        board.findViewById(R.id.btnForward).performClick();
        // The second Forward is already at the end of the line and changes nothing.
        board.findViewById(R.id.btnForward).performClick();
        assertEquals("e5", GameController.game.getLastMove().toString());
        board.findViewById(R.id.btnBack).performClick();
        // After stepping back, c7-c5 is added as a variation next to e5 instead of replacing it.
        board.onUserMove(10, 26);
        assertTrue(text(R.id.moves), text(R.id.moves).contains("1. e4 e5 ( 1... c5 ) *"));
    }

    @Test
    public void anIllegalPositionIsRefusedAndTheGameKept() {
        // With Black to move the white king is already in check from the rook, so the position is
        // refused and the start position loaded instead.
        open("4k3/8/8/8/8/8/8/4K2r b - - 0 1");
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", AnalysisController.currentFen());
        board.onUserMove(52, 36);
        String[] messages = board.getResources().getStringArray(R.array.load_status);
        paste("4k3/8/8/8/8/8/8/4K2r b - - 0 1");
        assertEquals(messages[3], text(R.id.status));
        // An unknown piece letter gets the same status as the illegal position.
        paste("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNX w KQkq - 0 1");
        assertEquals(messages[3], text(R.id.status));
        // A PGN whose setup position lacks a black king gets status 1, and each refusal keeps the
        // game with e4.
        paste("[SetUp \"1\"]\n[FEN \"8/8/8/8/8/8/8/4K3 w - - 0 1\"]\n\n*");
        assertEquals(messages[1], text(R.id.status));
        assertEquals("e4", GameController.game.getLastMove().toString());
    }

    @Test
    public void aLoadedFinishedGameTellsItsResultAndKeepsItInTheExport() {
        // Black's king on a8 has no move and is not in check, so the loaded position is stalemate.
        open("k7/8/1Q6/8/8/8/8/7K b - - 0 1");
        assertEquals(board.getString(R.string.result_stalemate), text(R.id.status));
        // A finished game pasted with its result reports the mate and keeps "0-1" in the export.
        paste("1. f3 e5 2. g4 Qh4# 0-1");
        assertEquals(board.getString(R.string.result_checkmate), text(R.id.status));
        assertTrue(AnalysisController.getInstance(board).getPositionString(board, 0, false).endsWith("2. g4 Qh4# 0-1\n"));
    }

    @Test
    public void reportsCheckmateAndStalemate() {
        open("k7/8/1K6/8/8/8/8/2Q4R w - - 0 1");
        // Rh1-h8 (63 to 7) mates, because the king on b6 covers a7 and b7.
        board.onUserMove(63, 7);
        assertEquals(board.getString(R.string.result_checkmate), text(R.id.status));
        board.findViewById(R.id.btnUndo).performClick();
        // Qc1-c7 (58 to 10) instead leaves the black king unchecked with no square, which is
        // stalemate.
        board.onUserMove(58, 10);
        assertEquals(board.getString(R.string.result_stalemate), text(R.id.status));
    }

    @Test
    public void loadsPositionsAndGames() {
        open("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        assertEquals("Black", AnalysisController.sideToMove);
        // After 1.e4 Black is to move, so the board uses the flipped square names.
        assertArrayEquals(SquareNames.flipped, AnalysisController.squareNames);
        AnalysisController controller = AnalysisController.getInstance(board);
        // A variation and a comment still parse with status 0, and only the four main-line plies
        // count.
        assertEquals(0, controller.parsePgnStatus("[Event \"x\"]\n\n1. e4 e5 (1... c5 2. Nf3) 2. Nf3 {good} Nc6 *").status);
        assertEquals(4, GameController.game.getPlies());
        // An illegal move, unbalanced brackets and an empty string each give a nonzero status.
        assertEquals(1, controller.parsePgnStatus("1. e4 e5 2. Qh7 Nc6 *").status);
        assertEquals(1, controller.parsePgnStatus("1. e4 (( e5 *").status);
        assertEquals(4, controller.parsePgnStatus("").status);
    }

    @Test
    public void annotatesTheLastMove() {
        open("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        board.onUserMove(52, 36);
        AnalysisController controller = AnalysisController.getInstance(board);
        controller.applyAnnotation("!", 0, board);
        controller.applyAnnotation("+-", 12, board);
        controller.applyAnnotation("?", 1, board);
        // In standard PGN glyph numbers "+-" is $18 and "?" is $2; the later "?" replaced the "!"
        // and was added after $18.
        assertArrayEquals(new char[]{18, 2}, GameController.game.getNags());
        assertTrue(text(R.id.moves).contains("1. e4 $18 $2"));
        // An empty symbol clears all glyphs, and getNags then returns null rather than an empty
        // array.
        controller.applyAnnotation("", 0, board);
        assertNull(GameController.game.getNags());
    }
}
