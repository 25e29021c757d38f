package com.app.proxy;

import com.app.aidl.ServiceInterface2;

/**
 * Keeps the given service handle privately; no null check is made.
 */
public class ConnectionHolder {
    private ServiceInterface2 service = null;

    public ConnectionHolder(ServiceInterface2 iface) {
        service = iface;
    }
}
