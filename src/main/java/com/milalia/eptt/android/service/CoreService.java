package com.milalia.eptt.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.milalia.eptt.android.common.AbstractGenericPttReceiver;
import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.ProximityMonitor;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.android.common.accessory.AccessoryManager;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.DebugSink;
import com.milalia.eptt.android.common.data.FileStore;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.android.service.Permissions;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.util.timer.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.util.Locale;
import java.util.Set;

public class CoreService extends Service {

    private static final String TAG = "SERV";

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {

        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyAction();
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {

        @Override
        public void emergencyButtonPress() {
            callManager.onEmergencyPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callManager.onEmergencyRelease();
        }
    }

    /**
     * Routes PTT key events to the PTT state machine. The remote flag set at construction is
     * passed through on every press and release.
     */
    private class PttButtonHandler implements GenericPttButton.PttListener {

        private boolean remote;

        public PttButtonHandler(boolean remote) {
            this.remote = remote;
        }

        @Override
        public void buttonPress() {
            // A press is acted on only while the current call state is 0. Presses in any other
            // state are dropped here.
            if (getCurrentCallState() == 0) {
                // On this device a press with no groups plays the busy tone, but the PTT press is
                // still forwarded below.
                if (DeviceChecks.isAlpsN50() && getGroupCount() <= 0) {
                    playBusyBonkIfReady();
                }
                // The notification is told about the key only when the core state is non-zero.
                if (getCoreState() != 0) {
                    notification.pttKeyPressed();
                }
                pttController2.pressPtt(remote);
            }
        }

        @Override
        public void buttonRelease() {
            // Release is forwarded whatever the call state, so a press accepted while idle is
            // always paired with a release.
            pttController2.releasePtt(remote);
        }
    }

    private class SpeakerModeListener implements ProximityMonitor.Listener {

        @Override
        public void onSpeakerMode() {
            // Proximity events are ignored until a configuration is loaded and on devices without
            // speaker switching.
            if (config != null && DeviceChecks.isSpeakerSwitchSupported()) {
                notification.notifySpeakerMode();
                setSpeakerPreference(true);
            }
        }

        @Override
        public void onEarpieceMode() {
            if (config != null && DeviceChecks.isSpeakerSwitchSupported()) {
                notification.notifyEarpieceMode();
                setSpeakerPreference(false);
            }
        }
    }

    /**
     * Stores the last in-call volume, separately for headset and normal audio
     */
    private class VolumePreferences implements RealVoice.VolumeStore {

        @Override
        public void saveVolume(boolean headset, int volume) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPreferences = getSharedPreferences("eschat-prefs", 0);
            String key = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, volume);
            // commit() writes synchronously on the calling thread and blocks until the preferences
            // are stored.
            editor.commit();
        }

        @Override
        public int loadVolume(boolean headset, int defaultVolume) {
            // Returns defaultVolume until a volume for that mode has been saved.
            return getSharedPreferences("eschat-prefs", 0)
                    .getInt(headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume", defaultVolume);
        }
    }

    private class AudioFocusListener implements HeadsetButtonHandler.ButtonListener {

        @Override
        public void onPress() {
            // Headset button presses are always reported as local PTT (remote = false).
            pttController2.pressPtt(false);
        }

        @Override
        public void onRelease() {
            pttController2.releasePtt(false);
        }

    }

    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {

        @Override
        public void onServiceStateChanged(boolean available) {
            Debugger.i(TAG, "service listener state change: " + available);

            // The state change is handled on the main-thread handler so location and service-state
            // updates run serialized with other service work. updateLocation runs before
            // updateCoreServiceStates.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object result) {
            uiController.onLocationServiceConnectionFailed(result);
        }

    }

    private class RingerModeListener implements RingerModeReceiver.Listener {

        @Override
        public void onRingerModeChanged(int newRingerMode) {
            Debugger.i(TAG, "ringerModeChange: " + newRingerMode + ", inCall=" + callManager.hasActiveCalls());

            // Ringer changes during an active call are ignored, not deferred. Implicit DND is only
            // re-evaluated on the next ringer change made outside a call.
            if (!callManager.hasActiveCalls()) {
                updateImplicitDnd(newRingerMode);
            }
        }
    }

