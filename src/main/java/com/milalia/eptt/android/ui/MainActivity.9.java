package com.milalia.eptt.android.ui;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.res.R;
import com.milalia.eptt.android.service.CallSession;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.LoginResult;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.InputFilters;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.tabbar.TabBar;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends PermissionAwareActivity implements
        SwipeRefreshLayout.b, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, TabHost.OnTabChangeListener,
        TabBar.NavigationListener, GroupPresenceFragment.Listener, RecordingFragment.RecordingListener,
        SendMessageFragment.Listener, SplashFragment.SplashListener, ViewMessageFragment.Listener, Observer {

    private enum ScreenState {
        UNKNOWN,
        SPLASH,
        UNREGISTERED,
        PROVISION,
        USER_AUTHENTICATION,
        CONTACT_LIST,
    }

    /** The current screen state */
    private ScreenState screenState = ScreenState.UNKNOWN;
    /** The tab host. */
    private TabHost tabHost = null;
    protected String activationCode;

    /** The UI ptt button hosting the ptt icon / label. */
    private PTTButton pttButton = null;
    private TextView tryAgainText = null;
    private Button tryAgainButton = null;
    private int displayMode = 1;
    /** Whether a call is shown; selects the background used by the tabs. */
    private boolean inCall = false;
    private PendingMessageState tabState = new PendingMessageState(true);
    private TabBar tabBar;
    private boolean hasTabs, hasMapTab;
    public boolean restoreDefault = true;
    final Handler uiHandler = new Handler();

    private MainTab currentScreen;
    private LocationInfo locationInfo = null;
    private GroupList.Entry activeGroup = null;
    private int retryState = 1;
    private SearchView searchView;
    private boolean includeAppSwitch = false;
    private boolean contactFilterEnabled;
    private String contactFilterText;
    /** Set while a try-again attempt is locked out. */
    private boolean inCallView;
    private boolean emergencyTimerStarted;

    protected Menu optionsMenu;
    private final ExpirableTask coreServiceListener = new ExpirableTask() {
        @Override
        public void expired() {
            // expired() is moved to the UI thread before the emergency call starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startEmergencyCall();
                }
            });
        }
    };
    private int highlightColor = Color.RED;

    private boolean flagS;

    private ListController callState;
    private boolean callActive, callActive2;
    private ContactList.Entry selectedContact;
    private ContactList.Entry[] lastCallEntries;

    /**
     * Static, so the selection is shared across activity instances; its length is passed to the
     * contact search filter.
     */
    private static ContactList.Entry[] selectedContacts;

    public void sendMessageToLastCalled() {
        clearComposeState();
        // An active group wins. Without one, a selected contact is used; with neither, the call's
        // participants or the last called contacts are used.
        if (activeGroup != null) {
            Debugger.i("VHA", "sendMessageToLastCalled: gid=" + activeGroup.id +
                ", name=" + activeGroup.getFullyQualifiedName());
            replyToGroup(1,
                activeGroup.id, activeGroup.getFullyQualifiedName(),
                0, null);
        } else if (selectedContact == null) {
            // manually invited participants
            ParticipantListAdapter.ParticipantEntry[] ipEntries = null;
            if (callState != null) {
                ipEntries = callState.getSuperParticipants();
            }
            // Participants are used only when more than one is listed; otherwise the recipients
            // come from lastCallEntries.
            if ((ipEntries != null) && (ipEntries.length > 1)) {
                Debugger.i("VHA", "sendMessageToLastCalled: psize=" + ipEntries.length);
                int mi = 0;
                // mrs keeps the full participant count, so when the own username is excluded the
                // last slot stays null.
                MessageReceiver[] mrs = new MessageReceiver[ipEntries.length];
                for(int i=0; i< ipEntries.length; i++){
                    Participant p = ipEntries[i].getParticipant();
                    // exclude self
                    if (!getConfiguration3().username.equals(p.name)) {
                        mrs[mi++] = new MessageReceiver(p.userId, p.name);
                    }
                }
                sendReply(0, mrs);
            } else {
                if (lastCallEntries == null) {
                    // Returns before the alert and called contacts are cleared below.
                    showToast(this, getString(R.string.send_msg_fail));
                    return;
                }
                Debugger.i("VHA", "sendMessageToLastCalled: contactsCalleeLen=" + lastCallEntries.length);

                // Null entries are skipped, leaving that many null slots at the end of mrs.
                MessageReceiver[] mrs = new MessageReceiver[lastCallEntries.length];
                int mi = 0;

                for (int i = 0; i < lastCallEntries.length; i++) {
                    ContactList.Entry c = lastCallEntries[i];
                    if (c == null) {
                        continue;
                    }
                    mrs[mi++] = new MessageReceiver(c.id, c.username);
                }
                sendReply(0, mrs);
            }
        } else {
            Debugger.i("VHA", "sendMessageToLastCalled: alert uid=" + selectedContact.id + ", name=" + selectedContact.username);
            MessageReceiver[] mrs = {
                    new MessageReceiver(selectedContact.id, selectedContact.username)};
            sendReply(0, mrs);
        }

        // Cleared after every sent reply, whichever recipients were used.
        setAlertContact((ContactList.Entry) null);
        setCalledContacts((ContactList.Entry[]) null);
    }

    /** Indicates whether the map library is properly installed. */
    private boolean isMapLibValid() {
        boolean libFound = false;
        boolean jls = false;

        try {
            // Catching Throwable also treats linkage errors as a missing class. The map library
            // counts as valid only when this class loads and Play services are installed.
            Class.forName("java.security.MessageDigest");
            jls = true;
        } catch (Throwable t) {
            Debugger.w("VHA", "isMapLibValid: java: " + t );
        }

        if (jls) {
            if (GoogleLocationProvider.isPlayServicesInstalled(this)) {
                libFound = true;
            }
        }
        return libFound;
    }

    private void showNetworkOffline(boolean startFailTimer) {
        boolean everBad;
        boolean showRetry;
        int serviceReason = 0;

        LoginResult loginResult = this.getSoftwareState();
        if (service != null) {
            serviceReason = service.getFailureReason();
        }

        Debugger.i("VHA", "showNetworkOffline: " + loginResult + ", " + serviceReason + ", " +
            hasActiveCall() + ", " + screenState);

        if (screenState != ScreenState.CONTACT_LIST) {
            // network offline is not displayed until the contact list has been initialized
            return;
        }

        // Checks run in this order: an active call outranks any login result, and login results
        // outrank the service failure reason.
        if (hasActiveCall()) {
            tryAgainText.setText(R.string.emergencyFailure);
            showRetry = false;
            everBad = true;
        } else if (loginResult == LoginResult.SOFTWARE_INVALID
                || loginResult == LoginResult.SUBSCRIPTION_TIMEOUT) {
            tryAgainText.setText(R.string.softwareInvalid);
            showRetry = false;
            everBad = true;
        } else if (loginResult == LoginResult.AUTH_FAILURE) {
            tryAgainText.setText(R.string.authFailure);
            everBad = true;
            showRetry = true;
        } else if (loginResult == LoginResult.SERVER_BUSY) {
            tryAgainText.setText(R.string.serverBusy);
            everBad = true;
            showRetry = true;
        } else if (serviceReason == 13
                || serviceReason == 11
                || (serviceReason == 1
                && !service.hasDataConnection(true))) {
            // check to see if airplane mode is enabled
            if (Settings.System.getInt(getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                Debugger.i("VHA", "showNetworkOffline: offline");
                service.reportNetworkState(1, 0);
                setFailure(11);
                return;
            }
            tryAgainText.setText(R.string.offlineRadioOff);
            showRetry = false;
            everBad = true;
        } else if (serviceReason == 12) {
            tryAgainText.setText(String.format(
                getString(R.string.offlineVoicecall),
                getString(R.string.app_name)));
            showRetry = false;
            everBad = true;
        } else {
            everBad = false;
            showRetry = true;
        }

        Debugger.i("VHA", "showNetworkOffline: " + everBad + ", " + startFailTimer + ", " +
            pttButton);

        // show a fatal error message or let the error timer restart
        if (everBad || startFailTimer) {
            getTabContainer().setVisibility(View.VISIBLE);

            if (pttButton != null) {
                pttButton.setVisibility(View.GONE);
            }
            if (tryAgainText != null) {
                tryAgainText.setVisibility(View.VISIBLE);
            }

        	if (tryAgainButton != null) {
                // Stays disabled while a try-again lockout is running, even when retry is offered.
                tryAgainButton.setEnabled(showRetry && !inCallView);
                tryAgainButton.setVisibility(
                    showRetry ? View.VISIBLE : View.GONE);
                if (showRetry && PermissionAwareActivity.hasDeviceFeatureX) {
                    Debugger.i("VHA", "Focus try again button");
                    tryAgainButton.requestFocus();
                }
            }
            stopFailureTimer(true);
        } else {
            startFailureTimer(serviceReason);
        }
    }

    public boolean isTryAgainTextVisible() {
        // A missing text view counts as visible.
        return (tryAgainText == null) || (tryAgainText.getVisibility() == View.VISIBLE);
    }

    private void hideNetworkStatus() {
        if (tryAgainText != null) {
            tryAgainText.setVisibility(View.GONE);
        }
        if (tryAgainButton != null) {
            tryAgainButton.setVisibility(View.GONE);
        }
        if (bound && service != null) {
            // Reports state 0 with value -1 when the status is cleared; skipped while unbound.
            service.reportNetworkState(0/*how*/, -1/*val*/);
        }
        stopFailureTimer(false);
        Configuration c = getConfiguration3();
        if (pttButton != null){
            pttButton.setVisibility(View.VISIBLE);
        }
        if (c == null) {
            Debugger.w("VHA", "config is null!");
        }
        // When soft PTT is disabled, the tab container is hidden again after the PTT button was
        // made visible.
        if (c != null && c.disableSoftPtt.use) {
            Debugger.i("VHA", "soft ptt in use");
            LinearLayout lay = getTabContainer();
            if (lay != null) {
                lay.setVisibility(View.GONE);
            }
        }        
    }

    private void tryAgainClicked() {
        Debugger.i("VHA", "tryAgainClicked: " + inCallView);

        // Clicks during the 2000 ms lockout are ignored. The posted runnable ends the lockout,
        // removes dialog 0 and re-enables the button.
        if (!inCallView) {
            inCallView = true;
            DialogHelper.showProgressDialog(this,
                getString(R.string.connecting));

            clearSession();
            refreshCallStatus();
            // uiHandler is created with the activity, so the release runs on the thread that
            // created it.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Debugger.i("VHA", "Cancel tryAgain lock out, dialog=" +
                        DialogHelper.getProgressDialog());

                    removeDialog(0);
                    tryAgainButton.setEnabled(true);
                    inCallView = false;
                }
            }, 2000L);
        }
    }

    /** The retry timer instance. */
    private Timer reconnectTimer;
    private TimerTask refreshTimerTask;

    private void startFailureTimer(int state) {
        Debugger.i("VHA", "startFailureTimer: " + state + " <- " + retryState + ", " +
            reconnectTimer + ", " + refreshTimerTask);

        // Stored before the offline check so both the immediate setFailure and a pending task use
        // the latest state.
        retryState = state;

        // report the network state; fail at once if the service is already offline
        if (bound && service != null) {
            // State 11 is reported with how 1; every other state is reported with how 8.
            int how = (state != 11) ?
                8 : 1;

            service.reportNetworkState(how, 0/*val*/);

            // When the service already counts as offline, the failure is shown at once and no
            // timer is started.
            if (service.isOffline()) {
                setFailure(retryState);
                return;
            }
        }

        if (refreshTimerTask == null) {
            refreshTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, so the layout change is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setFailure(retryState);
                        }
                    });
                }
            };

            if (reconnectTimer == null) {
                reconnectTimer = new Timer();
            }
            // The task is scheduled only when none is pending, so calls within the 60 000 ms
            // window neither restart nor add a timer; they only change retryState, which the task
            // reads when it fires.
            reconnectTimer.schedule(refreshTimerTask,
                60000L);
        }
    }

    private void stopFailureTimer(boolean showFailure) {
        Debugger.i("VHA", "stopFailureTimer: " + showFailure + ": " +
            reconnectTimer + ", " + refreshTimerTask);

        // Runs even when no timer exists, so the layout follows showFailure on every call.
        setOfflineLayout(showFailure);

        if (reconnectTimer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped and startFailureTimer
            // builds a new one; clearing refreshTimerTask lets the next start schedule a fresh
            // task.
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        if (refreshTimerTask != null) {
            refreshTimerTask = null;
        }
    }

    private void setFailure(int state) {
        Debugger.i("VHA", "setFailure: " + state + ": " +
            reconnectTimer + ", " + refreshTimerTask + "," + tryAgainText + "," + tryAgainButton);

        setOfflineLayout(true);
        if (PermissionAwareActivity.hasDeviceFeatureX) {
            getTabContainer().setVisibility(View.VISIBLE);
        }

        if (pttButton != null) {
            pttButton.setVisibility(View.GONE);
        }
        if (tryAgainButton != null) {
            tryAgainButton.setEnabled(!inCallView);
            tryAgainButton.setVisibility(View.VISIBLE);
            if (PermissionAwareActivity.hasDeviceFeatureX) {
                Debugger.i("VHA", "Focus try again button");
                tryAgainButton.requestFocus();
            }
        }
        if (tryAgainText != null) {
            tryAgainText.setVisibility(View.VISIBLE);

            // An active call takes precedence. Otherwise state 11 selects the offline text, and
            // any other state selects the generic service failure text.
            int sindex =
                hasActiveCall() ?
                R.string.emergencyFailure :
                (state == 11) ?
                R.string.networkOffline :
                R.string.serviceFailure;
            tryAgainText.setText(sindex);
        }

        // Calls setOfflineLayout(true) a second time and cancels any pending retry timer.
        stopFailureTimer(true);
    }

    private void storeDefaultView() {
        Configuration c = getConfiguration3();
        int defaultView = 0;
        if (c != null) {
            defaultView = getConfiguration3().featureKeyInts[0];
        }

        // featureKeyInts[0] picks the default: 1 is groups, 2 map, 3 split view and 4 current
        // call. Any other value, or no configuration, gives contacts. Case 3 with split view
        // disabled as a default leaves currentScreen as it was.
        switch (defaultView) {
        case 1:
            currentScreen = MainTab.GROUPS;
            break;
        case 2:
            currentScreen = MainTab.MAP;
            break;
        case 3:
            if (!isSplitViewDefaultDisabled()) {
                currentScreen = MainTab.SPLIT_VIEW;
            }
            break;
        case 4:
            currentScreen = MainTab.CURRENT_CALL;
            break;
        default:
            currentScreen = MainTab.CONTACTS;
            break;
        }

        // fall back to the first view that can be displayed
        if (!isViewDisplayable(currentScreen)) {
            Debugger.i("VHA", "storeDefaultView: override: " + currentScreen);
            if (isViewDisplayable(MainTab.CONTACTS)) {
                currentScreen = MainTab.CONTACTS;
            } else if (isViewDisplayable(MainTab.GROUPS)) {
                currentScreen = MainTab.GROUPS;
            } else if (isViewDisplayable(MainTab.MAP)) {
                currentScreen = MainTab.MAP;
            } else if (isViewDisplayable(MainTab.SPLIT_VIEW)) {
                if (!isSplitViewDefaultDisabled()) {
                    currentScreen = MainTab.SPLIT_VIEW;
                }
            } else if (isViewDisplayable(MainTab.CURRENT_CALL)) {
                currentScreen = MainTab.CURRENT_CALL;
            } else {
                Debugger.i("VHA", "storeDefaultView: override as Contacts: " + currentScreen);
                currentScreen = MainTab.CONTACTS;
                if (getConfiguration3() != null) {
                    // When nothing is displayable, the contacts feature key is forced on in the
                    // Configuration object, so the forced default passes isViewDisplayable later.
                    getConfiguration3().featureKeys[currentScreen.getFeatureKeyIndex()] = true;
                }
            }
        }

        Debugger.i("VHA", "storeDefaultView: " + currentScreen + ", " + defaultView);
    }

    public boolean isViewDisplayable(MainTab tab) {
        // App switch ignores feature keys and depends only on includeAppSwitch.
        if (tab == MainTab.APP_SWITCH) {
            return includeAppSwitch;
        }

        boolean displayable = false;
        if (tab != null && getConfiguration3() != null) {
            displayable = getConfiguration3().featureKeys[tab.getFeatureKeyIndex()];
        }

        // Map and split view also need their runtime checks. A null tab or a null configuration
        // always yields false.
        if (displayable) {
            if (tab == MainTab.MAP || tab == MainTab.MAP_FULLSCREEN) {
                displayable = isMapViewEnabled();
            } else if (tab == MainTab.SPLIT_VIEW) {
                displayable = isSplitViewEnabled();
            }
        }

        Debugger.i("VHA", "isViewDisplayable: " + tab + ": " + displayable);
        return displayable;
    }

    public void registerCoreServiceListener() {
        if (bound &&
                service != null) {
            // Registered only while bound; calls made while unbound do nothing.
            service.getTimerManager().register(coreServiceListener);
        }
    }

    public void emergencyRecordStarted() {
        // Each emergency step removes the other two dialogs, so only one of 24, 58 and 59 is shown
        // at a time.
        Debugger.w("VHA", "emergencyRecordStarted");
        removeDialog(24);
        removeDialog(59);
        showDialog(58);
    }

    public void emergencyRecordComplete() {
        Debugger.w("VHA", "emergencyRecordComplete");

        removeDialog(58);
        removeDialog(59);

        showDialog(24);
    }

    public void emergencyBurstStarted() {
        Debugger.w("VHA", "emergencyBurstStarted");

        removeDialog(24);
        removeDialog(58);
        showDialog(59);
    }

    /**
     * Remove dialogs for starting and sending recording status.
     */
    public void emergencyBurstComplete() {
        Debugger.w("VHA", "emergencyBurstComplete");

        removeDialog(24);
        removeDialog(58);
        removeDialog(59);
    }

    public void showBluetoothHeadsetState(boolean connected) {
        // The three strings are joined with single spaces.
        String errorMsg = getString(R.string.bluetooth_headset) + " " +
                getString(
                connected ?
                R.string.bluetooth_headset_connected :
                R.string.bluetooth_headset_disconnected) + " " +
                getString(
                connected ?
                R.string.bluetooth_headset_to_audio :
                R.string.bluetooth_headset_from_audio);

        showToast(this, errorMsg);
    }

    public boolean isAudioRouted() {
        return (service != null) ? service.isAudioRouted() : false;
    }

    private static boolean emergencyCallActive;
    private static boolean sLocationEnabled;

    private final class LocationDialogIdProvider implements LocationErrorHandler.DialogIdProvider {

        @Override
        public int getDialogId() {
            // LocationErrorHandler always receives the fixed dialog id 45.
            return 45;
        }

    }

    public void verifyConfigGroups() {
        // check valid emergency call
        if (getGroupAt(1) != null && getConfiguration3() != null) {
            // sLocationEnabled marks that the check has run. It is static, so the check runs once
            // across activity instances until resetConfigGroupCheck clears it. It is set only when
            // group 1 and the configuration exist, so earlier calls retry.
            if (!sLocationEnabled) {
                String ipUri = getEmergencyGroupName();
                int id = getEmergencyGroupId();

                if (ListViewHelper.hasUsableAddress(id, ipUri)) {
                    // A failed forwardStatus on a usable emergency address sets
                    // emergencyCallActive, which displayConfigGroupsDialog turns into dialog 21.
                    if (!forwardStatus(id, ipUri)) {
                        Debugger.w("VHA", "verifyConfigGroups: Fail FK_TOOLBAR_EMERGENCY_CALL <" + ipUri + ">");
                        emergencyCallActive = true;
                    }
                }
            }
            sLocationEnabled = true;
        }
    }

    public void resetConfigGroupCheck() {
        emergencyCallActive = false;
        sLocationEnabled = false;
    }

    public void refreshConfigGroups(boolean show) {
        // reset the config group check
        resetConfigGroupCheck();

        // verify the config groups again
        verifyConfigGroups();

        if (show) {
            displayConfigGroupsDialog();
        }
    }

    private void displayConfigGroupsDialog() {
        Debugger.i("VHA", "displayConfigGroupsDialog: " + sLocationEnabled +
            ": " + emergencyCallActive);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // only act once the config groups have been checked
                if (sLocationEnabled) {
                    if (emergencyCallActive) {
                        showDialog(21);
                        // Cleared after showing, so a later call without a fresh check does not
                        // show the dialog again.
                        emergencyCallActive = false;
                    } else {
                        try {
                            // dismissDialog throws IllegalArgumentException when dialog 21 was
                            // never shown; that case is ignored.
                            dismissDialog(21);
                        } catch (IllegalArgumentException e) {
                            // does not exist
                        }
                    }
                }
            }
        });
    }

    public void setRestoreDefault(boolean rz) {
        restoreDefault = rz;
    }

    public void setConfig(Configuration c) {
        Debugger.i("VHA", "setConfig: " + c + ": " + tabHost);

        if (c != null) {
            // Applied on the calling thread before the UI refresh, which is posted to the UI
            // thread. A null configuration changes nothing.
            DisplayNames.setDisplayNameMode(c.displayName.use);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDefaultView();
                    updateUi();
                }
            });
        }
    }

    private void applyCallBackground(boolean active) {
        setContentBackground(active ? ThemeColors.getActiveCallBackground(this) : ThemeColors.getIdleCallBackground(this));
    }

    private void setTabDisplayContext(MainTab tab, boolean active, boolean enabled) {
        TabWidget tabWidget;
        if (tabHost != null) {
            tabWidget = tabHost.getTabWidget();
        } else {
            tabWidget = null;
        }

        // the call tab is shown only while active when it is not displayable itself
        boolean hiddenCallTab = tab == MainTab.CURRENT_CALL && !isViewDisplayable(tab);

        Debugger.i("VHA", "setTabDisplayContext: " + tab + ": " + active + ": " + enabled + ": " + hiddenCallTab);

        // Returns before the background is changed when there is no tab widget.
        if (tabWidget == null) {
            return;
        }

        // During a call, the active background is used only when the session state is 2.
        if (inCall) {
            CallSession session = getCallSession();
            applyCallBackground(session != null && session.getState() == 2);
        } else {
            setContentBackground(ThemeColors.getDefaultBackground(this));
        }

        // A call tab that is not displayable is still shown while active, with the call title.
        // When inactive, the next branch hides it.
        if (isViewDisplayable(tab) || (hiddenCallTab && active)) {
            int index = tab.getTabIndex();
            View childAt;
            // A negative index or a missing child means the tab has no view, and nothing is
            // changed.
            if (index >= 0) {
                childAt = tabWidget.getChildAt(index);
            } else {
                childAt = null;
            }
            if (childAt == null) {
                return;
            }

            Debugger.i("VHA", "setTabDisplayContext: 1: " + (tab != null ? tab.getDebugName() : null));

            ImageView icon = (ImageView) childAt.findViewById(android.R.id.icon);
            if (icon != null) {
                icon.setImageDrawable(getResources().getDrawable(active ? tab.getActiveIconRes() : tab.getIconRes()));
            }
            tabBar.setTabIcon(index, active ? tab.getActiveTabBarIconRes() : tab.getTabBarIconRes());
            childAt.setEnabled(enabled);
            childAt.setFocusable(enabled);
            childAt.setVisibility(View.VISIBLE);
            tabBar.setTabEnabled(index, enabled);
            tabBar.setTabVisibility(index, View.VISIBLE);
            tabBar.setTabContentDescription(index, tab.getTitle());

            if (tab == MainTab.CURRENT_CALL) {
                TextView title = (TextView) childAt.findViewById(android.R.id.title);
                tabBar.setTabTitle(index, active ? getCallTitle() : MainTab.CURRENT_CALL.getTitle());
            }
        } else if (hiddenCallTab && !active) {
            // tab is always CURRENT_CALL here, so index equals MainTab.CURRENT_CALL.getTabIndex().
            int index = tab.getTabIndex();
            View childAt = tabWidget.getChildAt(MainTab.CURRENT_CALL.getTabIndex());
            if (childAt == null) {
                return;
            }

            Debugger.i("VHA", "setTabDisplayContext: 2: " + (tab != null ? tab.getDebugName() : null));

            ImageView icon = (ImageView) childAt.findViewById(android.R.id.icon);
            if (icon != null) {
                icon.setImageDrawable(getResources().getDrawable(tab.getIconRes()));
            }
            tabBar.setTabIcon(MainTab.CURRENT_CALL.getTabIndex(), tab.getIconRes());
            childAt.setEnabled(false);
            childAt.setFocusable(false);
            childAt.setVisibility(View.GONE);
            tabBar.setTabEnabled(index, false);
            tabBar.setTabVisibility(index, View.GONE);
            TextView title = (TextView) childAt.findViewById(android.R.id.title);
            tabBar.setTabTitle(MainTab.CURRENT_CALL.getTabIndex(), MainTab.CURRENT_CALL.getTitle());
        }
    }

    private boolean isEmergencyCallAvailable() {
        // Needs both a ready service and a usable emergency group address; without a service the
        // result is false.
        boolean ready = (service != null) ? service.isReady() : false;
        boolean usable = ListViewHelper.hasUsableAddress(getEmergencyGroupId(), getEmergencyGroupName());
        return ready && usable;
    }

    @Override
    public void setSortOrder(int order) {
        Debugger.i("VHA", "setSortOrder: " + order);
        super.setSortOrder(order);
        // Notified so the list redraws in the new order.
        EntryListAdapter adapter = callState.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void populateMenu(Menu menu) {
        // Skipped entirely on the device DeviceChecks flags.
        if (DeviceChecks.isGalmerioE4710()) {
            return;
        }
        Debugger.i("VHA", "onPrepareOptionsMenuClearWidget");

        getMenuInflater().inflate(R.menu.menu_main, menu);

        searchView = (SearchView) menu.findItem(
            R.id.menu_search).getActionView();

        // The search item is removed when it has an action view; addSearchMenuItem adds its own
        // search entry.
        if (searchView != null) {
            menu.removeItem(R.id.menu_search);
        }
    }

    private void addSearchMenuItem(Menu menu) {
        // Skipped when the activity is not running, and on the device DeviceChecks flags.
        final boolean cA = isActivityRunning();

        if (DeviceChecks.isGalmerioE4710() || !cA) {
            Debugger.w("VHA", "Skip onPrepareOptionsMenuSearchWidget: " + cA);
            return;
        }

        Debugger.i("VHA", "onPrepareOptionsMenuSearchWidget");
        getMenuInflater().inflate(R.menu.menu_main, menu);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        if (searchView != null) {

            SearchManager sm = (SearchManager) getSystemService(
                Context.SEARCH_SERVICE);

            searchView.setSearchableInfo(sm.getSearchableInfo(
                getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_CLASS_TEXT);

            String query = null;

            if (callState != null && service != null) {
                // A saved filter from tabState is restored to both the list and the search field.
                // The field starts expanded only when a query exists.
                query = tabState.searchFilter;

                callState.setContactsSearchFilter(query,
                    selectedContacts != null ? selectedContacts.length : 0/*cs*/,
                    contactFilterText,
                    contactFilterEnabled);

                searchView.setQuery(query != null ? query : "", false/*sub*/);
            }

            SearchListener listener = new SearchListener();

            searchView.setOnQueryTextListener(listener);
            searchView.setOnQueryTextFocusChangeListener(listener);
            searchView.setIconified(query == null);

            TextView searchText = (TextView) searchView.findViewById(
                R.id.search_src_text);

            String encoding = getConfiguration3() != null ? getConfiguration3().
                    encoding : null;

            Debugger.i("VHA", "onPrepareOptionsMenuSearchWidget: " + encoding +
                ", " + searchText);

            // UTF-8 configurations allow user-name characters up to 72 as counted by
            // Utf8LengthFilter. Other encodings take numeric input of at most 16 characters.
            // setFilters replaces any filters already on the view.
            if ("utf8".equalsIgnoreCase(encoding)) {
                searchText.setFilters(new InputFilter[] {
                    new Utf8LengthFilter(72),
                    InputFilters.USER_NAME_FILTER});
            } else {
                searchText.setKeyListener(
                    InputFilters.NUMERIC_KEY_LISTENER);
                searchText.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(16)});
            }
        }
    }

    private void addDeleteMenuItem(Menu menu) {
        Debugger.i( "VHA",
            "onPrepareOptionsMenuDeleteCallWidget" );

        // The delete item is added only when the call history has at least one entry.
        if ( (getCallHistoryManager() != null) &&
            ( getCallHistoryManager().getCount() > 0L ) ) {

            MenuItem deleteItem = menu.add( android.view.Menu.NONE,
                23, 0,
                "Delete" );
            deleteItem.setIcon( R.drawable.delete );
            deleteItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS );
        }
    }
}
