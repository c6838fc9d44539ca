package com.dorvinex.common.util;

import chesspresso.move.IllegalMoveException;
import chesspresso.position.Position;

public class ChessUtil {

    /** The short move of a move in engine notation, 0 when it is not legal in the position. */
    public static char toShortMove(String move, Position position) {
        try {
            return position.getMove(move).getShortMoveDesc();
        } catch (IllegalMoveException e) {
            return 0;
        }
    }
}
