package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.milalia.eptt.core.common.ServiceStates;

/**
 * Persists service states in shared preferences.
 */
public class ServiceStatesStore {

    /**
     * Load ServiceStates for the given cloweId.
     * @param appContext context to get preferences from
     * @param cloweId id used to determine saved key
     * @param defaultStates ServiceStates object holding defaults
     * @return the updated ServiceStates object.
     */
    public static ServiceStates loadStates(Context appContext, String cloweId, ServiceStates defaultStates) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = appContext.getSharedPreferences("eschat-prefs", 0);
        // Bit layout: bit 0 dnd, bit 1 silent, bit 2 location, bit 3 dutyMode. A missing key reads
        // as 0, which clears all four flags. Example: a stored 10 (binary 1010) gives dnd 0,
        // silent 1, location 0, dutyMode 1.
        int states = prefs.getInt(prefKey(cloweId), 0);
        // defaultStates is changed in place and returned. Its earlier flag values are overwritten,
        // not used as fallbacks.
        defaultStates.dnd = states & 1;
        defaultStates.silent = (states & 2) >> 1;
        defaultStates.location = (states & 4) >> 2;
        defaultStates.dutyMode = (states & 8) >> 3;
        return defaultStates;
    }

    /**
     * Load DND flag from preferences for the given cloweId.
     * @param appContext context to get preferences from
     * @param cloweId id used to determine saved key
     * @return the dnd flag, 0 if off or 1 if on.
     */
    public static int loadDndFlag(Context appContext, String cloweId) {
        SharedPreferences prefs = appContext.getSharedPreferences("eschat-prefs", 0);
        int states = prefs.getInt(prefKey(cloweId), 0);
        return states & 1;
    }

    /**
     * Save ServiceStates for the given cloweId.
     * @param appContext context to get preferences from
     * @param cloweId id used to determine saved key
     * @param states ServiceStates object to save
     * @return true if saved, false if not.
     */
    public static boolean saveStates(Context appContext, String cloweId, ServiceStates states) {
        SharedPreferences prefs = appContext.getSharedPreferences("eschat-prefs", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        int iStates = 0;
        if (states != null) {
            // Only the low bit of each flag is kept, so a flag of 2 is saved as 0. A null states
            // saves 0.
            iStates = ((states.dnd & 1) | ((states.silent & 1) << 1) |
                    ((states.location & 1) << 2) | ((states.dutyMode & 1) << 3));
        }
        prefsEditor.putInt(prefKey(cloweId), iStates);
        // commit writes synchronously and returns whether the write succeeded.
        return prefsEditor.commit();
    }

    /**
     * Apply dnd flag to existing ServiceStates and save them for the given cloweId.
     * @param appContext context to get preferences from
     * @param cloweId id used to determine saved key
     * @param dnd dnd flag
     * @return true if successfully saved, false if not.
     */
    public static boolean saveDnd(Context appContext, String cloweId, int dnd) {
        ServiceStates existing = new ServiceStates();
        // Loading first keeps silent, location and dutyMode as stored; only dnd is replaced.
        loadStates(appContext, cloweId, existing);
        existing.dnd = dnd;
        return saveStates(appContext, cloweId, existing);
    }

    private static String prefKey(String cloweId) {
        // One key per cloweId. A null cloweId gives the key "serviceStates.null".
        return "serviceStates." + cloweId;
    }

    // Moves the legacy dnd, locationMode and dutyMode preferences into the given states
    public static ServiceStates loadAndMigrate(Context appContext, ServiceStates defaultStates) {
        SharedPreferences prefs = appContext.getSharedPreferences("eschat-prefs", 0);

        // Each legacy key wins when present; otherwise the low bit of the passed-in value is kept.
        // The legacy dnd was a boolean, the other two ints, and those ints are not masked.
        defaultStates.dnd = prefs.getBoolean("dnd", (defaultStates.dnd & 1) > 0) ? 1 : 0;
        defaultStates.location = prefs.getInt("locationMode", (defaultStates.location & 1) > 0 ? 1 : 0);
        defaultStates.dutyMode = prefs.getInt("dutyMode", (defaultStates.dutyMode & 1) > 0 ? 1 : 0);

        // The legacy keys are removed after reading, so the migration applies once. The result is
        // not saved under the per-cloweId key here.
        prefs.edit()
                .remove("dnd")
                .remove("dutyMode")
                .remove("locationMode")
                .commit();

        return defaultStates;
    }
}
