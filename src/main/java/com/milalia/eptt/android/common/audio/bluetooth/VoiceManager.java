/*
 * Drives push-to-talk audio on the device. A background thread loads the prompt tones, the spoken
 * clips and the Opus codecs. Each room gets its own jitter player and codec, and a default player
 * (index -1) serves alerts, call-end tones and recorded playback. All rooms share a single
 * recorder, and recorderIndex records which room owns it. Call start (setVolume), floor events and
 * cleanup route output between speakerphone, earpiece, wired headset and Bluetooth SCO, save and
 * restore ringer, speakerphone and stream volume, and take or drop audio focus. Focus, headset,
 * Bluetooth, recorder and player callbacks restart the recorder and players once the audio path is
 * ready, and per-device flags chosen at init adjust streams, audio modes, buffer counts and tone
 * padding.
 */
package com.milalia.eptt.android.common.audio.bluetooth;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Vibrator;

import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.HeadsetReceiver;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.android.common.device.DeviceModel;
import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.util.AudioBuffers;
import com.milalia.eptt.core.util.DebugLog;
import com.milalia.eptt.core.util.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.opus.Opus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Voice handling for the core: tones, playback, recording, audio focus,
 * wired headset and Bluetooth SCO routing.
 */
public class VoiceManager implements AudioManager.OnAudioFocusChangeListener, HeadsetReceiver.HeadsetListener, RealVoice {

    // record observers per room
    private final AudioBuffers.RecordObserver[] recordObservers;

    // the voice recorder
    private VoiceRecorder recorder;

    /**
     * Room that currently owns the shared recorder, or -1 when none. startVoiceRecordInternal sets
     * it, and the stop paths, cleanup and RecorderListener clear it. Apart from the constructor's
     * first write, every write happens while holding the recorder's monitor.
     */
    private int recorderIndex;

    // jitter buffer for playback
    private JitterAudioPlayer defaultPlayer;
    /**
     * Per-room players indexed by room number. Methods that take a player index treat -1 as
     * defaultPlayer rather than an entry here. Entries stay null until the init thread fills them,
     * which is why most callers check for null first.
     */
    private JitterAudioPlayer[] players;

    // states for players
    private int[] playerStates;

    /**
     * Codec quality levels indexed by callTypeIndex, so setSampleRate must keep that index within
     * 0..6. getVoiceQuality always picks entry 4, which is 2, and getEncodedFrameSize maps each
     * level to an encoded frame size.
     */
    private static final int[] vbrQualities = {10, 10, 10, 5, 2, 2, 2};

    // codecs for recording and per room playback
    private Codec codec;
    /**
     * One codec per room, used to decode room audio and to fill holes. The single codec field
     * above is shared by the recorder and defaultPlayer.
     */
    private Codec[] codecs;

    //android synchronization
    private final Handler handler;

    /**
     * Null until configure runs. getSoundProfile replaces a null here with a default
     * Configuration. setVolume and configureRecordedVoicePlayback read startCallWithSpeaker from
     * it directly, so a configuration must be present before a call or recorded playback starts.
     */
    private Configuration configuration;

    // sounds loaded into memory ready to play
    private byte[] endOfWorldTone;
    /**
     * Tone PCM buffers filled by the init thread from the prompt file list. Each stays null until
     * loading finishes, and the methods that play them check for null before queueing.
     */
    private byte[] callStartTone;
    private byte[] floorDenyTone;
    private byte[] floorTakenTone;
    private byte[] floorRevokeTone;
    private byte[] floorIdleTone;
    private byte[] floorGrantTone;
    private byte[] callLostTone;
    private byte[] busyBonkTone;
    private byte[] customTone;
    /**
     * Spoken digit clips 0 through 9 for the current locale, indexed by digit value. playClip
     * replaces them and setGain plays them.
     */
    private final byte[][] digitTones = new byte[10][];
    /**
     * Spoken lead-in clip played before the digits in setGain; playClip replaces it together with
     * digitTones.
     */
    private byte[] wordChannelTone = null;
    private byte[] languageSelectTone;
    private byte[] lowBatteryTone = null;

    /**
     * Chooses the sound played by rxMessageTask: 255 selects customTone, and any other value
     * selects callStartTone. setPriority sets it from its type argument, but only when the loop
     * starts.
     */
    private int rxMessageIndex = 1;

    /**
     * Gate between the background init thread and callers. startCall returns early until it is
     * ready, and stopCall blocks on its monitor until the init thread notifies.
     */
    private final InitLatch initLatch = new InitLatch();

    private final Context context;
    private final TimerScheduler scheduler;

    // callback to report audio events
	private VoiceEventListener audioEventListener;
	private final AudioManager audioManager;
	private final Vibrator vibrator;

    // digits waiting to be played
	private Stack<Integer> pendingTones;

	// previous state of speakerphone
    private boolean savedSpeakerphone;

    /**
     * Whether routing should prefer the loudspeaker when no wired headset is plugged and the
     * earpiece is not forced. It is taken from startCallWithSpeaker at call start and at recorded
     * playback, forced true for emergency recording, and changed by setEchoCancel.
     */
    private boolean speakerPhoneDesired = true;
    /**
     * When true, setupAudio and setupSpeakerphone turn the speakerphone off. onUnderflow sets it
     * in two families while a recorder start is pending, and the player-finish and recorder-finish
     * paths clear it.
     */
    private boolean forceEarpiece = false;

    /**
     * Ringer mode and ring volume captured at call start by setVolume. cleanup writes them back
     * once, guarded by ringerSaved.
     */
    private int savedRingerMode;
    private int savedRingerVolume;
    /**
     * Stream used to start players and to request focus. Some device flags switch it to
     * STREAM_MUSIC at init, startPlayerIfNeeded moves it to SCO or voice call when Bluetooth is
     * ready, and onPlayerFinished resets it to the family's base stream.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;

    /**
     * Last audio-focus state, where -99 means no focus is held. Android's focus-gain constants are
     * positive and its loss constants negative, so releaseAudioFocus treats any value above zero
     * as focus held.
     */
    private int audioFocusState = -99;

    // Endless alert task status
    private boolean endlessAlertActive;
    /**
     * Each repeating alert task reposts itself only while its flag is set. Each flag also keeps
     * the other loop's stop path from disconnecting Bluetooth.
     */
    private boolean newMessageAlertActive;

    /**
     * Index into vbrQualities set by setSampleRate. It selects the codec quality at call start for
     * roles other than AMR, and the size returned by getEncodedFrameSize.
     */
    private int callTypeIndex = 0;
    /**
     * Frames per packet used by fillHole. It is set from the codec at call start and at emergency
     * record, then overwritten by the first byte of each buffer received in playBuffer.
     */
    private int numFrames;
    /**
     * When set, takes over recording for AMR-role calls in place of the shared recorder. cleanup
     * stops its delivery and returns early while it is still recording.
     */
    private EmergencyVoice emergencyVoice;

    // rooms with an active call
    private final boolean[] callActive;

    // various android OS and device sub-type
    private boolean samsungMode;
    /**
     * Sub-flag set only together with samsungMode; zebraSpecialMode below is likewise set only
     * together with zebraMode.
     */
    private boolean samsungNote5;
    private boolean casioMode;
    private boolean galmerioBrigadierMode;
    private boolean galmerioXtrmMode;
    private boolean galmerioLifeMode;
    private boolean lgMode;
    private boolean zebraMode;
    private boolean zebraSpecialMode;
    private boolean sonimMode;
    private boolean nexus6Mode;
    private boolean lex10Mode;
    private boolean panasonicMode;
    private boolean tomTomMode;
    private boolean talkPodMode;

    private boolean inBackground = true;
    /**
     * True when no speakerphone state is held for restore. setupAudio saves the current
     * speakerphone state and clears this flag, and cleanup restores that state and sets the flag
     * again, so only the first setupAudio of a call captures the pre-call state.
     */
    private boolean speakerStateSaved = true;
    /**
     * True from setVolume until cleanup has written the saved ringer back, so each saved value is
     * restored at most once.
     */
    private boolean ringerSaved;
    /**
     * Set through setRecording and cleared by clearQueue. While it is true, cleanup leaves the
     * speakerphone and ringer as they are, doCleanup skips speaker setup and volume restore, and
     * the alert loops stay silent.
     */
    private boolean voiceCallActive;
    /**
     * Cleared by startVoicePlayback, so the next playBuffer calls beginVoicePlayback once on the
     * room player before queueing.
     */
    private boolean voicePlaybackStarted;
    /**
     * Set when the call-lost or busy tone starts on defaultPlayer. runCleanupTask keeps polling
     * every 500 ms until onPlayerFinished for defaultPlayer clears it, so cleanup waits for the
     * tone to finish.
     */
    private boolean toneDelayPending;
    /**
     * Per room, true while the floor-grant tone plays and the recorder start waits for enough
     * player underflows. onUnderflow consumes it; stop, stopVoicePlayback and cleanup clear it.
     */
    private boolean[] recorderPending;

    /**
     * Null unless configuration allows Bluetooth. The init thread or startCall creates it, and
     * startCall or release tear it down. Here isAvailable means a device is connected, and isReady
     * means the SCO audio path is up.
     */
    private BluetoothScoController bluetoothHelper;
    private final BluetoothListener bluetoothListener = new BluetoothListener();

    /**
     * Wired headset plug receiver. It is null if registration threw, in which case
     * isHeadsetPlugged reports false.
     */
    private HeadsetReceiver headsetReceiver;
    private MediaButtonControl mediaButtonHandler;
    /**
     * Role of the current call. INITIATOR and RECEIVER select the emergency sound profiles, and
     * AMR sends recording to emergencyVoice at quality 2 with no grant tone. NONE lets the ringer
     * mode decide the call-start alert.
     */
    private CallRole callType = CallRole.NONE;

    /**
     * Set by the init thread to the same arrays as callStartTone and floorGrantTone. They are
     * picked whenever callType is not NONE.
     */
    private byte[] callStartToneAlt;
    private byte[] floorGrantToneAlt;

    /**
     * Stores and returns user volume percentages, keyed by whether a headset is in use. mute
     * writes to it; restoreCurrentVolume and adjustStreamVolume read from it.
     */
    private final VoiceStateListener volumeCallback;
    /**
     * Set when the endless alert starts. doCleanup then reapplies speakerphone routing once,
     * unless Bluetooth is always on or a voice call is active.
     */
    private boolean speakerphoneSetupPending;

    private final Runnable endlessAlertTask;
    private final Runnable rxMessageTask;

    /**
     * Fixed quality for AMR-role calls and emergency recording: vbrQualities[4], which is 2.
     */
    private int getVoiceQuality() {
        return vbrQualities[4];
    }

