package lib.common.res;

public final class Strings
{
    /**
     * String IDs use type byte 0x12; the values match the packaged resource table.
     */
    public static final int app_not_found = 0x7f120000;
    public static final int game_link_creation_error = 0x7f120002;
    public static final int open_in_browser = 0x7f120006;
    public static final int result_checkmate = 0x7f120007;
    public static final int result_stalemate = 0x7f120008;
}
