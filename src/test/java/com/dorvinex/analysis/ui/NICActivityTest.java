/*
 * Checks how the link-handling activity treats an incoming view intent. When the link has a fen
 * query parameter it starts the board at that position; otherwise it shows an error toast, and in
 * both cases it finishes.
 */
package com.dorvinex.analysis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dorvinex.analysis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NICActivityTest {

    /**
     * Wraps the link in an ACTION_VIEW intent and runs the activity through its start-up
     * lifecycle.
     */
    private NICActivity open(String link) {
        return Robolectric.buildActivity(NICActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void aLinkWithAPositionOpensTheBoardThere() {
        // The fen parameter is URL-encoded: %2F decodes to "/" and "+" to a space, giving the FEN
        // compared below.
        NICActivity activity = open("https://host.example/nic?id=3&fen=8%2F8%2F8%2F8%2F8%2F8%2F8%2FK1k5+w+-+-+0+1");
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("8/8/8/8/8/8/8/K1k5 w - - 0 1", board.getStringExtra(BoardActivity.KEY_FEN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkWithoutAPositionSaysSoAndCloses() {
        NICActivity activity = open("https://host.example/nic?id=3");
        // No activity is started when the link has only an id.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_nic_game_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