    /**
     * Builds the two repeating alert tasks and captures the system services. It registers the
     * headset receiver and the media button handler, and sizes every per-room array to numRooms on
     * the calling thread. The slow loading then runs on a separate thread. The Handler binds to
     * the calling thread's looper, so every posted task, Bluetooth callback and delayed cleanup
     * runs on that thread in order.
     */
    public VoiceManager(Context context, String[] promptFileList, VoiceStateListener volumeCallback,
                           TimerScheduler scheduler, int numRooms) {
        // Plays one endless-alert round, then reposts itself every 5000 ms while
        // endlessAlertActive holds. setMuted(true) first posts it after 100 ms, and
        // setMuted(false) removes it.
        endlessAlertTask = new Runnable() {
            @Override
            public void run() {
                Debugger.i("RV", "playEndlessAlert, enabled=" + endlessAlertActive);
                if (endlessAlertActive) {
                    playEndlessAlert();
                    handler.postDelayed(this, 5000L);
                }
            }
        };
        // New-message alert loop that reposts every 3000 ms while newMessageAlertActive holds.
        // During a voice call it stays silent but keeps reposting, so the sound resumes when the
        // call ends.
        rxMessageTask = new Runnable() {
            @Override
            public void run() {
                Debugger.i("RV", "playRxNewMessageTask, enabled=" + newMessageAlertActive);
                if (newMessageAlertActive) {
                    Configuration.SoundProfile soundProfile = getSoundProfile();
                    boolean doPlay = !voiceCallActive;
                    Debugger.i("RV", "playRxNewMessage: " + String.valueOf(defaultPlayer) + ", " + customTone + ", play=" + doPlay);
                    byte[] newMessageSound = callStartTone;
                    if (rxMessageIndex == 255) {
                        newMessageSound = customTone;
                    }
                    if (defaultPlayer != null && newMessageSound != null && doPlay) {
                        Debugger.i("RV", "playing rxNewMessage");
                        // Routes and sets volume before the beep; isInCall decides between call
                        // routing and non-call routing.
                        setupAudio(isInCall(), true);
                        // Like the other tone paths, it calls writeBeep, then startPlayerIfNeeded,
                        // then playBeep, so the player is started before the tone data is queued.
                        defaultPlayer.writeBeep(false);
                        startPlayerIfNeeded(-1);
                        defaultPlayer.playBeep(newMessageSound, soundProfile.toneGain.use);
                    }
                    handler.postDelayed(this, 3000L);
                }
            }
        };

        this.context = context;
        this.scheduler = scheduler;
        this.volumeCallback = volumeCallback;
        // Sized to numRooms. isInCall scans this array, so a room counts as in a call from
        // setVolume until cleanup.
        this.callActive = new boolean[numRooms];

        handler = new Handler();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The microphone is unmuted once here, and only if the audio service was returned.
        if (audioManager != null) {
            audioManager.setMicrophoneMute(false);
        }

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Runs on the calling thread before the init thread starts. mediaButtonHandler therefore
        // exists for every later call, and headsetReceiver does too unless registration failed.
        registerHeadsetReceiver();
        initMediaButton();

        // allocate for maximum number of desired rooms
        playerStates = new int[numRooms];
        players = new JitterAudioPlayer[numRooms];
        codecs = new Codec[numRooms];

        // -1 means no room owns the recorder.
        recorderIndex = -1;
        recordObservers = new AudioBuffers.RecordObserver[numRooms];
        recorderPending = new boolean[numRooms];
        for (int i = 0; i < numRooms; ++i) {
            recordObservers[i] = null;
        }

        // Background init. It loads the native Opus library, the tone files and the spoken clips,
        // detects the device family, and creates the codecs, players and recorder before marking
        // initLatch ready. Only startCall and stopCall consult the latch; other methods see null
        // fields until this run finishes.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Loaded before any Opus codec below is created.
                System.loadLibrary("jniopus");
                String[] promptFiles = promptFileList;
                // A null prompt list falls back to AudioFactory's default list. Each tone is
                // looked up by its ToneType ordinal, so the list order must follow that enum.
                if (promptFiles == null) {
                    promptFiles = AudioFactory.getPromptFiles();
                }
                endOfWorldTone = AudioFactory.loadBeep(promptFiles[ToneType.END_OF_THE_WORLD.ordinal()]);
                callStartTone = AudioFactory.loadBeep(promptFiles[ToneType.CALL_START.ordinal()]);
                floorDenyTone = AudioFactory.loadBeep(promptFiles[ToneType.FLOOR_DENY.ordinal()]);
                floorTakenTone = AudioFactory.loadBeep(promptFiles[ToneType.FLOOR_TAKEN.ordinal()]);
                floorRevokeTone = AudioFactory.loadBeep(promptFiles[ToneType.FLOOR_REVOKE.ordinal()]);
                floorIdleTone = AudioFactory.loadBeep(promptFiles[ToneType.FLOOR_IDLE.ordinal()]);
                floorGrantTone = AudioFactory.loadBeep(promptFiles[ToneType.FLOOR_GRANT.ordinal()]);
                callLostTone = AudioFactory.loadBeep(promptFiles[ToneType.CALL_LOST.ordinal()]);
                customTone = AudioFactory.loadBeep(promptFiles[ToneType.CUSTOM_TONE.ordinal()]);
                busyBonkTone = AudioFactory.loadBeep(promptFiles[ToneType.BUSY_BONK.ordinal()]);
                languageSelectTone = AudioFactory.loadBeep(promptFiles[ToneType.LANGUAGE_SELECT.ordinal()]);
                lowBatteryTone = AudioFactory.loadBeep(promptFiles[ToneType.LOW_BATTERY.ordinal()]);

                callStartToneAlt = callStartTone;
                floorGrantToneAlt = floorGrantTone;

                // Reads the stored language from the private preferences, defaulting to "en", and
                // loads the spoken channel and digit clips for it.
                SharedPreferences sp = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
                String lang = sp.getString("language", "en");
                playClip(lang);

                // Stack that setGain reuses to reverse the order of the digits.
                pendingTones = new Stack<>();

                // Device detection: only the first matching branch sets its flag. Some branches
                // also switch streamType to STREAM_MUSIC, and the first branch sets the audio mode
                // to normal.
                if (DeviceModel.isSamsung()) {
                    Debugger.i("RV", "Put media in samsung mode");
                    samsungMode = true;
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    streamType = AudioManager.STREAM_MUSIC;
                    if (DeviceModel.isSamsungNote5()) {
                        Debugger.i("RV", "This is a Samsung Note5");
                        samsungNote5 = true;
                    }
                } else if (DeviceModel.isCasioCommando4G()) {
                    Debugger.i("RV", "Put media in casio commando 4G mode");
                    casioMode = true;
                } else if (DeviceModel.isGalmerioBrigadier()) {
                    Debugger.i("RV", "Put media in galmerio brigadier mode");
                    galmerioBrigadierMode = true;
                } else if (DeviceModel.isGalmerioHydroXtrm()) {
                    Debugger.i("RV", "Put media in galmerio hydro xtrm mode");
                    galmerioXtrmMode = true;
                } else if (DeviceModel.isGalmerioHydroLife()) {
                    Debugger.i("RV", "Put media in galmerio hydro life mode");
                    galmerioLifeMode = true;
                    streamType = AudioManager.STREAM_MUSIC;
                } else if (DeviceModel.isLg()) {
                    Debugger.i("RV", "Put media in LG mode");
                    lgMode = true;
                } else if (DeviceModel.isZebra()) {
                    zebraMode = true;
                    if (DeviceModel.isZebraSpecial()) {
                        Debugger.i("RV", "Put media in Zebra special mode");
                        zebraSpecialMode = true;
                    } else {
                        Debugger.i( "RV", "Put media in Zebra mode");
                    }
                } else if (DeviceModel.isSonim()) {
                    Debugger.i("RV", "Put media in Sonim mode");
                    sonimMode = true;
                } else if (DeviceModel.isNexus6()) {
                    Debugger.i("RV", "Put media in Nexus 6 mode");
                    nexus6Mode = true;
                } else if (DeviceModel.isLex10()) {
                    Debugger.i("RV", "Put media in Lex10 mode");
                    lex10Mode = true;
                } else if (DeviceModel.isPanasonic()) {
                    Debugger.i("RV", "Put media in Panasonic mode");
                    panasonicMode = true;
                } else if (DeviceModel.isTomTom()) {
                    Debugger.i("RV", "Put media in TomTom mode");
                    streamType = AudioManager.STREAM_MUSIC;
                    tomTomMode = true;
                } else if (DeviceModel.isTalkPod()) {
                    Debugger.i("RV", "Put media in TalkPod mode");
                    streamType = AudioManager.STREAM_MUSIC;
                    talkPodMode = true;
                }

                // The shared codec encodes for the recorder and decodes for defaultPlayer. Each
                // room gets its own codec and player, and a PlayerListener holding its index (-1
                // for the default player) tells underflow and finish events which player they came
                // from.
                codec = new Opus();
                codec.init();

                defaultPlayer = new JitterAudioPlayer(-1, codec, context);
                defaultPlayer.setListener(new PlayerListener(-1));

                for (int i = 0; i < numRooms; ++i) {
                    // init codecs
                    codecs[i] = new Opus();
                    codecs[i].init();
                    // and players
                    players[i] = new JitterAudioPlayer(i, codecs[i], context);
                    players[i].setListener(new PlayerListener(i));
                }

                recorder = new VoiceRecorder(VoiceManager.this, codec, context);
                recorder.setListener(new RecorderListener());
                // Per-family recorder source and underflow buffer count; other families keep the
                // defaults of VoiceRecorder and JitterAudioPlayer.
                if (zebraSpecialMode) {
                    recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                    defaultPlayer.setUnderflowBufferCount(4);
                    for (int i = 0; i < numRooms; ++i) {
                        players[i].setUnderflowBufferCount(4);
                    }
                } else if (lex10Mode) {
                    recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                } else if (panasonicMode) {
                    recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                    defaultPlayer.setUnderflowBufferCount(4);
                    for (int i = 0; i < numRooms; ++i) {
                        players[i].setUnderflowBufferCount(4);
                    }
                } else if (talkPodMode) {
                    defaultPlayer.setUnderflowBufferCount(4);
                    for (int i = 0; i < numRooms; ++i) {
                        players[i].setUnderflowBufferCount(4);
                    }
                }

                // The Bluetooth controller is created here only if the configuration already
                // allows it; otherwise startCall creates it later.
                if (isBluetoothAllowed()) {
                    synchronized (this) {
                        if (bluetoothHelper == null) {
                            bluetoothHelper = new BluetoothScoController(context, scheduler);
                            bluetoothHelper.initialize();
                            bluetoothHelper.setListener(bluetoothListener);
                        }
                    }
                }

                Debugger.i("RV", "ready");
                // Marks init as done under the latch's monitor and wakes any thread blocked in
                // stopCall.
                synchronized (initLatch) {
                    initLatch.setReady(true);
                    try {
                        initLatch.notifyAll();
                    } catch (Exception ex) {
                    }
                }
            }
        };

        // loads tones and creates codecs, players and recorder off the calling thread
        t.start();
    }

    /**
     * Reloads the spoken channel lead-in and the ten digit clips for lang, or for the device's
     * default language when lang is null. setGain plays these clips. The file name for digit j
     * comes from AudioFactory's number prompt map.
     */
    @Override
    public void playClip(String lang) {
        String locale = lang;
        if (locale == null) {
            locale = Locale.getDefault().getLanguage();
        }

        wordChannelTone = AudioFactory.loadChannelBeep("word_channel.pcm", locale);
        HashMap<Integer, String> promptMap = AudioFactory.getNumberPrompts();
        for (int j = 0; j < digitTones.length; j++) {
            digitTones[j] = AudioFactory.loadChannelBeep(promptMap.get(j), locale);
        }
    }

    /**
     * Plays the language-selected confirmation clip for lang on the given player, where -1 means
     * defaultPlayer. The clip is loaded from file on each call. Nothing plays if loading returns
     * null or the player does not exist yet.
     */
    @Override
    public void playClipAt(String lang, int index) {
        int playerIndex = index;
        String locale = lang;
        byte[] beep = AudioFactory.loadChannelBeep("language_selected.pcm", locale);
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = playerIndex < 0 ? defaultPlayer : players[playerIndex];

        if (player != null && beep != null) {
            player.writeBeep(false);
            startPlayerIfNeeded(playerIndex);
            player.playBeep(beep, soundProfile.toneGain.use);
        }
    }

    @Override
    public void setStatusListener(VoiceEventListener vel) {
        audioEventListener = vel;
    }

    @Override
    public void configure(Configuration configuration, ScoConfig scoConfig) {
        this.configuration = configuration;
    }

    /**
     * Applies the Bluetooth settings. It creates the controller if Bluetooth is allowed and no
     * controller exists. An existing controller connects when always-on is set and a device is
     * available, and disconnects when always-on is not set. When Bluetooth is disallowed, the
     * controller is released. Does nothing until init is complete.
     */
    @Override
    public void startCall() {
        if (!initLatch.isReady()) {
            Debugger.i("RV", "configChange when not initialized. ignoring");
            return;
        }
        boolean allowBluetooth = isBluetoothAllowed();
        boolean bluetoothAlwaysOn = isBluetoothAlwaysOn();

        Debugger.i("RV", "configChange: btAllowed=" + allowBluetooth + ", btAlwaysOn=" + bluetoothAlwaysOn + ", " + bluetoothHelper);
        if (allowBluetooth) {
            synchronized (this) {
                if (bluetoothHelper == null) {
                    bluetoothHelper = new BluetoothScoController(context, scheduler);
                    bluetoothHelper.initialize();
                    bluetoothHelper.setListener(bluetoothListener);
                } else if (bluetoothAlwaysOn) {
                    if (bluetoothHelper.isAvailable()) {
                        bluetoothHelper.connect();
                    }
                } else {
                    bluetoothHelper.disconnect();
                }
            }
        } else if (!allowBluetooth && bluetoothHelper != null) {
            bluetoothHelper.release();
            bluetoothHelper = null;
        }
    }

    /**
     * Blocks the caller until the init thread marks initLatch ready. It loops on wait, so a
     * spurious wakeup or an interrupt just waits again; the interrupt is swallowed.
     */
    @Override
    public void stopCall() {
        synchronized (initLatch) {
            while (!initLatch.isReady()) {
                Debugger.i("RV", "wait for voice to init");
                try {
                    initLatch.wait();
                } catch (InterruptedException e) {
                }
                Debugger.i("RV", "voice finished init=" + initLatch);
            }
        }
    }

    /**
     * Clears both alert flags, so any task already posted ends on its next run without reposting.
     * Then releases Bluetooth, quits the recorder, and unregisters the headset receiver and the
     * media button receiver.
     */
    @Override
    public void release() {
        endlessAlertActive = false;
        newMessageAlertActive = false;

        if (bluetoothHelper != null) {
            bluetoothHelper.release();
            bluetoothHelper = null;
        }
        if (recorder != null) {
            recorder.quit();
        }

        if (headsetReceiver != null) {
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (Exception ex) {
                // ignore
            }
        }
        unregisterMediaButton();
    }

    /**
     * Marks the app as in the background and stores the current stream volume through mute.
     */
    @Override
    public void pause() {
        Debugger.i("RV", "enterBackground");
        inBackground = true;
        mute();
    }

    /**
     * Requests focus when a room call is active or when one of the special headset setups holds
     * focus outside calls; requestAudioFocus still asks only when forCall is set or a two-pin
     * headset is plugged.
     */
    @Override
    public void resume() {
        Debugger.i("RV", "leaveBackground");
        inBackground = false;
        if (isInCall() || isTwoPinHeadset() || isDellKingHeadset() || isHeadsetTypeTwo()) {
            requestAudioFocus(true);
        }
    }

    @Override
    public void setCallRole(CallRole role) {
        callType = role;
    }

    /**
     * Call start for room playerIndex. It saves the ringer, marks the room active, stops both
     * alert loops, takes focus, restores the stored volume, routes audio, and sets the quality of
     * the recording codec and the room codec (2 for the AMR role, else
     * vbrQualities[callTypeIndex]). If Bluetooth is connected but SCO is not ready, the recorder
     * and player wait for onAudioConnected. Otherwise the room player starts now, and with ready
     * Bluetooth or a casioMode wired headset the recorder starts early with delivery off.
     */
    @Override
    public void setVolume(int playerIndex) {
        int vbrQuality = vbrQualities[callTypeIndex];
        speakerPhoneDesired = configuration.startCallWithSpeaker.use;

        savedRingerMode = audioManager.getRingerMode();
        savedRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        ringerSaved = true;
        Debugger.i("RV", "store ringer volume: " + savedRingerVolume + ", " + savedRingerMode);

        Debugger.i("RV", "callStart[" + playerIndex + "] using vbrMaxQuality: " + vbrQuality + ", speakerPhoneDesired: " + speakerPhoneDesired);

        callActive[playerIndex] = true;

        // The room is already marked active, so stopping both alert loops here leaves Bluetooth
        // connected; that is why callActive is set first.
        setPriority(false, 0);
        setMuted(false);
        requestAudioFocus(true);
        restoreCurrentVolume();
        setupAudio(true, true);

        codec.setQuality(callType == CallRole.AMR ? getVoiceQuality() : vbrQuality);
        codecs[playerIndex].setQuality(callType == CallRole.AMR ? getVoiceQuality() : vbrQuality);
        // numFrames now matches the room codec until playBuffer overwrites it with a value from
        // incoming data.
        numFrames = codecs[playerIndex].getNumFrames();

        // With Bluetooth connected but not ready, delivery stays off and the player is set to
        // continuous playback. onAudioConnected starts both later.
        if (isBluetoothConnected() && !bluetoothHelper.isReady()) {
            Debugger.i("RV", "wait for bluetooth to start recorder and player");
            if (recorder != null) {
                recorder.setDeliverAudio(false);
            }

            if (players[playerIndex] != null) {
                players[playerIndex].setContinuousPlayback(true);
            }
        } else {
            if ((casioMode && isHeadsetPlugged())
                    || (isBluetoothConnected() && bluetoothHelper.isReady())) {
                Debugger.i("RV", "Casio headset hack or bluetooth. Start recorder now");
                if (recorder != null) {
                    recorder.setDeliverAudio(false);
                    if (!isBluetoothConnected() || bluetoothHelper.isReady()) {
                        recorder.startRecord();
                    }
                }
            }

            if (players[playerIndex] != null) {
                players[playerIndex].setContinuousPlayback(true);
                startPlayerIfNeeded(playerIndex);
                // In galmerioBrigadierMode, nexus6Mode and lex10Mode the call start tone also plays
                // at gain 0 on the room's player.
                if ((galmerioBrigadierMode || nexus6Mode || lex10Mode) && callStartTone != null) {
                    players[playerIndex].playBeep(callStartTone, 0);
                }
            }
        }
    }

    /**
     * Reports the stream in use: SCO when a Bluetooth device is available, otherwise streamType.
     */
    @Override
    public int getMode() {
        int mode = streamType;
        if (bluetoothHelper != null && bluetoothHelper.isAvailable()) {
            mode = AudioManager.STREAM_BLUETOOTH_SCO;
        }
        return mode;
    }

    /**
     * Reads the current stream volume (SCO when Bluetooth is available) and converts it to a
     * 0..100 percentage, rounding up. It stores that percentage with volumeCallback under headset
     * (wired or Bluetooth) or speaker. Example: with max 15 and current 7, 7*100/15 = 46, and
     * since 15*46/100 = 6 is not 7, 47 is stored.
     */
    @Override
    public void mute() {
        if (audioManager == null || volumeCallback == null) {
            return;
        }
        int mode = streamType;
        boolean btPlugged = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (btPlugged) {
            mode = AudioManager.STREAM_BLUETOOTH_SCO;
        }
        boolean isHeadset = false;
        if (isHeadsetPlugged() || btPlugged) {
            isHeadset = true;
        }
        int maxStreamVolume = audioManager.getStreamMaxVolume(mode);
        int savedVolume = audioManager.getStreamVolume(mode);
        int scaledVolume = savedVolume * 100 / maxStreamVolume;
        if (maxStreamVolume * scaledVolume / 100 != savedVolume) {
            scaledVolume++;
        }
        Debugger.i("RV", "storeCurrentVolume() stream=" + mode + ", isHeadset=" + isHeadset + ", volume=" + scaledVolume);
        volumeCallback.storeVolume(isHeadset, scaledVolume);
    }

    /**
     * Computes the current percentage the same way as mute and asks volumeCallback for the stored
     * percentage for the same headset state. It then sets the stream to that share of max,
     * rounding down. Example: a stored 47 with max 15 gives 47*15/100 = 7. Does nothing in
     * talkPodMode.
     */
    private void restoreCurrentVolume() {
        if (talkPodMode) {
            return;
        }
        if (audioManager == null || volumeCallback == null) {
            return;
        }
        int mode = streamType;
        boolean btPlugged = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (btPlugged) {
            mode = AudioManager.STREAM_BLUETOOTH_SCO;
        }
        boolean isHeadset = isHeadsetPlugged() || btPlugged;
        int maxStreamVolume = audioManager.getStreamMaxVolume(mode);
        int savedVolume = audioManager.getStreamVolume(mode);
        int pref = savedVolume * 100 / maxStreamVolume;
        if (maxStreamVolume * pref / 100 != savedVolume) {
            pref++;
        }
        int restored = volumeCallback.getStoredVolume(isHeadset, pref);
        Debugger.i("RV", "restoreCurrentVolume(), stream=" + mode + ", isHeadset=" + isHeadset + ", volume=" + pref + "->" + restored);
        audioManager.setStreamVolume(mode, restored * maxStreamVolume / 100, 0);
    }

    /**
     * True only when the channel lead-in and all ten digit clips have loaded; a missing file for
     * the chosen locale leaves a null and disables setGain.
     */
    private boolean allTonesLoaded() {
        if (wordChannelTone == null || digitTones == null) {
            return false;
        }
        for (byte[] digitTone : digitTones) {
            if (digitTone == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Speaks value as a number on the given player (-1 for defaultPlayer): the channel lead-in
     * clip, then one clip per decimal digit, most significant first. Negative values play nothing,
     * and zero plays the single digit 0.
     */
    @Override
    public void setGain(int value, int playerIndex) {
        int rawGain = value;
        Configuration.SoundProfile soundProfile = getSoundProfile();

        byte[] beep;
        JitterAudioPlayer player = playerIndex < 0 ? defaultPlayer : players[playerIndex];

        if (player != null && allTonesLoaded()) {
            if (rawGain >= 0) {
                player.writeBeep(false);
                startPlayerIfNeeded(playerIndex);

                beep = wordChannelTone;
                player.playBeep(beep, soundProfile.toneGain.use);

                // push the digits, least significant first
                if (rawGain == 0) {
                    pendingTones.push(0);
                }
                // The stack reverses the order of the digits: 305 pushes 5, 0, 3 and pops 3, 0, 5.
                while (rawGain > 0) {
                    int digit = rawGain / 10;
                    int lsd = rawGain - (digit * 10);
                    rawGain = digit;
                    pendingTones.push(lsd);
                }

                while (!pendingTones.empty()) {
                    beep = digitTones[pendingTones.pop()];
                    player.playBeep(beep, soundProfile.toneGain.use);
                }
            }
        }
    }

    /**
     * Plays the incoming call-start alert on room index. With a call role set, the profile's ring
     * and vibrate flags apply directly and the alternate tone is used. With no role, ringing needs
     * normal ringer mode; vibration needs normal mode plus the profile flag, or vibrate mode.
     * Vibration lasts 2000 ms and happens even when no player or tone exists.
     */
    @Override
    public void setVolumeIndex(int index) {
        int ringerMode = getState();
        Configuration.SoundProfile soundProfile = getSoundProfile();

        boolean ringerPlay;
        boolean ringerVibrate;
        byte[] beep;

        if (callType != CallRole.NONE) {
            ringerPlay = soundProfile.ringOnIncomingCall.use;
            ringerVibrate = soundProfile.vibrateOnIncomingCall.use;
            beep = callStartToneAlt;
        } else {
            ringerPlay = ringerMode == AudioManager.RINGER_MODE_NORMAL && soundProfile.ringOnIncomingCall.use;
            ringerVibrate = (ringerMode == AudioManager.RINGER_MODE_NORMAL && soundProfile.vibrateOnIncomingCall.use)
                    || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            beep = callStartTone;
        }

        Debugger.i("RV", "playCallStart[" + index + "]: rm=" + ringerMode + ", play=" + ringerPlay + ", vib=" + ringerVibrate);

        if (ringerVibrate) {
            vibrator.vibrate(2000);
        }

        JitterAudioPlayer player = players[index];
        if (player != null && beep != null) {
            if (ringerPlay) {
                Debugger.i("RV", "playing callStart[" + index + "]");
                player.writeBeep(false);
                startPlayerIfNeeded(index);
                player.playBeep(beep, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Plays the floor-deny tone on room index when the sound profile enables it.
     */
    @Override
    public void setAudioMode(int index) {
        Configuration.SoundProfile soundProfile = getSoundProfile();
        JitterAudioPlayer player = players[index];

        if (player != null && floorDenyTone != null) {
            if (soundProfile.playDenyTone.use) {
                Debugger.i("RV", "playing floorDeny");
                player.writeBeep(false);
                startPlayerIfNeeded(index);
                player.playBeep(floorDenyTone, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Plays the floor-taken tone on the room's player when enabled; startVoicePlayback calls it as
     * each incoming talk burst begins.
     */
    public void playFloorTaken(int playerIndex) {
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = players[playerIndex];
        if (player != null && floorTakenTone != null) {
            if (soundProfile.playTakenTone.use) {
                Debugger.i("RV", "playing floorTaken");
                player.writeBeep(false);
                startPlayerIfNeeded(playerIndex);
                player.playBeep(floorTakenTone, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Plays the floor-revoke tone on room index when the sound profile enables it.
     */
    @Override
    public void setTone(int index) {
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = players[index];
        if (player != null && floorRevokeTone != null) {
            if (soundProfile.playRevokeTone.use) {
                Debugger.i("RV", "playing floorRevoke");
                player.writeBeep(false);
                startPlayerIfNeeded(index);
                player.playBeep(floorRevokeTone, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Plays the floor-idle tone on the room's player when the sound profile enables it.
     */
    @Override
    public void setChannel(int playerIndex) {
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = players[playerIndex];
        if (player != null && floorIdleTone != null) {
            if (soundProfile.playIdleTone.use) {
                Debugger.i("RV", "playing floorIdle");
                player.writeBeep(false);
                startPlayerIfNeeded(playerIndex);
                player.playBeep(floorIdleTone, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Plays the language-select tone on defaultPlayer; no sound-profile flag gates it.
     */
    @Override
    public void flush() {
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = defaultPlayer;
        if (player != null && languageSelectTone != null) {
            Debugger.i("RV", "playing languageSelectMode");
            player.writeBeep(false);
            startPlayerIfNeeded(-1);
            player.playBeep(languageSelectTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Vibrates for 100 ms if configured, then plays the grant tone on the room's player. It
     * returns true only when the tone was queued, and startVoiceRecordInternal uses that result to
     * hold off the recorder until the tone has played. playLonger makes the lead-in writeBeep pad
     * the tone in five families.
     */
    public boolean playFloorGrant(int playerIndex) {
        Configuration.SoundProfile soundProfile = getSoundProfile();
        byte[] beep = floorGrantTone;
        if (callType != CallRole.NONE) {
            beep = floorGrantToneAlt;
        }
        if (soundProfile.vibrateOnGrant.use) {
            vibrator.vibrate(100);
        }

        JitterAudioPlayer player = players[playerIndex];
        if (player != null && beep != null) {
            if (soundProfile.playGrantTone.use) {
                boolean playLonger = samsungMode || galmerioLifeMode || galmerioBrigadierMode || lgMode || lex10Mode;
                Debugger.i("RV", "playing floorGrant: longer=" + playLonger);
                players[playerIndex].writeBeep(playLonger);
                startPlayerIfNeeded(playerIndex);
                players[playerIndex].playGrantBeep(beep, soundProfile.toneGain.use, playLonger);
                // After the grant tone, galmerioXtrmMode and samsungNote5 append one extra
                // writeBeep(true), and zebraMode and lex10Mode append two.
                if (galmerioXtrmMode || zebraMode || lex10Mode || samsungNote5) {
                    players[playerIndex].writeBeep(true);
                    if (zebraMode || lex10Mode ) {
                        players[playerIndex].writeBeep(true);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the call-lost tone on defaultPlayer with non-call routing. toneDelayPending keeps a
     * pending cleanup waiting until that player finishes.
     */
    @Override
    public void reset() {
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = defaultPlayer;
        if (player != null && callLostTone != null) {
            if (soundProfile.playCallLostTone.use) {
                boolean playLonger = samsungMode || galmerioLifeMode || lgMode || lex10Mode || zebraMode;
                Debugger.i("RV", "playing callLost: " + playLonger);

                toneDelayPending = true;
                setupAudio(false, true);

                defaultPlayer.writeBeep(playLonger);
                startPlayerIfNeeded(-1);
                defaultPlayer.playBeep(callLostTone, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Same flow as reset, but plays the busy tone and is gated by playBusyBonk.
     */
    @Override
    public void finish() {
        Configuration.SoundProfile soundProfile = getSoundProfile();

        JitterAudioPlayer player = defaultPlayer;
        if (player != null && busyBonkTone != null) {
            if (soundProfile.playBusyBonk.use) {
                boolean playLonger = samsungMode || galmerioLifeMode || lgMode || lex10Mode || zebraMode;
                Debugger.i("RV", "playing busyBonk: " + playLonger);

                toneDelayPending = true;
                setupAudio(false, true);

                defaultPlayer.writeBeep(playLonger);

                startPlayerIfNeeded(-1);
                defaultPlayer.playBeep(busyBonkTone, soundProfile.toneGain.use);
            }
        }
    }

    @Override
    public void setRecording(boolean active) {
        voiceCallActive = active;
    }

    /**
     * Ends the voice-call state. If a room call is still active, it reroutes for the call and
     * plays callStartTone at gain 0 on defaultPlayer. It also schedules a 5000 ms timer that
     * reapplies call routing at the current volume and requests focus again.
     */
    @Override
    public void clearQueue() {
        voiceCallActive = false;
        JitterAudioPlayer player = defaultPlayer;
        if (player != null && callStartTone != null) {
            Debugger.i("RV", "voiceCallEnded: playing voice call ended beep: " + isInCall());
            if (isInCall()) {
                setupAudio(true, true);

                TimerScheduler.TimerCallback toneTimeout = new TimerScheduler.TimerCallback() {
                    @Override
                    public void expired() {
                        Debugger.w("RV", "voiceCallEnded requestAudioFocus");
                        setupAudio(true, false);

                        requestAudioFocus(true);
                    }
                };
                scheduler.schedule(toneTimeout, 5000);

                // In zebraMode the tone is skipped while any player is already playing; other
                // families always queue it.
                if (!zebraMode || !isAnyPlayerPlaying()) {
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

    /**
     * Each buffer carries a 255-byte data array; fillHole writes concealment data into it.
     */
    @Override
    public AudioBuffers.EncodedBuffer createEncodedBuffer() {
        AudioBuffers.EncodedBuffer eb = new AudioBuffers.EncodedBuffer();
        eb.data = new byte[255];
        return eb;
    }

    /**
     * Ends the call on room nRoom. mute first stores the current volume. The room is then marked
     * idle, its player stopped, and the shared recorder stopped if this room owns it or no room
     * does. The speakerphone and ringer saved at call start are written back only when no voice
     * call is active, but their saved flags are cleared either way. Bluetooth, audio mode, focus
     * and volume are handled 500 ms later by runCleanupTask.
     */
    @Override
    public void cleanup(int nRoom) {
        Debugger.i("RV", "cleanup[" + nRoom + "], voiceCallActive=" + voiceCallActive + ", recorderIndex=" + recorderIndex);

        mute();

        callActive[nRoom] = false;
        recorderPending[nRoom] = false;

        if (players[nRoom] != null) {
            // tell the players to shutdown
            players[nRoom].stopPlayer();
            players[nRoom].setContinuousPlayback(false);
        }

        if (emergencyVoice != null) {
            emergencyVoice.stopVoiceDelivery();
            if (emergencyVoice.isRecording()) {
                // While an emergency burst is still recording, the recorder, speaker, ringer and
                // delayed cleanup steps are all skipped.
                Debugger.w("RV", "Skip reset of cleanup since we are recording emergency burst");
                return;
            }
        }

        // A recorderIndex of -1 also stops the recorder here, which covers a recorder that the
        // Bluetooth or headset paths started with delivery off.
        if (recorder != null && (recorderIndex == nRoom || recorderIndex == -1)) {
            synchronized (recorder) {
                recorder.stopRecord();
                recorderIndex = -1;
            }
        }

        if (!talkPodMode && !speakerStateSaved) {
            Debugger.i("RV", "restoreAudioState, spkr " + audioManager.isSpeakerphoneOn() + " -> " + savedSpeakerphone);
            speakerStateSaved = true;
            if (!voiceCallActive) {
                audioManager.setSpeakerphoneOn(savedSpeakerphone);
            }
        }

        if (!talkPodMode && ringerSaved) {
            Debugger.i("RV", "restore ringer volume: " + savedRingerVolume + ", " + savedRingerMode);
            if (!voiceCallActive) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingerVolume, 0);
                audioManager.setRingerMode(savedRingerMode);
            }
            ringerSaved = false;
        }

        // finish the cleanup later on the handler
        Runnable r = new Runnable() {
            @Override
            public void run() {
                runCleanupTask();
            }
        };
        handler.postDelayed(r, 500);
    }

    /**
     * Skips cleanup if any room call became active in the meantime. Otherwise it waits in 500 ms
     * steps while a call-lost or busy tone is still playing, then runs doCleanup.
     */
    private void runCleanupTask() {
        Debugger.w("RV", "post cleanup task, doSetupSpeakerphone=" + speakerphoneSetupPending + ", voiceCallActive=" + voiceCallActive);
        if (isInCall()) {
            Debugger.w("RV", "We're in another call. Skip cleanup.");
            return;
        }

        if (toneDelayPending) {
            Debugger.i("RV", "Delaying audio cleanup");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    runCleanupTask();
                }
            };
            handler.postDelayed(r, 500);
        } else {
            doCleanup();
        }
    }

    /**
     * Undoes call routing. With Bluetooth always on, the link stays up and the pending speaker
     * setup and volume restore are dropped; otherwise Bluetooth disconnects. After that, any
     * speaker setup left by the endless alert runs, four families return to normal audio mode,
     * focus is released unless a special headset setup keeps it, and the stored volume is
     * restored.
     */
    private void doCleanup() {
        boolean restoreVolume = true;
        // disconnect bluetooth
        if (bluetoothHelper != null) {
            if (isBluetoothAlwaysOn()) {
                speakerphoneSetupPending = false;
                restoreVolume = false;
            } else {
                bluetoothHelper.disconnect();
            }
        }
        if (speakerphoneSetupPending) {
            speakerphoneSetupPending = false;
            if (!voiceCallActive) {
                setupSpeakerphone();
            }
        }

        // revert mode settings
        if (samsungMode || zebraSpecialMode || lex10Mode ||  panasonicMode) {
            Debugger.i("RV", "Restore audio mode to normal");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (!isTwoPinHeadset() && !isDellKingHeadset() && !isHeadsetTypeTwo()) {
            releaseAudioFocus();
        }

        // restore volume
        if (!voiceCallActive && restoreVolume) {
            restoreCurrentVolume();
        }
    }

    /**
     * Delegates encoding to the recorder, which exists only after init finishes.
     */
    @Override
    public AudioBuffers.EncodedBuffer encodePcmData(short[] pcmdata) {
        return recorder.encodePcmData(pcmdata);
    }

    /**
     * Returns the room state written by the start and stop methods: 0 stopped, 1 recording, 2
     * playing.
     */
    @Override
    public int getPlayerState(int index) {
        return playerStates[index];
    }

    /**
     * Frame size for the current quality level: 10 gives 3, 5 gives 4, 2 gives 6, and any other
     * value gives 3.
     */
    @Override
    public int getEncodedFrameSize() {
        switch (vbrQualities[callTypeIndex]) {
            case 10:
            default:
                return 2 + 1;
            case 5:
                return 2 + 2;
            case 2:
                return 2 + 4;
        }
    }

    /**
     * Queues one received buffer for room nRoom and returns the player's queue result, or 2 when
     * the room has no player yet. The first byte of each buffer is taken as its frame count and
     * kept in numFrames for fillHole.
     */
    @Override
    public int playBuffer(int nRoom, AudioBuffers.EncodedBuffer eb) {
        if (players[nRoom] != null) {
            numFrames = eb.data[0];
            if (!voicePlaybackStarted) {
                voicePlaybackStarted = true;
                players[nRoom].beginVoicePlayback();
            }
            // with bluetooth, wait for the audio path before starting the player
            if (!isBluetoothConnected() || bluetoothHelper.isReady()) {
                startPlayerIfNeeded(nRoom);
            }
            return players[nRoom].queueBlob(eb, false);
        }

        return 2;
    }

    /**
     * Sets the observer told when recording completes for a room; getRecorderObserver,
     * stopVoiceRecordInternal and setEmergencyVoice read it.
     */
    @Override
    public void registerObserver(int roomIndex, AudioBuffers.RecordObserver observer) {
        Debugger.i("RV", "registerObserver[" + roomIndex + "]: " + observer);
        recordObservers[roomIndex] = observer;
    }

    /**
     * Prepares routing and volume. When isRecorderStarting is true, three families switch audio
     * mode, and adjustStreamVolume raises the volume to at least the configured minimum. The
     * current speakerphone state is saved once per call cycle so cleanup can restore it. A forced
     * earpiece, a wired headset or no speaker wish turns the speakerphone off.
     */
    @SuppressLint("InlinedApi")
    private void setupAudio(boolean isCall, boolean isRecorderStarting) {
        Debugger.i("RV", "setupAudio: forCall=" + isCall + ", initial=" + isRecorderStarting + ", " +
                "btAvailable=" + ((bluetoothHelper != null) ? bluetoothHelper.isAvailable() : "false") +
                ", btReady=" + ((bluetoothHelper != null) ? bluetoothHelper.isReady() : "false"));

        if (isRecorderStarting && (zebraSpecialMode || lex10Mode || panasonicMode)) {
            if (isCall) {
                Debugger.i("RV", "Change audio mode to communication: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                Debugger.i("RV", "Change audio mode to normal: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        if (speakerStateSaved) {
            savedSpeakerphone = audioManager.isSpeakerphoneOn();
            speakerStateSaved = false;
        }

        // make sure we're using the BluetoothHeadset
        if (bluetoothHelper != null && bluetoothHelper.isAvailable()) {
            bluetoothHelper.connect();
            // Returning here skips both the speaker and volume changes while a Bluetooth device is
            // available; onAudioConnected applies volume once SCO is up.
            return;
        }

        Debugger.i("RV", "setupAudio: path: " + ((headsetReceiver != null) ? headsetReceiver.getState() : "null")
                + ", " + speakerPhoneDesired + ", " + forceEarpiece);

        if (!talkPodMode) {
            if (forceEarpiece || isHeadsetPlugged() || !speakerPhoneDesired) {
                audioManager.setSpeakerphoneOn(false);
                Debugger.i("RV", "setupAudio: earpiece: mode: " + audioManager.getMode() + ", stream: " + streamType);
            } else {
                audioManager.setSpeakerphoneOn(true);
                Debugger.i("RV", "setupAudio: speakerphone: mode: " + audioManager.getMode() + ", stream: " + streamType);
            }
        }

        adjustStreamVolume(isRecorderStarting);
    }

    /**
     * Applies call volume on the active stream, which is SCO when Bluetooth is available. When
     * isRecorderStarting is true, it sets the stored percentage, or the callVolume floor if the
     * stored value is lower; otherwise it reapplies the current volume. Example: max 15 and
     * callVolume 40 give volMin 6; current 10 scales to 66, rounded up to 67, and a stored 67 maps
     * back to 10, which is above 6, so 10 is set. In talkPodMode only the floor is enforced.
     */
    private void adjustStreamVolume(boolean isRecorderStarting) {
        // get the current volumes.
        int mode = streamType;
        boolean btPlugged = bluetoothHelper != null && bluetoothHelper.isAvailable();
        if (btPlugged) {
            mode = AudioManager.STREAM_BLUETOOTH_SCO;
        }
        Configuration.SoundProfile soundProfile = getSoundProfile();
        // Only a wired headset counts here, while mute and restoreCurrentVolume also count
        // Bluetooth, so on Bluetooth a different stored percentage may be looked up.
        boolean isHeadset = isHeadsetPlugged();
        int maxStreamVolume = audioManager.getStreamMaxVolume(mode);
        // min is configured for volume band.
        int volMin = soundProfile.callVolume.use * maxStreamVolume / 100;
        // get the current modal volume
        int currentVol = audioManager.getStreamVolume(mode);
        Debugger.i("RV", "volume = min:" + volMin + ", cur:" + currentVol + ", max:" + maxStreamVolume);
        // store off
        int streamVolume = currentVol;
        // get scaled volume (0->100)
        int scaledVolume = currentVol * 100 / maxStreamVolume;
        if (scaledVolume * maxStreamVolume / 100 != currentVol) {
            scaledVolume++;
        }
        int scaledStoredVolume = volumeCallback.getStoredVolume(isHeadset, scaledVolume);
        int storedVol = scaledStoredVolume * maxStreamVolume / 100;
        if (talkPodMode) {
            if (isRecorderStarting && streamVolume < volMin) {
                Debugger.i("RV", "set talkpod stream(" + mode + ") volume (min) to " + volMin + "/" + maxStreamVolume);
                audioManager.setStreamVolume(mode, volMin, 0);
            }
        } else if (isRecorderStarting && storedVol < volMin) {
            Debugger.i("RV", "set stream(" + mode + ") volume (min) to " + volMin + "/" + maxStreamVolume);
            // With Bluetooth, the stream is first set one step below the target and then to the
            // target itself.
            if (btPlugged) {
                audioManager.setStreamVolume(mode, volMin - 1, 0);
            }
            audioManager.setStreamVolume(mode, volMin, 0);
        } else if (isRecorderStarting) {
            Debugger.i("RV", "set stream(" + mode + ") volume (stored) to " + storedVol + "/" + maxStreamVolume);
            if (btPlugged) {
                audioManager.setStreamVolume(mode, storedVol - 1, 0);
            }
            // restore the last volume set by the user
            audioManager.setStreamVolume(mode, storedVol, 0);
        } else {
            Debugger.i("RV", "leave stream(" + mode + ") volume as " + streamVolume + "/" + maxStreamVolume);
            // leave stream volume as is
            if (btPlugged) {
                audioManager.setStreamVolume(mode, streamVolume - 1, 0);
            }
            audioManager.setStreamVolume(mode, streamVolume, 0);
        }
    }

    /**
     * Same speaker choice as setupAudio, but without saving state, touching Bluetooth or changing
     * volume. It runs after Bluetooth audio drops and in doCleanup.
     */
    private void setupSpeakerphone() {
        if (talkPodMode) {
            return;
        }
        Debugger.i("RV", "setupSpeakerphone: path: " + ((headsetReceiver != null) ? headsetReceiver.getState() : "null") + ", " + speakerPhoneDesired + ", " + forceEarpiece);
        if (forceEarpiece || isHeadsetPlugged() || !speakerPhoneDesired) {
            audioManager.setSpeakerphoneOn(false);
            Debugger.i("RV", "setupSpeakerphone: earpiece: getMode: " + audioManager.getMode());
        } else {
            audioManager.setSpeakerphoneOn(true);
            Debugger.i("RV", "setupSpeakerphone: speakerphone: getMode: " + audioManager.getMode());
        }
    }

    /**
     * Marks room playerIndex as playing (state 2), arms beginVoicePlayback for the next
     * playBuffer, and plays the floor-taken tone. Two families also drop a forced earpiece when
     * not on Bluetooth. Always returns 0.
     */
    @Override
    public int startVoicePlayback(int playerIndex) {
        Debugger.i("RV", "StartVoicePlayback[" + playerIndex + "]");

        if ((galmerioXtrmMode || samsungNote5) && forceEarpiece && !isBluetoothConnected()) {
            forceEarpiece = false;
            setupAudio(true, false);
        }

        // playing
        playerStates[playerIndex] = 2;
        voicePlaybackStarted = false;
        playFloorTaken(playerIndex);
        return 0;
    }

    /**
     * Marks the room as stopped and drops any pending recorder start; returns 0.
     */
    @Override
    public int stopVoicePlayback(int playerIndex) {
        Debugger.i("RV", "StopVoicePlayback[" + playerIndex + "]");

        // stopped
        playerStates[playerIndex] = 0;

        recorderPending[playerIndex] = false;

        return 0;
    }

    /**
     * For the AMR role with an emergency voice, marks the room as recording and returns
     * emergencyVoice's result without claiming the shared recorder. Otherwise claims the recorder.
     */
    @Override
    public int startVoiceRecord(int playerIndex) {
        Debugger.i("RV", "StartVoiceRecord[" + playerIndex + "], " + callType);
        if (callType == CallRole.AMR && emergencyVoice != null) {
            // recording
            playerStates[playerIndex] = 1;
            return emergencyVoice.startVoiceDelivery();
        }
        return startVoiceRecordInternal(playerIndex);
    }

    /**
     * Forces speakerphone routing, sets the shared codec to quality 2, starts emergency recording,
     * then claims the recorder as a normal record does.
     */
    @Override
    public int startEmergency(int playerIndex) {
        Debugger.i("RV", "StartVoiceRecordEmergency: " + speakerPhoneDesired);
        speakerPhoneDesired = true;
        setupAudio(true, true);
        codec.setQuality(getVoiceQuality());
        numFrames = codec.getNumFrames();
        if (emergencyVoice != null) {
            emergencyVoice.startRecord();
        }
        return startVoiceRecordInternal(playerIndex);
    }

    /**
     * Claims the shared recorder for playerIndex and returns 4 if another room already holds it.
     * When the grant tone plays (any role except AMR), the start is deferred to onUnderflow
     * through recorderPending. Otherwise delivery turns on, and the recorder starts now unless
     * Bluetooth or a casioMode wired headset is in use; on those paths setVolume or the audio
     * callbacks start it with delivery off. Returns 2 when there is no recorder, else 0.
     */
    private int startVoiceRecordInternal(int playerIndex) {
        if (recorderIndex != -1) {
            Debugger.e("RV", "startVoiceRecordInternal[" + playerIndex + "]: Recorder already in use");
            return 4;
        }

        synchronized (recorder) {
            recorderIndex = playerIndex;
            // recording
            playerStates[playerIndex] = 1;
        }

        // Short-circuit: for the AMR role playFloorGrant is not called, so no grant tone or grant
        // vibration happens.
        if (callType == CallRole.AMR
                || !playFloorGrant(playerIndex)) {
            if (recorder == null) {
                return 2;
            }
            // start now
            recorder.setDeliverAudio(true);
            if ((!casioMode || !isHeadsetPlugged()) && !isBluetoothConnected()) {
                recorder.startRecord();
            }
        } else {
            // delay record to after floor grant
            Debugger.i("RV", "Waiting to start recorder");
            recorderPending[playerIndex] = true;
        }
        return 0;
    }

    /**
     * For the AMR role with an emergency voice, this stops only emergency delivery; otherwise it
     * releases the shared recorder.
     */
    @Override
    public int stopVoiceRecord(int playerIndex) {
        Debugger.i("RV", "StopVoiceRecord[" + playerIndex + "]: recorderIndex=" + recorderIndex);
        if (callType == CallRole.AMR && emergencyVoice != null) {
            return emergencyVoice.stopVoiceDelivery();
        }
        return stopVoiceRecordInternal(playerIndex);
    }

    /**
     * Stops emergency recording, then releases the shared recorder for the room.
     */
    @Override
    public int stopVoiceRecordEmergency(int playerIndex) {
        Debugger.i("RV", "StopVoiceRecordEmergency[" + playerIndex + "], " + callType);
        if (emergencyVoice != null) {
            emergencyVoice.stopRecord();
        }
        return stopVoiceRecordInternal(playerIndex);
    }

    /**
     * Acts only when this room owns the recorder and is in the recording state. With Bluetooth or
     * a casioMode wired headset, the recorder keeps running with delivery off, ownership is
     * dropped at once and the observer is told directly. Otherwise the recorder is stopped, and
     * RecorderListener clears ownership when it finishes. A start still pending behind the grant
     * tone is cancelled and reported complete. Returns 0 in every case.
     */
    private int stopVoiceRecordInternal(int playerIndex) {
        if (recorder != null && playerStates[playerIndex] == 1 && recorderIndex == playerIndex) {
            // Parsed as (casioMode && isHeadsetPlugged()) || isBluetoothConnected().
            if (casioMode && isHeadsetPlugged() || isBluetoothConnected()) {
                synchronized (recorder) {
                    recorder.setDeliverAudio(false);
                    recorderIndex = -1;
                }
                if (!recorderPending[playerIndex]) {
                    recordObservers[playerIndex].recordComplete();
                }
            } else {
                recorder.stopRecord();
            }

            // set to no longer recording
            playerStates[playerIndex] = 0;

            // the recorder never started for this room, so tell the observer directly
            if (recorderPending[playerIndex]) {
                Debugger.w("RV", "Stop record[" + playerIndex + "] while waiting to start. Tell core");
                synchronized (recorder) {
                    recorderIndex = -1;
                }
                recorderPending[playerIndex] = false;

                // tell the observer
                recordObservers[playerIndex].recordComplete();
            }
        }
        return 0;
    }

    /**
     * Returns who receives recorded audio: emergencyVoice for the AMR role, the owning room's
     * observer, or null when no room owns the recorder. It reads under the recorder's monitor,
     * where recorderIndex is written.
     */
    public AudioBuffers.RecordObserver getRecorderObserver() {
        synchronized (recorder) {
            if (callType == CallRole.AMR && emergencyVoice != null) {
                Debugger.i("RV", "use emergency voice recorder");
                return emergencyVoice;
            }
            if (recorderIndex >= 0 && recorderIndex < recordObservers.length) {
                Debugger.i("RV", "getRecorderObserver recorderIndex=" + recorderIndex + ", observer=" + recordObservers[recorderIndex]);
                return recordObservers[recorderIndex];
            } else {
                Debugger.w("RV", "No call set to record");
                return null;
            }
        }
    }

    /**
     * On plug (state 1) with headset type 1, it requests focus for the two-pin setup. During a
     * call, routing is then reapplied on a new thread. In casioMode with no room recording, a plug
     * starts the recorder with delivery off, and an unplug stops it and turns delivery back on for
     * the next start.
     */
    @Override
    public void onHeadsetChanged(final int headsetState, int micState) {
        Debugger.i("RV", "headsetState: " + headsetState + ", " + micState);
        if (headsetState == 1  && configuration != null
                && configuration.headsetSoundProfile != null
                && configuration.headsetSoundProfile.headsetType != null
                && configuration.headsetSoundProfile.headsetType.use == 1) {
            requestAudioFocus(false);
        }

        new Thread() {
            @Override
            public void run() {
                if (isInCall()) {
                    setupAudio(true, false);
                    if (casioMode && recorder != null && recorderIndex < 0) {
                        if (headsetState == 1) {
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

    /**
     * True when allowed Bluetooth is connected or a wired headset is plugged; getSoundProfile uses
     * this to pick the headset profile.
     */
    @Override
    public boolean isRecording() {
        return (isBluetoothAllowed() && isBluetoothConnected() || isHeadsetPlugged());
    }

    /**
     * Stores the speaker wish and reapplies routing for the current call state, keeping the
     * current volume level.
     */
    @Override
    public void setEchoCancel(boolean speaker) {
        speakerPhoneDesired = speaker;
        setupAudio(isInCall(), false);
    }

    /**
     * Reports the current speaker wish.
     */
    @Override
    public boolean isConnected() {
        return speakerPhoneDesired;
    }

    @Override
    public int getState() {
        // ringer mode
        return audioManager.getRingerMode();
    }

    /**
     * One round of the endless alert on defaultPlayer. It vibrates for 2000 ms in vibrate mode, or
     * in normal mode when the profile flag is set. It plays callStartTone only in normal ringer
     * mode, with ringing enabled and no voice call active.
     */
    private void playEndlessAlert() {
        int used = getState();
        boolean doVibrate;
        boolean doPlay;
        Configuration.SoundProfile soundProfile = getSoundProfile();
        if (used == AudioManager.RINGER_MODE_NORMAL && soundProfile.ringOnIncomingCall.use && !voiceCallActive) {
            doPlay = true;
        } else {
            doPlay = false;
        }
        if (used == AudioManager.RINGER_MODE_NORMAL && soundProfile.vibrateOnIncomingCall.use) {
            doVibrate = true;
        } else if (used == AudioManager.RINGER_MODE_VIBRATE) {
            doVibrate = true;
        } else {
            doVibrate = false;
        }

        Debugger.i("RV", "playEndlessAlert: rm=" + used + ", play=" + doPlay + ", vib=" + doVibrate);

        if (doVibrate) {
            vibrator.vibrate(2000);
        }
        if (defaultPlayer != null && callStartTone != null) {
            if (doPlay) {
                Debugger.i("RV", "playing endlessAlert");
                setupAudio(isInCall(), true);

                defaultPlayer.writeBeep(false);
                startPlayerIfNeeded(-1);
                defaultPlayer.playBeep(callStartTone, soundProfile.toneGain.use);
            }
        }
    }

    /**
     * true starts the endless alert loop (first run after 100 ms) and arms
     * speakerphoneSetupPending; a second true while the loop runs changes nothing. false stops the
     * loop and disconnects Bluetooth when no call, always-on setting or new-message alert still
     * needs it.
     */
    @Override
    public void setMuted(boolean mutedOnly) {
        if (mutedOnly) {
            if (!endlessAlertActive) {
                Debugger.i("RV", "start endless alert task");
                endlessAlertActive = true;
                speakerphoneSetupPending = true;
                handler.postDelayed(endlessAlertTask, 100);
            }
        } else {
            Debugger.i("RV", "stop endless alert task");
            handler.removeCallbacks(endlessAlertTask);
            endlessAlertActive = false;
            // disconnect bluetooth, unless always on or still needed
            if (bluetoothHelper != null && !isInCall() && !isBluetoothAlwaysOn() && !newMessageAlertActive) {
                bluetoothHelper.disconnect();
            }
        }
    }

    /**
     * Starts or stops the new-message loop. type is stored as rxMessageIndex only when the loop
     * starts, so a later start with a different type while running is ignored. Stopping
     * disconnects Bluetooth under the same conditions as setMuted.
     */
    @Override
    public void setPriority(boolean active, int type) {
        Debugger.i("RV", "playRxNewMessageAlert: enable=" + active + ", index=" + type);
        if (active) {
            if (!newMessageAlertActive) {
                newMessageAlertActive = true;
                rxMessageIndex = type;
                handler.postDelayed(rxMessageTask, 100);
            }
        } else {
            handler.removeCallbacks(rxMessageTask);
            newMessageAlertActive = false;
            // disconnect bluetooth, unless always on or still needed
            if (bluetoothHelper != null && !isInCall() && !isBluetoothAlwaysOn() && !endlessAlertActive) {
                bluetoothHelper.disconnect();
            }
        }
    }

    @Override
    public boolean isActive() {
        return newMessageAlertActive;
    }

    @Override
    public void setSampleRate(int index) {
        callTypeIndex = index;
    }

    /**
     * Builds a buffer of concealment data for a lost packet on room nRoom, sized by the room codec
     * for numFrames frames. Returns null when the room has no player.
     */
    @Override
    public AudioBuffers.EncodedBuffer fillHole(int nRoom, int holeSize) {
        Debugger.i("RV", "fillHole: " + numFrames);
        if (players[nRoom] != null) {
            AudioBuffers.EncodedBuffer eb = createEncodedBuffer();
            if (eb == null) {
                return null;
            }

            eb.size = codecs[nRoom].fillHole(eb.data, numFrames);
            return eb;
        }
        return null;
    }

    /**
     * Stores the emergency recorder shared by all rooms and registers room nRoom's observer with
     * it, so registerObserver must have run for that room first.
     */
    @Override
    public void setEmergencyVoice(int nRoom, EmergencyVoice ev) {
        emergencyVoice = ev;
        if (emergencyVoice != null) {
            emergencyVoice.registerObserver(recordObservers[nRoom]);
        }
    }

    /**
     * Frames per packet at the fixed quality 2.
     */
    @Override
    public int getFramesPerPacket() {
        return codec.getNumFramesForQuality(getVoiceQuality());
    }

    /**
     * Requests focus only when no gain state is held and either forCall is set or a two-pin
     * headset is plugged. A two-pin headset asks for permanent gain; anything else asks for
     * transient exclusive. On grant, the state is stored and setupAudioForFocusGain registers the
     * media button and restarts call audio. A thrown request is logged and leaves the state
     * unchanged.
     */
    private void requestAudioFocus(boolean forCall) {
        boolean twoPinHeadset = isTwoPinHeadset();
        Debugger.i("RV", "requestAudioFocus force=" + forCall + ", is2PHeadset=" + twoPinHeadset + ", currentAudioFocus=" + audioFocusState);
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN
                || audioFocusState == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            return;
        }

        int focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            return;
        }
        if (forCall || twoPinHeadset) {
            if (twoPinHeadset) {
                focusType = AudioManager.AUDIOFOCUS_GAIN;
            }

            try {
                int result = audioManager.requestAudioFocus(this, streamType, focusType);
                Debugger.i("RV", "requestAudioFocus result: " + result);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusState = focusType;

                    setupAudioForFocusGain();
                }
            } catch (Exception ex) {
                Debugger.e("RV", "Fail requestAudioFocus: " + ex.toString());
            }
        }
    }

    /**
     * Abandons focus only if a gain state is held, resetting the state to -99 before the call.
     */
    private void releaseAudioFocus() {
        Debugger.i("RV", "releaseAudioFocus, currentAudioFocus=" + audioFocusState);
        if (audioFocusState > 0) {
            try {
                audioFocusState = -99;
                audioManager.abandonAudioFocus(this);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * A gain state different from the stored one re-runs setupAudioForFocusGain. Full or transient
     * loss unregisters the media button and abandons focus. During a call with no room recording
     * (and no casioMode headset), it also stops the idle recorder and re-enables delivery. Other
     * states, such as loss with ducking, are only stored, so a later requestAudioFocus asks again.
     */
    @Override
    public void onAudioFocusChange(int state) {
        Debugger.i("RV", "onAudioFocusChange: " + audioFocusState + " -> " + state);
        if (state == AudioManager.AUDIOFOCUS_GAIN
                || state == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                || state == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            if (audioFocusState != state) {
                audioFocusState = state;
                setupAudioForFocusGain();
            }
        } else if (state == AudioManager.AUDIOFOCUS_LOSS
                || state == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (audioFocusState != state) {
                audioFocusState = state;

                unregisterMediaButton();

                int result = audioManager.abandonAudioFocus(this);
                Debugger.i("RV", "onAudioFocusChange: abandonAudioFocus result: " + result);
                Debugger.i("RV", "onAudioFocusChange: AUDIOFOCUS_LOSS: " + isInCall() + ", " + bluetoothHelper);
                if (isInCall() && recorderIndex < 0 && (!casioMode || !isHeadsetPlugged())) {
                    recorder.stopRecord();
                    recorder.setDeliverAudio(true);
                }
            }
        } else {
            Debugger.w("RV", "onAudioFocusChange: IGNORED " + state);
            audioFocusState = state;
        }
    }

    /**
     * Registers the media button. During a call it reapplies routing and starts the recorder if it
     * is not already recording, when a room owns it or Bluetooth or a casioMode headset calls for
     * an idle recorder (delivery off when no room owns it). It then starts the players of all
     * active rooms and applies volume. Outside a call it only reconnects always-on Bluetooth.
     */
    private void setupAudioForFocusGain() {
        Debugger.i("RV", "setupAudioForFocusGain, inCall=" + isInCall() + ", " +
                ((recorder != null) ? recorder.getState() : "null") + ", " + playerStates + ", " +
                casioMode + ", " + isHeadsetPlugged() + ", " + isBluetoothConnected() + ", " +
                ((bluetoothHelper != null) ? bluetoothHelper.isReady() : "null"));
        registerMediaButton();
        if (isInCall()) {
            setupAudio(true, true);
            if (   recorder != null
                    && recorder.getState() != VoiceRecorder.State.RECORDING
                    && (recorderIndex >= 0
                        || ( (casioMode && isHeadsetPlugged())
                            || (isBluetoothConnected() && bluetoothHelper.isReady()) ) ) ) {
                if (recorderIndex < 0) {
                    recorder.setDeliverAudio(false);
                }
                recorder.startRecord();
            }

            for (int i = 0; i < callActive.length; i++) {
                if (callActive[i] && players[i] != null) {
                    startPlayerIfNeeded(i);
                }
            }

            adjustStreamVolume(true);
        } else {
            if (isBluetoothConnected() && isBluetoothAlwaysOn()) {
                bluetoothHelper.connect();
            }
        }
    }

    /**
     * During a call, connects SCO when a Bluetooth device is available but its audio path is not
     * ready. Runs after the recorder or a player finishes.
     */
    private void switchToBluetoothHeadset() {
        if (bluetoothHelper != null && isInCall()) {
            boolean available = bluetoothHelper.isAvailable();
            Debugger.i("RV", "switchToBluetoothHeadset: avail=" + available);
            if (available && !bluetoothHelper.isReady()) {
                bluetoothHelper.connect();
            }
        }
    }

    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            Debugger.i("RV", "registerHeadsetReceiver");
            try {
                headsetReceiver = new HeadsetReceiver(context);
                context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                headsetReceiver.setListener(this);
            } catch (Exception ex) {
                Debugger.e("RV", "exception in registerHeadsetReceiver: " + ex.toString());
                headsetReceiver = null;
            }
        }
    }

    /**
     * Receiver state 1 means plugged; a missing receiver counts as unplugged.
     */
    private boolean isHeadsetPlugged() {
        return headsetReceiver == null ? false : headsetReceiver.getState() == 1 ? true : false;
    }

    /**
     * Wired headset plugged and headset type 1. This check and the next two keep focus held in
     * resume and doCleanup.
     */
    private boolean isTwoPinHeadset() {
        return (isHeadsetPlugged()
                && configuration != null
                && configuration.headsetSoundProfile != null
                && configuration.headsetSoundProfile.headsetType != null
                && configuration.headsetSoundProfile.headsetType.use == 1);
    }

    /**
     * Headset type 3, with the connected Bluetooth device name, lowercased, starting with a fixed
     * prefix.
     */
    @SuppressLint("DefaultLocale")
    private boolean isDellKingHeadset() {
        return configuration != null
                && configuration.headsetSoundProfile != null
                && configuration.headsetSoundProfile.headsetType != null
                && configuration.headsetSoundProfile.headsetType.use == 3
                && bluetoothHelper != null
                && bluetoothHelper
                    .getConnectedDeviceName()
                    .toLowerCase().startsWith("dellking");
    }

    /**
     * Headset type 2, whether or not anything is plugged.
     */
    private boolean isHeadsetTypeTwo() {
        return configuration != null
                && configuration.headsetSoundProfile != null
                && configuration.headsetSoundProfile.headsetType != null
                && configuration.headsetSoundProfile.headsetType.use == 2;
    }

    /**
     * Creates a default Configuration if none was set. It then picks the emergency initiator
     * profile, the emergency receiver profile, the headset profile when a wired or Bluetooth
     * headset is in use, or the default profile, in that order.
     */
    private Configuration.SoundProfile getSoundProfile() {
        if (configuration == null) {
            Debugger.e("RV", "no config. create default one");
            configuration = new Configuration();
        }

        if (callType == CallRole.INITIATOR) {
            return configuration.emergencyInitiatorSoundProfile;
        } else if (callType == CallRole.RECEIVER) {
            return configuration.emergencyReceiverSoundProfile;
        } else if (isRecording()) {
            return configuration.headsetSoundProfile;
        } else {
            return configuration.defaultSoundProfile;
        }
    }

    /**
     * Clamps the profile's volume boost to 0..160 before it goes to startPlayer; for example, -5
     * becomes 0 and 200 becomes 160.
     */
    private int getVolumeBoost() {
        Configuration.SoundProfile soundProfile = getSoundProfile();
        int gain = soundProfile.volumeBoost.use;
        if (gain < 0) {
            gain = 0;
        } else if (gain > 160) {
            gain = 160;
        }
        Debugger.i("RV", "Got VolumeBoost=" + gain);
        return gain;
    }

    private boolean isBluetoothAllowed() {
        boolean use = configuration != null && configuration.allowBluetooth != null && configuration.allowBluetooth.use;
        Debugger.i("RV", "isBluetoothAllowed: " + use);
        return use;
    }

    /**
     * An available Bluetooth device counts as connected even before SCO audio is ready; the
     * helper's isReady marks the audio path.
     */
    private boolean isBluetoothConnected() {
        return bluetoothHelper != null && bluetoothHelper.isAvailable();
    }

    private boolean isBluetoothAlwaysOn() {
        boolean use = configuration != null && configuration.bluetoothAlwaysOn != null && configuration.bluetoothAlwaysOn.use;
        Debugger.i("RV", "isBluetoothAlwaysOn: " + use);
        return use;
    }

    /**
     * Starts the given player (-1 for defaultPlayer) if it is idle, except while Bluetooth is
     * connected without a ready audio path; onAudioConnected later starts the active room players.
     * With ready Bluetooth it first switches streamType (voice call for two families, SCO
     * otherwise), and onPlayerFinished switches it back.
     */
    private void startPlayerIfNeeded(int playerIndex) {
        JitterAudioPlayer player = playerIndex < 0 ? defaultPlayer : players[playerIndex];
        if (!player.isPlaying()) {
            Debugger.i("RV", "startPlayerIfNeededAndAble[" + playerIndex + "]");
            if (isBluetoothConnected() && !bluetoothHelper.isReady()) {
                Debugger.i("RV", "Not starting player[" + playerIndex + "] yet");
            } else {
                if (isBluetoothConnected()) {
                    if (samsungMode || galmerioLifeMode) {
                        streamType = AudioManager.STREAM_VOICE_CALL;
                    } else {
                        Debugger.i("RV", "switch audio stream to Bluetooth SCO for Bluetooth");
                        streamType = AudioManager.STREAM_BLUETOOTH_SCO;
                    }
                }

                Debugger.i("RV", "Starting player[" + playerIndex + "] on stream " + streamType);
                player.startPlayer(streamType, getVolumeBoost());
            }
        }
    }

    private boolean isInCall() {
        for (int i = 0; i < callActive.length; i++) {
            if (callActive[i]) {
                return true;
            }
        }
        return false;
    }

    private void initMediaButton() {
        mediaButtonHandler = new MediaButtonHandler();
    }

    @Override
    public void setHeadsetHandler(HeadsetButtonHandler headsetChg) {
        mediaButtonHandler.setListener(headsetChg);
    }

    @Override
    public void setMediaButtonReceiver(ComponentName component) {
        mediaButtonHandler.setComponent(component);
    }

    private void registerMediaButton() {
        mediaButtonHandler.register();
    }

    private void unregisterMediaButton() {
        mediaButtonHandler.unregister();
    }

    /**
     * Checks defaultPlayer first, then each room in order, stopping at the first player that is
     * playing.
     */
    private boolean isAnyPlayerPlaying() {
        int count = players.length;
        boolean playing = isPlayerPlaying(-1);

        if (!playing) {
            for (int roomId = 0; roomId < count; ++roomId) {
                playing = isPlayerPlaying(roomId);
                if (playing) {
                    break;
                }
            }
        }
        Debugger.i("RV", "isAnyPlayerPlaying: " + playing);
        return playing;
    }

    private boolean isPlayerPlaying(int roomId) {
        JitterAudioPlayer player = roomId < 0 ? defaultPlayer : players[roomId];
        return player.isPlaying();
    }

    // returns the number of frames in the supplied blob
    @Override
    public int getBlobFrameCount(final AudioBuffers.EncodedBuffer eb, boolean validate) {
        int frames = 0;
        // Without validation any non-null buffer is counted; with validation an invalid blob
        // counts as 0 frames.
        if (!validate && eb != null || validate && codec.isBlobValid(eb.data, eb.size)) {
            frames = codec.getFrameCount(eb.data, eb.size);
        }
        return frames;
    }

    /**
     * Plays stored voice through defaultPlayer. If it is already playing, it only adds a jitter
     * buffer. Otherwise it sets up focus, volume and routing and starts the player. Returns 0.
     */
    @Override
    public int startRecordedVoicePlayback() {
        DebugLog.debug0(8, "RV: StartRecordedVoicePlayback");

        if (defaultPlayer.isPlaying()) {
            DebugLog.debug0(8, "RV: Default player already playing. Add new jitter buffer");
            defaultPlayer.addJitterBuffer();
            return 0;
        }

        configureRecordedVoicePlayback();
        startPlayerIfNeeded(-1);
        return 0;
    }

    /**
     * Same preparation as call start, without recorder or codec changes. With Bluetooth connected
     * but not ready, the player stays in continuous playback until audio connects.
     */
    private void configureRecordedVoicePlayback() {
        speakerPhoneDesired = configuration.startCallWithSpeaker.use;
        Debugger.i("RV", "configureRecordedVoicePlayback speakerPhoneDesired: " + speakerPhoneDesired);

        requestAudioFocus(true);
        restoreCurrentVolume();
        setupAudio(true, false);

        if (isBluetoothConnected() && !bluetoothHelper.isReady()) {
            Debugger.i("RV", "wait for bluetooth to start recorder and player");
            defaultPlayer.setContinuousPlayback(true);
        }
    }

    @Override
    public int stopRecordedVoicePlayback() {
        DebugLog.debug0(8, "RV: StopRecordedVoicePlayback");
        return 0;
    }

    /**
     * Replaces an invalid blob's contents in place with the shared codec's concealment data for
     * its current frame count, then queues it on defaultPlayer.
     */
    @Override
    public int playRecordedVoiceBlob(AudioBuffers.EncodedBuffer eb) {
        if (!codec.isBlobValid(eb.data, eb.size)) {
            DebugLog.debug0(2, "RV: recorded blob invalid, fill with silence");
            eb.size = codec.fillHole(eb.data, codec.getNumFrames());
        }
        return defaultPlayer.queueBlob(eb, false);
    }

    @Override
    public void releaseBlob(final AudioBuffers.EncodedBuffer eb) {
    }

    /**
     * Ready flag whose own monitor carries the wait in stopCall and the notify from the init
     * thread.
     */
    private static final class InitLatch {
        private boolean ready;

        InitLatch() {
            ready = false;
        }

        void setReady(boolean isReady) {
            ready = isReady;
        }

        boolean isReady() {
            return ready;
        }
    }

    /**
     * Runs when the recorder stops. It clears ownership, drops a forced earpiece in two families,
     * and moves a call back to Bluetooth when possible. During a call it restarts the recorder
     * with delivery off when Bluetooth is ready or a casioMode headset is plugged.
     */
    public class RecorderListener implements VoiceRecorder.RecordListener {
        @Override
        public void onFinished() {
            Debugger.i("RV", "recorderStopped");
            synchronized (recorder) {
                recorderIndex = -1;
            }

            if (galmerioXtrmMode || samsungNote5) {
                if (!isBluetoothConnected()) {
                    forceEarpiece = false;
                    setupAudio(isInCall(), false);
                }
            }

            switchToBluetoothHeadset();
            if (isInCall() && recorder != null && ((casioMode && isHeadsetPlugged())
                    || (isBluetoothConnected() && bluetoothHelper.isReady()))) {
                recorder.setDeliverAudio(false);
                recorder.startRecord();
            }
        }
    }

    /**
     * Bound to one player index (-1 for defaultPlayer). Underflow counts drive the deferred
     * recorder start after the grant tone, and player finish clears the tone delay and resets the
     * stream.
     */
    public class PlayerListener implements JitterAudioPlayer.PlayerListener {
        private final int index;
        PlayerListener(int index) {
            this.index = index;
        }

        @Override
        public void onUnderflow(JitterAudioPlayer player, int underflows) {
            if (index >= 0) {
                Debugger.i("RV", "SilenceStarted[" + index + "]: " + underflows);

                int threshold = 4;
                // Only in galmerioXtrmMode or samsungNote5, and only at exactly the eighth
                // underflow while a recorder start is pending, output is forced to the earpiece.
                // startVoicePlayback, RecorderListener.onFinished and onPlayerFinished clear
                // forceEarpiece again.
                if (recorderPending[index] && underflows == 8 && (galmerioXtrmMode || samsungNote5)) {
                    if (!isBluetoothConnected()) {
                        forceEarpiece = true;
                        setupAudio(isInCall(), false);
                    }
                }

                // silent buffers to wait before starting a pending recorder
                if (casioMode && isHeadsetPlugged() || galmerioBrigadierMode || galmerioLifeMode) {
                    threshold = 8;
                } else if (galmerioXtrmMode || lex10Mode || samsungNote5) {
                    threshold = 12;
                }

                // Fires on the first underflow report above the threshold, for example the fifth
                // with the default 4, and only once because the pending flag is cleared. On
                // Bluetooth or with a casioMode headset the recorder is already running, so only
                // delivery is switched on.
                if (recorderPending[index] && underflows > threshold) {
                    recorderPending[index] = false;
                    recorder.setDeliverAudio(true);
                    if (!casioMode || !isHeadsetPlugged()) {
                        if (!isBluetoothConnected()) {
                            recorder.startRecord();
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerFinished(JitterAudioPlayer player) {
            Debugger.i("RV", "player [" + index + "] stopped");
            // Only the defaultPlayer finishing releases the tone delay that runCleanupTask waits
            // on.
            if (player == defaultPlayer && toneDelayPending) {
                toneDelayPending = false;
            }
            // Returns streamType to the family's base stream after startPlayerIfNeeded may have
            // moved it for Bluetooth.
            if (samsungMode || galmerioLifeMode || tomTomMode || talkPodMode) {
                streamType = AudioManager.STREAM_MUSIC;
            } else {
                streamType = AudioManager.STREAM_VOICE_CALL;
            }

            if (galmerioXtrmMode || samsungNote5) {
                if (!isBluetoothConnected()) {
                    forceEarpiece = false;
                    setupAudio(isInCall(), false);
                }
            }

            switchToBluetoothHeadset();
        }
    }

    /**
     * Registers the component given through setMediaButtonReceiver with the platform media button
     * API on focus gain, and unregisters it on focus loss and release. Registration failures are
     * logged, and unregister failures are ignored.
     */
    private final class MediaButtonHandler implements MediaButtonControl {
        private ComponentName receiver = null;

        MediaButtonHandler() {
        }

        @Override
        public void setComponent(ComponentName component) {
            receiver = component;
        }

        @Override
        public void setListener(HeadsetButtonHandler headsetChg) {
            // not implemented for this class
        }

        @Override
        public void register() {
            try {
                audioManager.registerMediaButtonEventReceiver(receiver);
            } catch (Exception ex) {
                Debugger.e("RV", "Fail registerMediaButton: " + ex.toString());
            }
        }

        @Override
        public void unregister() {
            if (receiver != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(receiver);
                } catch (Exception ex) {
                }
            }
        }
    }

    private interface MediaButtonControl {
        void setComponent(ComponentName component);
        void setListener(HeadsetButtonHandler headsetChg);
        void register();
        void unregister();
    }

    /**
     * Bluetooth controller callbacks, each reposted to the handler thread so it runs in order with
     * the alert tasks and cleanup. bluetoothAudioConnected tracks the SCO state, so
     * audioEventListener hears only real transitions.
     */
    private final class BluetoothListener implements BluetoothScoController.BluetoothScoListener {
        private boolean bluetoothAudioConnected;
        BluetoothListener() {
        }

        /**
         * A device that becomes available is connected when Bluetooth is always on or a call is
         * active.
         */
        @Override
        public void onAvailabilityChanged(final boolean isAvailable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth deviceAvailable=" + isAvailable);
                    if (isAvailable && (isBluetoothAlwaysOn() || isInCall()) && bluetoothHelper != null) {
                        bluetoothHelper.connect();
                    }
                }
            });
        }

        /**
         * Ignored unless the helper reports ready. During a call it starts the recorder (delivery
         * off when no room owns it), every active room player and the call volume. With an alert
         * loop running it primes defaultPlayer with 16 silence blobs and starts it. Otherwise it
         * disconnects unless Bluetooth is always on.
         */
        @Override
        public void onAudioConnected() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth Audio Connected, inCall=" + isInCall() + ", newMsg=" + newMessageAlertActive + ", endlessAlert=" + endlessAlertActive + ", isBluetoothAudioConnected=" + bluetoothAudioConnected);
                    if (bluetoothHelper == null || !bluetoothHelper.isReady()) {
                        Debugger.w("RV", "something went wrong and bluetooth is not ready. ignore this indication.");
                        return;
                    }

                    if (isInCall()) {
                        if (recorder != null && recorder.getState() != VoiceRecorder.State.RECORDING) {
                            if (recorderIndex < 0) {
                                recorder.setDeliverAudio(false);
                            }
                            recorder.startRecord();
                        }

                        for (int i = 0; i < callActive.length; i++) {
                            if (callActive[i] && players[i] != null) {
                                startPlayerIfNeeded(i);
                            }
                        }

                        adjustStreamVolume(true);
                    } else if (newMessageAlertActive || endlessAlertActive) {
                        defaultPlayer.addSilenceBlob(16);
                        startPlayerIfNeeded(-1);
                        adjustStreamVolume(true);
                    } else {
                        // disconnect bluetooth, unless always on
                        if (!isBluetoothAlwaysOn() && bluetoothHelper != null) {
                            bluetoothHelper.disconnect();
                        }
                    }
                    if (!bluetoothAudioConnected) {
                        bluetoothAudioConnected = true;
                        if (audioEventListener != null) {
                            audioEventListener.onAudioStateChanged(bluetoothAudioConnected);
                        }
                    }
                }
            });
        }

        /**
         * During a call with no room recording, it stops the idle recorder and sets delivery on
         * for the next start, then reapplies speaker routing.
         */
        @Override
        public void onAudioDisconnected() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth Audio Disconnected: " + isInCall() + ", " + bluetoothHelper + ", , " + bluetoothAudioConnected);
                    if (isInCall()) {
                        // switch from bluetooth to headset mic after BT has disconnected
                        if (recorderIndex < 0 && (!casioMode || !isHeadsetPlugged())) {
                            if (recorder != null) {
                                recorder.stopRecord();
                                recorder.setDeliverAudio(true);
                            }
                        }
                        setupSpeakerphone();
                    }

                    if (bluetoothAudioConnected) {
                        bluetoothAudioConnected = false;
                        if (audioEventListener != null) {
                            audioEventListener.onAudioStateChanged(bluetoothAudioConnected);
                        }
                    }
                }
            });
        }

        /**
         * Forwards the controller's key and value pair to the status listener on the handler
         * thread; onDeviceDisconnected does the same with its message.
         */
        @Override
        public void onDeviceConnected(final String key, final String value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (audioEventListener != null) {
                        audioEventListener.onKeyedMessage(key, value);
                    }
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (audioEventListener != null) {
                        audioEventListener.onMessage(message);
                    }
                }
            });
        }
    }
}
