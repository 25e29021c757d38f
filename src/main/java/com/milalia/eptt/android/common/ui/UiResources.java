/*
 * Groups fixed int resource ids into nested holder classes by kind: layouts, view ids, strings and
 * drawables. Every field is a public static final int set from a literal, so javac treats it as a
 * constant variable and copies its value into each class that reads it; changing a number here
 * reaches other classes only once they are recompiled too. No field is ever reassigned, and the
 * holders keep no mutable state. StringRes and DrawableRes are left non-final so that the string
 * and drawable subclasses at the end can expose the same fields under a second name.
 */
package com.milalia.eptt.android.common.ui;

/**
 * Holder class only: the ids are reached through the nested class names, for example
 * UiResources.LayoutRes.abc_tooltip, which reads as 2131361818. Each literal here is below
 * Integer.MAX_VALUE (2147483647), so all of them fit an int with no cast or long.
 */
public final class UiResources {

    /**
     * Layout ids, final like IdRes, so no alias subclass can be made for them. Declaration order
     * is not value order: galmerio_front_screen_call (2131361832) is listed after
     * notification_template_part_time (2131361853) yet is smaller, so code must not assume the
     * fields are sorted.
     */
    public static final class LayoutRes {
        /**
         * The notification template entries are not consecutive (notification_template_custom_big
         * at 2131361847 follows notification_action_tombstone at 2131361840), so no id here can be
         * derived by adding an offset to another.
         */
        public static final int notification_action = 2131361839;
        public static final int notification_action_tombstone = 2131361840;
        public static final int notification_template_custom_big = 2131361847;
        public static final int notification_template_icon_group = 2131361848;
        public static final int notification_template_part_chronometer = 2131361852;
        public static final int notification_template_part_time = 2131361853;
        public static final int galmerio_front_screen_call = 2131361832;

        /**
         * The abc_ layouts run one apart, from abc_action_bar_title_item at 2131361792 to
         * abc_tooltip at 2131361818, 27 entries in declaration order; the run stops there, and the
         * next group starts at 2131361862.
         */
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_menu_item_layout = 2131361794;
        public static final int abc_action_menu_layout = 2131361795;
        public static final int abc_action_mode_bar = 2131361796;
        public static final int abc_action_mode_close_item_material = 2131361797;
        public static final int abc_activity_chooser_view = 2131361798;
        public static final int abc_activity_chooser_view_list_item = 2131361799;
        public static final int abc_alert_dialog_button_bar_material = 2131361800;
        public static final int abc_alert_dialog_material = 2131361801;
        public static final int abc_alert_dialog_title_material = 2131361802;
        public static final int abc_dialog_title_material = 2131361803;
        public static final int abc_expanded_menu_layout = 2131361804;
        public static final int abc_list_menu_item_checkbox = 2131361805;
        public static final int abc_list_menu_item_icon = 2131361806;
        public static final int abc_list_menu_item_layout = 2131361807;
        public static final int abc_list_menu_item_radio = 2131361808;
        public static final int abc_popup_menu_header_item_layout = 2131361809;
        public static final int abc_popup_menu_item_layout = 2131361810;
        public static final int abc_screen_content_include = 2131361811;
        public static final int abc_screen_simple = 2131361812;
        public static final int abc_screen_simple_overlay_action_mode = 2131361813;
        public static final int abc_screen_toolbar = 2131361814;
        public static final int abc_search_dropdown_item_icons_2line = 2131361815;
        public static final int abc_search_view = 2131361816;
        public static final int abc_select_dialog_material = 2131361817;
        public static final int abc_tooltip = 2131361818;
        /**
         * The three select_dialog layouts are consecutive values, 2131361862 to 2131361864, in the
         * order listed.
         */
        public static final int select_dialog_item_material = 2131361862;
        public static final int select_dialog_multichoice_material = 2131361863;
        public static final int select_dialog_singlechoice_material = 2131361864;

        /**
         * support_simple_spinner_dropdown_item, 2131361872, is the largest layout id here; being a
         * compile-time constant like the rest, it can serve as a case label in a switch over
         * layout ids.
         */
        public static final int support_simple_spinner_dropdown_item = 2131361872;
    }

