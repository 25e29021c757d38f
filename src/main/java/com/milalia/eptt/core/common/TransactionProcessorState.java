package com.milalia.eptt.core.common;

/**
 * States of the webservice transaction processor.
 */
public final class TransactionProcessorState {
    public static final int IDLE       = 0;
    public static final int PROCESSING = 1;
    public static final int PAUSED     = 2;
    /* Paused while a transaction is still in flight */
    public static final int PAUSING    = 3;
    public static final int BACKOFF    = 4;

    public static final String getName(int state) {
        switch (state) {
            case IDLE: return "IDLE";
            case PROCESSING: return "PROCESSING";
            case PAUSED: return "PAUSED";
            case PAUSING: return "PAUSING";
            case BACKOFF: return "BACKOFF";
            default: return "Unknown";
        }
    }
}
