package shared.ui.res;

public final class DrawableRes
{
    /**
     * Drawable IDs use type byte 0x08.
     */
    public static final int ic_notif_stopped = 0x7f080000;
}
