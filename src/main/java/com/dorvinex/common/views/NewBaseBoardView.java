package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The puzzle board: the base board with the screen's puzzle mode and board colour setting.
 */
public class NewBaseBoardView extends ParentBoardView {
    public boolean puzzleMode;
    private int color;

    public NewBaseBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The board colour chosen by the screen's caller, 0 by default. */
    public void setColor(int color) {
        this.color = color;
    }
}
