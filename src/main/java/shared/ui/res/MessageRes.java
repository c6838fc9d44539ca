/*
 * Holds fixed integer string ids in the 0x7f12 range for the auto-analysis messages, the
 * description of its notification channel, and mate_in.
 */
package shared.ui.res;

public final class MessageRes
{
    /**
     * String IDs use type byte 0x12; the values match the packaged resource table.
     */
    public static final int auto_analysis = 0x7f120020;
    public static final int auto_analysis_average_depth = 0x7f120021;
    public static final int auto_analysis_background_msg_completed = 0x7f120022;
    public static final int auto_analysis_background_msg_error = 0x7f120023;
    public static final int auto_analysis_background_msg_running = 0x7f120024;
    public static final int auto_analysis_background_msg_stopped = 0x7f120025;
    public static final int auto_analysis_background_msg_stopped_low_battery = 0x7f120026;
    public static final int auto_analysis_running_in_background = 0x7f120028;
    public static final int auto_analysis_touch_to_open = 0x7f12002b;
    public static final int channel_description_auto_analysis = 0x7f12002c;
    /**
     * This has the same value as StringRes.mate_in, so both names refer to one resource.
     */
    public static final int mate_in = 0x7f120004;
}
