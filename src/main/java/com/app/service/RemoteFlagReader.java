package com.app.service;

import android.os.RemoteException;

import com.app.aidl.ServiceInterface2;

public class RemoteFlagReader {
    ServiceInterface2 service = null;

    public RemoteFlagReader(ServiceInterface2 iface) {
        service = iface;
    }

    // Asks the remote service; a failed call counts as false
    public boolean isEnabledRemotely() {
        boolean enabled = false;
        try {
            // Only RemoteException is caught, so a null service still throws NullPointerException.
            enabled = service.isConnected();
        }
        catch (RemoteException ex) {}
        return enabled;
    }
}
