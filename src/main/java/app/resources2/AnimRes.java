/*
 * Holds fixed int identifiers for animation entries, one named constant each, numbered one apart
 * from 0x7f010000 to 0x7f010033 in alphabetical order of the names. Because they are compile-time
 * constants, Java copies the values into each class that uses them, so a changed value only takes
 * effect where callers are recompiled.
 */
package app.resources2;

public final class AnimRes
{
    /**
     * No value repeats, so any new entry needs a value outside this run, and existing values must
     * stay fixed for code compiled against them.
     */
    public static final int abc_fade_in = 0x7f010000;
    public static final int abc_fade_out = 0x7f010001;
    public static final int abc_grow_fade_in_from_bottom = 0x7f010002;
    public static final int abc_popup_enter = 0x7f010003;
    public static final int abc_popup_exit = 0x7f010004;
    public static final int abc_shrink_fade_out_from_bottom = 0x7f010005;
    public static final int abc_slide_in_bottom = 0x7f010006;
    public static final int abc_slide_in_top = 0x7f010007;
    public static final int abc_slide_out_bottom = 0x7f010008;
    public static final int abc_slide_out_top = 0x7f010009;
    public static final int abc_tooltip_enter = 0x7f01000a;
    public static final int abc_tooltip_exit = 0x7f01000b;
    /**
     * This constant is only an identifier and shares nothing with the alpha field of
     * ViewTransformAnimation.
     */
    public static final int alpha = 0x7f01000c;
    public static final int bottom_slide_in = 0x7f01000d;
    public static final int bottom_slide_out = 0x7f01000e;
    /**
     * The btn_checkbox and btn_radio groups have six entries each and together fill 0x7f01000f to
     * 0x7f01001a without gaps.
     */
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 0x7f01000f;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 0x7f010010;
    public static final int btn_checkbox_to_checked_icon_null_animation = 0x7f010011;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7f010012;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7f010013;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 0x7f010014;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 0x7f010015;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 0x7f010016;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7f010017;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 0x7f010018;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 0x7f010019;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7f01001a;
    public static final int design_bottom_sheet_slide_in = 0x7f01001b;
    public static final int design_bottom_sheet_slide_out = 0x7f01001c;
    public static final int design_snackbar_in = 0x7f01001d;
    public static final int design_snackbar_out = 0x7f01001e;
    public static final int fade_in = 0x7f01001f;
    public static final int fade_out = 0x7f010020;
    public static final int fui_slide_in_right = 0x7f010021;
    public static final int fui_slide_out_left = 0x7f010022;
    public static final int grow_from_bottomleft_to_topright = 0x7f010023;
    public static final int grow_from_bottomright_to_topleft = 0x7f010024;
    public static final int grow_from_left = 0x7f010025;
    public static final int grow_from_topleft_to_bottomright = 0x7f010026;
    public static final int grow_from_topright_to_bottomleft = 0x7f010027;
    public static final int left_side_out = 0x7f010028;
    public static final int right_slide_in = 0x7f010029;
    public static final int right_slide_out = 0x7f01002a;
    public static final int shrink_from_bottomleft_to_topright = 0x7f01002b;
    public static final int shrink_from_bottomright_to_topleft = 0x7f01002c;
    public static final int shrink_from_right = 0x7f01002d;
    public static final int shrink_from_topleft_to_bottomright = 0x7f01002e;
    public static final int shrink_from_topright_to_bottomleft = 0x7f01002f;
    public static final int top_slide_in = 0x7f010030;
    public static final int top_slide_out = 0x7f010031;
    public static final int tw__accelerate_cubic = 0x7f010032;
    public static final int tw__slide_out = 0x7f010033;
}
