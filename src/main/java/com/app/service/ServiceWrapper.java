package com.app.service;

import com.app.aidl.ServiceInterface2;

/**
 * Keeps the given service handle as is; a null handle stays null.
 */
public class ServiceWrapper {
    ServiceInterface2 service = null;

    public ServiceWrapper(ServiceInterface2 iface) {
        service = iface;
    }
}
