package com.csm.client;

import android.os.RemoteException;

import com.app.aidl.ServiceInterface;

/**
 * Stand-in for the vendor's CSM client SDK (see README): a bound channel service
 * (com.app.aidl.ServiceInterface) under the SDK's names.
 */
public class CsmConnection {
    private final ServiceInterface service;
    boolean listening = false;

    CsmConnection(ServiceInterface service) {
        this.service = service;
    }

    public boolean isConnected() throws RemoteException {
        return service.isConnected();
    }

    public boolean isOn() throws RemoteException {
        return service.isActive();
    }

    public int getChannel() throws RemoteException {
        return service.getState();
    }

    public boolean registerListener(CsmEventListener listener) throws RemoteException {
        listening = service.addListener(CsmEventListener.class.getName(), listener);
        return listening;
    }
}
