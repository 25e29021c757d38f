/*
 * Stores the given service interface in a private field; nothing else.
 */
package com.app.proxy;

import com.app.aidl.ServiceInterface;

public class ConnectionHolder {
    private ServiceInterface service = null;

    public ConnectionHolder(ServiceInterface iface) {
        service = iface;
    }
}
