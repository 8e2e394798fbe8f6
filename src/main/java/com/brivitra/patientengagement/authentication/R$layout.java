/*
 * Maps each layout resource name to an int identifier that is passed where the platform inflates a
 * view hierarchy from a layout. The fields are public, static and not final, so callers read the
 * current value from this class at run time, and the private constructor prevents instances.
 * Declaration order is alphabetical, and the values rise with it but leave many numbers unused.
 * Any code that needs a layout should therefore name the field directly, never store the number or
 * derive it by arithmetic. Groups of related screens, such as the login and two-factor layouts,
 * happen to take adjacent values, but nothing in the class enforces this.
 */
package com.brivitra.patientengagement.authentication;

/**
 * Final and made up only of static fields, so the class can neither be subclassed nor hold
 * per-instance state; it exists only to carry names.
 */
public final class R$layout {
    /**
     * Making the only constructor private means no code outside this class can create an instance.
     */
    private R$layout() {}
    /**
     * The value here is an identifier that the platform resolves to a layout file, not a view or a
     * parsed layout; inflating it produces a new view hierarchy each time it is used. Because the
     * field is not a constant expression, it cannot be a switch case label.
     */
    public static int abc_action_bar_title_item = 2131558400;
    public static int abc_action_bar_up_container = 2131558401;
    public static int abc_action_menu_item_layout = 2131558402;
    public static int abc_action_menu_layout = 2131558403;
    public static int abc_action_mode_bar = 2131558404;
    public static int abc_action_mode_close_item_material = 2131558405;
    public static int abc_activity_chooser_view = 2131558406;
    public static int abc_activity_chooser_view_list_item = 2131558407;
    public static int abc_alert_dialog_button_bar_material = 2131558408;
    public static int abc_alert_dialog_material = 2131558409;
    public static int abc_alert_dialog_title_material = 2131558410;
    public static int abc_cascading_menu_item_layout = 2131558411;
    public static int abc_dialog_title_material = 2131558412;
    public static int abc_expanded_menu_layout = 2131558413;
    public static int abc_list_menu_item_checkbox = 2131558414;
    public static int abc_list_menu_item_icon = 2131558415;
    public static int abc_list_menu_item_layout = 2131558416;
    public static int abc_list_menu_item_radio = 2131558417;
    public static int abc_popup_menu_header_item_layout = 2131558418;
    public static int abc_popup_menu_item_layout = 2131558419;
    public static int abc_screen_content_include = 2131558420;
    public static int abc_screen_simple = 2131558421;
    public static int abc_screen_simple_overlay_action_mode = 2131558422;
    public static int abc_screen_toolbar = 2131558423;
    public static int abc_search_dropdown_item_icons_2line = 2131558424;
    public static int abc_search_view = 2131558425;
    public static int abc_select_dialog_material = 2131558426;
    public static int abc_tooltip = 2131558427;
    /**
     * The values jump from 2131558427 to 2131558430, so 2131558428 and 2131558429 have no field in
     * this class.
     */
    public static int browser_actions_context_menu_page = 2131558430;
    public static int browser_actions_context_menu_row = 2131558431;
    /**
     * This entry sits at 2131558446, fifteen above the previous field at 2131558431, which shows
     * that the gaps between entries can be wide as well as narrow.
     */
    public static int custom_dialog = 2131558446;
    public static int design_bottom_navigation_item = 2131558447;
    public static int design_bottom_sheet_dialog = 2131558448;
    public static int design_layout_snackbar = 2131558449;
    public static int design_layout_snackbar_include = 2131558450;
    public static int design_layout_tab_icon = 2131558451;
    public static int design_layout_tab_text = 2131558452;
    public static int design_menu_item_action_area = 2131558453;
    public static int design_navigation_item = 2131558454;
    public static int design_navigation_item_header = 2131558455;
    public static int design_navigation_item_separator = 2131558456;
    public static int design_navigation_item_subheader = 2131558457;
    public static int design_navigation_menu = 2131558458;
    public static int design_navigation_menu_item = 2131558459;
    public static int design_text_input_end_icon = 2131558460;
    public static int design_text_input_start_icon = 2131558461;
    /**
     * The value skips from 2131558461 to 2131558476 here, another gap of fifteen unused numbers
     * between adjacent entries.
     */
    public static int expand_button = 2131558476;
    public static int fingerprint_dialog_layout = 2131558477;
    /**
     * The two entries at 2131558483 and 2131558484 are consecutive, while the preceding field sits
     * at 2131558477, so five numbers before them are unassigned in this listing.
     */
    public static int ime_base_split_test_activity = 2131558483;
    public static int ime_secondary_split_test_activity = 2131558484;
    public static int m3_alert_dialog = 2131558485;
    public static int m3_alert_dialog_actions = 2131558486;
    public static int m3_alert_dialog_title = 2131558487;
    public static int m3_auto_complete_simple_item = 2131558488;
    public static int m3_side_sheet_dialog = 2131558489;
    public static int material_chip_input_combo = 2131558490;
    public static int material_clock_display = 2131558491;
    public static int material_clock_display_divider = 2131558492;
    public static int material_clock_period_toggle = 2131558493;
    public static int material_clock_period_toggle_land = 2131558494;
    public static int material_clockface_textview = 2131558495;
    public static int material_clockface_view = 2131558496;
    public static int material_radial_view_group = 2131558497;
    public static int material_textinput_timepicker = 2131558498;
    public static int material_time_chip = 2131558499;
    public static int material_time_input = 2131558500;
    public static int material_timepicker = 2131558501;
    public static int material_timepicker_dialog = 2131558502;
    public static int material_timepicker_textinput_display = 2131558503;
    /**
     * From here the alert, calendar, picker, snackbar and search entries run without gaps up to
     * 2131558535, which keeps the whole block in the same order as the names.
     */
    public static int mtrl_alert_dialog = 2131558504;
    public static int mtrl_alert_dialog_actions = 2131558505;
    public static int mtrl_alert_dialog_title = 2131558506;
    public static int mtrl_alert_select_dialog_item = 2131558507;
    public static int mtrl_alert_select_dialog_multichoice = 2131558508;
    public static int mtrl_alert_select_dialog_singlechoice = 2131558509;
    public static int mtrl_auto_complete_simple_item = 2131558510;
    public static int mtrl_calendar_day = 2131558511;
    public static int mtrl_calendar_day_of_week = 2131558512;
    public static int mtrl_calendar_days_of_week = 2131558513;
    public static int mtrl_calendar_horizontal = 2131558514;
    public static int mtrl_calendar_month = 2131558515;
    public static int mtrl_calendar_month_labeled = 2131558516;
    public static int mtrl_calendar_month_navigation = 2131558517;
    public static int mtrl_calendar_months = 2131558518;
    public static int mtrl_calendar_vertical = 2131558519;
    public static int mtrl_calendar_year = 2131558520;
    public static int mtrl_layout_snackbar = 2131558521;
    public static int mtrl_layout_snackbar_include = 2131558522;
    public static int mtrl_navigation_rail_item = 2131558523;
    public static int mtrl_picker_actions = 2131558524;
    public static int mtrl_picker_dialog = 2131558525;
    public static int mtrl_picker_fullscreen = 2131558526;
    public static int mtrl_picker_header_dialog = 2131558527;
    public static int mtrl_picker_header_fullscreen = 2131558528;
    public static int mtrl_picker_header_selection_text = 2131558529;
    public static int mtrl_picker_header_title_text = 2131558530;
    public static int mtrl_picker_header_toggle = 2131558531;
    public static int mtrl_picker_text_input_date = 2131558532;
    public static int mtrl_picker_text_input_date_range = 2131558533;
    public static int mtrl_search_bar = 2131558534;
    public static int mtrl_search_view = 2131558535;
    /**
     * The notification entries continue the run without interruption, from 2131558536 to
     * 2131558550, so the next field at 2131558551 still follows on directly.
     */
    public static int notification_action = 2131558536;
    public static int notification_action_tombstone = 2131558537;
    public static int notification_media_action = 2131558538;
    public static int notification_media_cancel_action = 2131558539;
    public static int notification_template_big_media = 2131558540;
    public static int notification_template_big_media_custom = 2131558541;
    public static int notification_template_big_media_narrow = 2131558542;
    public static int notification_template_big_media_narrow_custom = 2131558543;
    public static int notification_template_custom_big = 2131558544;
    public static int notification_template_icon_group = 2131558545;
    public static int notification_template_lines_media = 2131558546;
    public static int notification_template_media = 2131558547;
    public static int notification_template_media_custom = 2131558548;
    public static int notification_template_part_chronometer = 2131558549;
    public static int notification_template_part_time = 2131558550;
    public static int paybutton_generic = 2131558551;
    public static int pdf_loader_fragment = 2131558552;
    /**
     * Fifteen entries sharing the same leading name take consecutive values from 2131558553 to
     * 2131558568, matching their alphabetical order.
     */
    public static int preference = 2131558553;
    public static int preference_category = 2131558554;
    public static int preference_category_material = 2131558555;
    public static int preference_dialog_edittext = 2131558556;
    public static int preference_dropdown = 2131558557;
    public static int preference_dropdown_material = 2131558558;
    public static int preference_information = 2131558559;
    public static int preference_information_material = 2131558560;
    public static int preference_list_fragment = 2131558561;
    public static int preference_material = 2131558562;
    public static int preference_recyclerview = 2131558563;
    public static int preference_widget_checkbox = 2131558564;
    public static int preference_widget_seekbar = 2131558565;
    public static int preference_widget_seekbar_material = 2131558566;
    public static int preference_widget_switch = 2131558567;
    public static int preference_widget_switch_compat = 2131558568;
    public static int select_dialog_item_material = 2131558569;
    public static int select_dialog_multichoice_material = 2131558570;
    public static int select_dialog_singlechoice_material = 2131558571;
    /**
     * This entry is 2131558574, three above the previous field at 2131558571, so the numbers in
     * between are not defined here.
     */
    public static int support_simple_spinner_dropdown_item = 2131558574;
    public static int wallet_test_layout = 2131558584;
    /**
     * The gap before this field is sixty, from 2131558584 to 2131558644, the largest in the class
     * so far; entries named with the same leading part are spread out, with many numbers unused
     * between them.
     */
    public static int wp_collapsible_labels = 2131558644;
    public static int wp_community_datasource_refresh = 2131558650;
    public static int wp_core_action_strip_button = 2131558656;
    public static int wp_core_button_sandbox = 2131558657;
    public static int wp_core_button_set = 2131558658;
    public static int wp_core_embedded_input_button = 2131558659;
    public static int wp_core_link_button = 2131558660;
    /**
     * The onboarding activity, header, navigation control, page and text-content entries take
     * consecutive values from 2131558661 to 2131558665.
     */
    public static int wp_core_onboarding_activity = 2131558661;
    public static int wp_core_onboarding_header = 2131558662;
    public static int wp_core_onboarding_navigation_control = 2131558663;
    public static int wp_core_onboarding_page = 2131558664;
    public static int wp_core_onboarding_text_content = 2131558665;
    public static int wp_core_shortcut_button = 2131558666;
    public static int wp_core_square_shortcut_button = 2131558667;
    public static int wp_core_standard_button = 2131558668;
    public static int wp_embedded_video_fragment = 2131558694;
    public static int wp_fullscreen_loading_layout = 2131558700;
    public static int wp_gen_bottom_navigation_item = 2131558704;
    public static int wp_h2g_banner = 2131558711;
    public static int wp_h2g_datasource_fragment = 2131558712;
    public static int wp_h2g_datasource_item = 2131558713;
    /**
     * The value jumps by 124, from 2131558713 to 2131558837, the largest gap in this class;
     * nothing declared here lies in that range.
     */
    public static int wp_loading_dialog = 2131558837;
    /**
     * The login layouts run from 2131558839 to 2131558847 without gaps, with 2131558838 skipped
     * just before them; the activity, fragment and webview variants are separate entries, each
     * with its own identifier.
     */
    public static int wp_login_activity = 2131558839;
    public static int wp_login_add_org = 2131558840;
    public static int wp_login_enter_passcode = 2131558841;
    public static int wp_login_extra_features = 2131558842;
    public static int wp_login_fragment = 2131558843;
    public static int wp_login_help = 2131558844;
    public static int wp_login_prelogin_webview_activity = 2131558845;
    public static int wp_login_prelogin_webview_fragment = 2131558846;
    public static int wp_login_support_option_fragment = 2131558847;
    /**
     * After the login block the values resume at 2131558903, so 55 numbers are left without a
     * field.
     */
    public static int wp_mychart_webview_fragment = 2131558903;
    public static int wp_pdf_fragment = 2131558909;
    public static int wp_pdf_fragment_container_view = 2131558910;
    public static int wp_pdf_viewer_fragment = 2131558913;
    public static int wp_progress_bar_layout = 2131558922;
    /**
     * The single-sign-on and SAML login activity layouts each have their own id, at 2131558924 and
     * 2131558958, and are not adjacent to the other login layouts.
     */
    public static int wp_saml_login_activity = 2131558924;
    public static int wp_simple_webview_host_fragment = 2131558934;
    public static int wp_sso_login_activity = 2131558958;
    /**
     * The three tool-tip layouts are consecutive, 2131559033 to 2131559035, followed by a
     * one-number gap before the tutorial entries at 2131559037.
     */
    public static int wp_tool_tip_keypair = 2131559033;
    public static int wp_tool_tip_locales = 2131559034;
    public static int wp_tool_tip_web_session = 2131559035;
    public static int wp_tutorial_fragment = 2131559037;
    public static int wp_tutorial_progress_dot = 2131559038;
    /**
     * The eight two-factor layouts, covering activities and fragments, take values 2131559039
     * through 2131559046 in alphabetical order.
     */
    public static int wp_two_factor_authentication_activity = 2131559039;
    public static int wp_two_factor_authentication_fragment = 2131559040;
    public static int wp_two_factor_delivery_selection_fragment = 2131559041;
    public static int wp_two_factor_enrollment_activity = 2131559042;
    public static int wp_two_factor_missing_contact_info_fragment = 2131559043;
    public static int wp_two_factor_onboarding_fragment = 2131559044;
    public static int wp_two_factor_opt_in_confirmation_fragment = 2131559045;
    public static int wp_two_factor_verify_information_fragment = 2131559046;
    /**
     * The last field is 2131559049, two numbers past the preceding entry at 2131559046, so the gap
     * pattern holds to the end of the list.
     */
    public static int wp_video_card_view = 2131559049;
}
