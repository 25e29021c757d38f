package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.NamedLocationInfo;

/**
 * Listener for location responses.
 * <p>
 * This is a simple, convenience adapter class: override only the methods that are relevant.
 */

public class LocationResultListener {

    /**
     * Does nothing by default. info may be null, because the dispatcher passes the array on
     * unchecked.
     */
    public void onLocationResults(NamedLocationInfo[] info) { }

    /**
     * @param code   the error code
     * @param reason
     */
    public void onError(int code, String reason) { }
}