    /**
     * View ids. Some names recur in other holders with different values, for example IdRes.message
     * is 2131230905 while StringRes.message is 2131558884, so the holder must be named at each
     * use; statically importing the members of both classes would make a use of the simple name
     * message ambiguous and fail to compile.
     */
    public static final class IdRes {
        /**
         * The action_ ids run one apart from action_bar at 2131230770 to action_text at
         * 2131230786, 17 entries; actions follows at 2131230787, and then one value is skipped
         * before activity_chooser_view_content at 2131230789.
         */
        public static final int action_bar = 2131230770;
        public static final int action_bar_activity_content = 2131230771;
        public static final int action_bar_container = 2131230772;
        public static final int action_bar_root = 2131230773;
        public static final int action_bar_spinner = 2131230774;
        public static final int action_bar_subtitle = 2131230775;
        public static final int action_bar_title = 2131230776;
        public static final int action_container = 2131230777;
        public static final int action_context_bar = 2131230778;
        public static final int action_divider = 2131230779;
        public static final int action_image = 2131230780;
        public static final int action_menu_divider = 2131230781;
        public static final int action_menu_presenter = 2131230782;
        public static final int action_mode_bar = 2131230783;
        public static final int action_mode_bar_stub = 2131230784;
        public static final int action_mode_close_button = 2131230785;
        public static final int action_text = 2131230786;
        public static final int actions = 2131230787;
        public static final int activity_chooser_view_content = 2131230789;
        /**
         * Gaps widen from here on (add 2131230790, alertTitle 2131230794, async 2131230804), so
         * the values cannot serve as indices into an array sized by the number of fields.
         */
        public static final int add = 2131230790;
        public static final int alertTitle = 2131230794;
        public static final int async = 2131230804;
        public static final int blocking = 2131230808;
        public static final int bottom = 2131230809;
        public static final int buttonPanel = 2131230811;
        public static final int checkbox = 2131230821;
        public static final int chronometer = 2131230823;
        public static final int contentPanel = 2131230828;
        public static final int custom = 2131230830;
        public static final int customPanel = 2131230831;
        public static final int decor_content_parent = 2131230835;
        public static final int default_activity_button = 2131230836;
        public static final int edit_query = 2131230846;
        public static final int end = 2131230848;
        public static final int expand_activities_button = 2131230852;
        public static final int expanded_menu = 2131230853;
        public static final int forever = 2131230861;
        /**
         * fs_layout, fs_talker and fs_title are consecutive, 2131230863 to 2131230865, and are the
         * only ids here with the fs_ prefix.
         */
        public static final int fs_layout = 2131230863;
        public static final int fs_talker = 2131230864;
        public static final int fs_title = 2131230865;
        public static final int home = 2131230868;
        public static final int icon = 2131230873;
        public static final int icon_group = 2131230874;
        public static final int image = 2131230877;
        public static final int info = 2131230881;
        public static final int italic = 2131230885;
        public static final int left = 2131230887;
        /**
         * line1 and line3 are adjacent values, 2131230894 and 2131230895, even though their names
         * skip a number; the names carry no ordering.
         */
        public static final int line1 = 2131230894;
        public static final int line3 = 2131230895;
        public static final int listMode = 2131230896;
        public static final int list_item = 2131230898;
        public static final int message = 2131230905;
        public static final int multiply = 2131230910;
        /**
         * none and normal are adjacent ids, 2131230914 and 2131230915; StringRes also has a
         * normal, with the unrelated value 2131558967, so the two must not be interchanged.
         */
        public static final int none = 2131230914;
        public static final int normal = 2131230915;
        /**
         * The three notification_ view ids are consecutive, 2131230916 to 2131230918, matching
         * their declaration order.
         */
        public static final int notification_background = 2131230916;
        public static final int notification_main_column = 2131230917;
        public static final int notification_main_column_container = 2131230918;
        public static final int parentPanel = 2131230921;
        public static final int progress_circular = 2131230927;
        public static final int progress_horizontal = 2131230928;
        public static final int radio = 2131230933;
        public static final int right = 2131230943;
        public static final int right_icon = 2131230946;
        public static final int right_side = 2131230947;
        public static final int screen = 2131230949;
        public static final int scrollIndicatorDown = 2131230950;
        public static final int scrollIndicatorUp = 2131230951;
        public static final int scrollView = 2131230952;

