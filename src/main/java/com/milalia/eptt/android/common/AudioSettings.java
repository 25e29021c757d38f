package com.milalia.eptt.android.common;

/**
 * Per-device audio settings. The defaults are those of a device with no tunables; a subclass in
 * audio/tunables sets its own values in its constructor.
 *
 * The first group is what the playback/ voice copy reads (out of the build), the second what the
 * tunables set. The tunables' values show that priorityLevel holds the voice stream,
 * playNewStreamThresholdMs the Bluetooth stream and prstLockoutThresholdMs the mic source; how the
 * other names pair up is not known.
 */
public class AudioSettings {

    public int voiceStream = 0;             // AudioManager.STREAM_VOICE_CALL
    public int bluetoothStream = 6;         // AudioManager.STREAM_BLUETOOTH_SCO
    public int micSource = 0;               // MediaRecorder.AudioSource.DEFAULT
    public int beepBufferSize = 1280;       // bytes of silence before a beep
    public int underrunFrames = 2;
    public int callStartSilence = 0;
    public int grantToneSilence = 0;
    public int grantSilenceThreshold = 4;
    public boolean keepAudioFocus = false;
    public boolean alwaysPlayCallEndedBeep = true;
    public boolean changeAudioMode = false;
    public boolean volumeNudge = false;
    public boolean suppressSpeakerphone = false;
    public boolean voiceModeResetHack = false;

    public int quietMode;
    public int audioStreamType;
    public int txPriority;
    public int priorityLevel;
    public int pttDropTimeMs;
    public int prstSystemLoad;
    public int playNewStreamThresholdMs;
    public int prstLockoutThresholdMs;
    public boolean speakerphoneOn;
    public boolean bluetoothScoOn;
    public boolean requestAudioFocus;
    public boolean muteOtherStreams;
    public boolean playRxTones;
    public boolean exclusiveAudioFocus;
}
