/*
 * Holds the integer feature keys with their valid ranges, defaults and printable names, and clamps
 * incoming values for each key. The key constants 0 to 6 also serve as indexes into FEATURE_KEYS,
 * so getName and the bounds check in getValidValue only stay correct while that array keeps the
 * same order as the constants; NUM_FEATURE_KEYS equals its length of 7.
 */
package com.milalia.eptt.core.common;

@SuppressWarnings("unused")
public final class FeatureKeyInt {

    public static final int FK_DEFAULT_VIEW                      = 0;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD        = 1;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD        = 2;
    public static final int FK_CALL_PRIORITY                     = 3;
    public static final int FK_MESSAGE_PURGE_TIME                = 4;
    public static final int FK_CLIENT_DEBUG_FILTER               = 5;
    public static final int FK_CLIENT_SIDE_RECORDING             = 6;

    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MIN     = 30;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MAX     = 255;
    /**
     * The sample-period default is the maximum, 255, so getValidValue's fallback to MAX gives the
     * same result as falling back to this default.
     */
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT = FK_LOC_TRACKING_SAMPLE_PERIOD_MAX;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MIN     = 5;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MAX     = 12;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT = 10;
    public static final int FK_MESSAGE_PURGE_TIME_DEFAULT         = 0;
    public static final int FK_CLIENT_SIDE_RECORDING_DEFAULT      = 0;
    /**
     * 0x1F has the low five bits set and 0x3F the low six; FK_CLIENT_DEBUG_FILTER_VAL below picks
     * the six-bit mask.
     */
    public static final int FK_CLIENT_DEBUG_FILTER_DEFAULT        = 0x0000001F;
    public static final int FK_CLIENT_DEBUG_FILTER_DEV            = 0x0000003F;

    /**
     * getValidValue returns this only for a key that matches no branch, which can only be a
     * negative key, because keys of 7 and above return early.
     */
    public static final int FK_INVALID_VALUE = -1;
    public static final int NUM_FEATURE_KEYS = 7;
    public static final int FK_CLIENT_DEBUG_FILTER_VAL = FK_CLIENT_DEBUG_FILTER_DEV;

    public static final int FK_DEFAULT_VIEW_CONTACTS = 0;
    public static final int FK_DEFAULT_VIEW_GROUPS   = 1;
    public static final int FK_DEFAULT_VIEW_MESSAGES = 2;
    public static final int FK_DEFAULT_VIEW_MAPS     = 3;
    public static final int FK_DEFAULT_VIEW_RECENT   = 4;
    /**
     * Exclusive upper bound for view values, so 0 to 4 are valid and 5 is not.
     */
    public static final int FK_DEFAULT_VIEW_SIZE     = 5;

    public static final String[] FEATURE_KEYS = new String[] {
            "FK_DEFAULT_VIEW",
            "FK_LOC_TRACKING_SAMPLE_PERIOD",
            "FK_LOC_TRACKING_REPORT_PERIOD",
            "FK_CALL_PRIORITY",
            "FK_MESSAGE_PURGE_TIME",
            "FK_CLIENT_DEBUG_FILTER",
            "FK_CLIENT_SIDE_RECORDING",
        };

    /**
     * Every known key keeps an in-range value and otherwise gets a fixed fallback, for example key
     * 0 with 5 gives 0, key 2 with 20 gives 10, and key 3 with 7 gives 1.
     */
    public static final int getValidValue(int key, int value) {
        // Unknown keys pass the value through unchanged
        if (key >= FEATURE_KEYS.length) {
            return value;
        }
        if (key == FK_DEFAULT_VIEW) {
            return (((value >= FK_DEFAULT_VIEW_CONTACTS) && (value < FK_DEFAULT_VIEW_SIZE)) ?
                         value : FK_DEFAULT_VIEW_CONTACTS);
        }
        if (key == FK_LOC_TRACKING_SAMPLE_PERIOD) {
            // The range 30 to 255 is inclusive at both ends, so a period of 10 becomes 255.
            return (((value >= FK_LOC_TRACKING_SAMPLE_PERIOD_MIN) &&
                (value <= FK_LOC_TRACKING_SAMPLE_PERIOD_MAX)) ? value :
                    FK_LOC_TRACKING_SAMPLE_PERIOD_MAX);
        }
        if (key == FK_LOC_TRACKING_REPORT_PERIOD) {
            return (((value >= FK_LOC_TRACKING_REPORT_PERIOD_MIN) &&
                     (value <= FK_LOC_TRACKING_REPORT_PERIOD_MAX)) ? value :
                         FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT);
        }
        if (key == FK_CALL_PRIORITY) {
            // The call priority range is 0 to 3 inclusive; the fallback 1 has no named constant.
            return (((value >= 0) && (value <= 3)) ? value :
                         1);
        }
        if (key == FK_MESSAGE_PURGE_TIME) {
            // The purge time has only a lower bound, so any value of 0 or more is kept and a
            // negative one becomes 0.
            return ((value >= FK_MESSAGE_PURGE_TIME_DEFAULT) ? value :
                         FK_MESSAGE_PURGE_TIME_DEFAULT);
        }
        if (key == FK_CLIENT_DEBUG_FILTER) {
            // Any bit pattern is accepted for the debug filter, including 0 and negative values.
            return value;
        }
        if (key == FK_CLIENT_SIDE_RECORDING) {
            // Taken together, a negative value becomes 0 and any other value is returned
            // unchanged, so -3 gives 0 and 4 gives 4.
            return ((value < FK_CLIENT_SIDE_RECORDING_DEFAULT) ? FK_CLIENT_SIDE_RECORDING_DEFAULT :
                            (value >= FK_CLIENT_SIDE_RECORDING_DEFAULT ? value : FK_CLIENT_SIDE_RECORDING_DEFAULT));
        }
        return FK_INVALID_VALUE;
    }

    public static final String getName(int key) {
        // Keys 0 to 6 map to their names and keys of 7 and above give "FK_INT_UNKNOWN".
        return (key < FEATURE_KEYS.length) ? FEATURE_KEYS[key] : "FK_INT_UNKNOWN";
    }
}
