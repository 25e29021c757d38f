/*
 * Shows a preference fragment and fits it to the configuration held by a bound CoreService.
 * onPostCreate installs the fragment, and onResume posts bindRunnable. When onServiceConnected
 * arrives, it stores the binder, sets coreServiceBound and calls connectListener, which runs
 * populatePreferences. That pass removes each preference whose configuration entry or device check
 * says it should be hidden, and fills the default-callee list from the service's groups and
 * contacts. onPause, onStop and finish release the binding through unbindCoreService, which pushes
 * the edited settings back first. populatePreferences dereferences coreService, so it may only run
 * while coreServiceBound is true; onAttachFragment and onResume check that flag before calling it.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.Window;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.ui.compose.PreferencesFragment;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Arrays;
import java.util.Comparator;

/**
 * homeFinishEnabled, set in onCreate, is not declared here, so it comes from
 * PermissionAwareActivity or one of its ancestors.
 */
public class SettingsActivity extends PermissionAwareActivity {

    /**
     * Created once in onPostCreate. While it is null, getPrefScreen and getPrefManager return
     * null, and populatePreferences returns before pruning anything.
     */
    private PreferencesFragment settingsFragment;
    /**
     * Set at the end of every populatePreferences pass, including its early return, and cleared in
     * onDestroy. onPostCreate adds the fragment only while it is false.
     */
    private boolean initialized;

    /**
     * The binder cast to CoreServiceBinder. It is set together with coreServiceBound in
     * onServiceConnected, and both are cleared together in unbindCoreService and
     * onServiceDisconnected.
     */
    private CoreServiceBinder coreService;
    /**
     * Guards every unbind path and every populatePreferences call made outside the connect
     * callback.
     */
    private boolean coreServiceBound = false;
    /**
     * True between bindService and onServiceConnected or the next unbind.
     */
    private boolean bindPending = false;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so
     * bindRunnable runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned afresh in bindRunnable before bindService, so it is non-null by the time
     * onServiceConnected calls it.
     */
    private ConnectListener connectListener;
    /**
     * Starts as a no-op, so onServiceDisconnected can call it without a null check.
     */
    private DisconnectListener disconnectListener = new NoOpDisconnectListener();


    /*
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        homeFinishEnabled = true;


        // This layout supplies the view with id drawer_layout, which onPostCreate fills with the
        // preference fragment.
        setContentView(AppResources.Layout.settings);

        displayUpIcon(getString(AppResources.ResourceStrings.settings));

        ScreenConfig.isSplitAllowed(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Debugger.i("SA","onPostCreate: " + initialized);
        super.onPostCreate(savedInstanceState);
        // Skips adding the fragment when a pass has already marked this instance initialized, so a
        // second PreferencesFragment is not swapped in over the first.
        if (!initialized) {
            settingsFragment = new PreferencesFragment();
            // commit() runs the transaction later, not inline. The fragment attaches afterwards
            // and triggers onAttachFragment, which prunes at once only if the service is already
            // bound.
            getFragmentManager().beginTransaction()
                    .replace(AppResources.Id.drawer_layout, settingsFragment)
                    .commit();
        }
    }




    @Override
    public void onResume() {
        Debugger.i("SA","onResume: " + coreServiceBound);
        // When no binding exists, the bind is posted with a 10 ms delay instead of being made
        // inline. A pause inside those 10 ms removes the runnable before it ever runs.
        if (!coreServiceBound) {
            handler.postDelayed(bindRunnable, 10);
        } else {
            // When a binding is still held, the pruning pass can run now without waiting for a new
            // connect callback.
            populatePreferences();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Debugger.i("SA","onPause");
        // onPause, onStop and finish all unbind. The coreServiceBound guard makes every call after the first
        // do nothing.
        handler.removeCallbacks(bindRunnable);
        // bindService was called but onServiceConnected has not arrived yet. Unbinding here
        // releases that pending connection. coreServiceBound is still false in this case, so the
        // next block does nothing.
        if (bindPending) {
            unbindService(coreServiceConnection);
            bindPending = false;
        }
        // With a live binding, unbindCoreService sends the edited settings to the service before
        // letting go of it.
        if (coreServiceBound) {
            unbindCoreService();
        }
        super.onPause();
    }


    @Override
    public void onStop() {
        Debugger.i("SA","onStop");
        // Normally onPause has already unbound by now, and then this check fails.
        if (coreServiceBound) {
            unbindCoreService();
        }
        super.onStop();
    }


    @Override
    public void onDestroy() {
        Debugger.i("SA","onDestroy: " + coreServiceBound + ", " + initialized);
        // Only the flag is reset; settingsFragment keeps its reference until the instance goes
        // away.
        initialized = false;
        super.onDestroy();
    }


    @Override
    public void finish() {
        Debugger.i("SA","finish");
        // Unbinding first means updateConfigFromSettings reaches the service before the caller
        // gets the result.
        if (coreServiceBound) {
            unbindCoreService();
        }

        // The result has to be set before super.finish() to reach the caller. It is RESULT_OK
        // whether or not anything changed.
        setResult(Activity.RESULT_OK);
        super.finish();
    }


    /**
     * Default for disconnectListener. Disconnects need no extra handling here.
     */
    private class NoOpDisconnectListener implements DisconnectListener {
        @Override
        public void onDisconnect(){}
    }
    /**
     * Called from onServiceDisconnected after the binder fields have been cleared.
     */
    interface DisconnectListener {
        public void onDisconnect();
    }

