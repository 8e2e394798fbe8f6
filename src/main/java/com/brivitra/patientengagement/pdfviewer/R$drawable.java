/*
 * Maps each drawable name to an int identifier of the kind Android resource lookups such as
 * Resources.getDrawable take. Every field is a static int assigned in the static initializer,
 * which the JVM runs once, on the first read of any field, so normal reads get the assigned value
 * rather than the default 0. The values rise in the same alphabetical order as the declarations,
 * from 2131230794 for the first field to 2131231920 for the last, but they are not contiguous. The
 * fields are not final, so they are not constant expressions and cannot serve as switch case
 * labels or annotation arguments.
 */
package com.brivitra.patientengagement.pdfviewer;

/**
 * Final, with only a private constructor, so it can be neither subclassed nor instantiated; it
 * serves only as a holder for the static fields below.
 */
public final class R$drawable {
  /**
   * Lowest value in the table, 2131230794; the long ascending run of assignments in the static
   * initializer begins with this field.
   */
  public static int abc_ab_share_pack_mtrl_alpha;

  public static int abc_action_bar_item_background_material;

  public static int abc_btn_borderless_material;

  public static int abc_btn_check_material;

  public static int abc_btn_check_material_anim;

  /**
   * This field and the _015 one below hold 2131230799 and 2131230800; they sit next to each other
   * only because of alphabetical order, not because of their numeric suffixes.
   */
  public static int abc_btn_check_to_on_mtrl_000;

  public static int abc_btn_check_to_on_mtrl_015;

  public static int abc_btn_colored_material;

  public static int abc_btn_default_mtrl_shape;

  public static int abc_btn_radio_material;

  public static int abc_btn_radio_material_anim;

  public static int abc_btn_radio_to_on_mtrl_000;

  public static int abc_btn_radio_to_on_mtrl_015;

  /**
   * The suffixes 00001 and 00012 differ by 11, but the values, 2131230807 and 2131230808, differ
   * by 1, so the suffix number says nothing about the identifier.
   */
  public static int abc_btn_switch_to_on_mtrl_00001;

  public static int abc_btn_switch_to_on_mtrl_00012;

  public static int abc_cab_background_internal_bg;

  public static int abc_cab_background_top_material;

  public static int abc_cab_background_top_mtrl_alpha;

  public static int abc_control_background_material;

  public static int abc_dialog_material_background;

  public static int abc_edit_text_material;

  public static int abc_ic_ab_back_material;

  public static int abc_ic_arrow_drop_right_black_24dp;

  public static int abc_ic_clear_material;

  public static int abc_ic_commit_search_api_mtrl_alpha;

  public static int abc_ic_go_search_api_material;

  public static int abc_ic_menu_copy_mtrl_am_alpha;

  public static int abc_ic_menu_cut_mtrl_alpha;

  public static int abc_ic_menu_overflow_material;

  public static int abc_ic_menu_paste_mtrl_am_alpha;

  public static int abc_ic_menu_selectall_mtrl_alpha;

  public static int abc_ic_menu_share_mtrl_alpha;

  public static int abc_ic_search_api_material;

  /**
   * Assigned among the first ten out-of-order statements; its value, 2131230827, lies between
   * abc_ic_search_api_material (2131230826) and abc_item_background_holo_dark (2131230828).
   */
  public static int abc_ic_voice_search_api_material;

  public static int abc_item_background_holo_dark;

  public static int abc_item_background_holo_light;

  public static int abc_list_divider_material;

  public static int abc_list_divider_mtrl_alpha;

  /**
   * Also assigned early: 2131230832 fills the gap between abc_list_divider_mtrl_alpha (2131230831)
   * and abc_list_longpressed_holo (2131230833).
   */
  public static int abc_list_focused_holo;

  public static int abc_list_longpressed_holo;

  public static int abc_list_pressed_holo_dark;

  public static int abc_list_pressed_holo_light;

  public static int abc_list_selector_background_transition_holo_dark;

  public static int abc_list_selector_background_transition_holo_light;

  public static int abc_list_selector_disabled_holo_dark;

  public static int abc_list_selector_disabled_holo_light;

  public static int abc_list_selector_holo_dark;

  public static int abc_list_selector_holo_light;

