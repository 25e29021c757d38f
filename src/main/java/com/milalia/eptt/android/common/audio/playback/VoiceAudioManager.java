/*
 * Manages voice audio for multi-channel calls with floor-control tones on Android. In the
 * constructor, a background thread loads the prompt tones, the Opus codecs, one JitterBufferPlayer
 * per channel plus a default player, and one shared VoiceRecorder, and then releases callers
 * blocked in stopCall. Call methods let one channel at a time own the recorder through
 * recorderIndex, route audio between Bluetooth SCO, speakerphone and earpiece through setupAudio,
 * and play floor and alert tones on the players. Audio focus, wired headset, Bluetooth, player and
 * recorder callbacks act on the same shared flags (callActive, waitingToStart,
 * speakerphoneSuppressed, toneInProgress). Through them they start the recorder late, change the
 * route and hold back cleanup until tones finish.
 */
package com.milalia.eptt.android.common.audio.playback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.HeadsetReceiver;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.AudioBuffers;
import com.milalia.eptt.core.platform.DebugLog;
import com.milalia.eptt.core.platform.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.opus.Opus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class VoiceAudioManager implements AudioManager.OnAudioFocusChangeListener, HeadsetReceiver.HeadsetListener, RealVoice {
    /**
     * The init thread sets this to ready at the end of its work, and stopCall waits on it. Until
     * then recorder, codec, pendingIndices and the players are still null, so methods that use
     * them assume init has finished.
     */
    private final Latch readyLatch = new Latch();

    private AudioManager audioManager;
    private Context context;
    private AudioSettings settings;
    private VoiceRecorder recorder = null;
    /**
     * Channel that owns the single shared recorder, or -1 when none does. startRecorder refuses a
     * second owner, and stopRecorder, seek and RecorderListener.onFinished set it back to -1.
     */
    private int recorderIndex = -1;
    /**
     * Player with index -1 for tones and recorded-voice playback that belong to no channel.
     * Methods that take a channel map any negative value to it.
     */
    private JitterBufferPlayer defaultPlayer = null;

    private byte[] callStartTone = null;
    private byte[] denyTone = null;
    private byte[] takenTone = null;
    private byte[] revokeTone = null;
    private byte[] idleTone = null;
    private byte[] grantTone = null;
    private byte[] callLostTone = null;
    private byte[] busyBonkTone = null;
    private byte[] customTone = null;
    /**
     * Ten spoken digit prompts, indexed 0 to 9 and filled by playClip. setGain reads them one
     * digit at a time, so a single null entry makes allTonesLoaded false and silences the whole
     * announcement.
     */
    private byte[][] channelTones = new byte[10][];
    private byte[] wordChannelTone = null;
    private byte[] languageTone = null;
    private byte[] languageSelectTone = null;
    private byte[] alertTone = null;
    /**
     * Set by setPriority. The value 255 makes the new-message task play customTone instead of
     * callStartTone, provided customTone loaded.
     */
    private int newMessageIndex = 1;

    /**
     * Codec quality per voice profile, indexed by voiceProfileIndex from setSampleRate.
     * getAlertQuality reads entry 4 (quality 2), and getQualityFrames maps 10, 5 and 2 to 3, 4 and
     * 6 frames. Example: profile 3 gives quality 5, which gives 4 frames.
     */
    private static final int vbrQualities[] = {10, 10, 10, 5, 2, 2, 2};
    private int voiceProfileIndex = 0;

    // No audio focus held
    private int audioFocus = -99;

    /**
     * Taken from config at call start, forced true for emergency recording and changed by
     * setEchoCancel. setupAudio and setupSpeakerphone turn the speaker on only if this is true, no
     * wired headset is connected and speakerphoneSuppressed is false.
     */
    private boolean speakerphoneDesired = true;
    /**
     * The first setupAudio after a restore copies the speaker state into this field and clears
     * speakerphoneUnsaved. restoreAudioState writes the value back and sets speakerphoneUnsaved
     * true again.
     */
    private boolean savedSpeakerphone;
    /**
     * PlayerListener.onUnderrun sets this during a grant tone's silence on a channel waiting to
     * record, which routes audio to the earpiece. startVoicePlayback, RecorderListener.onFinished
     * and onPlayerStopped clear it when suppressSpeakerphone is set and Bluetooth is not
     * available.
     */
    private boolean speakerphoneSuppressed = false;
    /**
     * setMuted(true) sets this when the endless alert starts. restoreAudioState then applies the
     * speaker routing once, unless Bluetooth is always on.
     */
    private boolean speakerphoneRequested;
    private boolean speakerphoneUnsaved = true;
    /**
     * Set through setRecording and cleared by clearQueue. While it is true, no alert, call-lost or
     * busy tone plays, and restoreAudioState leaves the speaker and the volume alone.
     */
    private boolean voiceCallActive = false;
    private boolean inBackground = true;
    /**
     * Reset by startVoicePlayback, so deliverPlayback adds a jitter buffer only for the first blob
     * of each playback.
     */
    private boolean jitterSet = false;
    /**
     * True while the default player plays a call-lost or busy tone. postCleanup posts itself again
     * every 500 ms until onPlayerStopped for the default player clears this flag.
     */
    private boolean toneInProgress = false;

    private BluetoothScoManager bluetooth;
    private BluetoothListener bluetoothListener = new BluetoothListener();
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this object. The alert tasks, delayed cleanup, Bluetooth callbacks and media
     * session callbacks all run on that thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Frame count that fillHole uses for concealment. setVolume and getCodec set it from a codec,
     * and deliverPlayback updates it for every blob.
     */
    private int frameCount;

    /**
     * Scratch stack that setGain uses to reverse the digits. The init thread creates it, and each
     * announcement leaves it empty.
     */
    private Stack<Integer> pendingIndices;
    private HeadsetReceiver headsetReceiver = null;
    private RealVoice.VoiceEventListener voiceListener = null;
    private RealVoice.CallRole callMode = RealVoice.CallRole.NONE;
    private Vibrator vibrator;

    private Codec codec;
    private EmergencyVoice emergencyVoice = null;
    /**
     * Per-channel value returned by getRecorderState. It is 1 once a channel claims recording, 2
     * after startVoicePlayback, and 0 after either one stops.
     */
    private int[] recorderStates;

    private JitterBufferPlayer[] players;
    private Codec[] codecs;
    private AudioBuffers.RecordObserver[] observers;
    /**
     * True for a channel whose recorder start waits until its grant tone is followed by enough
     * silence. PlayerListener.onUnderrun starts the recorder and clears the flag; stopRecorder and
     * seek cancel the wait.
     */
    private boolean[] waitingToStart;
    /**
     * Per-channel call flags. isInCall is true when any entry is set, and that result decides
     * routing, cleanup and the reactions to Bluetooth events.
     */
    private boolean[] callActive;

    private RealVoice.VoiceStateListener statusListener;
    private TimerScheduler timerScheduler;
    private ScoConfig micSelection;
    private Configuration config;

    /**
     * Tones used while callMode is not NONE. The init thread points them at the ordinary
     * call-start and grant tones.
     */
    private byte[] callStartToneActive = null;
    private byte[] grantToneActive = null;
    private boolean endlessAlertEnabled;
    private boolean newMessageAlertEnabled;
    /**
     * Posts itself again every 5000 ms while endlessAlertEnabled is true. setMuted(false) clears
     * the flag and also removes the pending run, so the loop stops at once instead of after one
     * more run.
     */
    private Runnable endlessAlertTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i("RV", "playEndlessAlert, enabled=" + endlessAlertEnabled);
            if (endlessAlertEnabled) {
                playEndlessAlert();
                mainHandler.postDelayed(this, 5000);
            }
        }
    };
    /**
     * Posts itself again every 3000 ms while newMessageAlertEnabled is true. It keeps posting even
     * on runs where an active voice call blocks the tone. Clearing the flag ends the loop at the
     * next run.
     */
    private Runnable newMessageTask = new Runnable() {
        @Override
        public void run() {
            Debugger.i("RV", "playRxNewMessageTask, enabled=" + newMessageAlertEnabled);
            if (newMessageAlertEnabled) {
                // The profile is read on every run, so a change of role or headset between runs
                // picks up the matching tone gain.
                final Configuration.SoundProfile soundProfile = getSoundProfile();

                final boolean play = !voiceCallActive;
                Debugger.i("RV", "playRxNewMessage: " + defaultPlayer + ", " + customTone + ", play=" + play);
                byte[] toneToPlay = callStartTone;
                if (newMessageIndex == 255 && customTone != null) {
                    toneToPlay = customTone;
                }
                if (defaultPlayer != null && toneToPlay != null && play) {
                    Debugger.i("RV", "playing rxNewMessage");
                    // Routing is applied again before each tone, using call routing only when some
                    // channel is in a call.
                    setupAudio(isInCall(), true);
                    defaultPlayer.writeBeepBuffer();
                    startPlayerIfNeeded(-1);
                    defaultPlayer.playBeep(toneToPlay, soundProfile.toneGain.use);
                }
                mainHandler.postDelayed(this, 3000);
            }
        }
    };

    private MediaButtonController mediaButtons = null;

    /**
     * A single object serves both as the ready flag and as the monitor that stopCall waits on and
     * the init thread notifies.
     */
    private static final class Latch {
        private boolean ready = false;

        public void setReady(final boolean value) {
            this.ready = value;
        }
    }

    /**
     * Only cheap setup runs on the caller's thread: system services, the headset receiver, the
     * media button strategy and the per-channel arrays, all sized by channels. Everything that
     * needs the native library runs on the thread started below.
     */
    public VoiceAudioManager(final Context ctx, final String[] prompts, final RealVoice.VoiceStateListener listener,
                             final TimerScheduler scheduler, final int channels, final AudioSettings settings) {
        context = ctx;
        timerScheduler = scheduler;
        statusListener = listener;
        this.settings = settings;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        registerHeadsetReceiver();
        selectFocusStrategy();

        recorderStates = new int[channels];
        players = new JitterBufferPlayer[channels];
        codecs = new Codec[channels];
        observers = new AudioBuffers.RecordObserver[channels];
        waitingToStart = new boolean[channels];
        callActive = new boolean[channels];
        for (int i = 0; i < channels; i ++) {
            observers[i] = null;
        }

        // The order matters: the native library must load before any Opus object is created.
        // readyLatch is set last, so a waiter that wakes up finds every field already built.
        new Thread() {
            @Override
            public void run() {
                // Load the native Opus codec
                System.loadLibrary("jniopus");

                // When no prompts array is given, AudioFactory's list is used. Either list is
                // indexed by ToneType ordinal, so it needs an entry for every tone type read here.
                String[] toneFiles = prompts;
                if (toneFiles == null) {
                    toneFiles = AudioFactory.getPromptFiles();
                }

                callStartTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.CALL_START.ordinal()]);
                denyTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.FLOOR_DENY.ordinal()]);
                takenTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.FLOOR_TAKEN.ordinal()]);
                revokeTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.FLOOR_REVOKE.ordinal()]);
                idleTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.FLOOR_IDLE.ordinal()]);
                grantTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.FLOOR_GRANT.ordinal()]);
                callLostTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.CALL_LOST.ordinal()]);
                customTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.CUSTOM_TONE.ordinal()]);
                busyBonkTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.BUSY_BONK.ordinal()]);
                languageSelectTone = AudioFactory.loadBeep(toneFiles[RealVoice.ToneType.LANGUAGE_SELECT.ordinal()]);

                callStartToneActive = callStartTone;
                grantToneActive = grantTone;

                // Loads the spoken word and digit prompts for the device's default language.
                playClip(null);

                pendingIndices = new Stack<>();

                codec = new Opus();
                codec.init();
                // The default player shares the recorder's codec, while each channel gets its own
                // Opus instance. setVolume sets the quality on both the shared codec and the
                // channel's codec.
                defaultPlayer = new JitterBufferPlayer(-1, codec, settings);
                defaultPlayer.setListener(new PlayerListener(-1));

                for (int chan = 0; chan < channels; chan ++) {
                    codecs[chan] = new Opus();
                    codecs[chan].init();
                    players[chan] = new JitterBufferPlayer(chan, codecs[chan], settings);
                    players[chan].setListener(new PlayerListener(chan));
                }
                recorder = new VoiceRecorder(VoiceAudioManager.this, codec);
                recorder.setListener(new RecorderListener());
                recorder.setAudioSource(VoiceAudioManager.this.settings.micSource);

                // Here the Bluetooth manager is created only if configure has already supplied a
                // config that allows Bluetooth. Otherwise startCall creates it later.
                if (isBluetoothAllowed()) {
                    synchronized (this) {
                        if (bluetooth == null) {
                            bluetooth = new BluetoothScoManager(ctx, scheduler);
                            bluetooth.start();
                            bluetooth.setListener(bluetoothListener);
                        }
                    }
                }
                Debugger.i("RV", "ready");
                // notifyAll wakes every thread blocked in stopCall.
                synchronized (readyLatch) {
                    readyLatch.setReady(true);
                    try {
                        readyLatch.notifyAll();
                    } catch (Exception e) {}
                }
            }
        }.start();
    }

    @Override
    public void setVoiceEventListener(final RealVoice.VoiceEventListener listener) {
        voiceListener = listener;
    }

    /**
     * When null is passed, the last micSelection is kept. The new config takes effect in later
     * calls such as startCall and getSoundProfile.
     */
    @Override
    public void configure(final Configuration config, final ScoConfig micSelection) {
        this.config = config;
        if (micSelection != null) {
            this.micSelection = micSelection;
        }
    }

    /**
     * Applies the configuration again once init is done. It picks the mic source, with
     * micSelection taking precedence over settings.micSource. It then creates, connects,
     * disconnects or releases the Bluetooth manager according to allowBluetooth and
     * bluetoothAlwaysOn. A call before init is ignored, so the change only takes effect on a later
     * call.
     */
    @Override
    public void startCall() {
        if (!readyLatch.ready) {
            Debugger.i("RV", "configChange when not initialized. ignoring");
            return;
        }
        final int audioSource;
        if (micSelection != null) {
            audioSource = micSelection.value;
        } else {
            audioSource = settings.micSource;
        }
        recorder.setAudioSource(audioSource);

        final boolean bluetoothAllowed = isBluetoothAllowed();
        final boolean always = isBluetoothAlwaysOn();
        Debugger.i("RV", "configChange: micSource=" + audioSource +
                ", btAllowed=" + bluetoothAllowed + ", btAlwaysOn=" + always + ", " + bluetooth);
        if (bluetoothAllowed) {
            synchronized (this) {
                if (bluetooth == null) {
                    bluetooth = new BluetoothScoManager(context, timerScheduler);
                    bluetooth.start();
                    bluetooth.setListener(bluetoothListener);
                } else {
                    // An existing manager connects only when always-on is set and a device is
                    // available. Otherwise SCO is dropped until setupAudio or a Bluetooth callback
                    // connects it.
                    if (always) {
                        if (bluetooth.isAvailable()) {
                            bluetooth.connect();
                        }
                    } else {
                        bluetooth.disconnect();
                    }
                }
            }
        } else if (bluetooth != null) {
            bluetooth.release();
            bluetooth = null;
        }
    }

    /**
     * Blocks the caller until the init thread has finished. The loop checks the flag again after
     * each wakeup, so a spurious wakeup or an interrupt just leads to another wait.
     */
    @Override
    public void stopCall() {
        synchronized (readyLatch) {
            while (!readyLatch.ready) {
                Debugger.i("RV", "wait for voice to init");
                try {
                    readyLatch.wait();
                } catch (InterruptedException e) {}
                Debugger.i("RV", "voice finished init=" + readyLatch );
            }
        }
    }

    /**
     * Both alert loops stop at their next run. Bluetooth is released, the recorder is told to
     * quit, and the headset receiver and media buttons are unregistered. With the MediaSession
     * strategy the session itself is released too.
     */
    @Override
    public void release() {
        endlessAlertEnabled = false;
        newMessageAlertEnabled = false;
        if (bluetooth != null) {
            bluetooth.release();
            bluetooth = null;
        }
        if (recorder != null) {
            recorder.quit();
        }
        if (headsetReceiver != null) {
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (Exception e) {}
        }
        unregisterMediaButtons();
        if (mediaButtons instanceof MediaSessionButtons) {
            ((MediaSessionButtons) mediaButtons).releaseSession();
        }
    }

    @Override
    public void pause() {
        Debugger.i("RV", "enterBackground");
        inBackground = true;
    }

    /**
     * On return to the foreground, focus is requested only when settings keep focus outside calls,
     * or when a call or one of the configured headset types is present.
     */
    @Override
    public void resume() {
        Debugger.i("RV", "leaveBackground");
        inBackground = false;
        if (settings.keepAudioFocus || isInCall() || is2PHeadset() || isDellKingHeadset() || isSpecialHeadset()) {
            requestAudioFocus(true);
        }
    }

    @Override
    public void setCallRole(final RealVoice.CallRole mode) {
        callMode = mode;
    }

    /**
     * Prepares a channel for a call. It marks the channel active, takes focus, restores the stored
     * volume and routes audio in communication mode. It then sets the codec quality: alert quality
     * 2 for the AMR role, otherwise the current profile's quality. If Bluetooth is present but not
     * ready, the recorder is held silent and the player kept continuous until
     * BluetoothListener.onAudioConnected starts them.
     */
    @Override
    public void setVolume(final int channel) {
        final int vbrMaxQuality = vbrQualities[voiceProfileIndex];

        speakerphoneDesired = config.startCallWithSpeaker.use;
        Debugger.i("RV", "callStart[" + channel + "] using vbrMaxQuality: " + vbrMaxQuality + ", speakerPhoneDesired: " + speakerphoneDesired);

        callActive[channel] = true;

        // Stop pending alerts before the call audio starts
        setPriority(false, 0);
        setMuted(false);
        requestAudioFocus(true);

        restoreVolume();

        // Now configure to start the call
        setupAudio(true, true);

        // The shared recorder codec and the channel codec get the same quality, and frameCount
        // takes the channel codec's frame count for fillHole.
        codec.setQuality(callMode == RealVoice.CallRole.AMR ? getAlertQuality() : vbrMaxQuality);
        codecs[channel].setQuality(callMode == RealVoice.CallRole.AMR ? getAlertQuality() : vbrMaxQuality);
        frameCount = codecs[channel].getNumFrames();
        if (isBluetoothAvailable() && !bluetooth.isReady()) {
            Debugger.i("RV", "wait for bluetooth to start recorder and player");
            if (recorder != null) {
                recorder.setDeliverAudio(false);
            }
            if (players[channel] != null) {
                players[channel].setContinuousPlayback(true);
            }
        } else {
            // With SCO ready, the recorder starts running but does not deliver audio.
            // startRecorder later only turns delivery on, because it does not call startRecord
            // when Bluetooth is available.
            if (isBluetoothAvailable() && bluetooth.isReady()) {
                Debugger.i("RV", "Bluetooth ready. Start recorder now");
                if (recorder != null) {
                    recorder.setDeliverAudio(false);
                    if (bluetooth == null || bluetooth.isReady()) {
                        recorder.startRecord();
                    }
                }
            }
            if (players[channel] != null) {
                players[channel].setContinuousPlayback(true);
                // A positive callStartSilence is queued ahead of the first voice frames on this
                // channel.
                if (settings.callStartSilence > 0) {
                    players[channel].prependSilence(settings.callStartSilence);
                }
            }
        }
    }

    /**
     * Returns the stream for the current route: bluetoothStream while a Bluetooth device is
     * available, voiceStream otherwise.
     */
    @Override
    public int getMode() {
        return (bluetooth != null && bluetooth.isAvailable()) ? settings.bluetoothStream : settings.voiceStream;
    }

    /**
     * Reports the current volume of the active stream to statusListener.onStateChanged as a
     * rounded-up percentage, keyed by whether a headset or Bluetooth route is in use.
     * restoreVolume reads it back through onQuery. Example: level 7 of 15 gives 700/15 = 46. Since
     * 15*46/100 = 6 differs from 7, 47 is stored, and 15*47/100 maps back to 7.
     */
    @Override
    public void mute() {
        if (audioManager != null && statusListener != null) {
            int stream = settings.voiceStream;
            final boolean isBluetooth = (bluetooth != null && bluetooth.isAvailable());
            if (isBluetooth) {
                stream = settings.bluetoothStream;
            }
            final boolean isHeadset = isHeadsetConnected() || isBluetooth;

            final int curVolume = audioManager.getStreamVolume(stream);
            final int maxVolume = audioManager.getStreamMaxVolume(stream);
            int volume = curVolume * 100 / maxVolume;
            if (((maxVolume * volume) / 100) != curVolume) {
                // round up the percentage otherwise we could lose 1% when storing and restoring
                volume += 1;
            }

            Debugger.i("RV", "storeCurrentVolume() stream=" + stream + ", isHeadset=" +
                    isHeadset + ", volume=" + volume);
            statusListener.onStateChanged(isHeadset, volume);
        }
    }

    /**
     * Asks statusListener.onQuery for the stored percentage for this route, passing the current
     * one, and converts it back to a level. Example: 47 percent on a 15-step stream sets 47*15/100
     * = 7.
     */
    private void restoreVolume() {
        if (audioManager != null && statusListener != null) {
            int stream = settings.voiceStream;
            final boolean isBluetooth = (bluetooth != null && bluetooth.isAvailable());
            if (isBluetooth) {
                stream = settings.bluetoothStream;
            }
            final boolean isHeadset = isHeadsetConnected() || isBluetooth;

            final int curVolume = audioManager.getStreamVolume(stream);
            final int maxVolume = audioManager.getStreamMaxVolume(stream);
            int curPercent = curVolume * 100 / maxVolume;
            if (((curPercent * maxVolume) / 100) != curVolume) {
                // round up the percentage otherwise we could lose 1% when storing and restoring
                curPercent += 1;
            }
            final int newPercent = statusListener.onQuery(isHeadset, curPercent);
            Debugger.i("RV", "restoreCurrentVolume(), stream=" + stream + ", isHeadset=" + isHeadset +
                    ", volume=" + curPercent + "->" + newPercent);
            audioManager.setStreamVolume(stream, (newPercent * maxVolume) / 100, 0);
        }
    }

    /**
     * True only when the word prompt and all ten digit prompts have loaded. If the language lacks
     * any of them, setGain plays nothing.
     */
    private boolean allTonesLoaded() {
        if (wordChannelTone == null || channelTones == null) {
            return false;
        }

        for (byte[] tone : channelTones) {
            if (tone == null) {
                return false;
            }
        }

        return true;
    }
    /**
     * Loads the language-selected prompt for the given language on every call. It plays the prompt
     * on the channel's player, or on the default player for a negative channel. A prompt that
     * fails to load plays nothing.
     */
    @Override
    public void playClipAt(final String language, final int channel) {
        languageTone = AudioFactory.loadChannelBeep("language_selected.pcm", language);
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        final JitterBufferPlayer player = channel < 0 ? defaultPlayer : players[channel];
        if (player != null && languageTone != null) {
            player.writeBeepBuffer();
            startPlayerIfNeeded(channel);
            player.playBeep(languageTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Announces a channel number on the chosen player: first the word prompt, then one digit
     * prompt per decimal digit of chanId. A negative chanId plays nothing at all.
     */
    @Override
    public void setGain(final int chanId, final int channel) {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        final JitterBufferPlayer player = channel < 0 ? defaultPlayer : players[channel];

        if (player != null && allTonesLoaded() && chanId >= 0) {
            player.writeBeepBuffer();
            startPlayerIfNeeded(channel);
            player.playBeep(wordChannelTone, soundProfile.toneGain.use);

            // Push the digits so that they pop most significant first
            int intChan = chanId;
            int quotient;
            // Example: chanId 305 pushes 5, 0, 3, so the pops below play 3, 0, 5. chanId 0 needs
            // its own branch, because the loop would push nothing for it.
            if (intChan == 0) {
                pendingIndices.push(0);
            } else {
                while (intChan > 0){
                    quotient = intChan / 10;
                    pendingIndices.push(intChan - quotient * 10);
                    intChan = quotient;
                }
            }

            while (!pendingIndices.empty()) {
                int index = pendingIndices.pop();
                player.playBeep(channelTones[index], soundProfile.toneGain.use);
            }
        }
    }

    /**
     * Reloads the word prompt and the ten digit prompts for a language. A null language falls back
     * to the default locale's language code. numberPrompts must map each index from 0 to 9 to a
     * file name.
     */
    @Override
    public void playClip(final String language) {
        final String lang = language == null ? Locale.getDefault().getLanguage() : language;
        wordChannelTone = AudioFactory.loadChannelBeep("word_channel.pcm", lang);
        final HashMap<Integer, String> numberPrompts = AudioFactory.getNumberPrompts();
        for (int i = 0; i < channelTones.length; i++) {
            channelTones[i] = AudioFactory.loadChannelBeep(numberPrompts.get(i), lang);
        }
    }

    /**
     * Plays the call-start alert on a channel. In an emergency role the profile alone decides
     * ringing and vibration, whatever the ringer mode, and the active-call tone is used. Otherwise
     * ringing needs normal ringer mode, and vibration happens in vibrate mode, or in normal mode
     * when the profile asks for it.
     */
    @Override
    public void setVolumeIndex(final int channel) {
        final int ringerMode = getState();
        final Configuration.SoundProfile soundProfile = getSoundProfile();

        boolean play;
        boolean vibrate;
        byte[] toneToPlay;

        if (callMode != RealVoice.CallRole.NONE) {
            play = soundProfile.ringOnIncomingCall.use;
            vibrate = soundProfile.vibrateOnIncomingCall.use;
            toneToPlay = callStartToneActive;
        } else {
            play = (ringerMode == AudioManager.RINGER_MODE_NORMAL && soundProfile.ringOnIncomingCall.use);
            vibrate = (ringerMode == AudioManager.RINGER_MODE_NORMAL && soundProfile.vibrateOnIncomingCall.use) ||
                    ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            toneToPlay = callStartTone;
        }

        Debugger.i("RV", "playCallStart[" + channel + "]: rm=" + ringerMode + ", play=" + play + ", vib=" + vibrate);
        if (vibrate) {
            // Vibration runs even when the tone is not played, for example in vibrate mode or when
            // the channel has no player.
            vibrator.vibrate(2000);
        }
        if (players[channel] != null && toneToPlay != null && play) {
            Debugger.i("RV", "playing callStart[" + channel + "]");
            players[channel].writeBeepBuffer();
            startPlayerIfNeeded(channel);
            players[channel].playBeep(toneToPlay, soundProfile.toneGain.use);
        }
    }

    /**
     * Plays the deny tone on the channel's player when the profile enables it.
     */
    @Override
    public void setAudioMode(final int channel) {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if (players[channel] != null && denyTone != null && soundProfile.playDenyTone.use) {
            Debugger.i("RV", "playing floorDeny");
            players[channel].writeBeepBuffer();
            startPlayerIfNeeded(channel);
            players[channel].playBeep(denyTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Called from startVoicePlayback. Plays the taken tone when the profile enables it.
     */
    public void playFloorTaken(final int channel) {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if (players[channel] != null && takenTone != null && soundProfile.playTakenTone.use) {
            Debugger.i("RV", "playing floorTaken");
            players[channel].writeBeepBuffer();
            startPlayerIfNeeded(channel);
            players[channel].playBeep(takenTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Plays the revoke tone on the chanId player when the profile enables it. chanId must be a
     * valid channel index.
     */
    @Override
    public void setTone(final int chanId) {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if (players[chanId] != null && revokeTone != null && soundProfile.playRevokeTone.use) {
            Debugger.i("RV", "playing floorRevoke");
            players[chanId].writeBeepBuffer();
            startPlayerIfNeeded(chanId);
            players[chanId].playBeep(revokeTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Plays the idle tone on the chanId player when the profile enables it. chanId must be a valid
     * channel index.
     */
    @Override
    public void setChannel(final int chanId) {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if (players[chanId] != null && idleTone != null && soundProfile.playIdleTone.use) {
            Debugger.i("RV", "playing floorIdle");
            players[chanId].writeBeepBuffer();
            startPlayerIfNeeded(chanId);
            players[chanId].playBeep(idleTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Plays the language-select tone on the default player. Unlike the floor tones, no profile
     * switch controls it.
     */
    @Override
    public void flush() {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if ((defaultPlayer != null) && (languageSelectTone != null)) {
            Debugger.i("RV", "playing languageSelectMode");
            defaultPlayer.writeBeepBuffer();
            startPlayerIfNeeded(-1);
            defaultPlayer.playBeep(languageSelectTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Returns true only when the grant tone was queued. startRecorder uses that result to hold the
     * recorder back until PlayerListener.onUnderrun sees silence after the tone and its trailing
     * grantToneSilence. Vibration for the grant does not depend on the tone being played.
     */
    public boolean playFloorGrant(final int channelId) {
        final Configuration.SoundProfile soundProfile = getSoundProfile();

        byte[] toneToPlay;

        if (callMode != RealVoice.CallRole.NONE) {
            toneToPlay = grantToneActive;
        } else {
            toneToPlay = grantTone;
        }

        if (soundProfile.vibrateOnGrant.use) {
            vibrator.vibrate(100);
        }

        if (players[channelId] != null && toneToPlay != null && soundProfile.playGrantTone.use) {
            Debugger.i("RV", "playing floorGrant");
            players[channelId].writeBeepBuffer();
            startPlayerIfNeeded(channelId);
            players[channelId].playBeep(toneToPlay, soundProfile.toneGain.use);
            players[channelId].appendSilence(settings.grantToneSilence);
            return true;
        }
        return false;
    }

    /**
     * Plays the call-lost tone on the default player, and only when no voice call is active.
     * setupAudio(false, true) first switches to normal mode. toneInProgress makes any pending
     * postCleanup wait until the tone has finished.
     */
    @Override
    public void reset() {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if ((defaultPlayer != null) && (callLostTone != null) && soundProfile.playCallLostTone.use && !voiceCallActive) {
            Debugger.i("RV", "playing callLost");
            toneInProgress = true;
            setupAudio(false, true);
            defaultPlayer.writeBeepBuffer();
            startPlayerIfNeeded(-1);
            defaultPlayer.playBeep(callLostTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Same flow as reset, but with the busy tone and its own profile switch.
     */
    @Override
    public void finish() {
        final Configuration.SoundProfile soundProfile = getSoundProfile();
        if ((defaultPlayer != null) && (busyBonkTone != null) && soundProfile.playBusyBonk.use && !voiceCallActive) {
            Debugger.i("RV", "playing busyBonk");
            toneInProgress = true;
            setupAudio(false, true);
            defaultPlayer.writeBeepBuffer();
            startPlayerIfNeeded(-1);
            defaultPlayer.playBeep(busyBonkTone, soundProfile.toneGain.use);
        }
    }

    /**
     * Only sets voiceCallActive; clearQueue clears it again.
     */
    @Override
    public void setRecording(boolean active) {
        voiceCallActive = active;
    }

    /**
     * Ends a voice call and clears voiceCallActive. If a channel is still in a call, it routes
     * audio for the call and schedules a second routing and focus request 5000 ms later. It also
     * plays callStartTone at gain 0 as the ended beep, unless another player is already sounding
     * and alwaysPlayCallEndedBeep is off. With no channel in a call, nothing plays.
     */
    @Override
    public void clearQueue() {
        voiceCallActive = false;
        if ((defaultPlayer != null) && (callStartTone != null)) {
            Debugger.i("RV", "voiceCallEnded: playing voice call ended beep: " + isInCall());
            if (isInCall()) {
                setupAudio(true, true);

                final TimerScheduler.TimerCallback callback = new TimerScheduler.TimerCallback() {
                    @Override
                    public void expired() {
                        Debugger.w("RV", "voiceCallEnded requestAudioFocus");
                        // Request focus and set the audio route again
                        setupAudio(true, false);
                        requestAudioFocus(true);
                    }
                };
                // The delayed pass calls setupAudio(true, false), so the mode is not changed
                // again; only the route and the current volume are written.
                timerScheduler.schedule(callback, 5000);

                if (settings.alwaysPlayCallEndedBeep || !isAnyPlayerPlaying()) {
                    defaultPlayer.writeBeepBuffer();
                    startPlayerIfNeeded(-1);
                    defaultPlayer.playBeep(callStartTone, 0);
                }
            }
        }
    }

    @Override
    public String[][] getRoster() {return null;}

    @Override
    public AudioBuffers.EncodedBuffer newRecordBlob() {
        final AudioBuffers.EncodedBuffer buf = new AudioBuffers.EncodedBuffer();
        // Fixed 255-byte payload; fillHole writes concealment frames into it.
        buf.data = new byte[255];
        return buf;
    }

    /**
     * Tears down one channel. It stores the volume, clears the channel's flags and stops its
     * player. It stops the shared recorder only if this channel owns it or no channel does. If an
     * emergency burst is recording, the method returns before touching the recorder and schedules
     * no cleanup.
     */
    @Override
    public void seek(final int channel) {
        Debugger.i("RV", "cleanup[" + channel + "], voiceCallActive=" + voiceCallActive + ", recorderIndex=" + recorderIndex);

        // Called before any routing changes, so the level stored for this route is the one the
        // call ended with.
        mute();
        callActive[channel] = false;
        waitingToStart[channel] = false;

        if (players[channel] != null) {
            players[channel].stopPlayer();
            players[channel].setContinuousPlayback(false);
        }
        if (emergencyVoice != null) {
            emergencyVoice.stopVoiceDelivery();
            if (emergencyVoice.isRecording()) {
                Debugger.w("RV", "Skip reset of cleanup since we are recording emergency burst");
                return;
            }

        }
        if (recorder != null && (recorderIndex == channel || recorderIndex == -1)) {
            synchronized (recorder) {
                recorder.stopRecord();
                recorderIndex = -1;
            }
        }

        // Delay the cleanup so that a following call can keep the audio session
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postCleanup();
            }
        }, 500);
    }

    /**
     * Runs on mainHandler. It does nothing when another channel is in a call. While a call-lost or
     * busy tone plays, it posts itself again every 500 ms until onPlayerStopped clears
     * toneInProgress.
     */
    private void postCleanup() {
        Debugger.w("RV", "post cleanup task, doSetupSpeakerphone=" + speakerphoneRequested +
                ", voiceCallActive=" + voiceCallActive);

        if (isInCall()) {
            Debugger.w("RV", "We're in another call. Skip cleanup.");
            return;
        }

        if (toneInProgress) {
            Debugger.i("RV", "Delaying audio cleanup");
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
     * Undoes what setupAudio did. It restores the saved speaker state and drops Bluetooth SCO
     * unless always-on is set. It applies the speaker routing requested by the endless alert,
     * returns to normal mode when changeAudioMode is set, releases focus unless a configured
     * headset type keeps it, and restores the stored volume. With Bluetooth always on, the volume
     * and speaker steps are skipped.
     */
    private void restoreAudioState() {
        boolean restoreVolume = true;

        if (!speakerphoneUnsaved) {
            Debugger.i("RV", "restoreAudioState, spkr " + audioManager.isSpeakerphoneOn() + " -> " + savedSpeakerphone);
            // Marking the state as unsaved here lets the next setupAudio capture a fresh speaker
            // state.
            speakerphoneUnsaved = true;
            if (!voiceCallActive) {
                audioManager.setSpeakerphoneOn(savedSpeakerphone);
            }
        }

        if (bluetooth != null) {
            if (!isBluetoothAlwaysOn()) {
                bluetooth.disconnect();
            } else {
                restoreVolume = false;
                speakerphoneRequested = false;
            }
        }

        if (speakerphoneRequested) {
            speakerphoneRequested = false;
            if (!voiceCallActive) {
                setupSpeakerphone();
            }
        }

        if (settings.changeAudioMode) {
            Debugger.i("RV", "Restore audio mode to normal");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        if (!is2PHeadset() && !isDellKingHeadset() && !isSpecialHeadset()) {
            releaseAudioFocus();
        }

        if (!voiceCallActive && restoreVolume) {
            restoreVolume();
        }
    }

    /**
     * Hands encoding to the recorder, which exists only after init.
     */
    @Override
    public AudioBuffers.EncodedBuffer recordPcm(final short pcm[]) {
        return recorder.encodePcmData(pcm);
    }

    @Override
    public int getRecorderState(final int channel) {
        return recorderStates[channel];
    }

    /**
     * Any quality other than 2, 5 or 10 falls back to 3 frames.
     */
    @Override
    public int getQualityFrames() {
        switch (vbrQualities[voiceProfileIndex]) {
        case 2:
            return 6;
        case 5:
            return 4;
        case 10:
            return 3;
        default:
            return 3;
        }
    }

    /**
     * Queues a received blob on the channel's player. The first blob after startVoicePlayback
     * sizes the jitter buffer. The player starts only when Bluetooth is absent or ready; otherwise
     * onAudioConnected starts it. Returns the player's queue result, or 2 when the channel has no
     * player.
     */
    @Override
    public int deliverPlayback(final int channel, final AudioBuffers.EncodedBuffer encodedBlob) {
        if (players[channel] != null) {
            // The first payload byte is taken as the frame count for later concealment in
            // fillHole.
            frameCount = encodedBlob.data[0];
            if (!jitterSet) {
                jitterSet = true;
                int duration = 16;
                if (config.qosInfo != null) {
                    // jitterBufferDuration is divided by 20 and clamped to 2..32. Examples: 300
                    // gives 15; 20 gives 1, raised to 2; 1000 gives 50, cut to 32. Without qosInfo
                    // the value stays 16.
                    duration = config.qosInfo.jitterBufferDuration / 20;
                    if (duration < 2) {
                        duration = 2;
                    } else if (duration > 32) {
                        duration = 32;
                    }
                    Debugger.i("RV", "Set jitter frames to " + duration);
                }
                players[channel].addJitterBuffer(duration);
            }
            if (!isBluetoothAvailable() || bluetooth.isReady()) {
                startPlayerIfNeeded(channel);
            }
            // Blobs shorter than 18 bytes are queued with the sid flag set.
            final boolean sid = encodedBlob.length < 18;
            return players[channel].queueBlob(encodedBlob, sid);
        }
        return 2;
    }

    /**
     * stopRecorder calls recordComplete on this observer, and startEmergency hands it to the
     * emergency voice. It should therefore be registered before the channel records.
     */
    @Override
    public void registerObserver(final int chanId, final AudioBuffers.RecordObserver observer) {
        Debugger.i("RV", "registerObserver[" + chanId + "]: " + observer);
        observers[chanId] = observer;
    }

    // Routes audio to Bluetooth, the speakerphone or the earpiece and sets the call volume
    @SuppressLint("InlinedApi")
    private void setupAudio(final boolean isCall, final boolean force) {
        // With force set and changeAudioMode enabled, the mode switches to communication for calls
        // and to normal otherwise; without force the mode is left alone. When Bluetooth is
        // available, only SCO is connected, and the speaker and volume steps are skipped.
        Debugger.i("RV", "setupAudio: forCall=" + isCall + ", initial=" + force +
                ", btAvailable=" + (bluetooth != null ? bluetooth.isAvailable() : "false") +
                ", btReady=" + (bluetooth != null ? bluetooth.isReady() : "false"));

        if (force) {
            if (settings.changeAudioMode) {
                if (isCall) {
                    Debugger.i("RV", "Change audio mode to communication: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    Debugger.i("RV", "Change audio mode to normal: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }

        // The state is captured once per session, so restoreAudioState puts back the speaker
        // setting that existed before this class changed it.
        if (speakerphoneUnsaved) {
            savedSpeakerphone = audioManager.isSpeakerphoneOn();
            speakerphoneUnsaved = false;
        }

        if (bluetooth != null && bluetooth.isAvailable()) {
            bluetooth.connect();
        } else {
            Debugger.i("RV", "setupAudio: path: " + (headsetReceiver != null ? headsetReceiver.getHeadsetState() : "null") +
                    ", " + speakerphoneDesired + ", " + speakerphoneSuppressed);
            if (!speakerphoneSuppressed && !isHeadsetConnected() && speakerphoneDesired) {
                audioManager.setSpeakerphoneOn(true);
                Debugger.i("RV", "setupAudio: speakerphone: mode: " + audioManager.getMode() +
                        ", stream: " + settings.voiceStream);
            } else {
                audioManager.setSpeakerphoneOn(false);
                Debugger.i("RV", "setupAudio: earpiece: mode: " + audioManager.getMode() +
                        ", stream: " + settings.voiceStream);
            }

            applyVolume(force);
        }
    }

    /**
     * With force, sets the stream to the stored percentage from statusListener.onQuery, but never
     * below the profile's callVolume percentage. Without force, it writes the current level again.
     * Example: callVolume 50 on a 15-step stream gives a minimum of 7, so a stored level of 4 is
     * raised to 7.
     */
    private void applyVolume(final boolean force) {
        int stream = settings.voiceStream;
        final boolean isBluetooth = (bluetooth != null && bluetooth.isAvailable());
        if (isBluetooth) {
            stream = settings.bluetoothStream;
        }

        final Configuration.SoundProfile soundProfile = getSoundProfile();
        final boolean isHeadset = isHeadsetConnected();

        final int maxVolume = audioManager.getStreamMaxVolume(stream);
        final int minVolume = (soundProfile.callVolume.use * maxVolume) / 100;
        final int curVolume = audioManager.getStreamVolume(stream);
        Debugger.i("RV", "volume = min:" + minVolume + ", cur:" + curVolume + ", max:" + maxVolume);
        final int curPercent = curVolume * 100 / maxVolume;
        final int percent = (((curPercent * maxVolume) / 100) != curVolume) ? (curPercent + 1) : curPercent;
        final int trimPercent = statusListener.onQuery(isHeadset, percent);
        final int newVolume = (trimPercent * maxVolume) / 100;

        // Never set the volume lower than the minimum
        if (force && (newVolume < minVolume)) {
            Debugger.i("RV", "set stream(" + stream + ") volume (min) to " + minVolume +
                    "/" + maxVolume);
            // In each of the three branches, Bluetooth or volumeNudge first sets the level one
            // step lower, so the final write always changes the level from a different value.
            if ((isBluetooth || settings.volumeNudge) && (minVolume > 0)) {
                audioManager.setStreamVolume(stream, minVolume - 1, 0);
            }
            audioManager.setStreamVolume(stream, minVolume, 0);
        } else if (force) {
            Debugger.i("RV", "set stream(" + stream + ") volume (stored) to " + newVolume +
                    "/" + maxVolume);
            if ((isBluetooth || settings.volumeNudge) && (newVolume > 0)) {
                audioManager.setStreamVolume(stream, newVolume - 1, 0);
            }
            audioManager.setStreamVolume(stream, newVolume, 0);
        } else {
            Debugger.i("RV", "leave stream(" + stream + ") volume as " + curVolume +
                    "/" + maxVolume);
            if ((isBluetooth || settings.volumeNudge) && (curVolume > 0)) {
                audioManager.setStreamVolume(stream, curVolume - 1, 0);
            }
            audioManager.setStreamVolume(stream, curVolume, 0);
        }
    }

    /**
     * Makes the same speaker-or-earpiece choice as setupAudio, without touching the mode,
     * Bluetooth or the volume. Used by restoreAudioState and after Bluetooth audio drops during a
     * call.
     */
    private void setupSpeakerphone() {
        Debugger.i("RV", "setupSpeakerphone: path: " + 
                ((headsetReceiver != null) ? headsetReceiver.getHeadsetState() : "null") + 
                ", " + speakerphoneDesired + ", " + speakerphoneSuppressed);
        if (!speakerphoneSuppressed && !isHeadsetConnected() && speakerphoneDesired) {
            audioManager.setSpeakerphoneOn(true);
            Debugger.i("RV", "setupSpeakerphone: speakerphone: getMode: " + audioManager.getMode());
        } else {
            audioManager.setSpeakerphoneOn(false);
            Debugger.i("RV", "setupSpeakerphone: earpiece: getMode: " + audioManager.getMode());
        }
    }

    /**
     * Marks the channel as playing (state 2) and resets jitterSet, so the next delivered blob
     * sizes a fresh jitter buffer. It also lifts a speaker suppression left from the grant tone
     * and plays the taken tone.
     */
    @Override
    public int startVoicePlayback(final int channel) {
        Debugger.i("RV", "StartVoicePlayback[" + channel + "]");

        if (settings.suppressSpeakerphone && speakerphoneSuppressed && !isBluetoothAvailable()) {
            speakerphoneSuppressed = false;
            setupAudio(true, false);
        }
        recorderStates[channel] = 2;
        jitterSet = false;
        playFloorTaken(channel);
        return 0;
    }

    @Override
    public int stopVoicePlayback(final int channel) {
        Debugger.i("RV", "StopVoicePlayback[" + channel + "]");
        recorderStates[channel] = 0;
        waitingToStart[channel] = false;
        return 0;
    }

    /**
     * In the AMR role with an emergency voice set, delivery goes through the emergency voice and
     * the shared recorder is not claimed. Otherwise startRecorder claims it for the channel.
     */
    @Override
    public int startVoiceRecord(final int channel) {
        Debugger.i("RV", "StartVoiceRecord[" + channel + "], " + callMode);
        if (callMode == RealVoice.CallRole.AMR && emergencyVoice != null) {
            recorderStates[channel] = 1;
            return emergencyVoice.startVoiceDelivery();
        }
        return startRecorder(channel);
    }

    /**
     * Starts emergency recording. It routes in communication mode, sets alert quality on the
     * shared codec and starts the emergency voice's recording when one is set. It then claims the
     * recorder like a normal start.
     */
    @Override
    public int getCodec(final int channel) {
        Debugger.i("RV", "StartVoiceRecordEmergency: " + this.speakerphoneDesired);

        // Emergency recording always uses the speakerphone
        speakerphoneDesired = true;
        setupAudio(true, true);

        codec.setQuality(getAlertQuality());
        frameCount = codec.getNumFrames();

        if (emergencyVoice != null) {
            emergencyVoice.startRecord();
        }

        return startRecorder(channel);
    }

    /**
     * Returns 4 when another channel owns the recorder, 2 when the recorder does not exist yet,
     * and 0 otherwise. Outside the AMR role, a played grant tone defers the start until
     * PlayerListener.onUnderrun. With Bluetooth available, only delivery is turned on, because the
     * recorder is started over SCO at call setup or in onAudioConnected.
     */
    private int startRecorder(final int channel) {
        if (recorderIndex != -1) {
            Debugger.e("RV", "startVoiceRecordInternal[" + channel + "]: Recorder already in use");
            return 4;
        }
        // recorderIndex is written under the recorder's monitor because stopRecorder,
        // RecorderListener.onFinished and getRecorderObserver also change or read it under the
        // same lock.
        synchronized (recorder) {
            recorderIndex = channel;
            recorderStates[channel] = 1;
        }

        if (callMode != RealVoice.CallRole.AMR && playFloorGrant(channel)) {
            // grant tone is playing, delay the start of recorder
            Debugger.i("RV", "Waiting to start recorder");
            waitingToStart[channel] = true;
        } else {
            if (recorder == null) {
                return 2;
            }
            recorder.setDeliverAudio(true);
            if (!isBluetoothAvailable()) {
                recorder.startRecord();
            }
        }
        return 0;
    }

    /**
     * In the AMR role with an emergency voice set, the stop goes to the emergency voice; otherwise
     * stopRecorder releases the shared recorder.
     */
    @Override
    public int stopVoiceRecord(final int channel) {
        Debugger.i("RV", "StopVoiceRecord[" + channel + "]: recorderIndex=" + recorderIndex);

        if (callMode == RealVoice.CallRole.AMR && emergencyVoice != null) {
            return emergencyVoice.stopVoiceDelivery();
        }

        return stopRecorder(channel);
    }

    /**
     * Stops the emergency voice's recording when one is set, then releases the recorder the same
     * way as a normal stop.
     */
    @Override
    public int getBitrate(final int channel) {
        Debugger.i("RV", "StopVoiceRecordEmergency[" + channel + "], " + callMode);
        if (emergencyVoice != null) {
            emergencyVoice.stopRecord();
        }
        return stopRecorder(channel);
    }

    /**
     * Acts only when this channel owns the recorder and is in state 1; in every other case it
     * returns 0 and changes nothing. Without Bluetooth, the recorder is stopped and
     * RecorderListener.onFinished later clears recorderIndex. With Bluetooth, ownership is
     * released right here.
     */
    private int stopRecorder(final int channel) {
        if (recorder != null && recorderStates[channel] == 1 && recorderIndex == channel) {
            if (!isBluetoothAvailable()) {
                recorder.stopRecord();
            } else {
                synchronized (recorder) {
                    recorder.setDeliverAudio(false);
                    recorderIndex = -1;
                }
                // The recorder keeps running with Bluetooth, so report the completion here
                if (!waitingToStart[channel]) {
                    observers[channel].recordComplete();
                }
            }
            recorderStates[channel] = 0;
            // A stop that arrives while the grant tone is still playing cancels the deferred start
            // and still tells the observer that recording is complete.
            if (waitingToStart[channel]) {
                Debugger.w("RV", "Stop record[" + channel + "] while waiting to start. Tell core");
                synchronized (recorder) {
                    recorderIndex = -1;
                }
                waitingToStart[channel] = false;
                observers[channel].recordComplete();
            }
        }
        return 0;
    }

    /**
     * Returns the emergency voice in the AMR role, otherwise the observer of the channel that owns
     * the recorder. Returns null when no channel owns it.
     */
    public AudioBuffers.RecordObserver getRecorderObserver() {
        synchronized (recorder) {
            if (callMode == RealVoice.CallRole.AMR && emergencyVoice != null) {
                Debugger.i("RV", "use emergency voice recorder");
                return emergencyVoice;
            }
            if (recorderIndex < 0 || recorderIndex >= observers.length) {
                Debugger.w("RV", "No call set to record");
                return null;
            }
            Debugger.i("RV", "getRecorderObserver recorderIndex=" + recorderIndex + ", observer=" +
                    observers[recorderIndex]);
            return observers[recorderIndex];
        }
    }

    /**
     * State 1 is the connected state, matching isHeadsetConnected. For a type 1 headset in the
     * config, focus is requested, but requestAudioFocus(false) asks only when is2PHeadset holds.
     * Routing is redone on a new thread, and only during a call.
     */
    @Override
    public void onHeadsetChanged(final int newState, final int recorderState) {
        Debugger.i("RV", "headsetState: " + newState + ", " + recorderState);
        if (newState == 1) {
            if ((config != null) && (config.headsetSoundProfile != null) &&
                (config.headsetSoundProfile.headsetType != null) &&
                (config.headsetSoundProfile.headsetType.use == 1)) {
                requestAudioFocus(false);
            }
        }
        new Thread() {
            @Override
            public void run() {
                if (isInCall()) {
                    setupAudio(true, false);
                }
            }
        }.start();
    }

    /**
     * True when an accessory route exists: Bluetooth allowed and available, or a wired headset
     * connected. getSoundProfile uses this to choose the headset profile.
     */
    @Override
    public boolean isRecording() {
        return (isBluetoothAllowed() && isBluetoothAvailable()) || isHeadsetConnected();
    }

    /**
     * Sets speakerphoneDesired and changes the route at once, using call routing only while a
     * channel is in a call. isConnected returns the same flag.
     */
    @Override
    public void setEchoCancel(final boolean echoCancel) {
        speakerphoneDesired = echoCancel;
        setupAudio(isInCall(), false);
    }

    @Override
    public boolean isConnected() {
        return speakerphoneDesired;
    }

    /**
     * Returns the system ringer mode, which the call-start and endless alert paths compare
     * against.
     */
    @Override
    public int getState() {
        return audioManager.getRingerMode();
    }

    /**
     * Runs one alert cycle. It vibrates for 2000 ms in vibrate mode, or in normal mode when the
     * profile asks. It plays callStartTone on the default player in normal mode when ringing is
     * enabled and no voice call is active.
     */
    private void playEndlessAlert() {
        final int ringerMode = getState();
        final Configuration.SoundProfile soundProfile = getSoundProfile();

        boolean play = false;
        boolean vibrate = false;
        if ((ringerMode == AudioManager.RINGER_MODE_NORMAL && soundProfile.ringOnIncomingCall.use) && !voiceCallActive) {
            play = true;
        }

        if ((ringerMode == AudioManager.RINGER_MODE_NORMAL && soundProfile.vibrateOnIncomingCall.use) ||
            ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            vibrate = true;
        }
        Debugger.i("RV", "playEndlessAlert: rm=" + ringerMode + ", play=" + play + ", vib=" + vibrate);
        if (vibrate) {
            vibrator.vibrate(2000);
        }
        if (defaultPlayer != null && callStartTone != null && play) {
            Debugger.i("RV", "playing endlessAlert");
            setupAudio(isInCall(), true);
            defaultPlayer.writeBeepBuffer();
            startPlayerIfNeeded(-1);
            defaultPlayer.playBeep(callStartTone, soundProfile.toneGain.use);
        }
    }

    /**
     * true starts the endless alert loop after 100 ms; repeat calls are ignored while it runs.
     * false stops the loop and drops Bluetooth SCO when no call, always-on setting or new-message
     * alert still needs it.
     */
    @Override
    public void setMuted(final boolean enable) {
        if (enable) {
            if (!endlessAlertEnabled) {
                Debugger.i("RV", "start endless alert task");
                endlessAlertEnabled = true;
                speakerphoneRequested = true;
                mainHandler.postDelayed(endlessAlertTask, 100);
            }
        } else {
            Debugger.i("RV", "stop endless alert task");
            mainHandler.removeCallbacks(endlessAlertTask);
            endlessAlertEnabled = false;

            if (bluetooth != null && !isInCall() && !isBluetoothAlwaysOn() &&
                    !newMessageAlertEnabled) {
                bluetooth.disconnect();
            }
        }
    }

    @Override
    public void setPriority(final boolean enable, final int index) {
        Debugger.i("RV", "playRxNewMessageAlert: enable=" + enable + ", index=" + index +
                "rxNewMessageAlertEnabled=" + newMessageAlertEnabled);
        if (enable) {
            // A second enable while running keeps the first index. Disabling lets the task stop at
            // its next run; enabling again first removes a run still pending, so one task reposts.
            if (!newMessageAlertEnabled) {
                newMessageAlertEnabled = true;
                newMessageIndex = index;
                mainHandler.removeCallbacks(newMessageTask);
                mainHandler.postDelayed(newMessageTask, 100);
            }
        } else {
            // Disabling drops Bluetooth SCO under the same conditions as setMuted(false), with the
            // endless alert checked in place of the new-message alert.
            newMessageAlertEnabled = false;
            if (bluetooth != null && !isInCall() && !isBluetoothAlwaysOn() &&
                    !endlessAlertEnabled) {
                bluetooth.disconnect();
            }
        }
    }

    /**
     * Reports whether the new-message alert loop is enabled.
     */
    @Override
    public boolean isActive() {
        return newMessageAlertEnabled;
    }

    /**
     * Selects the vbrQualities entry used by setVolume and getQualityFrames, so index must be in
     * 0..6.
     */
    @Override
    public void setSampleRate(final int index) {
        voiceProfileIndex = index;
    }

    /**
     * Builds a concealment blob with the channel's codec, sized by frameCount from the last
     * delivered blob or from call setup. Returns null for a channel without a player.
     */
    @Override
    public AudioBuffers.EncodedBuffer fillHole(final int channel, final int quality) {
        Debugger.i("RV", "fillHole: " + frameCount);
        if (players[channel] != null) {
            final AudioBuffers.EncodedBuffer blob = newRecordBlob();
            if (blob == null) {
                return null;
            }
            blob.length  = codecs[channel].fillHole(blob.data, frameCount);
            return blob;
        }
        return null;
    }

    /**
     * Stores the emergency voice used in the AMR role and gives it the channel's observer. That
     * observer is null unless registerObserver has already run for the channel.
     */
    @Override
    public void startEmergency(final int channel, final EmergencyVoice emergency) {
        emergencyVoice = emergency;

        if (emergency != null) {
            emergency.registerObserver(observers[channel]);
        }
    }

    @Override
    public void onEncodedBlob(final AudioBuffers.EncodedBuffer encodedBuffer) {}

    private int getAlertQuality() {
        return vbrQualities[4];
    }

    /**
     * Frames per packet at alert quality, whatever profile is currently selected.
     */
    @Override
    public int getFramesPerPacket() {
        return codec.getNumFramesForQuality(getAlertQuality());
    }

    /**
     * Does nothing while any kind of gain is held. Otherwise it asks only when isStart is true or
     * a type 1 headset is connected. It requests permanent gain for that headset or when
     * keepAudioFocus is set, and exclusive transient gain otherwise. On grant it records the mode
     * and calls setupAudioForFocusGain directly, because onAudioFocusChange is not called for a
     * granted request.
     */
    @SuppressLint("InlinedApi")
    private void requestAudioFocus(final boolean isStart) {
        final boolean is2P = is2PHeadset();
        Debugger.i("RV", "requestAudioFocus force=" + isStart + ", is2PHeadset=" + is2P +
                ", currentAudioFocus=" + audioFocus);
        if (((audioFocus == AudioManager.AUDIOFOCUS_GAIN) ||
             (audioFocus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT))) {
            return;
        }
        if (audioFocus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            return;
        }
        if (isStart || is2P) {
            try {
                final int focusMode = (is2P || settings.keepAudioFocus) ? AudioManager.AUDIOFOCUS_GAIN :
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                final int result = audioManager.requestAudioFocus(this, settings.voiceStream, focusMode);
                Debugger.i("RV", "requestAudioFocus result: " + result);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocus = focusMode;
                    setupAudioForFocusGain();
                }
            } catch (Exception e) {
                Debugger.e("RV", "Fail requestAudioFocus: " + e.toString());
            }
        }
    }

    /**
     * AudioManager's gain constants are positive and its loss constants negative, so focus is
     * abandoned only while some gain is held.
     */
    private void releaseAudioFocus() {
        Debugger.i("RV", "releaseAudioFocus, currentAudioFocus=" + audioFocus);
        if (audioFocus > 0) {
            try {
                audioFocus = -99;
                audioManager.abandonAudioFocus(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A repeated notification of the current state is ignored. On loss, media buttons are
     * unregistered and focus is abandoned; if a call is up but no channel owns the recorder, the
     * idle recorder is stopped and set to deliver. On gain, setupAudioForFocusGain runs again.
     * Other values, such as a ducking loss, are only recorded.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onAudioFocusChange(final int focusChange) {
        Debugger.i("RV", "onAudioFocusChange: " + audioFocus + " -> " + focusChange);
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (audioFocus == focusChange) {
                return;
            }
            audioFocus = focusChange;
            unregisterMediaButtons();
            int result = audioManager.abandonAudioFocus(this);
            Debugger.i("RV", "onAudioFocusChange: abandonAudioFocus result: " + result);
            Debugger.i("RV", "onAudioFocusChange: AUDIOFOCUS_LOSS: " + isInCall() + ", " + bluetooth);
            if (isInCall() && recorderIndex < 0) {
                recorder.stopRecord();
                recorder.setDeliverAudio(true);
            }
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
            if (audioFocus == focusChange) {
                return;
            }
            audioFocus = focusChange;
            setupAudioForFocusGain();
            break;
        default:
            Debugger.w("RV", "onAudioFocusChange: IGNORED " + focusChange);
            audioFocus = focusChange;
        }
    }

    /**
     * Registers media buttons first. In a call it routes in communication mode and starts the
     * recorder if the recorder is idle and either a channel owns it or SCO is ready; the recorder
     * is silent when no channel owns it. It then forces the stored volume. Outside a call it only
     * connects Bluetooth when always-on is set.
     */
    private void setupAudioForFocusGain() {
        Debugger.i("RV", "setupAudioForFocusGain, inCall=" + isInCall() +
                   ", " + (recorder != null ? recorder.getRecorderState() : "null") +
                   ", " + isHeadsetConnected() + ", " + isBluetoothAvailable() + ", " +
                   (bluetooth != null ? bluetooth.isReady() : "null"));
        registerMediaButtons();
        if (isInCall()) {
            setupAudio(true, true);

            if (recorder != null && recorder.getRecorderState() != VoiceRecorder.RecorderState.RECORDING) {
                if (recorderIndex >= 0 ||
                    (isBluetoothAvailable() && bluetooth.isReady())) {
                    if (recorderIndex < 0) {
                        recorder.setDeliverAudio(false);
                    }
                    recorder.startRecord();
                }
            }
            applyVolume(true);
        } else if (isBluetoothAvailable() && isBluetoothAlwaysOn()) {
            bluetooth.connect();
        }
    }

    /**
     * During a call, connects SCO when a device is available but not ready. Called after the
     * recorder finishes or a player stops.
     */
    private void switchToBluetoothHeadset() {
        if (bluetooth != null && isInCall()) {
            final boolean bleAvail = bluetooth.isAvailable();
            Debugger.i("RV", "switchToBluetoothHeadset: avail=" + bleAvail);
            if (bleAvail && !bluetooth.isReady()) {
                bluetooth.connect();
            }
        }
    }

    /**
     * Runs once, from the constructor. If registration fails, the receiver stays null and
     * isHeadsetConnected reports false.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            Debugger.i("RV", "registerHeadsetReceiver");
            try {
                headsetReceiver = new HeadsetReceiver(context);
                context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                headsetReceiver.setListener(this);
            } catch (Exception e) {
                Debugger.e("RV", "exception in registerHeadsetReceiver: " + e.toString());
                headsetReceiver = null;
            }
        }
    }

    private boolean isHeadsetConnected() {
        if (headsetReceiver == null) {
            return false;
        }
        return headsetReceiver.getHeadsetState() == 1;
    }

    /**
     * Headset type 1 counts only while a wired headset is connected. Types 2 and 3 below do not
     * check the wired state, and type 3 also needs the connected Bluetooth device name to start
     * with a fixed prefix.
     */
    private boolean is2PHeadset() {
        return isHeadsetConnected() && (config != null) && (config.headsetSoundProfile != null) &&
            (config.headsetSoundProfile.headsetType != null) &&
            (config.headsetSoundProfile.headsetType.use == 1);
    }
    
    @SuppressLint("DefaultLocale")
    private boolean isDellKingHeadset() {
        return (config != null) && (config.headsetSoundProfile != null) &&
            (config.headsetSoundProfile.headsetType != null) &&
            (config.headsetSoundProfile.headsetType.use == 3) && (bluetooth != null) &&
            (bluetooth.getConnectedDeviceName().toLowerCase().startsWith("dellking"));
    }

    private boolean isSpecialHeadset() {
        return (config != null) && (config.headsetSoundProfile != null) &&
            (config.headsetSoundProfile.headsetType != null) &&
            (config.headsetSoundProfile.headsetType.use == 2);
    }

    /**
     * Creates a default Configuration when none has been set, so the lookups below always have a
     * config. Emergency initiator and receiver roles come first, then the headset profile when
     * isRecording reports an accessory route, then the default profile.
     */
    private Configuration.SoundProfile getSoundProfile() {
        if (config == null) {
            Debugger.e("RV", "no config. create default one");
            config = new Configuration();
        }
        if (callMode == RealVoice.CallRole.INITIATOR) {
            return config.emergencyInitiatorSoundProfile;
        } else if (callMode == RealVoice.CallRole.RECEIVER) {
            return config.emergencyReceiverSoundProfile;
        } else if (isRecording()) {
            return config.headsetSoundProfile;
        } else {
            return config.defaultSoundProfile;
        }
    }

    /**
     * Clamps the profile's boost to 0..160: -5 becomes 0 and 200 becomes 160.
     */
    private int getVolumeBoost() {
        int volumeBoost = getSoundProfile().volumeBoost.use;
        if (volumeBoost < 0) {
            volumeBoost = 0;
        } else if (volumeBoost > 160) {
            volumeBoost = 160;
        }

        Debugger.i("RV", "Got VolumeBoost=" + volumeBoost);
        return volumeBoost;
    }

    private boolean isBluetoothAllowed() {
        final boolean allow = (config != null && config.allowBluetooth != null) && config.allowBluetooth.use;
        Debugger.i("RV", "isBluetoothAllowed: " + allow);
        return allow;
    }

    private boolean isBluetoothAvailable() {
        return bluetooth != null && bluetooth.isAvailable();
    }

    private boolean isBluetoothAlwaysOn() {
        final boolean bluetoothAlwaysOn = (config != null && config.bluetoothAlwaysOn != null) && config.bluetoothAlwaysOn.use;
        Debugger.i("RV", "isBluetoothAlwaysOn: " + bluetoothAlwaysOn);
        return bluetoothAlwaysOn;
    }

    /**
     * Starts an idle player on the current route's stream with the clamped volume boost. A
     * negative channel selects the default player. While Bluetooth is available but SCO is not
     * ready, the player stays stopped until onAudioConnected starts it.
     */
    private void startPlayerIfNeeded(final int channel) {
        final JitterBufferPlayer player = channel < 0 ? defaultPlayer : players[channel];
        if (!player.isPlaying()) {
            Debugger.i("RV", "startPlayerIfNeededAndAble[" + channel + "]");
            if (isBluetoothAvailable() && !bluetooth.isReady()) {
                Debugger.i("RV", "Not starting player[" + channel + "] yet");
            } else {
                int stream = settings.voiceStream;
                if (isBluetoothAvailable()) {
                    stream = settings.bluetoothStream;
                }
                Debugger.i("RV", "Starting player[" + channel + "] on stream " + settings.voiceStream);
                player.startPlayback(stream, getVolumeBoost());
            }
        }
    }
    
    private boolean isInCall() {
        for (boolean active : callActive) {
            if (active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called once from the constructor, before any register or unregister. It uses MediaSession
     * buttons on Lollipop and newer, and the older AudioManager receiver registration below that.
     */
    private void selectFocusStrategy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaButtons = new MediaSessionButtons();
        } else {
            mediaButtons = new ComponentButtons();
        }
    }

    /**
     * Only the MediaSession strategy uses a key handler, and only the older one uses a receiver
     * name, so each of these two setters does nothing for the other strategy.
     */
    @Override
    public void setHeadsetButtonHandler(final HeadsetButtonHandler handler) {
        mediaButtons.setKeyHandler(handler);
    }

    @Override
    public void setMediaButtonReceiver(final ComponentName name) {
        mediaButtons.setReceiverName(name);
    }

    private void registerMediaButtons() {
        mediaButtons.registerMediaButton();
    }

    private void unregisterMediaButtons() {
        mediaButtons.unregisterMediaButton();
    }

    /**
     * Checks the default player first, then the channel players in order, stopping at the first
     * one that plays. clearQueue uses this to skip the ended beep while other audio plays.
     */
    private boolean isAnyPlayerPlaying() {
        final int count = players.length;
        boolean playing = isPlayerPlaying(-1);
        if (!playing) {
            for (int i = 0; i < count; i++) {
                playing = isPlayerPlaying(i);
                if (playing) {
                    break;
                }
            }
        }
        Debugger.i("RV", "isAnyPlayerPlaying: " + playing);
        return playing;
    }

    private boolean isPlayerPlaying(final int channel) {
        return (channel < 0 ? defaultPlayer : players[channel]).isPlaying();
    }

    /**
     * && binds tighter than ||, so without validation any non-null blob is counted, and with
     * validation only a blob the codec accepts. Every other case returns 0.
     */
    @Override
    public int getFrameCount(final AudioBuffers.EncodedBuffer blob, final boolean validate) {
        if (!validate && blob != null || validate && codec.isBlobValid(blob.data, blob.length)) {
            return codec.getFrameCount(blob.data, blob.length);
        }
        return 0;
    }

    /**
     * If the default player is already playing, a jitter buffer of 4 is added to it without
     * reconfiguring anything. Otherwise routing, focus and volume are set up and the player
     * started.
     */
    @Override
    public int startRecordedVoicePlayback() {
        DebugLog.debug0(8, "RV: StartRecordedVoicePlayback");
        if (defaultPlayer.isPlaying()) {
            DebugLog.debug0(8, "RV: Default player already playing. Add new jitter buffer");
            defaultPlayer.addJitterBuffer(4);
        } else {
            configureRecordedVoicePlayback();
            startPlayerIfNeeded(-1);
        }
        return 0;
    }

    /**
     * Works like call setup, but claims no channel and does not force communication mode. With
     * Bluetooth not ready, the default player is kept continuous until SCO connects.
     */
    private void configureRecordedVoicePlayback() {
        speakerphoneDesired = config.startCallWithSpeaker.use;
        Debugger.i("RV", "configureRecordedVoicePlayback speakerPhoneDesired: " + speakerphoneDesired);
        requestAudioFocus(true);
        restoreVolume();
        setupAudio(true, false);
        if (isBluetoothAvailable() && !bluetooth.isReady()) {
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
     * An invalid blob is rewritten in place as concealment frames for the codec's current frame
     * count, so that slot is still queued rather than skipped.
     */
    @Override
    public int playRecordedVoiceBlob(final AudioBuffers.EncodedBuffer blob) {
        if (!codec.isBlobValid(blob.data, blob.length)) {
            DebugLog.debug0(2, "RV: recorded blob invalid, fill with silence");
            blob.length = codec.fillHole(blob.data, codec.getNumFrames());
        }
        return defaultPlayer.queueBlob(blob, blob.length < 18);
    }

    public class RecorderListener implements VoiceRecorder.RecordListener {
        /**
         * Called when the recorder stops. It releases ownership, lifts the speaker suppression
         * when Bluetooth is absent, and moves a call to Bluetooth if possible. With SCO ready
         * during a call, it restarts the recorder silently so the recorder keeps running for the
         * call.
         */
        @Override
        public void onFinished() {
            Debugger.i("RV", "recorderStopped");
            synchronized (recorder) {
                recorderIndex = -1;
            }
            if (settings.suppressSpeakerphone && !isBluetoothAvailable()) {
                speakerphoneSuppressed = false;
                setupAudio(isInCall(), false);
            }

            switchToBluetoothHeadset();

            if (isInCall() && recorder != null && isBluetoothAvailable() &&
                    bluetooth.isReady()) {
                recorder.setDeliverAudio(false);
                recorder.startRecord();
            }
        }

        /**
         * With voiceModeResetHack, switches the mode to normal and back to communication, the same
         * switch that onPlayerStopped makes.
         */
        @Override
        public void onStartFailed() {
            if (settings.voiceModeResetHack) {
                Debugger.i("RV", "End voice call mode hack");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    /**
     * selectFocusStrategy chooses the implementation. Focus gain calls register; focus loss and
     * release call unregister.
     */
    private interface MediaButtonController {
        void setReceiverName(final ComponentName name);
        void registerMediaButton();
        void unregisterMediaButton();
        void setKeyHandler(HeadsetButtonHandler handler);
    }

    // API < 21
    @SuppressWarnings("deprecation")
    private final class ComponentButtons implements MediaButtonController {
        /**
         * Set through setMediaButtonReceiver. Unregister is skipped while no name is set, and
         * register failures are only logged.
         */
        private ComponentName receiverName = null;

        @Override
        public void setReceiverName(final ComponentName name) {
            receiverName = name;
        }

        @Override
        public void registerMediaButton() {
            try {
                audioManager.registerMediaButtonEventReceiver(receiverName);
            } catch (Exception e) {
                Debugger.e("RV", "Fail registerMediaButton: " + e.toString());
            }
        }

        @Override
        public void unregisterMediaButton() {
            if (receiverName != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(receiverName);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void setKeyHandler(final HeadsetButtonHandler handler) {
            // Do nothing here since we aren't handling events here.
        }
    }

    // Build is >= lollipop
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final class MediaSessionButtons implements MediaButtonController {
        /**
         * Handler from setHeadsetButtonHandler. While it is null, media button events fall back to
         * MediaSession.Callback's default handling.
         */
        private HeadsetButtonHandler keyHandler = null;
        private final MediaSession.Callback sessionCallback = new MediaSession.Callback() {
            @Override
            public void onCommand(final String command, final Bundle extras, final ResultReceiver cb) {
                Debugger.i("RV", "onCommand");
            }

            @Override
            public boolean onMediaButtonEvent(final Intent mediaButtonIntent) {
                // Reads the KeyEvent that the platform puts in the intent extras. A true result
                // from the handler marks the event as consumed.
                final KeyEvent ke = (KeyEvent) mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Debugger.i("RV", "onMediaButtonEvent " + ke.getKeyCode());
                if (keyHandler != null) {
                    return keyHandler.handleKeyEvent(ke);
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        };
        private final MediaController.Callback controllerCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(final PlaybackState newState) {
                Debugger.i("RV", "onPlaybackStateChanged newState=" + newState);
            }
        };
        private MediaSession session;
        private MediaController controller;

        /**
         * One session per manager, claiming both media buttons and transport controls. The
         * controller callback only logs playback state changes.
         */
        MediaSessionButtons() {
            Debugger.i("RV", "Create media session");
            session = new MediaSession(context, "ESCHAT");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            controller = session.getController();
            controller.registerCallback(controllerCallback, mainHandler);
        }

        /**
         * At garbage collection, unregisters and releases the session if it is still held.
         */
        @Override
        public void finalize() {
            unregisterMediaButton();
            if (session != null) {
                session.release();
                session = null;
            }
        }

        /**
         * Called from release. After this, register and unregister do nothing, because both check
         * for a null session.
         */
        private void releaseSession() {
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            if (session != null) {
                session.release();
                session = null;
            }
        }

        @Override
        public void setKeyHandler(final HeadsetButtonHandler handler) {
            keyHandler = handler;
        }

        @Override
        public void setReceiverName(final ComponentName name) {
            // Not needed in this implementation
        }

        /**
         * Activates the session with a playing state and play, pause and skip actions, so the
         * platform routes media button presses to this session's callback.
         */
        @Override
        public void registerMediaButton() {
            if (session != null) {
                Debugger.i("RV", "registerMediaButton");
                session.setCallback(sessionCallback, mainHandler);
                session.setActive(true);
                final PlaybackState pbs = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
                session.setPlaybackState(pbs);
            }
        }

        /**
         * Reports a stopped state, removes the callback and deactivates the session. The session
         * can be activated again by the next registerMediaButton.
         */
        @Override
        public void unregisterMediaButton() {
            Debugger.i("RV", "unregisterMediaButton");
            if (session != null) {
                final PlaybackState pbs = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP).setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                    .build();
                session.setPlaybackState(pbs);
                session.setCallback(null);
                session.setActive(false);
            }
        }
    }

    /**
     * Every callback is posted to mainHandler, so Bluetooth events change audio state on the same
     * thread as the alert and cleanup tasks. audioConnected holds the last SCO state reported to
     * voiceListener.
     */
    private final class BluetoothListener implements BluetoothScoManager.BluetoothScoListener {
        private boolean audioConnected;

        @Override
        public void onAvailabilityChanged(final boolean deviceAvailable) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth deviceAvailable=" + deviceAvailable);
                    // Connect the Bluetooth headset automatically
                    if (deviceAvailable && (isBluetoothAlwaysOn() || isInCall())) {
                        // A newly available device is connected only when Bluetooth is always on
                        // or a call is up.
                        if (bluetooth != null) {
                            bluetooth.connect();
                        }
                    }
                }
            });
        }

        @Override
        public void onAudioConnected() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth Audio Connected, inCall=" + isInCall() + ", newMsg=" +
                            newMessageAlertEnabled + ", endlessAlert=" + endlessAlertEnabled +
                            ", isBluetoothAudioConnected=" + audioConnected);
                    // Acts only when the manager reports ready. In a call, it starts the recorder
                    // (silent unless a channel owns it), starts the players that
                    // startPlayerIfNeeded held back for active calls, and forces the volume. With
                    // an alert loop running, it prepends silence of 16 and starts the default
                    // player. With nothing to play, it drops SCO unless always-on is set.
                    if (bluetooth != null && bluetooth.isReady()) {
                        if (isInCall()) {
                            if (recorder != null && recorder.getRecorderState() != VoiceRecorder.RecorderState.RECORDING) {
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
                            applyVolume(true);
                        } else if (newMessageAlertEnabled || endlessAlertEnabled) {
                            defaultPlayer.prependSilence(16);
                            startPlayerIfNeeded(-1);
                            applyVolume(true);
                        } else {
                            if (!isBluetoothAlwaysOn()) {
                                if (bluetooth != null) {
                                    bluetooth.disconnect();
                                }
                            }
                        }

                        // Only report the connection if it is new
                        if (!audioConnected) {
                            audioConnected = true;
                            if (voiceListener != null) {
                                voiceListener.onFlagChanged(audioConnected);
                            }
                        }
                    } else {
                        Debugger.w("RV", "something went wrong and bluetooth is not ready. ignore this indication.");
                    }
                }
            });
        }

        @Override
        public void onAudioDisconnected() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("RV", "Bluetooth Audio Disconnected: " + isInCall() + ", " +
                            bluetooth + ", , " + audioConnected);
                    // In a call with no channel owning the recorder, the idle recorder is stopped
                    // and set to deliver. The speaker or earpiece route is then applied again.
                    if (isInCall()) {
                        if (recorderIndex < 0 && recorder != null) {
                            recorder.stopRecord();
                            recorder.setDeliverAudio(true);
                        }
                        setupSpeakerphone();
                    }

                    if (audioConnected) {
                        audioConnected = false;
                        if (voiceListener != null) {
                            voiceListener.onFlagChanged(audioConnected);
                        }
                    }
                }
            });
        }

        /**
         * Device connect and disconnect events are passed on to voiceListener on mainHandler,
         * unchanged.
         */
        @Override
        public void onDeviceConnected(final String name, final String id) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (voiceListener != null) {
                        voiceListener.onKeyedMessage(name, id);
                    }
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final String id) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (voiceListener != null) {
                        voiceListener.onMessage(id);
                    }
                }
            });
        }
    }

    /**
     * One listener per player, created with the player's channel, or -1 for the default player.
     */
    public class PlayerListener implements JitterBufferPlayer.PlayerListener {
        private int playerIndex;

        PlayerListener(final int channel) {
            this.playerIndex = channel;
        }

        /**
         * Only channel players act here. While a channel waits after its grant tone, a silence
         * length of exactly 8 routes audio to the earpiece, provided suppressSpeakerphone is set
         * and Bluetooth is absent. A silence longer than grantSilenceThreshold starts the deferred
         * recorder; with Bluetooth only delivery is turned on, because the recorder already runs.
         */
        @Override
        public void onUnderrun(final JitterBufferPlayer player, final int silenceLength) {
            if (this.playerIndex >= 0) {
                Debugger.i("RV", "SilenceStarted[" + this.playerIndex + "]: " + silenceLength);

                final int threshold = settings.grantSilenceThreshold;
                if (waitingToStart[this.playerIndex] && silenceLength == 8 && settings.suppressSpeakerphone &&
                        !isBluetoothAvailable()) {
                    speakerphoneSuppressed = true;
                    setupAudio(isInCall(), false);
                }

                if (waitingToStart[this.playerIndex] && silenceLength > threshold) {
                    waitingToStart[this.playerIndex] = false;
                    recorder.setDeliverAudio(true);
                    if (!isBluetoothAvailable()) {
                        recorder.startRecord();
                    }
                }
            }
        }

        /**
         * When the default player stops after a call-lost or busy tone, toneInProgress is cleared
         * so postCleanup can go on. In a call with voiceModeResetHack, the mode is switched to
         * normal and back; otherwise a speaker suppression is lifted. Finally, the call moves to
         * Bluetooth if possible.
         */
        @Override
        public void onPlayerStopped(final JitterBufferPlayer player) {
            Debugger.i("RV", "player [" + this.playerIndex + "] stopped");

            if (player == defaultPlayer && toneInProgress) {
                toneInProgress = false;
            }

            if (settings.voiceModeResetHack && isInCall()) {
                Debugger.i("RV", "End voice call mode hack");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else if (settings.suppressSpeakerphone && !isBluetoothAvailable()) {
                speakerphoneSuppressed = false;
                setupAudio(isInCall(), false);
            }

            switchToBluetoothHeadset();
        }
    }
}
