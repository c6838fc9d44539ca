package lib.common.res;

public final class StringRes
{
    /**
     * String IDs use type byte 0x12; the values match the packaged resource table.
     */
    public static final int mate_in = 0x7f120004;
}
