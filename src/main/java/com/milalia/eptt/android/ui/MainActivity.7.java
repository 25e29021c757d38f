package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.map.ClusterItem;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.resources.R;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.HistoryStore;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.android.ui.compose.EmptyFragmentListener;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupFragmentHandler;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.MessageFragmentHandler;
import com.milalia.eptt.android.ui.compose.RecipientFragmentHandler;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SelectorFragmentHandler;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.DisplayUtils;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.util.Observable;
import java.util.Observer;

/**
 * The main screen. It implements many listener interfaces and hands most events to menuHandler and
 * actionHandler, which start as drawerListener and an empty fragment listener.
 */
public class MainActivity extends PermissionAwareActivity implements SwipeRefreshLayout.b,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        TabHost.OnTabChangeListener, NavDrawerController.NavigationListener,
        GroupPresenceFragment.Listener, RecordingFragment.RecordingListener,
        SendMessageFragment.Listener, SplashFragment.SplashListener,
        ViewMessageFragment.Listener, Observer {

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static FragmentHelper fragmentHelper;

    private static GroupList.Entry selectedGroup2;

    protected Menu optionsMenu;

    private boolean callActive;

    private boolean destroyed;

    private boolean mapTabAvailable;

    private MapViewWrapper mapController;

    private TextView talkerView;

    private AnimationDrawable animation;

    private MapViewHolder callUi;

    private android.support.v4.app.i currentFragment;

    private ListController callState;

    private ContactList.Entry selectedContact;

    private MainTab currentTab;

    private Button emergencyButton;

    private Dialog activeDialog;

    private boolean emergencyActive;

    private LocationErrorHandler messageHandler;

    private boolean emergencyCallActive;

    private boolean groupCallActive;

    private NavDrawerController actionBarHelper;

    private Message pendingMessage;

    private boolean fragmentsReady;

    private boolean emergencyTimerStarted;

    private boolean hasTabs;

    private String activationCode2;

    private int emergencyType;

    private boolean emailSupportPending;

    private boolean emailSupportSuccess;

    private TimedCallHistEntry playbackEntry;

    private boolean configurationReady = false;

    private int lastTabIndex = Integer.MAX_VALUE;

    private ScreenState screenState = ScreenState.UNKNOWN;

    private TabHost tabHost = null;

    private PTTButton pttButton = null;

    private Button tryAgainButton = null;

    private int callEndReason = -1;
    private boolean inCall = false;

    private boolean ignoreTabChange = false;

    private PendingMessageState tabState = new PendingMessageState(true);

    private ProvisionPresenter drawerListener = new ProvisionPresenter(this);
    private AuthWebViewPresenter authController = new AuthWebViewPresenter(this);

    private RecentCallsController groupStateHandler = new RecentCallsController(this);

    private InCallController callHandler = new InCallController(this);

    private AuthView menuHandler = drawerListener;

    private FragmentListener defaultListener =
            new EmptyFragmentListener();

    private SelectorFragmentHandler keyObserver =
            new SelectorFragmentHandler(this);

    private MessageFragmentHandler audioObserver =
            new MessageFragmentHandler(this);

    private GroupFragmentHandler listenerE =
            new GroupFragmentHandler(this);

    private RecipientFragmentHandler editView =
            new RecipientFragmentHandler(this);

    private FragmentListener actionHandler = defaultListener;

    private Participant ownParticipant = null;
    private LocationInfo locationInfo = null;

    private GroupList.Entry activeGroup = null;

    // fires once the emergency button has been held long enough
    private final ExpirableTask coreServiceListener = new ExpirableTask() {
        // expired() may run on the timer manager's thread, so the hold handling is posted to the
        // UI thread, where the views it touches live.
        @Override
        public void expired() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onEmergencyHoldExpired();
                }
            });
        }
    };

    private Configuration.SoundProfile emergencySoundProfile = null;

    private int highlightColor = Color.RED;

    private final class DefaultValueProvider implements LocationErrorHandler.IntValueProvider {
        @Override
        public int getValue() {
            return 45;
        }
    }

    private enum ScreenState {
        UNKNOWN,
        SPLASH,
        UNREGISTERED,
        PROVISION,
        USER_AUTHENTICATION,
        CONTACT_LIST
    }

    public void hideToolbar() {
        RelativeLayout toolbar = (RelativeLayout) findViewById(
                R.id.apptoolbar);

        Debugger.i("VHA", "hideToolbar: " + tabState.tab + ": " + toolbar);

        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void handleDefaultToolbarItems(RelativeLayout toolbar) {
        boolean registered = service.isRegistered();

        activationCode2 = getEmergencyGroupName();

        emergencyType = getEmergencyGroupId();

        // The emergency button is taken to be the toolbar's first child.
        emergencyButton = (Button) toolbar.getChildAt(0);

        boolean emergencyAvailable = TextResources.isEmergencyAvailable(emergencyType,
                activationCode2) &&
                !DeviceChecks.hasEmergencyKey();

        // The touch listener is attached only when registered and emergency is available, and both
        // the button and the whole toolbar are shown under that same condition.
        if (registered && emergencyAvailable) {
            emergencyButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            Debugger.i("VHA",
                                    "emergencyButton onTouch DOWN");

                            // Pressing schedules the hold timer only when forwardStatus allows it;
                            // otherwise the emergency dialog is shown at once. Releasing, or
                            // losing focus, cancels the timer, so only an uninterrupted hold
                            // reaches expired().
                            if (forwardStatus(emergencyType, activationCode2)) {
                                service.getTimerManager().schedule(coreServiceListener,
                                        getEmergencyHoldStart());
                            } else {
                                DialogHelper.showEmergencyDialog(
                                        MainActivity.this);
                            }
                            break;

                        case MotionEvent.ACTION_UP:

                            Debugger.i("VHA",
                                    "emergencyButton onTouch UP");

                            cancelEmergencyTimer();
                            break;

                        default:

                            break;
                    }

                    // Returning false leaves the event unconsumed, so the button still gets its
                    // normal press handling.
                    return false;
                }
            });
        }

        emergencyButton.setVisibility(
                registered && emergencyAvailable ? View.VISIBLE
                        : View.GONE);

        Debugger.i("VHA",
                "handleDefaultToolbarItems: " + toolbar + ", " + registered
                        + ", " + emergencyAvailable);

        toolbar.setVisibility(
                !registered || !emergencyAvailable ? View.GONE
                        : View.VISIBLE);

        emergencyButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                Debugger.i("VHA",
                        "emergencyButton focusChange=" + hasFocus);

                if (!hasFocus) {
                    cancelEmergencyTimer();
                }

            }

        });
    }

    public void onMessage(Message msg) {
        Debugger.i("VHA", "message: " + msg);

        // The message is stored before any view changes, so a view switched to below can pick it
        // up.
        pendingMessage = msg;

        // In split screen, the right pane switches to messages unless it is already pending there;
        // in that case the detail fragment is refreshed in place.
        if (isSplitScreen()) {
            if (tabState.pendingTab != MainTab.messagesTab) {
                onTabChangedRightView(MainTab.messagesTab);
            } else if (fragmentHelper.detailFragment != null) {
                fragmentHelper.detailFragment.refresh(msg);
            }
        }

        menuHandler.onMessage(msg);

        if (isSplitScreen()) {
            actionHandler.onMessageReceived(msg);
        }
    }

    public void playRecording(TimedCallHistEntry entry) {
        Debugger.i("VHA", "playback: " + entry);

        if (!canPlayRecording(entry)) {
            return;
        }

        // Playback goes on only when recorded talk bursts exist. The recipient is cleared before
        // the pending state goes to the service.
        playbackEntry = entry;

        PendingMessageState holder = getViewStateHolder();
        holder.recipient = null;
        service.setPendingState(holder);

        if (!isSplitScreen()) {

            // In single-pane mode, the host is registered before the recording activity starts,
            // and the view state is set so that going back lands on recents.
            RecordingActivity.setSharedRecordingHost(this);

            Intent intent = new Intent(this, RecordingActivity.class);
            addCallExtra(intent, entry);

            overrideViewState(MainTab.recentsTab, MainTab.recentsTab);

            startActivity(intent);
        } else {
            onTabChangedRightView(MainTab.recentsTab);

            fragmentHelper.stackFragment.play(entry);
        }
    }

    private void addCallExtra(Intent intent, TimedCallHistEntry entry) {
        if (intent != null && entry != null) {
            // Type 0 is sent under the ad hoc call key and any other type under the group call
            // key; a null intent or entry adds nothing.
            intent.putExtra(entry.getType() == 0 ? "com.milalia.eptt.android.ADHOC_CALL"
                    : "com.milalia.eptt.android.GROUP_CALL", entry.id);
        }
    }

    /**
     * Returns true if recorded talk bursts are available for the entry.
     */
    public boolean canPlayRecording(TimedCallHistEntry entry) {
        // Returns false when there is no service, no player, or no recorded bursts for the entry.
        RecordedCallPlayer player = (service != null) ? service.getRecordedCallPlayer() : null;

        return entry != null && player != null
                && player.getRecordedTalkBursts(entry) != null;
    }

    public void showFailure(String msg) {
        // Any dialog with id 9 is removed before the failure text is shown and passed to both
        // handlers.
        removeDialog(9);

        DialogHelper.showInfo(
                this, getString(R.string.msg_fail) + ".\n\n" + msg);

        menuHandler.onStatusText(msg);

        actionHandler.onStatusText(msg);
    }

    public void notifyGroupPresence() {
        overrideViewState(MainTab.groupsTab, MainTab.groupsTab);

        if (isSplitScreen()) {
            Debugger.i("VHA", "notifyGroupPresence: " + currentFragment);

            onTabChangedRightView(MainTab.membersTab);

            actionHandler.showGroupPresence(currentFragment, getTabView(2));

        } else {
            Debugger.i("VHA", "notifyGroupPresence: " + GroupPresenceActivity.active);

            // The static active flag is set before startActivity, so a second presence notice
            // arriving before the activity starts does not launch another copy.
            if (GroupPresenceActivity.active == false) {

                Intent intent = new Intent(this, GroupPresenceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                GroupPresenceActivity.active = true;

                startActivity(intent);
            }
        }
    }

    @Override
    public String toString() {
        return "ViewHandlerActivity [" + "]" + super.toString();
    }

    public void quit(boolean cleanup) {
        Debugger.i("VHA", "quit: " + cleanup);
        // While a support email is being sent, shutdown is deferred. The requested cleanup value
        // is kept in emailSupportSuccess, and the flags are cleared again in shutdown.
        if (!service.isEmailingSupport()) {
            shutdown(cleanup);
        } else {
            emailSupportPending = true;
            emailSupportSuccess = cleanup;

            DialogHelper.showInfo(
                    this, getString(R.string.emailing_support));
        }
    }

    private void shutdown(boolean cleanup) {
        emailSupportPending = false;
        emailSupportSuccess = false;

        // The emergency timer and audio are stopped before the services, and the tab state is
        // reset and pushed to the service after them. The activity finishes only when cleanup is
        // true.
        releaseWakeLock();

        cancelNotifications(true);

        cancelEmergencyTimer();

        AudioControl audio = getAudioControl();
        if (audio != null) {
            audio.stop();
            audio.reset();
        }

        callActive = false;

        stopServices(cleanup);

        if (callState != null) {
            callState.resetListData();
        }

        if (tabState != null) {
            tabState.reset();
        }

        if (service != null) {
            service.setPendingState(tabState);
        }

        removeCoreListeners();

        // With cleanup false the activity stays open after the services stop.
        if (cleanup) {
            finish();
        }
    }

    /**
     * Tears down the views, call history, contacts, maps and session, then quits and finishes the
     * activity.
     */
    public void endCallAndQuit() {
        menuHandler = drawerListener;

        hideRightView();

        detachRightFragments();

        detachLeftViewFrags();

        lastTabIndex = Integer.MAX_VALUE;

        HistoryStore store = getCallHistoryManager();
        if (store != null) {
            store.clear();
        }

        if (getContactManager() != null) {
            getContactManager().reset();
        }

        resetMaps();

        resetSession(true);

        resetUi();

        quit(true);
    }

    /**
     * Like endCallAndQuit, but it also clears the selections, keeps the session and leaves the
     * activity open.
     */
    public void endCallAndStay() {
        clearContactsSelection();
        clearGroupsSelection();
        menuHandler = drawerListener;

        hideRightView();

        detachRightFragments();

        detachLeftViewFrags();

        lastTabIndex = Integer.MAX_VALUE;

        HistoryStore store = getCallHistoryManager();
        if (store != null) {
            store.clear();
        }

        if (getContactManager() != null) {
            getContactManager().reset();
        }

        resetMaps();

        resetUi();

        quit(false);
    }

    @Override
    public void finish() {
        Debugger.i("VHA", "finish");

        // While the navigation drawer is open, finish only closes the drawer and the activity
        // stays; a later call with the drawer closed runs cleanup and really finishes.
        if (actionBarHelper != null && actionBarHelper.isDrawerOpen()) {
            if (actionBarHelper != null && actionBarHelper.isDrawerOpen()) {
                actionBarHelper.closeDrawer();
            }
        } else {
            cleanup();

            super.finish();
        }
    }

    @Override
    public void onStop() {

        Debugger.i("VHA", "onStop");

        cleanupListeners(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Debugger.i("VHA", "onDestroy: " + this);

        removeMapFragment();

        cleanup();

        super.onDestroy();

        // destroyed is set only after super.onDestroy has returned.
        destroyed = true;
    }

    private void cleanup() {
        Debugger.i("VHA", "cleanup: " + inCall + ", " + hasTabs);

        // The service is disconnected only when a call was set up with tabs.
        if (inCall && hasTabs) {
            disconnectService();
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        activeDialog = null;

        callActive = false;

        disableEndlessAlert();

        storeContactListFilter();

        // The tab state is handed to the service before listeners are removed and the service is
        // dropped, so it can be restored on the next bind.
        if (service != null) {
            service.setPendingState(tabState);
        }

        cleanupListeners(true);

        // The bound flag keeps unbindService to one call, since cleanup runs from both finish and
        // onDestroy. Audio is released before the unbind, and service is nulled only afterwards.
        if (bound) {
            Debugger.i("VHA", "Unbind from core service");

            if (getAudioControl() != null) {
                getAudioControl().release();
            }

            enterBackground();

            unbindService(serviceConnection);

            bound = false;
        }

        service = null;

        quitRightView();
    }

    private void cleanupListeners(boolean all) {
        Debugger.i("VHA",
                "cleanupListeners: " + currentTab + ", " + bound + ", "
                        + isFinishing() + ", " + all + ", " + this);

        // After a full cleanup, callState stays null until it is assigned again.
        if (all) {
            unregisterListeners();

            pauseObservers();

            callState = null;
        }

    }

    @Override
    public void update(Observable observable, Object arg) {
        ClusterItem item = (ClusterItem) arg;

        int index = item.getRank();

        Debugger.i("VHA", "update: " + item + ", " + index);

        // The item's rank picks the action: 0 opens the contact dialog, 1 hides the item's overlay
        // and redraws the markers, and the MapViewWrapper indexes send a message, navigate, or
        // start an alert call.
        if (index == 0) {
            ContactList.Entry c = findContact(item.getId(), item.getTitle());
            if (c != null) {
                DialogHelper.showContactDialog(this, c);
            }
        } else if (index == MapViewWrapper.contactSendIndex) {
            clearComposeState();
            composeAdhocMessage(0,
                    new MessageReceiver[]{new MessageReceiver(item.getId(),
                            item.getTitle())});
        } else if (index == 1) {

            if (mapController != null) {
                mapController.hideOverlay(item);
                mapController.populateMarkers();
            }
        } else if (index == MapViewWrapper.contactLastIndex) {

            NamedLocationInfo info = getMapController()
                    .findLocation(item.getId(), item.getTitle());

            if (info != null && GoogleLocationProvider.isValid(info)) {
                // Stored coordinates are millionths of a degree; for example, 48858400 becomes
                // 48.8584.
                double latitude = info.latitude / 1E6;
                double longitude = info.longitude / 1E6;

                Debugger.s("VHA",
                        "Navigate to " + item.getTitle() + " at " + latitude
                                + ", " + longitude);

                // Opens a directions view with the point as the destination, given as "lat,lng".
                Intent loc = new Intent(
                        android.content.Intent.ACTION_VIEW, Uri.parse(
                        "https://www.google.com/maps/dir/?api=1&destination="
                                + latitude + "," + longitude));

                startActivity(loc);
            }
        } else if (index == MapViewWrapper.contactGroupIndex) {

            startAlertCallByUser(item.getId(), item.getTitle());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        menuHandler.onItemClick(parent, view, position, id);
    }

    public void startCall(SortableEntry call) {

        Debugger.i(
                "VHA", "startCall: " + call.getName() + ", " + call.getType()
                        + ", " + tabState.tab
                        + ", " + pendingRequestCode);

        // The microphone permission is requested only when no other permission request is pending
        // (pendingRequestCode is -1).
        if (pendingRequestCode == -1) {
            requestPermission("android.permission.RECORD_AUDIO", 0);
        }

        removeDialog(2);

        inCall = true;

        // A call always opens on the recents tab, unless the map tab was showing.
        if (tabState.tab != MainTab.mapTab) {
            tabState.tab = MainTab.recentsTab;
        }

        callEndReason = -1;
        locationInfo = null;

        // For a group call the selected group is kept and tab changes are ignored; otherwise
        // activeGroup is cleared.
        ignoreTabChange = call.isGroupCall();

        if (!ignoreTabChange) {
            activeGroup = null;
        }

        if (pttButton != null) {
            pttButton.setInCall(true);
        }

        // The contact list layout must exist before the call tabs are built on top of it.
        if (screenState != ScreenState.CONTACT_LIST) {
            Debugger.w("VHA", "have not exploded contact list yet. do it now");
            determineView(true);
        }

        hideKeyboard();

        closeContextMenu();

        closeOptionsMenu();

        DialogHelper.showProgress(this,
                false);

        updateListenOnlyButton();

        hideAllTabs();

        // The layout mode is set before addRecentsTab and before the tab visibilities change.
        MainTab.setLayoutMode(1);

        addRecentsTab();

        TabWidget tabWidget = (tabHost != null) ? tabHost
                .getTabWidget() : null;

        if (tabWidget != null) {
            setTabVisibility(MainTab.recentsTab, true, true);

            setTabVisibility(MainTab.contactsTab, true, false);

            setTabVisibility(MainTab.groupsTab, true, false);

            setTabVisibility(MainTab.messagesTab, true, false);

            if (!isSplitScreen()) {
                setTabVisibility(MainTab.mapTab, true, true);
            }

            setTabVisibility(MainTab.switchAppTab, true, true);

            closeOptionsMenu();

            // onTabChanged runs for the chosen tab before both the widget and the host are moved
            // to its ordinal, so the content is ready when the tab shows.
            onTabChanged(tabState.tab.getLabel());

            tabWidget.setCurrentTab(tabState.tab.getOrdinal());
            tabHost.setCurrentTab(tabState.tab.getOrdinal());

            if (isTabsHidden()) {

                tabWidget.setVisibility(View.GONE);
            }

            Debugger.i("VHA",
                    "done setting up tabs for call");
        } else {
            Debugger.e("VHA", "tabWidget is null: " + tabHost);
        }

        selectNavigationItem(MainTab.recentsTab.getOrdinal());

        Configuration configuration = getConfiguration3();

        if (configuration != null) {
            // Emergency mode is entered only for an emergency call not already handled. The caller
            // gets the initiator sound profile and the callee the receiver profile.
            setEmergencyCallMode(call.isEmergency() && !tabState.emergencyHandled,
                    call.isOriginator() ? configuration.emergencyInitiatorSoundProfile
                            : configuration.emergencyReceiverSoundProfile);
        }

        // For an emergency call, the wake lock follows the chosen profile's wakeLock.use flag.
        // Otherwise it is taken when no headset is connected or the wake lock setting is on.
        boolean acquire =
                call.isEmergency() ? emergencySoundProfile != null
                        && emergencySoundProfile.wakeLock.use : (getAudioControl() != null && !getAudioControl()
                        .isHeadsetConnected()) || isWakeLockEnabled();

        if (acquire) {
            acquireWakeLock(true);
        }

        // With no audio control, Integer.MIN_VALUE is passed to setVolumeControlStream unchanged.
        int stream = Integer.MIN_VALUE;

        if (getAudioControl() != null) {
            stream = getAudioControl().getStreamType();
        }

        Debugger.i(
                "VHA", "startCall(): Set volume control stream to "
                        + stream);

        setVolumeControlStream(stream);

        callHandler.startCall(call);

        if (callUi != null) {
            callUi.startCall(call);
        }

        if (talkerView != null) {
            talkerView.setVisibility(View.VISIBLE);
        }

        if (hasMapTab()) {
            if (!callState.isOverrideCall()) {
                Participant mapNames[] = null;

                Participant participants[] = call.getParticipants();

                if (configuration != null && participants != null && participants.length > 0) {
                    int userId = configuration.userId;
                    String user = configuration.username;

                    // The first pass counts the participants other than this user; the second
                    // fills an array of exactly that size and keeps this user in ownParticipant.
                    // Example: four participants including this user give an array of three. With
                    // no others the array stays null.
                    int groupSize = 0;
                    if (participants != null) {
                        for (int i = 0; i < participants.length; i++) {
                            if (!DisplayUtils.isSameCallParticipant(participants[i],
                                    userId, user)) {
                                ++groupSize;
                            }
                        }
                    }

                    if (groupSize > 0) {
                        mapNames = new Participant[groupSize];
                    }

                    int j = 0;

                    for (int i = 0; i < participants.length; i++) {
                        if (!DisplayUtils.isSameCallParticipant(participants[i],
                                userId, user) && j < groupSize) {
                            mapNames[j++] = participants[i];
                        } else if (DisplayUtils.isSameCallParticipant(
                                participants[i], userId, user)) {
                            ownParticipant = participants[i];
                        }
                    }
                } else {
                    Debugger
                            .w("VHA", "ignoring mapNames  null: " + configuration + ", "
                                    + participants);
                }

                setMapParticipantNames(mapNames);
            } else {
                Debugger.i("VHA", "ignoring mapNames since its an override call");
            }

            if (mapController != null) {
                mapController.setGroup((GroupList.Entry) null);
                mapController.setClusteringAllowed(false);
            }

            // fragmentsReady is set only on the map path, just before location data is fetched.
            fragmentsReady = true;

            fetchLocationData(true);
        }

        updateTalkerView(call);

        Debugger.i(
                "VHA", "startCall: emergency: " + emergencyActive + ", "
                        + hasActiveCall() + ", " +
                        isEmergencyCallActive());

        if (emergencyActive && hasActiveCall() && isEmergencyCallActive()
                || isGroupCallActive()) {

            // The dialog is removed before it is shown, so it is built anew rather than reused
            // from an earlier call.
            removeDialog(23);
            showDialog(23);
        }

        // Starting a live call clears any recording playback entry.
        setPlaybackEntry((TimedCallHistEntry) null);
    }

    /**
     * Restores the call screen from callState, which, like the configuration, is used here without
     * a null check, so both must be present.
     */
    private void resumeCall() {
        Debugger.i("VHA",
                "resumeCall: " + tabState.tab);

        inCall = true;

        if (tabState.tab != MainTab.mapTab) {
            tabState.tab = MainTab.recentsTab;
        }

        callEndReason = -1;
        locationInfo = null;

        // Here a mobile-originated call, not a group call, decides whether tab changes are ignored
        // and the active group kept.
        ignoreTabChange = callState.isMobileOriginated();

        if (!ignoreTabChange) {
            activeGroup = null;
        }

        if (screenState != ScreenState.CONTACT_LIST) {
            Debugger
                    .w("VHA", "resumeCall: have not exploded contact list yet. do it now");
            determineView(true);
        }

        hideAllTabs();

        MainTab.setLayoutMode(1);

        addRecentsTab();

        TabWidget tabWidget = (tabHost != null) ? tabHost
                .getTabWidget() : null;

        if (tabWidget != null) {
            setTabVisibility(MainTab.recentsTab, true, true);

            setTabVisibility(MainTab.contactsTab, true, false);

            if (!isSplitScreen()) {
                setTabVisibility(MainTab.contactsTab, true, false);
            }

            setTabVisibility(MainTab.groupsTab, true, false);

            setTabVisibility(MainTab.messagesTab, true, false);

            if (!isSplitScreen()) {
                setTabVisibility(MainTab.mapTab, true, true);
            }

            setTabVisibility(MainTab.switchAppTab, true, true);

            closeContextMenu();

            closeOptionsMenu();

            onTabChanged(tabState.tab.getLabel());

            tabWidget.setCurrentTab(tabState.tab.getOrdinal());
            tabHost.setCurrentTab(tabState.tab.getOrdinal());

            if (isTabsHidden()) {

                tabWidget.setVisibility(View.GONE);
            }

            Debugger.i(
                    "VHA", "resumeCall: done setting up tabs for call");
        } else {
            Debugger.e("VHA", "resumeCall: tabWidget is null: " + tabHost);
        }

        selectNavigationItem(MainTab.recentsTab.getOrdinal());

        Configuration configuration = getConfiguration3();

        // Unlike startCall, emergency mode is tied to hasActiveCall() rather than to the call's
        // emergency flag.
        setEmergencyCallMode(hasActiveCall() && !tabState.emergencyHandled,
                callState.isMobileOriginated() ? configuration.emergencyInitiatorSoundProfile
                        : configuration.emergencyReceiverSoundProfile);

        boolean acquire =
                hasActiveCall() ? emergencySoundProfile != null
                        && emergencySoundProfile.wakeLock.use : (getAudioControl() != null && !getAudioControl()
                        .isHeadsetConnected()) || isWakeLockEnabled();

        if (acquire) {
            acquireWakeLock(true);
        }

        if (hasMapTab()) {
            if (!callState.isOverrideCall()) {
                Participant mapNames[] = null;

                CallParticipants.ParticipantEntry participants[] = callState.getSuperParticipants();

                int userId = getConfiguration3().userId;
                String user = getConfiguration3().username;

                int groupSize = 0;

                // Null entries are skipped in both passes. Each kept participant is copied with
                // new Participant before it goes to the map. The fill loop stops once groupSize
                // entries are placed.
                if (participants != null) {
                    for (int i = 0; i < participants.length; i++) {
                        if (participants[i] != null && !DisplayUtils.isSameCallParticipant(participants[i].getParticipant(),
                                userId, user)) {
                            ++groupSize;
                        }
                    }
                }

                if (groupSize > 0) {
                    mapNames = new Participant[groupSize];

                    int j = 0;

                    for (int i = 0; i < participants.length && j < groupSize; i++) {
                        if (participants[i] != null) {
                            Participant participant = participants[i].getParticipant();
                            if (!DisplayUtils.isSameCallParticipant(participant,
                                    userId, user)) {
                                mapNames[j++] = new Participant(participant);

                            }
                        }
                    }
                }

                setMapParticipantNames(mapNames);
            } else {
                Debugger.i("VHA", "ignoring mapNames since its an override call");
            }

            if (mapController != null) {
                mapController.setGroup((GroupList.Entry) null);
                mapController.setClusteringAllowed(false);
            }

            fragmentsReady = true;

            fetchLocationData(true);
        }

        // The talker view shows the first call, because no single call is passed in here.
        updateTalkerView(getFirstCall());
    }

    private void updateTalkerView(SortableEntry call) {
        updateListenOnlyButton();

        // The view is looked up again on each update, since the layout may have been rebuilt since
        // it was last found.
        talkerView = (TextView) findViewById(R.id.talkerView);

        if (talkerView != null && call != null) {
            talkerView.setVisibility(View.VISIBLE);

            int state = call.getSubtype();

            Participant talker = call.getTalker();

            // Subtype 3 shows the talker and subtype 2 the speaker; any other value shows the idle
            // text.
            if (state == 3) {
                showTalker(talker, false);
            } else if (state == 2) {

                showSpeakerTalker();
            } else {
                showTalkerText(getString(R.string.call_idle),
                        1, null, false);
            }
        }
    }

    /**
     * The alert is stopped and its dialog removed before the call is touched. With no call, only
     * those two steps happen.
     */
    public void acceptCall() {
        callHandler.stopAlert(true);
        removeDialog(14);
        SortableEntry call = getFirstCall();
        if (call != null) {
            call.accept();
        }
    }

    /**
     * Like acceptCall, but it cancels the first call with reason 15.
     */
    public void cancelCall() {
        callHandler.stopAlert(true);
        removeDialog(14);
        SortableEntry call = getFirstCall();
        if (call != null) {
            call.cancel(15);
        }
    }

    public void enterEmergencyMode() {
        Configuration configuration = getConfiguration3();
        setEmergencyCallMode(true, callState.isMobileOriginated() ? configuration.emergencyInitiatorSoundProfile
                : configuration.emergencyReceiverSoundProfile);
    }

    /**
     * Same as enterEmergencyMode, then shows the emergency dialog.
     */
    public void escalateToEmergency() {
        Debugger.i("VHA", "Escalate to emergency mode");
        Configuration configuration = getConfiguration3();
        setEmergencyCallMode(true, callState.isMobileOriginated() ? configuration.emergencyInitiatorSoundProfile
                : configuration.emergencyReceiverSoundProfile);
        showDialog(23);
    }

    public void onRetry() {
        retry();
    }

    /**
     * This only records the end reason; callEndReason is reset to -1 when a call starts or
     * resumes.
     */
    public void onCallCanceled(int reason) {
        Debugger.i("VHA", "callCanceled, reason=" + reason + ", alert=" + (selectedContact != null));
        // a canceled alert is reported with its own reason
        callEndReason = selectedContact != null && reason == 10 ? 15 : reason;
    }
}
