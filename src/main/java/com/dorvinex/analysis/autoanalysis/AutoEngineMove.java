/*
 * Holds one position's analysis result: up to multiPv candidate lines with their centipawn scores
 * and mate counts, plus display text, depth, FEN and book, mate and stalemate flags. The three
 * arrays share the length set at construction.
 */
package com.dorvinex.analysis.autoanalysis;

import java.util.Arrays;

public class AutoEngineMove {

    public String[] moves;
    public float[] centiPawns;
    public int[] mateIn;
    public String displayEval;
    public String depth;
    public String fen;
    public boolean isBookMove;
    public boolean isMate;
    public boolean isStaleMate;

    public AutoEngineMove(int multiPv) {
        centiPawns = new float[multiPv];
        mateIn = new int[multiPv];
        moves = new String[multiPv];
        clearMoves();
    }

    /**
     * Strings go back to empty rather than null, except fen, which becomes null.
     */
    public void reset() {
        clearMoves();
        displayEval = "";
        depth = "";
        fen = null;
        isBookMove = false;
        isMate = false;
        isStaleMate = false;
    }

    /**
     * moves gets a new array of nulls, while the existing score arrays are refilled in place; NaN
     * marks a line without a score and 0 a line without a mate. Array lengths never change.
     */
    public void clearMoves() {
        moves = new String[moves.length];
        for (int i = 0; i < centiPawns.length; i++) {
            centiPawns[i] = Float.NaN;
            mateIn[i] = 0;
        }
    }

    @Override
    public String toString() {
        return "AutoEngineMove{" +
                "moves=" + Arrays.toString(moves) +
                ", centiPawns=" + Arrays.toString(centiPawns) +
                ", displayEval='" + displayEval + '\'' +
                ", mateIn=" + Arrays.toString(mateIn) +
                ", depth='" + depth + '\'' +
                ", fen='" + fen + '\'' +
                ", isBookMove=" + isBookMove +
                ", isMate=" + isMate +
                ", isStaleMate=" + isStaleMate +
                '}';
    }
}
