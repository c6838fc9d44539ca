// Replacement for the chess library's NAG table: annotation glyph text <-> NAG code (kept as char).
package chesspresso.position;

public class NAG {
    private static final String[] SYMBOLS = {"", "!", "?", "!!", "??", "!?", "?!", "", "", "", "=", "", "", "~",
            "+=", "=+", "+/-", "-/+", "+-", "-+"};

    /** The text of a NAG: "!" for 1, "$22" for codes without a glyph. */
    public static String getShortString(char nag) {
        return nag < SYMBOLS.length && !SYMBOLS[nag].isEmpty() ? SYMBOLS[nag] : "$" + (int) nag;
    }

    /** The NAG of a glyph text or "$n"; 0 for an unknown text. */
    public static char ofString(String symbol) {
        if (symbol.startsWith("$")) {
            return (char) Integer.parseInt(symbol.substring(1).trim());
        }
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (!SYMBOLS[i].isEmpty() && SYMBOLS[i].equals(symbol.trim())) {
                return (char) i;
            }
        }
        return 0;
    }
}
