package com.csm.client;

import com.app.aidl.EventListener;

/**
 * Stand-in for the vendor's CSM client SDK (see README): the channel service's event listener
 * (com.app.aidl.EventListener) under the SDK's names. Subclasses override what they need.
 */
public abstract class CsmEventListener extends EventListener.EventListenerStub {
    public void onConnected() {}

    public void onDisconnected() {}

    public void onStatus(int status) {}

    public void onChannelOn() {}

    public void onChannelOff() {}

    @Override
    public void onStart() {
        onConnected();
    }

    @Override
    public void onStop() {
        onDisconnected();
    }

    @Override
    public void onLevelChanged(int level) {
        onStatus(level);
    }

    @Override
    public void onResume() {
        onChannelOn();
    }

    @Override
    public void onPause() {
        onChannelOff();
    }
}