    private int voiceCallState;

    private int lastDutyMode;

    private Configuration config;

    private Configuration.ProvisionInfo provisionInfo;

    private FileStore appSettings;

    private RealPim pim;

    private RealJsonParser jsonParser;

    private PlatformInfo platformInfo;

    private ServiceStates serviceStates;

    private CallManager callManager;

    private ConnectivityReceiver broadcastReceiver;

    private NetworkChangeListener callStateHelper;

    private PhoneStateReceiver eventReceiver;

    private TelephonyStateListener phoneStateListener;

    private AbstractListenerReceiver genericPhoneReceiver;

    private AbstractListenerReceiver bluetoothReceiver;

    private GsmStateListener phoneStateHandler;

    private Object stateLock;

    /**
     * Platform specific app resources
     */
    private AppInfoProvider appInfo;

    private ServiceNotification notification;

    private CoreServiceAware composeHelper;

    private RealNetworkObserver networkObserver;

    private boolean bluetoothAudioConnected;

    private PowerManager powerManager;

    private int languageIndex;

    private int loadedChannelIndex;

    private boolean handoverPending;

    private PowerManager.WakeLock wakeLock;

    private long lastActivityTime;

    private RingerModeReceiver audioEventsHandler;

    private RingerModeListener ringerModeListener;

    private AccessoryManager accessoryManager;

    private GenericPttButton pttButton;

    private ProximityMonitor proximityMonitor;

    private AbstractGenericPttReceiver genericPttReceiver;

    private PowerKeySource powerKeySource;

    private Set<AbstractPttButtonReceiver> pttButtonReceivers;

    private Set<ActionSource> actionSources;

    private PttDevice pttDevice;

    private ComponentName componentName;

    private HeadsetButtonHandler headsetButtonHandler;

    private AudioFocusListener audioStateListener;

    private AudioEventListener audioEventListener;

    private TimerScheduler timerScheduler;

    private int requestedMode;

    private int requestedLevel;

    private Intent startIntent;

    private Bundle startExtras;

    private TelephonyManager telephonyManager;

    private boolean appActive;

    RealNetwork network;

    AlarmTimers scheduler;

    RequestScheduler requestScheduler;

    ServiceStateTracker stateTracker;

    RealVoice audioController2;

    RealVoicePrivacy voicePrivacy;

    BaseLocationProvider connectionManager;

    CoreObserver uiController;

    PttStateMachine pttController2;

    private int dndMode;

    private boolean coreActive = false;

    private boolean coreStopping = false;

    private ServiceHelper serviceHelper = new ServiceHelper(this);

    /**
     * Interface to the Core
     */
    Session coreClient = null;

    ListCache listStore = new ListCache();

    int locationFeature = 0;

    private int currentMode = 1;

    boolean featureDndSeen = false;

    boolean featureMessagingSeen = false;

    boolean composeFlag = false;

    boolean dataActive = false;

    boolean channelSelected = false;

    private MessageCacheManager messageManager = null;

    private ListRequestDispatcher callManager2 = null;

    private ServiceEventRelay dndController = null;

    private HistoryStore notifyController = null;

    public RecordedCallPlayer recordedCallPlayer = null;

    public RealVoiceRecorder voiceRecorder = null;

    private Handler mainHandler = new Handler();

    private int wakeLockRefCount = 0;

    private PowerManager.WakeLock partialWakeLock = null;

    private Boolean isHeadsetCancelAvailable = new Boolean(false);

    boolean speakerUi = false;

    private int lastVolume = -1;

    boolean autoStartEnabled = true;

    int channelCount = 4;

    boolean enabled = true;

    private int gsmCallState = 0;

    private boolean serverLogout = false;

    private boolean tlsSecure = false;

    private boolean configUpdatePending = false;

    private LoginResult softwareState = LoginResult.SOFTWARE_VALID;

    private String username = null;

    private String password = null;

    private String reg = null;

    private String pic = null;

    private int currentChannel = 1;

    private String[] supportedLanguages = {"en", "es"};

    private boolean pttPressed = false;

    boolean galmerioE4710 = false;

    /**
     * Last seen hardKeyboardHidden value, used to detect the flip opening and closing
     */
    int channelMode = 1;

