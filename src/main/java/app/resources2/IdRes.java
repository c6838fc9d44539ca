/*
 * Fixed view ids, entries 0x0000 to 0x0006, on which BoardActivity.onShareOption switches; as
 * static final ints they can serve as case labels there.
 */
package app.resources2;

public final class IdRes
{
    /**
     * View IDs use type byte 0x0a.
     */
    public static final int tvCopyGameFen = 0x7f0a0000;
    public static final int tvCopyGamePgn = 0x7f0a0001;
    public static final int tvShareGame = 0x7f0a0002;
    public static final int tvShareGameLink = 0x7f0a0003;
    public static final int tvShareGamePgnFile = 0x7f0a0004;
    public static final int tvSharePositionFen = 0x7f0a0005;
    public static final int tvSharePositionImage = 0x7f0a0006;
}
