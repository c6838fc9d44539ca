package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The board of the board screens (ParentBoardActivity); drawing and touch are the base board's.
 */
public class ParentBoardView extends BaseBoardView {

    public ParentBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
