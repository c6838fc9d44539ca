// Replacement for the chess library's exception for a position that breaks the rules.
package chesspresso.position;

public class IllegalPositionException extends Exception {
    public IllegalPositionException(String message) {
        super(message);
    }
}
