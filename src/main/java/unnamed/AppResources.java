/*
 * Holds a fixed table of named int constants, one public static final field per name. Their values
 * rise in declaration order, from 2131689472 for the first field to 2131689673 for the last. Most
 * fields receive their value right in the declaration. The others are blank finals, and the static
 * initializer fills each in with the value that fits between its neighbours. The two kinds act
 * differently for callers: initialized fields are compile-time constants copied into each using
 * class, while blank finals are read from this class at run time and make the VM initialize it
 * first.
 */
package unnamed;

/**
 * Declared final so no subclass can extend the table, and it has no instance state, so callers use
 * the static fields directly. A new field can take either style: an initializer makes it a
 * compile-time constant, while leaving it blank requires exactly one assignment in the static
 * block below, or the class will not compile.
 */
public final class AppResources {

    /**
     * Blank final, so not a compile-time constant. A caller reading AppResources.AE_TEST fetches
     * the field when the code runs, which first triggers this class's static initializer, and then
     * sees 2131689472. A new value set in the static block reaches callers without recompiling
     * them.
     */
    public static final int AE_TEST;
    public static final int AMAZON;
    public static final int AMAZON_OP;
    public static final int IROBOT;
    public static final int LG;
    public static final int LG_OP;
    public static final int SAMSUNG;
    public static final int SAMSUNG_OP;
    public static final int STANDARD;
    public static final int STANDARD_OP;
    /**
     * The constant initializer makes this a compile-time constant, so the compiler writes
     * 2131689482 straight into each class that uses it. A caller compiled against it keeps that
     * number until the caller itself is rebuilt, and reading it does not initialize this class.
     */
    public static final int abc_action_bar_home_description = 2131689482;
    public static final int abc_action_bar_up_description = 2131689483;
    public static final int abc_action_menu_overflow_description = 2131689484;
    public static final int abc_action_mode_done = 2131689485;
    public static final int abc_activity_chooser_view_see_all = 2131689486;
    public static final int abc_activitychooserview_choose_application = 2131689487;
    public static final int abc_capital_off = 2131689488;
    public static final int abc_capital_on = 2131689489;
    public static final int abc_menu_alt_shortcut_label = 2131689490;
    public static final int abc_menu_ctrl_shortcut_label = 2131689491;
    public static final int abc_menu_delete_shortcut_label = 2131689492;
    public static final int abc_menu_enter_shortcut_label = 2131689493;
    public static final int abc_menu_function_shortcut_label = 2131689494;
    public static final int abc_menu_meta_shortcut_label = 2131689495;
    public static final int abc_menu_shift_shortcut_label = 2131689496;
    public static final int abc_menu_space_shortcut_label = 2131689497;
    public static final int abc_menu_sym_shortcut_label = 2131689498;
    public static final int abc_prepend_shortcut_label = 2131689499;
    public static final int abc_search_hint = 2131689500;
    public static final int abc_searchview_description_clear = 2131689501;
    public static final int abc_searchview_description_query = 2131689502;
    public static final int abc_searchview_description_search = 2131689503;
    public static final int abc_searchview_description_submit = 2131689504;
    public static final int abc_searchview_description_voice = 2131689505;
    public static final int abc_shareactionprovider_share_with = 2131689506;
    public static final int abc_shareactionprovider_share_with_application = 2131689507;
    public static final int abc_toolbar_collapse_description = 2131689508;
    public static final int account_num_title = 2131689509;
    /**
     * Blank final whose value, 2131689510 from the static block, falls between account_num_title
     * at 2131689509 and allowed_apps_text at 2131689511, so the ascending order holds across both
     * declaration styles.
     */
    public static final int alert_changing_vpn_selection;
    public static final int allowed_apps_text;
    public static final int app_label;
    public static final int app_version_title = 2131689514;
    public static final int appbar_scrolling_view_behavior = 2131689515;
    public static final int assigned_ip_address_title = 2131689516;
    public static final int auth_error;
    public static final int auth_error_dialog_title;
    public static final int bottom_sheet_behavior = 2131689519;
    public static final int bottomsheet_action_expand_halfway = 2131689520;
    public static final int button_connect_title;
    public static final int button_connected_title;
    public static final int button_connecting_title;
    public static final int button_disconnect_title;
    public static final int character_counter_content_description = 2131689525;
    public static final int character_counter_overflowed_content_description = 2131689526;
    public static final int character_counter_pattern = 2131689527;
    public static final int chip_text = 2131689528;
    public static final int clear_log_menu = 2131689529;
    public static final int clear_text_end_icon_content_description = 2131689530;
    public static final int connect_time_title = 2131689531;
    public static final int connection_error_message;
    public static final int connection_info_title = 2131689533;
    public static final int contentInfo;
    public static final int copy = 2131689535;
    public static final int data_in_title = 2131689536;
    public static final int data_out_title = 2131689537;
    public static final int device_name_title = 2131689538;
    public static final int diagnostics_info_title = 2131689539;
    public static final int disallowed_apps_text;
    public static final int disconnect_confirmation_button_cancel;
    public static final int disconnect_confirmation_button_ok;
    public static final int disconnect_confirmation_message;
    public static final int disconnect_confirmation_title;
    public static final int display_text_alwaysOn_enabled = 2131689545;
    public static final int error_icon_content_description = 2131689546;
    public static final int expand_button_title = 2131689547;
    public static final int exposed_dropdown_menu_content_description = 2131689548;
    public static final int fab_transformation_scrim_behavior = 2131689549;
    public static final int fab_transformation_sheet_behavior = 2131689550;
    public static final int general_info_title = 2131689551;
    public static final int help_toolbar_title;
    public static final int hide_bottom_view_on_scroll_behavior = 2131689553;
    public static final int icon_content_description = 2131689554;
    public static final int item_view_role_description = 2131689555;
    public static final int log_level_title = 2131689556;
    public static final int log_window_title;
    public static final int logs_title = 2131689558;
    /**
     * From here through m3_sys_typescale_title_small_font the values run without a break,
     * 2131689559 up to 2131689583, one per field in declaration order.
     */
    public static final int m3_ref_typeface_brand_display_regular = 2131689559;
    public static final int m3_ref_typeface_brand_medium = 2131689560;
    public static final int m3_ref_typeface_brand_regular = 2131689561;
    public static final int m3_ref_typeface_plain_medium = 2131689562;
    public static final int m3_ref_typeface_plain_regular = 2131689563;
    public static final int m3_sys_motion_easing_accelerated = 2131689564;
    public static final int m3_sys_motion_easing_decelerated = 2131689565;
    public static final int m3_sys_motion_easing_emphasized = 2131689566;
    public static final int m3_sys_motion_easing_linear = 2131689567;
    public static final int m3_sys_motion_easing_standard = 2131689568;
    public static final int m3_sys_typescale_body_large_font = 2131689569;
    public static final int m3_sys_typescale_body_medium_font = 2131689570;
    public static final int m3_sys_typescale_body_small_font = 2131689571;
    public static final int m3_sys_typescale_display_large_font = 2131689572;
    public static final int m3_sys_typescale_display_medium_font = 2131689573;
    public static final int m3_sys_typescale_display_small_font = 2131689574;
    public static final int m3_sys_typescale_headline_large_font = 2131689575;
    public static final int m3_sys_typescale_headline_medium_font = 2131689576;
    public static final int m3_sys_typescale_headline_small_font = 2131689577;
    public static final int m3_sys_typescale_label_large_font = 2131689578;
    public static final int m3_sys_typescale_label_medium_font = 2131689579;
    public static final int m3_sys_typescale_label_small_font = 2131689580;
    public static final int m3_sys_typescale_title_large_font = 2131689581;
    public static final int m3_sys_typescale_title_medium_font = 2131689582;
    public static final int m3_sys_typescale_title_small_font = 2131689583;
    /**
     * Another unbroken run: material_clock_display_divider through
     * material_timepicker_text_input_mode_description take 2131689584 to 2131689603, and the mtrl
     * fields after them continue from 2131689604 to 2131689639.
     */
    public static final int material_clock_display_divider = 2131689584;
    public static final int material_clock_toggle_content_description = 2131689585;
    public static final int material_hour_selection = 2131689586;
    public static final int material_hour_suffix = 2131689587;
    public static final int material_minute_selection = 2131689588;
    public static final int material_minute_suffix = 2131689589;
    public static final int material_motion_easing_accelerated = 2131689590;
    public static final int material_motion_easing_decelerated = 2131689591;
    public static final int material_motion_easing_emphasized = 2131689592;
    public static final int material_motion_easing_linear = 2131689593;
    public static final int material_motion_easing_standard = 2131689594;
    public static final int material_slider_range_end = 2131689595;
    public static final int material_slider_range_start = 2131689596;
    public static final int material_timepicker_am = 2131689597;
    public static final int material_timepicker_clock_mode_description = 2131689598;
    public static final int material_timepicker_hour = 2131689599;
    public static final int material_timepicker_minute = 2131689600;
    public static final int material_timepicker_pm = 2131689601;
    public static final int material_timepicker_select_time = 2131689602;
    public static final int material_timepicker_text_input_mode_description = 2131689603;
    public static final int mtrl_badge_numberless_content_description = 2131689604;
    public static final int mtrl_chip_close_icon_content_description = 2131689605;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131689606;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131689607;
    public static final int mtrl_picker_a11y_next_month = 2131689608;
    public static final int mtrl_picker_a11y_prev_month = 2131689609;
    public static final int mtrl_picker_announce_current_selection = 2131689610;
    public static final int mtrl_picker_cancel = 2131689611;
    public static final int mtrl_picker_confirm = 2131689612;
    public static final int mtrl_picker_date_header_selected = 2131689613;
    public static final int mtrl_picker_date_header_title = 2131689614;
    public static final int mtrl_picker_date_header_unselected = 2131689615;
    public static final int mtrl_picker_day_of_week_column_header = 2131689616;
    public static final int mtrl_picker_invalid_format = 2131689617;
    public static final int mtrl_picker_invalid_format_example = 2131689618;
    public static final int mtrl_picker_invalid_format_use = 2131689619;
    public static final int mtrl_picker_invalid_range = 2131689620;
    public static final int mtrl_picker_navigate_to_year_description = 2131689621;
    public static final int mtrl_picker_out_of_range = 2131689622;
    public static final int mtrl_picker_range_header_only_end_selected = 2131689623;
    public static final int mtrl_picker_range_header_only_start_selected = 2131689624;
    public static final int mtrl_picker_range_header_selected = 2131689625;
    public static final int mtrl_picker_range_header_title = 2131689626;
    public static final int mtrl_picker_range_header_unselected = 2131689627;
    public static final int mtrl_picker_save = 2131689628;
    public static final int mtrl_picker_text_input_date_hint = 2131689629;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131689630;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131689631;
    public static final int mtrl_picker_text_input_day_abbr = 2131689632;
    public static final int mtrl_picker_text_input_month_abbr = 2131689633;
    public static final int mtrl_picker_text_input_year_abbr = 2131689634;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131689635;
    public static final int mtrl_picker_toggle_to_day_selection = 2131689636;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131689637;
    public static final int mtrl_picker_toggle_to_year_selection = 2131689638;
    public static final int mtrl_timepicker_confirm = 2131689639;
    /**
     * Blank final assigned 2131689640 in the static block, directly after mtrl_timepicker_confirm
     * at 2131689639, so a caller using fields from this stretch mixes inlined numbers with
     * run-time field reads.
     */
    public static final int network_error_dialog_messsage;
    public static final int network_error_dialog_title;
    public static final int not_set = 2131689642;
    /**
     * notif_chnl_critical and notif_chnl_info are blank finals that receive 2131689643 and
     * 2131689644. Like every field here without an initializer, they cannot appear as case labels
     * in a switch, whereas initialized fields such as not_set can.
     */
    public static final int notif_chnl_critical;
    public static final int notif_chnl_info;
    public static final int notification_content;
    public static final int notification_content_vpn;
    public static final int notification_initializing;
    public static final int password_toggle_content_description = 2131689648;
    public static final int path_password_eye = 2131689649;
    public static final int path_password_eye_mask_strike_through = 2131689650;
    public static final int path_password_eye_mask_visible = 2131689651;
    public static final int path_password_strike_through = 2131689652;
    /**
     * Blank final given 2131689653 in the static block, one below policy_version_title at
     * 2131689654, whose initialized value the compiler inlines.
     */
    public static final int policy_version_number_title;
    public static final int policy_version_title = 2131689654;
    public static final int preference_copied = 2131689655;
    public static final int profile_name_title = 2131689656;
    public static final int search_menu_title = 2131689657;
    public static final int select_profile_text_view = 2131689658;
    public static final int server_title = 2131689659;
    public static final int status_bar_notification_info_overflow = 2131689660;
    public static final int summary_collapsed_preference_list = 2131689661;
    public static final int title_notification_connect_vpn;
    public static final int title_notifications;
    public static final int toast_for_inactivity_disconnect;
    public static final int update_app;
    /**
     * v7_preference_off and v7_preference_on are compile-time constants at 2131689666 and
     * 2131689667, so they can serve as switch case labels or annotation values.
     */
    public static final int v7_preference_off = 2131689666;
    public static final int v7_preference_on = 2131689667;
    public static final int vpn_activity_allowed_apps_text;
    public static final int vpn_activity_always_on_message = 2131689669;
    public static final int vpn_activity_contact_admin_message = 2131689670;
    public static final int vpn_activity_no_profiles_label = 2131689671;
    public static final int vpn_profiles_sub_title = 2131689672;
    /**
     * Last field and the highest value, 2131689673, given by the static block's final assignment.
     */
    public static final int vpn_profiles_toolbar_title;

