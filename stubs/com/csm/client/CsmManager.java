package com.csm.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.app.aidl.ServiceInterface;

/**
 * Stand-in for the vendor's CSM client SDK (see README): binds the channel service (here the
 * stand-in CsmService) and hands out the connection. It counts as connected once a listener is
 * registered through that connection.
 */
public class CsmManager {
    private CsmConnection connection;

    public static CsmManager create(Context context, final CsmServiceCallback callback) {
        final CsmManager manager = new CsmManager();
        context.bindService(new Intent(context, CsmService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceInterface service = ServiceInterface.ServiceInterfaceStub.asInterface(binder);
                manager.connection = (service != null) ? new CsmConnection(service) : null;
                callback.onServiceConnectionResult(service != null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                manager.connection = null;
                callback.onServiceConnectionResult(false);
            }
        }, Context.BIND_AUTO_CREATE);
        return manager;
    }

    public boolean isConnected() {
        return connection != null && connection.listening;
    }

    public CsmConnection getConnection(Context context) {
        return connection;
    }
}
