/*
 * Adapts a SavoxPTT to ConnectionMonitor: it always reports connected, and hands its listener to
 * the PTT so the device's channel buttons drive it.
 */
package com.milalia.eptt.android.common.savox;

import com.milalia.eptt.android.common.ConnectionMonitor;

public class SavoxChannelKeySource implements ConnectionMonitor {
    private final SavoxPTT ptt;

    public SavoxChannelKeySource(SavoxPTT ptt) {
        this.ptt = ptt;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void setListener(ConnectionListener listener) {
        ptt.registerChannelKeyListener(listener);
    }
}
