/*
 * Plays the puzzle screen through taps on the board view. The tests cover the default position and
 * its replies, and lives lost to wrong moves. They also cover sharing an image, opening the
 * position for analysis, a supplied puzzle with Black to move and a video, and analytics logging
 * across the lifecycle. open builds the activity and stores the controller, activity and board
 * view in fields that play, visibility and click then use. The FileProvider root cache is cleared
 * before and after every test so each run resolves its own cache folder.
 */
package com.dorvinex.common.puzzles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import chesspresso.position.Position;

import com.dorvinex.analysis.R;
import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.common.views.BaseBoardView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleGameActivityTest {
    /**
     * Start of the default puzzle, compared with the board after opening and after a wrong move.
     */
    private static final String FEN = "r1b2rk1/3n1ppp/pq2p3/1pb1B3/3N4/3B1Q2/PPP2PPP/3RR1K1 w - - 0 18";
    private ActivityController<PuzzleGameActivity> controller;
    private PuzzleGameActivity puzzle;
    private BaseBoardView board;

    /** FileProvider keeps the first test's cache folder in a static map: forget it around each test. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static cache; clearing on both sides keeps a stale root
        // from leaking into or out of this class.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void open(Intent intent) {
        // Replaces the fields each time, so a test that opens twice keeps only the latest
        // activity.
        controller = Robolectric.buildActivity(PuzzleGameActivity.class, intent).setup();
        puzzle = controller.get();
        board = puzzle.findViewById(R.id.boardView);
    }

    /** Taps the two squares of a move on the board, e.g. "d3h7". */
    private void play(String move) {
        for (int i = 0; i < 4; i += 2) {
            // For "d3h7" at i = 0: file 3 and rank 2; a board 800 px wide gives size 100.
            int file = move.charAt(i) - 'a', rank = move.charAt(i + 1) - '1', size = board.getWidth() / 8;
            // Unflipped, rank 2 maps to row 5 and file 3 to column 3, so with size 100 the tap
            // lands at (350, 550); flipped, row equals rank and column is 7 - file.
            int row = board.isFlipped() ? rank : 7 - rank, col = board.isFlipped() ? 7 - file : file;
            float x = (col + 0.5f) * size, y = (row + 0.5f) * size;
            // A down and an up at the same point make one tap on the square's centre; two taps,
            // from and to, make the move.
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private int visibility(int id) {
        return puzzle.findViewById(id).getVisibility();
    }

    private Intent click(int id) {
        puzzle.findViewById(id).performClick();
        // Returns the activity the click started, or null when none.
        return shadowOf(puzzle).getNextStartedActivity();
    }

    @Test
    public void playsTheDefaultPuzzleWithItsReplies() {
        open(null);
        // toBoard turns the FEN into the same array layout the view reports, so whole positions
        // compare in one assertion.
        assertArrayEquals(BaseBoardView.toBoard(new Position(FEN)), board.getPosition());
        play("d3h7");
        // Two cells are checked straight after the first tap pair, before any further move.
        assertEquals(-6, board.getPosition()[55]);
        assertEquals(0, board.getPosition()[62]);
        for (String move : new String[]{"f3h5", "e5g7", "h5g6", "g7h6"}) {
            play(move);
        }
        // After five correct moves the solved mark is still hidden; the sixth completes the line.
        assertEquals(View.GONE, visibility(R.id.imgSolved));
        play("g6f7");
        assertEquals(View.VISIBLE, visibility(R.id.imgSolved));
        assertEquals(View.VISIBLE, visibility(R.id.sharelayout));
        // One second on the main looper lets the share row lay out, so the icon has a width before
        // it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(puzzle.findViewById(R.id.shareicon).getWidth() > 0);
        assertNotNull(click(R.id.shareicon));
    }

    @Test
    public void wrongMovesCostLivesAndThreeEndThePuzzle() {
        open(null);
        // This move is not counted against the player: the first life stays visible.
        play("a2a5");
        assertEquals(View.VISIBLE, visibility(R.id.life1));
        play("e5f6");
        // A wrong but playable move shows a toast, hides one life and puts the board back at the
        // start.
        assertEquals(puzzle.getString(R.string.puzzle_wrong_move), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.life1));
        assertEquals(View.VISIBLE, visibility(R.id.life2));
        assertArrayEquals(BaseBoardView.toBoard(new Position(FEN)), board.getPosition());
        play("e5f6");
        play("e5f6");
        // After the third wrong move the last life is gone and the share row appears.
        assertEquals(View.GONE, visibility(R.id.life3));
        assertEquals(View.VISIBLE, visibility(R.id.sharelayout));
        play("d3h7");
        // Once the lives are spent, the correct first move no longer changes the board.
        assertArrayEquals(BaseBoardView.toBoard(new Position(FEN)), board.getPosition());
    }

    @Test
    public void sharesAndAnalysesTheBoard() throws Exception {
        open(null);
        // Sharing works before the puzzle is solved; the chooser wraps the send intent.
        Intent send = click(R.id.shareicon).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The text only has to end with the FEN, whatever precedes it.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(FEN));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(800, BitmapFactory.decodeStream(puzzle.getContentResolver().openInputStream(uri)).getWidth());
        // The analyse button hands the puzzle's position to the board screen.
        Intent analyse = click(R.id.analyzethis);
        assertEquals(BoardActivity.class.getName(), analyse.getComponent().getClassName());
        assertEquals(FEN, analyse.getStringExtra(BoardActivity.KEY_FEN));
    }

    @Test
    public void aGivenBlackPuzzleIsFlippedSolvedAndItsVideoWatched() {
        PuzzleVO vo = new PuzzleVO();
        // Black to move, with mate in one in the solution string.
        vo.fen = "3r2k1/5ppp/8/8/8/8/5PPP/6K1 b - - 0 1";
        vo.solution = "1... Rd1# 0-1";
        vo.videoId = "v1";
        open(new Intent(RuntimeEnvironment.getApplication(), PuzzleGameActivity.class).putExtra("key_pz_vo", vo));
        // With Black to move the board is turned, so by the mapping in play rank 1 sits at the
        // top.
        assertTrue(board.isFlipped());
        play("d8d1");
        assertEquals(View.VISIBLE, visibility(R.id.imgSolved));
        Intent watch = click(R.id.watchicon);
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        // The video id travels as the link's v query parameter.
        assertEquals("v1", watch.getData().getQueryParameter("v"));
    }

    @Test
    public void logsTheScreenAndThePuzzleEventOnceWhenStopped() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The instance is shared, so earlier events are cleared before counting.
        analytics.events.clear();
        open(null);
        assertTrue(analytics.screens.contains("POTD"));
        // Two stops, the second after a restart, still yield exactly one logged event.
        controller.pause().stop().restart().start().resume().pause().stop();
        assertEquals(1, Collections.frequency(analytics.events, "POTD"));
    }
}
