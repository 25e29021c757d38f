package com.milalia.eptt.core.common;

/**
 * Emergency state of a call; the ordinal goes on the wire.
 */
public enum EmergencyState {
	NO_EMERGENCY,
	EMERGENCY
}