        /**
         * The ten search_ ids run one apart from search_badge at 2131230955 to search_voice_btn at
         * 2131230964, followed directly by select_dialog_listview at 2131230965.
         */
        public static final int search_badge = 2131230955;
        public static final int search_bar = 2131230956;
        public static final int search_button = 2131230957;
        public static final int search_close_btn = 2131230958;
        public static final int search_edit_frame = 2131230959;
        public static final int search_go_btn = 2131230960;
        public static final int search_mag_icon = 2131230961;
        public static final int search_plate = 2131230962;
        public static final int search_src_text = 2131230963;
        public static final int search_voice_btn = 2131230964;
        public static final int select_dialog_listview = 2131230965;
        public static final int shortcut = 2131230966;
        public static final int spacer = 2131230972;
        public static final int split_action_bar = 2131230973;
        /**
         * src_atop, src_in and src_over are consecutive, 2131230976 to 2131230978, while multiply
         * sits apart at 2131230910; together with screen they are ids like every other field here.
         */
        public static final int src_atop = 2131230976;
        public static final int src_in = 2131230977;
        public static final int src_over = 2131230978;
        public static final int start = 2131230980;
        public static final int submenuarrow = 2131230982;
        public static final int submit_area = 2131230983;
        public static final int tabMode = 2131230985;
        public static final int tag_transition_group = 2131230989;
        public static final int text = 2131230993;
        public static final int text2 = 2131230994;
        public static final int textSpacerNoButtons = 2131230996;
        public static final int textSpacerNoTitle = 2131230997;
        public static final int time = 2131230998;
        public static final int title = 2131231001;
        public static final int titleDividerNoCustom = 2131231002;
        public static final int title_template = 2131231007;
        public static final int top = 2131231009;
        public static final int topPanel = 2131231010;
        public static final int uniform = 2131231017;
        public static final int up = 2131231018;
        /**
         * wrap_content is a view id, 2131231045, the largest in IdRes; passed where a dimension is
         * expected it would be read as that raw number.
         */
        public static final int wrap_content = 2131231045;
    }

    /**
     * String ids. Non-final so that string can extend it; a field read through UiResources.string
     * resolves to the field declared here, so UiResources.string.app_name gives 2131558471, the
     * same constant as StringRes.app_name.
     */
    public static class StringRes {
        public static final int app_name = 2131558471;
        /**
         * Each notification channel has a name and a description entry; in all three pairs the
         * name is one above its description (missedCallChannelName 2131558897,
         * missedCallChannelDescription 2131558896), so the listing puts the larger value first.
         */
        public static final int missedCallChannelName = 2131558897;
        public static final int missedCallChannelDescription = 2131558896;
        public static final int newMessageChannelName = 2131558950;
        public static final int newMessageChannelDescription = 2131558949;
        public static final int statusChannelName = 2131559130;
        public static final int statusChannelDescription = 2131559129;

        /**
         * The abc_ strings run one apart from 2131558400 to abc_toolbar_collapse_description at
         * 2131558428, 29 entries, and are the lowest string ids here.
         */
        public static final int abc_action_bar_home_description = 2131558400;
        public static final int abc_action_bar_up_description = 2131558401;
        public static final int abc_action_menu_overflow_description = 2131558402;
        public static final int abc_action_mode_done = 2131558403;
        public static final int abc_activity_chooser_view_see_all = 2131558404;
        public static final int abc_activitychooserview_choose_application = 2131558405;
        public static final int abc_capital_off = 2131558406;
        public static final int abc_capital_on = 2131558407;
        public static final int abc_font_family_body_1_material = 2131558408;
        public static final int abc_font_family_body_2_material = 2131558409;
        public static final int abc_font_family_button_material = 2131558410;
        public static final int abc_font_family_caption_material = 2131558411;
        public static final int abc_font_family_display_1_material = 2131558412;
        public static final int abc_font_family_display_2_material = 2131558413;
        public static final int abc_font_family_display_3_material = 2131558414;
        public static final int abc_font_family_display_4_material = 2131558415;
        public static final int abc_font_family_headline_material = 2131558416;
        public static final int abc_font_family_menu_material = 2131558417;
        public static final int abc_font_family_subhead_material = 2131558418;
        public static final int abc_font_family_title_material = 2131558419;
        public static final int abc_search_hint = 2131558420;
        public static final int abc_searchview_description_clear = 2131558421;
        public static final int abc_searchview_description_query = 2131558422;
        public static final int abc_searchview_description_search = 2131558423;
        public static final int abc_searchview_description_submit = 2131558424;
        public static final int abc_searchview_description_voice = 2131558425;
        public static final int abc_shareactionprovider_share_with = 2131558426;
        public static final int abc_shareactionprovider_share_with_application = 2131558427;
        public static final int abc_toolbar_collapse_description = 2131558428;
        /**
         * From here the entries are not in value order: call (2131558542) comes after
         * status_bar_notification_info_overflow (2131559131), and adhocNames (2131558451) after
         * call.
         */
        public static final int search_menu_title = 2131559089;
        public static final int status_bar_notification_info_overflow = 2131559131;
        public static final int call = 2131558542;
        public static final int adhocNames = 2131558451;
        public static final int adhoc_call = 2131558452;
        public static final int message = 2131558884;
        public static final int missed_call_from = 2131558899;
        /**
         * new_msg and new_msgs are separate ids, 2131558953 and 2131558954; this class holds no
         * logic to choose between singular and plural.
         */
        public static final int new_msg = 2131558953;
        public static final int new_msgs = 2131558954;
        public static final int debug_subject = 2131558614;
        public static final int more = 2131558902;
        public static final int view = 2131559172;

