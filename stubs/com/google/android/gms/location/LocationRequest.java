/* Stand-in for the Play-services LocationRequest: the interval, fastest interval and priority. */
package com.google.android.gms.location;

public class LocationRequest {
    long interval;
    long fastestInterval;
    int priority;

    /** create */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** interval in ms */
    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** fastest interval in ms */
    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    /** priority */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
