package app.resources2;

public final class ColorRes
{
    /**
     * Color IDs use type byte 0x06.
     */
    public static final int comment_highlight = 0x7f060000;
    public static final int move_notation_highlight = 0x7f060001;
}
