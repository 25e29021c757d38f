/*
 * Numbers the feature keys and maps each number to its name through FEATURE_KEYS, where a key's
 * value is its index.
 */
package com.milalia.eptt.core.common;

public final class FeatureKey {

    
    public static final int FK_REPORT_LOCATION      = 0;
    public static final int FK_SHOW_MAP             = 1;
    public static final int FK_ALLOW_USER_DEACTIVATE = 2;
    public static final int FK_ALLOW_LM_CONTACTS    = 3;
    public static final int FK_ALLOW_LM_GROUPS      = 4;
    public static final int FK_ENABLE_PM_STATS      = 5;
    public static final int FK_ENABLE_ACT           = 6;
    public static final int FK_MESSAGING            = 7;
    /**
     * 8 has no constant, and FEATURE_KEYS keeps an "OBSOLETE" entry at that index so later names
     * stay aligned with their values; 20 is handled the same way.
     */
    public static final int FK_ALLOW_LOCATION_DISABLE = 9;
    public static final int FK_FORCE_DUTY_MODE      = 10;
    public static final int FK_SHOW_CONTACTS        = 11;
    public static final int FK_SHOW_GROUPS          = 12;
    public static final int FK_SHOW_RECENT          = 13;
    public static final int FK_SHOW_SETTINGS        = 14;
    public static final int FK_SENT_MESSAGE_STATUS  = 15;
    public static final int FK_ALLOW_VOICE_RECORD   = 16;
    public static final int FK_ALLOW_REFRESH        = 17;
    public static final int FK_ALLOW_DND            = 18;
    public static final int FK_LOC_TRACKING_ENABLED = 19;
    public static final int FK_SEND_DEBUG_LOG       = 21;

    /**
     * Equal to the length of FEATURE_KEYS: 22 entries covering values 0 to 21.
     */
    public static final int NUM_FEATURE_KEYS        = 22;

    /**
     * Order matters: the entry at index i must name the constant with value i, so inserting or
     * removing an entry shifts every later name.
     */
    public static final String[] FEATURE_KEYS = {
        "FK_REPORT_LOCATION",
        "FK_SHOW_MAP",
        "FK_ALLOW_USER_DEACTIVATE",
        "FK_ALLOW_LM_CONTACTS",
        "FK_ALLOW_LM_GROUPS",
        "FK_ENABLE_PM_STATS",
        "FK_ENABLE_ACT",
        "FK_MESSAGING",
        "OBSOLETE",
        "FK_ALLOW_LOCATION_DISABLE",
        "FK_FORCE_DUTY_MODE",
        "FK_SHOW_CONTACTS",
        "FK_SHOW_GROUPS",
        "FK_SHOW_RECENT",
        "FK_SHOW_SETTINGS",
        "FK_SENT_MESSAGE_STATUS",
        "FK_ALLOW_VOICE_RECORD",
        "FK_ALLOW_REFRESH",
        "FK_ALLOW_DND",
        "FK_LOC_TRACKING_ENABLED",
        "OBSOLETE",
        "FK_SEND_DEBUG_LOG",
    };
    
    public static final String getName(int key) {
        // Only values of 22 or more are caught, e.g. getName(22) gives "FK_UNKNOWN" while
        // getName(8) gives "OBSOLETE"; a negative key indexes the array directly and throws
        // ArrayIndexOutOfBoundsException.
        return (key < FEATURE_KEYS.length) ? FEATURE_KEYS[key] : "FK_UNKNOWN";
    }
}
