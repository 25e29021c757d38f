/*
 * Defines one call's contract: its state, identity, direction and type, hold and mute controls,
 * participants and group, and ending it. A CallListener set on the call receives state, location,
 * participant, ringing, error, hold, mute, answer, reconnect, disconnect and end events.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

public interface Call {

	public interface CallListener {		
		void onCallState(int state);
		/**
		 * Unlike the other events, location updates carry the call id.
		 */
		void onLocationUpdate(int callId, LocationInfo locationInfo);
		void onParticipantChanged(Participant participant, boolean added);
		void onRinging();
		void onCallError(int reason);
		void onHoldChanged();
		void onCallEnded(int reason);
		void onMuteChanged();
		void onAnswered();
		void onReconnecting();
		void onDisconnected();
	}
	
	public int getState();
	public void setState(int state);
	public void setListener(CallListener listener);
	
	public int getDuration();
	public int getCallId();
	public boolean isHeld();	
	public boolean isIncoming();
	public boolean isConnected();
	
	public void hold();
	public void unhold();
	
	public void mute();
	public void unmute();
	
	public int getCallType();
	public String getNumber();
	public boolean isEmergency();
	public boolean isConference();	
	public Participant[] getParticipants();
	public Participant getParticipant();
	public boolean isRinging();
	public GroupList.Entry getGroup();

	public boolean isActive();
	public boolean isAnswered();
	
	public void end();
	
}
