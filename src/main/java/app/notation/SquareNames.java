package app.notation;

/**
 * Square names by view index, 0 at the top left of the board as shown.
 */
public class SquareNames {
    public static final String[] normal = new String[64];
    public static final String[] flipped = new String[64];

    static {
        for (int i = 0; i < 64; i++) {
            int row = i / 8, col = i % 8;
            normal[i] = "" + (char) ('a' + col) + (char) ('8' - row);
            flipped[i] = "" + (char) ('h' - col) + (char) ('1' + row);
        }
    }
}
