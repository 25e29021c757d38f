package com.milalia.eptt.core.internal;

/**
 * Platform handler of the session's service state, handed to Session.setStateHandler.
 */
public interface StateHandler {
}
