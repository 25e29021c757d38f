package com.milalia.eptt.android.service;

/**
 * Collection of utilities for handling version comparisons
 */
public class VersionUtils {

    /**
     * Turns "1.2.10" into {1, 2, 10}. Returns null for null input, and throws
     * NumberFormatException for a non-numeric segment such as "1.a".
     */
    public static final int[] parseVersion(String version) {
        String[] segmentStrings = version != null ? version.split("\\.") : null;
        int[] segments = null;
        if (segmentStrings != null) {
            segments = new int[segmentStrings.length];
            for (int index = 0; index < segmentStrings.length; ++index) {
                segments[index] = Integer.parseInt(segmentStrings[index]);
            }
        }
        return segments;
    }

    /**
     * Inputs with different segment counts are ordered by count alone, so "1.9" against "1.0.0"
     * gives 2 - 3 = -1. A null sorts first, and two nulls give -1.
     */
    public static final int compareVersions(String v1, String v2) {
        int[] v1s = parseVersion(v1);
        int[] v2s = parseVersion(v2);

        if (v1s == null || v2s == null || v1s.length != v2s.length) {
            return (v1s == null || v2s == null) ? (v1s == null ? -1 : 1) : (v1s.length - v2s.length); // a missing version sorts first, otherwise compare segment counts
        }

        // same length and format, so properly compare next
        for (int index = 0; index < v1s.length; ++index) {
            // Segments compare as numbers, so "1.10" against "1.9" gives 1. The result is then
            // reduced to -1, 0 or 1.
            int result = v1s[index] - v2s[index];
            if (result > 0) {
                return 1;       // version 1 is newer than 2
            } else if (result < 0) {
                return -1;      // version 1 is older than 2
            }
        }

        return 0;   // same version
    }

    /**
     * For example, ("1.2", 5) gives "1.2.5".
     */
    public static final String appendVersionSegment(String version, int segment) {
        return version + "." + segment;
    }
}
