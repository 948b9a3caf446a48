/*
 * Holds int constants in two nested holder classes, Drawables and Strings, which other code reads
 * by name and passes on as numbers. PaintLevelScene, for example, passes Strings.Close to
 * Context.getString to get the text of its close button. The classes keep no state beyond these
 * static final fields and declare no methods, so nothing needs to be called or set up in any
 * order. Each field is static final with a constant initializer, so the Java compiler copies its
 * value into every class that reads it. A changed value therefore only reaches readers that are
 * recompiled.
 */
package app.render;

/**
 * The outer class declares no fields or methods of its own; all content sits in the two nested
 * classes, which callers reach as AppResources.Drawables and AppResources.Strings.
 */
public final class AppResources {
    /**
     * Entries are listed in name order, and their values rise with that order, so every value in
     * this group is distinct. Keep both orders in step when editing by hand, or the one-to-one
     * match between names and values becomes hard to check by eye.
     */
    public static final class Drawables {
        /**
         * This entry holds the lowest value in the group, 2131099648. Each following abc_ entry is
         * exactly one higher than the one before it, up to abc_vector_test at 2131099730.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131099648;
        public static final int abc_action_bar_item_background_material = 2131099649;
        public static final int abc_btn_borderless_material = 2131099650;
        public static final int abc_btn_check_material = 2131099651;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131099652;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131099653;
        public static final int abc_btn_colored_material = 2131099654;
        public static final int abc_btn_default_mtrl_shape = 2131099655;
        public static final int abc_btn_radio_material = 2131099656;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131099657;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131099658;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131099659;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131099660;
        public static final int abc_cab_background_internal_bg = 2131099661;
        public static final int abc_cab_background_top_material = 2131099662;
        public static final int abc_cab_background_top_mtrl_alpha = 2131099663;
        public static final int abc_control_background_material = 2131099664;
        public static final int abc_dialog_material_background = 2131099665;
        public static final int abc_edit_text_material = 2131099666;
        public static final int abc_ic_ab_back_material = 2131099667;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131099668;
        public static final int abc_ic_clear_material = 2131099669;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131099670;
        public static final int abc_ic_go_search_api_material = 2131099671;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131099672;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131099673;
        public static final int abc_ic_menu_overflow_material = 2131099674;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131099675;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131099676;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131099677;
        public static final int abc_ic_search_api_material = 2131099678;
        public static final int abc_ic_star_black_16dp = 2131099679;
        public static final int abc_ic_star_black_36dp = 2131099680;
        public static final int abc_ic_star_black_48dp = 2131099681;
        public static final int abc_ic_star_half_black_16dp = 2131099682;
        public static final int abc_ic_star_half_black_36dp = 2131099683;
        public static final int abc_ic_star_half_black_48dp = 2131099684;
        public static final int abc_ic_voice_search_api_material = 2131099685;
        public static final int abc_item_background_holo_dark = 2131099686;
        public static final int abc_item_background_holo_light = 2131099687;
        public static final int abc_list_divider_mtrl_alpha = 2131099688;
        public static final int abc_list_focused_holo = 2131099689;
        public static final int abc_list_longpressed_holo = 2131099690;
        public static final int abc_list_pressed_holo_dark = 2131099691;
        public static final int abc_list_pressed_holo_light = 2131099692;
        public static final int abc_list_selector_background_transition_holo_dark = 2131099693;
        public static final int abc_list_selector_background_transition_holo_light = 2131099694;
        public static final int abc_list_selector_disabled_holo_dark = 2131099695;
        public static final int abc_list_selector_disabled_holo_light = 2131099696;
        public static final int abc_list_selector_holo_dark = 2131099697;
        public static final int abc_list_selector_holo_light = 2131099698;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131099699;
        public static final int abc_popup_background_mtrl_mult = 2131099700;
        public static final int abc_ratingbar_indicator_material = 2131099701;
        public static final int abc_ratingbar_material = 2131099702;
        public static final int abc_ratingbar_small_material = 2131099703;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131099704;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131099705;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131099706;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131099707;
        public static final int abc_scrubber_track_mtrl_alpha = 2131099708;
        public static final int abc_seekbar_thumb_material = 2131099709;
        public static final int abc_seekbar_tick_mark_material = 2131099710;
        public static final int abc_seekbar_track_material = 2131099711;
        public static final int abc_spinner_mtrl_am_alpha = 2131099712;
        public static final int abc_spinner_textfield_background_material = 2131099713;
        public static final int abc_switch_thumb_material = 2131099714;
        public static final int abc_switch_track_mtrl_alpha = 2131099715;
        public static final int abc_tab_indicator_material = 2131099716;
        public static final int abc_tab_indicator_mtrl_alpha = 2131099717;
        public static final int abc_text_cursor_material = 2131099718;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131099719;
        public static final int abc_text_select_handle_left_mtrl_light = 2131099720;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131099721;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131099722;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131099723;
        public static final int abc_text_select_handle_right_mtrl_light = 2131099724;
        public static final int abc_textfield_activated_mtrl_alpha = 2131099725;
        public static final int abc_textfield_default_mtrl_alpha = 2131099726;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131099727;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131099728;
        public static final int abc_textfield_search_material = 2131099729;
        public static final int abc_vector_test = 2131099730;
        /**
         * From here on the values are no longer contiguous. back is 2131099731 and black is
         * 2131099733, so no field in this class holds 2131099732.
         */
        public static final int back = 2131099731;
        public static final int black = 2131099733;
        public static final int bronze = 2131099735;
        /**
         * button_0_decor through button_1_fon run contiguously from 2131099736 to 2131099739.
         * bronze, just before them, sits directly below at 2131099735.
         */
        public static final int button_0_decor = 2131099736;
        public static final int button_0_fon = 2131099737;
        public static final int button_1_decor = 2131099738;
        public static final int button_1_fon = 2131099739;
        /**
         * frame1 jumps to 2131099743 from button_1_fon at 2131099739, so the three values between
         * them belong to no field here.
         */
        public static final int frame1 = 2131099743;
        public static final int frame2 = 2131099744;
        /**
         * gold is 2131099763, nineteen above frame2 at 2131099744. This is the widest gap in the
         * group.
         */
        public static final int gold = 2131099763;
        public static final int kitten = 2131099768;
        public static final int krestik = 2131099769;
        public static final int levels_separator = 2131099771;
        /**
         * The notification_ entries and notify_panel_notification_icon_bg form one unbroken run,
         * from 2131099775 to 2131099786.
         */
        public static final int notification_action_background = 2131099775;
        public static final int notification_bg = 2131099776;
        public static final int notification_bg_low = 2131099777;
        public static final int notification_bg_low_normal = 2131099778;
        public static final int notification_bg_low_pressed = 2131099779;
        public static final int notification_bg_normal = 2131099780;
        public static final int notification_bg_normal_pressed = 2131099781;
        public static final int notification_icon_background = 2131099782;
        public static final int notification_template_icon_bg = 2131099783;
        public static final int notification_template_icon_low_bg = 2131099784;
        public static final int notification_tile_bg = 2131099785;
        public static final int notify_panel_notification_icon_bg = 2131099786;
        /**
         * off and on take adjacent values, 2131099788 and 2131099789, and paint_button follows at
         * 2131099790.
         */
        public static final int off = 2131099788;
        public static final int on = 2131099789;
        public static final int paint_button = 2131099790;
        public static final int rates_fon = 2131099792;
        public static final int settings = 2131099794;
        public static final int silver = 2131099795;
        /**
         * The two tooltip_frame_ entries are adjacent, 2131099798 and 2131099799, after a gap from
         * silver at 2131099795.
         */
        public static final int tooltip_frame_dark = 2131099798;
        public static final int tooltip_frame_light = 2131099799;
        public static final int up = 2131099800;
        /**
         * zamok holds the highest value in the group, 2131099801. That is still below the lowest
         * value in Strings, so no number appears in both nested classes.
         */
        public static final int zamok = 2131099801;
    }

