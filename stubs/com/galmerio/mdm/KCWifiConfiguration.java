package com.galmerio.mdm;

/**
 * Stand-in for the policy library's Wi-Fi network configuration (see README); it is only passed
 * through to the policy service.
 */
public class KCWifiConfiguration {
}
