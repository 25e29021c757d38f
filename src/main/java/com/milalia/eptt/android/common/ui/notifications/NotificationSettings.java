package com.milalia.eptt.android.common.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system settings of the app's notifications, or of one of its channels when a channel
 * id is given.
 */
public final class NotificationSettings {

    private NotificationSettings() {
    }

    public static void open(Context context, String channelId) {
        Intent intent = new Intent(channelId != null ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (channelId != null) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
