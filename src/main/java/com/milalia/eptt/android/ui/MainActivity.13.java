package com.milalia.eptt.android.ui;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.ClusterItem;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.AppResources.ResourceStrings;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observer;

public class MainActivity extends PermissionAwareActivity
    implements SwipeRefreshLayout.b, View.OnClickListener, View.OnTouchListener,
    AdapterView.OnItemClickListener,
    TabHost.OnTabChangeListener,
    NavDrawerController.NavigationListener,
    GroupPresenceFragment.Listener,
    RecordingFragment.RecordingListener, SendMessageFragment.Listener,
    SplashFragment.Listener, ViewMessageFragment.Listener,
    Observer {

    private final static String logtag = "VHA";

    private static boolean locationTracking;

    private boolean callActive;
    private boolean destroyed;
    private boolean hasMapTab;
    private MapViewWrapper mapController;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private boolean focusedTab;
    private MapViewHolder callUi;
    private ListController callState;
    private ContactList.Entry[] lastCallEntries;
    private ContactList.Entry selectedContact;
    private MainTab currentScreen;
    private SearchView searchView;
    private boolean callInProgress;
    private boolean emailSupportPending;
    private boolean emailSupportSuccess;
    private int channelNumber;
    /**
     * Integer.MAX_VALUE differs from the index checked in openOAuthIfEnabled, so the OAuth view
     * can open before any tab index is stored.
     */
    private int lastTabIndex = Integer.MAX_VALUE;
    private PTTButton pttButton = null;
    private Participant[] mapParticipants = null;
    private boolean inCall = false;
    private boolean ignoreTabChange = false;
    private PendingMessageState tabState = new PendingMessageState(true);
    private MessageListHandler alertObserver = new MessageListHandler(this);
    private boolean contactsLoaded = true;
    private final ExpirableTask expiryTask = new ExpirableTask() {
        @Override
        public void expired() {
            // onTaskExpired always runs on the UI thread, whatever thread calls expired().
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.onTaskExpired();
                }
            });
        }
    };
    private int highlightColor = Color.RED;

    public void initMapIfNeeded()
    {
        Debugger.i(logtag, "initMapWrapperIfNeeded: l="+isEmergency()+", m="+isMuted());
        // The permission check runs in either mode, but the map is only set up in muted mode.
        if (isEmergency() || isMuted()) {
            checkLocationPermissionGranted();
        }

        if (isMuted()) {
            Debugger.i(logtag, "initMapWrapperIfNeeded: "+locationTracking+", "+isSplitScreen());
            // Without call UI, a pending tracking request shows the dialog once and is cleared so
            // it is not shown again.
            if (callUi == null && locationTracking) {
                showDialog(18);
                locationTracking = false;
            }
            else if (isSplitScreen()) {
                Debugger.i(logtag, "initMapWrapperIfNeeded: show landscape map");
                initMapWrapper();
            }
            else if (currentScreen == MainTab.mapTab) {
                onTabChanged(MainTab.mapTab.getLabel());
            }
        }
    }

    /**
     * True only for unread counts of 11, 12 or 13.
     */
    private boolean isSpecialMode() {
        int ind = getUnreadCount();
        return (ind == 11
            || ind == 12
            || ind == 13);
    }

    private void setRefreshEnabled(boolean on) {
        if (refreshLayout != null) {
            Configuration config = getConfiguration3();
            // Refresh needs all three: the caller's request, no special mode, and the feature
            // flag. A null configuration disables it.
            refreshLayout.setEnabled(on && !isSpecialMode()
                && (config != null && config.featureKeys[17]));
        }

    }

    /**
     * Returns true only when a URL was available and the authentication view was opened.
     */
    private boolean openOAuthIfEnabled() {
        String oauthUrl = service != null ? service.getOAuthUrl() : null;
        Debugger.i(logtag, "viewUserAuthenticationIfEnabled: " + oauthUrl);
        if (oauthUrl != null && lastTabIndex != 52) {
            viewUserAuthentication(oauthUrl, service.getOAuthData());
            return true;
        } else {
            Debugger.w(logtag, "oauthUrl was null: " + service);
        }
        return false;
    }


    private void updateListenOnlyButton() {
        if (pttButton != null) {
            SortableEntry entry = getFirstCall();
            // No current call counts as not listen-only, so the button stays enabled.
            boolean listenOnly = entry != null ? entry.isListenOnly() : false;
            setListenOnlyButton(listenOnly, ResourceStrings.listenOnly);
            pttButton.setEnabled(!listenOnly);

            if (callState != null) {
                // Pressable only while the call state allows it and the signal level is 0.
                pttButton.setPressable(callState.isPressable() && getSignalLevel() == 0);
            }
        }
    }
    private void setListenOnlyButton(boolean listenOnly, int resId) {
        if (pttButton != null) {
            // The label is only set in listen-only state.
            if (listenOnly) {
                pttButton.setText(resId);
            }
            pttButton.setListenOnly(listenOnly);
        }
    }

    /**
     * Selects the group at the given channel position.
     */
    void selectChannel(int number, GroupList.Entry nameEntry) {
        // The number is stored even when the selection below is skipped.
        this.channelNumber = number;

        if (inCall || nameEntry == null) {
            Debugger.w(logtag, "Skip channelSelected: "+inCall+", "
                +number+", "+nameEntry);
            return;
        }
        CharSequence text = "Channel " + number + ": " + ListViewHelper.stripDomain(nameEntry.name);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

        int oldTab = tabState.currentTab.getOrdinal();
        // Channel numbers start at 1 and list positions at 0, so channel 1 selects row 0.
        int idx = number-1;
        MainTab oldScreen = MainTab.forOrdinal(oldTab);
        listView.clearChoices();
        // Force the groups tab before selecting the group.
        if (oldScreen != MainTab.groupsTab) {
            // The index refers to a row of the groups list, so that tab is shown first.
            displayTab(MainTab.groupsTab.getOrdinal());
        }

        // An out-of-range channel number is ignored without a message; the toast has already been
        // shown.
        try {
            listView.setSelection(idx);
            // performItemClick runs the same item-click handling as a tap on that row.
            listView.performItemClick(listView.getAdapter().getView(idx, null, null),
                idx, listView.getItemIdAtPosition(idx));
            listView.smoothScrollToPosition(idx);
        }
        catch (IndexOutOfBoundsException e) {
        }
    }
    /**
     * Returns current selection.
     */
    public int getChannelNumber() {
        return channelNumber;
    }

    @Override
    public void postStatusUpdate(String text) {
        callActive = true;
        super.postStatusUpdate(text);
    }

    public void startLocationUpdates() {
        // First run after 60000 ms, that is one minute.
        service.getScheduler().schedule(provisionTimer, 60000L /*in ms*/);
    }

    public void stopLocationUpdates() {
        service.getScheduler().cancel(provisionTimer);
    }

    public void onEmailSupportCompleted() {
        Debugger.i(logtag, "onEmailSupportCompleted: "+emailSupportPending+", "+emailSupportSuccess);
        // Acts only while a support email is pending; the stored success flag decides how shutdown
        // proceeds.
        if (emailSupportPending) {
            removeDialog(0);
            shutdown(emailSupportSuccess);
        }
    }
    /**
     * For calls made from this device, every participant except the own user. For incoming calls,
     * only the originator, and only if it is a valid participant.
     */
    private MessageReceiver[] toMessageReceivers(OutgoingCallHistEntry call) {
        List<MessageReceiver> receivers = new ArrayList<>();
        MessageReceiver[] a = null;
        if (call != null) {
            if (call.mobileOriginated && call.participants != null) {
                // skip own id.
                int id = getConfiguration3() != null ? getConfiguration3().userId : -1;
                String alias = getConfiguration3() != null ? getConfiguration3().username : null;
                for (CallHistEntry.Participant p: call.participants) {
                    if (!UserHelper.isSameCallParticipant(p, id, alias))
                        receivers.add(new MessageReceiver(p.userId, p.username));
                }
            }
            else if (!call.mobileOriginated && call.originator != null
                && UserHelper.isValidCallParticipant(call.originator)) {
                receivers.add(new MessageReceiver(call.originator.userId, call.originator.username));
            }
        }
        // Returns null, not an empty array, when no receiver was found, including for a null call.
        return receivers.size() > 0 ? receivers.toArray(new MessageReceiver[receivers.size()]) : a;
    }

    void clearDefaultCallee() {
        Debugger.i(logtag, "clearDefaultCallee");
        showToast(this, getString(ResourceStrings.default_callee_reset));
        if (getConfiguration3() != null) {
            // Both the type and the id are marked unused.
            getConfiguration3().defaultCalleeType.use = 0;
            getConfiguration3().defaultCalleeId.use = 0;
        }
    }

    /**
     * Hides every on-screen marker that does not match a non-null participant in entries. A null
     * entries array hides all markers; a null marker list does nothing.
     */
    void adjustMarkerSet(ParticipantListAdapter.ParticipantEntry[] entries) {
        // First gather active markers.
        List<ClusterItem> items = mapController.getOnScreenOverlays();

        // Keep the markers of the given participants; the rest are hidden below.
        if (entries != null && items != null) {
            for (int i = 0; i < entries.length; ++i) {
                Participant p = entries[i] != null ? entries[i].getParticipant() : null;
                if (p == null) {
                    continue;
                }

                for (ClusterItem m : items) {
                    if (ListHelper.isSameUser(p.userId, p.name,  m.getId(), m.getTitle()))
                    {
                        // Removing from the list while iterating it works only because the loop
                        // breaks right away; continuing would throw
                        // ConcurrentModificationException. At most one marker is kept per
                        // participant.
                        items.remove(m);
                        break;
                    }
                }
            }
        }
        if (items != null) {
            for (ClusterItem m : items) {
                Debugger.i(logtag, "adjustMarkerSet hide n="+m.getTitle()+", p="+m.getIndex());
                mapController.hideOverlay(m);
            }
        }
    }

    boolean isMarkerFeatureEnabled() {
        // The feature is on only when its value is positive; a null configuration means off.
        return getConfiguration3() != null
            && getConfiguration3().featureKeyInts[6] > 0;
    }

    void setSelectedContact(ContactList.Entry entry) {
        selectedContact = entry;
    }

    void setSelectedContacts(ContactList.Entry[] entries) {
        lastCallEntries = entries;
    }
    void setIgnoreTabChange(boolean on) {
        ignoreTabChange = on;
    }

    @Override
    public void onUserInteraction() {
        // Intentionally does nothing.
    }

    private final class DialogIdProvider implements LocationErrorHandler.DialogIdProvider {
        @Override
        public int getDialogId() {
            // Same id as getErrorDialogId in MapListener.
            return 45;
        }
    }

    private final class MapListener implements MapViewWrapper.MapCallbacks
    {
        @Override
        public boolean canMessageContact(int id, int groupId) {
            // With the feature off or both ids at most 0, the flag decides. Otherwise a found
            // entry's rxMessages decides, and if none is found the flag does.
            boolean canDo =  getConfiguration3() != null
                && getConfiguration3().featureKeys[7];
            if (canDo && (id > 0 || groupId > 0)) {
                if (groupId > 0) {
                    ContactList.Entry e = findContact(groupId, null);
                    if (e != null) {
                        return e.rxMessages;
                    }
                }
                if (id > 0) {
                    GroupList.Entry e = findGroup(id, null);
                    if (e != null) {
                        return e.rxMessages;
                    }
                }
            }
            return canDo;
        }
        @Override
        public boolean isInCall() {
            return MainActivity.this.isInCall();
        }

        @Override
        public String getHideContactLabel() {
            return getResources().getString(ResourceStrings.alert_call);
        }

        @Override
        public void onMapTypeSelected(int id) {
            removeDialog(id);
            showDialog(id);
        }

        @Override
        public Activity getActivity() {
            return MainActivity.this;
        }

        @Override
        public boolean shouldDeferCenter() {
            // The view state is cast to PendingMessageState; without a service no centering is
            // deferred.
            return (service != null ? ((PendingMessageState)service.getViewState()).deferCenter : false);
        }

        @Override
        public void setMapLoaded(boolean on) {
            MainActivity.this.setInitialMapDisplayDone(on);
        }

        @Override
        public void onClusterAction(Collection<ClusterItem> mems, double lon,
            double lat, int action) {
            // A null collection ignores every action. Actions 0 to 2 are fixed; the rest are
            // compared to MapViewWrapper constants, and unknown ones are only logged.
            if (mems != null) {
                if (action == 0) {
                    selectMarkers(mems);
                } else if (action == 1) {
                    showClusterInfo(mems);
                } else if (action == 2) {
                    addMarkers(mems);
                } else if (action == MapViewWrapper.clusterSendIndex) {
                    messageCluster(mems);
                } else if (action == MapViewWrapper.clusterLastIndex) {
                    navigateTo(lon, lat);
                } else {
                    Debugger.w(logtag, "doMapClusterMenuItem: Skip: " + action);
                }
            }
        }

        @Override
        public boolean isLocationUpdateWanted() {
            boolean more = isMapDisplayed();
            Debugger.i(logtag, "shouldStartMyLocationUpdating: "+more);
            // The map wrapper is set up on every query, whether or not updates are wanted.
            initMapWrapper();
            return more;
        }

        @Override
        public void onCameraUpdated() {
            boolean on = hasValidSelection();
            updatePttSoftKey(on);
        }

        private void selectMarkers(Collection<ClusterItem> mems) {
            // Disable cluster and enable member display
            if (mapController != null) {
                mapController.decluster(mems);
            }
        }

        private void showClusterInfo(Collection<ClusterItem> mems) {
            if (mems != null) {
                StringBuilder buf = new StringBuilder();
                // The text is the count, the label, an optional description with radius when a map
                // controller exists, then one title per line, e.g. "3 <label> ...:\n\nA\nB\nC".
                buf.append(mems.size());
                buf.append(" ");
                buf.append(getString(ResourceStrings.cluster_info));
                buf.append(mapController != null
                    ? (
                         " " + getString(ResourceStrings.cluster_info_within) + "\n"
                          + mapController.getClusterDescription(mems)
                         + " " + getString(ResourceStrings.cluster_info_radius)
                    )
                    : "");

                buf.append(":\n");
                for (ClusterItem mem : mems) {
                    buf.append("\n");
                    buf.append(mem.getTitle());
                }
                DialogHelper.showInfoDialog(MainActivity.this, buf.toString());
            }
        }

        private void addMarkers(Collection<ClusterItem> mems) {
            if (mems != null && mems.size() > 0 && mapController != null) {
                for (ClusterItem mem: mems) {
                    // Members' overlays are hidden before populateMarkers rebuilds the marker set.
                    mapController.hideOverlay(mem);
                }
                mapController.populateMarkers();
            }
        }

        private void messageCluster(Collection<ClusterItem> mems) {
            if (mems != null && mems.size() > 0) {
                // Sized to the collection so every slot is filled by the loop below.
                MessageReceiver[] receivers = new MessageReceiver[mems.size()];
                int i = 0;
                for (ClusterItem mem : mems) {
                    receivers[i++] = new MessageReceiver(mem.getId(), mem.getTitle());
                }
                overrideViewState(MainTab.mapTab, MainTab.mapTab);
                clearComposeState();
                composeAdhocMessage(0, receivers);
            }
        }

        private void navigateTo(double lon, double lat) {
            String uri = "google.navigation:q=" + lon + "," + lat;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                       Uri.parse(uri));
            startActivity(intent);
        }

        @Override
        public int getContactDialogId() { return 27; }
        @Override
        public int getClusterDialogId() { return 47; }
        @Override
        public int getInfoDialogId() { return 46; }
        @Override
        public int getErrorDialogId() { return 45; }
        @Override
        public int getErrorRequestCode() {
            return 1001; }
    }

    private final class SearchListener implements SearchView.OnQueryTextListener,
        View.OnFocusChangeListener
    {
        @Override
        public boolean onQueryTextChange(String q) {
            // An empty query becomes null so the filter is cleared.
            String nextQuery = (q != null && q.length() > 0) ? q : null;
            Debugger.i(logtag, "onQueryTextChange: "+q+", "+tabState.currentTab);
            applySearchFilter(nextQuery);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String q) {
            String nextQuery = (q != null && q.length() > 0) ? q : null;
            Debugger.i(logtag, "onQueryTextSubmit: "+q+", "+tabState.currentTab);

            // On limited-key devices focus stays in the search view after submit.
            if (!DeviceChecks.isLimitedKeyDevice()) {
                clearSearchFocus();
            }

            applySearchFilter(nextQuery);
            return true;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Debugger.i(logtag, "searchView focusChange="+hasFocus);
            // Only an empty search view collapses, so a typed query stays visible.
            if (!hasFocus && searchView != null
                && (searchView.getQuery() == null || searchView.getQuery().length() == 0)) {
                // Collapse an empty search view when it loses focus.
                searchView.setIconified(true);
            }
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
}