    private boolean changedAllLocations = false;

    private boolean changedServices = false;

    private ExpirationListener expirationListener = new ExpirationListener() {
        @Override
        public void expired() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The cleanup is posted to the main thread. It receives -1 when no
                    // configuration is loaded yet, otherwise featureKeyInts[6].
                    scheduleRecordingCleanup(config != null ? config.featureKeyInts[6] : -1);
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Debugger.i(TAG, "onCreate");
        initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debugger.i(TAG, "onDestroy");

        // Receivers are unregistered first so no broadcast reaches objects that are being torn
        // down below.
        unregisterReceivers();

        if (connectionManager != null) {
            connectionManager.disconnect();
            connectionManager = null;
        }

        if (audioController2 != null) {
            // Audio mode is reset to 0 on destroy.
            audioController2.setAudioMode(0);
        }

        // scheduler is created unconditionally in initialize, so it is non-null here.
        scheduler.cancelAllTimers();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (DeviceChecks.isAlpsN50()) {
            // languageIndex indexes supportedLanguages {"en","es"}. It stays 0 ("en") unless
            // initialize found the language to be "es", which sets it to 1.
            audioController2.playClip(supportedLanguages[languageIndex]);
        } else {
            // On other devices only Spanish is honoured. Any other locale language falls back to
            // "en".
            String language = "en";
            if (Locale.getDefault().getLanguage().equals("es")) {
                language = Locale.getDefault().getLanguage();
            }
            audioController2.playClip(language);
        }

        // Only a change in hardKeyboardHidden counts as a flip event. Repeated configuration
        // changes with the same value, such as a rotation, do not re-trigger it. UNDEFINED is
        // stored but neither branch handles it.
        if (channelMode != newConfig.hardKeyboardHidden) {
            channelMode = newConfig.hardKeyboardHidden;
            if (channelMode == android.content.res.Configuration.HARDKEYBOARDHIDDEN_YES) {
                Debugger.i(TAG, "Flip is closed");
                // The flip-closed handling runs 250 ms later on the main thread rather than inside
                // the configuration callback.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callManager.onFlipClosed();
                    }
                }, 250L);
            } else if (channelMode == android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO) {
                Debugger.i(TAG, "Flip is open");
            }
        }
    }

    LoginResult getSoftwareState() {
        return softwareState;
    }

    RealVoice getAudioManager() {
        return audioController2;
    }

    /**
     * @return the latest serviceStates object from the Core
     */
    ServiceStates getServiceStates() {
        return serviceStates;
    }

    Session getCoreInterface() {
        return coreClient;
    }

    /**
     * Attach UI activity to service impl
     *
     * @param activity
     */
    void registerObserver(DefaultCallListener activity) {
        uiController.addListener(activity);
    }

    /**
     * Detach UI activity from service impl
     *
     * @param activity
     */
    void unregisterObserver(DefaultCallListener activity) {
        uiController.removeListener(activity);
    }

    /**
     * @param activity
     * @return whether the listener is already in the observers list
     */
    boolean hasObserver(DefaultCallListener activity) {
        return uiController.hasListener(activity);
    }

    public CallManager getCallManager() {
        return this.callManager;
    }

    ListRequestDispatcher getPowerController() {
        return callManager2;
    }

    ServiceEventRelay getDndController() {
        return dndController;
    }

    MessageCacheManager getNotifier() {
        return messageManager;
    }

    AlarmTimers getAlarmScheduler() {
        return scheduler;
    }

    PlatformInfo getPlatformInfo() {
        return platformInfo;
    }

    HistoryStore getNotifyController() {
        return notifyController;
    }

    int getStatus() {
        return gsmCallState;
    }

    ServiceNotification getServiceNotification() {
        return notification;
    }

    /**
     * Get service active status
     *
     * @return service active status
     */
    public boolean isActive() {
        return uiController.allListenersReady();
    }

    /**
     * Initialize the service and associated objects
     */
    private void initialize() {
        // The debug directory name is resolved before Debugger.create, which needs it.
        String debugDirectoryName = AlarmTimers.getDebugDirectoryName(this);

        galmerioE4710 = DeviceChecks.isGalmerioE4710();

        channelMode = getResources().getConfiguration().hardKeyboardHidden;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        scheduler = new AlarmTimers(this, AlarmReceiver.class);
        // AlarmReceiver holds the scheduler statically, so alarm broadcasts reach this instance's
        // timers.
        AlarmReceiver.setCallback(scheduler);

        Debugger.create(debugDirectoryName, new DebugSink());
        // Filter 63 is 0x3F, which the version block below logs as "Log filter 0x3F".
        Debugger.setFilter(63);

        // These devices get a flush size of 100 instead of the default.
        if (DeviceChecks.isZebraMc40() || DeviceChecks.isGalmerioE6782Lollipop()) {
            Debugger.e(TAG, "MC40: increase buffer flush size");
            Debugger.setBufferFlushSize(100);
        }

        requestScheduler = new RequestScheduler(this);

        Debugger.w(TAG, "ESCHAT: Starting Version " + getVersionName());
        Debugger.w(TAG, "ESCHAT: SDK Version : " + getSdkVersion());
        Debugger.w(TAG, "ESCHAT: Core Version: 2.7.1.1250");
        Debugger.w(TAG, "ESCHAT: This is a " + Build.MANUFACTURER + " " + Build.MODEL);
        Debugger.w(TAG, "ESCHAT: " + Build.FINGERPRINT);
        Debugger.w(TAG, "ESCHAT: SERIAL: " + getDeviceSerial());
        Debugger.w(TAG, "ESCHAT: package=" + getPackageName());
        Debugger.w(TAG, "ESCHAT: Log filter 0x" + Integer.toHexString(Debugger.getFilter()).toUpperCase(Locale.getDefault()));
        String apkInfo = buildDiagnosticsString();
        Debugger.s(TAG, "ESCHAT: getApkInfoAsString len: " + apkInfo.length());

        // log the APK info in chunks
        int maxLogSize = 2000;
        // Log lines are capped, so the APK info goes out in 2000-character slices. A
        // 4500-character string gives [0,2000), [2000,4000) and [4000,4500); an empty string logs
        // nothing after the length line.
        for (int i = 0; i < apkInfo.length(); i += maxLogSize) {
            int end = i + maxLogSize;
            Debugger.s(TAG, "ESCHAT:\n" + apkInfo.substring(i, end < apkInfo.length() ? end : apkInfo.length()));
        }

        Debugger.w(TAG, "ESCHAT: BuildConfig.DEBUG: false");

        // register for system connectivity events
        broadcastReceiver = new ConnectivityReceiver(this);
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        callStateHelper = new NetworkChangeListener();
        broadcastReceiver.setListener(callStateHelper);

        String genericPhoneListenerName;
        String genericPhoneListenerName2;
        Class genericPhoneListenerClass;

        Debugger.i(TAG, "attempt to load generic phone state receivers");

        // One listener instance is shared by both optional generic phone-state receivers below.
        phoneStateHandler = new GsmStateListener();

        try {

            // receiver class named in the metadata, if any
            genericPhoneListenerName = getMetaDataString("genericPhoneStateReceiver");

            if (genericPhoneListenerName != null) {

                genericPhoneListenerClass = Class.forName(genericPhoneListenerName);

                if (genericPhoneListenerClass != null) {
                    genericPhoneReceiver = (AbstractListenerReceiver) genericPhoneListenerClass.getConstructor().newInstance();

                    // Registration and setListener both run on the main thread during onCreate. A
                    // broadcast therefore cannot be delivered between them.
                    registerReceiver(genericPhoneReceiver, genericPhoneReceiver.getIntentFilter());
                    genericPhoneReceiver.setListener(phoneStateHandler);

                    Debugger.i(TAG, "registered generic phone state receiver: " + genericPhoneListenerName);
                }
            }

        } catch (Exception e) {
        }

        try {

            genericPhoneListenerName2 = getMetaDataString("genericPhoneStateReceiver2");

            if (genericPhoneListenerName2 != null) {

                genericPhoneListenerClass = Class.forName(genericPhoneListenerName2);

                if (genericPhoneListenerClass != null) {
                    bluetoothReceiver = (AbstractListenerReceiver) genericPhoneListenerClass.getConstructor().newInstance();

                    registerReceiver(bluetoothReceiver, bluetoothReceiver.getIntentFilter());
                    bluetoothReceiver.setListener(phoneStateHandler);

                    Debugger.i(TAG, "registered generic phone state receiver2: " + genericPhoneListenerName2);
                }
            }

        } catch (Exception e) {
        }

        eventReceiver = new PhoneStateReceiver();
        registerReceiver(eventReceiver, eventReceiver.getIntentFilter());
        phoneStateListener = new TelephonyStateListener();
        eventReceiver.setListener(phoneStateListener);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only signal-strength changes are requested from TelephonyManager. Call state arrives
        // through PhoneStateReceiver.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        audioEventsHandler = new RingerModeReceiver();
        registerReceiver(audioEventsHandler, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ringerModeListener = new RingerModeListener();
        audioEventsHandler.setListener(ringerModeListener);

        // The core interfaces are created before the reflective loads below. The notification and
        // resource objects receive this service and may call back into it.
        createCoreInterfaces();

        Debugger.i(TAG, "attempt to load service resources");

        try {
            String serviceResourceName = getMetaDataString("serviceResources");

            if (serviceResourceName != null) {
                Class resourceHandler = Class.forName(serviceResourceName);

                if (resourceHandler != null) {
                    // appInfo and the platform info populated from it exist only if this load
                    // succeeds. Otherwise appInfo stays null.
                    appInfo = (AppInfoProvider) resourceHandler.getConstructor().newInstance();
                    appInfo.setContext(this);
                    populatePlatformInfo();
                }
            }

        } catch (Exception e) {
            Debugger.e(TAG, "Failed to load service resources: ", e);
        }

        Debugger.i(TAG, "attempt to load service notifier");

        try {

            String serviceNotificationName = getMetaDataString("serviceNotification");

            if (serviceNotificationName != null) {
                Class serviceNotifier = Class.forName(serviceNotificationName);

                if (serviceNotifier != null) {
                    // notification stays null when the metadata entry is absent or loading fails.
                    // updateNotification is called only after setCoreService.
                    notification = (ServiceNotification) serviceNotifier.getConstructor().newInstance();

                    if (notification != null) {
                        notification.setCoreService(this);
                        updateNotification();
                    }
                }
            }

        } catch (Exception e) {
            Debugger.e(TAG, "Failed to load service notifier", e);
        }

        Debugger.i(TAG, "attempt to load serviceIntent");

        try {

            String serviceIntentName = getMetaDataString("serviceIntent");

            if (serviceIntentName != null) {
                Class serviceIntent = Class.forName(serviceIntentName);

                if (serviceIntent != null) {
                    // composeHelper likewise stays null when its metadata entry is absent or
                    // loading fails.
                    composeHelper = (CoreServiceAware) serviceIntent.getConstructor().newInstance();

                    if (composeHelper != null) {
                        composeHelper.setCoreService(this);
                    }
                }
            }

        } catch (Exception e) {
            Debugger.e(TAG, "Failed to load serviceIntent", e);
        }

        // Permissions are requested only when a configuration is already available.
        if (getConfiguration2() != null) {
            requestPermissions(Permissions.REQUIRED, 9);
        }

        // start the UI call activity named in the metadata
        if (DeviceChecks.isAlpsN58A()) {
            String activity = getMetaDataString("uiCallClass");
            if (activity != null) {
                try {
                    Class uiCallClass = Class.forName(activity);
                    Intent forwardIntent = new Intent(this, uiCallClass);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                    // context. Any failure to resolve or start the class is ignored.
                    forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_FROM_BACKGROUND);
                    startActivity(forwardIntent);
                } catch (Exception e) {}
            }
        }

        // Only "en" and "es" set the indices, keeping them aligned with supportedLanguages. Any
        // other language leaves both at their default 0.
        if (DeviceChecks.isAlpsN50()) {
            if (getLanguage2().equals("en")) {
                loadedChannelIndex = 0;
                languageIndex = 0;
            } else if (getLanguage2().equals("es")) {
                loadedChannelIndex = 1;
                languageIndex = 1;
            }
        }
    }

}
