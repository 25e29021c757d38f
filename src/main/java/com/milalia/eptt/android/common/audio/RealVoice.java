/*
 * Declares the call-audio engine that AudioFactory.create returns, and extends the Voice interface
 * used for recorded-call playback. Callers configure it, run a call through startCall, pause,
 * resume, stopCall and finish, queue prompt clips by resource name, and set volume, gain, channel,
 * codec and priority. State and messages come back through VoiceStateListener and
 * VoiceEventListener.
 */
package com.milalia.eptt.android.common.audio;

import android.content.ComponentName;

import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;

public interface RealVoice extends RecordedCallPlayerInterface.Voice {

    public enum ToneType {
        END_OF_THE_WORLD,
        CALL_START,
        FLOOR_DENY,
        FLOOR_TAKEN,
        FLOOR_REVOKE,
        FLOOR_IDLE,
        FLOOR_GRANT,
        CALL_LOST,
        CUSTOM_TONE, BUSY_BONK, LANGUAGE_SELECT, LOW_BATTERY
    }

    public enum CallRole {
        NONE, INITIATOR, RECEIVER,
        AMR,
        AMR_DELIVERED
    }

    /**
     * Both methods get whether audio is active and a speakerUs value. onStateChanged reports the
     * change, while onQuery returns an int for the same pair.
     */
    public interface VoiceStateListener {
        void onStateChanged(boolean active, int speakerUs);
        int onQuery(boolean active, int speakerUs);
    }

    public interface VoiceEventListener {
        void onMessage(String msg);
        void onKeyedMessage(String counterParty, String msg);
        void onFlagChanged(boolean flag);
    }

    void configure(Configuration config, ScoConfig scoConfig);

    void startCall();
    void reset();
    void stopCall();
    void pause();
    void resume();
    void finish();

    boolean isConnected();
    boolean isActive();

    // Set listeners
    void setStatusListener(VoiceEventListener listener);
    void setHeadsetHandler(HeadsetButtonHandler listener);

    void playClip(String toneResId);
    void playClipAt(String toneResId, int delay);
    void clearQueue();

    void flush();

    void setRecording(boolean enable);
    boolean isRecording();

    void mute();
    void setMuted(boolean muted);
    void setVolume(int level);

    String[][] getRoster();
    void setCallRole(CallRole role);

    void setSampleRate(int sampleRate);

    void setTone(int toneIndex);
    void setGain(int classId, int numerator);

    void setChannel(int chan);
    void setAudioMode(int mode);
    void setPriority(boolean highPri, int callHangTime);
    void setEchoCancel(boolean enable);
    void setVolumeIndex(int index);

    void registerMediaButton(ComponentName componentName);

    void release();

    void startEmergency(int numberOfLatLongs, EmergencyVoice audioEvents);

    int getCodec(int codecType);
    int getBitrate(int codecType);

    int getMode();
    int getState();
}
