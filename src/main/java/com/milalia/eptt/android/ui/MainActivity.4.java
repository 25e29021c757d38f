package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceInfo;
import com.milalia.eptt.android.common.ui.NameFormatter;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.AppResources;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.ServiceEventRelay;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ContactLocationInfo;
import com.milalia.eptt.jcommon.lists.GenericLocationInfo;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.lists.ParticipantLocationInfo;
import java.util.Observer;

public class MainActivity extends PermissionAwareActivity
        implements SwipeRefreshLayout.b, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, TabHost.OnTabChangeListener,
        NavDrawerController.NavigationListener, GroupPresenceFragment.Listener, RecordingFragment.RecordingListener,
        SendMessageFragment.Listener, SplashFragment.SplashListener, ViewMessageFragment.Listener,
        Observer {

    /**
     * Error dialogs raised from the map use the fixed dialog id 45.
     */
    private final class MapDialogIdProvider implements LocationErrorHandler.DialogIdProvider {

        @Override
        public int getDialogId() {
            return 45;
        }
    }

    private enum ScreenState {
        UNKNOWN, SPLASH, UNREGISTERED, PROVISION, USER_AUTHENTICATION, CONTACT_LIST
    }

    /**
     * These statics are shared by every instance of the activity and are not tied to any one of
     * them.
     */
    private static FragmentHelper callController;
    private static ContactList.Entry[] selectedContacts;
    private static boolean activationPending;

    protected String activationCode;
    protected Menu optionsMenu;

    private boolean hasMapTab;
    private MapViewWrapper mapController;
    private ListView listView;
    private TextView statusText;
    private AnimationDrawable animation;
    private Drawable background;
    private boolean fragmentAttached;
    private FrameLayout mapContainer;
    private android.support.v4.app.i currentFragment;
    private android.support.v4.app.i mapFragment;
    private ListController callState;
    private boolean listRefreshPending;
    private ContactList.Entry[] lastCallEntries;
    private ContactList.Entry selectedContact;
    private Dialog activeDialog;
    private boolean contactsTab;
    private NavDrawerController actionBarHelper;

    private boolean fragmentsReady;
    private boolean busy;
    private boolean callActive2;
    private boolean configurationReady = false;
    private ScreenState screenState = ScreenState.UNKNOWN;
    private LinearLayout bottomBar = null;
    private PTTButton pttButton = null;
    private ContactList.Entry[] mapContacts = null;
    private GroupList.Entry selectedGroup = null;
    private Participant[] mapParticipants = null;
    private int displayMode = 1;
    private int callEndReason = -1;
    private boolean inCall = false;
    private boolean ignoreTabChange = false;

    private int callBlockReason = 0;

    private PendingMessageState tabState = new PendingMessageState(true);
    private AuthView menuHandler = drawerListener;
    private FragmentListener actionHandler = defaultListener;
    private boolean autoStart = true;
    private boolean contactsChanged = false;
    private Participant currentTalker = null;
    private GroupList.Entry activeGroup = null;
    private boolean contactsLoaded = true;
    // allows the "no locations" toast; set again by dimTimeoutListener
    private boolean emailSupportSuccess = true;
    /**
     * Scheduled by populateMap after the no-locations toast. It lets that toast show again.
     */
    private ExpirableTask dimTimeoutListener = new ExpirableTask() {
        @Override
        public void expired() {
            MainActivity.this.emailSupportSuccess = true;
        }
    };
    /**
     * -65536 is 0xFFFF0000, which is opaque red as an ARGB int.
     */
    private int highlightColor = -65536;

    public void initMapWrapper() {
        final boolean muted = isMuted();
        final boolean activityRunning = isActivityRunning();
        final boolean drawerOpen = isContactListDrawerVisible();
        final View view = findViewById(AppResources.Id.rightViewMapLayout);
        final String viewString = (view != null ? view.toString() : null);

        Debugger.i("VHA", "initMapWrapper: " + muted + ", " + bound + ", " + service + ", "
                + mapController + ", " + contactsLoaded + ", "
                + activityRunning + ", " + drawerOpen + ", " + viewString + ", " + screenState);

        // Nothing happens unless the service is bound, isMuted() is true, the activity is running
        // and the contact list drawer is visible.
        if (bound && muted && activityRunning && drawerOpen) {
            // set when the map fragment is to be activated once this method is done
            boolean activateLater = false;
            // The map is neither created nor changed when isMapLocationAvailable(false, true)
            // fails.
            if (!isMapLocationAvailable(false, true)) {
                return;
            }
            android.support.v4.app.i mapFragment = f().a("map");
            Debugger.i("VHA", "initMapWrapper: test: " + service.getLocationProvider() + ", " + mapController + ", " + mapFragment + ", " + contactsLoaded);
            // The map wiring below runs only while no MapViewWrapper exists, so observers and
            // callbacks are registered once per wrapper.
            if (service.getLocationProvider() != null && mapController == null && contactsLoaded) {
                Debugger.i("VHA", "initMapWrapper: mapFragment: " + mapFragment);

                // in a transaction, b() hides the fragment and c() shows it
                if (mapFragment == null) {
                    mapFragment = (android.support.v4.app.i) MapViewWrapper.createMapFragment();

                    Debugger.i("VHA", "initMapWrapper: mapFragment: new: " + contactsLoaded + ", " + mapFragment + ", " + mapContainer);
                    if (contactsLoaded) {
                        android.support.v4.app.s transaction = f().a();
                        // The fragment goes in the right map pane in split screen and in the left
                        // pane otherwise. It starts hidden unless the screen is split and the send
                        // message screen is not showing.
                        transaction.a(isSplitScreen() ? AppResources.Id.rightViewMapLayout : AppResources.Id.leftViewMapLayout, mapFragment, "map");
                        if (!isSplitScreen() || tabState.screen == MainTab.sendMessageTab) {
                            transaction.b(mapFragment);
                        }
                        transaction.d();
                    }
                } else {
                    if (!mapFragment.t()) {
                        android.support.v4.app.s transaction = f().a();
                        transaction.a(isSplitScreen() ? AppResources.Id.rightViewMapLayout : AppResources.Id.leftViewMapLayout, mapFragment, "map");
                        if (!isSplitScreen() || tabState.screen == MainTab.sendMessageTab) {
                            transaction.b(mapFragment);
                        }
                        transaction.d();
                    }
                }
                String customTileUrl = getConfiguration().customTileUrl;
                Debugger.i("VHA", "initMapWrapper: mapWrapper, customTileUrl=" + (customTileUrl != null ? customTileUrl : "null"));
                if (mapController == null) {
                    mapController = new MapViewWrapper(this, customTileUrl);
                    // A group chosen before the map existed is passed on to the new wrapper.
                    if (selectedGroup != null) {
                        mapController.setGroup(selectedGroup);
                    }
                    // This activity receives the wrapper's notifications through its Observer
                    // implementation.
                    mapController.addObserver(this);
                    mapController.setCallbacks(new MapListener());

                    mapController.setLocationProvider(service.getLocationProvider());
                    syncMapZoom();
                }
                mapController.attachToFragment(mapFragment);
            }

            if (mapFragment == null) {
                mapFragment = f().a("map");
            }

            Debugger.i("VHA", "initMapWrapper: mapFragment: is: " + contactsLoaded + ", " + mapFragment
                    + ", " + inCall + ", " + isSplitScreen());

            if (mapFragment != null) {
                // The fragment is always detached here but is re-added only when contacts are
                // loaded. Until then it stays off screen.
                detachMapFragment();
                if (contactsLoaded) {
                    android.support.v4.app.s transaction = f().a();
                    transaction.e(mapFragment);
                    if (!isSplitScreen()) {
                        // On a single pane, the map shows only when getStatusCode(0) is 3 or the
                        // map tab is selected.
                        if (getStatusCode(0) != 3 && tabState.tab != MainTab.mapTab) {
                            Debugger.i("VHA", "initMapWrapper: hide mapFragment");
                            transaction.b(mapFragment);
                        } else {
                            Debugger.i("VHA", "initMapWrapper: show mapFragment");
                            transaction.c(mapFragment);
                        }
                    } else {
                        Debugger.i("VHA", "initMapWrapper: split mapFragment: " + tabState.screen + ", " + mapFragment);
                        if (tabState.screen == MainTab.mapTab) {
                            transaction.c(mapFragment);
                            // The wake lock is taken only when the map screen is showing in split
                            // screen.
                            acquireWakeLock(false);
                        } else if (tabState.screen != null && tabState.screen != MainTab.splashTab) {
                            transaction.b(mapFragment);
                        } else {
                            // no screen yet or splash screen: activate the map fragment afterwards
                            activateLater = true;
                        }
                    }
                    transaction.d();
                }
            }
            this.mapFragment = mapFragment;
            // With no screen or the splash screen showing, activation waits until the transaction
            // is committed and the field above is updated.
            if (activateLater) {
                activateMapFragment();
            }
        }
    }

    /**
     * Called when a fragment is attached to this activity.
     *
     * @param fragment the attached fragment
     */
    @Override
    public void a(android.support.v4.app.i fragment) {
        Debugger.i("VHA", "onAttachFragment: " + fragment + ", " + tabState.screen
                + ", " + currentFragment + ", " + isSplitScreen() + ", " + fragmentAttached
                + ", " + this);
        // callController is static and shared by all instances, so it may be null here.
        if (callController != null) {
            callController.onAttachFragment(fragment);
        }
        // In split screen, a fragment from the maps library package that attaches before
        // fragmentAttached is set is detached again at once.
        if (isSplitScreen() && !fragmentAttached && fragment instanceof com.google.android.gms.maps.i) {
            detachMapFragment();
        }
    }

    public void setDefaultContact(ContactList.Entry entry) {
        // Both the contact and group setters go through the same setDefaultCallee. On devices that
        // need special key handling, they also register the power key receiver.
        showToast(this, getString(AppResources.ResourceStrings.set_default_callee) + ": " + NameFormatter.getContactName(entry));
        setDefaultCallee((List.Entry) entry);
        if (DeviceInfo.needsSpecialKeyHandling()) {
            registerPowerKeyReceiver();
        }
    }

    public void setDefaultGroup(GroupList.Entry entry) {
        showToast(this, getString(AppResources.ResourceStrings.set_default_callee) + ": " + NameFormatter.getGroupName(entry));
        setDefaultCallee((List.Entry) entry);
        if (DeviceInfo.needsSpecialKeyHandling()) {
            registerPowerKeyReceiver();
        }
    }

    public void deactivateMapFragment() {
        Debugger.i("VHA", "deactivateMapFragment");
        removeDialog(27);
        removeDialog(46);
        removeDialog(47);
        removeDialog(48);
        // fragmentsReady makes the next populateMap with a loaded map center the view again.
        fragmentsReady = true;
        if (!isInCall()) {
            resetMapNames(true);
        }
        if (mapController != null) {
            resetMapNames(false);
            mapController.setGroup((GroupList.Entry) null);
            mapController.stopMyLocationUpdating();
            mapController.stopTracking();
            mapController.setDrawingEnabled(false);
            mapController.clearOverlays();
        }

        // Unlike onAttachFragment, this does not check callController for null, so it must be set
        // before this is called.
        callController.hideFragment(isSplitScreen() ? AppResources.Id.rightViewMapLayout
                                                    : AppResources.Id.leftViewMapLayout);
    }

    public void hideRightFragmentOnStart() {
        // No effect outside split screen. The same holds for the other three hideRightFragment
        // methods.
        if (isSplitScreen()) {
            callController.hideFragment(AppResources.Id.rightViewFragLayout);
        }
    }

    public void hideRightFragmentOnPause() {
        if (isSplitScreen()) {
            callController.hideFragment(AppResources.Id.rightViewFragLayout);
        }
    }

    public void hideRightFragmentOnStop() {
        if (isSplitScreen()) {
            callController.hideFragment(AppResources.Id.rightViewFragLayout);
        }
    }

    public void hideRightFragmentOnDestroy() {
        if (isSplitScreen()) {
            callController.hideFragment(AppResources.Id.rightViewFragLayout);
        }
    }

    /*
     * Creates and adds all map overlays.
     */
    public void populateMap(NamedLocationInfo[] locationArray) {
        Debugger.i("VHA", "populateMap, tab=" + tabState.tab + ", " + locationArray);
        // location data has arrived, so the progress dialog can go
        removeDialog(0);
        if (isContactListSet()) {
            final ContactList contacts = (ContactList) getListByType(0);

            final int userId = (getConfiguration() != null ? getConfiguration().userId : 65535);
            final String username = (getConfiguration() != null ? getConfiguration().username : null);

            // Without a configuration the user id defaults to 65535. Because of that check, no
            // pins are drawn until a configuration exists.
            if (mapController != null && userId != 65535) {
                // In a call, contactsChanged is set on every update. fetchLocationData then skips
                // further in-call requests until one is made with forInitialInCall true.
                if (inCall) {
                    contactsChanged = true;
                    mapController.clearOverlays();
                }

                final int totalContacts;
                if (locationArray != null) {
                    Debugger.i("VHA", "populateMap: count: " + locationArray.length);

                    mapController.clearOverlays();
                    int contactCount = 0;
                    for (int i = 0; i < locationArray.length; ++i) {
                        // The user's own location and locations rejected by
                        // GoogleLocationProvider.isValid never get a pin.
                        if (!UserHelper.isSameLocationUser(locationArray[i], userId, username)
                                && GoogleLocationProvider.isValid(locationArray[i])) {
                            boolean found;
                            int presenceStatus;
                            if (inCall) {
                                final ParticipantListAdapter.ParticipantEntry[] list = callState.getSuperParticipants();
                                found = false;
                                // An in-call pin gets presence 1 when the participant's state is
                                // 2, and 0 for any other state.
                                presenceStatus = 1;
                                if (list != null) {
                                    // The search stops at the first matching participant, so each
                                    // location adds at most one pin.
                                    for (int j = 0; !found && j < list.length; ++j) {
                                        final Participant part = (list[j] != null) ? list[j].getParticipant() : null;
                                        if (part != null && UserHelper.isSameCallParticipant(part, locationArray[i].userId,
                                                locationArray[i].username)) {
                                            if (part.state != 2) {
                                                presenceStatus = 0;
                                            }
                                            mapController.addParticipantPin(
                                                    new ParticipantLocationInfo(part, locationArray[i],
                                                            ParticipantListAdapter.ParticipantEntry.hasDuplicateUsername(list, part)),
                                                    presenceStatus);
                                            ++contactCount;
                                            found = true;
                                        }
                                    }
                                }
                            } else if (contacts != null) {
                                final ContactList.Entry entry = findContact(locationArray[i].userId, locationArray[i].username);
                                if (entry != null) {
                                    presenceStatus = entry.presence;
                                    mapController.addContactPin(
                                            new ContactLocationInfo(entry, locationArray[i],
                                                    ((ContactList) getListByType(0)).hasDuplicateUsername(entry)),
                                            presenceStatus);
                                    ++contactCount;
                                    found = true;
                                } else {
                                    found = false;
                                    presenceStatus = 1;
                                }
                            } else {
                                found = false;
                                presenceStatus = 1;
                            }

                            // no matching contact: show a generic pin
                            if (!found && !inCall) {
                                mapController.addUnknownPin(new GenericLocationInfo(locationArray[i].userId,
                                        locationArray[i].username, locationArray[i]), presenceStatus);
                                ++contactCount;
                            }
                            Debugger.s("VHA", "added entry " + locationArray[i].username + " (" + locationArray[i].userId + ") with presence "
                                    + presenceStatus + ", " + locationArray[i].getCsvString());
                        }
                    }

                    totalContacts = contactCount;
                } else {
                    totalContacts = 0;
                }
                // The no-locations toast appears only outside a call and only when no pin was
                // added. It then stays off until dimTimeoutListener runs 5000 ms later, so it
                // shows at most once every five seconds.
                if (!inCall && totalContacts <= 0 && emailSupportSuccess) {
                    emailSupportSuccess = false;
                    showToastResource(this, AppResources.ResourceStrings.noLocations);
                    service.getTimer().schedule(dimTimeoutListener, 5000L);
                }
                // called even when there are no locations, to remove earlier markers
                mapController.populateMarkers();

                Debugger.i("VHA", "populateMap: " + autoStart + ", " + fragmentsReady + ", "
                        + totalContacts + ", " + (mapController != null ? mapController.isMapLoaded() : null));

                // fragmentsReady is cleared before the centering attempt, so a failed attempt is
                // retried only while autoStart is still set or after deactivateMapFragment sets
                // fragmentsReady again.
                if ((autoStart || fragmentsReady) && isContactListSet()
                        && mapController != null && mapController.isMapLoaded()) {
                    fragmentsReady = false;
                    // clear the flag only if the map could be centered
                    if (mapController.animateAndZoom(true)) {
                        autoStart = false;
                    }
                }
            }
        }
    }

    /**
     * Updates the map pins of the call participants.
     */
    public void updateParticipantLocations() {
        if (inCall && mapController != null && isContactListSet()) {
            final ParticipantListAdapter.ParticipantEntry[] entries = (callState != null ? callState.getSuperParticipants() : null);
            if (entries != null) {
                Participant p;
                for (int i = 0; i < entries.length; ++i) {
                    p = entries[i].getParticipant();
                    // The current talker's pin is shown with 9, other participants in state 2 with
                    // 1, and all others are hidden.
                    if (currentTalker != null && p.userId == currentTalker.userId) {
                        mapController.unhideParticipant(p, 9);
                    } else if (p.state == 2) {
                        mapController.unhideParticipant(p, 1);
                    } else {
                        mapController.hideParticipant(p);
                    }
                }
            }
            // The participant list is refreshed even when there are no entries.
            refreshParticipantList(entries);
            mapController.populateMarkers();
        }
    }

    /**
     * Requests location data for the contacts, group or participants shown on the map.
     */
    void fetchLocationData(boolean forInitialInCall) {
        Debugger.i("VHA", "fetchLocationData, inCall=" + inCall + ", inCallLocationObtained=" + contactsChanged
                + ", forInitialInCall=" + forInitialInCall);

        final ServiceEventRelay relay = getEventRelay();
        if (mapController != null && relay != null) {
            Debugger.i("VHA", "fetchLocationData, mapNames=" + mapContacts + ", mapNamesGroup=" + selectedGroup
                    + ", mapNamesParticipants=" + mapParticipants);
            if (inCall) {
                // In a call, a request goes out only for the first in-call fetch or while no
                // in-call location update has come in. The flag is cleared here, so the next
                // populateMap sets it again.
                if (forInitialInCall || !contactsChanged) {
                    contactsChanged = false;
                    // The choice goes contacts, then group, then participants. A group request is
                    // made only outside a call and only while the map is in group mode.
                    if (mapContacts != null && !mapController.isGroup()) {
                        relay.updateContacts(mapContacts);
                    } else if (mapParticipants != null && !mapController.isGroup()) {
                        relay.updateParticipants(mapParticipants);
                    }
                }
            } else {
                if (mapContacts != null && !mapController.isGroup()) {
                    relay.updateContacts(mapContacts);
                } else if (selectedGroup != null && mapController.isGroup()) {
                    relay.updateGroup(selectedGroup);
                } else if (mapParticipants != null && !mapController.isGroup()) {
                    relay.updateParticipants(mapParticipants);
                }
            }
        }
    }

    /**
     * Create group or adhoc call using the group or contacts on the map.
     *
     * @return true if call successfully initiated
     */
    boolean startCallFromMapSelection() {
        if (mapController != null) {
            // Clustering is turned off even when no call is started.
            mapController.setClusteringAllowed(false);
        }
        if (hasActiveCall()) {
            return false;
        }
        // A map call is started only when nothing is already selected for calling.
        if (getSelectedCallEntry() == null) {
            if (mapController != null && mapController.isGroup()) {
                final GroupList.Entry entry = mapController.getGroup();
                if (entry == null) {
                    return false;
                }

                activeGroup = entry;
                setIgnoreTabChange(true);
                setSelectedContacts((ContactList.Entry[]) null);
                setLastSelectedContact((ContactList.Entry) null);
                getCallService().startGroupCall(entry, false);
                return true;
            } else {
                final ContactList.Entry[] entries = mapController != null ? mapController.getOnScreenContacts() : null;
                if (entries != null && entries.length > 0) {
                    activeGroup = null;
                    startAdhocCall(entries);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public boolean startCallFromSelection() {
        boolean started = false;
        if (getCallService() != null) {
            final ContactList.Entry[] entries = ListViewHelper.getSelectedContacts(listView, true);
            boolean alertStarted;
            // A single radio entry gets an alert call. The result is the alert's result, and no ad
            // hoc call is tried if the alert fails.
            if (entries != null && entries.length == 1 && entries[0] != null && ListHelper.isRadio(entries[0])) {
                // a single radio gets an alert call
                callActive2 = true;
                alertStarted = startAlertCall(entries[0]);
                if (alertStarted) {
                    pttButton.setLocalPressed(false);
                }
                started = true;
            } else {
                alertStarted = false;
            }
            if (!started) {
                started = startAdhocCall(entries);
            } else {
                started = alertStarted;
            }
        }
        // The shared selection is cleared on every path, including when there is no call service.
        selectedContacts = null;
        return started;
    }

    public boolean startAdhocCall(ContactList.Entry[] entries) {
        if (service == null || hasActiveCall()) {
            return false;
        }

        Debugger.i("VHA", "startAdhocCall: " + entries + ", " + service);
        boolean started = true;
        // An empty array is not rejected and is passed on to startContactCall.
        if (entries != null && service != null) {
            activeGroup = null;
            setIgnoreTabChange(true);
            setSelectedContacts(entries);
            setLastSelectedContact((ContactList.Entry) null);
            getCallService().startContactCall(entries);
        } else {
            started = false;
        }
        return started;
    }

    public boolean startAlertCall(ContactList.Entry entry) {
        if (!hasActiveCall() && entry != null) {
            // An alert call is refused with a toast while the device is in communication mode.
            if (isInCommunicationMode()) {
                showToast(this, getString(AppResources.ResourceStrings.alertCallFailurePhoneCallActive));
                return false;
            }
            Debugger.i("VHA", "startAlertCall: " + entry.username);
            activeGroup = null;
            setIgnoreTabChange(true);
            setSelectedContacts((ContactList.Entry[]) null);
            // The callee is kept as the last selected contact, whereas group and ad hoc calls
            // clear it.
            setLastSelectedContact(entry);
            getCallService().startListCall(1, entry);
            return true;
        }
        return false;
    }

    public boolean startAlertCallByUser(int id, String username) {
        if (!hasActiveCall() && username != null) {
            if (isInCommunicationMode()) {
                showToast(this, getString(AppResources.ResourceStrings.alertCallFailurePhoneCallActive));
                return false;
            }
            Debugger.i("VHA", "startAlertCall: " + username);
            activeGroup = null;
            setIgnoreTabChange(true);
            setSelectedContacts((ContactList.Entry[]) null);
            // findContact may return null, in which case no last selected contact is kept.
            setLastSelectedContact(findContact(id, username));
            getCallService().startCallTo(1, id, username);
            return true;
        }
        return false;
    }

    boolean startGroupCallFromList() {
        if (hasActiveCall()) {
            return false;
        }
        final GroupList.Entry entry = ListViewHelper.getSelectedGroup(listView);
        if (entry != null) {
            activeGroup = entry;
            setIgnoreTabChange(true);
            setSelectedContacts((ContactList.Entry[]) null);
            setLastSelectedContact((ContactList.Entry) null);
            getCallService().startGroupCall(entry, false);
            return true;
        }
        return false;
    }

    /**
     * Returns false without a service, during an active call, or for a null group.
     */
    boolean startGroupCall(GroupList.Entry groupEntry) {
        if (service == null || hasActiveCall()) {
            return false;
        }

        Debugger.i("VHA", "startGroupCall: " + groupEntry + ", " + service);
        boolean started = true;
        if (groupEntry != null && service != null) {
            activeGroup = groupEntry;
            setIgnoreTabChange(true);
            setSelectedContacts((ContactList.Entry[]) null);
            setLastSelectedContact((ContactList.Entry) null);
            getCallService().startGroupCall(groupEntry, false);
        } else {
            started = false;
        }
        return started;
    }

    boolean startRecentsCall() {
        if (hasActiveCall()) {
            return false;
        }
        boolean started = false;
        final TimedCallHistEntry entry = ListViewHelper.getSelectedCommonItem(listView);
        if (entry != null) {
            // Type 1 entries are treated as incoming group calls. Every other type is treated as
            // an outgoing call.
            if (entry.getType() == 1) { // group
                final IncomingCallHistEntry ichEntry = (IncomingCallHistEntry) entry;
                final List groupList = service.getList(1);
                final List.Entry listEntry = (groupList != null ? groupList.getEntryById(ichEntry.groupId) : null);

                // A group that the user cannot initiate calls on gets dialog 30, and the method
                // returns false.
                if (listEntry != null && ((GroupList.Entry) listEntry).canInitiate) {
                    activeGroup = (GroupList.Entry) listEntry;
                    setIgnoreTabChange(true);
                    setSelectedContacts((ContactList.Entry[]) null);
                    setLastSelectedContact((ContactList.Entry) null);
                    getCallService().startGroupCall(activeGroup, false);
                    return true;
                }
                showDialog(30);
            } else { // outgoing
                final OutgoingCallHistEntry ocheEntry = (OutgoingCallHistEntry) entry;
                Debugger.i("VHA", "startRecentsCall: " + callActive2);
                activeGroup = null;
                // After an alert call was started from the list, outgoing recents are redialled as
                // alert calls to the matching contact. Dialog 60 shows when that fails.
                if (!callActive2) {
                    setIgnoreTabChange(true);
                    setSelectedContacts(UserHelper.getCallContacts(ocheEntry, getConfiguration(), getListByType(0)));
                    setLastSelectedContact((ContactList.Entry) null);
                    started = UserHelper.dispatchCallTarget(ocheEntry, getConfiguration(),
                            getListByType(0),
                            getCallService());
                    if (!started) {
                        showDialog(60);
                    }
                } else {
                    ContactList.Entry searchFor = UserHelper
                            .findContactForCall(ocheEntry, getConfiguration(),
                                    (ContactList) getListByType(0),
                                    true);
                    if (searchFor != null) {
                        started = startAlertCallByUser(searchFor.id, searchFor.username);
                    }
                    if (!started) {
                        showDialog(60);
                    }
                }
            }
        }
        return started;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarHelper.prepareMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Debugger.i("VHA", "onPrepareOptionsMenu: " + tabState.tab + ", " + screenState + ", "
                + menuHandler + ", " + actionHandler);

        optionsMenu = menu;

        actionBarHelper.prepareMenu(menu);

        // The menu is cleared after prepareMenu, so only the items added below remain.
        menu.clear();
        menuHandler.populateMenu(menu);
        actionHandler.addActions(menu);

        if (tabState.tab == MainTab.contactsTab && screenState == ScreenState.CONTACT_LIST) {
            // On the contacts tab, handleToolbarItems runs with contactsTab false, and the flag is
            // set only after it returns.
            contactsTab = false;
            handleToolbarItems();
            contactsTab = true;
            addContactsMenuItems(menu);
        } else {
            handleToolbarItems();

            if (tabState.tab == MainTab.groupsTab && screenState == ScreenState.CONTACT_LIST) {
                addGroupsMenuItems(menu);
            } else if (tabState.tab == MainTab.recentsTab && !inCall) {
                addRecentsMenuItems(menu);
            }
        }
        // Outside a call only. During a call the menu holds just the handler, action and tab
        // items.
        if (!inCall) {

            // hidden while the splash screen is shown
            if (screenState == ScreenState.CONTACT_LIST) {

                // enabling/disabling DND
                if (hasCapability(18)) {
                    menu.add(196609, 6, 0,
                            (getPresenceCode() == 1) ?
                                    AppResources.ResourceStrings.disable_dnd : AppResources.ResourceStrings.enable_dnd)
                            .setIcon(getDndButtonResource());
                }
                // enabling/disabling location
                if (hasCapability(9)) {
                    menu.add(196609, 19, 0,
                            getLocationCode() == 1
                                    ? AppResources.ResourceStrings.disable_location : AppResources.ResourceStrings.enable_location)
                            .setIcon(android.R.drawable.ic_menu_mylocation);
                }
                // going on/off duty
                if (hasCapability(10)) {
                    menu.add(196609, 20, 0, (getDutyCode() == 1) ?
                            AppResources.ResourceStrings.go_off_duty
                            : AppResources.ResourceStrings.go_on_duty)
                            .setIcon(android.R.drawable.ic_menu_mylocation);
                }

                // about dialog
                menu.add(196609, 1, 0, AppResources.ResourceStrings.about)
                        .setIcon(android.R.drawable.ic_menu_help);

                // settings
                if (hasCapability(14)) {
                    Debugger.i("VHA", "add prefs 2");
                    menu.add(196609, 2, 0, AppResources.ResourceStrings.settings)
                            .setIcon(android.R.drawable.ic_menu_preferences);
                }
            }

            // software update
            if (bound && service != null && service.getAvailableVersion() > service.getInstalledVersion()) {
                menu.add(196609, 9, 0, AppResources.ResourceStrings.update_software);
            }

            // support menu
            menu.add(196609, 5, 0, AppResources.ResourceStrings.email_support)
                    .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

            // deactivate account
            if (screenState == ScreenState.CONTACT_LIST && hasCapability(2)) {
                menu.add(196609, 7, 0, getString(AppResources.ResourceStrings.deactivate_menu))
                        .setIcon(android.R.drawable.ic_menu_revert);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

}
