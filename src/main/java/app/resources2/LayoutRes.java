package app.resources2;

public final class LayoutRes
{
    /**
     * Layout IDs use type byte 0x0d.
     */
    public static final int layout_share_bottomsheet = 0x7f0d0000;
}
