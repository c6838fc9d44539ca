/*
 * Eleven int identifiers for menu entries, one apart from 0x7f0e0000 to 0x7f0e000a in name order;
 * being compile-time constants, their values are inlined into callers.
 */
package app.resources2;

public final class MenuRes
{
    public static final int contextual_file_options = 0x7f0e0000;
    public static final int contextual_games_options = 0x7f0e0001;
    public static final int menu_annotation_editor = 0x7f0e0002;
    public static final int menu_auto_analysis = 0x7f0e0003;
    public static final int menu_contextual_manage_engines = 0x7f0e0004;
    public static final int menu_engine = 0x7f0e0005;
    public static final int menu_file_browser = 0x7f0e0006;
    public static final int menu_games_browser = 0x7f0e0007;
    public static final int menu_main = 0x7f0e0008;
    public static final int menu_position_setup = 0x7f0e0009;
    public static final int menu_share_board = 0x7f0e000a;
}
