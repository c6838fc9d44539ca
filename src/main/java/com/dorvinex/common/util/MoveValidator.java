package com.dorvinex.common.util;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

public class MoveValidator {
    private static final String VALUES = "p1n3b3r5q9k0";

    /**
     * A move that leaves the moved piece where the opponent can take it while it is worth more
     * than what it took.
     */
    public static boolean isSacrifice(String fen, char shortMove) throws IllegalMoveException {
        Position position = new Position(fen);
        Move move = position.getMove(shortMove & 63, shortMove >> 6 & 63, shortMove >> 12);
        int moved = value(position.getPieceChar(move.getFromSqi()));
        int taken = value(position.getPieceChar(move.getToSqi()));
        Position next = position.play(move);
        for (short reply : next.getMoves()) {
            if ((reply >> 6 & 63) == move.getToSqi()) {
                return moved > taken;
            }
        }
        return false;
    }

    private static int value(char piece) {
        int index = VALUES.indexOf(Character.toLowerCase(piece));
        return index < 0 ? 0 : VALUES.charAt(index + 1) - '0';
    }
}
