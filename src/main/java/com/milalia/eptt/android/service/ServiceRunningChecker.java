package com.milalia.eptt.android.service;

import android.app.ActivityManager;
import android.content.Context;

public final class ServiceRunningChecker {

    /**
     * Check if the local service is running.
     *
     * @return true if the service is running
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services. Only an exact match on the full class
        // name of CoreService counts.
        for (ActivityManager.RunningServiceInfo runningService : mgr.getRunningServices(Integer.MAX_VALUE)) {
            if (CoreService.class.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
