package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.AppResources;
import com.milalia.eptt.android.service.LoginResult;
import com.milalia.eptt.android.service.ServiceRunningChecker;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.android.service.permissions.PermissionRequest;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import java.util.ArrayList;
import java.util.Observer;

public class MainActivity
        extends PermissionAwareActivity
        implements SwipeRefreshLayout.b,
        View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        TabHost.OnTabChangeListener,
        NavDrawerController.NavigationListener,
        GroupPresenceFragment.Listener,
        RecordingFragment.RecordingListener,
        SendMessageFragment.Listener,
        SplashFragment.SplashListener,
        ViewMessageFragment.Listener,
        Observer
        {

    /**
     * Which screen the activity last built. determineView and viewProvision compare against it so
     * that a screen is not torn down and rebuilt when it is already showing.
     */
    private enum ScreenState {
        UNKNOWN,
        SPLASH,
        UNREGISTERED,
        PROVISION,
        USER_AUTHENTICATION,
        CONTACT_LIST
    }

    private ListController callState;

    private LocationErrorHandler messageHandler;

    private ViewLeft drawerListener = new ViewLeft(this);
    private AuthWebViewPresenter authController = new AuthWebViewPresenter(this);
    /**
     * Starts as the drawer controller. showAuthenticationView switches it to authController, and
     * viewProvision switches it back, so back presses and pause go to whichever screen is active.
     */
    private ViewLeftEx menuHandler = drawerListener;

    private FragmentListener actionHandler = defaultActionHandler;

    private NavDrawerController actionBarHelper;

    private MapViewWrapper mapController;

    /**
     * Created here and never reassigned in this class, so determineView reads leftTab without a
     * null check.
     */
    private PendingMessageState tabState = new PendingMessageState(true);

    private boolean splashDone;

    public boolean restoreDefault = true;

    private boolean fragmentAttached;

    private boolean destroyed;
    private boolean configurationReady = false;

    // Last error reported by the service
    private int lastTabIndex = Integer.MAX_VALUE;
    private MainTab currentScreen;
    private ScreenState screenState = ScreenState.UNKNOWN;

    private int callEndReason = -1;
    private boolean inCall = false;
    private boolean callActive;

    private boolean ignoreTabChange = false;

    private boolean permissionRetryPending;

    private Message pendingMessage;

    private boolean leftByUser;

    private PermissionRequest callService;

    private Button emergencyButton;

    private SearchView searchView;

    protected String activationCode;

    private boolean hasMapTab;

    /**
     * Static, so the value is shared by every instance of this activity and outlives a recreated
     * one.
     */
    private static boolean activationPending;

    private ScreenConfig dividerDragState;

    /**
     * Static, like activationPending. When set, onPause drops the map fragment and forgets the
     * open message id.
     */
    private static boolean configApplied;

    private boolean emergencyActive;

    private ListView listView;

    private android.support.v4.app.i currentFragment;

    private SwipeRefreshLayout refreshLayout;

    private boolean emailSupportSuccess, emailSupportPending;

    private Toolbar toolbar;

    private boolean pendingSetup;

    private int savedIndex;

    private boolean expanded;

    private boolean resumeReady = false;

    private boolean actionPending = false;

    private boolean gpsInitialized = false;

    private Participant ownParticipant = null;

    private int viewMode = 1;

    // Id of the last protector dialog created
    private int lastOrientation = -1;

    /**
     * The ARGB int 0xFFFF0000, which is opaque red.
     */
    private int highlightColor = -65536;

    final Handler handler = new Handler();

    /**
     * Supplies dialog id 45, which onCreateDialog and onPrepareDialog route to messageHandler.
     */
    private final class PopupDialogIdProvider implements LocationErrorHandler.DialogIdProvider {
        @Override
        public int getDialogId() {
            return 45;
        }
    }

    @Override
    public void onResume() {
        Debugger.i("VHA", "onResume vha=" + Integer.toHexString(System.identityHashCode(this)));
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResumeFragments() {
        Debugger.i("VHA", "onResumeFragments vha=" + Integer.toHexString(System.identityHashCode(this)));

        // The activity is live again after a resume, even if it was marked destroyed earlier.
        destroyed = false;

        // Defer the resume work until the activity is ready for it
        if (resumeReady)
            onResumeInternal();
        else
            actionPending = true;

        super.onResumeFragments();
    }

    /**
     * A bound service reporting last error 18 is treated as fatal. Otherwise initialisation
     * continues. An unbound service makes the activity retry binding after 100 ms.
     */
    private void onResumeInternal() {
        Debugger.i("VHA", "onResumeInternal: " + ServiceRunningChecker.isServiceRunning(this));

        if (bound) {
            Debugger.i("VHA", "onResume -> service is bound ...");
            if (service.getLastError() == 18) {
                handleFatalError();
            } else {
                init2(false);
            }
        } else if (!bound) {

            Debugger.i("VHA", "onResume -> service is not bound");
            handler.postDelayed(bindServiceRunnable, 100);
        }
    }

    /**
     * The user left the active app by way of the home button or the recents button, etc.
     */
    @Override
    public void onUserLeaveHint() {
        Debugger.i("VHA", "onUserLeaveHint: " + splashDone);

        // Only a leave before the splash has finished forces the default view on return. The state
        // goes to the service only while bound.
        if (!splashDone) {
            leftByUser = true;

            restoreDefault = true;
            if (tabState != null) {
                tabState.restoreDefault = leftByUser;
                if (bound && service != null) {
                    service.updateState(tabState);
                }
            }
        }

        // Runs on every user leave, whether or not the splash has finished.
        disableEndlessAlert();
    }


    /**
     * The step order matters. Handlers pause before enterBackground pushes tabState to the
     * service. The map fragment and message id are cleared only after that push. super.onPause
     * runs last.
     */
    @Override
    public void onPause() {
        Debugger.i("VHA", "onPause: " + this.currentScreen + ", " + bound + ", "
                + isFinishing() + ", " + this.configurationReady + ", " + this.restoreDefault
                + ", " + (tabState != null ? tabState.leftTab : null) + ", " + configApplied + ", " + this);

        stopRecordingDot();
        this.gpsInitialized = false;

        menuHandler.pause();
        actionHandler.pause();

        enterBackground();

        if (dividerDragState != null) {
            dividerDragState.storeScreenConfig();
        }

        if (configApplied) {
            removeMapFragment();
            if (this.tabState != null) {
                this.tabState.messageId = -1;
            }
        }

        // During a call the wake lock is kept so the device stays awake in the background.
        if (!inCall) {
            releaseWakeLock();
        }

        super.onPause();
    }


    private void enterBackground() {
        Debugger.i("VHA", "binderEnterBackground: " + bound);

        // Without a bound service there is nowhere to store state, so emergency mode and the
        // contact filter are also left untouched.
        if (!bound) {
            return;
        }

        setEmergencyCallMode(false, null);

        storeContactListFilter();

        if (this.tabState != null) {
            this.tabState.message = new Message(this.pendingMessage);
            // A leave by the user always forces restoreDefault to true. Otherwise the current flag
            // is kept.
            this.tabState.restoreDefault = this.leftByUser ? true : this.restoreDefault;
            service.updateState(this.tabState);
        }
    }

    /**
     * The view is rebuilt only when no call is in progress. Resetting screenState to UNKNOWN lets
     * determineView take its first-entry paths again, such as the provisioning teardown and the
     * contact list in state 4.
     */
    public void registerPowerKeyReceiver() {
        Debugger.i("VHA", "determineViewReload, inCall=" + inCall + ", " + screenState);

        addCoreListeners();

        if (!this.inCall) {
            this.screenState = ScreenState.UNKNOWN;

            prepareReload();

            setListViewState(getViewStateType());

            if (service != null) {
                service.updateState(tabState);
            }

            determineView(true);
        }
    }


    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        Debugger.w("VHA", "onCreateDialog: " + id);

        switch (id) {
            case 27:
            case 47:
            case 46:
                if (mapController != null)
                    dialog = mapController.createDialog(id);
                break;
            case 55:
                dialog = DialogHelper.createActivityDialog((PermissionAwareActivity) this, id);
                break;
            case 53:
            case 54:
                // Only ids 53 and 54 are recorded here. They are still built by DialogHelper like
                // id 55.
                this.lastOrientation = id;
                dialog = DialogHelper.createActivityDialog((PermissionAwareActivity) this, id);
                break;
            case 45:
                if (this.messageHandler != null) {
                    dialog = this.messageHandler.onCreateDialog(id);
                }
                break;
            default:
                dialog = DialogHelper.createDialog(this, id);
                break;
        }

        // Ids that no handler builds, or whose handler is absent, fall back to the framework.
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        Debugger.i("VHA", "onPrepareDialog: " + id + ", " + dialog);

        switch (id) {
            case 27:
            case 47:
            case 46:
                // The map ids are passed to mapController's dismiss handler at prepare time.
                // super.onPrepareDialog still runs for every id.
                if (mapController != null) {
                    mapController.onDialogDismissed(id, dialog);
                }
                break;
            case 45:
                if (this.messageHandler != null) {
                    this.messageHandler.onPrepareDialog(id, dialog);
                }
                break;
            default:
                DialogHelper.prepareDialog(this, id, dialog);
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onBackPressed() {
        // On devices that close search on back, the search is cleared first, and the same press
        // then still goes through the handlers below.
        if (DeviceChecks.closesSearchOnBack() && isSearchActive()) {
            refreshInCall();
        }

        // The active screen handler and then the action handler may consume the press. The
        // activity goes back only if neither does.
        if (!menuHandler.handleBack() && !actionHandler.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * extras must not be null. Only the first matching flag is acted on, so the order of these
     * checks sets their priority.
     */
    private void processExtras(Bundle extras) {

        if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.CONTACTS")) {
            Debugger.i("VHA", "processExtras: EXTRA_CONTACTS");

            setListViewState(MainTab.contactsTab);
            this.configurationReady = true;
            this.restoreDefault = false;
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.GROUPS")) {
            Debugger.i("VHA", "processExtras: EXTRA_GROUPS");

            setListViewState(MainTab.groupsTab);
            this.configurationReady = true;
            this.restoreDefault = false;
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.MAP")) {
            Debugger.i("VHA", "processExtras: EXTRA_MAP");

            if (isSplitScreen()) {
                onTabChangedRightView(MainTab.mapTab);
            } else {
                setListViewState(MainTab.mapTab);
                this.configurationReady = true;
                this.restoreDefault = false;
            }
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.MESSAGES")) {
            hideRxNewMessageDialog();

            // With a search open, the message notification still hides its dialog but does not
            // change the view.
            if (isSearchActive() == true)
                return;

            Debugger.i("VHA", "processExtras: EXTRA_MESSAGES");
            overrideViewState(MainTab.messagesTab, MainTab.messagesTab);
            if (service != null && service.getMessageStore() != null) {
                service.getMessageStore().markAllRead();
            }
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.RECENTS")) {
            Debugger.i("VHA", "processExtras: EXTRA_RECENTS");

            overrideViewState(MainTab.recentsTab, MainTab.recentsTab);
            this.configurationReady = false;
            this.restoreDefault = false;
        } else if (extras.getBoolean("com.milalia.eptt.android.IS_EMERGENCY_CALL")) {
            Debugger.i("VHA", "processExtras: EXTRA_IS_EMERGENCY_CALL");

            this.emergencyActive = true;
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.START_CALL") && isCallAllowed()) {

            // Bundle.getInt returns 0 for a missing key, and the autoboxed value is never null, so
            // the cancel always runs.
            Integer requestCode = extras.getInt("requestCode");
            if (requestCode != null) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(requestCode.intValue());
            }

            Integer pipeMode = extras.getInt("type");

            Debugger.i("VHA", "processExtras: EXTRA_START_CALL: " + pipeMode);

            // type 0 starts an ad hoc call to the serialized "contacts" list, and type 1 starts an
            // alert call to "group". Any other value starts nothing. Each selected key must be
            // present, because its value is dereferenced directly.
            if (pipeMode.intValue() == 0) {
                ArrayList<MessageReceiver> resultList = (ArrayList<MessageReceiver>) extras.getSerializable("contacts");

                ContactList.Entry[] entries = getReceiverEntries(resultList.toArray(new MessageReceiver[resultList.size()]));

                Debugger.i("VHA", "processExtras: EXTRA_START_CALL: contacts");

                // The call starts only when the first receiver resolved to a contact.
                if (entries != null && entries.length > 0 && entries[0] != null) {
                    startAdhocCall(entries);
                }
            } else if (pipeMode.intValue() == 1) {
                MessageReceiver group = (MessageReceiver) extras.getSerializable("group");

                Debugger.i("VHA", "processExtras: EXTRA_START_CALL: group: " + group.username + ", " + group.uid);

                // Nothing happens when no group matches both uid and username.
                GroupList.Entry entry = findGroup(group.uid, group.username);

                if (entry != null) {
                    startAlertCall(entry);
                }
            }
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG_LIST")) {
            hideRxNewMessageDialog();

            if (isSearchActive() == true)
                return;

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
            setListViewState(MainTab.messagesTab);
            this.configurationReady = false;
            this.restoreDefault = false;

            Debugger.i("VHA", "processExtras: EXTRA_VIEW_MSG_LIST");
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.VIEW_MSG")) {
            hideRxNewMessageDialog();

            if (isSearchActive() == true)
                return;

            // Opening a message needs the service, so this intent is ignored until one exists.
            if (service == null)
                return;

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
            this.fragmentAttached = true;
            overrideViewState(MainTab.messagesTab, MainTab.messagesTab);

            int mid = extras.getInt("mid");

            Debugger.i("VHA", "processExtras: EXTRA_VIEW_MSG: " + mid + ", " + menuHandler + ", " + this.callState + ", " + service);

            // A negative mid means the message could not be identified, and the user gets a toast
            // instead.
            if (mid >= 0) {
                MessageMetaData table;
                if (this.listView != null) {
                    table = (MessageMetaData) getItemOfClass(
                            this.listView.getAdapter(),
                            this.listView.getSelectedItemPosition(),
                            MessageMetaData.class);
                } else {
                    table = null;
                }

                // The selected list row supplies full metadata when it is a message. Otherwise a
                // bare MessageMetaData carrying only the mid is used.
                if (table != null) {
                    setMessageMetaData(table);
                } else {
                    Debugger.w("VHA", "processExtras: EXTRA_VIEW_MSG: null MessageMetaData: " + this.listView);
                    MessageMetaData mmd = new MessageMetaData();
                    mmd.mid = mid;
                    setMessageMetaData(mmd);
                }
                // The id goes to the service so the open message can be restored after a pause.
                this.tabState.messageId = mid;
                if (service != null) {
                    service.updateState(tabState);
                }
                if (this.callState != null) {
                    menuHandler.selectMessage(mid);
                }
            } else {
                Debugger.e("VHA", "Fail processExtras: EXTRA_VIEW_MSG: " + mid);
                showToast(this, AppResources.ResourceStrings.msg_view_fail);
            }
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.MARK_MSG")) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
            setListViewState(MainTab.messagesTab);
            this.configurationReady = true;
            this.restoreDefault = false;

            Debugger.i("VHA", "processExtras: EXTRA_MARK_MSG");
            int[] mids = extras.getIntArray("mids");

            // Only the first id in "mids" is marked, with mark type 1.
            if (mids != null && mids.length > 0) {
                markMessage(mids[0], 1);
            } else {
                Debugger.e("VHA", "Fail processExtras: EXTRA_MARK_MSG: " + mids);
                showToast(this, AppResources.ResourceStrings.msg_mark_read_fail);
            }
        } else if (extras.getBoolean("com.milalia.eptt.android.ViewHandlerActivity.MARK_ALL_MSGS")) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
            setListViewState(MainTab.messagesTab);
            this.configurationReady = true;
            this.restoreDefault = false;

            Debugger.i("VHA", "processExtras: EXTRA_MARK_ALL_MSGS");
            markAllMessagesAsRead();
        } else if (extras.getBoolean("com.milalia.eptt.android.EXTRA_WAKE", false)) {
            Debugger.i("VHA", "processExtras: WAKE");

            acquireWakeLock(false);

        } else if (extras.getBoolean("com.milalia.eptt.android.REQUEST_PERMISSION", false)) {
            String[] permissions = extras.getStringArray("com.milalia.eptt.android.EXTRA_PERMISSIONS");
            // -1 is the default for a missing code. A request is kept only with a permission list
            // and a code of 0 or more, but the saved tabs are restored either way.
            int requestCode = extras.getInt("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", -1);

            Debugger.i("VHA", "processExtras: EXTRA_REQUEST_PERMISSIONS: " + requestCode + ", " + screenState);

            if (permissions != null && requestCode >= 0) {
                this.callService = new PermissionRequest(permissions, requestCode, true);
            }

            this.restoreDefault = false;
            overrideViewState(tabState.leftTab, tabState.rightTab);
        } else if (extras.getBoolean("com.milalia.eptt.android.FATAL", false)) {
            Debugger.e("VHA", "processExtras: EXTRA_FATAL_ERROR");
            handleFatalError();
        } else {
            Debugger.s("VHA", "ignore extras: " + extras);
        }
    }

    /**
     * Builds the screen from the service state. With no service, state and entryStatus are -1, and
     * the method clears its progress and dialogs before bailing.
     */
    public void determineView(boolean force) {
        int state;
        int entryStatus;

        if (service != null) {
            state = service.getState();

            SortableEntry sortable = getCurrentEntry();
            entryStatus = (sortable != null
                    ? sortable.getStatus() : -1);
        } else {
            state = -1;
            entryStatus = -1;
        }

        Debugger.i("VHA", "determineView: callEndReason: " + callEndReason
                + ", LVS: " + tabState.leftTab
                + ", S: " + state + ", E: " + lastTabIndex + ", " + bound + ", " + service + ", force="
                + force + ", " + screenState);

        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }

        setProgressBarIndeterminateVisibility(false);

        removeDialog(0);
        removeDialog(26);

        // Dialog 15 is removed only when the current entry reports status 3.
        if (entryStatus == 3) {
            removeDialog(15);
        }

        // Error 18 is checked before the bound check, so a fatal error is handled even without a
        // service.
        if (lastTabIndex == 18) {
            Debugger.e("VHA", "App fatal exceptioned");
            handleFatalError();
            return;
        }

        if (!bound || service == null) {
            Debugger.i("VHA", "Bailing on determineView");
            return;
        }

        // Only the connected paths below (in a call, or state 4) set this back to true.
        this.hasMapTab = false;

        // During a call the service state is ignored and the contact list is kept.
        if (inCall) {
            if (this.callActive) {
                // callActive is set by viewNetworkOffline, so the offline state is cleared once,
                // on the first connected pass after it.
                this.callActive = false;
                DialogHelper.clearOfflineState(this, true);
            }

            updateCallViews();
            showContactList(force);

            refreshCallState();
            this.hasMapTab = true;
        } else {
            if (mapController != null) {
                mapController.setClusteringAllowed(true);
            }

            switch (state) {
                case 0:
                case 1:

                    if (this.permissionRetryPending) {
                        Debugger.i("VHA", "determineView reactivateIsPending: " + state + ", config: " + this.activationCode);
                        this.permissionRetryPending = false;
                        viewProvision();

                        if (this.activationCode != null)
                            activate(activationCode);
                    } else {
                        if (getProvisionConfig() == null) {
                            Debugger.i("VHA", "determineView proconfig");
                            if (!openOAuthIfEnabled()) {
                                viewProvision();
                            }
                        } else {
                            if (getUserConfig() == null) {
                                // State 0 with a provision config but no user config starts the
                                // service, unless the user is already on the provisioning screen.
                                if (state == 0 &&
                                        this.screenState != ScreenState.PROVISION) {
                                    viewInitializing();
                                    initService();
                                    break;
                                } else {
                                    Debugger.i("VHA", "determineView UNREGISTERED: null config: " + this.permissionRetryPending + ", " + this.activationCode);
                                    viewProvision();

                                    if (this.permissionRetryPending) {
                                        this.permissionRetryPending = false;

                                        if (this.activationCode != null)
                                            activate(activationCode);
                                    }
                                }
                            } else {
                                Debugger.i("VHA", "determineView lastError: " + lastTabIndex);

                                // These errors send the user back to provisioning with the error
                                // shown. If activation is pending, dialog 7 is removed and shown
                                // again so it is rebuilt rather than reused.
                                if (lastTabIndex == 20 ||
                                        lastTabIndex == 0 ||
                                        lastTabIndex == 10 ||
                                        lastTabIndex == 50 ||
                                        lastTabIndex == 45 ||
                                        lastTabIndex == 4) {
                                    viewProvision();
                                    showError(lastTabIndex);
                                    if (activationPending) {
                                        removeDialog(7);
                                        showDialog(7);
                                    }
                                } else if (lastTabIndex == 31) {
                                    viewServerUntrusted();
                                    showError(lastTabIndex);
                                } else if (this.screenState != ScreenState.PROVISION) {
                                    showContactList(force);
                                    viewNetworkOffline();

                                    // The setup command (8, 0) and status 1 go out once, and the
                                    // flag is cleared so later passes do not repeat them.
                                    if (pendingSetup && this.bound && this.service != null) {
                                        service.sendCommand(8, 0);
                                        updateStatus(1);
                                        pendingSetup = false;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 3:
                    viewAuthenticating();
                    break;
                case 4:
                    if (this.callActive) {
                        this.callActive = false;
                        DialogHelper.clearOfflineState(this, true);
                    }

                    updateCallViews();

                    // The contact list is rebuilt only when coming from the contact list,
                    // provisioning or an unknown state. The drawer selection is reset when the
                    // contact list was not already showing.
                    if (this.screenState == ScreenState.CONTACT_LIST
                            || this.screenState == ScreenState.PROVISION
                            || screenState == ScreenState.UNKNOWN) {
                        if (this.screenState != ScreenState.CONTACT_LIST && drawerListener != null) {
                            drawerListener.onViewUnselected();
                            invalidateDrawer();
                        }
                        showContactList(force);
                    }

                    refreshCallState();
                    this.hasMapTab = true;
                    break;
                case 5:
                    showSyncing();
                    break;
                case 6:
                    Debugger.e("VHA", "State change idle -> group presence");
                    break;
                case 7:
                    showUpdating();
                    break;
                case 8:
                    showListSyncing();
                    break;
                case 9:
                    showConfigUpdate();
                    refreshConfig();
                    break;
                case 10:
                    Debugger.i("VHA", "determineView PROVISION: " + state + ", " + this.screenState + ", " + lastTabIndex);
                    if (screenState != ScreenState.USER_AUTHENTICATION) {
                        showProvisioning();
                    } else {
                        showAuthenticationView();
                    }
                    break;
                case 11:
                case 12:
                case 13:
                    // The offline states (11 to 13) keep the contact list only when both configs
                    // exist. Otherwise they show provisioning with login error 19.
                    if (getProvisionConfig() != null && getUserConfig() != null) {
                        showContactList(force);
                        viewNetworkOffline();
                    } else {
                        Debugger.i("VHA", "determineView: OFFLINE: " + state
                                + " null config: " + this.permissionRetryPending + ", "
                                + this.activationCode);
                        viewProvision();
                        showLoginError(19);
                    }
                    break;
                case 15:
                    Debugger.i("VHA", "determineView USER_AUTHENTICATION");
                    if (!openOAuthIfEnabled()) {
                        viewProvision();
                    }
                    break;
                default:
                    Debugger.e("VHA", "Unhandled state:" + state);
                    break;
            }
        }

        // Dialog 2 is skipped, and the reason cleared, for reason 2, for reason 11 with a quality
        // change, and for reason 16 while ignoreTabChange is false. When the dialog is shown, the
        // reason stays set.
        if (this.callEndReason != -1) {
            boolean qualityChange = service.hasQualityChange();
            Debugger.i("VHA", "determineView reason=" + this.callEndReason + ", mo=" + this.ignoreTabChange);
            // Some end reasons are expected and need no "call lost" dialog
            if (this.callEndReason != 2
                    && (this.callEndReason != 11 || !qualityChange)
                    && (this.ignoreTabChange || this.callEndReason != 16)) {
                Debugger.i("VHA", "show call lost dialog: " + this.callEndReason);
                showDialog(2);
            } else {
                this.callEndReason = -1;
            }
        }

        // While the service is busy a progress dialog is shown. Once it is idle, shutdown receives
        // the stored success flag.
        if (this.emailSupportPending) {
            if (service.isBusy()) {
                DialogHelper.showProgress(this, getString(AppResources.ResourceStrings.please_wait));
            } else {
                shutdown(this.emailSupportSuccess);
            }
        }
    }

    private void viewInitializing() {
        Debugger.i("VHA", "viewInitializing");
        setContentView(IntMappers.mapSecondary(AppResources.Layout.splash));

        this.screenState = ScreenState.SPLASH;

        ((TextView) findViewById(AppResources.Id.Splash_Version_Number))
                .setText(getText(AppResources.ResourceStrings.version) + " " + getAppVersion());
        // Hide the extra title lines when the app name already is the company name
        if (getString(AppResources.ResourceStrings.app_name)
                .equalsIgnoreCase(getString(AppResources.ResourceStrings.splash_company))) {
            ((TextView) findViewById(AppResources.Id.titleText2)).setVisibility(View.GONE);
            ((TextView) findViewById(AppResources.Id.titleText3)).setVisibility(View.GONE);
        }
        setProgressBarIndeterminateVisibility(true);
    }

    private void viewAuthenticating() {
        DialogHelper.showProgress(this, getString(AppResources.ResourceStrings.authenticating));
    }

    private void viewServerUntrusted() {
        Debugger.i("VHA", "viewServerUntrusted: lastError: " + lastTabIndex);
        viewProvision();
    }

    private void viewProvision() {
        Debugger.i("VHA", "viewProvision: lastError: " + lastTabIndex + ", " + screenState);
        // The drawer handler is reselected on every call, but the layout is torn down only on the
        // first entry into PROVISION. The title is set each time.
        menuHandler = drawerListener;
        if (screenState != ScreenState.PROVISION) {
            hideRightView();
            detachRightFragments();
            detachLeftViewFrags();
            screenState = ScreenState.PROVISION;
            invalidateOptionsMenu();

            // An external provisioning activity named in the manifest takes priority. Only without
            // one is the in-app drawer view used.
            if (!launchProvisionActivity()) {

                drawerListener.showProvision();

                toolbar = (Toolbar) findViewById(AppResources.Id.toolbar_actionbar);

                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                }
            }
        }
        setTitleText(getString(AppResources.ResourceStrings.activate));
    }

    /**
     * Attempt to launch the provision activity using the provisionActivity entry in the manifest meta-data.
     *
     * @return true if was able to launch the provision activity successfully.
     */
    public boolean launchProvisionActivity() {
        // Any failure counts as "not launched" and falls back to the in-app view. This covers an
        // absent meta-data bundle, an unknown class, or an activity that cannot start. The
        // activity is started with request code 2.
        boolean provisionNotLaunched;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String provisionClassPath = bundle.getString("provisionActivity");
            if (provisionClassPath != null) {
                Class<?> provisionActivityClass = Class.forName(provisionClassPath);
                Intent provisionActivityIntent = new Intent(this, provisionActivityClass);
                startActivityForResult(provisionActivityIntent, 2);
                provisionNotLaunched = false;
            } else {
                provisionNotLaunched = true;
            }
        } catch (Exception e) {
            // fall back to the in-app provisioning view
            provisionNotLaunched = true;
        }
        return !provisionNotLaunched;
    }

    private void showAuthenticationView() {
        // Unlike viewProvision, this keeps the right-hand fragments attached.
        menuHandler = authController;

        hideRightView();
        detachLeftViewFrags();

        invalidateOptionsMenu();

        screenState = ScreenState.USER_AUTHENTICATION;
    }

    private void viewUserAuthentication(String authUrl, String userName) {
        Debugger.i("VHA", "viewUserAuthentication: lastError: " + this.lastTabIndex + ", url=" + authUrl);

        showAuthenticationView();
        // The presenter is reset before loading the new URL, and the title and state are set after
        // the view switch.
        authController.reset();
        authController.viewUserAuth(authUrl, userName);
        setTitleText(getString(AppResources.ResourceStrings.user_login));
        screenState = ScreenState.USER_AUTHENTICATION;
    }

    private void viewNetworkOffline() {
        LoginResult loginResult = getLoginResult();
        // This flag makes the next connected or in-call pass of determineView clear the offline
        // state.
        callActive = true;
        Debugger.i("VHA", "viewNetworkOffline: " + loginResult);
        // Only these three login results show a dialog. updateOffline runs for every result.
        if (loginResult == LoginResult.SOFTWARE_INVALID) {
            DialogHelper.setDiagnosticInfo(getDiagnosticInfo());
            showDialog(8);
        } else if (loginResult == LoginResult.AUTH_FAILURE) {
            DialogHelper.setDiagnosticInfo(getDiagnosticInfo());
            showError(lastTabIndex);
        } else if (loginResult == LoginResult.SERVER_BUSY) {
            showDialog(16);
        }
        updateOffline(false);
    }

}
