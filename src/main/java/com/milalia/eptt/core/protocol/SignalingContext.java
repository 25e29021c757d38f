/*
 * Holds a timestamp, network type, signal strength and location as public fields, with no logic.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.LocationInfo;

public class SignalingContext {

    /* Seconds since the epoch */
    public int timestamp = 0;
    public int networkType = 0;
    public int signalStrength = 0;
    public LocationInfo locationInfo = null;
}
