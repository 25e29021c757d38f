package com.milalia.eptt.android.map;

/**
 * Common resource ID definitions
 */
public final class AppResources {

  /**
   * Drawable IDs. Each value is a literal copy of the ID assigned when the app's resources were
   * compiled, so it is valid only for that build. If drawables are added, removed or renamed, the
   * IDs can shift, and every value here must be refreshed together.
   */
  public static final class DrawableRes {
    /**
     * Kept apart from the block below. A stale value here either fails with
     * Resources.NotFoundException or loads a different drawable with no error at all.
     */
    public static final int dnd_marker_40 = 2131165335;

    public static final int amu_bubble_mask = 2131165270;
    public static final int amu_bubble_shadow = 2131165271;
    public static final int common_full_open_on_phone = 2131165291;
    public static final int common_google_signin_btn_icon_dark = 2131165292;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165293;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165294;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165295;
    public static final int common_google_signin_btn_icon_disabled = 2131165296;
    public static final int common_google_signin_btn_icon_light = 2131165297;
    public static final int common_google_signin_btn_icon_light_focused = 2131165298;
    public static final int common_google_signin_btn_icon_light_normal = 2131165299;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165300;
    public static final int common_google_signin_btn_text_dark = 2131165301;
    public static final int common_google_signin_btn_text_dark_focused = 2131165302;
    public static final int common_google_signin_btn_text_dark_normal = 2131165303;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165304;
    public static final int common_google_signin_btn_text_disabled = 2131165305;
    public static final int common_google_signin_btn_text_light = 2131165306;
    public static final int common_google_signin_btn_text_light_focused = 2131165307;
    public static final int common_google_signin_btn_text_light_normal = 2131165308;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165309;
    public static final int googleg_disabled_color_18 = 2131165346;
    public static final int googleg_standard_color_18 = 2131165347;
    public static final int notification_action_background = 2131165394;
    public static final int notification_bg = 2131165398;
    public static final int notification_bg_low = 2131165399;
    public static final int notification_bg_low_normal = 2131165400;
    public static final int notification_bg_low_pressed = 2131165401;
    public static final int notification_bg_normal = 2131165402;
    public static final int notification_bg_normal_pressed = 2131165403;
    public static final int notification_icon_background = 2131165404;
    public static final int notification_template_icon_bg = 2131165405;
    public static final int notification_template_icon_low_bg = 2131165406;
    public static final int notification_tile_bg = 2131165407;
    public static final int notify_panel_notification_icon_bg = 2131165408;
  }

  /**
   * String IDs. The same rule applies: these are literal values that must match the generated IDs
   * of the current build, or the wrong text is shown without any warning.
   */
  public static final class StringRes {
    public static final int config_map_title = 2131558592;
    public static final int km = 2131558839;
    public static final int meter = 2131558890;
    public static final int contact_info = 2131558600;
    public static final int send_message = 2131559104;
    public static final int hide_contact = 2131558817;
    public static final int clustered_users = 2131558569;
    public static final int cluster_info_contents = 2131558566;

    /**
     * Declaration order is not value order: menu_decluster sits between the other two in value.
     * Never derive one ID from a neighbour's value.
     */
    public static final int menu_cluster_info = 2131558877;
    public static final int menu_hide_cluster = 2131558879;
    public static final int menu_decluster = 2131558878;
    public static final int menu_navigate_to = 2131558880;

    /**
     * map_none is one below map_normal in value, so this list is not sorted by ID. Look each entry
     * up by name, never by offset from another.
     */
    public static final int map_normal = 2131558866;
    public static final int map_none = 2131558865;
    public static final int map_hybrid = 2131558862;
    public static final int map_satellite = 2131558867;
    public static final int map_terrain = 2131558868;
    public static final int map_buildings = 2131558861;
    public static final int map_indoor = 2131558863;
    public static final int map_my_location = 2131558864;
    public static final int map_traffic = 2131558869;

