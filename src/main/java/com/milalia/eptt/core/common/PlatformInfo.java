package com.milalia.eptt.core.common;

/**
 * The device and software the client runs on, as sent at registration.
 */
public class PlatformInfo {
	public int platformId;
	public int softwareVersion;
	public String make;
	public String model;
	public String os;
	public String osVer;
	public String brand;
	/* OAuth client id */
	public String clientId;
	/* The OS, not the engine, drives location sampling */
	public boolean locationOsDriven;
}
