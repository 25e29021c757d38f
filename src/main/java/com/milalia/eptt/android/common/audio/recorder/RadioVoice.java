/*
 * Runs the Android audio side of a multi-channel push-to-talk client: one VoicePlayer and Opus
 * codec per channel plus a default player, one shared VoiceRecorder, a set of prompt tones,
 * routing between speaker, earpiece, wired headset and Bluetooth SCO, audio focus, stream volume
 * and media buttons. The constructor returns at once and a background thread loads tones, detects
 * the device family, builds codecs, players and recorder, then marks initState ready; startCall
 * returns early and stopCall blocks until that has happened. recorderIndex records which channel
 * owns the single recorder, and waitingToStart holds a channel's recording until its floor-grant
 * tone has drained into silence. Player underflow, recorder completion, headset, focus and
 * Bluetooth callbacks re-route audio and restart the recorder or players. Cleanup after a call is
 * posted to mainHandler and deferred while any channel is active or a delayed tone is still
 * playing.
 */
package com.milalia.eptt.android.common.audio.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.HeadsetReceiver;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.opus.Opus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Radio voice implementation, specialized for Android.
 */
public class RadioVoice implements AudioManager.OnAudioFocusChangeListener, HeadsetReceiver.HeadsetListener,
        RealVoice {

    private static final String TAG = "RV";

    // VBR max quality, selected by quality index
    private static final int[] VBR_MAX_QUALITY = {10, 10, 10, 5, 2, 2, 2};

    /**
     * Used to register the headset receiver, to build the Bluetooth manager and to create the
     * MediaSession.
     */
    private final Context context;

    /**
     * Fetched once in the constructor; used for focus, speakerphone, audio mode, ringer mode and
     * stream volumes.
     */
    private final AudioManager audioManager;

    /**
     * Hosts the 5-second timer scheduled in clearQueue and is handed to each BluetoothScoManager
     * this class creates.
     */
    private final TimerScheduler callbackHost;

    /**
     * Vibrates for 2000 ms on incoming-call and endless alerts and for 100 ms on floor grant.
     */
    private final Vibrator vibrator;

    /**
     * Receives the Bluetooth audio flag and device connect and disconnect messages; checked for
     * null before each use.
     */
    private RealVoice.VoiceEventListener externalListener;

    /**
     * The only recorder, built on the init thread with the shared encoder, so it is null until
     * init finishes. Writes to recorderIndex are mostly done while holding its monitor.
     */
    private VoiceRecorder recorder;

    /**
     * One observer per channel, set by registerObserver; recordComplete is called on it when a
     * channel's recording ends without a real recorder stop, or ends while still waiting for the
     * grant tone.
     */
    private AudioBuffers.RecordObserver[] recorderObservers;

    /**
     * Per-channel value returned by getRecorderState: 1 is written when recording starts, 2 when
     * playback starts and 0 when either stops.
     */
    private int[] recorderStates;

    /**
     * True while a channel has claimed the recorder but is waiting for its floor-grant tone to
     * finish; PlayerListener.onUnderflow clears it and starts recording.
     */
    private boolean[] waitingToStart;

    /**
     * Channel that owns the recorder, or -1 when none does; startVoiceRecordInternal refuses a
     * second owner while this is set.
     */
    private int recorderIndex = -1;

    /**
     * One player per channel; throughout the class an index below zero selects defaultPlayer
     * instead.
     */
    private VoicePlayer[] players;

    /**
     * Channel-independent player for call-lost, busy, alert and language tones and for
     * recorded-voice playback; it shares encoder with the recorder.
     */
    private VoicePlayer defaultPlayer;

    /**
     * Per-channel codec used by that channel's player and by concealmentBlob; setVolume sets its
     * quality when the channel's call starts.
     */
    private Codec[] encoders;

    /**
     * Shared codec given to the recorder and defaultPlayer; its quality is set at call start and
     * on emergency record.
     */
    private Codec encoder;

    /**
     * Volume store: mute reports the current percent through onStateChanged and onQuery returns
     * the stored percent for the current headset state.
     */
    private final RealVoice.VoiceStateListener volumeCallback;

    /**
     * Stream the players start on. It keeps Java's default of 0, which is
     * AudioManager.STREAM_VOICE_CALL, unless device detection sets STREAM_MUSIC;
     * startPlayerIfNeeded switches it for Bluetooth and onPlayerStopped resets it.
     */
    private int streamType;

    /**
     * The tone fields are filled on the init thread and stay null until then or if a file fails to
     * load, so every play path checks them for null.
     */
    private byte[] callStartTone;

    private byte[] floorDenyTone;

    private byte[] floorTakenTone;

    private byte[] floorRevokeTone;

    private byte[] floorIdleTone;

    private byte[] floorGrantTone;

    private byte[] callLostTone;

    private byte[] busyBonkTone;

    /**
     * Played by rxNewMessageTask in place of callStartTone when the new-message index is 255.
     */
    private byte[] customTone;

    /**
     * Ten prompts indexed by digit value 0 to 9; playClip reloads them for a locale and setGain
     * plays them.
     */
    private final byte[][] digitTones = new byte[10][];

    /**
     * Locale-specific prompt that setGain plays before the digits; reloaded with them by playClip.
     */
    private byte[] wordChannelTone;

    /**
     * Loaded once at init and played by flush; playClipAt declares a local of the same name and
     * never touches this field.
     */
    private byte[] languageSelectTone;

    private byte[] lowBatteryTone;

    /**
     * Route preference used by setupAudio and setupSpeakerphoneRoute; replaced from config in
     * setVolume and configureRecordedVoicePlayback, set by setEchoCancel, forced true by getCodec.
     */
    private boolean speakerPhoneDesired = true;

    /**
     * When true, setupAudio and setupSpeakerphoneRoute choose the earpiece whatever the
     * preference; set from onUnderflow for two device flags and cleared when playback, recording
     * or the player stops.
     */
    private boolean speakerFallback = false;

    /**
     * Frame count used by concealmentBlob: set from the encoder at call start and emergency
     * record, then overwritten by the first byte of each received blob.
     */
    private int numFrames;

    /**
     * -1 means no source chosen yet; the init thread replaces it with getDefaultMicSource before
     * handing it to the recorder.
     */
    private int micSource = -1;

    /**
     * Per-channel flag set by setVolume and cleared by releaseChannel; isAnyCallActive scans it to
     * decide routing, focus and cleanup.
     */
    private boolean[] activeCalls;

    /**
     * Set by setRecording and cleared by clearQueue; while true, call-lost, busy, alert and
     * new-message tones are not played and speakerphone restore is skipped.
     */
    private boolean voiceCallActive;

    /**
     * The device-mode flags below are set only by the init thread's detection chain, where the
     * first matching family wins; several families add a sub-flag, and later branches across the
     * class key timing, buffer sizes, mic source, stream and audio mode off them.
     */
    private boolean samsungMode;

    private boolean samsungNote5Mode;

    private boolean samsungTabEMode;

    private boolean casioMode;

    private boolean galmerioXtrmMode;

    private boolean galmerioLifeMode;

    private boolean galmerioDuraXeMode;

    private boolean lgMode;

    private boolean zebraMode;

    private boolean zebraSpecialMode;

    private boolean sonimMode;

    private boolean sonimXp8Mode;

    private boolean nexus6Mode;

    private boolean lex10Mode;

    private boolean panasonicMode;

    private boolean telo580Mode;

    private boolean inricoMode;

    /**
     * True means no speakerphone state is waiting to be restored; setupAudio captures the state
     * into speakerphoneSaved and clears this, and restoreAudioState puts the state back and sets
     * it true again.
     */
    private boolean audioSaved = true;

    private boolean speakerphoneSaved;

    /**
     * Set when the endless alert starts so the next restoreAudioState re-applies the speaker or
     * earpiece route once.
     */
    private boolean setupSpeakerphone;

    private boolean backgroundFlag = true;

    /**
     * Ensures addJitterBuffer runs on the first blob of each playback; startVoicePlayback resets
     * it.
     */
    private boolean audioModeSet = false;

    /**
     * Set by clearQueue only when galmerioDuraXeMode is on and cleared in releaseChannel;
     * onPlayerStopped reads it.
     */
    private boolean emergencyHack = false;

    /**
     * Set when reset or finish queues a tone on defaultPlayer; postCleanup keeps re-posting itself
     * every 500 ms until onPlayerStopped for defaultPlayer clears it.
     */
    private boolean cleanupDelayed = false;

    /**
     * Created only when config allows Bluetooth and released when it stops allowing it; null means
     * no Bluetooth routing at all.
     */
    private BluetoothScoManager bluetooth = null;

    private final BluetoothListener bluetoothListener;

    private HeadsetReceiver headsetReceiver = null;

    /**
     * NONE by default. INITIATOR and RECEIVER select the emergency sound profiles, AMR sends
     * recording through emergencyVoice when one is set, and any value other than NONE switches to
     * ringTone and grantTone.
     */
    private RealVoice.CallRole callType = RealVoice.CallRole.NONE;

    /**
     * Set by startEmergency; when present with callType AMR it replaces the normal recorder
     * observer and record path.
     */
    private EmergencyVoice emergencyVoice = null;

    /**
     * ringTone and grantTone are set to the same arrays as callStartTone and floorGrantTone at
     * init and used whenever callType is not NONE.
     */
    private byte[] ringTone = null;

    private byte[] grantTone = null;

    /**
     * Ready flag plus monitor: the init thread sets it and calls notifyAll under this lock, and
     * stopCall waits on the same lock.
     */
    private final InitState initState = new InitState();

    /**
     * Set by configure; getSoundProfile replaces a null value with a default Configuration, while
     * other readers check it for null first.
     */
    private Configuration config;

    /**
     * -99 means no focus held. Holds the last granted gain length or last reported change;
     * AudioManager loss codes are negative, so releaseAudioFocus treats any value not above zero
     * as nothing to abandon.
     */
    private int audioFocus = -99;

    /**
     * Controls whether endlessAlertTask plays and re-posts itself.
     */
    private boolean endlessAlertActive;

    /**
     * Index passed to setPriority; the value 255 selects customTone.
     */
    private int rxNewMessageIndex = 1;

    /**
     * Controls whether rxNewMessageTask plays and re-posts itself.
     */
    private boolean rxNewMessageActive;

    /**
     * Handler() binds to the constructing thread's Looper and throws if that thread has none, so
     * the constructor must run on a Looper thread; delayed cleanup, alerts and Bluetooth callbacks
     * all run here.
     */
    private final Handler mainHandler = new Handler();

    /**
     * channelCount sizes every per-channel array, and valid channel indexes are 0 to
     * channelCount-1. The constructor returns before players, codecs, recorder and tones exist;
     * callers must let stopCall return, or otherwise wait for init, before using them.
     */
    public RadioVoice(Context appContext, String[] promptFiles,
                      RealVoice.VoiceStateListener stateListener, TimerScheduler handler,
                      int channelCount) {

        context = appContext;
        callbackHost = handler;

        volumeCallback = stateListener;

        // getSystemService can return null, hence the guard before unmuting the microphone.
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMicrophoneMute(false);
        }

        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Headset receiver and media controller are set up on the calling thread, before the init
        // thread starts, so button and plug events can arrive before init completes.
        registerHeadsetReceiver();

        createMediaController();

        bluetoothListener = new BluetoothListener();

        // Arrays are allocated synchronously so per-channel calls such as registerObserver work
        // even while init is still running.
        recorderStates = new int[channelCount];
        players = new VoicePlayer[channelCount];
        encoders = new Codec[channelCount];
        recorderObservers = new AudioBuffers.RecordObserver[channelCount];
        waitingToStart = new boolean[channelCount];
        activeCalls = new boolean[channelCount];

        for (int idx = 0; idx < channelCount; idx++) {
            recorderObservers[idx] = null;
        }

        // Initialize voice instances in background thread

        new Thread() {
            @Override
            public void run() {

                String filesForThisRV[];

                // A null promptFiles array falls back to AudioFactory's defaults; either array is
                // indexed by ToneType ordinal, so it must cover every ordinal used below.
                if (promptFiles == null) {
                    filesForThisRV = AudioFactory.getPromptFiles();
                } else {
                    filesForThisRV = promptFiles;
                }

                // Each tone is loaded by its ToneType ordinal; a failed load leaves that field
                // null and its play method then does nothing.
                callStartTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.CALL_START.ordinal()]);
                floorDenyTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.FLOOR_DENY.ordinal()]);
                floorTakenTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.FLOOR_TAKEN.ordinal()]);
                floorRevokeTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.FLOOR_REVOKE.ordinal()]);
                floorIdleTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.FLOOR_IDLE.ordinal()]);
                floorGrantTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.FLOOR_GRANT.ordinal()]);
                callLostTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.CALL_LOST.ordinal()]);

                customTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.CUSTOM_TONE.ordinal()]);
                busyBonkTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.BUSY_BONK.ordinal()]);
                languageSelectTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.LANGUAGE_SELECT.ordinal()]);
                lowBatteryTone = AudioFactory.loadBeep(filesForThisRV[RealVoice.ToneType.LOW_BATTERY.ordinal()]);

                // Aliases share the same arrays; the ring and grant paths choose between them by
                // callType.
                ringTone = callStartTone;
                grantTone = floorGrantTone;

                // Load the number prompts for the default locale
                playClip(null);

                // pendingDigits is created only here, so setGain needs init to have finished.
                pendingDigits = new Stack<>();

                // An if-else chain, so at most one device family is selected; the families that
                // set STREAM_MUSIC here are the same five that onPlayerStopped later resets to
                // STREAM_MUSIC.
                if (DeviceChecks.isSamsung()) {
                    Debugger.i(TAG, "Put media in samsung mode");
                    samsungMode = true;
                    if (DeviceChecks.isSamsungN920V()) {
                        Debugger.i(TAG, "This is a Samsung Note5");
                        samsungNote5Mode = true;
                    } else if (DeviceChecks.isSamsungT377Or378()) { // Samsung Tab E
                        Debugger.i(TAG, "This is a Samsung TabE");
                        streamType = AudioManager.STREAM_MUSIC;
                        samsungTabEMode = true;
                    }
                } else if (DeviceChecks.isCasioC811()) {
                    Debugger.i(TAG, "Put media in casio commando 4G mode");
                    casioMode = true;
                } else if (DeviceChecks.isGalmerioC6522()) {
                    Debugger.i(TAG, "Put media in galmerio hydro xtrm mode");
                    galmerioXtrmMode = true;
                } else if (DeviceChecks.isGalmerioC6530()) {
                    Debugger.i(TAG, "Put media in galmerio hydro life mode");
                    galmerioLifeMode = true;
                    streamType = AudioManager.STREAM_MUSIC;
                } else if (DeviceChecks.isGalmerioE4710()) {
                    Debugger.i(TAG, "Put media in galmerio dura xe mode");
                    galmerioDuraXeMode = true;
                } else if (DeviceChecks.isLge()) {
                    Debugger.i(TAG, "Put media in LG mode");
                    lgMode = true;
                } else if (DeviceChecks.isZebra()) {
                    zebraMode = true;
                    if (DeviceChecks.isZebraLegacyScanner()) {
                        Debugger.i(TAG, "Put media in Zebra special mode");
                        zebraSpecialMode = true;
                    } else {
                        Debugger.i(TAG, "Put media in Zebra mode");
                    }
                } else if (DeviceChecks.isSonim()) {
                    Debugger.i(TAG, "Put media in Sonim mode");
                    sonimMode = true;
                    if (DeviceChecks.isSonimXp8800OrKwsa80k()) {
                        Debugger.i(TAG, "Put media in Sonim XP8 mode");
                        sonimXp8Mode = true;
                        streamType = AudioManager.STREAM_MUSIC;
                    }
                } else if (DeviceChecks.isMotorolaNexus6()) {
                    Debugger.i(TAG, "Put media in Nexus 6 mode");
                    nexus6Mode = true;
                } else if (DeviceChecks.isMotorolaLexL10()) {
                    Debugger.i(TAG, "Put media in Lex10 mode");
                    lex10Mode = true;
                } else if (DeviceChecks.isPanasonic()) {
                    Debugger.i(TAG, "Put media in Panasonic mode");
                    panasonicMode = true;
                } else if (DeviceChecks.isAlpsTelo()) {
                    Debugger.i(TAG, "Put media in Telo580 mode");
                    telo580Mode = true;
                    streamType = AudioManager.STREAM_MUSIC;
                } else if (DeviceChecks.isVPhotoT320OrTm7()) {
                    Debugger.i(TAG, "Put media in Inrico mode");
                    inricoMode = true;
                    streamType = AudioManager.STREAM_MUSIC;
                }

                // defaultPlayer gets index -1 and shares the codec with the recorder; each channel
                // gets its own codec and player, each with a PlayerListener carrying its index.
                encoder = new Opus();
                encoder.init();
                defaultPlayer = new VoicePlayer(-1, encoder);
                defaultPlayer.setListener(new PlayerListener(-1));
                for (int idx = 0; idx < channelCount; idx++) {
                    encoders[idx] = new Opus();
                    encoders[idx].init();
                    players[idx] = new VoicePlayer(idx, encoders[idx]);
                    players[idx].setListener(new PlayerListener(idx));
                }

                // The recorder keeps a reference back to this object; getRecorderObserver is how
                // it finds the channel that owns it.
                recorder = new VoiceRecorder(RadioVoice.this, encoder);
                recorder.setListener(new RecorderListener());

                // use 4 frames per buffer on these devices
                if (zebraSpecialMode) {
                    defaultPlayer.setFramesPerBuffer(4);
                    for (int i = 0; i < channelCount; i++) {
                        players[i].setFramesPerBuffer(4);
                    }
                } else if (panasonicMode) {
                    defaultPlayer.setFramesPerBuffer(4);
                    for (int i = 0; i < channelCount; i++) {
                        players[i].setFramesPerBuffer(4);
                    }
                }

                // Must run after device detection, because getDefaultMicSource reads the device
                // flags set above; a source chosen earlier is kept.
                if (micSource < 0) {
                    micSource = getDefaultMicSource();
                }
                setMicSource(micSource);

                // isBluetoothAllowed reads config, so Bluetooth is only created here if configure
                // already ran; otherwise startCall creates it later.
                if (isBluetoothAllowed()) {
                    synchronized (this) {
                        if (bluetooth == null) {
                            bluetooth = new BluetoothScoManager(appContext, handler);
                            bluetooth.initialize();
                            bluetooth.setListener(bluetoothListener);
                        }
                    }
                }

                // Everything that other methods need is built before the ready flag is set, so a
                // woken stopCall sees complete state.
                Debugger.i(TAG, "ready");
                // ready is set and waiters are woken under the same lock that stopCall waits
                // on, so the wake-up is not lost.
                synchronized (initState) {
                    initState.setReady(true);
                    try {
                        initState.notifyAll();
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Holds only the ready flag; startCall reads it without locking, while stopCall reads it under
     * the lock.
     */
    private static final class InitState {

        private boolean ready = false;

        void setReady(final boolean updateState) {
            ready = updateState;
        }
    }

    @Override
    public void setStatusListener(final RealVoice.VoiceEventListener listener) {
        externalListener = listener;
    }

    @Override
    public void configure(Configuration xml, ScoConfig sco) {
        config = xml;
    }

    /**
     * Despite the name, reconciles the Bluetooth manager with the current config: allowed and
     * absent creates it, allowed and always-on connects when a device is available, allowed
     * otherwise disconnects, and not allowed releases it. Does nothing until init is ready.
     */
    @Override
    public void startCall() {
        if (!initState.ready) {
            Debugger.i(TAG, "configChange when not initialized. ignoring");
            return;
        }

        boolean allowed = isBluetoothAllowed();
        boolean alwaysOn = isBluetoothAlwaysOn();
        Debugger.i(TAG, "configChange: btAllowed=" + allowed + ", btAlwaysOn=" + alwaysOn + ", " + bluetooth);
        if (allowed) {
            synchronized (this) {
                if (bluetooth == null) {
                    bluetooth = new BluetoothScoManager(context, callbackHost);
                    bluetooth.initialize();
                    bluetooth.setListener(bluetoothListener);
                } else if (alwaysOn) {
                    if (bluetooth.isAvailable()) {
                        bluetooth.connect();
                    }
                } else {
                    bluetooth.disconnect();
                }
            }
        } else {
            if (bluetooth != null) {
                bluetooth.release();
                bluetooth = null;
            }
        }
    }

    /**
     * Despite the name, blocks until init finishes. The while loop re-checks after every wake,
     * which covers spurious wake-ups; an interrupt is ignored and the wait resumes.
     */
    @Override
    public void stopCall() {
        synchronized (initState) {
            while (!initState.ready) {
                Debugger.i(TAG, "wait for voice to init");
                try {
                    initState.wait();
                } catch (InterruptedException e) {
                }
                Debugger.i(TAG, "voice finished init=" + initState);
            }
        }
    }

    @Override
    public void release() {
        // Clearing both flags stops the alert tasks from re-posting the next time they run.
        endlessAlertActive = false;
        rxNewMessageActive = false;
        if (bluetooth != null) {
            bluetooth.release();
            bluetooth = null;
        }
        if (recorder != null) {
            recorder.release();
        }
        // Unregister failures are swallowed, so release can be called when the receiver was never
        // registered.
        if (headsetReceiver != null) {
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (Exception ex) {
            }
        }
        unregisterMediaButton();
        // Only the MediaSession controller holds a session that must be released; the legacy
        // controller needs no more than the unregister above.
        if (mediaButtonController instanceof MediaSessionController) {
            ((MediaSessionController) mediaButtonController).finalize();
        }
    }

    @Override
    public void pause() {
        Debugger.i(TAG, "enterBackground");
        backgroundFlag = true;
    }

    @Override
    public void resume() {
        Debugger.i(TAG, "leaveBackground");
        backgroundFlag = false;
        // Focus is requested on resume when a call is active or the configured headset type or
        // device keeps focus outside calls.
        if (isAnyCallActive() || isTwoPinHeadset() || isDellKingHeadset() || isHeadsetType2() || galmerioDuraXeMode) {
            requestAudioFocus(true);
        }
    }

    @Override
    public void setCallRole(RealVoice.CallRole type) {
        callType = type;
    }

    /**
     * Despite the name, starts the call on channel index: marks it active, stops both alert tasks,
     * takes focus, restores stored volume, routes audio in call mode, sets codec quality, then
     * starts recorder and player unless Bluetooth is still connecting. Reads
     * config.startCallWithSpeaker directly, so configure must have run.
     */
    @Override
    public void setVolume(int index) {
        // For example, qualityIndex 3 gives 5 and qualityIndex 0 gives 10.
        int vbrMaxQuality = VBR_MAX_QUALITY[qualityIndex];
        speakerPhoneDesired = config.startCallWithSpeaker.use;
        Debugger.i(TAG, "callStart[" + index + "] using vbrMaxQuality: " + vbrMaxQuality +
                ", speakerPhoneDesired: " + speakerPhoneDesired);

        // Marking the channel active first makes isAnyCallActive true for the routing and focus
        // steps that follow.
        activeCalls[index] = true;
        // stop the new message alert and the endless alert
        setPriority(false, 0);
        setMuted(false);

        // Order matters: focus first, then stored volume, then setupAudio(true, true), which saves
        // speakerphone state and switches mode before choosing the route.
        requestAudioFocus(true);
        restoreCurrentVolume();
        setupAudio(true, true);

        // AMR calls use the fixed getQuality value of 2; other calls use the table value. Both
        // codecs get the same quality.
        encoder.setQuality(callType == RealVoice.CallRole.AMR ? getQuality() : vbrMaxQuality);
        encoders[index].setQuality(callType == RealVoice.CallRole.AMR ? getQuality() : vbrMaxQuality);

        // Seeds concealment with this channel's frame count until the first blob arrives.
        numFrames = encoders[index].getNumFrames();

        // now that quality has been set, start the recorder, unless we're
        // connecting bluetooth at the moment (recording will be started once the connection becomes available)
        if (isBluetoothConnected() && !bluetooth.isReady()) {
            // SCO is available but audio is not up yet: delivery is turned off and continuous
            // playback set, and BluetoothListener.onAudioConnected starts recorder and players
            // once SCO is ready.
            Debugger.i(TAG, "wait for bluetooth to start recorder and player");
            if (recorder != null) recorder.setDeliverAudio(false);
            if (players[index] != null) players[index].setContinuousPlayback(true);
        } else {
            if ((casioMode && isHeadsetPlugged()) ||
                    (isBluetoothConnected() && bluetooth.isReady())) { // Start recorder now
                // On these routes the recorder runs for the whole call without delivering audio;
                // startVoiceRecordInternal later only turns delivery on.
                Debugger.i(TAG, "Casio headset hack or bluetooth. Start recorder now");
                if (recorder != null) {
                    recorder.setDeliverAudio(false);
                    // In this branch either the headset route applies, or Bluetooth is connected
                    // and ready, so this check passes in both cases.
                    if (!isBluetoothConnected() || bluetooth.isReady()) {
                        recorder.startRecord();
                    }
                }
            }
            if (players[index] != null) {
                players[index].setContinuousPlayback(true);
                startPlayerIfNeeded(index);
                // These two modes play the call-start tone on the channel player at gain 0 as soon
                // as the call starts.
                if ((nexus6Mode || lex10Mode) && callStartTone != null) {
                    players[index].playBeep(callStartTone, 0);
                }
            }
        }
    }

    @Override
    public int getMode() {
        if (bluetooth != null && bluetooth.isAvailable()) {
            return AudioManager.STREAM_BLUETOOTH_SCO;
        } else {
            return streamType;
        }
    }

    @Override
    public void mute() {
        if (audioManager != null) {
            // Despite the name, this mutes nothing. It reports the current stream volume as a
            // percent, together with whether a headset or Bluetooth route is in use, so
            // restoreCurrentVolume can bring it back.
            if (volumeCallback != null) {
                // Same stream choice as setupVolume, so the percent stored here matches the stream
                // restored later.
                int stream = streamType;
                boolean useBT = (bluetooth != null && bluetooth.isAvailable());
                if (useBT) {
                    stream = AudioManager.STREAM_BLUETOOTH_SCO;
                }

                boolean isHeadsetPlugged = (isHeadsetPlugged() || useBT);

                int streamVolume = audioManager.getStreamVolume(stream);
                int maxStreamVolume = audioManager.getStreamMaxVolume(stream);
                // Integer percent then rounded up: volume 7 of 15 gives 700/15 = 46, and 46*15/100
                // = 6 differs from 7, so it becomes 47.
                int percent = (streamVolume * 100 / maxStreamVolume);

                // Round up - might go beyond 100 but that's ok
                if (percent * maxStreamVolume / 100 != streamVolume) {
                    percent++;
                }

                Debugger.i(TAG, "storeCurrentVolume() stream=" + stream + ", isHeadset=" + isHeadsetPlugged +
                        ", volume=" + percent);
                volumeCallback.onStateChanged(isHeadsetPlugged, percent);
            }
        }
    }

    /**
     * Reads the current percent the same way as mute, asks volumeCallback.onQuery for the stored
     * percent for this headset state, then converts back to steps: stored 47 with max 15 gives
     * 705/100 = 7.
     */
    private void restoreCurrentVolume() {
        if (audioManager != null) {
            if (volumeCallback != null) {
                int stream = streamType;
                boolean useBT = (bluetooth != null && bluetooth.isAvailable());
                if (useBT) {
                    stream = AudioManager.STREAM_BLUETOOTH_SCO;
                }
                boolean useHeadset = (isHeadsetPlugged() || useBT);
                int streamVolume = audioManager.getStreamVolume(stream);
                int maxStreamVolume = audioManager.getStreamMaxVolume(stream);
                int percent = streamVolume * 100 / maxStreamVolume;

                // Round up - might go beyond 100 but that's ok
                if (percent * maxStreamVolume / 100 != streamVolume) {
                    percent++;
                }
                int storedPercent = volumeCallback.onQuery(useHeadset, percent);
                Debugger.i(TAG, "restoreCurrentVolume(), stream=" + stream + ", isHeadset=" + useHeadset +
                        ", volume=" + percent + "->" + storedPercent);
                audioManager.setStreamVolume(stream, storedPercent * maxStreamVolume / 100, 0);
            }
        }
    }

    /**
     * digitTones is final and never null, so this requires the word prompt and all ten digit
     * prompts of the current locale to have loaded.
     */
    private boolean hasDigitTones() {
        if (wordChannelTone == null || digitTones == null) {
            return false;
        }

        for (byte[] f : digitTones) {
            if (f == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reused scratch stack that reverses digit order in setGain; it is emptied at the end of every
     * use.
     */
    private Stack<Integer> pendingDigits;

    // Plays the language-selected prompt for the given locale
    @Override
    public void playClipAt(String clip, int index) { // Player index
        // The clip is loaded from disk for the given locale on every call; a load failure plays
        // nothing.
        byte[] languageSelectTone = AudioFactory.loadChannelBeep("language_selected.pcm", clip);
        Configuration.SoundProfile profile = getSoundProfile();
        VoicePlayer player;
        if (index < 0) {
            player = defaultPlayer;
        } else {
            player = players[index];
        }

        if (player != null && languageSelectTone != null) {
            // Every tone path calls writeBeep before startPlayerIfNeeded and then queues the tone
            // with playBeep.
            player.writeBeep(false);
            startPlayerIfNeeded(index);
            player.playBeep(languageSelectTone, profile.toneGain.use);
        }
    }

    /**
     * Announces a number: the word prompt, then each decimal digit from most to least significant.
     * Negative numbers and locales with a missing prompt play nothing; 0 plays the word prompt and
     * then a single zero.
     */
    @Override
    public void setGain(int digits, int index) { // Player index
        Configuration.SoundProfile profile = getSoundProfile();
        VoicePlayer player;
        if (index < 0) {
            player = defaultPlayer;
        } else {
            player = players[index];
        }

        if (player != null && hasDigitTones() && digits >= 0) {
            player.writeBeep(false);
            startPlayerIfNeeded(index);
            player.playBeep(wordChannelTone, profile.toneGain.use);
            if (digits == 0) {
                pendingDigits.push(0);
            }
            // Digits are pushed least significant first and popped in reverse: 305 pushes 5, 0, 3
            // and plays 3, 0, 5.
            while (digits > 0) {
                // digits - remainder * 10 is the last decimal digit, the same as digits % 10.
                int remainder = digits / 10;
                pendingDigits.push(digits - remainder * 10);
                digits = remainder;
            }
            while (!pendingDigits.empty()) {
                int digit = pendingDigits.pop();
                player.playBeep(digitTones[digit], profile.toneGain.use);
            }
        }
    }

    @Override
    public void playClip(String clip) { // locale
        if (clip == null) {
            clip = Locale.getDefault().getLanguage();
        }

        // Reload per-locale beeps.
        wordChannelTone = AudioFactory.loadChannelBeep("word_channel.pcm", clip);

        // getNumberPrompts maps each digit 0 to 9 to its file name; a missing key gives a null
        // name for loadChannelBeep.
        HashMap<Integer, String> fileNames = AudioFactory.getNumberPrompts();
        for (int i = 0; i < digitTones.length; i++) {
            digitTones[i] = AudioFactory.loadChannelBeep(fileNames.get(i), clip);
        }
    }

    @Override
    public void setVolumeIndex(int index) { // Player index
        int mode = getState();
        Configuration.SoundProfile profile = getSoundProfile();
        boolean ring;
        boolean vibrate;
        byte[] tone;
        if (callType != RealVoice.CallRole.NONE) {
            ring = profile.ringOnIncomingCall.use;
            vibrate = profile.vibrateOnIncomingCall.use;
            tone = ringTone;
        } else {
            ring = (mode == AudioManager.RINGER_MODE_NORMAL && profile.ringOnIncomingCall.use);
            vibrate = (mode == AudioManager.RINGER_MODE_NORMAL && profile.vibrateOnIncomingCall.use)
                    || (mode == AudioManager.RINGER_MODE_VIBRATE);
            tone = callStartTone;
        }

        Debugger.i(TAG, "playCallStart[" + index + "]: rm=" + mode + ", play=" + ring + ", vib=" + vibrate);
        if (vibrate) {
            // Vibration runs before the ring check, so it also happens when the tone is missing or
            // ringing is off.
            vibrator.vibrate(2000);
        }

        if (players[index] != null && tone != null && ring) {
            Debugger.i(TAG, "playing callStart[" + index + "]");
            players[index].writeBeep(false);
            startPlayerIfNeeded(index);
            players[index].playBeep(tone, profile.toneGain.use);
        }
    }

    @Override
    public void setAudioMode(int index) { // Player index
        Configuration.SoundProfile profile = getSoundProfile();
        if (players[index] != null
                && floorDenyTone != null && profile.playDenyTone.use) {
            Debugger.i(TAG, "playing floorDeny");
            players[index].writeBeep(false);
            startPlayerIfNeeded(index);
            players[index].playBeep(floorDenyTone, profile.toneGain.use);
        }
    }

    /**
     * Plays the floor-taken tone on a channel player; startVoicePlayback calls it each time a
     * channel starts receiving.
     */
    public void playFloorTaken(int index) { // Player index
        Configuration.SoundProfile profile = getSoundProfile();
        if (players[index] != null && floorTakenTone != null && profile.playTakenTone.use) {
            Debugger.i(TAG, "playing floorTaken");
            players[index].writeBeep(false);
            startPlayerIfNeeded(index);
            players[index].playBeep(floorTakenTone, profile.toneGain.use);
        }
    }

    @Override
    public void setTone(int index) { // Player index
        Configuration.SoundProfile profile = getSoundProfile();
        if (players[index] != null
                && floorRevokeTone != null && profile.playRevokeTone.use) {
            Debugger.i(TAG, "playing floorRevoke");
            players[index].writeBeep(false);
            startPlayerIfNeeded(index);
            players[index].playBeep(floorRevokeTone, profile.toneGain.use);
        }
    }

    @Override
    public void setChannel(int index) { // Player index
        Configuration.SoundProfile profile = getSoundProfile();
        if (players[index] != null
                && floorIdleTone != null && profile.playIdleTone.use) {
            Debugger.i(TAG, "playing floorIdle");
            players[index].writeBeep(false);
            startPlayerIfNeeded(index);
            players[index].playBeep(floorIdleTone, profile.toneGain.use);
        }
    }

    @Override
    public void flush() {
        Configuration.SoundProfile profile = getSoundProfile();
        if (defaultPlayer != null && languageSelectTone != null) {
            Debugger.i(TAG, "playing languageSelectMode");
            defaultPlayer.writeBeep(false);
            startPlayerIfNeeded(-1);
            defaultPlayer.playBeep(languageSelectTone, profile.toneGain.use);
        }
    }

    /**
     * Returns true only when the grant tone was queued; startVoiceRecordInternal then holds
     * recording until onUnderflow sees enough silence, while false makes it record at once.
     * Vibration on grant does not depend on the tone being played.
     */
    public boolean playFloorGrant(int index) { // Player index
        Configuration.SoundProfile profile = getSoundProfile();

        byte[] tone;
        if (callType != RealVoice.CallRole.NONE) {
            tone = grantTone;
        } else {
            tone = floorGrantTone;
        }

        if (profile.vibrateOnGrant.use) {
            vibrator.vibrate(100);
        }

        if (players[index] != null
                && tone != null && profile.playGrantTone.use) {
            // Four device flags pass true to the first writeBeep call here; the busy path adds
            // galmerioDuraXeMode to its own list.
            boolean longer = (samsungMode || galmerioLifeMode || lgMode || lex10Mode);
            Debugger.i(TAG, "playing floorGrant: longer=" + longer);
            players[index].writeBeep(longer);
            startPlayerIfNeeded(index);
            players[index].playBeep(tone, profile.toneGain.use);
            if (zebraMode) {
                // 2 silent buffers in player queue
                players[index].writeSilence(2);
            } else if (galmerioXtrmMode || lex10Mode || samsungNote5Mode) {
                // Extra writeBeep(true) calls after the tone for three device flags, with a second
                // one for lex10Mode, queued after the tone and before the silence count that
                // onUnderflow waits on.
                players[index].writeBeep(true);
                if (lex10Mode) {
                    players[index].writeBeep(true);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void reset() {
        Configuration.SoundProfile profile = getSoundProfile();
        if (defaultPlayer != null && callLostTone != null && profile.playCallLostTone.use) {
            if (!voiceCallActive) {
                boolean longer = (samsungMode || galmerioLifeMode || lgMode || lex10Mode);
                Debugger.i(TAG, "playing callLost: " + longer);
                cleanupDelayed = true;
                setupAudio(false, true);
                defaultPlayer.writeBeep(longer);
                startPlayerIfNeeded(-1);
                defaultPlayer.playBeep(callLostTone, profile.toneGain.use);
            }
        }
    }

    @Override
    public void finish() {
        Configuration.SoundProfile profile = getSoundProfile();
        if (defaultPlayer != null && busyBonkTone != null && profile.playBusyBonk.use) {
            if (!voiceCallActive) {
                boolean longer = (samsungMode || galmerioLifeMode || lgMode || lex10Mode || galmerioDuraXeMode);
                Debugger.i(TAG, "playing busyBonk: " + longer);
                cleanupDelayed = true;
                setupAudio(false, true);
                defaultPlayer.writeBeep(longer);
                startPlayerIfNeeded(-1);
                defaultPlayer.playBeep(busyBonkTone, profile.toneGain.use);
            }
        }
    }

    @Override
    public void setRecording(boolean status) {
        voiceCallActive = status;
    }

    @Override
    public void clearQueue() {
        voiceCallActive = false;
        if (galmerioDuraXeMode) {
            emergencyHack = true;
        }
        if (defaultPlayer != null && callStartTone != null) {
            Debugger.i(TAG, "voiceCallEnded: playing voice call ended beep: " + isAnyCallActive());
            if (isAnyCallActive()) {
                setupAudio(true, true);
                TimerScheduler.TimerCallback timer = new TimerScheduler.TimerCallback() {
                    @Override
                    public void expired() {
                        Debugger.w(TAG, "voiceCallEnded requestAudioFocus");
                        setupAudio(true, false);
                        requestAudioFocus(true);
                    }
                };
                callbackHost.scheduleTimer(timer, 5000L);
                if (zebraMode && isAnyPlayerPlaying()) {
                    return;
                } else {
                    defaultPlayer.writeBeep(false);
                    startPlayerIfNeeded(-1);
                    defaultPlayer.playBeep(callStartTone, 0);
                }
            }
        }
    }

    @Override
    public String[][] getRoster() {
        return null;
    }

    @Override
    public AudioBuffers.EncodedBuffer createEncodedBuffer() {
        AudioBuffers.EncodedBuffer buffer = new AudioBuffers.EncodedBuffer();
        buffer.data = new byte[255];
        return buffer;
    }

    @Override
    public void releaseChannel(int call) {
        Debugger.i(TAG, "cleanup[" + call + "], voiceCallActive=" + voiceCallActive + ", recorderIndex=" + recorderIndex);
        // Stores the current volume through volumeCallback before the route is torn down.
        mute();

        activeCalls[call] = false;
        waitingToStart[call] = false;

        emergencyHack = false;
        if (players[call] != null) {
            players[call].stopPlayer();
            players[call].setContinuousPlayback(false);
        }

        if (emergencyVoice != null) {
            emergencyVoice.stopVoiceDelivery();
            if (emergencyVoice.isRecording()) {
                Debugger.w(TAG, "Skip reset of cleanup since we are recording emergency burst");
                return;
            }
        }

        // recorderIndex -1 also stops the recorder, which covers a recorder running without an
        // owner for a headset or Bluetooth route.
        if (recorder != null && (recorderIndex == call || recorderIndex == -1)) {
            synchronized (recorder) {
                recorder.stopRecord();
                recorderIndex = -1;
            }
        }

        // Cleanup is delayed so a tone queued just before, or another call starting, can take
        // effect first.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postCleanup();
            }
        }, 500);
    }

    /**
     * Skips cleanup while any call is active, and re-checks every 500 ms while a delayed tone is
     * still playing; only when both are clear does it restore audio state.
     */
    private void postCleanup() {
        Debugger.w(TAG, "post cleanup task, doSetupSpeakerphone=" + setupSpeakerphone + ", voiceCallActive=" + voiceCallActive);
        if (isAnyCallActive()) {
            Debugger.w(TAG, "We're in another call. Skip cleanup.");
            return;
        }

        if (cleanupDelayed) {
            Debugger.i(TAG, "Delaying audio cleanup");
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    postCleanup();
                }
            }, 500);
        } else {
            restoreAudioState();
        }
    }

    /**
     * Undoes the call route in a fixed order: speakerphone state, Bluetooth disconnect or keep,
     * alert speaker route, normal mode for four device flags, focus release, then stored volume.
     */
    private void restoreAudioState() {
        boolean restoreVolume = true;

        if (!audioSaved) {
            Debugger.i(TAG, "restoreAudioState, spkr " + audioManager.isSpeakerphoneOn() + " -> " + speakerphoneSaved);
            audioSaved = true;
            if (!voiceCallActive) {
                // Speakerphone is only put back when no voice call is running, but the saved state
                // is marked consumed either way.
                audioManager.setSpeakerphoneOn(speakerphoneSaved);
            }
        }

        // With Bluetooth always on the link stays up, and both the alert route and the volume
        // restore are skipped.
        if (bluetooth != null) {
            if (!isBluetoothAlwaysOn()) {
                bluetooth.disconnect();
            } else {
                setupSpeakerphone = false;
                restoreVolume = false;
            }
        }

        if (setupSpeakerphone) {
            setupSpeakerphone = false;
            if (!voiceCallActive) { // dont reset speakerPhone if within another active call
                setupSpeakerphoneRoute();
            }
        }

        if (zebraSpecialMode || lex10Mode || panasonicMode || galmerioDuraXeMode) {
            Debugger.i(TAG, "Restore audio mode to normal");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // Headset types that request focus outside calls keep it here too.
        if (!isTwoPinHeadset() && !isDellKingHeadset() && !isHeadsetType2()) {
            releaseAudioFocus();
        }
        if (!voiceCallActive && restoreVolume) {
            restoreCurrentVolume();
        }
    }

    @Override
    public AudioBuffers.EncodedBuffer encodePcmData(short[] pcm) {
        return recorder.encodePcmData(pcm);
    }

    @Override
    public int getRecorderState(int index) {
        return recorderStates[index];
    }

    @Override
    public int getQualityFrames() {
        switch (VBR_MAX_QUALITY[qualityIndex]) {
            case 2:
                return 6;
            case 5:
                return 4;
            case 10:
                return 3;
        }
        return 3;
    }

    @Override
    public int playBlob(int index, AudioBuffers.EncodedBuffer buffer) {
        if (players[index] != null) {
            // The first payload byte is taken as the frame count and reused by concealmentBlob to
            // size concealment frames.
            numFrames = buffer.data[0];
            // audioModeSet is cleared by startVoicePlayback, so each new incoming stream gets
            // exactly one addJitterBuffer.
            if (!audioModeSet) {
                audioModeSet = true;
                players[index].addJitterBuffer();
            }
            if (!isBluetoothConnected() || bluetooth.isReady()) {
                startPlayerIfNeeded(index);
            }
            // Payloads shorter than 18 bytes are flagged to queueBlob by its second argument.
            return players[index].queueBlob(buffer, buffer.length < 18);
        } else {
            return 2;
        }
    }

    @Override
    public void registerObserver(int index, AudioBuffers.RecordObserver observer) {
        Debugger.i(TAG, "registerObserver[" + index + "]: " + observer);
        recorderObservers[index] = observer;
    }

    @SuppressLint("InlinedApi")
    private void setupAudio(boolean inCall, boolean systemWideRoute) {
        Debugger.i(TAG, "setupAudio: forCall=" + inCall + ", initial=" + systemWideRoute +
                ", btAvailable=" + (bluetooth != null ? bluetooth.isAvailable() : "false") +
                ", btReady=" + (bluetooth != null ? bluetooth.isReady() : "false"));

        if (systemWideRoute) {
            if (zebraSpecialMode || lex10Mode || panasonicMode || galmerioDuraXeMode) {
                if (inCall) {
                    Debugger.i(TAG, "Change audio mode to communication: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    Debugger.i(TAG, "Change audio mode to normal: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }

        // Saves only once per call, so repeated setupAudio calls cannot overwrite the state
        // restoreAudioState puts back.
        if (audioSaved) {
            speakerphoneSaved = audioManager.isSpeakerphoneOn();
            audioSaved = false;
        }

        if (bluetooth != null && bluetooth.isAvailable()) {
            bluetooth.connect();
        } else {
            Debugger.i(TAG, "setupAudio: path: " + (headsetReceiver != null ? headsetReceiver.getState() : "null") +
                    ", " + speakerPhoneDesired + ", " + speakerFallback);
            // Earpiece wins when fallback is on, a wired headset is plugged or the speaker is not
            // wanted; otherwise the speaker is turned on.
            if (speakerFallback || isHeadsetPlugged() || !speakerPhoneDesired) {
                audioManager.setSpeakerphoneOn(false);
                Debugger.i(TAG, "setupAudio: earpiece: mode: " + audioManager.getMode() + ", stream: " + streamType);
            } else if (speakerPhoneDesired) {
                audioManager.setSpeakerphoneOn(true);
                Debugger.i(TAG, "setupAudio: speakerphone: mode: " + audioManager.getMode() + ", stream: " + streamType);
            }
            setupVolume(systemWideRoute);
        }
    }

    /**
     * With initialize set, it puts the stream at the stored level raised to the profile's
     * call-volume floor; without it, it re-applies the current level. For Bluetooth and
     * samsungTabEMode each write is preceded by a write one step lower.
     */
    private void setupVolume(boolean initialize) {
        int stream = streamType;
        boolean useBT = (bluetooth != null && bluetooth.isAvailable());
        if (useBT) {
            stream = AudioManager.STREAM_BLUETOOTH_SCO;
        }

        Configuration.SoundProfile profile = getSoundProfile();

        boolean hasHeadset = isHeadsetPlugged();
        int maxStreamVolume = audioManager.getStreamMaxVolume(stream);
        // The profile's callVolume is a percent of the maximum: 40 with a max of 15 gives a floor
        // of 6.
        int minStreamVolume = maxStreamVolume * profile.callVolume.use / 100;

        int streamVolume = audioManager.getStreamVolume(stream);
        Debugger.i(TAG, "volume = min:" + minStreamVolume + ", cur:" + streamVolume + ", max:" + maxStreamVolume);

        // Same rounded-up percent as mute: level 3 of 15 gives 20 exactly, with no rounding.
        int percent = (streamVolume * 100 / maxStreamVolume);

        // Round up - might go beyond 100 but that's ok
        if (percent * maxStreamVolume / 100 != streamVolume) {
            percent++;
        }
        // The stored percent is turned back into steps: stored 20 with max 15 gives 3, below a
        // floor of 6, so the first branch sets 6.
        int storedVolume = maxStreamVolume * volumeCallback.onQuery(hasHeadset, percent) / 100;
        // On Bluetooth and the Tab E the volume is first set one step lower, then to the target level
        if ((initialize && storedVolume < minStreamVolume)) {
            Debugger.i(TAG, "set stream(" + stream + ") volume (min) to " + minStreamVolume + "/" + maxStreamVolume);
            if ((useBT || samsungTabEMode) && minStreamVolume > 0) {
                audioManager.setStreamVolume(stream, minStreamVolume - 1, 0);
            }
            audioManager.setStreamVolume(stream, minStreamVolume, 0);
        } else if (initialize) {
            Debugger.i(TAG, "set stream(" + stream + ") volume (stored) to " + storedVolume + "/" + maxStreamVolume);
            if ((useBT || samsungTabEMode) && storedVolume > 0) {
                audioManager.setStreamVolume(stream, storedVolume - 1, 0);
            }
            audioManager.setStreamVolume(stream, storedVolume, 0);
        } else {
            Debugger.i(TAG, "leave stream(" + stream + ") volume as " + streamVolume + "/" + maxStreamVolume);
            if ((useBT || samsungTabEMode) && streamVolume > 0) {
                audioManager.setStreamVolume(stream, streamVolume - 1, 0);
            }
            audioManager.setStreamVolume(stream, streamVolume, 0);
        }
    }

    private void setupSpeakerphoneRoute() {
        // Same speaker or earpiece choice as setupAudio, without saving state, changing mode,
        // connecting Bluetooth or touching volume.
        Debugger.i(TAG, "setupSpeakerphone: path: " + (headsetReceiver != null ? headsetReceiver.getState() : "null") +
                ", " + speakerPhoneDesired + ", " + speakerFallback);

        if (speakerFallback || isHeadsetPlugged() || !speakerPhoneDesired) {
            audioManager.setSpeakerphoneOn(false);
            Debugger.i(TAG, "setupSpeakerphone: earpiece: getMode: " + audioManager.getMode());
        } else if (speakerPhoneDesired) {
            audioManager.setSpeakerphoneOn(true);
            Debugger.i(TAG, "setupSpeakerphone: speakerphone: getMode: " + audioManager.getMode());
        }
    }

    @Override
    public int startVoicePlayback(int index) {
        Debugger.i(TAG, "StartVoicePlayback[" + index + "]");

        if ((galmerioXtrmMode || samsungNote5Mode) && speakerFallback && !isBluetoothConnected()) {
            // switch back from the speaker fallback route
            speakerFallback = false;
            setupAudio(true, false);
        }

        recorderStates[index] = 2;
        audioModeSet = false;

        playFloorTaken(index);

        return 0;
    }

    @Override
    public int stopVoicePlayback(int index) {
        Debugger.i(TAG, "StopVoicePlayback[" + index + "]");
        recorderStates[index] = 0;
        waitingToStart[index] = false;
        return 0;
    }

    @Override
    public int startVoiceRecord(int index) {
        Debugger.i(TAG, "StartVoiceRecord[" + index + "], " + callType);
        if (callType == RealVoice.CallRole.AMR && emergencyVoice != null) {
            recorderStates[index] = 1;
            return emergencyVoice.startVoiceDelivery();
        }
        return startVoiceRecordInternal(index);
    }

    @Override
    public int getCodec(int index) { // Emergency
        Debugger.i(TAG, "StartVoiceRecordEmergency: " + speakerPhoneDesired);
        speakerPhoneDesired = true;
        setupAudio(true, true);

        encoder.setQuality(getQuality());
        numFrames = encoder.getNumFrames();

        if (emergencyVoice != null) {
            emergencyVoice.startRecord();
        }

        return startVoiceRecordInternal(index);
    }

    /**
     * Returns 4 when another channel owns the recorder. Otherwise it claims it and, for non-AMR
     * calls, waits for the grant tone; AMR calls or calls with no grant tone start at once,
     * returning 2 when the recorder is missing.
     */
    private int startVoiceRecordInternal(int index) {
        if (recorderIndex != -1) {
            Debugger.e(TAG, "startVoiceRecordInternal[" + index + "]: Recorder already in use");
            return 4;
        }
        synchronized (recorder) {
            recorderIndex = index;
            recorderStates[index] = 1;
        }
        // playFloorGrant is only called for non-AMR calls, so AMR recording never waits for a
        // tone.
        if (callType != RealVoice.CallRole.AMR && playFloorGrant(index)) {
            // wait for player start...
            Debugger.i(TAG, "Waiting to start recorder");
            waitingToStart[index] = true;
        } else {
            if (recorder == null) {
                return 2;
            } else {
                recorder.setDeliverAudio(true);
                // On the headset and Bluetooth routes the recorder is already running without
                // delivery since call start, so only delivery is switched on here.
                if (!(casioMode && isHeadsetPlugged()) && !isBluetoothConnected()) {
                    recorder.startRecord();
                }
            }
        }
        return 0;
    }

    @Override
    public int stopVoiceRecord(int index) {
        Debugger.i(TAG, "StopVoiceRecord[" + index + "]: recorderIndex=" + recorderIndex);
        if (callType == RealVoice.CallRole.AMR && emergencyVoice != null) {
            return emergencyVoice.stopVoiceDelivery();
        }
        return stopVoiceRecordInternal(index);
    }

    @Override
    public int getBitrate(int index) { // Emergency
        Debugger.i(TAG, "StopVoiceRecordEmergency[" + index + "], " + callType);
        if (emergencyVoice != null) {
            emergencyVoice.stopRecord();
        }
        return stopVoiceRecordInternal(index);
    }

    private int stopVoiceRecordInternal(int index) {
        // stop recorder unless someone else is using it
        if (recorder != null && recorderStates[index] == 1 && recorderIndex == index) {
            // Acts only when this channel owns the recorder in recording state. On the
            // always-running routes, delivery is switched off and ownership released right away
            // with recordComplete sent here; otherwise stopRecord is called and recorderIndex
            // stays set until RecorderListener.onRecordComplete clears it.
            if ((casioMode && isHeadsetPlugged()) || isBluetoothConnected()) {
                synchronized (recorder) {
                    recorder.setDeliverAudio(false);
                    recorderIndex = -1;
                }
                // While still waiting for the grant tone the observer is told in the branch below
                // instead, so it is not notified twice.
                if (!waitingToStart[index]) {
                    recorderObservers[index].recordComplete();
                }
            } else {
                recorder.stopRecord();
            }

            recorderStates[index] = 0;
            // Stop arrived while the grant tone was still playing, so the recorder never started;
            // ownership is released and the observer notified here.
            if (waitingToStart[index]) {
                // stop asked before the recorder was started
                Debugger.w(TAG, "Stop record[" + index + "] while waiting to start. Tell core");
                synchronized (recorder) {
                    recorderIndex = -1;
                }
                waitingToStart[index] = false;
                recorderObservers[index].recordComplete();
            }
        }

        return 0;
    }

    /**
     * The recorder calls this to find where to send audio: the emergency voice for AMR calls, else
     * the owning channel's observer, else null when no channel owns the recorder.
     */
    AudioBuffers.RecordObserver getRecorderObserver() {
        synchronized (recorder) {
            if (callType == RealVoice.CallRole.AMR && emergencyVoice != null) {
                Debugger.i(TAG, "use emergency voice recorder");
                return emergencyVoice;
            } else if (recorderIndex >= 0 && recorderIndex < recorderObservers.length) {
                Debugger.i(TAG, "getRecorderObserver recorderIndex=" + recorderIndex + ", observer=" + recorderObservers[recorderIndex]);
                return recorderObservers[recorderIndex];
            } else {
                Debugger.w(TAG, "No call set to record");
                return null;
            }
        }
    }

    /**
     * A registration failure leaves headsetReceiver null, and isHeadsetPlugged then always reports
     * no headset.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            Debugger.i(TAG, "registerHeadsetReceiver");
            try {
                headsetReceiver = new HeadsetReceiver(context);
                context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                headsetReceiver.setListener(this); // start listening
            } catch (Exception ex) {
                Debugger.e(TAG, "exception in registerHeadsetReceiver: " + ex.toString());
                headsetReceiver = null;
            }
        }
    }

    @Override
    public void onHeadsetChanged(final int state, int microphone) {
        Debugger.i(TAG, "headsetState: " + state + ", " + microphone);

        // Passing false still reaches the request, because requestAudioFocus accepts the two-pin
        // headset case on its own.
        if (state == 1 && config != null && config.headsetSoundProfile != null && config.headsetSoundProfile.headsetType != null &&
                config.headsetSoundProfile.headsetType.use == 1) {    // if two pin headset
            requestAudioFocus(false);
        }
        new Thread() {
            @Override
            public void run() {
                if (isAnyCallActive()) {
                    setupAudio(true, false);
                    // Only when no channel owns the recorder: plugging in starts it without
                    // delivery and unplugging stops it and turns delivery back on.
                    if (casioMode && recorder != null && recorderIndex < 0) {
                        if (state == 1) {
                            recorder.setDeliverAudio(false);
                            recorder.startRecord();
                        } else {
                            recorder.stopRecord();
                            recorder.setDeliverAudio(true);
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean isRecording() {
        return (isBluetoothAllowed() && isBluetoothConnected() ||
                isHeadsetPlugged());
    }

    @Override
    public void setEchoCancel(boolean speakerPhone) {
        speakerPhoneDesired = speakerPhone;
        setupAudio(isAnyCallActive(), false);
    }

    @Override
    public boolean isConnected() {
        return speakerPhoneDesired;
    }

    @Override
    public int getState() {
        return audioManager.getRingerMode();
    }

    /**
     * Plays once, then re-posts itself every 5 seconds while endlessAlertActive stays true;
     * setMuted(false) removes the pending run.
     */
    private final Runnable endlessAlertTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i(TAG, "playEndlessAlert, enabled=" + endlessAlertActive);
            if (endlessAlertActive) {
                playEndlessAlert();
                // Plot new endless alert
                mainHandler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Re-posts itself every 3 seconds while rxNewMessageActive stays true, even on runs where the
     * tone is skipped because a voice call is active.
     */
    private final Runnable rxNewMessageTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i(TAG, "playRxNewMessageTask, enabled=" + rxNewMessageActive);
            if (rxNewMessageActive) {
                // trigger actual alert task:
                Configuration.SoundProfile profile = getSoundProfile();
                boolean play = !voiceCallActive;

                Debugger.i(TAG, "playRxNewMessage: " + defaultPlayer + ", " + customTone + ", play=" + play);
                byte[] tone = callStartTone;
                // Index 255 picks the custom tone when one loaded; any other index, or a missing
                // custom tone, uses callStartTone.
                if (rxNewMessageIndex == 255 && customTone != null) {
                    tone = customTone;
                }

                if (defaultPlayer != null && tone != null && play) {
                    Debugger.i(TAG, "playing rxNewMessage");
                    setupAudio(isAnyCallActive(), true);
                    defaultPlayer.writeBeep(false);
                    startPlayerIfNeeded(-1);
                    defaultPlayer.playBeep(tone, profile.toneGain.use);
                }

                // Plot new rx new sms notifier
                mainHandler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Same ringer-mode rules as the idle branch of setVolumeIndex, except that ringing is also
     * suppressed during a voice call; vibration is not.
     */
    private void playEndlessAlert() {
        // Play tone
        int mode = getState();
        Configuration.SoundProfile profile = getSoundProfile();
        boolean ring = (mode == AudioManager.RINGER_MODE_NORMAL && profile.ringOnIncomingCall.use
                && !voiceCallActive);
        boolean vibrate = (mode == AudioManager.RINGER_MODE_NORMAL && profile.vibrateOnIncomingCall.use)
                || (mode == AudioManager.RINGER_MODE_VIBRATE);

        Debugger.i(TAG, "playEndlessAlert: rm=" + mode + ", play=" + ring + ", vib=" + vibrate);
        if (vibrate) {
            vibrator.vibrate(2000);
        }

        if (defaultPlayer != null && callStartTone != null && ring) {
            Debugger.i(TAG, "playing endlessAlert");
            setupAudio(isAnyCallActive(), true);
            defaultPlayer.writeBeep(false);
            startPlayerIfNeeded(-1);
            defaultPlayer.playBeep(callStartTone, profile.toneGain.use);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        if (muted) {
            // Start endless alert task, unless already started.
            if (!endlessAlertActive) {
                Debugger.i(TAG, "start endless alert task");
                endlessAlertActive = true;
                setupSpeakerphone = true;
                mainHandler.postDelayed(endlessAlertTask, 100);
            }
        } else {
            // Stop endless alert task, unless already stopped.
            Debugger.i(TAG, "stop endless alert task");
            mainHandler.removeCallbacks(endlessAlertTask);
            endlessAlertActive = false;
            if (bluetooth != null && !isAnyCallActive() && !isBluetoothAlwaysOn() && !rxNewMessageActive) {
                bluetooth.disconnect();
            }
        }
    }

    @Override
    public void setPriority(boolean muted, int index) {
        Debugger.i(TAG, "playRxNewMessageAlert: enable=" + muted + ", index=" + index + "rxNewMessageAlertEnabled=" + rxNewMessageActive);
        if (muted) {
            if (!rxNewMessageActive) {
                rxNewMessageActive = true;
                rxNewMessageIndex = index;
                mainHandler.postDelayed(rxNewMessageTask, 100);
            }
        } else {
            mainHandler.removeCallbacks(rxNewMessageTask);
            rxNewMessageActive = false;
            if (bluetooth != null && !isAnyCallActive() && !isBluetoothAlwaysOn() && !endlessAlertActive) { // Disconnect BT if no one else need it
                bluetooth.disconnect();
            }
        }
    }

    @Override
    public boolean isActive() {
        return rxNewMessageActive;
    }

    @Override
    public void setSampleRate(int index) {
        qualityIndex = index;
    }

    @Override
    public AudioBuffers.EncodedBuffer concealmentBlob(int index, int timeAvailableForReconciliation) {

        Debugger.i(TAG, "fillHole: " + numFrames);
        if (players[index] != null) {
            AudioBuffers.EncodedBuffer buffer = createEncodedBuffer();
            if (buffer == null) {
                return null;
            }
            buffer.length = encoders[index].fillHole(buffer.data, numFrames);
            return buffer;
        } else {
            return null;
        }
    }

    /**
     * Index 0 selects quality 10 until setSampleRate changes it.
     */
    private int qualityIndex = 0;

    @Override
    public void startEmergency(int index, EmergencyVoice emergency) { // Emergency
        emergencyVoice = emergency;
        if (emergency != null) {
            emergency.registerObserver(recorderObservers[index]);
        }
    }

    /**
     * Always index 4 of the table, which is 2.
     */
    private int getQuality() {
        return VBR_MAX_QUALITY[4];
    }

    @Override
    public int getFramesPerPacket() {
        return encoder.getNumFramesForQuality(getQuality());
    }

    /**
     * Does nothing while a gain is already held, or when neither forced nor on a two-pin headset.
     * Two-pin headsets and galmerioDuraXeMode ask for permanent gain, everything else for
     * transient exclusive; a granted request is stored and the call route re-applied.
     */
    private void requestAudioFocus(boolean requestExclusive) {
        boolean twoPin = isTwoPinHeadset();

        Debugger.i(TAG, "requestAudioFocus force=" + requestExclusive + ", is2PHeadset=" +
                twoPin + ", currentAudioFocus=" + audioFocus);

        if (audioFocus == AudioManager.AUDIOFOCUS_GAIN ||
                audioFocus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ||
                audioFocus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE ||
                !(requestExclusive || twoPin)) {
            return;
        }

        try {
            int audioFocusLength = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
            if (twoPin || galmerioDuraXeMode) {
                audioFocusLength = AudioManager.AUDIOFOCUS_GAIN;
            }

            // Uses the stream-based request form with the current player stream.
            int result = audioManager.requestAudioFocus(this, streamType, audioFocusLength);
            Debugger.i(TAG, "requestAudioFocus result: " + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = audioFocusLength;
                setupAudioForFocusGain();
            }
        } catch (Exception ex) {
            Debugger.e(TAG, "Fail requestAudioFocus: " + ex.toString());
        }
    }

    private void releaseAudioFocus() {
        Debugger.i(TAG, "releaseAudioFocus, currentAudioFocus=" + audioFocus);
        // Loss codes and the -99 sentinel are not above zero, so only a held gain is abandoned.
        if (audioFocus <= 0) {
            return;
        }

        try {
            audioFocus = -99;
            audioManager.abandonAudioFocus(this);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Debugger.i(TAG, "onAudioFocusChange: " + audioFocus + " -> " + focusChange);

        if (focusChange == AudioManager.AUDIOFOCUS_GAIN ||
                focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            if (audioFocus != focusChange) {
                audioFocus = focusChange;
                setupAudioForFocusGain();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (audioFocus != focusChange) {
                audioFocus = focusChange;
                unregisterMediaButton();
                int result = audioManager.abandonAudioFocus(this);
                Debugger.i(TAG, "onAudioFocusChange: abandonAudioFocus result: " + result);
                Debugger.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS: " +
                        isAnyCallActive() + ", " + bluetooth);
                // Only a recorder running without an owner is paused; a channel actively recording
                // keeps it, and the headset route is left alone.
                if (isAnyCallActive() && recorderIndex < 0 && !(casioMode && isHeadsetPlugged())) {
                    recorder.stopRecord(); // temporarily stop recording
                    recorder.setDeliverAudio(true);
                }
            }
        } else {
            Debugger.w(TAG, "onAudioFocusChange: IGNORED " + focusChange);
            audioFocus = focusChange;
        }
    }

    /**
     * Activates media buttons, then during a call re-routes, restarts the recorder when a channel
     * owns it or an always-running route applies, restarts active channel players and
     * re-initialises volume. Outside a call it reconnects Bluetooth when it is set always on.
     */
    private void setupAudioForFocusGain() {
        Debugger.i(TAG, "setupAudioForFocusGain, inCall=" + isAnyCallActive() + ", " +
                (recorder != null ? recorder.currentState() : "null") + ", " +
                casioMode + ", " + isHeadsetPlugged() + ", " + isBluetoothConnected() + ", " +
                (bluetooth != null ? bluetooth.isReady() : "null"));
        activateMediaButtons();

        if (isAnyCallActive()) {
            setupAudio(true, true);

            if (recorder != null && recorder.currentState() != VoiceRecorder.RecorderState.RECORDING &&
                    (recorderIndex >= 0 ||
                            (casioMode && isHeadsetPlugged()) ||
                            (isBluetoothConnected() && bluetooth.isReady()))) {
                if (recorderIndex < 0) recorder.setDeliverAudio(false);
                recorder.startRecord();
            }
            // Restart player for allocated index
            for (int i = 0; i < activeCalls.length; i++) {
                if (activeCalls[i] && players[i] != null) {
                    startPlayerIfNeeded(i);
                }
            }

            setupVolume(true);
        } else if (isBluetoothConnected() && isBluetoothAlwaysOn()) {
            // Outside a call, only the always-on Bluetooth setting re-establishes SCO on focus
            // gain.
            bluetooth.connect();
        }
    }

    /**
     * During a call, starts SCO when a device is available but its audio link is not up; called
     * after recording or playback ends.
     */
    private void switchToBluetoothHeadset() {
        if (bluetooth == null || !isAnyCallActive()) {
            return;
        }

        boolean avail = bluetooth.isAvailable();
        Debugger.i(TAG, "switchToBluetoothHeadset: avail=" + avail);
        if (avail && !bluetooth.isReady()) {
            bluetooth.connect();
        }
    }

    /**
     * Plugged means the receiver last reported state 1.
     */
    private boolean isHeadsetPlugged() {
        if (headsetReceiver == null) {
            return false;
        }

        return (headsetReceiver.getState() == 1);
    }

    /**
     * Headset type 1 only counts while a wired headset is plugged.
     */
    private boolean isTwoPinHeadset() {
        return (isHeadsetPlugged()
                && config != null
                && config.headsetSoundProfile != null
                && config.headsetSoundProfile.headsetType != null
                && config.headsetSoundProfile.headsetType.use == 1);
    }

    @SuppressLint("DefaultLocale")
    private boolean isDellKingHeadset() {
        boolean dellKing = (config != null && config.headsetSoundProfile != null &&
                config.headsetSoundProfile.headsetType != null &&
                config.headsetSoundProfile.headsetType.use == 3) &&
                bluetooth != null &&
                bluetooth.getConnectedDeviceName().toLowerCase().startsWith("dellking");

        return dellKing;
    }

    /**
     * Headset type 2 counts from config alone, whether or not anything is plugged.
     */
    private boolean isHeadsetType2() {
        return (config != null
                && config.headsetSoundProfile != null
                && config.headsetSoundProfile.headsetType != null
                && config.headsetSoundProfile.headsetType.use == 2);
    }

    /**
     * INITIATOR and RECEIVER take the emergency profiles; every other role, AMR included, takes
     * the headset profile when isRecording is true, else the default profile.
     */
    private Configuration.SoundProfile getSoundProfile() {
        if (config == null) {
            Debugger.e(TAG, "no config. create default one");
            config = new Configuration();
        }

        if (callType == RealVoice.CallRole.INITIATOR) {
            return config.emergencyInitiatorSoundProfile;
        } else if (callType == RealVoice.CallRole.RECEIVER) {
            return config.emergencyReceiverSoundProfile;
        } else if (isRecording()) {
            return config.headsetSoundProfile;
        } else {
            return config.defaultSoundProfile;
        }
    }

    /**
     * Clamps the profile's boost to 0 through 160: 200 becomes 160 and -5 becomes 0.
     */
    private int getVolumeBoost() {
        int gain = getSoundProfile().volumeBoost.use;
        if (gain < 0) {
            gain = 0;
        } else if (gain > 160) {
            gain = 160;
        }

        Debugger.i(TAG, "Got VolumeBoost=" + gain);
        return gain;
    }

    /**
     * False whenever config or its allowBluetooth entry is missing.
     */
    private boolean isBluetoothAllowed() {
        boolean use = false;
        if (config != null && config.allowBluetooth != null && config.allowBluetooth.use) {
            use = true;
        }
        Debugger.i(TAG, "isBluetoothAllowed: " + use);
        return use;
    }

    /**
     * Means a Bluetooth device is available, not that SCO audio is up; bluetooth.isReady tells
     * that apart.
     */
    private boolean isBluetoothConnected() {
        return bluetooth != null && bluetooth.isAvailable();
    }

    /**
     * False whenever config or its bluetoothAlwaysOn entry is missing.
     */
    private boolean isBluetoothAlwaysOn() {
        boolean on = false;
        if (config != null && config.bluetoothAlwaysOn != null && config.bluetoothAlwaysOn.use) {
            on = true;
        }
        Debugger.i(TAG, "isBluetoothAlwaysOn: " + on);
        return on;
    }

    /**
     * Every callback posts its work to mainHandler. bluetoothConnected remembers the last flag
     * reported, so externalListener only hears changes.
     */
    private final class BluetoothListener implements BluetoothScoManager.ScoListener {

        private boolean bluetoothConnected;

        @Override
        public void onAvailabilityChanged(final boolean available) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i(TAG, "Bluetooth deviceAvailable=" + available);
                    if (available && (isBluetoothAlwaysOn() || isAnyCallActive()) && bluetooth != null) {
                        bluetooth.connect();
                    }
                }
            });
        }

        @Override
        public void onAudioConnected() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i(TAG, "Bluetooth Audio Connected, inCall=" + isAnyCallActive() + ", newMsg=" + rxNewMessageActive +
                            ", endlessAlert=" + endlessAlertActive + ", isBluetoothAudioConnected=" + bluetoothConnected);

                    if (bluetooth != null && bluetooth.isReady()) {
                        if (isAnyCallActive()) {
                            if (recorder != null && recorder.currentState() != VoiceRecorder.RecorderState.RECORDING) {
                                // Start recording
                                if (recorderIndex < 0) recorder.setDeliverAudio(false);
                                recorder.startRecord();
                            }

                            for (int i = 0; i < activeCalls.length; i++) {
                                if (activeCalls[i] && players[i] != null) {
                                    startPlayerIfNeeded(i);
                                }
                            }

                            setupVolume(true);
                        } else if (rxNewMessageActive || endlessAlertActive) {
                            // Silence is queued before starting, so defaultPlayer has data while
                            // the alert tone has not been queued yet.
                            defaultPlayer.insertSilenceBlobs(16);
                            startPlayerIfNeeded(-1);
                            setupVolume(true);
                        } else if (!isBluetoothAlwaysOn() && bluetooth != null) {
                            bluetooth.disconnect();
                        }
                        if (!bluetoothConnected) {
                            bluetoothConnected = true;
                            if (externalListener != null) {
                                externalListener.onFlagChanged(bluetoothConnected);
                            }
                        }
                    } else {
                        Debugger.w(TAG, "something went wrong and bluetooth is not ready. ignore this indication.");
                    }
                }
            });
        }

        @Override
        public void onAudioDisconnected() {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i(TAG, "Bluetooth Audio Disconnected: " + isAnyCallActive() + ", " +
                            bluetooth + ", , " + bluetoothConnected);

                    if (isAnyCallActive()) {
                        if (recorderIndex < 0 && !(casioMode && isHeadsetPlugged()) && recorder != null) {
                            recorder.stopRecord(); // temporarily stop recording
                            recorder.setDeliverAudio(true);
                        }
                        setupSpeakerphoneRoute();
                    }

                    if (bluetoothConnected) {
                        bluetoothConnected = false;
                        if (externalListener != null) {
                            externalListener.onFlagChanged(bluetoothConnected);
                        }
                    }
                }
            });
        }

        @Override
        public void onDeviceConnected(final String title, final String description) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (externalListener != null) {
                        externalListener.onKeyedMessage(title, description);
                    }
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (externalListener != null) {
                        externalListener.onMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Index -1 selects defaultPlayer, and the player must exist. Already playing means no change;
     * while SCO is available but not ready the start is deferred to onAudioConnected. A ready link
     * switches streamType, which stays switched until onPlayerStopped resets it.
     */
    private void startPlayerIfNeeded(int index) {
        VoicePlayer player;
        if (index < 0) {
            player = defaultPlayer;
        } else {
            player = players[index];
        }
        if (player.isPlaying()) {
            return;
        }
        Debugger.i(TAG, "startPlayerIfNeededAndAble[" + index + "]");
        if (!isBluetoothConnected() || (bluetooth != null && bluetooth.isReady())) {
            if (isBluetoothConnected()) {
                // galmerioLifeMode plays Bluetooth audio on the voice-call stream instead of SCO.
                if (galmerioLifeMode) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                } else {
                    Debugger.i(TAG, "switch audio stream to Bluetooth SCO for Bluetooth");
                    streamType = AudioManager.STREAM_BLUETOOTH_SCO;
                }
            }
            Debugger.i(TAG, "Starting player[" + index + "] on stream " + streamType);
            player.startPlayer(streamType, getVolumeBoost());
        } else {
            Debugger.i(TAG, "Not starting player[" + index + "] yet");
        }
    }

    /**
     * True when at least one channel is marked active.
     */
    private boolean isAnyCallActive() {
        for (boolean flag : activeCalls) {
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /*---------------------- Media button controller -----------------------*/

    private MediaButtonController mediaButtonController;

    /**
     * API 21 and above use a MediaSession; older systems register a component for media button
     * intents.
     */
    private void createMediaController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaButtonController = new MediaSessionController();
        } else {
            mediaButtonController = new ComponentMediaButton();
        }
    }

    @Override
    public void setHeadsetHandler(HeadsetButtonHandler handler) {
        mediaButtonController.setListener(handler);
    }

    @Override
    public void registerMediaButton(ComponentName cn) {
        mediaButtonController.setComponent(cn);
    }

    /**
     * register runs on focus gain and unregister on focus loss and release.
     */
    private interface MediaButtonController {
        void setListener(HeadsetButtonHandler listener);

        void setComponent(ComponentName cn);

        void register();

        void unregister();
    }

    @TargetApi(21 /*Build.VERSION_CODES.LOLLIPOP*/)
    private final class MediaSessionController implements MediaButtonController {

        private HeadsetButtonHandler listener = null;

        private final MediaSession.Callback mediaCallback = new MediaSession.Callback() {
            @Override
            public void onCommand(String command, Bundle args, ResultReceiver cb) {
                Debugger.i(TAG, "onCommand");
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // Key events go to the handler, whose return value is the result; without an event
                // or handler the platform default applies.
                KeyEvent event = (KeyEvent) mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Debugger.i(TAG, "onMediaButtonEvent " + (event != null ? event.getKeyCode() : null));
                if (event != null && listener != null) {
                    return listener.handleKeyEvent(event);
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        };

        private MediaSession mediaSession;

        private final MediaController controller;

        private final MediaController.Callback controllerCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                Debugger.i(TAG, "onPlaybackStateChanged newState=" + state);
            }
        };

        /**
         * Callbacks from the controller are delivered on mainHandler's thread.
         */
        MediaSessionController() {
            Debugger.i(TAG, "Create media session");
            mediaSession = new MediaSession(context, "PTTCLIENT");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            controller = mediaSession.getController();
            controller.registerCallback(controllerCallback, mainHandler);
        }

        @Override
        public void finalize() {
            unregister();
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
        }

        @Override
        public void setListener(HeadsetButtonHandler handler) {
            listener = handler;
        }

        @Override
        public void setComponent(ComponentName cn) {
        }

        @Override
        public void register() {
            if (mediaSession != null) {
                Debugger.i(TAG, "registerMediaButton");
                mediaSession.setCallback(mediaCallback, mainHandler);
                mediaSession.setActive(true);
                // Advertising a playing state with transport actions is what keeps media buttons
                // routed to this session.
                PlaybackState state = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_PLAY_PAUSE |
                                PlaybackState.ACTION_PLAY_FROM_MEDIA_ID).setState(PlaybackState.STATE_PLAYING,
                                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                        .build();
                mediaSession.setPlaybackState(state);
            }
        }

        @Override
        public void unregister() {
            Debugger.i(TAG, "unregisterMediaButton");
            if (mediaSession != null) {
                PlaybackState state = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_STOP).setState(PlaybackState.STATE_STOPPED,
                                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                        .build();
                mediaSession.setPlaybackState(state);
                mediaSession.setCallback(null);
                mediaSession.setActive(false);
            }
        }
    }

    /**
     * Pre-API 21 path: the component set through registerMediaButton is registered with
     * AudioManager, and errors are logged or swallowed.
     */
    private final class ComponentMediaButton implements MediaButtonController {

        private ComponentName componentName = null;

        @Override
        public void setListener(HeadsetButtonHandler listener) {
        }

        @Override
        public void setComponent(ComponentName cn) {
            componentName = cn;
        }

        @Override
        public void register() {
            try {
                audioManager.registerMediaButtonEventReceiver(componentName);
            } catch (Exception ex) {
                Debugger.e(TAG, "Fail registerMediaButton: " + ex.toString());
            }
        }

        @Override
        public void unregister() {
            if (componentName != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(componentName);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Stores the source and passes it on when the recorder exists; before init only micSource
     * changes.
     */
    private void setMicSource(int microphone) {
        Debugger.w(TAG, "Set mic source=" + microphone);
        micSource = microphone;

        if (recorder != null) {
            recorder.setAudioSource(microphone);
        }
    }

    /**
     * Depends on the device flags, so the answer only reflects the device after the init thread's
     * detection has run.
     */
    public int getDefaultMicSource() {
        if (zebraSpecialMode || galmerioDuraXeMode || panasonicMode || telo580Mode || sonimXp8Mode) {
            return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else if (lex10Mode) {
            return MediaRecorder.AudioSource.VOICE_CALL;
        } else {
            return MediaRecorder.AudioSource.DEFAULT;
        }
    }

    private void activateMediaButtons() {
        mediaButtonController.register();
    }

    private void unregisterMediaButton() {
        mediaButtonController.unregister();
    }

    /**
     * Checks defaultPlayer first, then each channel player until one is playing.
     */
    private boolean isAnyPlayerPlaying() {
        int playerCount = players.length;
        boolean playing = isPlayerPlaying(-1);
        if (!playing) {
            for (int i = 0; i < playerCount; i++) {
                playing = isPlayerPlaying(i);
                if (playing) {
                    break;
                }
            }
        }
        Debugger.i(TAG, "isAnyPlayerPlaying: " + playing);
        return playing;
    }

    /**
     * Index -1 means defaultPlayer; the selected player must exist.
     */
    private boolean isPlayerPlaying(int index) {
        VoicePlayer player;
        if (index < 0) {
            player = defaultPlayer;
        } else {
            player = players[index];
        }
        return player.isPlaying();
    }

    // =========== AUDIO FILE RECORDING & PLAY BACK =========== //

    @Override
    public int getBlobFrameCount(AudioBuffers.EncodedBuffer buffer, boolean isValid) {
        // Unvalidated buffers are counted whenever non-null; with isValid set only a blob the
        // encoder accepts is counted. Anything else gives 0.
        if ((!isValid && buffer != null) ||
                (isValid && encoder.isBlobValid(buffer.data, buffer.length))) {
            return encoder.getFrameCount(buffer.data, buffer.length);
        } else {
            return 0;
        }
    }

    @Override
    public int startRecordedVoicePlayback() {
        DebugLog.debug0(8, "RV: StartRecordedVoicePlayback");

        if (defaultPlayer.isPlaying()) {
            DebugLog.debug0(8, "RV: Default player already playing. Add new jitter buffer");
            defaultPlayer.addJitterBuffer();
        } else {
            configureRecordedVoicePlayback();
            startPlayerIfNeeded(-1);
        }
        return 0;
    }

    // Technology specific setup for recorded stream playback.
    private void configureRecordedVoicePlayback() {
        // Like call start but with setupAudio(true, false), so no mode switch and the volume just
        // restored is re-applied as is; needs config set.
        speakerPhoneDesired = config.startCallWithSpeaker.use;
        Debugger.i(TAG, "configureRecordedVoicePlayback speakerPhoneDesired: " + speakerPhoneDesired);

        requestAudioFocus(true);
        restoreCurrentVolume();
        setupAudio(true, false);

        // While SCO is still connecting, continuous playback keeps defaultPlayer ready for
        // onAudioConnected.
        if (isBluetoothConnected() && !bluetooth.isReady()) {
            Debugger.i(TAG, "wait for bluetooth to start recorder and player");
            defaultPlayer.setContinuousPlayback(true);
        }
    }

    @Override
    public int stopRecordedVoicePlayback() {
        DebugLog.debug0(8, "RV: StopRecordedVoicePlayback");
        return 0;
    }

    @Override
    public int playRecordedVoiceBlob(AudioBuffers.EncodedBuffer buffer) {
        if (!encoder.isBlobValid(buffer.data, buffer.length)) {
            DebugLog.debug0(2, "RV: recorded blob invalid, fill with silence");
            buffer.length = encoder.fillHole(buffer.data, encoder.getNumFrames());
        }
        return defaultPlayer.queueBlob(buffer, buffer.length < 18);
    }

    @Override
    public void freeBlob(AudioBuffers.EncodedBuffer buffer) {
    }

    // ==========================================================

    public class RecorderListener implements VoiceRecorder.RecorderListener {

        /**
         * Releases recorder ownership, leaves the speaker fallback on two device flags, moves to
         * Bluetooth when possible, and on the always-running routes restarts the recorder without
         * delivery while a call is active.
         */
        @Override
        public void onRecordComplete() {
            Debugger.i(TAG, "recorderStopped");
            synchronized (recorder) {
                recorderIndex = -1;
            }
            if ((galmerioXtrmMode || samsungNote5Mode) && !isBluetoothConnected()) {
                speakerFallback = false;
                setupAudio(isAnyCallActive(), false);
            }
            switchToBluetoothHeadset();
            if (isAnyCallActive() && recorder != null && ((casioMode && isHeadsetPlugged()) ||
                    (isBluetoothConnected() && bluetooth.isReady()))) {
                recorder.setDeliverAudio(false);
                recorder.startRecord();
            }
        }

        @Override
        public void onRecorderInitFailed() {
            // For galmerioDuraXeMode a failed recorder init cycles the audio mode through normal
            // and back to communication.
            if (galmerioDuraXeMode) {
                Debugger.i(TAG, "Galmerio Dura XE end voice call mode hack");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    /**
     * Index -1 is the default player's listener and is ignored for the recording handshake.
     */
    public class PlayerListener implements VoicePlayer.PlayerListener {

        private final int playerIndex;

        PlayerListener(int index) {
            playerIndex = index;
        }

        @Override
        public void onUnderflow(VoicePlayer player, int buffers) {
            if (playerIndex >= 0) { // ignore default player
                Debugger.i(TAG, "SilenceStarted[" + playerIndex + "]: " + buffers);
                int requiredBuffers = 4;
                if (waitingToStart[playerIndex] && buffers == 8) {
                    // Reached at exactly 8 buffers, before the threshold of 12 those two flags
                    // use, so the rest of the grant plays over the fallback route before recording
                    // starts.
                    if ((galmerioXtrmMode || samsungNote5Mode) && !isBluetoothConnected()) {
                        // play the rest of the floor grant over the speaker route
                        speakerFallback = true;
                        setupAudio(isAnyCallActive(), false);
                    }
                }

                // number of silent buffers to wait for before recording starts
                if (zebraMode) {
                    requiredBuffers = 2;
                } else if ((casioMode && isHeadsetPlugged()) || galmerioLifeMode) {
                    requiredBuffers = 8;
                } else if (galmerioXtrmMode || lex10Mode || samsungNote5Mode) {
                    requiredBuffers = 12;
                }
                if (waitingToStart[playerIndex] && buffers > requiredBuffers) {
                    // enough silence buffered, start recording
                    waitingToStart[playerIndex] = false;
                    // Delivery is enabled on all routes; on the headset and Bluetooth routes the
                    // recorder is already running, so startRecord is skipped.
                    recorder.setDeliverAudio(true);
                    if (!(casioMode && isHeadsetPlugged()) && !isBluetoothConnected()) {
                        recorder.startRecord();
                    }
                }
            }
        }

        @Override
        public void onPlayerStopped(VoicePlayer player) {
            Debugger.i(TAG, "player [" + playerIndex + "] stopped");
            if (player == defaultPlayer && cleanupDelayed) {
                cleanupDelayed = false;
            }

            // The same five flags that chose STREAM_MUSIC during init; every other device returns
            // to the voice-call stream.
            if (galmerioLifeMode || samsungTabEMode || telo580Mode || sonimXp8Mode || inricoMode) {
                streamType = AudioManager.STREAM_MUSIC;
            } else {
                streamType = AudioManager.STREAM_VOICE_CALL;
            }

            // emergencyHack is set in clearQueue on one device and cleared in releaseChannel. While
            // it is set and a call is still active, each player stop cycles the audio mode through
            // normal and back to communication.
            if (emergencyHack && isAnyCallActive()) {
                Debugger.i(TAG, "Galmerio Dura XE end voice call mode hack");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else if ((galmerioXtrmMode || samsungNote5Mode) && !isBluetoothConnected()) {
                // switch back from the speaker fallback route
                speakerFallback = false;
                setupAudio(isAnyCallActive(), false);
            }
            switchToBluetoothHeadset();
        }
    }
}