    public static final int common_google_play_services_enable_button = 2131558572;
    public static final int common_google_play_services_enable_text = 2131558573;
    public static final int common_google_play_services_enable_title = 2131558574;
    public static final int common_google_play_services_install_button = 2131558575;
    public static final int common_google_play_services_install_text = 2131558576;
    public static final int common_google_play_services_install_title = 2131558577;
    public static final int common_google_play_services_notification_channel_name = 2131558578;
    public static final int common_google_play_services_notification_ticker = 2131558579;
    public static final int common_google_play_services_unknown_issue = 2131558580;
    public static final int common_google_play_services_unsupported_text = 2131558581;
    public static final int common_google_play_services_update_button = 2131558582;
    public static final int common_google_play_services_update_text = 2131558583;
    public static final int common_google_play_services_update_title = 2131558584;
    public static final int common_google_play_services_updating_text = 2131558585;
    public static final int common_google_play_services_wear_update_text = 2131558586;
    public static final int common_open_on_phone = 2131558587;
    public static final int common_signin_button_text = 2131558588;
    public static final int common_signin_button_text_long = 2131558589;
    public static final int status_bar_notification_info_overflow = 2131559131;
  }

  /**
   * IDs referenced by views. If one no longer matches the inflated layout, findViewById returns
   * null instead of failing at build time, so a stale value shows up only as a null at run time.
   */
  public static final class IdRes {
    public static final int layers_spinner = 2131230886;
    public static final int traffic = 2131231014;
    public static final int buildings = 2131230810;
    public static final int indoor = 2131230880;

    public static final int action0 = 2131230769;
    public static final int action_container = 2131230777;
    public static final int action_divider = 2131230779;
    public static final int action_image = 2131230780;
    public static final int action_text = 2131230786;
    public static final int actions = 2131230787;
    public static final int adjust_height = 2131230792;
    public static final int adjust_width = 2131230793;
    public static final int amu_text = 2131230798;
    public static final int async = 2131230804;
    public static final int auto = 2131230805;
    public static final int blocking = 2131230808;
    public static final int cancel_action = 2131230816;
    public static final int chronometer = 2131230823;
    public static final int dark = 2131230833;
    public static final int end_padder = 2131230849;
    public static final int forever = 2131230861;
    public static final int hybrid = 2131230872;
    public static final int icon = 2131230873;
    public static final int icon_group = 2131230874;
    public static final int icon_only = 2131230875;
    public static final int info = 2131230881;
    public static final int italic = 2131230885;
    public static final int light = 2131230893;
    public static final int line1 = 2131230894;
    public static final int line3 = 2131230895;
    public static final int media_actions = 2131230901;
    public static final int none = 2131230914;
    public static final int normal = 2131230915;
    public static final int notification_background = 2131230916;
    public static final int notification_main_column = 2131230917;
    public static final int notification_main_column_container = 2131230918;
    public static final int right_icon = 2131230946;
    public static final int right_side = 2131230947;
    public static final int satellite = 2131230948;
    public static final int standard = 2131230979;
    public static final int status_bar_latest_event_content = 2131230981;
    public static final int terrain = 2131230992;
    public static final int text = 2131230993;
    public static final int text2 = 2131230994;
    public static final int time = 2131230998;
    public static final int title = 2131231001;
    public static final int webview = 2131231040;
    public static final int wide = 2131231041;
    public static final int window = 2131231042;
  }

  /**
   * Layout IDs. A stale value either inflates a different layout or throws
   * Resources.NotFoundException when inflated.
   */
  public static final class LayoutRes {
    public static final int config_map = 2131361823;

    public static final int amu_info_window = 2131361820;
    public static final int amu_text_bubble = 2131361821;
    public static final int amu_webview = 2131361822;
    public static final int notification_action = 2131361839;
    public static final int notification_action_tombstone = 2131361840;
    public static final int notification_media_action = 2131361841;
    public static final int notification_media_cancel_action = 2131361842;
    public static final int notification_template_big_media = 2131361843;
    public static final int notification_template_big_media_custom = 2131361844;
    public static final int notification_template_big_media_narrow = 2131361845;
    public static final int notification_template_big_media_narrow_custom = 2131361846;
    public static final int notification_template_custom_big = 2131361847;
    public static final int notification_template_icon_group = 2131361848;
    public static final int notification_template_lines_media = 2131361849;
    public static final int notification_template_media = 2131361850;
    public static final int notification_template_media_custom = 2131361851;
    public static final int notification_template_part_chronometer = 2131361852;
    public static final int notification_template_part_time = 2131361853;
  }

  /**
   * IDs are never interchangeable across these nested classes. Each class's values sit in their
   * own numeric range, so passing a value from one class where another type is expected finds
   * nothing or the wrong resource.
   */
  public static final class ArrayRes {
    public static final int layers_array = 2130837514;
  }
}