        /**
         * Each of these status words is its own constant, and their values do not follow the
         * listing: missed (2131558895) is below normal (2131558967), which is below offline
         * (2131558980).
         */
        public static final int offline = 2131558980;
        public static final int normal = 2131558967;
        public static final int unopened_msgs = 2131559154;
        public static final int missed = 2131558895;
        public static final int receiving = 2131559036;
        public static final int talking = 2131559139;

        /**
         * sw_update_notify (2131559135) and sofwate_update_notify (2131559124) are separate
         * constants with different values, so code reading one does not reach the other's
         * resource.
         */
        public static final int sw_update_notify = 2131559135;
        public static final int earpiece = 2131558650;
        public static final int unknown = 2131559151;
        public static final int transmitting = 2131559144;
        public static final int speaker = 2131559125;
        public static final int dnd = 2131558646;
        public static final int offduty = 2131558979;
        public static final int call_ended = 2131558549;
        public static final int sofwate_update_notify = 2131559124;
        public static final int private_call = 2131559019;
        public static final int call_idle = 2131558551;
        /**
         * ptt, 2131559028, is the last StringRes field; the largest string value here is
         * statusChannelName at 2131559130 near the top.
         */
        public static final int ptt = 2131559028;
    }

    /**
     * Drawable ids, non-final so that drawable can extend it. The notification_template_icon
     * entries lead the list but are not its smallest values; abc_ab_share_pack_mtrl_alpha at
     * 2131165184 is the minimum.
     */
    public static class DrawableRes {
        public static final int notification_template_icon_bg = 2131165405;
        public static final int notification_template_icon_low_bg = 2131165406;
        public static final int notification_icon_background = 2131165404;
        public static final int notification_tile_bg = 2131165407;
        /**
         * The abc_ drawables run one apart from 2131165184 to abc_vector_test at 2131165266, 83
         * entries in declaration order, so each is its predecessor plus one within this block
         * only.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
        public static final int abc_action_bar_item_background_material = 2131165185;
        public static final int abc_btn_borderless_material = 2131165186;
        public static final int abc_btn_check_material = 2131165187;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
        public static final int abc_btn_colored_material = 2131165190;
        public static final int abc_btn_default_mtrl_shape = 2131165191;
        public static final int abc_btn_radio_material = 2131165192;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
        public static final int abc_cab_background_internal_bg = 2131165197;
        public static final int abc_cab_background_top_material = 2131165198;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
        public static final int abc_control_background_material = 2131165200;
        public static final int abc_dialog_material_background = 2131165201;
        public static final int abc_edit_text_material = 2131165202;
        public static final int abc_ic_ab_back_material = 2131165203;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
        public static final int abc_ic_clear_material = 2131165205;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
        public static final int abc_ic_go_search_api_material = 2131165207;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
        public static final int abc_ic_menu_overflow_material = 2131165210;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
        public static final int abc_ic_search_api_material = 2131165214;
        public static final int abc_ic_star_black_16dp = 2131165215;
        public static final int abc_ic_star_black_36dp = 2131165216;
        public static final int abc_ic_star_black_48dp = 2131165217;
        public static final int abc_ic_star_half_black_16dp = 2131165218;
        public static final int abc_ic_star_half_black_36dp = 2131165219;
        public static final int abc_ic_star_half_black_48dp = 2131165220;
        public static final int abc_ic_voice_search_api_material = 2131165221;
        public static final int abc_item_background_holo_dark = 2131165222;
        public static final int abc_item_background_holo_light = 2131165223;
        public static final int abc_list_divider_mtrl_alpha = 2131165224;
        public static final int abc_list_focused_holo = 2131165225;
        public static final int abc_list_longpressed_holo = 2131165226;
        public static final int abc_list_pressed_holo_dark = 2131165227;
        public static final int abc_list_pressed_holo_light = 2131165228;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165229;
        public static final int abc_list_selector_background_transition_holo_light = 2131165230;
        public static final int abc_list_selector_disabled_holo_dark = 2131165231;
        public static final int abc_list_selector_disabled_holo_light = 2131165232;
        public static final int abc_list_selector_holo_dark = 2131165233;
        public static final int abc_list_selector_holo_light = 2131165234;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165235;
        public static final int abc_popup_background_mtrl_mult = 2131165236;
        public static final int abc_ratingbar_indicator_material = 2131165237;
        public static final int abc_ratingbar_material = 2131165238;
        public static final int abc_ratingbar_small_material = 2131165239;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165240;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165241;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165242;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165243;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165244;
        public static final int abc_seekbar_thumb_material = 2131165245;
        public static final int abc_seekbar_tick_mark_material = 2131165246;
        public static final int abc_seekbar_track_material = 2131165247;
        public static final int abc_spinner_mtrl_am_alpha = 2131165248;
        public static final int abc_spinner_textfield_background_material = 2131165249;
        public static final int abc_switch_thumb_material = 2131165250;
        public static final int abc_switch_track_mtrl_alpha = 2131165251;
        public static final int abc_tab_indicator_material = 2131165252;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165253;
        public static final int abc_text_cursor_material = 2131165254;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165255;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165256;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165257;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165258;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165259;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165260;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165261;
        public static final int abc_textfield_default_mtrl_alpha = 2131165262;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165263;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165264;
        public static final int abc_textfield_search_material = 2131165265;
        public static final int abc_vector_test = 2131165266;
        /**
         * notification_bg through notification_bg_normal_pressed are consecutive, 2131165398 to
         * 2131165403; notification_action_background at 2131165394 and the three
         * notification_action_ icons further down, 2131165395 to 2131165397, fill the values just
         * below them.
         */
        public static final int notification_action_background = 2131165394;
        public static final int notification_bg = 2131165398;
        public static final int notification_bg_low = 2131165399;
        public static final int notification_bg_low_normal = 2131165400;
        public static final int notification_bg_low_pressed = 2131165401;
        public static final int notification_bg_normal = 2131165402;
        public static final int notification_bg_normal_pressed = 2131165403;
        public static final int notify_panel_notification_icon_bg = 2131165408;
        /**
         * These four are listed out of value order: received_opened_adhoc_msg_24 (2131165421)
         * comes before pref_checkbox (2131165414).
         */
        public static final int received_opened_adhoc_msg_24 = 2131165421;
        public static final int received_unopened_group_msg = 2131165425;
        public static final int reply_24 = 2131165439;
        public static final int pref_checkbox = 2131165414;
        public static final int tooltip_frame_dark = 2131165481;
        public static final int tooltip_frame_light = 2131165482;

