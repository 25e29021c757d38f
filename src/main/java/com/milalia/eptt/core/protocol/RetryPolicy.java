/*
 * SignalingContext subclass holding retry count, limit, window and delay integers, all zeroed by
 * the constructor.
 */
package com.milalia.eptt.core.protocol;

public class RetryPolicy extends SignalingContext {

    public int count;
    public int limit;
    public int window;
    public int delay;

    public RetryPolicy() {
        count = 0;
        limit = 0;
        window = 0;
        delay = 0;
    }

}
