/*
 * Loads and saves split-screen and orientation preferences from the activity's default
 * SharedPreferences, and sets the activity's requested orientation from them. The instance keeps
 * the split settings and the orientation mask in public fields, which `applyScreenConfig` fills
 * and `storeScreenConfig` partly writes back. The static helpers read the orientation mask
 * straight from preferences each time. `isSplitAllowed` checks the current orientation against
 * that mask and also applies the default orientation as a side effect.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

public class ScreenConfig {

    private static final String TAG = "SSH";

    public boolean lockSplit = true;
    /**
     * Filled from preferences with defaults 0.3 and 0.7; only these two values are persisted by
     * `storeScreenConfig`.
     */
    public float leftViewWeight;
    public float rightViewWeight;
    // Bit mask: 1 = portrait, 2 = landscape
    public int allowedScreenOrientations = 1;

    /**
     * Used only as the Context for reading and writing the default preferences.
     */
    private android.app.Activity activity;

    public ScreenConfig(android.app.Activity activity) {
        this.activity = activity;
        // Fields hold their loaded values as soon as construction ends, so callers need not call
        // `applyScreenConfig` first.
        applyScreenConfig();
    }

    public void applyScreenConfig() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (prefs != null) {
                lockSplit = prefs.getBoolean("screen.lockSplit", true);
                leftViewWeight = prefs.getFloat("screen.leftViewWeight", 0.3F);
                rightViewWeight = prefs.getFloat("screen.rightViewWeight", 0.7F);
            }
            // Any exception here is caught below and only logged, so each field keeps its value
            // from before this call.
            allowedScreenOrientations = loadAllowedScreenOrientations(activity);
        } catch (Exception ex) {
            Debugger.w(TAG, "Fail applyScreenConfig: " + ex);
        }
        Debugger.i(TAG, "applyScreenConfig: " + lockSplit
                + ", " + leftViewWeight + ", " + rightViewWeight + ", 0x" + Integer.toHexString(allowedScreenOrientations));
    }

    public void storeScreenConfig() {
        // Writes only the two weights; `lockSplit` and the orientation mask are never stored by
        // this class.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        prefs.putFloat("screen.leftViewWeight", leftViewWeight);
        prefs.putFloat("screen.rightViewWeight", rightViewWeight);
        prefs.commit();

        Debugger.i(TAG, "storeScreenConfig: " + leftViewWeight + ", " + rightViewWeight);
    }

    public static final boolean isSplitAllowed(Activity activity) {
        // Configuration.orientation is 2 for ORIENTATION_LANDSCAPE and 1 for ORIENTATION_PORTRAIT.
        int orientation = activity.getResources().getConfiguration().orientation;
        int allowedScreenOrientations = getAllowedScreenOrientations(activity);

        Debugger.i(TAG, "setRequestedOrientation: " + orientation + ", 0x" + Integer.toHexString(allowedScreenOrientations));

        boolean allowed = (orientation == 2) ? (allowedScreenOrientations & 2) == 0 : (allowedScreenOrientations & 1) == 0;
        // Every call also requests an orientation on the activity, not just computes a result.
        setDefaultOrientation(activity);

        return allowed;
    }

    private static final void setDefaultOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;

        boolean portraitOnly = DeviceChecks.isPortraitOnlyDevice();
        // Starting value: PORTRAIT on a portrait-only device, USER_PORTRAIT otherwise; the
        // portrait-only branch below keeps it unchanged.
        int requestedOrientation = (!portraitOnly) ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        int allowedScreenOrientations = getAllowedScreenOrientations(activity);
        // A landscape-only device wins over the stored mask; the mask is consulted only when
        // neither device check matches.
        if (DeviceChecks.isLandscapeOnlyDevice()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (DeviceChecks.isPortraitOnlyDevice()) {
            // NOP
        } else if ((allowedScreenOrientations & 1) > 0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // USER_PORTRAIT lets the sensor pick between normal and reverse portrait; a
            // fixed-portrait device keeps plain PORTRAIT.
            if (!DeviceChecks.isFixedPortraitDevice()) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
            }
        } else if ((allowedScreenOrientations & 2) > 0) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        }

        Debugger.i(TAG, "setDefaultOrientation: " + orientation + " -> " + requestedOrientation + ", 0x" + Integer.toHexString(allowedScreenOrientations));
        activity.setRequestedOrientation(requestedOrientation);
    }

    private static final int getAllowedScreenOrientations(Activity activity) {
        // Falls back to portrait (1) when reading preferences throws.
        int allowedScreenOrientations = 1;
        try {
            allowedScreenOrientations = loadAllowedScreenOrientations(activity);
        } catch (Exception ex) {
            Debugger.w(TAG, "Fail getAllowedScreenOrientations: " + ex);
        }
        return allowedScreenOrientations;
    }

    private static final int loadAllowedScreenOrientations(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int allowedScreenOrientations = prefs.getInt("screen.allowedScreenOrientations", 1);
        // Only a single bit is accepted; for example a stored 3 (both) or 0 becomes 1, so exactly
        // one branch of `setDefaultOrientation`'s mask checks applies.
        if (allowedScreenOrientations != 1 && allowedScreenOrientations != 2) {
            allowedScreenOrientations = 1; // force
            Debugger.w(TAG, "loadAllowedScreenOrientations: force PORTRAIT");
        }

        return allowedScreenOrientations;
    }

}
