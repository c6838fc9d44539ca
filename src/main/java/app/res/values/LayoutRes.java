package app.res.values;

public final class LayoutRes
{
    /**
     * Layout IDs use type byte 0x0d.
     */
    public static final int layout_auto_analysis = 0x7f0d0001;
}
