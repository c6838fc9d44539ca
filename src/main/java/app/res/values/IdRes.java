/*
 * Fixed view-id constants of package 0x7f, entries 0x0010 through 0x0014, usable wherever a
 * compile-time int is required.
 */
package app.res.values;

public final class IdRes
{
    /**
     * View IDs use type byte 0x0a.
     */
    public static final int chkBoxWithCommentary = 0x7f0a0010;
    public static final int seekSeconds = 0x7f0a0011;
    public static final int spinnerEngine = 0x7f0a0012;
    public static final int txtTimeInMins = 0x7f0a0013;
    public static final int txtTimeInSeconds = 0x7f0a0014;
}
