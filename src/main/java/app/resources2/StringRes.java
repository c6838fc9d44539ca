/*
 * Int identifiers for string entries in two runs, 0x7f110000 to 0x7f110006 without gaps, then
 * 0x7f120001 and 0x7f120003 to 0x7f120005; as compile-time constants, they are inlined into
 * callers.
 */
package app.resources2;

public final class StringRes
{
    public static final int comments = 0x7f110000;
    public static final int dingling_mod = 0x7f110001;
    public static final int eco = 0x7f110002;
    public static final int end = 0x7f110003;
    public static final int piece_move = 0x7f110004;
    public static final int pop = 0x7f110005;
    public static final int psstmod = 0x7f110006;
    /**
     * String entries use type byte 0x12.
     */
    public static final int depth = 0x7f120001;
    public static final int knps = 0x7f120003;
    public static final int mate_in = 0x7f120004;
    public static final int nps = 0x7f120005;
}
