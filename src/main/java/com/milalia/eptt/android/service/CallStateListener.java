package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

/**
 * Events of one call, as CallObserver passes them on; empty so a subclass overrides what it needs.
 */
public class CallStateListener {
    public void onCallStateChange(int state) { }
    public void onCallUpdate() { }
    public void onCallEnded(int reason) { }
    public void onFloorDeny() { }
    public void onFloorGrant(int reason) { }
    public void onFloorIdle() { }
    public void onFloorRevoke() { }
    public void onFloorTaken(Participant participant, boolean taken) { }
    public void onFloorRequestLocation(int status, LocationInfo info) { }
    public void onEmergencyCall() { }
    public void onEmergencyEscalate() { }
    public void onEmergencyCancel() { }
}
