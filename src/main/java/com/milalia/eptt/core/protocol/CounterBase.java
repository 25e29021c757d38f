/*
 * SignalingContext subclass carrying one public integer value, starting at zero.
 */
package com.milalia.eptt.core.protocol;

public class CounterBase extends SignalingContext {

    public int value;

    public CounterBase() {
        value = 0;
    }

}
