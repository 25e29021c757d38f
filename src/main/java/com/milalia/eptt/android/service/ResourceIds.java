/*
 * Gathers selected string resource ids from the package's generated R class under
 * ResourceIds.StringIds, so service code can name them through one class. Nothing here is
 * computed: every field copies its value from the R.string entry of the same name.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.R;

/**
 * String resource ids used by the service.
 */
public final class ResourceIds {
    /**
     * Nested static class holding only public static int fields, so it is used without any
     * instance.
     */
    public static final class StringIds {
        /**
         * Each field holds the same int as the R.string entry it copies, so passing it to
         * Context.getString or Resources.getString returns that string resource.
         */
        public static final int app_name = R.string.app_name;
        /**
         * The common_ entries keep their R.string names unchanged, which lets a search for a
         * resource name find both places.
         */
        public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
        public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
        public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
        public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
        public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
        public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
        public static final int common_google_play_services_notification_channel_name = R.string.common_google_play_services_notification_channel_name;
        public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
        public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
        public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
        public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
        public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
        public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
        public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
        public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
        public static final int common_open_on_phone = R.string.common_open_on_phone;
        public static final int common_signin_button_text = R.string.common_signin_button_text;
        public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
        /**
         * Adding a field here requires a matching R.string entry; otherwise this class fails to
         * compile.
         */
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    }
}
