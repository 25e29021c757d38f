package com.milalia.eptt.core.common;

/**
 * Service flags sent to the server: do not disturb, silent, location and duty mode.
 */
public class ServiceStates {
	public int dnd;
	public int silent;
	public int location;
	public int dutyMode;
}
