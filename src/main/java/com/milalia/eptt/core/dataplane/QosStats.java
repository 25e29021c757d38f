package com.milalia.eptt.core.dataplane;

/**
 * Listener statistics of one floor, sent in the SOD information element of floor taken pings and
 * floor idle acks.
 */
public class QosStats {
    public int networkType;
    public int voicePackets;
    public int droppedBlobs;
    /* 1 when the delays below were measured */
    public int delayReported;
    /* In ms */
    public int avgVoiceDelay;
    public int maxVoiceDelay;
    public int signalStrength;
}
