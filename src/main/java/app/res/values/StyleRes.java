package app.res.values;

public final class StyleRes
{
    /**
     * Style IDs use type byte 0x13.
     */
    public static final int MyDialogThemeDark = 0x7f130000;
}
