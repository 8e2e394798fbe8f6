/*
 * Holds one public static int per integer resource name, so other code can refer to a resource by
 * a Java identifier instead of a literal number. No field is final, so none is a compile-time
 * constant: each read loads the value from this class at run time rather than having the number
 * copied into the caller. The class has no behaviour and no instances. Values rise with
 * declaration order but skip some numbers, so code must look up each field by name and never
 * compute one id from another.
 */
package com.brivitra.patientengagement.authentication;

/**
 * Declared final with only static members, so the type serves purely as a namespace for the
 * identifiers below.
 */
public final class R$integer {
    /**
     * The private constructor is the only constructor, so no instance can be created from outside
     * the class.
     */
    private R$integer() {}
    /**
     * Each field holds an identifier for a resource, not the resource's value; for example, this
     * one names a duration but is not itself a duration in milliseconds. Because the fields are
     * not final, they cannot serve as case labels in a switch statement, which requires constant
     * expressions, so code that branches on these ids has to use if/else comparisons.
     */
    public static int abc_config_activityDefaultDur = 2131427328;
    public static int abc_config_activityShortDur = 2131427329;
    public static int app_bar_elevation_anim_duration = 2131427330;
    public static int bottom_sheet_slide_duration = 2131427331;
    public static int cancel_button_image_alpha = 2131427332;
    public static int config_tooltipAnimTime = 2131427333;
    /**
     * The sequence skips here: the previous field is 2131427333 and this one is 2131427335, so
     * 2131427334 is not defined in this class and must not be assumed to exist.
     */
    public static int design_snackbar_text_max_lines = 2131427335;
    public static int design_tab_indicator_anim_duration_ms = 2131427336;
    public static int google_play_services_version = 2131427337;
    public static int hide_password_duration = 2131427338;
    public static int m3_badge_max_number = 2131427339;
    public static int m3_btn_anim_delay_ms = 2131427340;
    public static int m3_btn_anim_duration_ms = 2131427341;
    public static int m3_card_anim_delay_ms = 2131427342;
    public static int m3_card_anim_duration_ms = 2131427343;
    public static int m3_chip_anim_duration = 2131427344;
    /**
     * The sixteen motion-duration fields from here through the short4 entry take consecutive
     * values, 2131427345 through 2131427360, but that adjacency is a property of this listing
     * only, not a rule other code may rely on.
     */
    public static int m3_sys_motion_duration_extra_long1 = 2131427345;
    public static int m3_sys_motion_duration_extra_long2 = 2131427346;
    public static int m3_sys_motion_duration_extra_long3 = 2131427347;
    public static int m3_sys_motion_duration_extra_long4 = 2131427348;
    public static int m3_sys_motion_duration_long1 = 2131427349;
    public static int m3_sys_motion_duration_long2 = 2131427350;
    public static int m3_sys_motion_duration_long3 = 2131427351;
    public static int m3_sys_motion_duration_long4 = 2131427352;
    public static int m3_sys_motion_duration_medium1 = 2131427353;
    public static int m3_sys_motion_duration_medium2 = 2131427354;
    public static int m3_sys_motion_duration_medium3 = 2131427355;
    public static int m3_sys_motion_duration_medium4 = 2131427356;
    public static int m3_sys_motion_duration_short1 = 2131427357;
    public static int m3_sys_motion_duration_short2 = 2131427358;
    public static int m3_sys_motion_duration_short3 = 2131427359;
    public static int m3_sys_motion_duration_short4 = 2131427360;
    public static int m3_sys_motion_path = 2131427361;
    /**
     * The six corner-family fields take consecutive values from 2131427362 to 2131427367, in the
     * same alphabetical order as their names.
     */
    public static int m3_sys_shape_corner_extra_large_corner_family = 2131427362;
    public static int m3_sys_shape_corner_extra_small_corner_family = 2131427363;
    public static int m3_sys_shape_corner_full_corner_family = 2131427364;
    public static int m3_sys_shape_corner_large_corner_family = 2131427365;
    public static int m3_sys_shape_corner_medium_corner_family = 2131427366;
    public static int m3_sys_shape_corner_small_corner_family = 2131427367;
    public static int m3c_window_layout_in_display_cutout_mode = 2131427368;
    public static int material_motion_duration_long_1 = 2131427369;
    public static int material_motion_duration_long_2 = 2131427370;
    public static int material_motion_duration_medium_1 = 2131427371;
    public static int material_motion_duration_medium_2 = 2131427372;
    public static int material_motion_duration_short_1 = 2131427373;
    public static int material_motion_duration_short_2 = 2131427374;
    public static int material_motion_path = 2131427375;
    public static int mtrl_badge_max_character_count = 2131427376;
    public static int mtrl_btn_anim_delay_ms = 2131427377;
    public static int mtrl_btn_anim_duration_ms = 2131427378;
    public static int mtrl_calendar_header_orientation = 2131427379;
    public static int mtrl_calendar_selection_text_lines = 2131427380;
    public static int mtrl_calendar_year_selector_span = 2131427381;
    public static int mtrl_card_anim_delay_ms = 2131427382;
    public static int mtrl_card_anim_duration_ms = 2131427383;
    public static int mtrl_chip_anim_duration = 2131427384;
    public static int mtrl_switch_thumb_motion_duration = 2131427385;
    public static int mtrl_switch_thumb_post_morphing_duration = 2131427386;
    public static int mtrl_switch_thumb_pre_morphing_duration = 2131427387;
    public static int mtrl_switch_thumb_pressed_duration = 2131427388;
    public static int mtrl_switch_thumb_viewport_center_coordinate = 2131427389;
    public static int mtrl_switch_thumb_viewport_size = 2131427390;
    public static int mtrl_switch_track_viewport_height = 2131427391;
    public static int mtrl_switch_track_viewport_width = 2131427392;
    public static int mtrl_tab_indicator_anim_duration_ms = 2131427393;
    /**
     * These three fields are identifiers, not visibility flags, so comparing one of them with a
     * view's visibility state would compare unrelated numbers; the stored integer has to be
     * resolved through the resource lookup first.
     */
    public static int mtrl_view_gone = 2131427394;
    public static int mtrl_view_invisible = 2131427395;
    public static int mtrl_view_visible = 2131427396;
    public static int show_password_duration = 2131427397;
    public static int status_bar_notification_info_maxnum = 2131427398;
    /**
     * Another gap: the previous field is 2131427398 and this one is 2131427411, so the
     * thirteen-step jump means neighbouring ids cannot be found by adding one.
     */
    public static int wp_pdf_max_scale = 2131427411;
    public static int wp_pdf_min_scale = 2131427412;
}
