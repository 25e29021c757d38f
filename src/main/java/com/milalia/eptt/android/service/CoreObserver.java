/*
 * Receives callbacks from the core session and platform API, updates CoreService state, and passes
 * each event on to the registered DefaultCallListener objects. Each pass copies the listener list
 * to an array while holding the lock on `listeners`, then calls every listener in that copy. Some
 * events are remembered when no listener is registered. A configuration update sets a flag that
 * wasConfigUpdated reads and clears, and a burst of processing-delay errors sets uiLaunchPending,
 * which the next addListener delivers. Lists from the core are stored in ListCache before they are
 * passed on, call history entries are copied into a history record, and reset restores the
 * processing-delay monitor.
 */
package com.milalia.eptt.android.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.internal.PlatformApi;
import com.milalia.eptt.jcommon.Debugger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Implements both the session listener and the platform API, so the core calls this one object for
 * events, for password lookups and for challenge responses.
 */
class CoreObserver implements Session.SessionListener, PlatformApi {

    private static final String TAG = "CO";

    /**
     * Registered UI listeners. The list is also the monitor that add, remove and every pass over
     * the listeners synchronize on.
     */
    private final ArrayList<DefaultCallListener> listeners = new ArrayList<DefaultCallListener>(2);

    private CoreService service;
    private ListCache listAdapter;
    /**
     * Set by onConfigured when no listener was there to take the new configuration. It stays set
     * until wasConfigUpdated reads and clears it.
     */
    private boolean configWasUpdated;

    /**
     * Times in milliseconds of recent error-47 events, oldest first. onError drops entries older
     * than 60000 ms before it appends a new one.
     */
    private ArrayList<Long> processingDelayTimes = new ArrayList<Long>(10);

    /**
     * True after a burst of processing delays occurred while no listener was registered. The next
     * non-null listener passed to addListener receives onProcessingDelayExceeded, and the flag is
     * cleared.
     */
    private boolean uiLaunchPending = false;
    /**
     * Once a burst has been reported, the monitor stays off until reset, so at most one report is
     * made per reset.
     */
    private boolean delayMonitorEnabled = true;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Resolves the call UI activity class from the service meta-data key "uiCallClass". If the key
     * is absent or the class can't be loaded, uiCallClass stays null and the later activity
     * launches are skipped.
     */
    CoreObserver(CoreService service, ListCache listAdapter) {
        this.service = service;
        this.listAdapter = listAdapter;
        String uiClassName = service.getMetaDataString("uiCallClass");
        if (uiClassName != null) {
            try {
                uiCallClass = Class.forName(uiClassName);
            } catch (ClassNotFoundException e) {
                // handled below, uiCallClass stays null
            }
        }
        if (uiCallClass == null) {
            Debugger.e(TAG, "uiCallClass not specified or class not found");
        }
    }

    /**
     * Java runs field initializers before the constructor body, whatever their position in the
     * source. This null initializer therefore can't overwrite the class that the constructor
     * resolves.
     */
    private Class<?> uiCallClass = null;


    /**
     * The ringtone player is stopped only when the list is empty before the add, that is, when the
     * first listener arrives.
     */
    public void addListener(DefaultCallListener l) {
        Debugger.i(TAG, "addListener: " + listeners.size() + ", " + l);
        if (listeners.size() == 0) {
            service.stopRingtonePlayer();
        }
        synchronized (listeners) {
            try {
                listeners.add(l);
            } catch (Exception e) {
                // ignored
            }
        }
        // A pending delay notice goes only to the listener being added, not to listeners already
        // registered.
        if (l != null && uiLaunchPending) {
            uiLaunchPending = false;
            l.onProcessingDelayExceeded();
        }
    }

