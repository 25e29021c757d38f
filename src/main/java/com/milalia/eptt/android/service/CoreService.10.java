package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.CallStateMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.android.common.SpeakerSwitch;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;

public class CoreService extends Service {

    /**
     * The units depend on phone type: GSM ASU or CDMA dBm, 0 otherwise.
     */
    private int cellularRssi;   // signal strength
    private Configuration config;
    private CallManager2 callManager;
    private ConnectivityReceiver broadcastReceiver;
    private NetworkChangeListener connectivityListener;
    private ServiceNotification notification;
    private RealNetworkObserver networkObserver;
    private boolean bluetoothAudioConnected;
    private PowerManager powerManager;
    private int languageIndex;
    private RingerModeListener ringerModeListener;
    private SpeakerSwitch speakerSwitch;
    private PowerKeySource powerKeySource;
    private PttDevice audioHandler;
    private int networkType;
    private int networkSubtype;
    private TelephonyManager telephonyManager;
    private boolean endedByVoiceCall;
    RealNetwork network;
    AlarmTimers scheduler;
    StateTracker stateTracker;
    RealVoice audioController2;
    RealVoicePrivacy voicePrivacy;
    BaseLocationProvider locationProvider;
    CoreObserver uiController;
    PttStateMachine pttController;
    private int dndMode;
    Session coreClient = null;
    ListCache listStore = new ListCache();
    int requestCount = 0;
    boolean coreActive = false;
    boolean coreStopping = false;
    boolean handoverPending = false;
    boolean appActive = false;
    private MessageCacheManager messageManager = null;
    private HistoryStore historyStore = null;
    public RecordedCallPlayer recordedCallPlayer = null;
    private Handler mainHandler = new Handler();
    private Boolean callLock = new Boolean(false);
    boolean pttPressed = false;
    // Bit flags for why the network is down: 1 = no connection, 2 = voice call or airplane mode, 4 = initial state
    int channelCount = 4;
    boolean enabled = true;
    private int gsmCallState = 0;
    private String bluetoothAddress = null;
    private String bluetoothName = null;
    /**
     * 1-based channel number, kept within 1..group count by the selection keys.
     */
    private int currentChannel = 1;
    /**
     * Cycled in this order by the language selection keys. languageIndex indexes this array.
     */
    private String[] supportedLanguages = {"en", "es"};
    private boolean languageSwitchEnabled = false;
    int dutyMode = 1;