    static {
        // Runs once, when the VM initializes the class, before any blank final here can be read
        // from outside. Java requires each blank final to be assigned exactly once in this block,
        // so dropping or duplicating a line stops compilation. Assignments follow declaration
        // order, starting with the ten upper-case names at 2131689472 through 2131689481.
        AE_TEST = 2131689472;
        AMAZON = 2131689473;
        AMAZON_OP = 2131689474;
        IROBOT = 2131689475;
        LG = 2131689476;
        LG_OP = 2131689477;
        SAMSUNG = 2131689478;
        SAMSUNG_OP = 2131689479;
        STANDARD = 2131689480;
        STANDARD_OP = 2131689481;
        // From here the assignments cover the lower-case blank finals. Each value slots between
        // the field's initialized neighbours; for example, auth_error at 2131689517 sits after
        // assigned_ip_address_title at 2131689516.
        alert_changing_vpn_selection = 2131689510;
        allowed_apps_text = 2131689511;
        app_label = 2131689513;
        auth_error = 2131689517;
        auth_error_dialog_title = 2131689518;
        // The four button fields get 2131689521 through 2131689524 in a row, matching their
        // adjacent declarations.
        button_connect_title = 2131689521;
        button_connected_title = 2131689522;
        button_connecting_title = 2131689523;
        button_disconnect_title = 2131689524;
        connection_error_message = 2131689532;
        contentInfo = 2131689534;
        disallowed_apps_text = 2131689540;
        disconnect_confirmation_button_cancel = 2131689541;
        disconnect_confirmation_button_ok = 2131689542;
        disconnect_confirmation_message = 2131689543;
        disconnect_confirmation_title = 2131689544;
        help_toolbar_title = 2131689552;
        log_window_title = 2131689557;
        // network_error_dialog_messsage and network_error_dialog_title take 2131689640 and
        // 2131689641, continuing straight after the last mtrl value.
        network_error_dialog_messsage = 2131689640;
        network_error_dialog_title = 2131689641;
        notif_chnl_critical = 2131689643;
        notif_chnl_info = 2131689644;
        notification_content = 2131689645;
        notification_content_vpn = 2131689646;
        notification_initializing = 2131689647;
        policy_version_number_title = 2131689653;
        title_notification_connect_vpn = 2131689662;
        title_notifications = 2131689663;
        toast_for_inactivity_disconnect = 2131689664;
        update_app = 2131689665;
        vpn_activity_allowed_apps_text = 2131689668;
        // Final assignment; once it completes, class initialization is finished and each blank
        // final holds its assigned value for every reader.
        vpn_profiles_toolbar_title = 2131689673;
    }
}