  public static int abc_menu_hardkey_panel_mtrl_mult;

  public static int abc_popup_background_mtrl_mult;

  public static int abc_ratingbar_indicator_material;

  public static int abc_ratingbar_material;

  public static int abc_ratingbar_small_material;

  public static int abc_scrubber_control_off_mtrl_alpha;

  public static int abc_scrubber_control_to_pressed_mtrl_000;

  public static int abc_scrubber_control_to_pressed_mtrl_005;

  /**
   * Assigned early as 2131230850, between the two scrubber_control_to_pressed values ending 849
   * and abc_scrubber_track_mtrl_alpha at 2131230851.
   */
  public static int abc_scrubber_primary_mtrl_alpha;

  public static int abc_scrubber_track_mtrl_alpha;

  public static int abc_seekbar_thumb_material;

  public static int abc_seekbar_tick_mark_material;

  public static int abc_seekbar_track_material;

  public static int abc_spinner_mtrl_am_alpha;

  public static int abc_spinner_textfield_background_material;

  public static int abc_star_black_48dp;

  public static int abc_star_half_black_48dp;

  public static int abc_switch_thumb_material;

  /**
   * Early assignment 2131230860 completes the run between abc_switch_thumb_material (2131230859)
   * and abc_tab_indicator_material (2131230861).
   */
  public static int abc_switch_track_mtrl_alpha;

  public static int abc_tab_indicator_material;

  public static int abc_tab_indicator_mtrl_alpha;

  public static int abc_text_cursor_material;

  public static int abc_text_select_handle_left_mtrl;

  public static int abc_text_select_handle_middle_mtrl;

  public static int abc_text_select_handle_right_mtrl;

  public static int abc_textfield_activated_mtrl_alpha;

  public static int abc_textfield_default_mtrl_alpha;

  public static int abc_textfield_search_activated_mtrl_alpha;

  public static int abc_textfield_search_default_mtrl_alpha;

  public static int abc_textfield_search_material;

  /**
   * Assigned early as 2131230872, one above abc_textfield_search_material, and the last abc_
   * value.
   */
  public static int abc_vector_test;

  /**
   * 2131230889 is 17 above abc_vector_test and no field here holds a value in between, so the
   * table cannot be walked by adding 1 to an identifier.
   */
  public static int avd_hide_password;

  public static int avd_show_password;

  /**
   * 2131230932, which is 42 above avd_show_password's 2131230890.
   */
  public static int btn_checkbox_checked_mtrl;

  public static int btn_checkbox_checked_to_unchecked_mtrl_animation;

  public static int btn_checkbox_unchecked_mtrl;

  public static int btn_checkbox_unchecked_to_checked_mtrl_animation;

  /**
   * 2131230937; no field holds 2131230936, the value between
   * btn_checkbox_unchecked_to_checked_mtrl_animation and this one.
   */
  public static int btn_radio_off_mtrl;

  public static int btn_radio_off_to_on_mtrl_animation;

  /**
   * Assigned early as 2131230939, filling the gap between btn_radio_off_to_on_mtrl_animation
   * (2131230938) and btn_radio_on_to_off_mtrl_animation (2131230940).
   */
  public static int btn_radio_on_mtrl;

  public static int btn_radio_on_to_off_mtrl_animation;

  /**
   * The five design_ fields hold the consecutive values 2131231029 through 2131231033.
   */
  public static int design_fab_background;

  public static int design_ic_visibility;

  public static int design_ic_visibility_off;

  public static int design_password_eye;

  public static int design_snackbar_background;

  /**
   * 2131231220; ic_call_answer below holds 2131231222, and no field here holds 2131231221.
   */
  public static int ic_arrow_back_black_24;

  public static int ic_call_answer;

  public static int ic_call_answer_low;

  public static int ic_call_answer_video;

  public static int ic_call_answer_video_low;

  public static int ic_call_decline;

  public static int ic_call_decline_low;

  public static int ic_clear_black_24;

  public static int ic_clock_black_24dp;

  /**
   * 2131231232, while ic_clock_black_24dp holds 2131231230, so 2131231231 is skipped.
   */
  public static int ic_keyboard_black_24dp;

  public static int ic_m3_chip_check;

  public static int ic_m3_chip_checked_circle;

