/*
 * Stand-in for the Play-services GoogleApiAvailability. It reports the services as
 * present (0) when the host has the Play-services package, else missing (1); the location
 * stand-in then hands on to the host's LocationManager.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    /** the version of this stand-in */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;
    private static final String SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    /** the instance */
    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 0 when the services are there, 1 when they are missing */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    /** a dialog that tells the error; none for 0 */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == 0) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
