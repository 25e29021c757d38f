package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.milalia.eptt.android.common.GenericAppSwitcher;

/**
 * The app that the configuration's app switcher setting names by package: the switch tab opens
 * it through its launcher intent.
 */
public class AppLaunchSetting implements GenericAppSwitcher {
    private final String packageName;

    public AppLaunchSetting(String packageName) {
        this.packageName = packageName;
    }

    public static boolean isValidSetting(String packageName) {
        return packageName != null && packageName.trim().length() > 0;
    }

    public String getLabel() {
        return packageName;
    }

    @Override
    public boolean switchApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
