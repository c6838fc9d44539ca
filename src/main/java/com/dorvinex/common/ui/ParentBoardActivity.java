/*
 * Base for screens built around one board view. Subclasses supply the view, a reset and a finished
 * check, and share a BoardState holding the flip and the position.
 */
package com.dorvinex.common.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.common.views.ParentBoardView;

/**
 * A screen around one board; boardState keeps what the board view shows.
 */
public abstract class ParentBoardActivity extends AppCompatActivity {
    protected final BoardState boardState = new BoardState();

    public static class BoardState {
        public boolean flipped;
        public byte[] position;

        public void setPosition(byte[] position) {
            // Cloned so later changes to the caller's array do not reach the stored state.
            this.position = position.clone();
        }
    }

    protected abstract ParentBoardView getBoardView();

    protected abstract void resetBoard();

    protected abstract boolean isFinished();
}
