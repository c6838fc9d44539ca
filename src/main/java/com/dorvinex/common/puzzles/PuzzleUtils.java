package com.dorvinex.common.puzzles;

import android.content.Context;

import app.common.base.R;

public class PuzzleUtils {

    /** The text shared with the board image. */
    public static String getShareText(Context context, PuzzleVO puzzle) {
        return context.getString(R.string.puzzle_share_text, puzzle.title, puzzle.description);
    }
}