  public static int ic_m3_chip_close;

  public static int ic_mtrl_checked_circle;

  public static int ic_mtrl_chip_checked_black;

  public static int ic_mtrl_chip_checked_circle;

  public static int ic_mtrl_chip_close_circle;

  /**
   * Assigned early as 2131231248, between ic_mtrl_chip_close_circle (2131231241) and
   * indeterminate_static (2131231259).
   */
  public static int ic_search_black_24;

  public static int indeterminate_static;

  /**
   * The eleven m3_ fields hold the consecutive values 2131231267 through 2131231277, in
   * declaration order.
   */
  public static int m3_avd_hide_password;

  public static int m3_avd_show_password;

  public static int m3_bottom_sheet_drag_handle;

  public static int m3_password_eye;

  public static int m3_popupmenu_background_overlay;

  public static int m3_radiobutton_ripple;

  public static int m3_selection_control_ripple;

  public static int m3_tabs_background;

  public static int m3_tabs_line_indicator;

  public static int m3_tabs_rounded_line_indicator;

  public static int m3_tabs_transparent_background;

  /**
   * The ten material_ fields run from 2131231279 to 2131231288 with no gaps; 2131231278 is held by
   * no field.
   */
  public static int material_cursor_drawable;

  public static int material_ic_calendar_black_24dp;

  public static int material_ic_clear_black_24dp;

  public static int material_ic_edit_black_24dp;

  public static int material_ic_keyboard_arrow_left_black_24dp;

  public static int material_ic_keyboard_arrow_next_black_24dp;

  public static int material_ic_keyboard_arrow_previous_black_24dp;

  public static int material_ic_keyboard_arrow_right_black_24dp;

  public static int material_ic_menu_arrow_down_black_24dp;

  public static int material_ic_menu_arrow_up_black_24dp;

  /**
   * 2131231410, a jump of 122 from material_ic_menu_arrow_up_black_24dp at 2131231288.
   */
  public static int mtrl_bottomsheet_drag_handle;

  /**
   * Every value from 2131231410 to 2131231446 is held by an mtrl_ field, in declaration order,
   * once the early mtrl_tabs_default_indicator assignment is counted.
   */
  public static int mtrl_checkbox_button;

  public static int mtrl_checkbox_button_checked_unchecked;

  public static int mtrl_checkbox_button_icon;

  public static int mtrl_checkbox_button_icon_checked_indeterminate;

  public static int mtrl_checkbox_button_icon_checked_unchecked;

  public static int mtrl_checkbox_button_icon_indeterminate_checked;

  public static int mtrl_checkbox_button_icon_indeterminate_unchecked;

  public static int mtrl_checkbox_button_icon_unchecked_checked;

  public static int mtrl_checkbox_button_icon_unchecked_indeterminate;

  public static int mtrl_checkbox_button_unchecked_checked;

  public static int mtrl_dialog_background;

  public static int mtrl_dropdown_arrow;

  public static int mtrl_ic_arrow_drop_down;

  public static int mtrl_ic_arrow_drop_up;

  public static int mtrl_ic_cancel;

  public static int mtrl_ic_check_mark;

  public static int mtrl_ic_checkbox_checked;

  public static int mtrl_ic_checkbox_unchecked;

  public static int mtrl_ic_error;

  public static int mtrl_ic_indeterminate;

  public static int mtrl_navigation_bar_item_background;

  public static int mtrl_popupmenu_background;

  public static int mtrl_popupmenu_background_overlay;

  public static int mtrl_switch_thumb;

  public static int mtrl_switch_thumb_checked;

  /**
   * Word order in these names matters: checked_pressed holds 2131231436 and pressed_checked holds
   * 2131231439, so the two are different identifiers.
   */
  public static int mtrl_switch_thumb_checked_pressed;

  public static int mtrl_switch_thumb_checked_unchecked;

  public static int mtrl_switch_thumb_pressed;

  public static int mtrl_switch_thumb_pressed_checked;

  public static int mtrl_switch_thumb_pressed_unchecked;

  public static int mtrl_switch_thumb_unchecked;

  public static int mtrl_switch_thumb_unchecked_checked;

  public static int mtrl_switch_thumb_unchecked_pressed;

  public static int mtrl_switch_track;

