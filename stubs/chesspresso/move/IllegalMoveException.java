// Replacement for the chess library's exception for a move that is not legal in a position.
package chesspresso.move;

public class IllegalMoveException extends Exception {
    public IllegalMoveException(String message) {
        super(message);
    }
}
