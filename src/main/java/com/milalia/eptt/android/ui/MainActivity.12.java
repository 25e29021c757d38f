package com.milalia.eptt.android.ui;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.MapController;
import com.milalia.eptt.android.res.AppResources;
import com.milalia.eptt.android.service.permissions.PermissionCallback;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.android.ui.custom.ValueSource;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.android.ui.fragments.AudioObserver;
import com.milalia.eptt.android.ui.fragments.DefaultFragmentListener;
import com.milalia.eptt.android.ui.fragments.ExtraListener;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.fragments.KeyObserver;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;

public class MainActivity extends PermissionAwareActivity implements
    SwipeRefreshLayout.b, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
    TabHost.OnTabChangeListener,
    NavDrawerController.NavigationListener,
    GroupPresenceFragment.Listener,
    RecordingFragment.RecordingListener,
    SendMessageFragment.Listener,
    SplashFragment.SplashListener,
    ViewMessageFragment.Listener, Observer {

    /**
     * These static fields are shared by every instance and outlive a recreated activity within the
     * same process.
     */
    private static boolean messagingEnabled;
    private static Intent pendingIntent;
    private static Bundle pendingBundle;
    private static boolean activationPending;
    protected String activationCode;
    protected Menu optionsMenu;
    private MapController mapController;
    private ListView listView;
    private boolean selectionRequested;
    private TextView statusText;
    private MapHolder mapHolder;
    private boolean splashDone;
    private RelativeLayout contentLayout;
    private int listPosition;
    private ListController callState;
    private boolean isRadioCall;
    private ContactList.Entry[] lastCallEntries;
    private ContactList.Entry selectedContact;
    private MainTab currentScreen;
    private boolean emergencyActive2;
    private PermissionCallback callService;
    private NavDrawerController actionBarHelper;
    private Toolbar toolbar;
    private Message pendingMessage;
    private Message pendingMessage2;
    private boolean fragmentsReady;
    private boolean busy;
    private boolean radioAlert;
    private String contactFilterText;
    private Timer reconnectTimer;
    private boolean configurationReady = false;
    private int lastTabIndex = Integer.MAX_VALUE;
    private ScreenState screenState = ScreenState.UNKNOWN;
    private TabHost tabHost = null;
    private PTTButton pttButton = null;
    private ContactList.Entry[] mapContacts = null;
    private GroupList.Entry selectedGroup = null;
    private Participant[] mapParticipants = null;
    private boolean inCall = false;
    private int callBlockReason = 0;
    private PendingMessageState pendingState = new PendingMessageState(true);
    public boolean restoreDefault = true;
    private ContactListController contactListController = new ContactListController(this);
    private GroupViewHandler groupSelectionHandler = new GroupViewHandler(this);
    private MessageListHandler alertObserver = new MessageListHandler(this);
    private ProvisionPresenter drawerListener = new ProvisionPresenter(this);
    private AuthWebViewPresenter authController = new AuthWebViewPresenter(this);
    private GroupStateHandler groupStateHandler = new GroupStateHandler(this);
    private InCallController callHandler = new InCallController(this);
    /**
     * Starts as the same object as drawerListener.
     */
    private ViewPresenter menuHandler = drawerListener;
    private FragmentListener defaultListener = new DefaultFragmentListener();
    private KeyObserver keyObserver = new KeyObserver(this);
    private AudioObserver audioObserver = new AudioObserver(this);
    private ExtraListener extraListener = new ExtraListener(this);
    /**
     * Starts as the same object as defaultListener.
     */
    private FragmentListener actionHandler = defaultListener;
    private boolean uiStateChanged = false;
    private boolean pendingUiStateChanged = false;
    private Participant selectedParticipant = null;
    private boolean layoutChanged = false;
    // Opaque red (0xFFFF0000)
    private int alertColor = -65536;

    /**
     * Always returns 45.
     */
    private final class FixedValueProvider implements ValueSource.Provider {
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

    /**
     * A ListController is created on first use. On later resumes the core listeners are removed
     * before the same controller is re-bound, so no listener is registered twice. isRadioCall ends
     * true once everything points at this activity.
     */
    private void resumeObservers() {
        Debugger.i("VHA", "resumeObservers: " + this + ", " + callState + ", " + isRadioCall);

        if (callState == null) {
            callState = new ListController(this, listView);
        } else {
            removeCoreListeners();
            callState.setActivity(this);
        }

        if (contactListController != null)
            contactListController.setActivity(this);
        if (groupSelectionHandler != null)
            groupSelectionHandler.setActivity(this);
        if (alertObserver != null)
            alertObserver.setActivity(this);
        if (mapHolder != null)
            mapHolder.setActivity(this);
        if (drawerListener != null)
            drawerListener.setActivity(this);
        if (authController != null)
            authController.setActivity(this);
        if (groupStateHandler != null)
            groupStateHandler.setActivity(this);
        if (callHandler != null)
            callHandler.setActivity(this);
        if (defaultListener != null)
            defaultListener.setActivity(this);
        if (keyObserver != null)
            keyObserver.setActivity(this);
        if (audioObserver != null)
            audioObserver.setActivity(this);
        if (extraListener != null)
            extraListener.setActivity(this);

        isRadioCall = true;
    }

    /**
     * Mirrors resumeObservers, detaching every helper by handing it null; isRadioCall ends false.
     */
    private void pauseObservers() {
        Debugger.i("VHA", "pauseObservers: " + this + ", " + callState + ", " + isRadioCall);

        if (callState != null) {
            // The cast gives the null argument a type, so the call binds to setActivity taking a
            // MainActivity.
            callState.setActivity((MainActivity) null);
        }
        if (contactListController != null) {
            contactListController.setActivity((MainActivity) null);
        }
        if (groupSelectionHandler != null) {
            groupSelectionHandler.setActivity((MainActivity) null);
        }
        if (alertObserver != null) {
            alertObserver.setActivity((MainActivity) null);
        }
        if (mapHolder != null) {
            mapHolder.setActivity((MainActivity) null);
        }
        if (drawerListener != null) {
            drawerListener.setActivity((MainActivity) null);
        }
        if (authController != null) {
            authController.setActivity((MainActivity) null);
        }
        if (groupStateHandler != null) {
            groupStateHandler.setActivity((MainActivity) null);
        }
        if (callHandler != null) {
            callHandler.setActivity((MainActivity) null);
        }
        if (defaultListener != null) {
            defaultListener.setActivity((MainActivity) null);
        }
        if (keyObserver != null) {
            keyObserver.setActivity((MainActivity) null);
        }
        if (audioObserver != null) {
            audioObserver.setActivity((MainActivity) null);
        }
        if (extraListener != null) {
            extraListener.setActivity((MainActivity) null);
        }

        isRadioCall = false;
    }

    public void goBackFromSendMessage() {
        // Builds a new Message from pendingMessage2, or null when there is none. Only split screen
        // switches the right view. A message with mid > 0 is shown in the messages tab and
        // pendingMessage2 is cleared so it is not shown again. Any other case falls back to the
        // map.
        pendingMessage = (pendingMessage2 != null) ? new Message(pendingMessage2) : null;
        Debugger.i("VHA", "goBackFromSendMessageFragment: " + pendingMessage);
        if (isSplitScreen()) {
            if ((pendingMessage != null) && (pendingMessage.mid > 0)) {
                pendingMessage2 = null;
                onTabChangedRightView(MainTab.messagesTab);
                actionHandler.showMessage(pendingMessage);
            } else {
                onTabChangedRightView(MainTab.mapTab);
            }
        }
    }

    /**
     * Without a focused view there is no window token, so nothing is hidden.
     */
    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Clearing the intent also clears the stored bundle. A non-null intent leaves the bundle
     * unchanged.
     */
    private void setSendMsgIntent(Intent intent) {
        Debugger.i("VHA", "setSendMsgIntent: " + intent);
        MainActivity.pendingIntent = intent;
        if (intent == null) {
            setMessageBundle(null);
        }
    }

    private void setMessageBundle(Bundle bundle) {
        Debugger.i("VHA", "setMessageBundle: " + bundle);
        MainActivity.pendingBundle = bundle;
    }

    /**
     * All three are required: the drawer layout exists, the contact list state is active, and
     * layout mode is 4.
     */
    private boolean isContactListDrawerVisible() {
        return ((findViewById(AppResources.Id.drawer_layout) != null) &&
                (screenState == ScreenState.CONTACT_LIST) && (getLayoutMode() == 4));
    }

    /**
     * With a stored bundle, default view restoration is turned off and the configuration is marked
     * not ready, so the send-message state is not overwritten. A null bundle changes nothing.
     */
    private void storeSendMessageIntent() {
        Debugger.i("VHA", "storeSendMessageIntent: " + pendingBundle);
        if (pendingBundle != null) {
            restoreDefault = false;
            configurationReady = false;
            contactListFragment.storeMessageBundle(pendingBundle);
        }
    }

    private void startSendMessageIntent() {
        Debugger.i("VHA", "startSendMessageIntent: " + pendingBundle);
        contactListFragment.startSendMessage();
    }

    private void removeDialogsBenignToIdleState() {
        Debugger.i("VHA", "removeDialogsBenignToIdleState: " + pendingState.leftView + ", " + pendingState.rightView);
        // Keep the map related dialogs while the map is shown
        if ((!isSplitScreen() && (pendingState.leftView != MainTab.mapTab)) ||
                (isSplitScreen() && (pendingState.rightView != MainTab.mapTab)))  {
            removeDialog(27);
            removeDialog(46);
            removeDialog(47);
            removeDialog(48);
        }
    }

    /**
     * The filter is stored even when entries is null.
     */
    private void removeFromFirstContactSelection(ContactList.Entry[] entries) {
        Debugger.i("VHA", "removeFromFirstContactSel: " + contactFilterText + ", " + entries);
        if (entries != null) {
            removeFromLastSelectedContacts(entries);
            if (contactFilterText != null) {
                for (ContactList.Entry entry : entries) {
                    if (contactFilterText.equals(entry)) {
                        contactFilterText = null;
                        break;
                    }
                }
            }
        }
        storeContactListFilter();
        Debugger.i("VHA", "removeFromFirstContactSel: " + contactFilterText);
    }

    /**
     * Acts only when the messages tab is current and messaging was off. The tab is re-entered so
     * it is rebuilt with messaging enabled. The flag is static and stays set for later instances.
     */
    public void onMessagingSupported() {
        Debugger.i("VHA", "messagingSupported: " + messagingEnabled + ", " + currentScreen);
        if (currentScreen == MainTab.messagesTab && !messagingEnabled) {
            messagingEnabled = true;
            onTabChanged(MainTab.messagesTab.getLabel());
        }
    }

    public void openEmailSupport() {
        DialogHelper.setSupportItem(-1);
        startActivity(new Intent(this, EmailSupportActivity.class));
    }

    /**
     * Location updates stop for every failure reason, including reasons that show no dialog.
     */
    public void handleAuthFailure(int failureReason) {
        Debugger.w("VHA", "handleAuthFailure: " + failureReason + ", " + menuHandler);
        DialogHelper.setErrorId(getDiagnosticInfo());
        stopLocationUpdates();

        // Each failure reason has its own dialog; other reasons show none
        switch (failureReason) {
            case 0: {
                // Removing before showing makes Android rebuild the dialog instead of reusing a
                // cached one, so it picks up the error id set above. The same pairing is used for
                // each case below.
                removeDialog(11);
                showDialog(11);
                break;
            }
            case 20: {
                removeDialog(50);
                showDialog(50);
                break;
            }
            case 31:  {
                removeDialog(52);
                showDialog(52);
                break;
            }
            case 45: {
                removeDialog(51);
                showDialog(51);
                break;
            }
        }
    }

    /**
     * True only for an outgoing, non-conference call whose contact is found in the contact list
     * and is a radio.
     */
    private boolean isRecentPttAlert(TimedCallHistEntry entry) {
        boolean status = false;

        if ((entry instanceof OutgoingCallHistEntry) && !UserHelper.isConferenceCall(entry)) {
            ContactList.Entry alertContact = UserHelper.findContactForCall(
                    entry,
                    getConfiguration(),
                    (ContactList) getListByType(0),
                    false);
            if ((alertContact != null) && ListHelper.isRadio(alertContact)) {
                status = true;
            }
        }

        Debugger.i("VHA", "isRecentAPttAlert: " + status);
        return status;
    }

    /**
     * A null callHandle takes its state from the selected list entry. Otherwise it comes from the
     * call. listenOnly defaults to false and listenCanInitiate to true, and both are kept when the
     * group is unknown. pttButton must already be set.
     */
    public void updateControls(final TimedCallHistEntry callHandle) {
        boolean listenOnly = false;
        boolean listenCanInitiate = true;
        if (callHandle == null) {
            List.Entry entry = getSelectedEntry();
            if (entry != null) {
                if (entry instanceof GroupList.Entry) {
                    listenOnly = ((GroupList.Entry) entry).listenOnly;
                } else if (entry instanceof ContactList.Entry) {
                    final ContactList.Entry alertContact = findContact(((ContactList.Entry) entry).id, ((ContactList.Entry) entry).username);
                    if ((alertContact != null) && ListHelper.isRadio(alertContact)) {
                        // On this path radioAlert is only ever set to true, so it otherwise keeps
                        // its earlier value.
                        radioAlert = true;
                    }
                }
            }
        } else {
            // Always reassigned here, and false for any incoming call.
            radioAlert = isRecentPttAlert(callHandle);
            if (callHandle instanceof IncomingCallHistEntry) {
                // listen-only group call
                GroupList groups = (GroupList) getListByType(1);
                GroupList.Entry incomingGroup = null;
                if (groups != null) {
                    incomingGroup = (GroupList.Entry) groups.getEntryById(((IncomingCallHistEntry) callHandle).groupId);
                }
                if (incomingGroup != null) {
                    listenOnly = incomingGroup.listenOnly;
                    listenCanInitiate = incomingGroup.canInitiate;
                }
            }
        }

        setListenOnlyButton(listenOnly, AppResources.ResourceStrings.pushToListen);

        updatePttSoftKey(callHandle != null);

        pttButton.setEnabled(listenCanInitiate);
    }

    /**
     * Only mapTab is remapped; any other tab is returned unchanged. Tabs are tried in order:
     * contacts, groups, messages, map (single pane only, since split screen shows the map on the
     * right), then recents.
     */
    public MainTab getDefaultLeftViewState(MainTab pendingTab) {
        MainTab newTab = MainTab.contactsTab;
        if (pendingTab == MainTab.mapTab) {
            if (isTabEnabled(MainTab.contactsTab)) {
                newTab = MainTab.contactsTab;
            } else if (isTabEnabled(MainTab.groupsTab)) {
                newTab = MainTab.groupsTab;
            } else if (isTabEnabled(MainTab.messagesTab)) {
                newTab = MainTab.messagesTab;
            } else if (isTabEnabled(MainTab.mapTab)) {
                newTab = !isSplitScreen() ? MainTab.mapTab : MainTab.contactsTab;
            } else if (isTabEnabled(MainTab.recentsTab)) {
                newTab = MainTab.recentsTab;
            } else {
                Debugger.i("VHA", "getDefaultLeftViewState: override as Contacts: " + pendingTab);
                newTab = MainTab.contactsTab;
                if (getConfiguration() != null) {
                    getConfiguration().featureKeys[pendingTab.getMenuOrder()] = true;
                }
            }
        } else {
            newTab = pendingTab;
        }
        Debugger.i("VHA", "getDefaultLeftViewState: " + pendingTab + " -> " + newTab);
        return newTab;
    }

    public void resetTabOnBack() {
        if (getContactManager() != null) {
            getContactManager().clearSelection();
        }
        if (pendingState.rightView == MainTab.messagesTab) {
            onTabChangedRightView(MainTab.mapTab);
        }
    }

    /**
     * The signal level is kept as the block reason, and only zero allows a call.
     */
    public boolean canStartCall() {
        callBlockReason = getSignalLevel();
        Debugger.i("VHA", "canStartCall: " + callBlockReason);
        return (callBlockReason == 0);
    }

    /**
     * onTabChanged runs first, and then the tab widget, tab host and navigation drawer are moved
     * to the same tab ordinal.
     */
    private void reloadUi() {
        final MainTab tab = pendingState.leftView;
        TabWidget widget = null;
        if (tabHost != null) {
            widget = tabHost.getTabWidget();
        }
        Debugger.i("VHA", "reloadUi: " + tab);
        if (tab != null) {
            onTabChanged(tab.getLabel());
            if (widget != null) {
                widget.setCurrentTab(tab.getOrdinal());
            }
            if (tabHost != null) {
                tabHost.setCurrentTab(tab.getOrdinal());
            }
            selectNavigationItem(tab.getOrdinal());
        }
    }

    /**
     * The tab view is enabled, made focusable and made visible first, because requestFocus has no
     * effect on a view that is not focusable and visible.
     */
    public void requestMapFocus() {
        View mapTabView = null;
        if ((tabHost != null) && (tabHost.getTabWidget() != null)) {
            mapTabView = tabHost.getTabWidget().getChildTabViewAt(MainTab.mapTab.getOrdinal());
        }
        Debugger.i("VHA", "requestFocusMap: " + tabHost + ", " + mapTabView);
        if (mapTabView != null) {
            mapTabView.setEnabled(true);
            mapTabView.setFocusable(true);
            mapTabView.setVisibility(View.VISIBLE);
            mapTabView.requestFocus();
        }
    }

    /**
     * The selection request is recorded only while visible, but the list takes focus in either
     * case.
     */
    private void selectListItem(boolean select) {
        Debugger.i("VHA", "selectListItem: " + select);
        if (listView != null) {
            if (visible) {
                selectionRequested = select;
                if (menuHandler != null) {
                    Debugger.i("VHA", "selectListItem: " + menuHandler);
                    menuHandler.refreshSelection();
                }
            }
            listView.setFocusable(true);
            listView.requestFocus();
        }
    }

    public void closeNavigationDrawer() {
        if (actionBarHelper != null && actionBarHelper.isDrawerOpen()) {
            actionBarHelper.closeDrawer();
        }
    }

    /**
     * Marks the splash as done and turns off default restoration so the given views are not
     * replaced. pendingState's copy of the flag is kept in step.
     */
    public void overrideViewState(final MainTab leftView, final MainTab rightView) {
        splashDone = true;
        configurationReady = false;
        restoreDefault = false;
        if (pendingState != null) {
            pendingState.restoreDefault = restoreDefault;
        }
        Debugger.i("VHA", "overrideViewState: " + leftView + ", " + rightView + ", " + pendingState);
        setListViewState(leftView);
        setPendingUiState(rightView);
        Debugger.i("VHA", "overrideViewState: out: " + pendingState);
    }

    /**
     * Only tabs with an ordinal above -1 are touched, and only enabled ones update their drawer
     * item. The toolbar title needs a non-null pendingState.leftView.
     */
    private void updateTitles() {
        if (actionBarHelper != null) {
            for (MainTab tab : MainTab.getTabs()) {
                int order = tab.getOrdinal();
                boolean inMenu = isTabEnabled(tab);
                if (order > -1) {
                    tab.setLabel((String) null);
                    tab.setDrawerLabel(null);
                    if (inMenu) {
                        actionBarHelper.setNavigationItemText(tab.getOrdinal(), tab.getDrawerLabel());
                        actionBarHelper.setNavigationItemContentDesc(tab.getOrdinal(), tab.getLabel());
                    }
                }
            }
        }

        toolbar = (Toolbar) findViewById(AppResources.Id.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.setTitle(pendingState.leftView.getLabel());
        }
    }

    /**
     * During a call, the call ends only when none is active or the right view is locked; otherwise
     * the key does nothing. Outside a call the activity finishes.
     */
    @Override
    protected void closeOnPowerKey() {
        closeNavigationDrawer();
        if (isInCall()) {
            if (!hasActiveCall() || isRightViewLocked()) {
                Debugger.i("VHA", "END KEY PRESSED, end call");
                refreshInCall();
            }
        } else {
            finish();
        }
    }

    /**
     * Returns null when there is no list or adapter.
     */
    public ContactList.Entry getContactAt(final int position) {
        return (listView != null && listView.getAdapter() != null) ?
                (ContactList.Entry) getItemOfClass(listView.getAdapter(), position, ContactList.Entry.class) :
                null;
    }

    public GroupList.Entry getGroupAt(final int position) {
        return (listView != null && listView.getAdapter() != null) ?
                (GroupList.Entry) getItemOfClass(listView.getAdapter(), position, GroupList.Entry.class) :
                null;
    }

    public TimedCallHistEntry getListItemAt(final int position) {
        return (listView != null && listView.getAdapter() != null) ?
                (TimedCallHistEntry) getItemOfClass(listView.getAdapter(), position, TimedCallHistEntry.class) :
                null;
    }

    /**
     * A call placed from this device yields its participants minus the local user. Any other call
     * yields its originator. Returns null rather than an empty array when no contact matches.
     */
    private ContactList.Entry[] getContactsForCall(OutgoingCallHistEntry lastCallEntry) {
        ArrayList<ContactList.Entry> entries = new ArrayList<ContactList.Entry>();
        if ((lastCallEntry != null)) {
            if (lastCallEntry.mobileOriginated && (lastCallEntry.participants != null)) {
                // do participant lookups, make sure you can't add yourself
                final int myId = (getConfiguration() != null) ? getConfiguration().userId : -1;
                final String myPocId = (getConfiguration() != null) ? getConfiguration().username : null;
                for (CallHistEntry.Participant tx : lastCallEntry.participants) {
                    if ((tx != null) && !UserHelper.isSameCallParticipant(tx, myId, myPocId)) {
                        final ContactList.Entry contact = findContact(tx.userId, tx.username);
                        if (contact != null) {
                            entries.add(contact);
                        }
                    }
                }
            } else if (!lastCallEntry.mobileOriginated && (lastCallEntry.originator != null) &&
                    UserHelper.isValidCallParticipant(lastCallEntry.originator)) {
                final ContactList.Entry contact = findContact(lastCallEntry.originator.userId, lastCallEntry.originator.username);
                if (contact != null) {
                    entries.add(contact);
                }
            }
        }
        return (entries.size() > 0) ? entries.toArray(new ContactList.Entry[entries.size()]) : null;
    }

    /**
     * Assumes the group list is loaded; only a null event returns null.
     */
    private GroupList.Entry getGroupForEvent(IncomingCallHistEntry highlighedGroupEvent) {
        return (highlighedGroupEvent != null) ?
                (GroupList.Entry) getListByType(1).getEntryById(highlighedGroupEvent.groupId) :
                null;
    }

    /**
     * Skipped when ad hoc contacts or a group are already on the map, or when there is no contact
     * list. Only contacts with a location are added. fragmentsReady is set only when at least one
     * contact is added.
     */
    public void showContactsOnMap() {
        List list = getListByType(0);
        Debugger.i("VHA", "showContactsOnMap: " + mapContacts + ", " + selectedGroup + ", " + mapParticipants);
        if (mapContacts != null || selectedGroup != null || list == null) {
            Debugger.w("VHA", "Skip showContactsOnMap: "+mapContacts + ", " + selectedGroup + ", " + list);
            return;
        }

        final ArrayList<ContactList.Entry> entries = new ArrayList<ContactList.Entry>();
        ContactList.ContactListIterator iterator = (ContactList.ContactListIterator) list.iterator();
        while (iterator.hasNext()) {
            final ContactList.Entry entry = iterator.next();
            if ((entry != null) && entry.hasLocation) {
                entries.add(entry);
            }
        }
        if (entries.size() > 0) {
            setMapContactNames(entries.toArray(new ContactList.Entry[0]));
            if (mapController != null) {
                mapController.setGroup((GroupList.Entry) null);
                mapController.setAdhocGroup(mapContacts != null);
            }
            fragmentsReady = true;
        } else {
            Debugger.w("VHA", "Skip showContactsOnMap: entriesArray empty");
        }
    }

    /**
     * True when the call was transferred, or when the call was not transferred and any last-call
     * contact takes messages, or when the selected contact takes messages.
     */
    boolean lastCallCanRxMessages() {
        boolean rxAdhoc = false;

        if ((callState != null) && !callState.isCallTransferred() && (lastCallEntries != null)) {
            for (ContactList.Entry lastEntry : lastCallEntries) {
                if ((lastEntry != null) && lastEntry.rxMessages) {
                    rxAdhoc = true;
                    break;
                }
            }
        }
        Debugger.w("VHA", "lastCallCanRxMessages: rx=" + ((callState != null) && callState.isCallTransferred()) + ", rxAdhoc=" + rxAdhoc +
                ", rxAlert=" + ((selectedContact != null) && selectedContact.rxMessages));
        return ((callState != null) && (callState.isCallTransferred() || rxAdhoc)) || ((selectedContact != null) && selectedContact.rxMessages);
    }

    public ContactList.Entry findContact(final int id, String pocId) {
        return ListHelper.getContact(getListByType(0), id, pocId);
    }

    /**
     * Positive ids are looked up by id, and any other id by name.
     */
    private GroupList.Entry findGroup(final int id, String name) {
        return ((GroupList) getListByType(1) != null) ?
                (id > 0 ? (GroupList.Entry) getListByType(1).getEntryById(id) : (GroupList.Entry) getListByType(1).getEntry(name)) : null;
    }

    /**
     * The array is sized to receivers.length, but null receivers are skipped without leaving a
     * gap, so unused slots stay null at the end. For example, receivers [a, null, b] give
     * [contact(a), contact(b), null]. Slots can also be null when findContact finds no match.
     */
    private ContactList.Entry[] getReceiverEntries(MessageReceiver[] receivers) {
        ContactList.Entry[] entries = null;
        if (receivers != null) {
            entries = new ContactList.Entry[receivers.length];
        }
        if (entries != null) {
            int index = 0;
            for (MessageReceiver receiver : receivers) {
                if (receiver != null) {
                    entries[index++] = findContact(receiver.uid, receiver.username);
                }
            }
        }
        return entries;
    }

    /**
     * Acts only in split screen with groups on the left, members on the right and sub-tab 0
     * selected.
     */
    public void updateGroupMember() {
        if (isSplitScreen() && (getUiState() == MainTab.groupsTab)
                && (getPendingUiState() == MainTab.membersTab) && (TextResources.getSelectedSubTab() == 0)) {
            final GroupList list = (GroupList) getListByType(1);
            final GroupMemberList memberList = (GroupMemberList) getListByType(2);
            if ((contactListFragment != null) && (list != null) && (memberList != null)) {
                contactListFragment.showGroupMembers(list.getEntryByGid(memberList.id));
            }
        }
    }

    /**
     * Returns null for empty input, when the parse throws, or when the b check on the parsed
     * number fails. The national format is used when the SIM country matches countryCode.
     * Otherwise the number is formatted for the SIM country.
     */
    public String formatNumber(String number, String countryCode) {
        Debugger.s("VHA", "Format number: " + number + ", cc=" + countryCode);
        if (TextResources.hasText(number)) {
            final com.google.a.a.h phoneUtil = com.google.a.a.h.a();
            try {
                final com.google.a.a.j.a numberProto = phoneUtil.a(number, countryCode);
                if (phoneUtil.b(numberProto)) {
                    String deviceCC = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
                    if (deviceCC.equalsIgnoreCase(countryCode)) {
                        Debugger.s("VHA", "Format number " + number + " for in country");
                        return phoneUtil.a(numberProto, com.google.a.a.h.a.NATIONAL);
                    } else {
                        Debugger.s("VHA", "Format number " + number + " for my countryCode=" + deviceCC);
                        return phoneUtil.a(numberProto, deviceCC);
                    }
                }
            } catch (com.google.a.a.g e) {
                Debugger.e("VHA", "NumberParseException was thrown: " + e.toString());
            }
        }
        return null;
    }

    /**
     * emergencyActive2 keeps permissions from being requested more than once, until
     * resetPermissions runs. Nothing is requested before a configuration exists.
     */
    private void checkPermissions() {
        if ((!emergencyActive2) && (getConfiguration() != null)) {
            Debugger.s("VHA", "checkPermissions");
            requestPermissions(PermissionChecker.PERMISSIONS, 9, true);
            emergencyActive2 = true;
        }
    }

    /**
     * Allows the next checkPermissions call to request again.
     */
    private void resetPermissions() {
        emergencyActive2 = false;
        callService = null;
    }

    /**
     * activationPending and dialog 7 are always cleared. The optional set are the dialogs
     * handleAuthFailure shows.
     */
    public void clearCallDialogs(boolean allErrorDialogs) {
        activationPending = false;
        removeDialog(7);
        if (allErrorDialogs) {
            removeDialog(11);
            removeDialog(50);
            removeDialog(51);
            removeDialog(52);
        }
    }

    public boolean getBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Named locations take priority. Otherwise contacts are shown outside a call and participant
     * locations during one.
     */
    private void startShowingMapData() {
        if (mapController != null) {
            mapController.startMyLocationUpdating();
        }
        NamedLocationInfo[] namedLocations = (callState != null) ?
                callState.getNamedLocations()
                : null;
        Debugger.s("VHA", "startShowingMapData: " + mapController + ", " + namedLocations + ", " + inCall);
        if (namedLocations != null) {
            populateMap(namedLocations);
        } else if (!inCall) {
            showContactsOnMap();
        } else {
            updateParticipantLocations();
        }
    }

    /**
     * updateCurrentScreen must run first, because the left view is copied from currentScreen.
     */
    private void updateDefaultView() {
        updateCurrentScreen();
        pendingState.leftView = currentScreen;
        Debugger.s("VHA", "updateDefaultView: " + pendingState.leftView);
    }

    /**
     * The dialog appears only while the activity runs. The reconnect timer is cancelled whenever
     * one exists, but an exit is scheduled only while running.
     */
    @Override
    protected void showFatalError() {
        boolean running = isActivityRunning();
        Debugger.e("VHA", "showFatal: " + running);
        if (running) {
            DialogHelper.setErrorId(18);
            // Dialogs 0 and 55 are removed so 55 is rebuilt with error id 18 rather than reused
            // from the cache.
            removeDialog(0);
            removeDialog(55);
            showDialog(55);
        }
        if (reconnectTimer != null) {
            cancelTimer(true);
            if (running) {
                scheduleExit(true);
            }
        }
    }

    public PendingMessageState getViewStateHolder() {
        return pendingState;
    }
}