  public static int mtrl_switch_track_decoration;

  /**
   * Assigned early as 2131231446, one above mtrl_switch_track_decoration, closing the mtrl_ run.
   */
  public static int mtrl_tabs_default_indicator;

  /**
   * 2131231455, nine above mtrl_tabs_default_indicator.
   */
  public static int navigation_empty_icon;

  /**
   * 2131231458; no field holds 2131231456 or 2131231457.
   */
  public static int notification_action_background;

  public static int notification_bg;

  public static int notification_bg_low;

  public static int notification_bg_low_normal;

  public static int notification_bg_low_pressed;

  public static int notification_bg_normal;

  public static int notification_bg_normal_pressed;

  public static int notification_icon_background;

  public static int notification_oversize_large_icon_bg;

  public static int notification_template_icon_bg;

  /**
   * Assigned early as 2131231468, between notification_template_icon_bg (2131231467) and
   * notification_tile_bg (2131231469).
   */
  public static int notification_template_icon_low_bg;

  public static int notification_tile_bg;

  public static int notify_panel_notification_icon_bg;

  /**
   * Assigned early as 2131231573, which is 103 above notify_panel_notification_icon_bg's
   * 2131231470.
   */
  public static int test_level_drawable;

  /**
   * This and tooltip_frame_light hold 2131231577 and 2131231578.
   */
  public static int tooltip_frame_dark;

  public static int tooltip_frame_light;

  /**
   * Highest value, 2131231920, which is 342 above tooltip_frame_light.
   */
  public static int wp_pdf_page_number_background;