        /**
         * Several drawables have a kfs_ twin (new_msg and kfs_new_msg, plus the three status_
         * pairs); the twins have unrelated values, for example status_normal at 2131165477 against
         * kfs_status_normal at 2131165378, and nothing here picks one of a pair.
         */
        public static final int missed_call = 2131165391;
        public static final int kfs_new_msg = 2131165375;
        public static final int new_msg = 2131165393;
        public static final int notification_action_contact = 2131165395;
        public static final int notification_action_group = 2131165396;
        public static final int notification_action_msg = 2131165397;
        /**
         * In each family the values rise dnd, error, normal: status_dnd 2131165475 up to
         * status_normal 2131165477, and kfs_status_dnd 2131165376 up to kfs_status_normal
         * 2131165378, the reverse of the listing order.
         */
        public static final int status_normal = 2131165477;
        public static final int kfs_status_normal = 2131165378;
        public static final int status_error = 2131165476;
        public static final int kfs_status_error = 2131165377;
        public static final int status_dnd = 2131165475;
        public static final int kfs_status_dnd = 2131165376;
        /**
         * software_update, 2131165461, is the last DrawableRes field, placed after entries with
         * larger values such as status_normal.
         */
        public static final int software_update = 2131165461;
    }

    /** The names ServiceNotificationReal and ServiceResourcesReal give StringRes and DrawableRes. */
    public static final class string extends StringRes {}
    /**
     * Like string, this subclass adds no fields, so UiResources.drawable.reply_24 and
     * UiResources.DrawableRes.reply_24 are the same constant, 2131165439. Static fields are found
     * through the superclass at compile time, and a field of the same name declared in drawable
     * would hide the inherited one for every use through this name.
     */
    public static final class drawable extends DrawableRes {}
}
