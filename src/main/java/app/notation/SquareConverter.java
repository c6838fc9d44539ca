package app.notation;

public class SquareConverter {

    /** The name of a square given as row and column digits, e.g. "64" is e2 on a normal board. */
    public static String toSquareName(String rowCol, String[] names) {
        return names[(rowCol.charAt(0) - '0') * 8 + rowCol.charAt(1) - '0'];
    }
}
