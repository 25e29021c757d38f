package com.milalia.eptt.core.internal;

/**
 * Listener of the list processor's status; ListProc keeps it for its owner.
 */
public interface StatusListener {
}