  static {
    // The first ten assignments are out of value order, and each fills a gap in the ascending run
    // below; no assignment reads another field, so the order of statements does not change any
    // result.
    abc_ic_voice_search_api_material = 2131230827;
    abc_list_focused_holo = 2131230832;
    abc_switch_track_mtrl_alpha = 2131230860;
    abc_scrubber_primary_mtrl_alpha = 2131230850;
    abc_vector_test = 2131230872;
    ic_search_black_24 = 2131231248;
    btn_radio_on_mtrl = 2131230939;
    mtrl_tabs_default_indicator = 2131231446;
    test_level_drawable = 2131231573;
    notification_template_icon_low_bg = 2131231468;
    // From here on, each assignment holds a larger value than the one before it, following
    // declaration order.
    abc_ab_share_pack_mtrl_alpha = 2131230794;
    abc_action_bar_item_background_material = 2131230795;
    abc_btn_borderless_material = 2131230796;
    abc_btn_check_material = 2131230797;
    abc_btn_check_material_anim = 2131230798;
    abc_btn_check_to_on_mtrl_000 = 2131230799;
    abc_btn_check_to_on_mtrl_015 = 2131230800;
    abc_btn_colored_material = 2131230801;
    abc_btn_default_mtrl_shape = 2131230802;
    abc_btn_radio_material = 2131230803;
    abc_btn_radio_material_anim = 2131230804;
    abc_btn_radio_to_on_mtrl_000 = 2131230805;
    abc_btn_radio_to_on_mtrl_015 = 2131230806;
    abc_btn_switch_to_on_mtrl_00001 = 2131230807;
    abc_btn_switch_to_on_mtrl_00012 = 2131230808;
    abc_cab_background_internal_bg = 2131230809;
    abc_cab_background_top_material = 2131230810;
    abc_cab_background_top_mtrl_alpha = 2131230811;
    abc_control_background_material = 2131230812;
    abc_dialog_material_background = 2131230813;
    abc_edit_text_material = 2131230814;
    abc_ic_ab_back_material = 2131230815;
    abc_ic_arrow_drop_right_black_24dp = 2131230816;
    abc_ic_clear_material = 2131230817;
    abc_ic_commit_search_api_mtrl_alpha = 2131230818;
    abc_ic_go_search_api_material = 2131230819;
    abc_ic_menu_copy_mtrl_am_alpha = 2131230820;
    abc_ic_menu_cut_mtrl_alpha = 2131230821;
    abc_ic_menu_overflow_material = 2131230822;
    abc_ic_menu_paste_mtrl_am_alpha = 2131230823;
    abc_ic_menu_selectall_mtrl_alpha = 2131230824;
    abc_ic_menu_share_mtrl_alpha = 2131230825;
    abc_ic_search_api_material = 2131230826;
    abc_item_background_holo_dark = 2131230828;
    abc_item_background_holo_light = 2131230829;
    abc_list_divider_material = 2131230830;
    abc_list_divider_mtrl_alpha = 2131230831;
    abc_list_longpressed_holo = 2131230833;
    abc_list_pressed_holo_dark = 2131230834;
    abc_list_pressed_holo_light = 2131230835;
    abc_list_selector_background_transition_holo_dark = 2131230836;
    abc_list_selector_background_transition_holo_light = 2131230837;
    abc_list_selector_disabled_holo_dark = 2131230838;
    abc_list_selector_disabled_holo_light = 2131230839;
    abc_list_selector_holo_dark = 2131230840;
    abc_list_selector_holo_light = 2131230841;
    abc_menu_hardkey_panel_mtrl_mult = 2131230842;
    abc_popup_background_mtrl_mult = 2131230843;
    abc_ratingbar_indicator_material = 2131230844;
    abc_ratingbar_material = 2131230845;
    abc_ratingbar_small_material = 2131230846;
    abc_scrubber_control_off_mtrl_alpha = 2131230847;
    abc_scrubber_control_to_pressed_mtrl_000 = 2131230848;
    abc_scrubber_control_to_pressed_mtrl_005 = 2131230849;
    abc_scrubber_track_mtrl_alpha = 2131230851;
    abc_seekbar_thumb_material = 2131230852;
    abc_seekbar_tick_mark_material = 2131230853;
    abc_seekbar_track_material = 2131230854;
    abc_spinner_mtrl_am_alpha = 2131230855;
    abc_spinner_textfield_background_material = 2131230856;
    abc_star_black_48dp = 2131230857;
    abc_star_half_black_48dp = 2131230858;
    abc_switch_thumb_material = 2131230859;
    abc_tab_indicator_material = 2131230861;
    abc_tab_indicator_mtrl_alpha = 2131230862;
    abc_text_cursor_material = 2131230863;
    abc_text_select_handle_left_mtrl = 2131230864;
    abc_text_select_handle_middle_mtrl = 2131230865;
    abc_text_select_handle_right_mtrl = 2131230866;
    abc_textfield_activated_mtrl_alpha = 2131230867;
    abc_textfield_default_mtrl_alpha = 2131230868;
    abc_textfield_search_activated_mtrl_alpha = 2131230869;
    abc_textfield_search_default_mtrl_alpha = 2131230870;
    abc_textfield_search_material = 2131230871;
    avd_hide_password = 2131230889;
    avd_show_password = 2131230890;
    btn_checkbox_checked_mtrl = 2131230932;
    btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230933;
    btn_checkbox_unchecked_mtrl = 2131230934;
    btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230935;
    btn_radio_off_mtrl = 2131230937;
    btn_radio_off_to_on_mtrl_animation = 2131230938;
    btn_radio_on_to_off_mtrl_animation = 2131230940;
    design_fab_background = 2131231029;
    design_ic_visibility = 2131231030;
    design_ic_visibility_off = 2131231031;
    design_password_eye = 2131231032;
    design_snackbar_background = 2131231033;
    ic_arrow_back_black_24 = 2131231220;
    ic_call_answer = 2131231222;
    ic_call_answer_low = 2131231223;
    ic_call_answer_video = 2131231224;
    ic_call_answer_video_low = 2131231225;
    ic_call_decline = 2131231226;
    ic_call_decline_low = 2131231227;
    ic_clear_black_24 = 2131231229;
    ic_clock_black_24dp = 2131231230;
    ic_keyboard_black_24dp = 2131231232;
    ic_m3_chip_check = 2131231235;
    ic_m3_chip_checked_circle = 2131231236;
    ic_m3_chip_close = 2131231237;
    ic_mtrl_checked_circle = 2131231238;
    ic_mtrl_chip_checked_black = 2131231239;
    ic_mtrl_chip_checked_circle = 2131231240;
    ic_mtrl_chip_close_circle = 2131231241;
    indeterminate_static = 2131231259;
    m3_avd_hide_password = 2131231267;
    m3_avd_show_password = 2131231268;
    m3_bottom_sheet_drag_handle = 2131231269;
    m3_password_eye = 2131231270;
    m3_popupmenu_background_overlay = 2131231271;
    m3_radiobutton_ripple = 2131231272;
    m3_selection_control_ripple = 2131231273;
    m3_tabs_background = 2131231274;
    m3_tabs_line_indicator = 2131231275;
    m3_tabs_rounded_line_indicator = 2131231276;
    m3_tabs_transparent_background = 2131231277;
    material_cursor_drawable = 2131231279;
    material_ic_calendar_black_24dp = 2131231280;
    material_ic_clear_black_24dp = 2131231281;
    material_ic_edit_black_24dp = 2131231282;
    material_ic_keyboard_arrow_left_black_24dp = 2131231283;
    material_ic_keyboard_arrow_next_black_24dp = 2131231284;
    material_ic_keyboard_arrow_previous_black_24dp = 2131231285;
    material_ic_keyboard_arrow_right_black_24dp = 2131231286;
    material_ic_menu_arrow_down_black_24dp = 2131231287;
    material_ic_menu_arrow_up_black_24dp = 2131231288;
    mtrl_bottomsheet_drag_handle = 2131231410;
    mtrl_checkbox_button = 2131231411;
    mtrl_checkbox_button_checked_unchecked = 2131231412;
    mtrl_checkbox_button_icon = 2131231413;
    mtrl_checkbox_button_icon_checked_indeterminate = 2131231414;
    mtrl_checkbox_button_icon_checked_unchecked = 2131231415;
    mtrl_checkbox_button_icon_indeterminate_checked = 2131231416;
    mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231417;
    mtrl_checkbox_button_icon_unchecked_checked = 2131231418;
    mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231419;
    mtrl_checkbox_button_unchecked_checked = 2131231420;
    mtrl_dialog_background = 2131231421;
    mtrl_dropdown_arrow = 2131231422;
    mtrl_ic_arrow_drop_down = 2131231423;
    mtrl_ic_arrow_drop_up = 2131231424;
    mtrl_ic_cancel = 2131231425;
    mtrl_ic_check_mark = 2131231426;
    mtrl_ic_checkbox_checked = 2131231427;
    mtrl_ic_checkbox_unchecked = 2131231428;
    mtrl_ic_error = 2131231429;
    mtrl_ic_indeterminate = 2131231430;
    mtrl_navigation_bar_item_background = 2131231431;
    mtrl_popupmenu_background = 2131231432;
    mtrl_popupmenu_background_overlay = 2131231433;
    mtrl_switch_thumb = 2131231434;
    mtrl_switch_thumb_checked = 2131231435;
    mtrl_switch_thumb_checked_pressed = 2131231436;
    mtrl_switch_thumb_checked_unchecked = 2131231437;
    mtrl_switch_thumb_pressed = 2131231438;
    mtrl_switch_thumb_pressed_checked = 2131231439;
    mtrl_switch_thumb_pressed_unchecked = 2131231440;
    mtrl_switch_thumb_unchecked = 2131231441;
    mtrl_switch_thumb_unchecked_checked = 2131231442;
    mtrl_switch_thumb_unchecked_pressed = 2131231443;
    mtrl_switch_track = 2131231444;
    mtrl_switch_track_decoration = 2131231445;
    navigation_empty_icon = 2131231455;
    notification_action_background = 2131231458;
    notification_bg = 2131231459;
    notification_bg_low = 2131231460;
    notification_bg_low_normal = 2131231461;
    notification_bg_low_pressed = 2131231462;
    notification_bg_normal = 2131231463;
    notification_bg_normal_pressed = 2131231464;
    notification_icon_background = 2131231465;
    notification_oversize_large_icon_bg = 2131231466;
    notification_template_icon_bg = 2131231467;
    notification_tile_bg = 2131231469;
    notify_panel_notification_icon_bg = 2131231470;
    tooltip_frame_dark = 2131231577;
    tooltip_frame_light = 2131231578;
    // Last and largest value; a field declared above but given no assignment in this block would
    // keep the default 0.
    wp_pdf_page_number_background = 2131231920;
  }

  /**
   * Private, so no instance is ever created; callers use the static fields directly.
   */
  private R$drawable() {}
}