    /**
     * Called from onServiceConnected once coreService and coreServiceBound are set.
     */
    protected interface ConnectListener {
        public void onConnected();
    }


    /**
     * Sets connectListener before bindService, so the callback is ready even if the connection
     * arrives quickly. It then marks the bind as pending until onServiceConnected or onPause
     * clears the mark.
     */
    private final Runnable bindRunnable = new Runnable() {
        @Override
        public void run() {
            connectListener = new ConnectListener() {
                @Override
                public void onConnected() {
                    populatePreferences();
                }
            };

            Intent intent = new Intent(SettingsActivity.this, CoreService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running, so the connection
            // can complete from a cold start.
            bindService(intent, coreServiceConnection, Context.BIND_AUTO_CREATE);
            bindPending = true;
        }
    };

    /* Service Callbacks */
    protected ServiceConnection coreServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Debugger.e("SA", "onServiceConnected");
            // The cast assumes the service returns its CoreServiceBinder from onBind. Any other
            // binder type would throw here.
            coreService = (CoreServiceBinder) binder;
            coreServiceBound = true;
            bindPending = false;
            // populatePreferences runs directly inside the connect callback, on the main thread,
            // with coreService already set.
            connectListener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Debugger.e("SA", "onServiceDisconnected");
            // Once coreServiceBound is cleared here, unbindCoreService skips unbindService and updateConfigFromSettings
            // for this connection.
            coreService = null;
            coreServiceBound = false;

            // Runs after the fields are cleared, so a listener sees the activity as unbound.
            disconnectListener.onDisconnect();
        }
    };


    /**
     * Does nothing unless a binding is held, so repeated calls from onPause, onStop and finish are
     * harmless.
     */
    private void unbindCoreService() {
        if (coreServiceBound) {
            Debugger.i("SA","Unbind from core service");
            // updateConfigFromSettings is called while coreService still holds the binder, before the reference
            // is cleared below. It balances the saveSettings call that opens every
            // populatePreferences pass.
            coreService.updateConfigFromSettings();
            // The reference and the flag are cleared only after unbindService, keeping coreService
            // usable up to the unbind.
            unbindService(coreServiceConnection);
            coreService = null;
            coreServiceBound = false;
        }
    }


    /**
     * Makes one pruning pass. It calls saveSettings, reads the configuration, and returns early if
     * either the configuration or the screen is missing. After that, each hidden item is found by
     * key and removed, and a key that is not found is skipped. A second pass therefore removes
     * nothing new: for example, once "hideTabs" is gone, findPreference returns null for it and
     * the branch ends.
     */
    private void populatePreferences() {
        // Runs before the early return, so every pass calls it, even one that prunes nothing.
        coreService.saveSettings();


        // Null until the fragment exists and has its preference screen. If this is non-null,
        // settingsFragment is non-null too, so getPrefManager below cannot return null.
        PreferenceScreen screen = getPrefScreen();

        Configuration configuration = coreService.getConfiguration();

        Debugger.i("SA","init: " + initialized + ", " + configuration + ", " + screen);

        // A pass that returns early still marks the instance initialized. A later onAttachFragment
        // or onResume can run the full pass.
        if (configuration == null || screen == null) {
            initialized = true;
            return;
        }


        // With this feature flag off, both DND entries are removed whatever their own show flags
        // say. The later DND checks then find nothing and skip.
        if (!configuration.featureKeys[18]) {
            Preference preference = getPrefManager().findPreference("activateDndOnSilentMode");
            if (preference != null)
                screen.removePreference(preference);
            preference = getPrefManager().findPreference("activateDndOnVibrateMode");
            if (preference != null)
                screen.removePreference(preference);
        }


        // The call-priority options follow three cases. If hidden, both go. On the Galmerio E4710
        // only the DuraXe variant stays. Anywhere else only the plain one stays. At most one of
        // them is left.
        if (!configuration.callPriority.show) {
            Preference preference = getPrefManager().findPreference("callPriority");
            if (preference != null)
                screen.removePreference(preference);
            preference = getPrefManager().findPreference("callPriorityDuraXe");
            if (preference != null)
                screen.removePreference(preference);
        } else if (DeviceChecks.isGalmerioE4710()) {
            Preference preference = getPrefManager().findPreference("callPriority");
            if (preference != null)
                screen.removePreference(preference);
        } else {
            Preference preference = getPrefManager().findPreference("callPriorityDuraXe");
            if (preference != null)
                screen.removePreference(preference);
        }

        // Each block below follows the same pattern: if the configuration entry's show flag is
        // false, the preference with the matching key is removed from the root screen.
        if (!configuration.foregroundAppOnIncomingCall.show) {
            Preference preference = getPrefManager().findPreference("foregroundAppOnCall");
            if (preference != null)
                screen.removePreference(preference);
        }

        // May repeat the removal done by the feature-flag check above. The null check makes that
        // repeat a no-op.
        if (!configuration.activateDndInSilentMode.show) {
            Preference preference = getPrefManager().findPreference("activateDndOnSilentMode");
            if (preference != null)
                screen.removePreference(preference);
        }
        if (!configuration.activateDndInVibrateMode.show) {
            Preference preference = getPrefManager().findPreference("activateDndOnVibrateMode");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.startCallWithSpeaker.show) {
            Preference preference = getPrefManager().findPreference("startWithSpeakerphone");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.wholeScreenAsPtt.show) {
            Preference preference =
                    getPrefManager().findPreference("inCallListAsPtt");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.disableSoftPtt.show) {
            Preference preference =
                    getPrefManager().findPreference("disableSoftPtt");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.hideTabs.show) {
            Preference preference =
                    getPrefManager().findPreference("hideTabs");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.pttToggle.show) {
            Preference preference = getPrefManager().findPreference("lockPttButton");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.notifyForAllMissedCalls.show) {
            Preference preference =
                    getPrefManager().findPreference("notifyForAllMissedCalls");
            if (preference != null)
                screen.removePreference(preference);
        }
        if (!configuration.missedCallEndlessAlert.show) {
            Preference preference =
                    getPrefManager().findPreference("playEndlessAlert");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.alertCallRingTime.show) {
            Preference preference = getPrefManager().findPreference("alertCallRingTime");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.notifyForAllNewMessages.show) {
            Preference preference =
                    getPrefManager().findPreference("notifyForAllNewMessages");
            if (preference != null)
                screen.removePreference(preference);
        }
        if (!configuration.newMessageAlert.show) {
            Preference preference =
                    getPrefManager().findPreference("rxNewMessageAlert");
            if (preference != null)
                screen.removePreference(preference);
        }
        // The alert time needs both flags. For example, with newMessageAlert shown and
        // newMessageAlertTime hidden, only this entry is removed; with newMessageAlert hidden,
        // this entry and rxNewMessageAlert both go.
        if (!configuration.newMessageAlert.show || !configuration.newMessageAlertTime.show) {
            Preference preference =
                    getPrefManager().findPreference("rxNewMessageAlertTime");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.enableSurveillanceCall.show) {
            Preference preference =
                    getPrefManager().findPreference("dimScreenInCall");
            if (preference != null)
                screen.removePreference(preference);
        }
        if (!configuration.surveillanceCallBrightness.show) {
            Preference preference =
                    getPrefManager().findPreference("brightnessInCall");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (!configuration.allowBluetooth.show) {
            Preference preference =
                    getPrefManager().findPreference("allowBluetooth");
            if (preference != null)
                screen.removePreference(preference);
        }
        if (!configuration.bluetoothAlwaysOn.show) {
            Preference preference =
                    getPrefManager().findPreference("bluetoothAlwaysOn");
            if (preference != null)
                screen.removePreference(preference);
        }

        // When shown, the list is filled rather than removed, so initDefaultCallees runs only when
        // the entry stays.
        if (!configuration.defaultCalleeId.show) {
            Preference preference =
                    getPrefManager().findPreference("defaultCalleeFake");
            if (preference != null)
                screen.removePreference(preference);
        } else {
            initDefaultCallees();
        }

        // On devices that need special key handling, the orientation option goes no matter what
        // the configuration says.
        if (DeviceChecks.needsSpecialKeyHandling() ||
                !configuration.allowedScreenOrientations.show) {
            Preference preference =
                    getPrefManager().findPreference("screen.allowedScreenOrientations");
            if (preference != null)
                screen.removePreference(preference);
        }

        if (DeviceChecks.needsSpecialKeyHandling() ||
                !configuration.lockSplitScreenSlider.show) {
            Preference preference =
                    getPrefManager().findPreference("screen.lockSplit");
            if (preference != null)
                screen.removePreference(preference);
        }

        // The microphone-source option is kept only where isXp8800Device is true.
        if (!DeviceChecks.isXp8800Device()) {
            Preference preference =
                    getPrefManager().findPreference("micSource");
            if (preference != null)
                screen.removePreference(preference);
        }


        // findPreference on the manager searches the whole hierarchy, so it can find nested items.
        // Items inside the sound sub-screen are removed from sndscreen, not from the root, because
        // that sub-screen is their parent. The key has to name a PreferenceScreen for the cast to
        // succeed.
        if (configuration.defaultSoundProfile.show) {
            PreferenceScreen sndscreen = (PreferenceScreen) getPrefManager().findPreference("normalsound_preferencescreen");
            if (sndscreen != null) {
                if (!configuration.defaultSoundProfile.callVolume.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalVolume");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }

                if (!configuration.defaultSoundProfile.volumeBoost.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalVolumeBoost");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }

                if (!configuration.defaultSoundProfile.ringOnIncomingCall.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalRing");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.vibrateOnIncomingCall.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalVibrate");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.toneGain.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalToneGain");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playGrantTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalGrant");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.vibrateOnGrant.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalGrantVibrate");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playTakenTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalTaken");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playIdleTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalIdle");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playDenyTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalDeny");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playRevokeTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalRevoke");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playCallLostTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalCallLost");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.defaultSoundProfile.playBusyBonk.show) {
                    Preference preference =
                            getPrefManager().findPreference("normalBusyBonk");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
            }
        } else {
            // When the whole profile is hidden, the sub-screen is removed with all its children,
            // and their separate show flags are not consulted.
            PreferenceScreen sndscreen = (PreferenceScreen) getPrefManager().findPreference("normalsound_preferencescreen");
            if (sndscreen != null)
                screen.removePreference(sndscreen);
        }

        // Works the same way as the default profile above, with two extra headset-only items,
        // headsetType and headsetWakeLock.
        if (configuration.headsetSoundProfile.show) {
            PreferenceScreen sndscreen = (PreferenceScreen) getPrefManager().findPreference("headsetsound_preferencescreen");
            if (sndscreen != null) {
                if (!configuration.headsetSoundProfile.headsetType.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetType");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }

                if (!configuration.headsetSoundProfile.wakeLock.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetWakeLock");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }

                if (!configuration.headsetSoundProfile.callVolume.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetVolume");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }

                if (!configuration.headsetSoundProfile.volumeBoost.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetVolumeBoost");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }

                if (!configuration.headsetSoundProfile.ringOnIncomingCall.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetRing");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.vibrateOnIncomingCall.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetVibrate");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.toneGain.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetToneGain");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playGrantTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetGrant");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.vibrateOnGrant.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetGrantVibrate");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playTakenTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetTaken");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playIdleTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetIdle");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playDenyTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetDeny");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playRevokeTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetRevoke");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playCallLostTone.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetCallLost");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
                if (!configuration.headsetSoundProfile.playBusyBonk.show) {
                    Preference preference =
                            getPrefManager().findPreference("headsetBusyBonk");
                    if (preference != null)
                        sndscreen.removePreference(preference);
                }
            }
        } else {
            PreferenceScreen sndscreen = (PreferenceScreen) getPrefManager().findPreference("headsetsound_preferencescreen");
            if (sndscreen != null)
                screen.removePreference(sndscreen);
        }

        // Reached only after every removal and, where shown, the callee list fill.
        initialized = true;
    }


    /**
     * One row of the default-callee list. isGroup is 1 for a group and 0 for a contact, and the
     * pair (isGroup, calleeId) becomes the stored list value.
     */
    private class Callee implements Comparable {

        public int isGroup;
        public int calleeId;
        public String displayName;


        /**
         * The "None" row. Its id of -1 gives it an empty value in getCalleeValues, and it sorts
         * ahead of every group with a non-negative id and every contact.
         */
        public Callee() {
            this.isGroup = 1;
            this.calleeId = -1;
            this.displayName = getString(AppResources.ResourceStrings.none);
        }

        /**
         * The entry must be a GroupList.Entry or a ContactList.Entry. Any other subtype falls to
         * the contact branch, and the cast there would fail.
         */
        public Callee(List.Entry entry) {
            this.isGroup = (entry instanceof GroupList.Entry) ? 1 : 0;
            this.calleeId = entry.id;
            this.displayName = (this.isGroup == 1) ? DisplayNames.getGroupDisplayName((GroupList.Entry) entry) : DisplayNames.getDisplayName((ContactList.Entry) entry);
        }

        @Override
        public int compareTo(Object another) {
            return compareCallee((Callee) another);
        }

        /**
         * Orders rows as follows: a null argument comes last, groups before contacts, equal ids
         * compare equal without checking names, a negative id comes first, and the rest sort by
         * name ignoring case, with a null name after a non-null one. For example, group "alpha" id
         * 3 sorts before group "Bravo" id 7, and both sort before any contact.
         */
        public int compareCallee(Callee another) {
            if (null == another)
                return (1);

            if (this.isGroup != another.isGroup)
                return ((this.isGroup == 1) ? -1 : 1);

            if (this.calleeId == another.calleeId)
                return (0);

            if ((this.calleeId < 0) || (another.calleeId < 0))
                return ((this.calleeId < 0) ? -1 : 1);

            return ((another.displayName != null) ? ((this.displayName != null) ? this.displayName.compareToIgnoreCase(another.displayName) : -1) : 1);
        }
    }


    /**
     * Arrays.sort in initDefaultCallees calls only compare. equals here concerns comparing
     * comparators and returns false for any argument.
     */
    private class CalleeComparator implements Comparator {

        @Override
        public boolean equals(Object o) {
            return (false);
        }

        @Override
        public int compare(Object o, Object o2) {
            return (compareCallees((Callee) o, (Callee) o2));
        }

        public int compareCallees(Callee lhs, Callee rhs) {
            return (lhs.compareCallee(rhs));
        }
    }


    /**
     * Gives the display labels in array order, matching getCalleeValues index for index as
     * ListPreference entries require. A null array yields null.
     */
    private String[] getCalleeNames(Callee[] callees) {
        if (null == callees)
            return (null);

        String[] items = new String[callees.length];

        for (int i = 0; i < callees.length; ++i) {
            Debugger.i("SA","Add defaultCallee name " + callees[i].isGroup + ":" + callees[i].calleeId + " = " + callees[i].displayName);
            items[i] = callees[i].displayName;
        }

        return (items);
    }


    /**
     * Encodes each row as "isGroup:calleeId" only when the id is positive. For example, group 12
     * gives "1:12", contact 7 gives "0:7", and the None row with id -1 gives an empty string, as
     * would an id of 0.
     */
    private String[] getCalleeValues(Callee[] callees) {
        if (null == callees)
            return (null);

        String[] items = new String[callees.length];

        for (int i = 0; i < callees.length; ++i)
            if (((callees[i].isGroup == 0) || (callees[i].isGroup == 1)) && (callees[i].calleeId > 0))
                items[i] = callees[i].isGroup + ":" + callees[i].calleeId;
            else
                items[i] = "";

        return (items);
    }


    /**
     * Returns the first row whose type and id match the configured defaultCalleeType and
     * defaultCalleeId. For example, type 0 and id 7 pick the index of contact 7. With no match or
     * no configuration it returns 0, which after sorting is the None row.
     */
    private int findSelectedCalleeIndex(Callee[] callees) {
        Configuration config = coreService.getConfiguration();
        if (null != config) {
            for (int i = 0; i < callees.length; ++i)
                if ((callees[i].isGroup == config.defaultCalleeType.use) && (callees[i].calleeId == config.defaultCalleeId.use))
                    return (i);
        }
        return (0);
    }


    /**
     * Must apply the same canInitiate filter as the group loop in initDefaultCallees, because this
     * count sizes that array. A null list counts as 0.
     */
    private int countInitiableGroups(GroupList groupList) {
        int count;

        count = 0;

        if (null != groupList) {
            GroupList.GroupListIterator iter;

            iter = groupList.iterator();

            while (iter.hasNext())
                if (iter.next().canInitiate)
                    ++count;
        }

        return (count);
    }


    /**
     * Sizes the array from the counts, fills it in order, sorts it and loads it into the list
     * preference. For example, 3 groups of which 2 can initiate, plus 4 contacts, give 1 + 2 + 4 =
     * 7 slots: None at 0, groups at 1 and 2, contacts at 3 to 6, all before sorting. The fill
     * relies on the contact iterator yielding exactly getEntryCount entries.
     */
    private void initDefaultCallees() {
        GroupList groups;
        ContactList contacts;
        Callee[] callees;
        int numGroups;
        int numContacts;
        int index;

        Debugger.i("SA","initDefaultCallees");


        // List type 1 holds the groups, list type 0 the contacts.
        groups = (GroupList) coreService.getList(1);
        contacts = (ContactList) coreService.getList(0);


        numGroups = countInitiableGroups(groups);
        numContacts = ((null != contacts) ? contacts.getEntryCount() : 0);

        // Slot 0 is reserved, so the filling index starts at 1.
        callees = new Callee[1 + numGroups + numContacts]; // add "None" callee entry at [0]


        callees[0] = new Callee(); // "None"

        index = 1;

        if (null != groups) {
            GroupList.GroupListIterator groupIter = groups.iterator();

            while (groupIter.hasNext()) {
                GroupList.Entry group = groupIter.next();

                if (group.canInitiate)
                    callees[index++] = new Callee(group);
            }
        }

        if (null != contacts) {
            ContactList.ContactListIterator contactIter = contacts.iterator();

            while (contactIter.hasNext())
                callees[index++] = new Callee(contactIter.next());
        }

        // Sorting happens after every slot is filled, so comparisons see only constructed rows and
        // None ends up at index 0.
        Arrays.sort(callees, new CalleeComparator());

        // Values are set before setValueIndex, because that call looks up the value at the index
        // in the entry values and stores it as the preference value.
        ListPreference fakeDefaultCallee = ((ListPreference) getPrefManager().findPreference("defaultCalleeFake"));
        if (null != fakeDefaultCallee) {
            fakeDefaultCallee.setEntries(getCalleeNames(callees));
            fakeDefaultCallee.setEntryValues(getCalleeValues(callees));

            fakeDefaultCallee.setValueIndex(findSelectedCalleeIndex(callees));
        }
    }


    /*
     * Return the preference screen from within the PreferencesFragment.
     */
    private PreferenceScreen getPrefScreen() {
        // Null before onPostCreate creates the fragment, which makes populatePreferences return
        // early.
        return settingsFragment != null ? settingsFragment.getPreferenceScreen() : null;
    }


    private PreferenceManager getPrefManager() {
        // Same null rule as getPrefScreen. Callers reach it only after the screen check has
        // passed.
        return settingsFragment != null ? settingsFragment.getPreferenceManager() : null;
    }


    /**
     * Triggers a pruning pass when the service is already connected; otherwise onConnected runs it.
     */
    @Override
    public void onAttachFragment(android.app.Fragment inner) {
        Debugger.i("SA","onAttachFragment: " + inner);
        // The attached fragment is not checked, so any fragment attaching while bound starts a
        // pass.
        if (coreServiceBound) populatePreferences();
    }

    /**
     * Returning true lets the options menu show. Nothing in it is changed here, and super is not
     * called.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return true;
    }



}
