package com.milalia.eptt.core.dataplane;

/**
 * Talker statistics of one floor, sent in the SOD information element of floor grant acks and
 * floor releases.
 */
public class FloorStats {
    public int networkType;
    public int packetCount;
    public int resendCount;
    /* Floor request to grant, in ms */
    public int delay;
    public int signalStrength;
}
