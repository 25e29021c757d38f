/*
 * Helpers for Android O notification channels: one returns an existing channel by id or creates
 * it, and the other opens the system notification settings for the app or for one channel. Both do
 * nothing on earlier releases.
 */
package com.milalia.eptt.android.common.ui.led;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class NotificationChannels {

    @TargetApi(Build.VERSION_CODES.O)
    public static final NotificationChannel createChannel(Context context, String id, String channelName, String channelDescription, int importance) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // a failed lookup falls through to creating the channel
            try {
                channel = notificationManager.getNotificationChannel(id);
            } catch (Exception e) {
            }

            // An existing channel is returned as is, so a changed name, description or importance
            // passed here does not update it.
            if (channel == null) {
                channel = new NotificationChannel(id, channelName, importance);
                channel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static final void openChannelSettings(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null channelId opens the app-level settings page; otherwise the page for that
            // channel opens.
            Intent intent = new Intent(channelId == null
                    ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            if (channelId != null) {
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            context.startActivity(intent);
        }
    }
}
