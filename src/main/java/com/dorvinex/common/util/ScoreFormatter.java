package com.dorvinex.common.util;

import chesspresso.move.Move;

import com.dorvinex.common.controller.GameController;

public class ScoreFormatter {

    /** The score for white, signed with two decimals, e.g. "+0.35"; blackToMove flips it. */
    public static String formatScore(float score, boolean blackToMove) {
        return String.format(java.util.Locale.US, "%+.2f", blackToMove ? -score : score);
    }

    public static String format(float score, int sideToMove) {
        return formatScore(score, sideToMove == 1);
    }

    public static String getSideToMove(String fen) {
        String[] fields = fen.trim().split("\\s+");
        return fields.length > 1 && "b".equals(fields[1]) ? "Black" : "White";
    }

    /**
     * A pawn moving to the last rank. board holds the pieces by game square (a1 = 0; pawn 5,
     * black negative); the squares are view indices, flags 1 means the board is shown flipped.
     */
    public static boolean isPromotionMove(int flags, int fromIndex, int toIndex, byte[] board, boolean frc) {
        int piece = board[GameController.toGameSquare(fromIndex, flags == 1)];
        int rank = GameController.toGameSquare(toIndex, flags == 1) / 8;
        return piece == Move.PAWN && rank == 7 || piece == -Move.PAWN && rank == 0;
    }
}
