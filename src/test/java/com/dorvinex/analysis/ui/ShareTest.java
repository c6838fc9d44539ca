/*
 * Exercises the board's share sheet after two moves. It covers sending the game as text, saving it
 * to a PGN file and sending the FEN. It also covers copying both to the clipboard, sending a board
 * image through the file provider, the game link's failure path and the sheet's expanded state on
 * large screens. setUp plays the moves, openSheet shows the sheet from the board's menu, and
 * choose taps one option and returns the intent handed to the chooser. Saved files and link
 * results are read back from the status line.
 */
package com.dorvinex.analysis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvinex.analysis.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorvinex.analysis.TestEnv;

import app.resources2.IdRes;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * Position after 1. e4 e5, with White to move and e6 as the en passant square.
     */
    private static final String FEN = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2";
    private BoardActivity board;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        board = Robolectric.buildActivity(BoardActivity.class).setup().get();
        // Two moves given as square indices; the tests below expect them to give the FEN above and
        // the move text 1. e4 e5.
        board.onUserMove(52, 36);
        board.onUserMove(12, 28);
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    private ShareDialogFragment openSheet() {
        shadowOf(board).clickMenuItem(R.id.menu_share);
        // Idling the main looper lets the fragment transaction commit so the sheet can be found by
        // its "share" tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (ShareDialogFragment) board.getSupportFragmentManager().findFragmentByTag("share");
    }

    /** Opens the sheet from the board's menu and taps an option; returns what was sent to other apps. */
    private Intent choose(int option) {
        // Options that save or copy start no activity, so this returns null for them.
        openSheet().getDialog().findViewById(option).performClick();
        Intent chooser = shadowOf(board).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String status() {
        return ((TextView) board.findViewById(R.id.status)).getText().toString();
    }

    private String clip() {
        return board.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void sharesSavesAndCopiesTheGameAndPosition() throws Exception {
        Intent send = choose(IdRes.tvShareGame);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String pgn = send.getStringExtra(Intent.EXTRA_TEXT);
        // The PGN must carry a Source header with a non-empty value and the two moves; (?s) lets
        // ".*" cross line breaks.
        assertTrue(pgn, pgn.matches("(?s).*\\[Source \"[^\"]+\"\\].*") && pgn.contains("1. e4 e5"));
        assertNull(choose(IdRes.tvShareGamePgnFile));
        // The status line reports the saved path; everything from its first '/' is taken as the
        // absolute path.
        File file = new File(status().substring(status().indexOf('/')));
        assertTrue(file.getName().endsWith(".pgn"));
        // The file holds exactly the text that was shared.
        assertEquals(pgn, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(FEN, choose(IdRes.tvSharePositionFen).getStringExtra(Intent.EXTRA_TEXT));
        choose(IdRes.tvCopyGamePgn);
        assertEquals(pgn, clip());
        choose(IdRes.tvCopyGameFen);
        assertEquals(FEN, clip());
    }

    @Test
    public void sharesAPngOfTheBoardThroughTheFileProvider() throws Exception {
        Intent send = choose(IdRes.tvSharePositionImage);
        assertEquals("image/png", send.getType());
        assertEquals(FEN, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorvinex.analysis.fileprovider", uri.getAuthority());
        // Opens the stream through the content resolver, as a receiving app would.
        Bitmap image = BitmapFactory.decodeStream(board.getContentResolver().openInputStream(uri));
        // At 800 px each square is 100 px: (5, 795) lies in a1, (105, 695) in b2, a square of the
        // same colour, and (795, 795) in h1.
        assertEquals(800, image.getWidth());
        // a1 (bottom left) is a dark square holding a white rook's letter, h1 a light one
        assertEquals(image.getPixel(5, 795), image.getPixel(105, 695));
        assertTrue(image.getPixel(5, 795) != image.getPixel(795, 795));
    }

    @Test
    public void theGameLinkEndsInItsErrorMessageAndClearsLoading() throws Exception {
        // Link creation starts no chooser; instead the board shows its loading indicator.
        assertNull(choose(IdRes.tvShareGameLink));
        View progress = board.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        String error = board.getString(R.string.game_link_creation_error);
        // Waits up to 10 s for the status line to show the link error, after which the indicator
        // must be hidden.
        assertTrue(TestEnv.idleUntil(() -> error.equals(status()), 10000));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void theSheetOpensExpandedOnTablets() {
        View sheet = openSheet().getDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
    }
}
