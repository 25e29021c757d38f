package com.milalia.eptt.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.AppResources;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.RequestScheduler;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import java.util.Observer;

public class MainActivity extends PermissionAwareActivity
    implements SwipeRefreshLayout.b, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
    TabHost.OnTabChangeListener,
    NavDrawerController.NavigationListener,
    GroupPresenceFragment.Listener,
    RecordingFragment.RecordingListener, SendMessageFragment.Listener, SplashFragment.SplashListener, ViewMessageFragment.Listener,
    Observer
{
    private static FragmentHelper callController;
    private MapViewWrapper mapController;
    private ListView listView;
    private TextView statusText;

    private enum ScreenState {
        UNKNOWN, SPLASH, UNREGISTERED, PROVISION, USER_AUTHENTICATION, CONTACT_LIST
    }

    private final class DefaultValueProvider implements LocationErrorHandler.ValueProvider {
        @Override
        public int getValue() {
            return 45;
        }
    }

    private FrameLayout leftContainer;
    private FrameLayout mapContainer;
    private FrameLayout contentFrame;
    private RelativeLayout leftPanelLayout;

    private View dividerStaticView;
    private ScreenConfig dividerDragState;

    private android.support.v4.app.i currentFragment;
    private ListController callState;

    private boolean destroyed;

    private boolean isRadioCall;
    private MainTab currentScreen;

    private Message pendingMessage;
    private Message pendingMessage2;
    /**
     * These are static, so a pending send intent and message bundle are shared by all instances
     * and survive activity recreation until cleared.
     */
    private static Intent pendingIntent;
    private static Bundle pendingBundle;

    private boolean configurationReady = false;
    private ScreenState screenState = ScreenState.UNKNOWN;
    private PTTButton pttButton = null;
    private int listMode = 1;

    private PowerManager.WakeLock wakeLock;
    private boolean fragmentAttached;
    private boolean fragmentsReady;

    private static boolean emergencyCallActive;

    private boolean hasTabs;
    private boolean emailSupportPending;
    private boolean emailSupportSuccess;

    private int channelNumber;

    private TimedCallHistEntry currentDialog;

    public boolean restoreDefault = true;

    private int callEndReason = -1;
    private boolean keyPressed;

    private boolean inCall = false;
    private int callBlockReason = 0;

    private PendingMessageState tabState = new PendingMessageState(true);

    private ContactListController contactListController = new ContactListController(this);
    private GroupViewHandler groupSelectionHandler = new GroupViewHandler(this);
    private AuthView menuHandler = drawerListener;
    private FragmentListener actionHandler = defaultListener;
    private boolean actionPending = false;
    private boolean batteryOptimizationChecked = false;

    private boolean groupsDirty = false;
    private boolean dimExpired = true;
    private int lastOrientation = -1;

    private ExpirableTask dimTimerTask = new ExpirableTask() {
        @Override
        public void expired() {
            // Only the flag is set here, on whatever thread the timer fires.
            dimExpired = true;
        }
    };

    private final ExpirableTask uiTimerTask = new ExpirableTask() {
        @Override
        public void expired() {
            // Expiry is handed to the UI thread, so handleTimerExpired never runs on the timer's
            // own thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleTimerExpired();
                }
            });
        }
    };

    private Configuration.SoundProfile soundProfile = null;
    /**
     * These are ARGB ints: -16777216 is opaque black and -65536 is opaque red.
     */
    private int colorBlack = -16777216;
    private int colorDarkGray = Color.rgb(64, 64, 64);
    private int colorRed = -65536;

    @Override
    public void onRegisterFragment(android.support.v4.app.i fragment) {
        Debugger.i("VHA", "onFragResumed: " + tabState.currentTab + ", " + menuHandler + ", " + fragment);

        if (getFragmentHelper() != null) {
            getFragmentHelper().printFragment(fragment);
        }

        if (actionHandler != null) {
            actionHandler.onFragmentRemoved(fragment);
        }

        // currentFragment tracks the fragment last registered, and onUnregisterFragment clears it.
        // Weights are recomputed once a fragment registers.
        currentFragment = fragment;

        updateViewWeights();
    }

    @Override
    public void onRecordingPaused(android.support.v4.app.i fragment) {
        Debugger.i("VHA", "onFragPaused");
    }

    @Override
    public CoreServiceBinder getCallEvents() {
        return service;
    }

    @Override
    public boolean isCallActive() {
        return serviceBound;
    }

    @Override
    public RequestScheduler getTimer() {
        return service != null ? service.getDeviceInfo() : null;
    }

    @Override
    public void onPlaybackPaused(RecordedTalkBurst state) {
        Debugger.i("VHA", "onFragPlaybackPaused");
    }

    @Override
    public void onPlaybackProgress(RecordedTalkBurst state, int progress, int max) {
        Debugger.i("VHA", "onFragPlaybackProgress");
    }

    @Override
    public void onPlaybackStarted(RecordedTalkBurst state, int progress, int max) {
        Debugger.i("VHA", "onFragPlaybackStarted");
    }

    @Override
    public void onPlaybackComplete(RecordedTalkBurst state) {
        Debugger.i("VHA", "onFragPlaybackComplete");
    }

    @Override
    public void onPlaybackError(RecordedTalkBurst state, RecordedCallPlayerInterface.Listener.Error error,
                                String errorMessage) {
        Debugger.i("VHA", "onFragPlaybackError");
    }

    @Override
    public void skipBack() {
        Debugger.i("VHA", "onFragSkipBackward");
    }

    @Override
    public void skipForward() {
        Debugger.i("VHA", "onFragForward");
    }

    @Override
    public Object getPlayerState() {
        return service != null ? service.getUserData() : null;
    }

    @Override
    public void onRecordingStateChanged(PendingMessageState state) {
        if (service != null) {
            service.setUserData(state);
        }
    }

    @Override
    public void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean isHeaderHidden() {
        return isSplitScreen();
    }

    @Override
    public boolean isCallEnded() {
        return isSplitContactList();
    }

    @Override
    public void onUnregisterFragment(android.support.v4.app.i fragment) {
        Debugger.i("VHA", "onFragFinished: " + tabState.currentTab + ", " + menuHandler + ", " + fragment);

        if (actionHandler != null) {
            actionHandler.onFragmentAdded(fragment);
        }

        currentFragment = null;
    }

    @Override
    public void clearComposeState() {
        Debugger.i("VHA", "onFragClearComposeMessageContext: " + pendingMessage2 + ", " + pendingMessage);

        if (service != null) {
            service.saveState();
        }

        // Clearing the pending message and the send intent means a later compose starts empty.
        pendingMessage = null;
        setSendMsgIntent((Intent) null);

        if (getFragmentHelper() != null && getFragmentHelper().rightViewFragment != null) {
            getFragmentHelper().rightViewFragment.reset();
        }
    }

    @Override
    public void saveComposeState(Bundle state) {
        if (service != null) {
            service.restoreState(state);
        }

        setMessageBundle(state);
    }

    @Override
    public Intent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    public Bundle getSavedBundle() {
        Debugger.i("VHA", "onFragGetMessageBundle: " + pendingBundle);
        return pendingBundle;
    }

    @Override
    public void sendComposedMessage(Message message) {
        if (service != null) {
            if (service.getGroupStore() != null) {
                service.getGroupStore().addMessage(message);
            }
        }
    }

    @Override
    public List getList(int type) {
        return getListByType(type);
    }

    @Override
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.i("VHA", "onFragActivityResult: " + requestCode + ", " + resultCode + ", " + data);

        // Only request codes 2 and 3 clear these two flags; every other result is only logged.
        if (requestCode == 2 || requestCode == 3) {
            restoreDefault = false;
            configurationReady = false;
        }
    }

    @Override
    public boolean hasPendingCompose() {
        return inCall;
    }

    @Override
    public void showProgress(int dialog) {
        super.showDialog(dialog);
    }

    @Override
    public boolean hasPermission(int requestCode) {
        return super.checkPermission(requestCode);
    }

    @Override
    public void removeMembers(GroupList.Entry owner, GroupMemberList.Entry[] members) {
        // Null or empty input is ignored, so the service is never asked to remove zero members.
        if (service != null && service.getCallState() != null && owner != null && members != null
                && members.length > 0) {
            service.getCallState().removeMembers(owner, members);
        }
    }

    @Override
    public void refreshGroupEntry(GroupList.Entry entry) {
        if (service != null && entry != null) {
            service.addEntry(entry);
        }
    }

    @Override
    public MainTab getCurrentTab() {
        return getSelectedTab();
    }

    public void showMessage(Message message) {
        pendingMessage = message;

        Debugger.i("VHA", "showMessage: " + isSplitScreen() + ", " + pendingMessage);
        // message must not be null. Its mid is reported to the service before it is shown in
        // either pane.
        sendToService(message.mid, 1);

        // In split screen the message opens in the right pane. Otherwise it opens in a separate
        // activity.
        if (isSplitScreen()) {
            onTabChangedRightView(MainTab.messagesTab);
            actionHandler.showMessage(message);
        } else {
            Intent intent = new Intent(this, ViewMessageActivity.class);

            // The image is handed over through a static field, not the intent, so it must be set
            // before startActivity.
            ViewMessageActivity.imageData = message.imageMessage;
            intent.putExtra("mid", message.mid);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            removeDialog(9);
            removeDialog(0);

            startActivity(intent);
        }
    }

    public boolean isSplitScreen() {
        Debugger.i("VHA", "isSplitScreen: " + getResources().getConfiguration().orientation + ", " + (dividerDragState != null ? dividerDragState.allowedScreenOrientations : null));
        // 2 is the landscape orientation
        return getResources().getConfiguration().orientation == 2 &&
                dividerDragState != null && (dividerDragState.allowedScreenOrientations & 2) == 2;
    }

    public boolean isSplitContactList() {
        return isSplitScreen() && mapContainer != null && contentFrame != null && screenState == ScreenState.CONTACT_LIST;
    }

    private void updateViewWeights() {
        Debugger.i("VHA", "setViewWeights: " + tabState.rightTab + ", " + leftPanelLayout + ", " + leftContainer);

        if (dividerDragState != null && isSplitScreen()) {
            Debugger.i("VHA", "setViewWeights: " + dividerDragState.leftViewWeight + ", " + dividerDragState.rightViewWeight + ", " + tabState.rightTab + ", " + leftPanelLayout + ", " + leftContainer);

            // The weights are posted to the UI thread, and tabState.rightTab is read when the
            // runnable runs, not when it is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final MainTab rightTab = tabState.rightTab;

                    if (leftPanelLayout != null) {
                        Debugger.i("VHA", "setViewWeights: leftViewWeight: " + dividerDragState.leftViewWeight);
                        leftPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, dividerDragState.leftViewWeight));
                    }

                    FrameLayout mapLayout = (FrameLayout) findViewById(AppResources.Id.rightViewMapLayout);

                    if (mapLayout != null) {
                        Debugger.i("VHA", "setViewWeights: rightViewMapLayout: " + rightTab + ", " + (leftContainer == mapContainer) + ", " + leftContainer + ", " + mapContainer);
                        // Only one right-hand pane gets the right weight: the map layout when the
                        // right tab is the map, the fragment layout otherwise. The other pane gets
                        // weight 0, so with width 0 it takes no space.
                        mapLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, rightTab == MainTab.mapTab ? dividerDragState.rightViewWeight: 0.0f));
                    }

                    FrameLayout fragLayout = (FrameLayout) findViewById(AppResources.Id.rightViewFragLayout);

                    if (fragLayout != null) {
                        Debugger.i("VHA", "setViewWeights: rightViewFragLayout: " + rightTab + ", " + (leftContainer == contentFrame) + ", " + leftContainer + ", " + contentFrame);
                        fragLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rightTab != MainTab.mapTab ? dividerDragState.rightViewWeight : 0.0f));
                    }
                }
            });
        }
    }

    private String getAppVersion() {
        String appversion = getString(AppResources.ResourceStrings.unknown);

        try {
            ComponentName comp = new ComponentName(this, MainActivity.class);
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            appversion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appversion;
    }

    private void initFragments() {
        Debugger.i("VHA", "initFragments: " + callController + ", " + keyPressed + ", " + isActivityRunning());

        updateOrientationState();

        // callController is static, so it outlives this activity instance. On recreation it is
        // rebound with setup(this) rather than rebuilt. Orientation state is refreshed first so
        // that keyPressed is current when a new FragmentHelper is built.
        if (callController == null) {
            callController = new FragmentHelper(this, !keyPressed && isActivityRunning());
        } else {
            callController.setup(this);
        }

        getSupportFragmentManager().a(new android.support.v4.app.n.c() {
            @Override
            public void a() {
                Debugger.i("VHA", "onBackStackChanged");
                callController.checkBackStack();
            }
        });

        fragmentAttached = false;

        fragmentsReady = true;
    }

    private boolean refreshOrientation() {
        if (dividerDragState == null) {
            dividerDragState = new ScreenConfig(this);
        }

        return updateOrientationState();
    }

    /**
     * With no ScreenConfig, the previous keyPressed is returned unchanged.
     */
    private boolean updateOrientationState() {
        if (dividerDragState != null) {
            dividerDragState.applyScreenConfig();
            updateDividerVisibility();
            keyPressed = ScreenConfig.isSplitAllowed(this);
        }

        Debugger.i("VHA", "setRequestedOrientation: " + keyPressed + ", " + dividerDragState);
        return keyPressed;
    }

    public void removeMapFragment() {
        android.support.v4.app.i oldFrag = getSupportFragmentManager().a("map");

        if (oldFrag != null && getFragmentHelper() != null) {
            Debugger.i("VHA", "removeMap: " + isSplitScreen() + ", " + this.isFinishing() + ", " + oldFrag);

            getFragmentHelper().printFragment(oldFrag);

            // The map controller is dropped before the tagged fragment goes, so map calls
            // elsewhere are skipped until a new one is set. Nothing happens when no fragment is
            // tagged "map".
            mapController = null;

            getSupportFragmentManager().a().d(oldFrag).a(oldFrag).d();
            getSupportFragmentManager().b();
        }
    }

    public FragmentHelper getFragmentHelper() {
        return callController;
    }

    public void setInitialMapDisplayDone(boolean displayed) {
        if (service != null) {
            Debugger.i("VHA", "setInitialMapDisplayDone: " + displayed);
            // The map-display flag is stored in the service along with the rest of tabState.
            // Without a service nothing is recorded, and the wake lock is not touched either.
            tabState.mapDisplayed = displayed;
            service.setUserData(tabState);

            if (displayed) {
                Debugger.i("VHA", "setInitialMapDisplayDone: map");

                if (mapController != null) {
                    mapController.startMyLocationUpdating();
                }

                fetchLocationData(inCall);
            }

            // false wakes the screen without dimming it.
            acquireWakeLock(false);
        }
    }

    public void setListVisibility(int visibility) {
        View listView = findViewById(AppResources.Id.listView);
        if (listView != null)
            listView.setVisibility(visibility);

        View listTxt = findViewById(AppResources.Id.noContacts);
        if (listTxt != null)
            listTxt.setVisibility(visibility);
    }

    public void updateGroupMembers() {
        // Fragment updates are forwarded only in split screen, where currentFragment may still be
        // null.
        if (isSplitScreen()) {
            Debugger.i("VHA", "listDataUpdateGroupMembers: " + currentFragment);
            actionHandler.onFragmentMembersRemoved(currentFragment, getListByType(2));
        }
    }

    public void updateMessages() {
        Debugger.i("VHA", "listDataUpdateMessages");
        menuHandler.refresh();

        if (isSplitScreen()) {
            actionHandler.onFragmentReplaced(currentFragment);
        }
    }

    public void onMessageResult(int result, int mid, int messageStatus) {
        if (isSplitScreen()) {
            Debugger.i("VHA", "messageResult: " + result + ", " + mid + ", " + MessagingResult.getName(messageStatus));
            actionHandler.onFragmentTransition(currentFragment, result, mid, messageStatus);
        }
    }

    public AuthView getListDataAdapter() {
        return menuHandler;
    }

    protected void acquireWakeLock(boolean screen) {
        // Nothing here runs without a bound service or when feature 6 is present, and that
        // includes the window flags.
        if (service != null && !service.hasFeature(6)) {
            Debugger.i("VHA", "acquireWakeLock: screen: " + screen);
            if (wakeLock == null) {
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // The lock is created once and reused on later calls. ON_AFTER_RELEASE resets the
                // user-activity timer on release, so the screen does not go dark at the instant
                // the lock is let go.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE
                        , "eptt:VhaWakeLock");
            }

            if (wakeLock != null) {
                synchronized (wakeLock) {
                    if (!wakeLock.isHeld()) {
                        // The one-second timeout lets the lock release itself, and the check above
                        // keeps a held lock from being acquired twice. After that second, the
                        // window flags set below are what keep the screen on.
                        wakeLock.acquire(1000L);
                    }
                }
            }

            final Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            if (screen)
                dimScreen(screen);
        }
    }

    protected void releaseWakeLock() {
        Debugger.i("VHA", "releaseWakeLock: screen");
        // Restoring system brightness first undoes any dim applied while the lock was held. The
        // flags cleared below are the same four that acquireWakeLock adds.
        dimScreen(false);

        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (wakeLock != null) {
            synchronized (wakeLock) {
                // A lock that isn't held is never released, which avoids the exception release()
                // throws for an under-locked wake lock.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    protected void dimScreen(boolean dim) {
        Debugger.i("VHA", "dimScreen: " + dim);

        final Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        showOverlay(dim);

        if (dim) {
            final Configuration configuration = getConfiguration3();

            // The overlay, when present, takes the place of dimming. Otherwise the screen dims if
            // surveillance calls are enabled, or if the emergency sound profile asks for a blank
            // screen. The initiator profile applies only when the call is progressing and
            // mobile-originated; every other case uses the receiver profile.
            if (overlayView == null && configuration != null && (configuration.enableSurveillanceCall.use
                    || (callState.isCallProgressing() && callState.isMobileOriginated()
                        ? configuration.emergencyInitiatorSoundProfile.blankScreen.use
                        : configuration.emergencyReceiverSoundProfile.blankScreen.use))) {
                int brightness = configuration.surveillanceCallBrightness.use;

                if (hasActiveCall())
                    brightness = 0;

                if (brightness > 100)
                    brightness = 100;

                // Clamping at 100 caps the configured level, and an active call forces it to 0. A
                // level of 0 or below falls into the branch beneath, which keeps the screen barely
                // lit and turns the button lights off.
                params.buttonBrightness = params.screenBrightness = brightness * 2.55f * 100.0f / 255.0f;

                if (params.screenBrightness <= 0.0f) {
                    params.screenBrightness = 0.004f; // minimum brightness hack (scale = 0.004 - 2.0)
                    params.buttonBrightness = 0.0f;
                }

                params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
        } else {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }

        window.setAttributes(params);
    }

    public BaseLocationProvider getStatusInfo() {
        // A bound service is required here; no null check is made.
        return service.getHandler();
    }

    public List.Entry getCurrentCallEntry() {
        final SortableEntry firstCall = getFirstCall();
        return firstCall != null ? firstCall.getGroupEntry() : null;
    }

    public boolean isCallNotAdhoc() {
        final SortableEntry firstCall = getFirstCall();
        // With no first call the result is false, as it is when the call's name is "Adhoc".
        return firstCall != null ? !"Adhoc".equals(firstCall.getName()) : false;
    }

    public boolean isCallBlocked() {
        // This is checked only on the recents tab during a call. A call without an entry logs and
        // counts as not blocked.
        if (inCall && tabState.currentTab == MainTab.recentsTab) {
            List.Entry groupEntry = getCurrentCallEntry();

            if (groupEntry != null)
                return groupEntry.isBlocked();
            else
                Debugger.s("VHA", "isCallBlocked: Skip null");
        }

        return false;
    }

    void processBlockGroup(GroupList.Entry groupEntry, boolean reference) {
        if (groupEntry != null) {
            // A blocked group shows the blocked entry instead of the group dialog. A null entry is
            // only logged.
            if (groupEntry.isBlocked()) {
                showBlockedEntry((List.Entry) groupEntry);
            } else {
                DialogHelper.showGroupEntry(this, groupEntry, reference);
            }
        } else {
            Debugger.w("VHA", "Fail procBlockGroup: " + groupEntry + ", " + reference);
        }
    }

    public void clearContactsSelection() {
        Debugger.i("VHA", "clearContactsSelection");
        if (contactListController != null) {
            contactListController.clearChoices();
        }

        // Choices are cleared first, so the selection recorded next is the cleared one, before the
        // filter and menu are reset.
        setLastSelectedContacts(ListViewHelper.getSelectedContacts(listView, false));
        applyContactsSelection();
        clearSearchFocus();
        applySearchFilter((String) null);
        invalidateOptionsMenu();

        if (listView != null) {
            listView.requestFocus();
        }
    }

    public void clearGroupsSelection() {
        Debugger.i("VHA", "clearGroupsSelection");
        groupSelectionHandler.clearChoices();

        // The selection is read again after clearing. A null entry means not listen-only, and the
        // soft key is not forced on.
        GroupList.Entry entry = ListViewHelper.getSelectedGroup(getListView());
        setLastSelectedGroup(entry);
        setPttSoftKeyListenOnly(entry != null ? entry.listenOnly : false);
        updatePttSoftKey(entry != null);
        invalidateOptionsMenu();
    }

    private void configContentView() {
        Debugger.i("VHA", "configContentView: " + isSplitScreen());

        // In single-pane mode the right-side references are nulled, which makes isSplitContactList
        // false until they are set again. The divider and right layouts are hidden as well. In
        // split mode only the left-side map and fragment layouts are hidden.
        if (!isSplitScreen()) {
            leftContainer = null;

            dividerStaticView = null;
            View staticLayout = findViewById(AppResources.Id.dividerStaticLayout);
            if (staticLayout != null)
                staticLayout.setVisibility(View.GONE);

            View dividerLayout = findViewById(AppResources.Id.dividerLayout);
            if (dividerLayout != null)
                dividerLayout.setVisibility(View.GONE);

            mapContainer = null;
            View mapLayout = findViewById(AppResources.Id.rightViewMapLayout);
            if (mapLayout != null)
                mapLayout.setVisibility(View.GONE);

            contentFrame = null;
            View contentLayout = findViewById(AppResources.Id.rightViewFragLayout);
            if (contentLayout != null)
                contentLayout.setVisibility(View.GONE);
        } else {
            View mapLayout = findViewById(AppResources.Id.leftViewMapLayout);
            if (mapLayout != null)
                mapLayout.setVisibility(View.GONE);

            View contentLayout = findViewById(AppResources.Id.leftViewFragLayout);
            if (contentLayout != null)
                contentLayout.setVisibility(View.GONE);
        }
    }

    private void detachLeftViewFrags() {
        Debugger.i("VHA", "detachLeftViewFrags: " + isSplitScreen());

        // Left-pane fragments are detached only in single-pane mode.
        if (!isSplitScreen() && getFragmentHelper() != null) {
            android.support.v4.app.i mapLeftFragment = getFragmentHelper().findFragmentById(AppResources.Id.leftViewMapLayout);

            if (mapLeftFragment != null) {
                getFragmentHelper().detachFragment(mapLeftFragment);
            }

            android.support.v4.app.i contentLeftFragment = getFragmentHelper().findFragmentById(AppResources.Id.leftViewFragLayout);

            if (contentLeftFragment != null) {
                getFragmentHelper().detachFragment(contentLeftFragment);
            }
        }
    }

    private MainTab getViewStateType() {
        return tabState != null ? tabState.currentTab : currentScreen;
    }

    private MainTab getDefaultViewType() {
        return MainTab.mapTab;
    }

    private void showViewMessageFragment() {
        Debugger.i("VHA", "showViewMessageFragment");

        if (isSplitContactList()) {
            actionHandler.beginTransaction();
            deactivateMapFragment();
            hideRightFragmentOnStop();
            hideRightFragmentOnPause();
            hideRightFragmentOnDestroy();
            activateViewMessageFragment();
            actionHandler.commitTransaction();
        }
    }

    private void showSendMessageFragment() {
        Debugger.i("VHA", "showSendMessageFragment");

        if (isSplitContactList()) {
            actionHandler.beginTransaction();
            deactivateMapFragment();
            activateSendMessageFragment(pendingMessage);
            hideRightFragmentOnDestroy();
            actionHandler.commitTransaction();
        }
    }

    private void showPlaybackFragment() {
        Debugger.i("VHA", "showPlaybackFragment");

        if (isSplitContactList()) {
            actionHandler.beginTransaction();
            deactivateMapFragment();
            hideRightFragmentOnStop();
            hideRightFragmentOnPause();
            hideRightFragmentOnStart();
            activateEditFragment();
            actionHandler.commitTransaction();
        }
    }

    public boolean isActivityRunning() {
        Debugger.i("VHA", "isActivityRunning: " + destroyed + ", " + serviceBound + ", " + isFinishing() + ", " + service);

        // Only the destroyed flag decides the result. The other values are only logged.
        return !destroyed;
    }

    private void updateDividerVisibility() {
        View divider = findViewById(AppResources.Id.dividerLayout);

        if (divider != null && isSplitScreen()) {
            // A locked split hides the divider so it cannot be dragged. Single-pane leaves the
            // divider as it is.
            divider.setVisibility(dividerDragState.lockSplit ? View.GONE : View.VISIBLE);
        }
    }

    public void disconnectService() {
        // The floor is released only when a call service exists. hasTabs is cleared either way.
        hasTabs = false;
        CallManager2 serviceHandler = getCallService();

        if (serviceHandler != null)
            serviceHandler.releaseFloor();
    }

    public void setPttSoftKeyListenOnly(boolean listenOnly) {
        Debugger.i("VHA", "setPttSoftKeyListenOnly=" + listenOnly + ", inCall=" + inCall);

        if (pttButton != null)
            pttButton.setListenOnly(listenOnly);
    }

    void updatePttSoftKey(boolean force) {
        List.Entry selectedEntry = getSelectedListEntry();
        ContactList.Entry[] mapContacts = mapController != null ? mapController.getOnScreenContacts() : null;
        boolean mapDisplayed = isMapDisplayed();
        boolean listFull = mapDisplayed && !isSplitScreen() ? (mapContacts != null && mapContacts.length > 0) : false;

        // A nonzero callBlockReason always disables the key. Otherwise force, visible map contacts
        // or a list selection enables it. Map contacts count only when the map is full screen, not
        // in split screen.
        boolean enabled = callBlockReason == 0 && (force || listFull || selectedEntry != null);

        Debugger.i("VHA", "setPttSoftKeyPressable=" + enabled + ", inCall=" + inCall);

        // The key is left alone during a call. If its pressable state is already correct, only the
        // text is refreshed.
        if (pttButton != null && !inCall) {
            if (pttButton.getPressable() != enabled) {
                pttButton.setPressable(enabled);
            } else {
                pttButton.updateText();
            }
        }
    }

    private boolean hasValidSelection() {
        // On the recents tab a selection is required only outside a call, so during a call this
        // tab always counts as valid. Tabs not listed here never do.
        if (tabState.currentTab == MainTab.recentsTab && !inCall) {
            if (ListViewHelper.getSelectedCommonItem(listView) == null) {
                return false;
            }
        } else if (tabState.currentTab == MainTab.groupsTab) {
            final GroupList.Entry entry = ListViewHelper.getSelectedGroup(listView);

            if (entry == null) {
                return false;
            }
        } else if (tabState.currentTab == MainTab.contactsTab) {
            if (ListViewHelper.getSelectedContacts(listView, true) == null) {
                return false;
            }
        } else if (tabState.currentTab == MainTab.mapTab) {
            boolean mapContactsEnabled = false;

            // A group shown on the map needs a group name. Otherwise at least one contact must be
            // on screen.
            if (mapController != null && mapController.isGroup()) {
                mapContactsEnabled = mapController.getGroupName() != null;
            } else {
                ContactList.Entry[] mapContacts = mapController != null ? mapController.getOnScreenContacts() : null;
                mapContactsEnabled = mapContacts != null && mapContacts.length > 0;
            }

            if (!mapContactsEnabled) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }
}
