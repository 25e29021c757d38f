package com.milalia.eptt.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.GenericAppSwitcher;
import com.milalia.eptt.android.ui.ListController;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.res.AppResources;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.Permissions;
import com.milalia.eptt.android.service.PttController;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import java.util.Observer;
import java.util.TimerTask;

/**
 * Main screen activity. It routes hardware keys, tab changes and permission results here. Most
 * tab-specific behaviour goes to menuHandler and actionHandler, which are both notified in that
 * order.
 */
public class MainActivity extends PermissionAwareActivity implements SwipeRefreshLayout.b, View.OnClickListener,
    View.OnTouchListener, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener,
    NavDrawerController.NavigationListener, GroupPresenceFragment.Listener, SendMessageFragment.Listener,
    ViewMessageFragment.Listener, RecordingFragment.RecordingListener, SplashFragment.SplashListener, Observer {

    private boolean destroyed;
    private boolean resumed;
    private boolean pendingRefresh;
    private ListController callState;
    private ListView listView;
    private boolean focusedTab;
    private boolean tabClicked;
    private TextView statusView;
    private ImageView recordingDot;
    private ListViewHelper listViewHelper;
    private FrameLayout contentFrame;
    private SplitViewController splitViewController;
    private MainTab lastTab;
    private Button emergencyButton;
    private SearchView searchView;
    private boolean locationUpdatesPending;
    private NavDrawerController actionBarHelper;
    private Toolbar toolbar;
    private boolean tabSwitchBlocked;
    private boolean emergencyTimerStarted;
    private TimerTask refreshTimerTask;

    private boolean configurationReady = false;

    private TabHost tabHost = null;
    private PTTButton pttButton = null;

    private GroupList.Entry selectedGroup = null;
    private Participant[] mapParticipants = null;
    private int screenMode = 1;
    private boolean callActive = false;

    private PendingMessageState tabState = new PendingMessageState(true);

    private ContactListController contactListController = new ContactListController(this);
    private GroupViewHandler groupSelectionHandler = new GroupViewHandler(this);
    private MessageListHandler alertObserver = new MessageListHandler(this);
    private ProvisionPresenter drawerListener = new ProvisionPresenter(this);
    private AuthWebViewPresenter authController = new AuthWebViewPresenter(this);
    private InCallController callHandler = new InCallController(this);

    /**
     * menuHandler starts as drawerListener and is compared by identity with callHandler further
     * down, so the check there only passes while that exact instance is active.
     */
    private ProvisionViewListener menuHandler = drawerListener;
    private FragmentListener actionHandler = defaultListener;

    private boolean gpsInitialized = false;

    private boolean inCallUi = false;

    private GenericAppSwitcher appSwitchInfo = null;

    private boolean batteryOptimizationChecked = false;

    private boolean contactsLoaded = true;
    private boolean dpadCenterDown = false;

    private boolean groupsDirty = false;
    private boolean locationPermissionMissing = false;

    /**
     * Scheduled on the service's expiry timer when the emergency button is pressed. If the key is
     * released first, cancelEmergencyTimers() stops it and no emergency call is made. The same
     * final instance is needed so isScheduled() can find it.
     */
    private final ExpirableTask coreServiceListener = new ExpirableTask() {
        @Override
        public void expired() {
            //On the expiry event, jump back to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startEmergencyCall();
                }
            });
        }
    };

    private int highlightColor = -65536;

    private final class LocationDialogIdProvider implements LocationErrorHandler.DialogIdProvider {
        @Override
        public int getDialogId() {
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
     * PTT keys are checked first and always consumed, so no other branch or the default dispatch
     * sees them. Keys that are not matched or not consumed below fall through to super at the end.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyEventCode = event.getKeyCode();
        int action = event.getAction();

        Debugger.i("VHA","dispatchKeyEvent: Key event code=" + keyEventCode + ", action=" + action + ", ts=" + event.getEventTime() + ", dt=" + event.getDownTime());

        //Key codes that are handled as hardware PTT on the supported devices
        if (!DeviceChecks.needsLegacyPttHandling() && (keyEventCode == 111
                || keyEventCode == 211
                || keyEventCode == 220
                || keyEventCode == 237
                || keyEventCode == 228
                || keyEventCode == 220
                || keyEventCode == 261
                || keyEventCode == 92
                || keyEventCode == 93
                || keyEventCode == 238
                || keyEventCode == 27
                || keyEventCode == 266
                || (keyEventCode == 142 && DeviceChecks.isUnknownPnc370())
                || (keyEventCode == 223 && DeviceChecks.isMotorolaLexL10()))) {

            // The camera key is only treated as PTT when DeviceChecks.isCatPhone() matches;
            // elsewhere it gets default handling.
            if (keyEventCode == KeyEvent.KEYCODE_CAMERA && !DeviceChecks.isCatPhone()) {
                return super.dispatchKeyEvent(event);
            }

            // Down marks the on-screen button as pressed and presses PTT on the controller. Up
            // clears the button and goes through onTactilePttReleased. Both steps are skipped
            // quietly when their object is null.
            if (action == KeyEvent.ACTION_DOWN) {
                Debugger.i("VHA", "TactilePTT down: " + callActive + ", " + tabSwitchBlocked);
                if (pttButton != null) {
                    pttButton.setLocalPressed(true);
                }
                PttController pttController = getPttController();
                if (pttController != null) {
                    pttController.pressPtt();
                }
            } else if (action == KeyEvent.ACTION_UP) {
                Debugger.i("VHA", "TactilePTT up");
                if (pttButton != null) {
                    pttButton.setLocalPressed(false);
                }
                onTactilePttReleased();
            } else {
                Debugger.i("VHA", "TactilePTT unhandled action=" + action);
            }
            // Actions other than down and up are consumed as well, so they never reach the default
            // dispatch.
            return true;
        }

        // Search acts only on key release. It opens only while status is 4 on the contacts or
        // groups tab, and status stays -1 without a service. The key is consumed even when nothing
        // opens.
        if (keyEventCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
            int status = -1;
            if (service != null) status = service.getStatus();
            Debugger.i("VHA","search key pressed. start search activity: " + status + ", " + tabState.current);
            if (status == 4 && (tabState.current == MainTab.contactsTab || tabState.current == MainTab.groupsTab)) {
                Intent intent = new Intent(this, UserSearchActivity.class);
                // Search type 1 is passed for the groups tab and 0 for the contacts tab.
                intent.putExtra("type", tabState.current == MainTab.groupsTab ? 1 : 0);
                intent.putExtra("encoding", getSearchConfig().encoding);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            return true;
        }

        // DPAD up is never consumed here, so the default focus search still runs after these
        // adjustments.
        if (keyEventCode == KeyEvent.KEYCODE_DPAD_UP) {
            if ((DeviceChecks.isRuggearRg310() || DeviceChecks.isSonimXp6700())
                    && tabHost != null && listView != null && listView.hasFocus()
                    && listView.getSelectedItemPosition() == 0) {
                // Focus moves to the tab host only on an up that follows a down seen here on the
                // first list row. An up without that down is ignored.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    dpadCenterDown = true;
                } else if (dpadCenterDown && event.getAction() == KeyEvent.ACTION_UP) {
                    dpadCenterDown = false;
                    tabHost.requestFocus();
                }
            } else if ((DeviceChecks.isUr7Row() || DeviceChecks.isSonimXp5Family())
                    && toolbar != null && listView != null
                    && actionBarHelper != null && !actionBarHelper.isDrawerOpen()
                    && event.getAction() == KeyEvent.ACTION_UP) {
                // A focused, visible emergency button keeps focus. Otherwise focus goes to the
                // toolbar unless the list holds it.
                if (emergencyButton != null && emergencyButton.isFocused() && !listView.isFocused()
                        && emergencyButton.getVisibility() == View.VISIBLE) {
                    Debugger.i("VHA"," focus emergency");
                } else if (!listView.isFocused()) {
                    toolbar.requestFocus();
                    Debugger.i("VHA"," focus toolbar");
                }
            }
        } else if (DeviceChecks.isGalmerioE4610() && keyEventCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP
                    && getCurrentFocus().equals(findViewById(AppResources.Id.activationCodeEditText))) {
                findViewById(AppResources.Id.provisionButton).requestFocus();
            }
        } else if (keyEventCode == KeyEvent.KEYCODE_DPAD_DOWN && focusedTab) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Debugger.i("VHA", "DPAD-DOWN, focus: " + getCurrentFocus().getClass().getSimpleName() + ", " + listView + ", " + menuHandler);
                // Moves focus to the emergency button, then leaves the tab row: a non-iconified
                // search view is collapsed and focusedTab is cleared.
                if (emergencyButton != null && !emergencyButton.isFocused() && emergencyButton.getVisibility() == View.VISIBLE) {
                    emergencyButton.requestFocus();
                    Debugger.i("VHA", "DPAD-DOWN focus emergency down");
                }
                if (listView != null && listView != getCurrentFocus() && menuHandler != null
                        && actionBarHelper != null && !actionBarHelper.isDrawerOpen()) {
                    Debugger.i("VHA", "DPAD-DOWN doSelectListItem is now false");
                    if (searchView != null && !searchView.isIconified()) searchView.setIconified(true);
                    focusedTab = false;
                }
            }
        } else if (keyEventCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Debugger.i("VHA", "DPAD-RIGHT");
            // Both down and up are consumed while the list has focus, but navigation runs only on
            // up, so one press moves one step.
            if (listView != null && listView.hasFocus()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyNavigation(keyEventCode);
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && tabHost != null
                    && (tabHost.hasFocus() || (tabHost.getTabWidget() != null && tabHost.getTabWidget().hasFocus()))
                    && (DeviceChecks.isGalmerioE4710() || DeviceChecks.isSonimXp6700() || DeviceChecks.isUr7Row() || DeviceChecks.isSonimXp5Family())) {
                handleKeyNavigation(keyEventCode);
                return true;
            }
            if (toolbar != null && toolbar.hasFocus()
                    && (DeviceChecks.isSonimXp5Family() || DeviceChecks.isSonimXp6700() || DeviceChecks.isGalmerioE4710() || DeviceChecks.isRuggearRg310() || DeviceChecks.isUr7Row())) {
                // The toolbar gets the event first. Focus is only moved when it does not handle
                // it, right for left-to-right layouts and left otherwise.
                if (!toolbar.dispatchKeyEvent(event) && event.getAction() == KeyEvent.ACTION_UP) {
                    int direction = UserHelper.isLeftToRight(this) ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
                    toolbar.requestFocus(direction);
                }
                return true;
            }

        } else if (keyEventCode == KeyEvent.KEYCODE_DPAD_CENTER || keyEventCode == KeyEvent.KEYCODE_ENTER) {
            Debugger.i("VHA", "DPAD-CENTER ");

            // On the first list row of contacts or groups, with a status text shown, center and
            // enter are swallowed on devices needing special key handling.
            if (getStatusText() != null && listView != null && listView.hasFocus() && listView.getSelectedItemPosition() == 0
                    && (tabState.current == MainTab.contactsTab || tabState.current == MainTab.groupsTab)
                    && DeviceChecks.needsSpecialKeyHandling()) {
                return true;
            }
            // True when the overflow menu button has focus while the search view is expanded.
            boolean b = (getCurrentFocus() != null
                    && getCurrentFocus().getClass() != null
                    && getCurrentFocus().getClass().getSimpleName().equals("OverflowMenuButton")
                    && !searchView.isIconified());

            // On key down that case collapses the search view instead of letting the key act on
            // the focused overflow button.
            if (action == KeyEvent.ACTION_DOWN && b) {
                Debugger.i("VHA","Clearing focus from searchView");
                clearSearchFocus();
                searchView.setIconified(true);
                return true;
            }

            if (emergencyButton != null && emergencyButton.isFocused()) {
                if (action == KeyEvent.ACTION_DOWN) {
                    //Ignore repeated presses while the emergency call timer is already running
                    if (!service.getExpiryTimer().isScheduled(coreServiceListener)) {
                        // The status is forwarded before the timer is armed. If that fails, only
                        // an error is shown and no emergency call can follow.
                        if (forwardStatus(getEmergencyGroupId(), getEmergencyGroupName())) {
                            // The call starts only if the key is held until
                            // getEmergencyHoldStart() elapses.
                            service.getExpiryTimer().schedule(coreServiceListener, getEmergencyHoldStart());
                        } else {
                            DialogHelper.showError(this);
                        }
                    }
                    return true;
                }
                // Releasing the key cancels the pending call. After expiry the call has already
                // been started by coreServiceListener.
                if (action == KeyEvent.ACTION_UP) {
                    Debugger.i("VHA", "cancelEmergencyCallTimers");
                    cancelEmergencyTimers();
                    return true;
                }
            }

        } else if (keyEventCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            Debugger.i("VHA", "DPAD-LEFT");

            if (listView != null && listView.hasFocus()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyNavigation(keyEventCode);
                }
                return true;
            }
            // On the toolbar, DPAD left first moves to the view with id refreshId. After that it
            // opens the search view, and once search has focus it moves left within the toolbar.
            if (toolbar != null && toolbar.hasFocus() && UserHelper.isLeftToRight(this) && DeviceChecks.isUr7Row()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Debugger.i("VHA", "DPAD-LEFT searchView: " + searchView);
                    if (searchView != null && !searchView.hasFocus()) {
                        final int refreshId = 22;
                        View refresh = findViewById(refreshId);
                        if (refresh != null && !refresh.hasFocus()) {
                            refresh.requestFocus();
                        } else if (!UserHelper.isLeftToRight(this)
                                || !"OverflowMenuButton".equals(getCurrentFocus().getClass().getSimpleName())) {
                            searchView.requestFocus(View.FOCUS_LEFT);
                            searchView.setIconified(false);
                        }
                    } else {
                        toolbar.requestFocus(View.FOCUS_LEFT);
                    }
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && tabHost != null
                    && (tabHost.hasFocus() || (tabHost.getTabWidget() != null && tabHost.getTabWidget().hasFocus()))
                    && (DeviceChecks.isGalmerioE4710() || DeviceChecks.isSonimXp6700() || DeviceChecks.isSonimXp5700() || DeviceChecks.isUr7Row())) {
                handleKeyNavigation(keyEventCode);
                return true;
            }

        } else if (keyEventCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyEventCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            // Volume keys adjust the stream reported by the voice service rather than the default
            // stream. Down is consumed even without a voice service, in which case the volume does
            // not change.
            AudioControl vs = getVoiceService();
            // Each repeated down event adjusts the volume one more step.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (vs != null) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    am.adjustStreamVolume(vs.getAudioMode(),
                            keyEventCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    Debugger.i("VHA","Volume key pressed.");
                } else {
                    Debugger.w("VHA","Skip: Volume key pressed");
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // On release the audio engine is reset; the key is consumed either way.
                if (vs != null) {
                    vs.resetAudioEngine();
                }
                Debugger.i("VHA","Volume key released.");
                return true;
            }
        } else if (keyEventCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
            if (DeviceChecks.isGalmerioE4710() && event.getAction() == KeyEvent.ACTION_DOWN && toolbar != null) {
                if (toolbar.b())
                    toolbar.e();
                else
                    toolbar.d();
                return true;
            }
        } else if (keyEventCode == KeyEvent.KEYCODE_SOFT_LEFT) {
            // On this device the left soft key toggles the navigation drawer on key down.
            if (DeviceChecks.isGalmerioE4710() && event.getAction() == KeyEvent.ACTION_DOWN && actionBarHelper != null) {
                if (actionBarHelper.isDrawerOpen()) {
                    actionBarHelper.closeDrawer();
                } else {
                    actionBarHelper.openDrawer();
                }
                return true;
            }
        } else if (keyEventCode == 263) {
            // The speaker is toggled only while callHandler is the active handler. The event is
            // not consumed, so super still receives it.
            if (event.getAction() == KeyEvent.ACTION_DOWN && DeviceChecks.isGalmerioE4710() && menuHandler == callHandler) {
                callHandler.toggleSpeaker();
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * menuHandler gets the press first. When it returns true, actionHandler and the floor request
     * are skipped. The floor is requested only when a service exists, and the caller gets
     * menuHandler's result.
     */
    public boolean pttButtonPressed() {

        if (pttButton != null) {
            pttButton.setLocalPressed(true);
        }

        boolean val = menuHandler.pttButtonPressed();

        if (!val) {
            actionHandler.onPttPressed();
        }
        Debugger.i("VHA","pttButtonPress: " + val);
        if (!val && service != null) {
            service.requestFloor();
        }

        return val;
    }

    /**
     * Both handlers always get onHidden on release; the call state is updated only while a call is
     * active.
     */
    public void pttButtonReleased() {

        if (pttButton != null)
            pttButton.setLocalPressed(false);

        if (callActive) {
            updateCallState(false);
        }

        menuHandler.onHidden();
        actionHandler.onHidden();
    }

    /**
     * startTracking lets the menu key be tracked across its down and up. Only the first down, with
     * repeat count 0, sets inCallUi.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            event.startTracking();
            if (event.getRepeatCount() == 0)
                inCallUi = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The action menu opens on release, and only after a down was recorded.
            if (inCallUi) showActionMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * While a call is active, only the call history and app switch tabs may be selected, plus the
     * map tab outside split screen. Any other choice is reverted to the current tab before the
     * handlers are notified.
     */
    @Override
    public void onTabChanged(String tabId) {
        Debugger.i("VHA", "onTabChanged: " + tabId + ", " + (tabState.current != null ? tabState.current.getName() : null)
                + ", " + tabState.rightView);
        boolean contactsSelected = false;
        if (callActive) {
            showInCallView(false);
            // The map view is created on first use, even during a call.
            if (tabId.equalsIgnoreCase(MainTab.mapTab.getTag()) && !isMapReady()) {
                initMapView();
                createMapFragment();
                activateMapFragment();
            }
            //While in a call only the map, call history and app switch tabs may be selected
            if ((isSplitScreen() || !tabId.equalsIgnoreCase(MainTab.mapTab.getTag()))
                    && !tabId.equalsIgnoreCase(MainTab.callsHistoryTab.getTag())
                    && !tabId.equalsIgnoreCase(MainTab.appSwitchTab.getTag())) {
                // The tab widget and the tab host are both reset so the visible selection matches
                // the current tab.
                TabWidget tabWidget = tabHost.getTabWidget();
                if (tabWidget != null) {
                    tabWidget.setCurrentTab(tabState.current.getIndex());
                }
                tabHost.setCurrentTab(tabState.current.getIndex());
                highlightTab(tabState.current.getIndex());
                return;
            }
        }
        // menuHandler leaves the old tab before the switch and enters the new one after
        // highlighting.
        menuHandler.onTabLeaving();
        if (tabId.equalsIgnoreCase(MainTab.contactsTab.getTag())) {
            Debugger.i("VHA", "onTabChanged: CONTACT: " + tabState.rightView);
            if (!isSplitScreen()) {
                deactivateMapFragment();
            } else if (selectedGroup != null) {
                showGroupDetails(false);
                callState.setGroup((GroupList.Entry) null);
            }
            switchToTab(MainTab.contactsTab);
            // The right pane is kept only if it shows messages or message composition; otherwise
            // it returns to the default view.
            if (tabState.rightView != MainTab.sendMessageTab && tabState.rightView != MainTab.messagesTab) {
                onTabChangedRightView(getDefaultViewType());
            }
            // A refresh postponed in split screen is done when the list tab is shown.
            if (isSplitScreen() && pendingRefresh) {
                refreshList(true);
            }
            contactsSelected = true;
        } else if (tabId.equalsIgnoreCase(MainTab.groupsTab.getTag())) {
            Debugger.i("VHA", "onTabChanged: GROUP: " + tabState.rightView);
            if (!isSplitScreen()) {
                deactivateMapFragment();
            }
            switchToTab(MainTab.groupsTab);
            if (tabState.rightView != MainTab.groupMembersTab && tabState.rightView != MainTab.sendMessageTab
                    && tabState.rightView != MainTab.messagesTab) {
                onTabChangedRightView(getDefaultViewType());
            }
            if (isSplitScreen() && pendingRefresh) {
                refreshList(true);
            }
            tabSwitchBlocked = false;
        } else if (tabId.equalsIgnoreCase(MainTab.messagesTab.getTag())) {
            Debugger.i("VHA", "onTabChanged: MESSAGES: " + tabState.rightView);
            if (!isSplitScreen()) {
                deactivateMapFragment();
            }
            switchToTab(MainTab.messagesTab);
            if (tabState.rightView != MainTab.sendMessageTab && tabState.rightView != MainTab.messagesTab) {
                onTabChangedRightView(getDefaultViewType());
            }
        } else if (tabId.equalsIgnoreCase(MainTab.appSwitchTab.getTag())) {
            // Outside split screen on the map tab, the list is hidden before handing over to the
            // other app.
            if (!isSplitScreen() && tabState.current == MainTab.mapTab) {
                findViewById(AppResources.Id.listView).setVisibility(View.GONE);
            }
            //Stay on the current tab and hand over to the other app
            tabId = tabState.current.getTag();
            onTabIndexChanged(-1, tabState.current.getIndex());
            tabClicked = false;
            boolean switched;
            if (appSwitchInfo != null) {
                switched = appSwitchInfo.switchApp(this);
                Debugger.i("VHA", "onTabChanged: genericAppSwitcher: " + appSwitchInfo + ", " + switched);
            } else {
                switched = false;
            }
            // Without a switcher, or when switching fails, a toast names the app switch tab.
            if (!switched) {
                showToast(this, getString(AppResources.StringIds.fail_switch_app) + " " + MainTab.appSwitchTab.getTitle());
            }
        } else if (tabId.equalsIgnoreCase(MainTab.mapTab.getTag()) && !isSplitScreen()) {
            if (!isMapReady()) {
                initMapView();
                createMapFragment();
            }
            switchToTab(MainTab.mapTab);
            activateMapFragment();
            tabSwitchBlocked = false;
        } else if (tabId.equalsIgnoreCase(MainTab.callsHistoryTab.getTag())) {
            Debugger.i("VHA", "onTabChanged: CALLRECENTS: " + tabState.rightView);
            if (!isSplitScreen()) {
                deactivateMapFragment();
            }
            switchToTab(MainTab.callsHistoryTab);
            // && binds tighter than ||, so during a call the right pane is always reset to the
            // default view.
            if (tabState.rightView != MainTab.sendMessageTab && tabState.rightView != MainTab.messagesTab || callActive) {
                onTabChangedRightView(getDefaultViewType());
            }
            if (isSplitScreen() && splitViewController != null) {
                splitViewController.showTab(tabState.current);
            }
            tabSwitchBlocked = false;
        }
        highlightTab(MainTab.indexOfTag(tabId));
        menuHandler.onTabEntered();
        if (hasToolbar()) {
            handleToolbarItems();
        } else {
            hideToolbarItems();
        }
        handleNoListItems();
        updateTabViews();
        // The contacts selection is applied after the tab views are updated.
        if (contactsSelected) {
            applyContactsSelection();
        }
        invalidateOptionsMenu();
        Debugger.i("VHA", "onTabChanged: " + tabId + ": " + tabState.current + ", " + tabState.rightView);
    }

    /**
     * gpsInitialized makes the GPS setup run once. When not ready, or during a call, nothing is
     * set, so a later call can still start it.
     */
    private void startLocationTracking() {
        if (isReadyForLocation() && !gpsInitialized && !callActive) {
            startGpsSetup();
            gpsInitialized = true;
            if (!GoogleLocationProvider.isAvailable(this)) {
                showDialog(6);
            }
        }
    }

    @TargetApi(23)
    public void checkNotificationPermission() {
        // With the flag starting false, repeated checks while not granted alternate: no dialog,
        // dialog, no dialog, dialog. A granted check sets the flag, so the next denied check shows
        // the dialog at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean isGranted = android.support.v4.app.ae.a(this).a();

            if (!isGranted && locationPermissionMissing) {
                locationPermissionMissing = false;
                showDialog(56);
            } else
                locationPermissionMissing = true;

            // groupsDirty follows the result of the check above on every call.
            this.groupsDirty = !isGranted;
        }
    }

    @TargetApi(23)
    public void checkIgnoreBatteryOptimizations() {

        // Runs at most once per activity instance. The flag is set before any intent is fired, so
        // a failing start does not cause retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !batteryOptimizationChecked) {

            Debugger.i("VHA", "checkIgnoreBatteryOptimizations");

            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                String packageName = getPackageName();

                batteryOptimizationChecked = true;
                //Only ask when the app is not already exempted
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    Debugger.i("VHA", "checkIgnoreBatteryOptimizations: fire intent");
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            } catch (Exception e) {
                Debugger.e("VHA", "Error firing intent for ignore battery optimization. Try to go to settings page.");
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e1) {
                    //No settings page to fall back to
                }
            }
        }
    }

    @TargetApi(23)
    public void checkLocationPermissionGranted() {

        boolean check = Permissions.PermissionChecker.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION);

        Debugger.i("VHA", "checkLocationPermissionGranted: check: " + check);

        // The automatic request stops after two denials in a row: one denial counts 1 and still
        // asks, two count 2 and stop. It also needs no rationale pending, readiness for location,
        // and a provider that exists but lacks tracking support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !check) {
            BaseLocationProvider provider = getLocationProvider();
            Debugger.i("VHA", "checkLocationPermissionGranted: " + rationaleShown + ", " + isReadyForLocation() + ", " + lastKnownVersion + ", " + provider);
            if (!rationaleShown && isReadyForLocation()
                    && provider != null
                    && !provider.isTrackingSupported()
                    && lastKnownVersion <= 1) {
                Debugger.i("VHA", "checkLocationPermissionGranted: request");
                rationaleShown = true;
                // Request code 9 is handled in onRequestPermissionsResult, which clears
                // rationaleShown again.
                requestPermissions(Permissions.PermissionChecker.LOCATION_PERMISSIONS, 9, true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean allGranted = Permissions.PermissionChecker.allGranted(grantResults);
        Debugger.w("VHA", "onRequestPermissionsResult: " + requestCode + ", " + permissions.length + ", " + grantResults.length + ", " + allGranted);

        boolean locPerm = false;
        int denies = 0;
        for (int i = 0; i < grantResults.length; i++) {
            Debugger.w("VHA", "onRequestPermissionsResult: p: "
                    + permissions[i] + ", " + (grantResults.length > 0 ? grantResults[i] : "null"));
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                // A grant resets the denial count to 0; each denial adds 1.
                lastKnownVersion = grantResults[i] == PackageManager.PERMISSION_GRANTED ? 0 : (lastKnownVersion + 1);
                locPerm = true;
            }

            // denies counts every refused permission, not just location.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denies++;
            }
        }

        switch (requestCode) {
            case 1: {
                // Request 1 is forwarded only when everything was granted and a service exists.
                if (allGranted && service != null) {
                    menuHandler.onPermissionResult(requestCode);
                }
                break;
            }
            case 5:
            case 9: {
                // Clearing the flag lets checkLocationPermissionGranted ask again later.
                rationaleShown = false;
                if (allGranted) {
                    resetMapView();
                } else {
                    Debugger.w("VHA", "onRequestPermissionsResult: locPermDenied: " + lastKnownVersion);
                }
                break;
            }
            default:
                break;
        }

        pendingRequestCode = -1;

        //No prompt when nothing can be asked again, or when only a repeatedly denied location permission was refused
        String[] reqPs = filterAskablePermissions(permissions, this);
        // For example, when location alone is refused and the count goes from 1 to 2, no denial
        // prompt is shown.
        boolean deferPrompt = reqPs == null || reqPs.length <= 0
                || (locPerm && denies == 1 && lastKnownVersion > 1);

        // Denial prompts are never shown in split screen.
        if (!allGranted && !isSplitScreen() && !deferPrompt) {
            showPermissionDenied(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void handleNoListItems() {
        Debugger.i("VHA","handleNoListItems: " + tabState.current);
        // Only the text view is required. The button may be null when the layout lacks it, and is
        // passed as found.
        TextView tv = (TextView) findViewById(AppResources.Id.noContacts);
        Button b = (Button) findViewById(AppResources.Id.noContactsButton);
        if (tv != null) {
            menuHandler.updateEmptyState(tv, b);
            actionHandler.updateEmptyState(tv, b);
        }
    }

    public void handleToolbarItems() {
        // Both handlers get the toolbar layout; nothing happens when the current layout has none.
        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(AppResources.Id.apptoolbar);
        Debugger.i("VHA", "handleToolbarItems: " + tabState.current + ": " + toolbarLayout);
        if (toolbarLayout != null) {
            menuHandler.setLayout(toolbarLayout);
            actionHandler.setLayout(toolbarLayout);
        }
    }
}
