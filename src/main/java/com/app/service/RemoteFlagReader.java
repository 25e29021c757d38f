package com.app.service;

import android.os.RemoteException;

import com.app.aidl.ServiceInterface;

public class RemoteFlagReader {
    ServiceInterface service = null;

    public RemoteFlagReader(ServiceInterface iface) {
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
