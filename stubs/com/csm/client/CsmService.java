package com.csm.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.app.aidl.EventListener;
import com.app.aidl.ServiceInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's channel service behind com.app.aidl.ServiceInterface (see README). It
 * keeps the channel knob's position and tells the registered listeners when it turns; the phone's
 * knob is what calls setChannel.
 */
public class CsmService extends Service {
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean enabled = true;
    private boolean autoMode = false;
    private int channel = 1;

    private final ServiceInterface.ServiceInterfaceStub binder = new ServiceInterface.ServiceInterfaceStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerListener(IBinder intf, String ptype) {
            addListener(ptype, EventListener.EventListenerStub.asInterface(intf));
        }

        @Override
        public boolean addListener(String ptype, EventListener list) {
            return list != null && listeners.add(list);
        }

        @Override
        public boolean isActive() {
            return enabled && channel > 0;
        }

        @Override
        public boolean isBusy() {
            return autoMode;
        }

        @Override
        public boolean isReady() {
            return enabled && !listeners.isEmpty();
        }

        @Override
        public boolean isConnected() {
            return enabled;
        }

        @Override
        public boolean setEnabled(boolean on) throws RemoteException {
            enabled = on;
            for (EventListener l : listeners) {
                if (on) {
                    l.onStart();
                } else {
                    l.onStop();
                }
            }
            return true;
        }

        @Override
        public boolean setAutoMode(boolean on) {
            autoMode = on;
            return true;
        }

        @Override
        public int getState() {
            return channel;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The knob turned: 0 is off, any other value a channel. */
    public void setChannel(int position) throws RemoteException {
        boolean wasOn = channel > 0;
        channel = position;
        for (EventListener l : listeners) {
            if (wasOn != position > 0) {
                if (position > 0) {
                    l.onResume();
                } else {
                    l.onPause();
                }
            }
            l.onLevelChanged(position);
        }
    }
}
