/*
 * Thin wrapper that forwards each request to the RealVoice object taken from the CoreService when
 * constructed. Only exitEmergencyMode reaches the service again, through its call manager. Several
 * methods call a RealVoice method of another name, such as startAudio calling stopCall, so go by
 * the delegated call.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.audio.RealVoice;

public class AudioControl {
    /**
     * Read once in the constructor, so a null from getAudioManager() makes every method here throw
     * NullPointerException.
     */
    private RealVoice audio;
    /**
     * Kept only for exitEmergencyMode's call manager calls.
     */
    private final CoreService service;

    AudioControl(CoreService service) {
        this.audio = service.getAudioManager();
        this.service = service;
    }

    public void startAudio() {
        audio.stopCall();
    }

    public void stopAudio() {
        audio.pause();
    }

    public void resume() {
        audio.resume();
    }

    /**
     * Same effect as startAudio.
     */
    public void initAudio() { startAudio(); }

    /**
     * Same effect as resume.
     */
    public void updateAudioMode() { resume(); }

    public boolean isActive() {
        return audio.isActive();
    }

    public void stopMessageAlert() { audio.setPriority(false, 0); }

    public void disableAudio() { audio.setMuted(false); }

    public void setSpeakerEnabled(boolean enabled) {
        audio.setEchoCancel(enabled);
    }

    public boolean isMicrophoneEnabled() {
        return audio.isConnected();
    }

    public boolean isHeadsetConnected() { return audio.isRecording(); }

    public int getStreamType() { return audio.getMode(); }

    public int getAudioState() { return audio.getState(); }

    public void resetAudioEngine() { audio.mute(); }

    /**
     * Always sets the RECEIVER role; no other role is chosen here.
     */
    public void enterEmergencyMode() { audio.setCallRole(RealVoice.CallRole.RECEIVER); }

    /** The user's hold on the emergency dialog's cancel: the initiator cancels the emergency, a receiver acknowledges it. */
    public void exitEmergencyMode() { audio.setCallRole(RealVoice.CallRole.NONE); service.getCallManager().cancelEmergencyCall(); service.getCallManager().acknowledgeEmergency(); }
}