    /**
     * These values are passed as string resource identifiers; PaintLevelScene reads Close this way
     * through Context.getString. All values here, from 2131492864 up, lie above every Drawables
     * value, so a number from this file identifies which group it came from.
     */
    public static final class Strings {
        /**
         * Close comes first because upper-case letters sort before lower-case ones. This is the
         * only AppResources field that PaintLevelScene reads.
         */
        public static final int Close = 2131492864;
        /**
         * From this entry the abc_ strings climb by one each, ending at
         * abc_toolbar_collapse_description with 2131492895.
         */
        public static final int abc_action_bar_home_description = 2131492865;
        public static final int abc_action_bar_home_description_format = 2131492866;
        public static final int abc_action_bar_home_subtitle_description_format = 2131492867;
        public static final int abc_action_bar_up_description = 2131492868;
        public static final int abc_action_menu_overflow_description = 2131492869;
        public static final int abc_action_mode_done = 2131492870;
        public static final int abc_activity_chooser_view_see_all = 2131492871;
        public static final int abc_activitychooserview_choose_application = 2131492872;
        public static final int abc_capital_off = 2131492873;
        public static final int abc_capital_on = 2131492874;
        public static final int abc_font_family_body_1_material = 2131492875;
        public static final int abc_font_family_body_2_material = 2131492876;
        public static final int abc_font_family_button_material = 2131492877;
        public static final int abc_font_family_caption_material = 2131492878;
        public static final int abc_font_family_display_1_material = 2131492879;
        public static final int abc_font_family_display_2_material = 2131492880;
        public static final int abc_font_family_display_3_material = 2131492881;
        public static final int abc_font_family_display_4_material = 2131492882;
        public static final int abc_font_family_headline_material = 2131492883;
        public static final int abc_font_family_menu_material = 2131492884;
        public static final int abc_font_family_subhead_material = 2131492885;
        public static final int abc_font_family_title_material = 2131492886;
        public static final int abc_search_hint = 2131492887;
        public static final int abc_searchview_description_clear = 2131492888;
        public static final int abc_searchview_description_query = 2131492889;
        public static final int abc_searchview_description_search = 2131492890;
        public static final int abc_searchview_description_submit = 2131492891;
        public static final int abc_searchview_description_voice = 2131492892;
        public static final int abc_shareactionprovider_share_with = 2131492893;
        public static final int abc_shareactionprovider_share_with_application = 2131492894;
        public static final int abc_toolbar_collapse_description = 2131492895;
        /**
         * collectMore is 2131492897, so 2131492896 belongs to no field here.
         */
        public static final int collectMore = 2131492897;
        public static final int collectMoreCristals = 2131492898;
        /**
         * controlType is 2131492900, skipping 2131492899 after collectMoreCristals. The four
         * controlType entries after it continue by one each, up to 2131492904.
         */
        public static final int controlType = 2131492900;
        public static final int controlTypeButtons = 2131492901;
        public static final int controlTypeButtonsAndSwipes = 2131492902;
        public static final int controlTypeSwipes = 2131492903;
        public static final int controlTypeTapTap = 2131492904;
        /**
         * enterName through volume run contiguously from 2131492905, except for a jump after
         * resume.
         */
        public static final int enterName = 2131492905;
        public static final int exit = 2131492906;
        public static final int feedback = 2131492907;
        public static final int feedback3 = 2131492908;
        public static final int gameRates = 2131492909;
        public static final int level = 2131492910;
        public static final int loadingText = 2131492911;
        public static final int musicvolume = 2131492912;
        public static final int resume = 2131492913;
        /**
         * search_menu_title is 2131492921, seven above resume at 2131492913.
         */
        public static final int search_menu_title = 2131492921;
        public static final int startButton = 2131492922;
        public static final int status_bar_notification_info_overflow = 2131492923;
        public static final int thisIsAds = 2131492924;
        public static final int tryNewGame = 2131492925;
        public static final int version = 2131492926;
        /**
         * volume holds the highest value in the group, 2131492927.
         */
        public static final int volume = 2131492927;
    }
}
