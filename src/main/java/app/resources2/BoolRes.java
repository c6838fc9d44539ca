/*
 * Six int identifiers for boolean entries, consecutive from 0x7f050000 to 0x7f050005; as
 * compile-time constants, they are inlined into the code that reads them.
 */
package app.resources2;

public final class BoolRes
{
    public static final int abc_action_bar_embed_tabs = 0x7f050000;
    public static final int abc_allow_stacked_button_bar = 0x7f050001;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f050002;
    public static final int hardware_accelerated = 0x7f050003;
    public static final int isTablet = 0x7f050004;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f050005;
}
