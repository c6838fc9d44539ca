// Replacement for the chess library's error for game text that cannot be read.
package chesspresso.pgn;

public class PGNSyntaxError extends Exception {
    public PGNSyntaxError(String message) {
        super(message);
    }
}
