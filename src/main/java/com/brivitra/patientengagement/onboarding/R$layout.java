/*
 * Maps layout resource names to the int IDs that inflation calls take, for example
 * LayoutInflater.inflate(R$layout.wp_core_onboarding_page, parent, false) or
 * Activity.setContentView(R$layout.wp_core_onboarding_activity). The class has only static fields
 * and a private constructor, so callers read the fields and never create an instance. Every ID
 * here carries the type byte 0x0d after the 0x7f package byte, which keeps each one distinct from
 * the 0x7f0b IDs in R$integer, the 0x7f0f IDs in R$menu and the 0x7f11 IDs in R$plurals. Passing
 * an ID from one of those classes where a layout is expected therefore names a resource of the
 * wrong type.
 */
package com.brivitra.patientengagement.onboarding;

/**
 * As in the other resource classes, these fields are static but not final, so they are not
 * compile-time constants and cannot be switch case labels; code that picks a layout by ID must
 * compare with if/else.
 */
public final class R$layout {
    /**
     * Fields run in ascending ID order, which also matches the alphabetical order of their names,
     * starting at the lowest index, 0x7f0d0000; each value is only a key and says nothing about
     * the layout's content.
     */
    public static int abc_action_bar_title_item = 0x7f0d0000;
    public static int abc_action_bar_up_container = 0x7f0d0001;
    public static int abc_action_menu_item_layout = 0x7f0d0002;
    public static int abc_action_menu_layout = 0x7f0d0003;
    public static int abc_action_mode_bar = 0x7f0d0004;
    public static int abc_action_mode_close_item_material = 0x7f0d0005;
    public static int abc_activity_chooser_view = 0x7f0d0006;
    public static int abc_activity_chooser_view_list_item = 0x7f0d0007;
    public static int abc_alert_dialog_button_bar_material = 0x7f0d0008;
    public static int abc_alert_dialog_material = 0x7f0d0009;
    public static int abc_alert_dialog_title_material = 0x7f0d000a;
    public static int abc_cascading_menu_item_layout = 0x7f0d000b;
    public static int abc_dialog_title_material = 0x7f0d000c;
    public static int abc_expanded_menu_layout = 0x7f0d000d;
    public static int abc_list_menu_item_checkbox = 0x7f0d000e;
    public static int abc_list_menu_item_icon = 0x7f0d000f;
    public static int abc_list_menu_item_layout = 0x7f0d0010;
    public static int abc_list_menu_item_radio = 0x7f0d0011;
    public static int abc_popup_menu_header_item_layout = 0x7f0d0012;
    public static int abc_popup_menu_item_layout = 0x7f0d0013;
    public static int abc_screen_content_include = 0x7f0d0014;
    public static int abc_screen_simple = 0x7f0d0015;
    public static int abc_screen_simple_overlay_action_mode = 0x7f0d0016;
    public static int abc_screen_toolbar = 0x7f0d0017;
    public static int abc_search_dropdown_item_icons_2line = 0x7f0d0018;
    public static int abc_search_view = 0x7f0d0019;
    public static int abc_select_dialog_material = 0x7f0d001a;
    public static int abc_tooltip = 0x7f0d001b;
    /**
     * The index steps from 0x001b to 0x001e here, so IDs are not contiguous and one layout ID must
     * never be derived by adding an offset to another.
     */
    public static int browser_actions_context_menu_page = 0x7f0d001e;
    public static int browser_actions_context_menu_row = 0x7f0d001f;
    /**
     * Another jump: from 0x0020 to 0x002e, a step of fourteen.
     */
    public static int custom_dialog = 0x7f0d002e;
    public static int design_bottom_navigation_item = 0x7f0d002f;
    public static int design_bottom_sheet_dialog = 0x7f0d0030;
    public static int design_layout_snackbar = 0x7f0d0031;
    public static int design_layout_snackbar_include = 0x7f0d0032;
    public static int design_layout_tab_icon = 0x7f0d0033;
    public static int design_layout_tab_text = 0x7f0d0034;
    public static int design_menu_item_action_area = 0x7f0d0035;
    public static int design_navigation_item = 0x7f0d0036;
    public static int design_navigation_item_header = 0x7f0d0037;
    public static int design_navigation_item_separator = 0x7f0d0038;
    public static int design_navigation_item_subheader = 0x7f0d0039;
    public static int design_navigation_menu = 0x7f0d003a;
    public static int design_navigation_menu_item = 0x7f0d003b;
    public static int design_text_input_end_icon = 0x7f0d003c;
    public static int design_text_input_start_icon = 0x7f0d003d;
    /**
     * The index steps from 0x003d to 0x004c, a step of fifteen, after the run of design_ layouts
     * that sit one apart from 0x002f to 0x003d.
     */
    public static int expand_button = 0x7f0d004c;
    public static int fingerprint_dialog_layout = 0x7f0d004d;
    /**
     * Step of six, from 0x004d to 0x0053.
     */
    public static int ime_base_split_test_activity = 0x7f0d0053;
    public static int ime_secondary_split_test_activity = 0x7f0d0054;
    /**
     * From here through select_dialog_singlechoice_material the IDs run one apart without a break,
     * 0x0055 to 0x00ab, covering the m3_, material_, mtrl_, notification_, paybutton_, pdf_loader_
     * and preference entries.
     */
    public static int m3_alert_dialog = 0x7f0d0055;
    public static int m3_alert_dialog_actions = 0x7f0d0056;
    public static int m3_alert_dialog_title = 0x7f0d0057;
    public static int m3_auto_complete_simple_item = 0x7f0d0058;
    public static int m3_side_sheet_dialog = 0x7f0d0059;
    public static int material_chip_input_combo = 0x7f0d005a;
    public static int material_clock_display = 0x7f0d005b;
    public static int material_clock_display_divider = 0x7f0d005c;
    public static int material_clock_period_toggle = 0x7f0d005d;
    public static int material_clock_period_toggle_land = 0x7f0d005e;
    public static int material_clockface_textview = 0x7f0d005f;
    public static int material_clockface_view = 0x7f0d0060;
    public static int material_radial_view_group = 0x7f0d0061;
    public static int material_textinput_timepicker = 0x7f0d0062;
    public static int material_time_chip = 0x7f0d0063;
    public static int material_time_input = 0x7f0d0064;
    public static int material_timepicker = 0x7f0d0065;
    public static int material_timepicker_dialog = 0x7f0d0066;
    public static int material_timepicker_textinput_display = 0x7f0d0067;
    public static int mtrl_alert_dialog = 0x7f0d0068;
    public static int mtrl_alert_dialog_actions = 0x7f0d0069;
    public static int mtrl_alert_dialog_title = 0x7f0d006a;
    public static int mtrl_alert_select_dialog_item = 0x7f0d006b;
    public static int mtrl_alert_select_dialog_multichoice = 0x7f0d006c;
    public static int mtrl_alert_select_dialog_singlechoice = 0x7f0d006d;
    public static int mtrl_auto_complete_simple_item = 0x7f0d006e;
    public static int mtrl_calendar_day = 0x7f0d006f;
    public static int mtrl_calendar_day_of_week = 0x7f0d0070;
    public static int mtrl_calendar_days_of_week = 0x7f0d0071;
    public static int mtrl_calendar_horizontal = 0x7f0d0072;
    public static int mtrl_calendar_month = 0x7f0d0073;
    public static int mtrl_calendar_month_labeled = 0x7f0d0074;
    public static int mtrl_calendar_month_navigation = 0x7f0d0075;
    public static int mtrl_calendar_months = 0x7f0d0076;
    public static int mtrl_calendar_vertical = 0x7f0d0077;
    public static int mtrl_calendar_year = 0x7f0d0078;
    public static int mtrl_layout_snackbar = 0x7f0d0079;
    public static int mtrl_layout_snackbar_include = 0x7f0d007a;
    public static int mtrl_navigation_rail_item = 0x7f0d007b;
    public static int mtrl_picker_actions = 0x7f0d007c;
    public static int mtrl_picker_dialog = 0x7f0d007d;
    public static int mtrl_picker_fullscreen = 0x7f0d007e;
    public static int mtrl_picker_header_dialog = 0x7f0d007f;
    public static int mtrl_picker_header_fullscreen = 0x7f0d0080;
    public static int mtrl_picker_header_selection_text = 0x7f0d0081;
    public static int mtrl_picker_header_title_text = 0x7f0d0082;
    public static int mtrl_picker_header_toggle = 0x7f0d0083;
    public static int mtrl_picker_text_input_date = 0x7f0d0084;
    public static int mtrl_picker_text_input_date_range = 0x7f0d0085;
    public static int mtrl_search_bar = 0x7f0d0086;
    public static int mtrl_search_view = 0x7f0d0087;
    public static int notification_action = 0x7f0d0088;
    public static int notification_action_tombstone = 0x7f0d0089;
    public static int notification_media_action = 0x7f0d008a;
    public static int notification_media_cancel_action = 0x7f0d008b;
    public static int notification_template_big_media = 0x7f0d008c;
    public static int notification_template_big_media_custom = 0x7f0d008d;
    public static int notification_template_big_media_narrow = 0x7f0d008e;
    public static int notification_template_big_media_narrow_custom = 0x7f0d008f;
    public static int notification_template_custom_big = 0x7f0d0090;
    public static int notification_template_icon_group = 0x7f0d0091;
    public static int notification_template_lines_media = 0x7f0d0092;
    public static int notification_template_media = 0x7f0d0093;
    public static int notification_template_media_custom = 0x7f0d0094;
    public static int notification_template_part_chronometer = 0x7f0d0095;
    public static int notification_template_part_time = 0x7f0d0096;
    public static int paybutton_generic = 0x7f0d0097;
    public static int pdf_loader_fragment = 0x7f0d0098;
    public static int preference = 0x7f0d0099;
    public static int preference_category = 0x7f0d009a;
    public static int preference_category_material = 0x7f0d009b;
    public static int preference_dialog_edittext = 0x7f0d009c;
    public static int preference_dropdown = 0x7f0d009d;
    public static int preference_dropdown_material = 0x7f0d009e;
    public static int preference_information = 0x7f0d009f;
    public static int preference_information_material = 0x7f0d00a0;
    public static int preference_list_fragment = 0x7f0d00a1;
    public static int preference_material = 0x7f0d00a2;
    public static int preference_recyclerview = 0x7f0d00a3;
    public static int preference_widget_checkbox = 0x7f0d00a4;
    public static int preference_widget_seekbar = 0x7f0d00a5;
    public static int preference_widget_seekbar_material = 0x7f0d00a6;
    public static int preference_widget_switch = 0x7f0d00a7;
    public static int preference_widget_switch_compat = 0x7f0d00a8;
    public static int select_dialog_item_material = 0x7f0d00a9;
    public static int select_dialog_multichoice_material = 0x7f0d00aa;
    public static int select_dialog_singlechoice_material = 0x7f0d00ab;
    /**
     * The index steps from 0x00ab to 0x00ae, then to 0x00b8 for wallet_test_layout, a step of ten.
     */
    public static int support_simple_spinner_dropdown_item = 0x7f0d00ae;
    public static int wallet_test_layout = 0x7f0d00b8;
    /**
     * A large step, from 0x00b8 to 0x00fa, sixty-six values; the wp_ entries from here on are
     * spread with wide spaces between groups.
     */
    public static int wp_community_datasource_refresh = 0x7f0d00fa;
    /**
     * Step of six to 0x0100, after which the wp_core_ layouts run one apart up to 0x010c.
     */
    public static int wp_core_action_strip_button = 0x7f0d0100;
    public static int wp_core_button_sandbox = 0x7f0d0101;
    public static int wp_core_button_set = 0x7f0d0102;
    public static int wp_core_embedded_input_button = 0x7f0d0103;
    public static int wp_core_link_button = 0x7f0d0104;
    /**
     * The five wp_core_onboarding_ layouts hold consecutive IDs 0x7f0d0105 through 0x7f0d0109;
     * their contiguity comes from the shared name prefix in the alphabetical order, not from any
     * grouping the class itself keeps.
     */
    public static int wp_core_onboarding_activity = 0x7f0d0105;
    public static int wp_core_onboarding_header = 0x7f0d0106;
    public static int wp_core_onboarding_navigation_control = 0x7f0d0107;
    public static int wp_core_onboarding_page = 0x7f0d0108;
    public static int wp_core_onboarding_text_content = 0x7f0d0109;
    public static int wp_core_shortcut_button = 0x7f0d010a;
    public static int wp_core_square_shortcut_button = 0x7f0d010b;
    public static int wp_core_standard_button = 0x7f0d010c;
    /**
     * The index jumps from 0x010c to 0x0126, a step of twenty-six.
     */
    public static int wp_embedded_video_fragment = 0x7f0d0126;
    public static int wp_fullscreen_loading_layout = 0x7f0d012c;
    public static int wp_gen_bottom_navigation_item = 0x7f0d0130;
    /**
     * wp_h2g_banner, wp_h2g_datasource_fragment and wp_h2g_datasource_item sit one apart at 0x0137
     * to 0x0139.
     */
    public static int wp_h2g_banner = 0x7f0d0137;
    public static int wp_h2g_datasource_fragment = 0x7f0d0138;
    public static int wp_h2g_datasource_item = 0x7f0d0139;
    /**
     * A step of one hundred twenty-four, from 0x0139 to 0x01b5.
     */
    public static int wp_loading_dialog = 0x7f0d01b5;
    public static int wp_mychart_webview_fragment = 0x7f0d01f7;
    /**
     * wp_pdf_fragment and wp_pdf_fragment_container_view are adjacent at 0x01fd and 0x01fe, but
     * wp_pdf_viewer_fragment follows at 0x0201, a step of three.
     */
    public static int wp_pdf_fragment = 0x7f0d01fd;
    public static int wp_pdf_fragment_container_view = 0x7f0d01fe;
    public static int wp_pdf_viewer_fragment = 0x7f0d0201;
    public static int wp_progress_bar_layout = 0x7f0d020a;
    public static int wp_simple_webview_host_fragment = 0x7f0d0216;
    /**
     * Step of ninety-nine, from 0x0216 to 0x0279; the three wp_tool_tip_ layouts then run one
     * apart.
     */
    public static int wp_tool_tip_keypair = 0x7f0d0279;
    public static int wp_tool_tip_locales = 0x7f0d027a;
    public static int wp_tool_tip_web_session = 0x7f0d027b;
    /**
     * wp_tutorial_fragment and wp_tutorial_progress_dot are adjacent, 0x027d and 0x027e, before
     * the last step to 0x0289.
     */
    public static int wp_tutorial_fragment = 0x7f0d027d;
    public static int wp_tutorial_progress_dot = 0x7f0d027e;
    public static int wp_video_card_view = 0x7f0d0289;

    /**
     * The private constructor stops instantiation; the class only holds static IDs.
     */
    private R$layout() {
    }
}
