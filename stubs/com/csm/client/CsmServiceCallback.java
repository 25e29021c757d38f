package com.csm.client;

/**
 * Stand-in for the vendor's CSM client SDK (see README): told whether binding to the vendor's
 * channel service succeeded.
 */
public interface CsmServiceCallback {
    void onServiceConnectionResult(boolean result);
}