    /**
     * Removal uses the listener's equals. Removing a listener that isn't registered leaves the
     * list unchanged.
     */
    public void removeListener(DefaultCallListener l) {
        Debugger.i(TAG, "removeListener: " + listeners.size() + ", " + l);
        synchronized (listeners) {
            try {
                listeners.remove(l);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public boolean hasListener(DefaultCallListener l) {
        return listeners.contains(l);
    }

    /**
     * Forwarded to the listeners as onServiceStateUpdate.
     */
    @Override
    public void onReady() {
        Debugger.i(TAG, "serviceStateUpdate");
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcla = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcla) {
                    dcl.onServiceStateUpdate();
                }
            }
        }
    }

    /**
     * The first switch handles particular codes. Most of them then continue to the second switch,
     * which sets the server error flag, then to the onError call on every listener, and finally to
     * the kill check for code 18. Code 47 returns early and skips all three steps. Codes not named
     * in the first switch go straight to the second.
     */
    @Override
    public void onError(int error, String s) {
        Debugger.i(TAG, "error: " + error +", " + "details: " + s);

        // Every code, 47 included, is recorded as the last error before any branch runs.
        service.setLastError(error);

        switch (error) {
            // Code 2 reports a software update with state 0 and a true flag, then continues to the
            // server-error flag and the listeners.
            case 2:
                service.notifySoftwareUpdate(0, true);
                break;
            case 0:
            case 9:
            case 10:
            case 20:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 50:
            case 51:
                // Code 9 counts as an auth failure only while there is no configuration. With a
                // configuration it skips onAuthFailure but still reaches the listeners.
                if (error == 9 && service.getConfiguration2() != null) {
                    // error 9 is only handled here while there is no configuration
                    break;
                }
                service.onAuthFailure();
                Configuration config = service.getConfiguration2();
                // With an OAuth configuration, codes 0, 20 and 45 wipe the stored configuration
                // and stop the core. Without one, those three codes get only onAuthFailure,
                // because the else-if below doesn't list them. For example, code 20 with no
                // oauthConfig leaves both configs in place.
                if (config != null && config.oauthConfig != null &&
                        (error == 0 ||
                        error == 20 ||
                        error == 45)) {
                    Debugger.w(TAG, "delete user config on auth or unstrusted");
                    service.clearConfiguration();
                    service.stopCore();
                } else if (error == 10 ||
                        error == 50 ||
                        error == 51 ||
                        error == 38 ||
                        error == 39 ||
                        error == 40 ||
                        error == 41 ||
                        error == 42 ||
                        error == 43 ||
                        error == 44 ||
                        error == 46) {
                    // Hit the server again for new Provisioning/auth
                    Debugger.w(TAG, "delete provision config");
                    // The listed codes drop only the provisioning data, so the next connection
                    // fetches provisioning and auth again.
                    service.deleteProvisionConfig(false);
                }
                break;
            case 1:
                service.onServerBusy();
                break;
            case 47:
                // For example, with one event each second starting at t=0, the 11th event at t=10
                // s makes the size 11, which is more than 10, so the burst is reported. An event
                // at t=61 s removes the t=0 entry first, because 61000 is more than 60000.
                if (delayMonitorEnabled) {
                    long now = System.currentTimeMillis();
                    // drop events older than one minute
                    while (!processingDelayTimes.isEmpty()
                            && now - processingDelayTimes.get(0) > 60000L) {
                        processingDelayTimes.remove(0);
                    }
                    processingDelayTimes.add(now);
                    if (processingDelayTimes.size() > 10) {
                        // too many processing delay events within the last minute
                        delayMonitorEnabled = false;
                        processingDelayTimes.clear();
                        // With listeners registered, each one is told directly. Otherwise the
                        // notice is saved for addListener, and the call UI is started with
                        // FLAG_ACTIVITY_NEW_TASK, which an activity launched from a service
                        // context needs.
                        synchronized (listeners) {
                            if (!listeners.isEmpty()) {
                                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                                for (DefaultCallListener dcl : dcls) {
                                    dcl.onProcessingDelayExceeded();
                                }
                            } else {
                                uiLaunchPending = true;
                                if (uiCallClass != null) {
                                    Intent intent = new Intent(service, uiCallClass);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    service.startActivity(intent);
                                }
                            }
                        }
                    } else {
                        Debugger.i(TAG, "Got " + processingDelayTimes.size()
                                + " processing delay events in past 60000ms");
                    }
                }
                // Returning here keeps processing-delay events from changing the server error flag
                // and from reaching the listeners' onError.
                return;
        }

        // The listed codes clear the server error flag. Every other code that gets this far sets
        // it.
        switch (error) {
            case 5:
            case 14:
            case 17:
            case 34:
            case 29:
            case 33:
                service.setServerError(false);
                break;

            default:
                service.setServerError(true);
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onError(error, s);
                }
            }
        }

        // Code 18 ends the app only after every listener has received onError.
        if (error == 18) {
            service.killApp();
        }
    }

    /**
     * Builds the challenge response as a SHA digest over these parts, in order: the low byte of
     * the sequence number, the two low bytes of the uid (low byte first), the password bytes from
     * getInfo in the platform default charset, and the received challenge. For example, uid 300
     * gives 300 - 256 = 44, then (byte)1. If the digest algorithm is unavailable, the challenge
     * bytes are returned unchanged.
     */
    @Override
    public byte[] onDataReceived(int i, int i1, byte[] bytes) {
        byte[] challResp = bytes;
        Debugger.s(TAG, "getChallengeResponse: seq=" + i + ", uid=" + i1);

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update((byte) i);
            // This is i1 modulo 256 for non-negative uids. The next line casts i1/256 to a byte,
            // so bits above 16 are dropped: uid 70000 gives 70000/256 = 273, and (byte)273 is 17.
            sha.update((byte)(i1 - (i1/256)*256));
            sha.update((byte)(i1/256));

            String password = getInfo();
            if (password != null) {
                sha.update(password.getBytes());
            } else {
                Debugger.w(TAG, "password null");
                sha.update("".getBytes());
            }
            sha.update(bytes);
            challResp = sha.digest();
            Debugger.s(TAG, "Digest: (" + challResp.length + ")");
        } catch (NoSuchAlgorithmException e) {
            Debugger.i(TAG, "GetChallengeResponse failed");
        }

        return challResp;
    }

    /**
     * Returns the first non-null value from this chain: the stored activation code, then the
     * password in the configuration, then the device serial number.
     */
    @Override
    public String getInfo() {
        Debugger.i(TAG, "getPassword");

        String password = service.getActivationCode();
        if (password != null) {
            return password;
        } else {
            Debugger.e(TAG, "activation code was null in shared preferences. try using config.password");
            Configuration config = service.getConfiguration2();
            if (config != null && config.password != null) {
                return config.password;
            } else {
                Debugger.w(TAG, "could not get password from config. Use serial number");
                return service.getDeviceSerial();
            }
        }
    }

    /**
     * Type 0 is stored as contacts and type 1 as groups. Any other type is stored under slot 2 and
     * must come back as a GroupMemberList. Only group lists are sorted, and only group lists raise
     * onListsChanged, which listeners receive before onListData. Every type then goes through the
     * default-callee check, the service's onListsUpdated and the listeners' onListData.
     */
    @Override
    public void onListUpdated(List list) {
        Debugger.i(TAG, "listData " + list.name);

        List storedList;
        if (list.type == 0) {
            Debugger.i(TAG, "Got Contact List");
            storedList = listAdapter.storeList(0, list);

        } else if (list.type == 1) {
            Debugger.i(TAG, "Got Group List");
            storedList = listAdapter.storeList(1, list);

            // Sorts the stored group list in place, by lowercased name. The comparator casts each
            // entry to GroupList.Entry, so it's applied only to group lists.
            Arrays.sort(storedList.entries, new EntryNameComparator() );

            // do a callback for group list changes only
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                    for (DefaultCallListener dcl : dcls) {
                        dcl.onListsChanged();
                    }
                }
            }
        } else {
            storedList = listAdapter.storeList(2, list);
            // The cast expects the cache to return a GroupMemberList for slot 2. Any other list
            // type would throw ClassCastException here.
            GroupMemberList gml = (GroupMemberList)storedList;
            Debugger.s(TAG, "Got Group Presence List: " + gml.name + "(" + gml.id + ")");
        }

        if (service.getConfiguration2() != null) {
            if (service.getConfiguration2().defaultCalleeType.use == list.type) {
                // The default callee is looked up in the incoming list, not in the stored one.
                // When its type matches this list but its id isn't found, both the id and the type
                // are reset to 0 and the configuration is saved.
                List.Entry entry = list.getEntryById(service.getConfiguration2().defaultCalleeId.use);
                if (entry == null) {
                    // reset the default callee
                    service.getConfiguration2().defaultCalleeId.use = 0;
                    service.getConfiguration2().defaultCalleeType.use = 0;
                    service.saveConfig();
                }
            }
        }

        service.onListsUpdated(storedList);

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onListData(storedList);
                }
            }
        }
    }

    /**
     * Forwarded to the listeners as onCoreReady.
     */
    @Override
    public void onStopped() {
        Debugger.i(TAG, "lowerLayerUp");

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onCoreReady();
                }
            }
        }
    }

    /**
     * Stores the list in the same slots as onListUpdated and sorts group lists, but then only
     * sends onPresenceUpdate with the stored list. The default-callee check and the service's
     * onListsUpdated are skipped, and a null list is ignored.
     */
    @Override
    public void onListRemoved(List list) {
        Debugger.i(TAG, "presenceUpdate: " + (list != null ? list.type : null));
        if (list == null) {
            return;
        }
        if (list.type == 0) {
            list = listAdapter.storeList(0, list);
        } else if (list.type == 1) {
            list = listAdapter.storeList(1, list);
            Arrays.sort(list.entries, new EntryNameComparator() );
        } else {
            list = listAdapter.storeList(2, list);
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onPresenceUpdate(list);
                }
            }
        }
    } // presenceUpdate()

    /**
     * Forwards the state to the service as a software update notice, with the flag false; onError
     * code 2 sends the same notice with the flag true.
     */
    @Override
    public void onServiceState(int e) {
        Debugger.i(TAG, "softwareUpgradeAvailable: " + e);
        service.notifySoftwareUpdate(e, false);
    }

    /**
     * State 4 clears the server error flag and saves any dirty configuration and provisioning
     * data. State 1 or 0 shuts the core down. After that, every state reaches the listeners and
     * the session notification.
     */
    @Override
    public void onRegistration(int registration) {
        Debugger.i(TAG, "sessionStateChange: " + registration);

        if (registration == 4) {
            service.setServerError(false);
            service.saveConfigIfDirty();
            service.saveProvisionConfigIfDirty();
        } else if (registration == 1 ||
            registration == 0) {
            service.shutdownCore();
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onSessionStateChange(registration);
                }
            }
        }

        service.updateSessionNotification();

        // On the devices this check matches, the service also runs handleBusyBonkOffline after
        // each state change.
        if (DeviceChecks.isAlpsN50OrN58A()) {
            service.handleBusyBonkOffline();
        }
    }

    @Override
    public void onProvisioned(Configuration.ProvisionInfo pInfo) {
        // The second argument is true unless the core state is 10.
        service.applyProvisionInfo(pInfo, !(service.getCoreState() == 10));
    }

    /**
     * The configuration is applied to the service first, so each listener receives the service's
     * applied copy from getConfiguration2 rather than cfg, followed by onListsChanged. If no
     * listener is registered, the update is remembered for wasConfigUpdated.
     */
    @Override
    public void onConfigured(Configuration cfg) {
        Debugger.i(TAG, "storeConfiguration");
        service.applyConfiguration(cfg, !(service.getCoreState() == 10));
        synchronized (listeners) {
            if (!listeners.isEmpty()) {

                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.applyConfiguration(service.getConfiguration2());
                    dcl.onListsChanged();
                }
            } else {
                Debugger.i(TAG, "setConfig: configWasUpdated");
                configWasUpdated = true;
            }
        }
        // Runs on every configuration, whether or not any listener was told.
        service.updateErrorBits(PermissionChecker.CONFIG_UPDATE, 9);
    }

    @Override
    public void onCode(int code) {
        Debugger.i(TAG, "featureSupported: " + code);
        // The service handles the code before any listener sees it.
        service.onFeatureSupported(code);

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onFeatureSupported(code);
                }
            }
        }
    }

    /**
     * Forwarded to the listeners as onLocationConnectionFailed. Nothing else is done.
     */
    public void onLocationServiceConnectionFailed(Object o) {
        Debugger.i(TAG, "onLocationServiceConnectionFailed: " + o);

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onLocationConnectionFailed(o);
                }
            }
        }
    }

    /**
     * Resets only the processing-delay monitor. Listeners and configWasUpdated are left untouched.
     */
    public void reset() {
        Debugger.i(TAG + "Observer", "reset");

        processingDelayTimes.clear();
        uiLaunchPending = false;
        delayMonitorEnabled = true;
    }

    @Override
    public boolean addCallHistoryEntry(CallHistEntry entry) {
        TimedCallHistEntry timedEntry;
        if (entry.callType == 1) {
            timedEntry = new IncomingCallHistEntry();
        } else {
            timedEntry = new OutgoingCallHistEntry();
        }
        timedEntry.duration = entry.duration;
        timedEntry.endReason = entry.endReason;
        timedEntry.missed = entry.missed;
        // mobileOriginated here refers to a call that is made from this device.
        timedEntry.mobileOriginated = entry.mobileOriginated;
        timedEntry.timestamp = entry.timestamp;
        timedEntry.callType = entry.callType;
        timedEntry.callAnswerType = entry.callAnswerType;
        timedEntry.groupId = entry.groupId;
        timedEntry.groupName = entry.groupName;
        timedEntry.originator = entry.originator;
        if (entry.participants != null) {
            timedEntry.participants = new ArrayList<>(entry.participants);
        }
        timedEntry.voiceRecorderUuid = entry.voiceRecorderUuid;

        // Empty or null key and nonce arrays are not copied, so the new entry keeps its own
        // default value for those fields.
        if (entry.voiceRecorderKey != null && entry.voiceRecorderKey.length > 0) {
            timedEntry.voiceRecorderKey = new byte[entry.voiceRecorderKey.length];
            System.arraycopy(entry.voiceRecorderKey, 0,
                    timedEntry.voiceRecorderKey, 0, entry.voiceRecorderKey.length);
        }
        if (entry.voiceRecorderNonce != null && entry.voiceRecorderNonce.length > 0) {
            timedEntry.voiceRecorderNonce = new byte[entry.voiceRecorderNonce.length];
            System.arraycopy(entry.voiceRecorderNonce, 0,
                    timedEntry.voiceRecorderNonce, 0, entry.voiceRecorderNonce.length);
        }

        HistoryStore hist = service.getHistoryStore();
        // Without a history store the record is dropped, but listeners and the missed-call notice
        // still run.
        if (hist != null) {
            hist.addRecord(timedEntry);
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(
                        new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onCallHistoryEntry(entry);
                }
            }
        }

        Configuration config = service.getConfiguration2();
        // With no configuration, the endless alert is off and notifyForAllMissedCalls counts as
        // on.
        boolean playEndlessAlert = config != null && config.missedCallEndlessAlert.use;
        boolean nfamc = config == null || config.notifyForAllMissedCalls.use;
        boolean inBg = service.isUiReady();
        boolean bgCallNot = service.isBackgroundCallNotified();
        // Play alert of endless sound when missed.
        Debugger.i(TAG, "addEntry: playEndlessAlert setting=" + playEndlessAlert
                + ", inBg=" + inBg
                + ", nfamc=" + nfamc
                + ", bgCallNot=" + bgCallNot);

        // Requires a missed call that didn't start on this device, the endless alert setting
        // turned on, and at least one of these: isUiReady returns false, notify-all is on, or no
        // background call notice was made. For example, with the UI ready, notify-all off and a
        // background notice made, nothing is changed. When the condition holds, the code calls
        // setMuted(true) on the service audio manager.
        if (!entry.mobileOriginated && entry.missed && playEndlessAlert
                && ((!inBg || nfamc || !bgCallNot))) {
            Debugger.i(TAG, "playEndlessAlert");
            service.getAudioManager().setMuted(true);
        }
        // Every entry reaches the missed-call notifier; the service decides from the entry what to
        // show.
        service.notifyMissedCall(entry);
        return true;
    }

    /**
     * Forwarded to the listeners as onSessionActive.
     */
    public void onFlagChanged(boolean b) {

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onSessionActive(b);
                }
            }
        }
    }

    /** Returns true if PTT handled manually here. */
    public boolean onPttPressed() {
        // While an emergency call is active, the press is neither handled here nor passed to any
        // listener.
        if (service.getCallManager().isEmergencyCallActive()) {
            return false;
        }
        boolean handled = false;
        synchronized (listeners) {
            // Listeners see the press only when no call is active or channelMode is 1. Results are
            // ORed, so every listener gets the press even after one has claimed it.
            if (!listeners.isEmpty() && (!service.callActive || service.channelMode == 1)) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    Debugger.i(TAG, "Send PTT press to " + dcl);
                    handled |= dcl.onPttPressed();
                }
            }
        }

        // If no listener claimed the press, an idle device starts the default call. If the first
        // active call is listen-only, audio mode 0 is set. Both cases report the press as handled.
        if (!handled) {
            if (!service.getCallManager().hasActiveCalls()) {
                service.getCallManager().startDefaultCall();
                return true;
            }
            java.util.List<SortableEntry> activeCalls = service.getCallManager().getActiveCalls();
            if (activeCalls.size() > 0 && activeCalls.get(0).isListenOnly()) {
                service.audioController.setAudioMode(0);
                return true;
            }
        }

        return false;
    }

    /**
     * With listeners registered, each one receives the release. Without any, the call UI is
     * launched only when there is no active call and either the configuration or the default
     * callee is missing. On devices matched by the device check, the launch is skipped.
     */
    public void onPttReleased() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[listeners.size()]);
                for (DefaultCallListener dcl : dcls) {
                    Debugger.i(TAG, "Send PTT release to " + dcl);
                    dcl.onPttRelease();
                }
            } else {
                // No listener: launch the call UI when it may be needed.
                List.Entry defaultCallee = service.getDefaultCallee();
                boolean inCall = service.getCallManager().hasActiveCalls();
                Debugger.i(TAG, "pttButtonRelease: inCall=" + inCall
                        + ", uiCallClass" + uiCallClass);
                if (!inCall) {
                    if (service.getConfiguration2() == null || defaultCallee == null) {
                        // Possible startup condition.
                        if (uiCallClass != null && !DeviceChecks.isZebra()) {
                            Intent intent = new Intent(service, uiCallClass);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when every listener reports isInBackground, and also when no listener is
     * registered. For example, two listeners answering true and false give false.
     */
    public boolean allListenersReady() {
        boolean ready = true;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[0]);
                for (DefaultCallListener dcl : dcls) {
                    ready &= dcl.isInBackground();
                }
            }
        }
        return ready;
    }

    /**
     * Forwarded to every listener unchanged.
     */
    public void onStatusCode(int event) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[0]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onStatusCode(event);
                }
            }
        }
    }

    /**
     * Forwarded to the listeners as onChannelSelected, with the same code and entry.
     */
    public void onGroupEntryUpdate(int code, GroupList.Entry entry) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[0]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onChannelSelected(code, entry);
                }
            }
        }
    }

    /**
     * Dirty provisioning data is saved before the OAuth context is stored and before the listeners
     * are asked for user authentication.
     */
    @Override
    public void onCredentials(String url, String detail) {
        Debugger.i(TAG, "userAuthenticationRequired: url=" + url);
        service.saveProvisionConfigIfDirty();
        service.setOAuthContext(url, detail);
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[0]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onUserAuthenticationRequired(url, detail);
                }
            }
        }
    }

    /**
     * Reads and clears the flag, so a second call returns false until onConfigured again runs with
     * no listener registered.
     */
    public boolean wasConfigUpdated() {
        Debugger.i(TAG, "wasConfigUpdated: " + configWasUpdated);
        boolean wasUpdated = configWasUpdated;
        configWasUpdated = false;
        return wasUpdated;
    }

    /**
     * Raises the thread that delivers this callback to urgent-audio priority, then logs the
     * resulting priority at error level.
     */
    @Override
    public void onConnecting() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        Debugger.e(TAG, "Core thread priority set to "
                + Process.getThreadPriority(Process.myTid()));
    }

    @Override
    public void onLostConnection() {
        // The call manager is initialized before the dispatcher is fetched, and the list listener
        // is registered only if the service returns a dispatcher.
        service.initCallManager();
        ListRequestDispatcher dispatcher = service.getListRequestDispatcher();
        if (dispatcher != null) {
            dispatcher.registerListListener();
        }
    }

    @Override
    public void onStarted() {
        // Same pattern as the call manager: the data manager is initialized first, then the
        // location listener is registered if an event relay exists.
        service.initDataManager();
        ServiceEventRelay eventRelay = service.getServiceEventRelay();
        if (eventRelay != null) {
            eventRelay.registerLocationListener();
        }
    }

    @Override
    public void onIdle() {
        // The message manager is initialized first, then its message listener is registered if the
        // manager is present.
        service.initMessageManager();
        MessageCacheManager messageManager = service.getMessageManager();
        if (messageManager != null) {
            messageManager.registerMessageListener();
        }
    }

    /**
     * Only logs the transaction processor state name.
     */
    @Override
    public void onTimeout(int t) {
        Debugger.i(TAG, "transactionProcessorStateChange: " + TransactionProcessorState.getName(t));
    }

    /**
     * Forwarded to every listener with no other effect.
     */
    public void onEmailSupportCompleted() {
        Debugger.i(TAG, "onEmailSupportCompleted");
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                DefaultCallListener[] dcls = listeners.toArray(new DefaultCallListener[0]);
                for (DefaultCallListener dcl : dcls) {
                    dcl.onEmailSupportCompleted();
                }
            }
        }
    }

    /**
     * A raw Comparator used to sort group lists by entry name, ignoring case. equals always
     * returns false.
     */
    private class EntryNameComparator implements Comparator {
        public boolean equals(Object cc1) {
            return false;
        }

        /**
         * Group entry name comparison method, handles null pointers gracefully.
         */
        public int compare(Object aObj1, Object aObj2) {
            // Both arguments are cast to List.Entry, and then to GroupList.Entry in
            // compareEntries.
            return compareEntries((List.Entry)aObj1, (List.Entry)aObj2);
        }

        /**
         * Group entry name comparison method, handles null pointers gracefully.
         */
        public int compareEntries(List.Entry aEntry1, List.Entry aEntry2) {

            // A null entry compares as the string "null". For example, comparing a null entry with
            // "alpha" gives "null".compareTo("alpha"), which is greater than 0, so the null entry
            // sorts after it. A non-null entry must have a non-null name.
            String entryName1 = "null";

            if (aEntry1 != null) entryName1 = ((GroupList.Entry)aEntry1).name.toLowerCase();

            String entryName2 = "null";

            if (aEntry2 != null) entryName2 = ((GroupList.Entry)aEntry2).name.toLowerCase();

            return entryName1.compareTo(entryName2);
        }
    }

}
