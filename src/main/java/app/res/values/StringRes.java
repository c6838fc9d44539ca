package app.res.values;

public final class StringRes
{
    /**
     * String IDs use type byte 0x12.
     */
    public static final int auto_analysis_free_version = 0x7f120027;
    public static final int auto_analysis_seconds = 0x7f120029;
    public static final int auto_analysis_total_time = 0x7f12002a;
}
