package com.dorvinex.common.puzzles;

/**
 * What PuzzleController tells the puzzle screen.
 */
public interface PuzzleCallback {
    void loadBoard(byte[] data);

    void setBoardFlipped(boolean flipped);

    void onWrongMove();

    /** livesLost is the number of lives lost so far. */
    void updateLives(int livesLost);

    void onPuzzleSolved();
}
