package com.milalia.eptt.android.ui;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.resources.AppResources;
import com.milalia.eptt.android.service.ActiveCall;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.Permissions;
import com.milalia.eptt.android.ui.compose.EmptyFragmentListener;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupFragmentHandler;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.MessageFragmentHandler;
import com.milalia.eptt.android.ui.compose.RecipientFragmentHandler;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.android.ui.compose.SelectorFragmentHandler;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observer;

public class MainActivity extends PermissionAwareActivity implements SwipeRefreshLayout.b,
                                                                     View.OnClickListener,
                                                                     View.OnTouchListener,
                                                                     AdapterView.OnItemClickListener,
                                                                     TabHost.OnTabChangeListener,
                                                                     NavDrawerController.NavigationListener,
                                                                     GroupPresenceFragment.Listener,
                                                                     RecordingFragment.RecordingListener,
                                                                     SendMessageFragment.Listener,
                                                                     SplashFragment.SplashListener,
                                                                     ViewMessageFragment.Listener, Observer {
    private static final String TAG="VHA";
    private static final int EMERGENCY_START=23;
    private static boolean emergencyCallActive;
    /**
     * Static fields belong to the class, not the activity, so they outlive any single MainActivity
     * instance and are shared by all of them.
     */
    private static FragmentHelper fragmentHelper;
    private static Intent pendingIntent;
    private static Bundle pendingBundle;
    private static GroupList.Entry pendingGroup;
    private static ContactList.Entry[] selectedContacts;
    private boolean callActive;
    private boolean callInitiated;
    private MapViewWrapper mapWrapper;
    private MapViewHolder mapViewHolder;
    private boolean fragmentAttached;
    private FrameLayout activeContainer;
    private FrameLayout mapContainer;
    private FrameLayout contentFrame;
    private RelativeLayout leftPanelLayout;
    private View dividerView;
    private int displayWidth;
    private ScreenConfig dividerDragState;
    private Fragment mapFragment;
    private ListController callState;
    private boolean pttDown;
    private boolean isRadioCall;
    private Permissions.CallService callService;
    private LocationErrorHandler locationErrorHandler;
    private boolean contactsLoadRequired;
    private boolean contactsRequested;
    private NavDrawerController actionBarHelper;
    private Toolbar toolbar;
    private Message pendingMessage;
    private Message previousMessage;
    private PowerManager.WakeLock wakeLock;
    private boolean busy;
    private boolean contactFilterEnabled;
    private String contactFilterText;
    private TimedCallHistEntry currentCallEntry;
    private boolean configurationReady=false;
    private int lastTabIndex=Integer.MAX_VALUE;
    private GroupList.Entry selectedGroup=null;
    private Participant[] mapParticipants=null;
    private int displayMode=1;
    private int callEndReason=-1;
    private boolean inCall=false;
    private PendingMessageState tabState=new PendingMessageState(true);
    private FragmentListener defaultListener=new EmptyFragmentListener();
    private SelectorFragmentHandler splashHandler=new SelectorFragmentHandler(this);
    private MessageFragmentHandler messageFragmentHandler=new MessageFragmentHandler(this);
    private GroupFragmentHandler membersHandler=new GroupFragmentHandler(this);
    private RecipientFragmentHandler editHandler=new RecipientFragmentHandler(this);
    private FragmentListener actionHandler=defaultListener;
    private boolean contactsLoaded=true;
    private boolean dpadCenterDown=false;
    private boolean locationPermissionMissing=false;
    private Configuration.SoundProfile emergencySoundProfile=null;
    private int backgroundColor=-16777216;
    private int colorTalker=Color.rgb(64, 64, 64);
    private int highlightColor=-65536;

    private final class FixedDialogIdProvider implements LocationErrorHandler.DialogIdProvider {
        @Override
        public int getDialogId() {
            // Every location error dialog gets this same fixed id.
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

    private String getCallTitle() {
        ActiveCall call=getFirstCall();
        String callTitle=getString(AppResources.ResourceStrings.in_call);
        if(call != null) {
            Participant[] participants=call.getParticipants();
            String name=call.getName();
            // An "Adhoc" call with exactly two participants is titled as a private call, and any
            // other count as an adhoc call. Named calls use the humanized group name, and without
            // a call the generic in-call title is used.
            if("Adhoc".equals(name)) {
                int strId=participants != null && participants.length == 2? AppResources.ResourceStrings.private_call : AppResources.ResourceStrings.adhoc_call;
                callTitle=getString(strId);
            } else {
                callTitle=ListHelper.getHumanizedGroupName(name);
            }
        }
        return callTitle;
    }

    private String getEmergencyGroupName() {
        Configuration config=getConfig();
        // Each emergency setting falls back when the config or the entry is missing: null name,
        // group id -1, hold times of 3000.
        return config != null && config.emergencyCall != null && config.emergencyCall.groupName != null? config.emergencyCall.groupName.use : null;
    }

    private int getEmergencyGroupId() {
        Configuration config=getConfig();
        return config != null && config.emergencyCall != null && config.emergencyCall.groupId != null? config.emergencyCall.groupId.use : -1;
    }

    private int getEmergencyHoldStart() {
        Configuration config=getConfig();
        return config != null && config.emergencyCall != null && config.emergencyCall.holdTimeStart != null? config.emergencyCall.holdTimeStart.use : 3000;
    }

    public long getEmergencyHoldCancel() {
        Configuration config=getConfig();
        return config != null && config.emergencyCall != null && config.emergencyCall.holdTimeCancel != null? config.emergencyCall.holdTimeCancel.use : 3000L;
    }

    public void setEmergencyCallMode(final boolean set, final Configuration.SoundProfile profile) {
        Debugger.i(TAG, "setEmergencyCallMode: " + set);
        if(set) {
            Debugger.i(TAG, "setEmergencyCallMode: emergencyCall");
            this.emergencySoundProfile=profile;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Debugger.i(MainActivity.TAG, "setup EmergencyCall UI");
                    if(MainActivity.this.getConfig() != null) {
                        Debugger.i(MainActivity.TAG, "setup EmergencyCall UI: emergencyCall");
                        // profile is dereferenced here, so callers passing set=true must supply a
                        // non-null profile. Only the false branch tolerates null, as used by
                        // ackEmergencyMode.
                        int colorMode=profile.coloredElement.use;
                        boolean flashVisual=profile.flashVisualElement.use;
                        // Flashing takes precedence over coloring. colorMode 2 recolors the talker
                        // highlight and the in-call list, colorMode 1 recolors the talker
                        // background, and any other value leaves colors unchanged.
                        MainActivity.this.highlightColor=-65536;
                        if(flashVisual) {
                            Debugger.i(MainActivity.TAG, "flashVisualElement is on");
                            MainActivity.this.service.getDisplayController().startFlash(MainActivity.this.emergencyFlashTimer, 500L);
                        } else if(colorMode == 2) {
                            MainActivity.this.setTalkerHighlight(MainActivity.this.highlightColor);
                            if(MainActivity.this.callState != null && MainActivity.this.callState.getInCallAdapter() != null) {
                                MainActivity.this.callState.getInCallAdapter().setColor(MainActivity.this.highlightColor);
                            }
                        } else if(colorMode == 1) {
                            MainActivity.this.setTalkerBackground(MainActivity.this.highlightColor);
                        }
                    }

                    // isGroupCallActive is true only for emergency group calls, so the dialog is
                    // shown only while an emergency call is up. removeDialog drops the cached
                    // dialog so showDialog builds it afresh instead of reusing the old instance.
                    if(MainActivity.this.isEmergencyCallActive() || MainActivity.this.isGroupCallActive()) {
                        MainActivity.this.removeDialog(EMERGENCY_START);
                        MainActivity.this.showDialog(EMERGENCY_START);
                    }

                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Debugger.i(MainActivity.TAG, "clear EmergencyCall UI");
                    // Undoes every effect the set branch may have applied, whichever ones it
                    // actually did, by restoring backgroundColor for the highlight and colorTalker
                    // for the talker background.
                    MainActivity.this.service.getDisplayController().stopFlash(MainActivity.this.emergencyFlashTimer);
                    MainActivity.this.setTalkerHighlight(MainActivity.this.backgroundColor);
                    if(MainActivity.this.callState != null && MainActivity.this.callState.getInCallAdapter() != null) {
                        MainActivity.this.callState.getInCallAdapter().setColor(MainActivity.this.backgroundColor);
                    }

                    MainActivity.this.setTalkerBackground(MainActivity.this.colorTalker);
                    MainActivity.this.removeDialog(EMERGENCY_START);
                }
            });
        }

    }

    public boolean isRightViewLocked() {
        // Reads as unlocked when there is no tab state, and setting it is then ignored.
        return this.tabState != null?this.tabState.rightViewLocked : false;
    }

    private void setRightViewLocked(boolean locked) {
        if(this.tabState != null) {
            this.tabState.rightViewLocked=locked;
        }

    }

    public void ackEmergencyMode() {
        // Nothing happens without a service, so the right view stays unlocked in that case.
        if(this.service != null) {
            if(this.service.getAudio() != null) {
                ListController controller=this.getMapController();
                // The audio side follows the map controller: a canceled call enters emergency mode
                // and anything else, including no controller, exits it. The emergency UI is then
                // cleared and the right view locked.
                boolean cancel=controller != null && controller.isCallCanceled();
                Debugger.i(TAG, "ackEmergencyMode: " + cancel);
                if(cancel) {
                    this.service.getAudio().enterEmergencyMode();
                } else {
                    this.service.getAudio().exitEmergencyMode();
                }
            }

            this.setEmergencyCallMode(false, null);
            this.setRightViewLocked(true);
        }
    }

    public boolean isEmergencyCallActive() {
        return this.getFirstCall() != null && this.getFirstCall().isEmergency();
    }

    public boolean isGroupCallActive() {
        return this.getFirstCall() != null && this.getFirstCall().isGroup() && this.getFirstCall().isEmergency();
    }

    /**
     * Copies into a new array so the static selectedContacts and tabState never share one array;
     * the entries themselves are shared. A null source yields null.
     */
    private void retrieveContactListFilter() {
        if(this.tabState != null) {
            this.contactFilterText=this.tabState.contactFilterText;
            if(this.tabState.selectedContacts != null) {
                selectedContacts=new ContactList.Entry[this.tabState.selectedContacts.length];
                System.arraycopy(this.tabState.selectedContacts, 0, selectedContacts, 0, this.tabState.selectedContacts.length);
            } else {
                selectedContacts=null;
            }

            this.contactFilterEnabled=this.tabState.contactFilterEnabled;
            Debugger.i(TAG, "retrieveContactListFilter: " + selectedContacts);
        }

    }

    /**
     * Mirror of retrieveContactListFilter with the same copy rule.
     */
    private void storeContactListFilter() {
        if(this.tabState != null) {
            this.tabState.contactFilterText=this.contactFilterText;
            if(selectedContacts != null) {
                this.tabState.selectedContacts=new ContactList.Entry[selectedContacts.length];
                System.arraycopy(selectedContacts, 0, this.tabState.selectedContacts, 0, selectedContacts.length);
            } else {
                this.tabState.selectedContacts=null;
            }

            this.tabState.contactFilterEnabled=this.contactFilterEnabled;
            Debugger.i(TAG, "storeContactListFilter: " + this.tabState.selectedContacts);
        }

    }

    private void setMessageContainer(FrameLayout messageContainer) {
        Debugger.i(TAG, "initRightViewMessage: " + this.contentFrame + ", " + messageContainer);
        this.contentFrame=messageContainer;
    }

    private void initRightView(FrameLayout mapContainer) {
        Debugger.i(TAG, "initRightView: " + this.mapContainer + ", " + mapContainer + ", " + this.fragmentAttached + ", " + this.tabState.rightViewTab);
        // All right view setup happens only in split screen; in single pane the containers and
        // divider are left as they are.
        if(this.isSplitScreen()) {
            // If the map was the active container, repoint it to the new map FrameLayout so
            // activeContainer never refers to a replaced view.
            if(this.activeContainer == this.mapContainer && this.mapContainer != mapContainer) {
                Debugger.i(TAG, "initRightView: update map FrameLayout");
                this.activeContainer=mapContainer;
            }

            this.mapContainer=mapContainer;
            this.setMessageContainer((FrameLayout)this.findViewById(AppResources.Id.rightViewFragLayout));
            this.fragmentAttached=true;
            this.leftPanelLayout=(RelativeLayout)this.findViewById(AppResources.Id.list_layout);
            this.dividerView=this.findViewById(AppResources.Id.dividerLayout);
            this.dividerView.setClickable(true);
            this.dividerView.setFocusable(true);
            this.dividerView.setFocusableInTouchMode(true);
            this.dividerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Releasing the divider sets the split position (at least 200px) unless the split is locked
                    if(event.getAction() == 1 && !MainActivity.this.dividerDragState.lockSplit) {
                        MainActivity.this.dividerDragState.leftViewWeight=event.getRawX() > 200.0F? event.getRawX() : 200.0F;
                        MainActivity.this.dividerDragState.rightViewWeight=MainActivity.this.displayWidth - MainActivity.this.dividerDragState.leftViewWeight;
                        Debugger.i(MainActivity.TAG, "dividerLayout: touch: ACTION_UP: " + event.getRawX() + ", " + MainActivity.this.displayWidth + ", " + MainActivity.this.dividerDragState.leftViewWeight + ", " + MainActivity.this.dividerDragState.rightViewWeight);
                        MainActivity.this.dividerDragState.storeScreenConfig();
                        MainActivity.this.updateViewWeights();
                    }

                    // Returning false leaves the event unconsumed, so the view's normal touch
                    // handling still runs.
                    return false;
                }
            });
            this.updateDividerVisibility();
            this.updateViewWeights();
        }

    }

    public void onTabChangedRightView(MainTab tab) {
        Debugger.i(TAG, "onTabChangedRightView: " + this.activeContainer + ", " + this.actionHandler + ", " + this.tabState.tab + ", " + this.tabState.rightViewTab + " <- " + tab);
        if(this.isSplitContactList()) {
            boolean mapIsReady=false;
            // A request for the tab already shown is normally ignored. The exception is a right
            // view on SPLASH or MAP whose map is not displayed while contacts are ready, which
            // lets the map be brought back without changing tab.
            if((this.tabState.rightViewTab == MainTab.SPLASH || this.tabState.rightViewTab == MainTab.MAP) && !this.isMapDisplayed() && this.isContactReady()) {
                Debugger.i(TAG, "onTabChangedRightView: SPLASH");
                mapIsReady=true;
            }

            Debugger.i(TAG, "onTabChangedRightView: " + this.tabState.tab + ", " + this.tabState.rightViewTab + " <- " + tab + ", " + mapIsReady + ", " + this.isMapDisplayed() + ", " + this.isContactReady());
            if(tab != null && (tab != this.tabState.rightViewTab || mapIsReady)) {
                if(tab == MainTab.MEMBERS) {
                    // actionHandler is called before and after the switch on purpose:
                    // onLoadStarted goes to the handler of the outgoing view, and the activate
                    // call below replaces actionHandler, so onReset goes to the handler of the
                    // incoming view.
                    this.actionHandler.onLoadStarted();
                    this.deactivateMapFragment();
                    this.hideRightFragmentOnStart();
                    this.hideRightFragmentOnPause();
                    this.hideRightFragmentOnDestroy();
                    this.activateMembersFragment();
                    this.actionHandler.onReset();
                } else if(tab == MainTab.MESSAGES) {
                    this.showViewMessageFragment();
                } else if(tab == MainTab.SEND_MESSAGE) {
                    this.showSendMessageFragment();
                } else if(tab == MainTab.MAP || tab == MainTab.SPLASH) {
                    // Map and splash switches wait until contacts are loaded; until then the
                    // request is dropped and the right view keeps its current fragment.
                    if(this.contactsLoaded) {
                        // As with MEMBERS, onLoadStarted reaches the outgoing handler and the
                        // onReset call at the end reaches whichever handler the map or splash
                        // activation installed. If neither branch runs, both calls go to the same
                        // handler.
                        this.actionHandler.onLoadStarted();
                        if(this.isMuted()) {
                            this.hideRightFragmentOnStart();
                            this.hideRightFragmentOnPause();
                            this.hideRightFragmentOnStop();
                            this.hideRightFragmentOnDestroy();
                            this.activateMapFragment();
                            if(this.mapWrapper == null) {
                                this.initMapWrapper();
                            }

                            this.startShowingMapData();
                        } else if(this.tabState.rightViewTab != MainTab.SPLASH) {
                            Debugger.w(TAG, "onTabChangedRightView: skip splash: " + tab + ", " + this.contactsLoaded);
                            this.deactivateMapFragment();
                            this.hideRightFragmentOnStart();
                            this.hideRightFragmentOnPause();
                            this.hideRightFragmentOnStop();
                            this.hideRightFragmentOnDestroy();
                            // The back stack is cleared only while the activity is running, since
                            // fragment back stack changes are not allowed after its state has been
                            // saved.
                            if(this.isActivityRunning() && this.contactsLoaded) {
                                fragmentHelper.clearBackStack();
                            }

                            this.activateSplashFragment();
                        }

                        this.actionHandler.onReset();
                    } else {
                        Debugger.w(TAG, "onTabChangedRightView: skip commit: " + tab);
                    }
                } else if(tab == MainTab.RECENTS) {
                    this.showPlaybackFragment();
                }
            }
        }

        // This runs in every mode, including single pane, so the screen is turned on whenever the
        // right view tab is anything but MAP.
        if(this.tabState.rightViewTab != MainTab.MAP) {
            this.turnScreenOnIfNeeded();
        }

        Debugger.i(TAG, "onTabChangedRightView: out: " + this.tabState.tab + ", " + this.tabState.rightViewTab);
    }

    private void hideRightView() {
        Debugger.i(TAG, "hideRightView: " + this.activeContainer + ", " + this.tabState.rightViewTab);
        if(this.activeContainer != null) {
            this.actionHandler.onLoadStarted();
        }

        // Once the right view is hidden, fragment callbacks go to the empty listener instead of
        // the handler of the removed view. The outgoing handler is told first, and only if a
        // container was active.
        this.actionHandler=this.defaultListener;
        if(this.activeContainer != null) {
            this.activeContainer=null;
        }

    }

    private void quitRightView() {
        Debugger.i(TAG, "quitRightView: " + this.activeContainer);
        // Detaches before resetting the handler, so hideRightView still sees the old
        // activeContainer.
        this.detachRightView();
        this.hideRightView();
    }

    private void detachRightView() {
        Debugger.i(TAG, "detachRightView: " + this.activeContainer);
        if(fragmentHelper != null) {
            fragmentHelper.detachFragment(fragmentHelper.rightViewFragment);
        }

    }

    public void detachRightFragments() {
        Debugger.i(TAG, "detachRightFragments");
        this.detachMapFragment();
    }

    private void activateMapFragment() {
        Fragment f=this.f().findFragmentByTag("map");
        Debugger.i(TAG, "activateMapFragment: " + this.tabState.rightViewTab + ", " + this.mapContainer + ", " + this.activeContainer + ", " + this.mapViewHolder + ", " + f);
        if(f != null) {
            fragmentHelper.printFragment(f);
            this.f().a().c(f).d();
            Debugger.i(TAG, "activateMapFragment: show: " + f);
        }

        // The right view state and handler change only in split screen; single pane reflects the
        // map through the list view state instead. Without a mapViewHolder the previous handler
        // stays in place.
        if(this.isSplitScreen()) {
            this.tabState.rightViewTab=MainTab.MAP;
            this.activeContainer=this.mapContainer;
            if(this.mapViewHolder != null) {
                this.actionHandler=this.mapViewHolder;
            }
        }

        this.updateViewWeights();
        if(!this.isSplitScreen()) {
            this.setListViewState(MainTab.MAP);
        }

        this.resumeMapFragment();
    }

    public void resumeMapFragment() {
        Debugger.i(TAG, "resumeMapFragment: " + this.tabState.rightViewTab + ", " + this.busy);
        this.setInitialMapDisplayDone(false);
        if(this.mapWrapper != null) {
            this.mapWrapper.setDrawingEnabled(true);
            this.mapWrapper.startMyLocationUpdating();
            // Not busy recenters the map; busy animates and zooms instead.
            if(!this.busy) {
                this.mapWrapper.centerMap();
            } else {
                this.mapWrapper.animateAndZoom(true);
            }
        }

        this.restoreLocations();
        // Participant locations are refreshed only during a call.
        if(this.inCall) {
            this.updateParticipantLocations();
        }

        this.acquireWakeLock(false);
    }

    private void activateSplashFragment() {
        Debugger.i(TAG, "activateSplashFragment: " + this.tabState.rightViewTab + ", " + this.contentFrame);
        // Each activate method needs contentFrame; without it, tab, container and handler stay
        // unchanged. Splash replaces the container content, while the others hide their siblings
        // and add their own fragment.
        if(this.contentFrame != null) {
            this.tabState.rightViewTab=MainTab.SPLASH;
            this.activeContainer=this.contentFrame;
            this.actionHandler=this.splashHandler;
            fragmentHelper.checkBackStack();
            fragmentHelper.hideFragment(fragmentHelper.detailFragment);
            fragmentHelper.hideFragment(fragmentHelper.rightViewFragment);
            fragmentHelper.hideFragment(fragmentHelper.groupFragment);
            fragmentHelper.hideFragment(fragmentHelper.stackFragment);
            fragmentHelper.replaceFragment(AppResources.Id.rightViewFragLayout, fragmentHelper.listFragment);
            this.updateViewWeights();
        }

    }

    private void activateViewMessageFragment() {
        Debugger.i(TAG, "activateViewMessageFragment: " + this.tabState.rightViewTab);
        if(this.contentFrame != null) {
            this.tabState.rightViewTab=MainTab.MESSAGES;
            this.activeContainer=this.contentFrame;
            this.actionHandler=this.messageFragmentHandler;
            fragmentHelper.hideFragment(fragmentHelper.listFragment);
            fragmentHelper.hideFragment(fragmentHelper.rightViewFragment);
            fragmentHelper.hideFragment(fragmentHelper.groupFragment);
            fragmentHelper.hideFragment(fragmentHelper.stackFragment);
            fragmentHelper.addFragment(AppResources.Id.rightViewFragLayout, fragmentHelper.detailFragment, true, null);
            this.updateViewWeights();
        }

    }

    private void activateSendMessageFragment(Message msg) {
        Debugger.i(TAG, "activateSendMessageFragment: " + this.tabState.rightViewTab + ", " + msg);
        if(this.contentFrame != null) {
            this.tabState.rightViewTab=MainTab.SEND_MESSAGE;
            this.activeContainer=this.contentFrame;
            this.actionHandler=this.messageFragmentHandler;
            fragmentHelper.checkBackStack();
            fragmentHelper.addFragment(AppResources.Id.rightViewFragLayout, fragmentHelper.rightViewFragment, true, null);
            fragmentHelper.printFragment(fragmentHelper.rightViewFragment);
            this.updateViewWeights();
        }

    }

    private void activateMembersFragment() {
        Debugger.i(TAG, "activateMembersFragment: " + this.tabState.rightViewTab);
        if(this.contentFrame != null) {
            this.tabState.rightViewTab=MainTab.MEMBERS;
            this.activeContainer=this.contentFrame;
            this.actionHandler=this.membersHandler;
            fragmentHelper.checkBackStack();
            fragmentHelper.hideFragment(fragmentHelper.listFragment);
            fragmentHelper.hideFragment(fragmentHelper.detailFragment);
            fragmentHelper.hideFragment(fragmentHelper.rightViewFragment);
            fragmentHelper.hideFragment(fragmentHelper.stackFragment);
            fragmentHelper.addFragment(AppResources.Id.rightViewFragLayout, fragmentHelper.groupFragment, true, null);
            this.updateViewWeights();
        }

    }

    private void activateEditFragment() {
        if(this.contentFrame != null) {
            // The edit fragment is tracked under the RECENTS tab.
            this.tabState.rightViewTab=MainTab.RECENTS;
            this.activeContainer=this.contentFrame;
            this.actionHandler=this.editHandler;
            fragmentHelper.checkBackStack();
            fragmentHelper.hideFragment(fragmentHelper.listFragment);
            fragmentHelper.hideFragment(fragmentHelper.detailFragment);
            fragmentHelper.hideFragment(fragmentHelper.groupFragment);
            fragmentHelper.hideFragment(fragmentHelper.rightViewFragment);
            fragmentHelper.addFragment(AppResources.Id.rightViewFragLayout, fragmentHelper.stackFragment, true, null);
            this.updateViewWeights();
        }

    }

    public boolean isMapDisplayed() {
        Fragment f=this.f().findFragmentByTag("map");
        Debugger.i(TAG, "isMapDisplayed: " + this.tabState.tab + ", " + this.tabState.rightViewTab + ", " + this.isSplitScreen() + ", " + this.mapFragment + ", " + (this.mapWrapper != null?Boolean.valueOf(this.mapWrapper.isMapLoaded()) : null) + ", " + f);
        if(fragmentHelper != null) {
            fragmentHelper.printFragment(this.mapFragment);
        }

        // Which tab counts depends on the layout: the main tab in single pane, the right view tab
        // in split screen. mapFragment must also exist and pass its own state checks.
        return (!this.isSplitScreen() && this.tabState.tab == MainTab.MAP || this.isSplitScreen() && this.tabState.rightViewTab == MainTab.MAP) && this.mapFragment != null && this.mapFragment.t() && !this.mapFragment.u() && this.mapFragment.y();
    }

    private void restoreLocations() {
        NamedLocationInfo[] info=null;
        if(this.callState != null) {
            info=this.callState.getNamedLocations();
        }

        // No-op without call state or named locations.
        if(info != null) {
            this.populateMap(info);
        }

    }

    @Override
    public String getVersionText() {
        return this.getAppVersion();
    }

    @Override
    public Message getPendingMessage() {
        Debugger.i(TAG, "onFragGetMessage: " + this.pendingMessage);
        return this.pendingMessage;
    }

    @Override
    public void showError(final int resid) {
        // Posted to the UI thread so fragments may report errors from any thread; deleteMessage,
        // sendReply, replyToGroup and onViewMessageDone follow the same rule.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.super.showToast(MainActivity.this, resid);
            }
        });
    }

    @Override
    public Configuration getFragConfiguration() {
        return super.getConfig();
    }

    @Override
    public AudioControl getVolumeController() {
        return this.getVoiceService();
    }

    @Override
    public RecordedCallPlayer getCallPlayer() {
        // Null when no service is bound.
        return this.service != null?this.service.getRecordedCallPlayer() : null;
    }

    @Override
    public TimedCallHistEntry getCall() {
        return this.currentCallEntry;
    }

    @Override
    public void deleteMessage(final int id) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debugger.i(MainActivity.TAG, "onFragDeleteMessage: " + id);
                if(MainActivity.this.tabState.tab == MainTab.MESSAGES) {
                    // Moves the selection up one row so it stays on a valid entry after the
                    // deletion. For example, 5 becomes 4, while 0 and -1 (no selection) both
                    // become 0.
                    int pos=MainActivity.this.getListView().getSelectedItemPosition();
                    Debugger.i(MainActivity.TAG, "onFragDeleteMessage: " + id + ", " + pos);
                    ListView lv=MainActivity.this.getListView();
                    if(pos > 0) {
                        --pos;
                    } else {
                        pos=0;
                    }

                    lv.setSelection(pos);
                }

                MainActivity.this.sendToService(id, 2);
                MainActivity.super.showToast(MainActivity.this, MainActivity.this.getString(AppResources.ResourceStrings.deleting_msg));
            }
        });
    }

    @Override
    public void sendReply(final int type, final MessageReceiver[] contacts) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.composeAdhocMessage(type, contacts);
            }
        });
    }

    private void composeAdhocMessage(int type, MessageReceiver[] contacts) {
        Debugger.i(TAG, "composeAdhocMsg: " + type + ", " + contacts + ", " + this.pendingMessage);
        // The pending message is kept as previousMessage only when the split right view is showing
        // messages; otherwise it is discarded.
        this.previousMessage=this.isSplitScreen() && this.tabState.rightViewTab == MainTab.MESSAGES?new Message(this.pendingMessage) : null;
        this.pendingMessage=new Message();
        Configuration config=this.getConfig();
        this.pendingMessage.sender=config != null?config.username : null;
        ArrayList<MessageReceiver> receivers=null;
        // The contacts are copied into a new array, so later changes to the caller's array do not
        // reach the pending message. With null contacts, receivers stays null and the intent
        // carries a null "contacts" extra.
        if(contacts != null) {
            this.pendingMessage.receiverContacts=new MessageReceiver[contacts.length];
            System.arraycopy(contacts, 0, this.pendingMessage.receiverContacts, 0, contacts.length);
            receivers=new ArrayList<>(Arrays.asList(contacts));
        }

        if(this.isSplitScreen()) {
            // In split screen a new compose goes through the tab switch, or, if the send fragment
            // is already shown, refreshes it with the new pending message.
            if(this.tabState.rightViewTab != MainTab.SEND_MESSAGE) {
                this.onTabChangedRightView(MainTab.SEND_MESSAGE);
            } else if(fragmentHelper.rightViewFragment != null) {
                fragmentHelper.rightViewFragment.refresh(this.getPendingMessage(), null);
            }
        } else {
            Intent intent=new Intent(this, SendMessageActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("contacts", receivers);
            intent.setFlags(268435456);
            this.startActivity(intent);
        }

    }

    @Override
    public void replyToGroup(final int type, final int gid, final String group, final int senderId, final String sender) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.composeGroupMessage(type, gid, group, senderId, sender);
            }
        });
    }

    private void composeGroupMessage(int type, int gid, String group, int senderId, String sender) {
        Debugger.i(TAG, "composeGroupMsg: " + type + ", " + group + ", " + sender + ", " + this.pendingMessage);
        this.previousMessage=this.isSplitScreen() && this.tabState.rightViewTab == MainTab.MESSAGES?new Message(this.pendingMessage) : null;
        this.pendingMessage=new Message();
        this.pendingMessage.senderUid=senderId;
        this.pendingMessage.sender=sender;
        this.pendingMessage.receiverGid=gid;
        this.pendingMessage.receiverGroup=group;
        // The original sender becomes a direct receiver only when identified by a positive id or a
        // name and not the local user, so replies never address oneself.
        if((senderId > 0 || sender != null) && !UserHelper.isSameUser(this.getConfig().userId, this.getConfig().username, senderId, sender)) {
            this.pendingMessage.receiverContacts=new MessageReceiver[]{new MessageReceiver(senderId, sender)};
        }

        if(this.isSplitScreen()) {
            if(this.tabState.rightViewTab != MainTab.SEND_MESSAGE) {
                this.onTabChangedRightView(MainTab.SEND_MESSAGE);
            } else if(fragmentHelper.rightViewFragment != null) {
                fragmentHelper.rightViewFragment.refresh(this.getPendingMessage(), null);
            }
        } else {
            Intent intent=new Intent(this, SendMessageActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("groupId", gid);
            intent.putExtra("group", group);
            // "caller" is added only when the sender was added as a receiver above.
            if(this.pendingMessage.receiverContacts != null && this.pendingMessage.receiverContacts.length > 0) {
                intent.putExtra("caller", this.pendingMessage.receiverContacts[0]);
            }

            intent.setFlags(268435456);
            this.startActivity(intent);
        }

    }

    @Override
    public String getLocalNumber() {
        return super.getUsername();
    }

    @Override
    public void onViewMessageDone(final boolean error) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Debugger.i(MainActivity.TAG, "onFragViewMessageDone: " + error);
                if(error) {
                    MainActivity.this.showToast(MainActivity.this, AppResources.ResourceStrings.msg_load_fail);
                }

                // After viewing a message, with or without an error, the right view returns to the
                // map.
                if(MainActivity.this.tabState.rightViewTab != MainTab.MAP) {
                    MainActivity.this.onTabChangedRightView(MainTab.MAP);
                }

            }
        });
    }
}
