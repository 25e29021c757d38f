package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.LocationInfo;

import java.util.Vector;

/**
 * Takes the samples LocationSampler collected over one report period.
 */
public interface LocationReporter {
    void report(Vector<LocationInfo> locations);
}
