/*
 * Handles the application's alarm broadcast. It first runs the statically registered AlarmTimers
 * callback, then starts CoreService if it is not already running.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.milalia.eptt.android.common.data.AlarmTimers;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance the system creates; it stays null until
     * setCallback is called.
     */
    protected static AlarmTimers callback;

    public static void setCallback(AlarmTimers cb) {
        callback = cb;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean serviceRunning = ServiceRunningChecker.isServiceRunning(context);
        Log.w("ESCHAT", "AR: onReceive: " + context + ", " + serviceRunning);

        // Any other action, or a null intent or action, is ignored apart from the log line.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.milalia.eptt.android.common.core.ALARM")) {
            if (callback != null) {
                callback.handleExpired();
            }

            if (!serviceRunning) {                                                                  // start CoreService if it is not running
                Log.w("ESCHAT", "AR: CoreService not running. Start it: " + Build.VERSION.SDK_INT);
                Intent i = new Intent(context, CoreService.class);
                // From API 26 a service started from the background must go through
                // startForegroundService; older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }
        }
    }
}
