/*
 * Holds the service interface passed to its constructor, nothing more.
 */
package com.app.service;

import com.app.aidl.ServiceInterface;

public class ServiceWrapper {
    ServiceInterface service = null;

    public ServiceWrapper(ServiceInterface iface) {
        service = iface;
    }
}
