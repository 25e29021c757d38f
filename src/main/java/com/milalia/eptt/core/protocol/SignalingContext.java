package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * A holder with public fields, all starting at zero or null.
 */
public class SignalingContext {

    public int retries = 0;
    public int timeout = 0;
    public int flags = 0;
    public LocationInfo locationInfo = null;
}
