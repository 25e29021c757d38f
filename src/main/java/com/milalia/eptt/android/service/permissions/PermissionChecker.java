package com.milalia.eptt.android.service.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The runtime permissions the app asks for, and checks of their grant state.
 */
public class PermissionChecker {

    /** Asked for once a configuration exists. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Error bits a configuration update sets (it only clears bits). */
    public static final int CONFIG_UPDATE = 0;

    /** A permission request kept until the screen that asks can show it. */
    public static class PermissionRequest {
        public final String[] permissions;
        public final int requestCode;
        public final boolean rationale;
        public int resultCode;
        public int data;

        public PermissionRequest(String[] permissions, int requestCode, boolean rationale) {
            this.permissions = permissions;
            this.requestCode = requestCode;
            this.rationale = rationale;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPermissionStatus(Context context, String permission) {
        return hasPermission(context, permission) ? "granted" : "denied";
    }

    /**
     * The permissions not granted yet; the storage permission counts only with messaging, the
     * location ones only with location.
     */
    public static String[] getMissingPermissions(Context context, String[] permissions, boolean messaging,
                                                 boolean location) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if ((messaging || !permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    && (location || !Arrays.asList(LOCATION_PERMISSIONS).contains(permission))
                    && !hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public static String[] filterPermissions(Activity activity, String[] permissions) {
        return getMissingPermissions(activity, permissions, true, true);
    }

    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String describeResults(int[] grantResults) {
        return Arrays.toString(grantResults);
    }
}
