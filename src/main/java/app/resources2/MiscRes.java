/*
 * Twenty-four int identifiers, written in decimal, running one apart from 2130903040 to 2130903063
 * in name order; as compile-time constants, they are inlined into callers.
 */
package app.resources2;

public final class MiscRes
{
    public static final int annotation_symbols = 2130903040;
    public static final int annotation_symbols_position = 2130903041;
    public static final int array_dot_active = 2130903042;
    public static final int array_dot_inactive = 2130903043;
    public static final int array_engine_action_items_values = 2130903044;
    public static final int array_notation_action_items_values = 2130903045;
    public static final int array_notation_lang = 2130903046;
    public static final int array_notation_lang_values = 2130903047;
    public static final int array_piece_styles = 2130903048;
    public static final int array_result = 2130903049;
    /**
     * colors, drawable_colors and values_colors each have an _old counterpart at the next value,
     * so using the wrong one of a pair selects the other entry without any compile error.
     */
    public static final int colors = 2130903050;
    public static final int colors_old = 2130903051;
    public static final int drawable_colors = 2130903052;
    public static final int drawable_colors_old = 2130903053;
    /**
     * These are plain identifiers; the values they select are not held in this class.
     */
    public static final int engine_hash = 2130903054;
    public static final int engine_threads = 2130903055;
    public static final int new_board_drawable = 2130903056;
    public static final int promote = 2130903057;
    public static final int share_board_colors = 2130903058;
    public static final int share_board_drawable = 2130903059;
    public static final int share_board_drawable_pressed = 2130903060;
    public static final int values_colors = 2130903061;
    public static final int values_colors_old = 2130903062;
    public static final int values_piece_styles = 2130903063;
}
