package com.dorvinex.common.util;

import chesspresso.position.Position;

public class PGNUtil {

    public static class IllegalFENException extends IllegalArgumentException {
        public IllegalFENException(String message) {
            super(message);
        }
    }

    /** A game of one position given as FEN. */
    public static String fenToPgn(String fen) {
        return "[SetUp \"1\"]\n[FEN \"" + fen.trim() + "\"]\n\n*\n";
    }

    /**
     * Game text as the parser takes it: a FEN alone becomes a game of that position, line ends
     * become "\n".
     */
    public static String normalizePgn(String text) {
        String pgn = text.replace("\r\n", "\n").replace('\r', '\n').trim();
        if (!pgn.startsWith("[") && pgn.matches("[^\\s/]+(/[^\\s/]+){7}(\\s.*)?")) {
            try {
                new Position(pgn);
            } catch (RuntimeException e) {
                throw new IllegalFENException("Illegal FEN " + pgn);
            }
            return fenToPgn(pgn);
        }
        return pgn;
    }

    /** One space between moves. */
    public static String normalizeMove(String moves) {
        return moves.trim().replaceAll("\\s+", " ");
    }
}