    /*
     * Forwards emergency button events to the call manager.
     */
    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            callManager.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callManager.cancelEmergencyTimer();
        }
    }

    /*
     * Adapts the PTT button to the PTT state machine.
     */
    private class PttButtonHandler implements GenericPttButton.PttListener {
        private boolean debounce;

        public PttButtonHandler(boolean debounceMode) {
            debounce = debounceMode;
        }

        @Override
        public void buttonPress() {
            // A press is acted on only while no cellular call is in progress (state 0). Release is
            // always forwarded so the state machine never stays keyed.
            if (getCurrentCallState() == 0) {
                // With no groups this device plays a busy tone, but the press is still passed to
                // the state machine.
                if (DeviceChecks.isAlpsN50() && getGroupCount() <= 0) {
                    playBusyBonkIfReady();
                }
                if (getCoreState() != 0) {
                    notification.pttKeyPressed();
                }
                pttController.pressPtt(debounce);
            }
        }

        @Override
        public void buttonRelease() {
            pttController.releasePtt(debounce);
        }
    }

    /*
     * Handles the channel and language selection keys and announces the
     * selected channel or language.
     */
    private class ChannelLanguageSelector implements ActionSource.ConnectionListener {
        private int pendingChannel;
        private PowerManager.WakeLock wakeLock = null;

        /*
         * Selects and announces the channel once the selection settles.
         */
        private ExpirableTask channelTimer = new ExpirableTask() {
            @Override
            public void expired() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread so it does not race the key handlers that change
                        // currentChannel. Channels are 1-based, so channel 3 reads group list
                        // entry 2. A channel above the entry count is neither announced nor pushed
                        // to the UI, but the wake lock is still released.
                        pendingChannel = currentChannel;
                        Debugger.i("SERV CL",
                                "channelSelectTimer Expired, selecting channel " + pendingChannel);
                        GroupList groupList = (GroupList) listStore.getList(1);
                        if (groupList == null) {
                            Debugger.w("SERV CL", "Don't have group list yet. Ignore channel selection");
                        } else if (currentChannel <= groupList.getEntryCount()) {
                            GroupList.Entry entry = groupList.getEntry(currentChannel - 1);
                            synchronized (callLock) {
                                // The audio announcement is skipped while callLock is true or on
                                // the listed devices. The UI update below still happens.
                                if (!callLock && !DeviceChecks.isSonimKwsa80k() && !DeviceChecks.isSonimKwsa50k()) {
                                    Debugger.w("SERV CL",
                                            "channelSelectTimer playCurrentChannel: " + currentChannel);
                                    audioController2.setGain(currentChannel, -1);
                                }
                            }
                            uiController.onGroupEntryUpdate(currentChannel, entry);
                        }
                        // The lock is handed off and the field cleared. A new selection made
                        // during the delay then gets its own lock, and startChannelAnnouncement
                        // cannot release this one early. The 1000 ms delay keeps the CPU awake
                        // while the announcement plays.
                        final PowerManager.WakeLock lock = wakeLock;
                        wakeLock = null;
                        // Release lock after message completes.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                releaseWakeLock2(lock);
                            }
                        }, 1000L);
                    }
                });
            }
        };

        /*
         * Announces the selected language once the selection settles.
         */
        ExpirableTask languageTimer = new ExpirableTask() {
            @Override
            public void expired() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (callLock) {
                            if (!callLock) {
                                Debugger.w("SERV CL",
                                        "languageSelectTimer playCurrentLanguage: "
                                                + supportedLanguages[languageIndex]);
                                audioController2.playClipAt(supportedLanguages[languageIndex], -1);
                            }
                        }
                        // Same hand-off as for the channel lock, with a shorter 500 ms hold for
                        // the language clip.
                        final PowerManager.WakeLock lock = wakeLock;
                        wakeLock = null;
                        // Release lock
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                releaseWakeLock2(lock);
                            }
                        }, 500L);
                    }
                });
            }
        };

        /*
         * Moves up through the languages when language switching is on and no
         * call is active, else up through the channels.
         */
        @Override
        public void onConnected() {
            if (DeviceChecks.isAlpsN50() && languageSwitchEnabled && !callManager.hasActiveCalls()) {
                // Wraps around. With two languages, moving up from index 1 returns to 0.
                if (languageIndex < (supportedLanguages.length - 1)) {
                    languageIndex++;
                } else {
                    languageIndex = 0;
                }
                Debugger.i("SERV CL", "language selected: " + supportedLanguages[languageIndex]);
                startLanguageAnnouncement();
            } else if (getCoreState() != 0) {
                // The channel stops at the group count without wrapping. The announcement is
                // restarted even at the top, so the current channel is repeated.
                if (currentChannel < getGroupCount()) {
                    getAlarmScheduler().cancelTimer(channelTimer);
                    currentChannel++;
                }
                startChannelAnnouncement();
            }
        }

        /*
         * Moves down through the languages when language switching is on and no
         * call is active, else down through the channels.
         */
        @Override
        public void onDisconnected() {
            if (DeviceChecks.isAlpsN50() && languageSwitchEnabled && !callManager.hasActiveCalls()) {
                if (languageIndex > 0) {
                    languageIndex--;
                } else {
                    languageIndex = supportedLanguages.length - 1;
                }
                Debugger.i("SERV CL", "language selected: " + supportedLanguages[languageIndex]);
                startLanguageAnnouncement();
            } else if (getCoreState() != 0) {
                // The channel stops at 1 without wrapping. The current channel is re-announced.
                if (currentChannel > 1) {
                    getAlarmScheduler().cancelTimer(channelTimer);
                    currentChannel--;
                }
                startChannelAnnouncement();
            }
        }

        /*
         * Selects the given channel directly.
         */
        @Override
        public void onStatus(int code) {
            int groupCount = getGroupCount();
            // The code selects a channel only when it is in 1..group count and differs from the
            // current one. Anything else is ignored without an announcement.
            if (code > 0 && code <= groupCount && currentChannel != code) {
                getAlarmScheduler().cancelTimer(channelTimer);
                currentChannel = code;
                startChannelAnnouncement();
            }
        }

        private void startLanguageAnnouncement() {
            Debugger.i("SERV CL", "Start announce language");
            // Any lock still held by a pending announcement is dropped before a new one is taken.
            // At most one lock is kept in the field.
            releaseWakeLock2(wakeLock);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ESChat:PlayLanguageSelectedWakeLock");
            wakeLock.acquire();
            // Language selection settles after 250 ms, channel selection after 500 ms. Repeated
            // presses within that time restart the wait.
            scheduler.setTimer(languageTimer, 250L);
        }

        private void startChannelAnnouncement() {
            Debugger.i("SERV CL", "Start announce channel");
            releaseWakeLock2(wakeLock);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ESChat:PlayChannelSelectedWakeLock");
            wakeLock.acquire();
            scheduler.setTimer(channelTimer, 500L);
        }

        private void releaseWakeLock2(PowerManager.WakeLock lock) {
            if (lock != null && lock.isHeld()) {
                Debugger.i("SERV CL", "Release wakeLock " + lock);
                lock.release();
            }
        }
    }

    /*
     * talkpod power key
     */
    private class TalkpodListener implements PowerKeySource.PowerKeyListener {
        @Override
        public void onPowerOn() {
            // The core is started only when the lower layer is up and the core is not already
            // running.
            if (network.isLowerLayerUp(true) && !isCoreRunning()) {
                Debugger.w("SERV", "Try to startCore from talkpod power on");
                startCoreWithActivationCode(getActivationCode());
            } else {
                Debugger.w("SERV", "Don't to startCore from talkpod power on");
            }
        }

        @Override
        public void onPowerOff() {
            Debugger.i("SERV", "Off action received");
            // Power off always destroys the core, whatever the network state.
            destroyCore(false);
        }
    }

    private class SpeakerModeListener implements SpeakerSwitch.ActionListener {
        @Override
        public void onAccepted() {
            // Speaker changes are ignored until the configuration is loaded or when the device
            // lacks speaker mode.
            if (config != null && DeviceChecks.hasSpeakerModeSupport()) {
                notification.notifySpeakerMode();
                setSpeakerPreference(true);
            }
        }

        @Override
        public void onRejected() {
            if (config != null && DeviceChecks.hasSpeakerModeSupport()) {
                notification.notifyEarpieceMode();
                setSpeakerPreference(false);
            }
        }
    }

    /**
     * Decides whether a PTT press may request the floor.
     */
    private class PttRequestListener implements PttStateMachine.FloorCallback {
        private String expectedPackage = "com.novatek.eptt.android";

        @Override
        public boolean canRequestFloor() {
            boolean result = false;
            // The floor may be requested only with no cellular call active. The UI launch below is
            // attempted either way.
            if (getCurrentCallState() == 0) {
                Debugger.i("SERV", "PTT pressed");
                pttPressed = true;
                result = uiController.onPttPressed();
                Intent intent = new Intent();
                intent.setAction("com.milalia.eptt.android.PTT_PRESS");
                sendBroadcast(intent);
            }
            startUi();
            return result;
        }

        @Override
        public void onFloorStateChanged() {
            Debugger.i("SERV", "PTT released");
            pttPressed = false;
            uiController.onPttReleased();
            Intent intent = new Intent();
            intent.setAction("com.milalia.eptt.android.PTT_RELEASE");
            sendBroadcast(intent);
        }

        @TargetApi(22)
        private void startUi() {
            boolean wakeOnStart = false;
            // The UI is launched only for this package on this device at API 22 or later. This
            // matches the @TargetApi(22) annotation.
            if (getPackageName().equals(expectedPackage) && DeviceChecks.isSonimXp7700() && Build.VERSION.SDK_INT >= 22) {
                wakeOnStart = true;
            }
            Class uiClass = null;
            if (callManager != null) {
                uiClass = callManager.getCurrentCallClass();
            }
            Debugger.i("SERV", "startUi: " + wakeOnStart + ", " + uiClass);
            // Nothing is launched unless the call manager exists and reports an activity class for
            // the current call.
            if (uiClass != null && wakeOnStart) {
                Intent launchIntent = new Intent(CoreService.this, uiClass)
                        .setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_FROM_BACKGROUND)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("com.milalia.eptt.android.EXTRA_WAKE", true);
                startActivity(launchIntent);
            }
        }
    }

    private class VolumeStore implements RealVoice.VoiceStateListener {
        @Override
        public void onStateChanged(boolean headset, int volume) {
            // Volume is remembered separately for headset and normal routes. commit() writes
            // synchronously, so onQuery sees the new value immediately.
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", 0);
            String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, volume);
            editor.commit();
        }

        @Override
        public int onQuery(boolean headset, int defaultLevel) {
            return getSharedPreferences("eschat-prefs", 0)
                    .getInt(headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume", defaultLevel);
        }
    }

    private class BluetoothListener implements RealVoice.VoiceEventListener {
        @Override
        public void onFlagChanged(boolean connected) {
            bluetoothAudioConnected = connected;
            Debugger.i("SERV", "bluetoothAudioConnected: " + bluetoothAudioConnected);
            if (uiController != null) {
                uiController.onFlagChanged(bluetoothAudioConnected);
            }
        }

        @Override
        public void onKeyedMessage(String address, String name) {
            Debugger.i("SERV", "bluetoothDeviceConnected: " + address + ", " + name);
            bluetoothAddress = address;
            bluetoothName = name;
            connectBluetoothButton();
        }

        @Override
        public void onMessage(String address) {
            Debugger.i("SERV", "bluetoothDeviceDisconnected: " + address + ", "
                    + bluetoothName);
            // State is cleared only when the disconnected device is the one recorded as connected.
            // The call manager is notified for any device.
            if (bluetoothAddress != null && bluetoothAddress.equals(address)) {
                bluetoothAudioConnected = false;
                bluetoothAddress = null;
                bluetoothName = null;
                if (audioHandler != null) {
                    audioHandler.stop();
                }
            }
            callManager.onBluetoothDisconnected();
        }
    }

    private class AudioFocusListener implements HeadsetButtonHandler.ButtonListener {
        @Override
        public void onPress() {
            pttController.pressPtt(false);
        }

        @Override
        public void onRelease() {
            pttController.releasePtt(false);
        }
    }

    /**
     * Reacts to location service state changes.
     */
    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {
        @Override
        public void onServiceStateChanged(boolean connected) {
            Debugger.i("SERV", "service listener state change: " + connected);
            // Both updates are posted so they run on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object status) {
            uiController.onLocationServiceConnectionFailed(status);
        }
    }

    /*
     * ringer mode changed.
     */
    private class RingerModeListener implements RingerModeMonitor.Listener {
        @Override
        public void onRingerModeChanged(int ringerMode) {
            Debugger.i("SERV", "ringerModeChange: " + ringerMode + ", inCall=" + callManager.hasActiveCalls());
            // Ringer mode changes made during an active call do not change the implicit DND
            // setting.
            if (!callManager.hasActiveCalls()) {
                updateImplicitDnd(ringerMode);
            }
        }
    }

    private final class TelephonyStateListener extends PhoneStateListener implements CallStateMonitor.Callback {
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            // The units depend on phone type. GSM gives an ASU value (0 to 31, 99 for unknown)
            // while CDMA gives dBm, so cellularRssi values are not comparable across types. Other
            // phone types store 0.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    cellularRssi = strength.getGsmSignalStrength();
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    cellularRssi = strength.getCdmaDbm();
                    break;
                default:
                    cellularRssi = 0;
                    break;
            }
        }

        @Override
        public void onMessage(String message) {
            if (audioController2 != null) {
                audioController2.setRecording(true);
            }
            // Mobile network on 1xRTT, CDMA, EVDO_0 or EVDO_A subtypes
            if (networkType == 0 &&
                    (networkSubtype == 7 || networkSubtype == 4 ||
                    networkSubtype == 5 || networkSubtype == 6)) {
                Debugger.i("SERV PSL", "Voice call. Network (" + networkSubtype +
                        ") does not support simultaneous voice/data");
                channelCount |= 2;
                enabled = true;
                if (networkObserver != null) {
                    networkObserver.setLowerLayerUp(false);
                }
                updateNotification();
                network.lowerLayerDown(1);
            } else {
                if (callManager.hasActiveCalls()) {
                    int priority = getCallPriority();
                    Debugger.i("SERV PSL", "incomingCall CallPriority = " + priority);
                    // The EPTT call is kept if the core reports floor priority or the priority
                    // setting is 1 or 3. Setting 2 ends EPTT only once the phone is already
                    // off-hook. Any other setting just releases the floor and leaves both calls
                    // up.
                    if (coreClient.getCallManager().hasPriority()
                            || priority == 1 || priority == 3) {
                        Debugger.i("SERV PSL", "EPTT has priority. Rejecting voice call");
                        if (!endCsCall()) Debugger.e("SERV PSL", "Fail: incomingCall: endCsCall");
                    } else if (priority == 2 && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Debugger.i("SERV PSL", "Voice has priority. Ending EPTT call");
                        callManager.endAllCalls(11);
                        endedByVoiceCall = true;
                    } else {
                        Debugger.i("SERV PSL", "No preference. Accept voice call. Leave EPTT alone");
                        callManager.releaseCurrentFloor();
                    }
                } else {
                    Debugger.e("SERV PSL", "incomingCall null: " + coreClient);
                }
                if (uiController != null) uiController.onStatusCode(1);
            }
        }

        @Override
        public void onFailure(String message) {
            if (audioController2 != null) {
                audioController2.setRecording(true);
            }
            if (callManager.hasActiveCalls()) {
                int priority = getCallPriority();
                Debugger.i("SERV PSL", "answeredCall CallPriority = " + priority);
                if (coreClient.getCallManager().hasPriority()
                        || priority == 1 || priority == 3) {
                    Debugger.i("SERV PSL", "EPTT has priority. End voice call");
                    if (!endCsCall()) Debugger.e("SERV PSL", "Fail: answeredCall: endCsCall");
                } else if (priority == 2) {
                    Debugger.i("SERV PSL", "Voice has priority. Ending EPTT call");
                    callManager.endAllCalls(11);
                    endedByVoiceCall = true;
                } else {
                    Debugger.i("SERV PSL", "No preference. Keep voice call. Leave EPTT alone");
                    callManager.releaseCurrentFloor();
                }
            } else {
                Debugger.e("SERV PSL", "answeredCall null: " + coreClient);
            }
            if (uiController != null) uiController.onStatusCode(2);
        }

        @Override
        public void onReady() {
            Debugger.i("SERV PSL", "call idle: " + String.valueOf(broadcastReceiver) + ", " + audioController2 + ", " + uiController);
            if (broadcastReceiver != null) {
                broadcastReceiver.notifyCurrentState();
            }
            if (audioController2 != null) {
                audioController2.clearQueue();
            }
            if (uiController != null) uiController.onStatusCode(0);
        }
    }

    private final class GsmStateListener implements CallStateMonitor.Callback {
        @Override
        public void onMessage(String message) {
            // gsmCallState is 1 while ringing, 2 once answered and 0 when idle. This listener
            // always ends an active EPTT call, with no priority check.
            gsmCallState = 1;
            if (audioController2 != null) {
                audioController2.setRecording(true);
            }
            if (callManager.hasActiveCalls()) {
                Debugger.i("SERV GPSL", "Voice has priority. Ending EPTT call");
                callManager.endAllCalls(11);
                endedByVoiceCall = true;
            } else {
                Debugger.e("SERV GPSL", "call is null");
            }
            if (uiController != null) uiController.onStatusCode(1);
        }

        @Override
        public void onFailure(String message) {
            gsmCallState = 2;
            if (audioController2 != null) {
                audioController2.setRecording(true);
            }
            if (callManager.hasActiveCalls()) {
                Debugger.i("SERV GPSL", "Voice has priority. Ending EPTT call");
                callManager.endAllCalls(11);
                endedByVoiceCall = true;
            } else {
                Debugger.e("SERV GPSL", "call is null");
            }
            if (uiController != null) uiController.onStatusCode(2);
        }

        @Override
        public void onReady() {
            Debugger.i("SERV GPSL", "call idle: " + String.valueOf(broadcastReceiver) + ", " + audioController2 + ", " + uiController);
            gsmCallState = 0;
            if (broadcastReceiver != null) {
                broadcastReceiver.notifyCurrentState();
            }
            if (audioController2 != null) {
                audioController2.clearQueue();
            }
            if (uiController != null) uiController.onStatusCode(0);
        }
    }

    private class NetworkChangeListener implements ConnectivityReceiver.ConnectivityListener {
        @Override
        public void onNetworkChanged(int networkType, int networkSubtype) {
            updateNetworkType(networkType, networkSubtype);
            network.networkChanged();
            // Nothing more to do if the lower layer is already up. Otherwise it is brought up,
            // except on mobile subtypes that cannot carry voice and data together.
            if (network.isLowerLayerUp(false)) {
                return;
            }
            if (CoreService.this.networkType == 0 &&
                    (CoreService.this.networkSubtype == 7 || CoreService.this.networkSubtype == 4 ||
                            CoreService.this.networkSubtype == 5 || CoreService.this.networkSubtype == 6)) {
                // network does not support simultaneous voice/data
                return;
            }
            onConnected();
        }

        @Override
        public void onDisconnected() {
            boolean airplaneMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;

            // Airplane mode is recorded as bit 2 and reported with reason 2. A plain loss of
            // connection is bit 1 with reason 0.
            if (airplaneMode) {
                channelCount |= 2;
                enabled = true;
            } else {
                channelCount |= 1;
            }
            // The flags and observer are updated before the notification refreshes and the network
            // layer is told the link is down.
            networkObserver.setLowerLayerUp(false);
            updateNotification();
            if (airplaneMode) {
                network.lowerLayerDown(2);
            } else {
                network.lowerLayerDown(0);
            }
        }

        @Override
        public void onConnected() {
            // A connection clears every down reason, including the initial-state bit 4, so the
            // first connect leaves channelCount at 0.
            channelCount &= ~1;
            channelCount &= ~2;
            channelCount &= ~4;
            networkObserver.setLowerLayerUp(true);
            updateNotification();
            network.lowerLayerUp();
            // On these devices the core is started automatically when the network comes up, if it
            // is not already running.
            if (DeviceChecks.isAlpsN50OrN58A() && !isCoreRunning()) {
                startCoreWithActivationCode(getActivationCode());
            }
        }
    }
}
