/*
 * Checks VersionUtils.compareVersions: segments compare as numbers (10 beats 9), equal strings
 * give 0, fewer segments order first despite higher numbers ("1.9" before "1.0.0"), and null
 * orders before any version.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void segmentsCompareAsNumbersAndCountsOrderDifferentShapes() {
        assertEquals(1, VersionUtils.compareVersions("2.7.10", "2.7.9"));
        assertEquals(-1, VersionUtils.compareVersions("2.7.1", "2.8.0"));
        assertEquals(0, VersionUtils.compareVersions("2.7.1", "2.7.1"));
        assertEquals(-1, VersionUtils.compareVersions("1.9", "1.0.0"));
        assertEquals(-1, VersionUtils.compareVersions(null, "1.0"));
        assertEquals(1, VersionUtils.compareVersions("1.0", null));
    }
}
