package com.milalia.eptt.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.gps.location.LocationUtils;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.values.DrawableRes;
import com.milalia.eptt.android.res.values.ResourceStrings;
import com.milalia.eptt.android.service.AudioService;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.layout.DrawableHelper;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.Timer;

public class MainActivity extends PermissionAwareActivity implements 
		SwipeRefreshLayout.b,
		View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener,
		TabHost.OnTabChangeListener, 
		NavDrawerController.NavigationListener, 
		GroupPresenceFragment.Listener,
		RecordingFragment.RecordingListener,
		SendMessageFragment.Listener, 
		SplashFragment.SplashListener, 
		ViewMessageFragment.Listener,
		Observer {

	/**
	 * Static state is shared by all instances of this activity and outlives recreation, for
	 * example the recreation after returning from settings.
	 */
	private static boolean configApplied;

	private static boolean created;

	private static boolean locationTracking;

	private static boolean emergencyCallActive;

	private static boolean serviceStarted;

	private static boolean uiInitialized;

	/** Last selected group */
	private static GroupList.Entry selectedGroup2;

	/** Last selected contacts */
	private static ContactList.Entry[] selectedContacts;

	private static TimedCallHistEntry sSessionHandler;

	private static MessageMetaData messageMetaData;

	private static boolean activationPending;

	protected String activationCode;

	protected Menu optionsMenu;

	private boolean splashDone;

	private MapViewWrapper mapController;

	private ListView listView;

	private boolean focusedTab;

	private TextView statusView;

	private AnimationDrawable progressAnimation;

	private MapViewHolder callUi;

	private boolean keyPressed;

	private boolean leftByUser;

	private boolean fragmentsReady;

	private boolean contactsChanged;

	private android.support.v4.app.i currentFragment;

	private ListController callState;

	private MainTab currentScreen;

	private Button emergencyButton;

	private boolean reactivationBlocked;

	private LocationErrorHandler locationErrorHandler;

	private boolean contactsTab;

	private NavDrawerController navDrawer;

	private Toolbar toolbar;

	private boolean callActive;

	private boolean callActive2;

	private boolean busy;

	private boolean hasTabs;

	private Timer reconnectTimer;

	private boolean configurationReady = false;

	/**
	 * Integer.MAX_VALUE is the initial value; resetDelay restores it.
	 */
	private int lastTabIndex = Integer.MAX_VALUE;

	private ScreenState screenState = ScreenState.UNKNOWN;

	private TabHost tabHost = null;
	private LinearLayout bottomBar = null;
	private PTTButton pttButton = null;

	/** Names of contacts on the map */
	private ContactList.Entry [] mapContacts = null;

	/** Name of group on map */
	private GroupList.Entry selectedGroup = null;

	/** Names of participants on the map */
	private Participant[] mapParticipants = null;

	/** Reason for end call */
	private int callEndReason = -1;

	/** Call is active */
	private boolean inCall = false;

	private boolean ignoreTabChange = false;

	private int callBlockReason = 0;

	private PendingMessageState tabState = new PendingMessageState(true);

	private ContactListController contactListController = new ContactListController(this);
	private GroupViewHandler groupSelectionHandler = new GroupViewHandler(this);
	private MessageListHandler alertObserver = new MessageListHandler(this);
	private ProvisionPresenter drawerListener = new ProvisionPresenter(this);
	private RecentCallsController groupStateHandler = new RecentCallsController(this);
	private InCallController callHandler = new InCallController(this);
	/**
	 * The options menu starts out handled by the provisioning presenter until setListViewState
	 * picks a tab handler.
	 */
	private ProvisionViewListener menuHandler = drawerListener;
	private FragmentListener actionHandler = initialActionHandler;

	private boolean gpsInitialized = false;

	private boolean batteryOptimizationChecked = false;

	private boolean autoStart = true;

	private boolean permissionRetryPending = false;

	private boolean fragmentAttached = false;

	private Participant ownParticipant = null;

	private Participant currentTalker = null;

	private LocationInfo locationInfo = null;

	private boolean menuCreated = false;

	private boolean contactsLoaded = true;

	private int highlightColor = Color.RED;

	/**
	 * Location error dialogs from the handler are shown under dialog id 45.
	 */
	private final class ErrorDialogIdProvider implements LocationErrorHandler.DialogIdProvider {
		@Override
		public int getDialogId() {
			return 45;
		}
	}

	private enum ScreenState {
		UNKNOWN, SPLASH, UNREGISTERED, PROVISION, USER_AUTHENTICATION, CONTACT_LIST
	}

	public void endCall2(final int reason) {
		// The tab widget is read once here and reused below after the tabs are rebuilt.
		final TabWidget tabWidget = (tabHost != null) ? tabHost.getTabWidget() : null;

		hasTabs = false;
		callEndReason = reason;
		inCall = false;
		// The block reason is recomputed after inCall is cleared, and soft PTT presses are checked
		// against it.
		callBlockReason = getCallEndReason2();
		Debugger.i("VHA", "endCall, reason=" + reason + ", " + callBlockReason);

		if (pttButton != null) {
			pttButton.setFloorState(0);
			pttButton.setLocalPressed(false);
			pttButton.setInCall(false);
		}

		// Dialogs that belong to the call are closed so that none stays open after the call.
		removeDialog(14);
		removeDialog(15);
		removeDialog(27);
		removeDialog(46);
		removeDialog(47);
		removeDialog(48);

		// Enable clustering again
		if (mapController != null)
			mapController.setClusteringAllowed(true);

        // The call's names are cleared before the contacts are redrawn, so no call participant
        // stays marked on the map.
        resetMapNames(true);
        showContactsOnMap();
		setEmergencyCallMode(false, null);

		tabState.callInProgress = false;

		callHandler.endCallCleanup();
		if (callUi != null)
			callUi.endCall(reason);

		stopRecordingDot();

		if (statusView != null) {
		    statusView.setVisibility(View.GONE);
		}

		// Without a voice service the volume keys fall back to the default stream.
		int vmode = (getVoiceService() != null) ? getVoiceService().getAudioMode() : AudioManager.USE_DEFAULT_STREAM_TYPE;

		Debugger.i("VHA", "endCall(): Set volume control stream to " + vmode);
		setVolumeControlStream(vmode);
		
		locationInfo = null;

		// All tabs are hidden first, then shown again in their idle layout, so tabs hidden or
		// disabled for the call come back.
		hideAllTabs();
		MainTab.setLayoutMode(0);
		
		removeRecentsTab();
		showTab(MainTab.recentsTab, false, true);
		showTab(MainTab.contactsTab, false, true);
		if (!isSplitScreen())
			showTab(MainTab.contactsTab, false, true);
		showTab(MainTab.groupsTab, false, true);
		showTab(MainTab.messagesTab, false, true);
		if (!isSplitScreen()) 
			showTab(MainTab.mapTab, false, true);
		showTab(MainTab.splashTab, false, true);

		updateTabIcons();

		if ((tabWidget != null) && !isTabsHidden()) {
			tabWidget.setVisibility(View.VISIBLE);
		}

		closeContextMenu();
		closeOptionsMenu();

		Debugger.i(
				"VHA", 
				"endCall, reason=" + reason + 
				", lvs=" + tabState.uiState + ", dlvs=" +
				((currentScreen != null) ? currentScreen.debugString() : null));

		
		// The recents tab is selected again on every tab surface, because during the call it
		// showed the in-call view.
		if (currentScreen == MainTab.recentsTab) {
			onTabChanged(MainTab.recentsTab.getLabel());
			if (tabWidget != null)
				tabWidget.setCurrentTab(MainTab.recentsTab.getOrdinal());
			if (tabHost != null)
				tabHost.setCurrentTab(MainTab.recentsTab.getOrdinal());
			selectNavigationItem(MainTab.recentsTab.getOrdinal());
		}
		else			
			displayTab(currentScreen.getOrdinal());

		if (isSplitScreen() && isMapDisplayed()) {
			fetchLocationData(false);
		}

		applyContactsSelection();

		releaseWakeLock();

		if (pttButton != null)
			pttButton.setEnabled(true);
		
		// The service is told last, once the UI is back in the idle state.
		service.onCallEnded();
	}

	public void showTransmitting() {
		if (pttButton != null)
			pttButton.setFloorState(2);
		setTransmitting(true);
		Drawable activeTalkerIndicator = DrawableHelper.getMirroredDrawable(
				this, 
				DrawableRes.sound_wave);
		activeTalkerIndicator.setBounds(
				0, 
				0, 
				activeTalkerIndicator.getIntrinsicWidth(), 
				activeTalkerIndicator.getIntrinsicHeight());
		String msg = getString(ResourceStrings.transmitting);
		setFloorText(msg, 1, activeTalkerIndicator, true);
		// Our own participant becomes the talker only when a configuration is present.
		if (getCallService() != null)
			currentTalker = ownParticipant;
		callHandler.refreshInCall();

	}

	public void showFloorTaken(final Participant talker, boolean pressable) {
		if (pttButton != null) {
			pttButton.setFloorState(3);
		}

		boolean canPress = false;
		setTransmitting(false);

		Configuration config = getCallService();
		if ((talker != null) && (config != null)) {
			currentTalker = talker;
			// A positive userId is matched by id; a zero or negative id falls back to matching the
			// configured user name. Either match means our own floor request is still pending, so
			// "trying" is shown with no talker icon.
			if (
					((currentTalker.userId > 0) && (currentTalker.userId == config.userId)) ||
					((currentTalker.userId <= 0) && (currentTalker.name.equals(config.username)))) {
				String msg = getString(ResourceStrings.trying);
				setFloorText(msg, 1, null, true);
			} else {
				Debugger.s("VHA", "talker is " + talker.name);
					Drawable activeTalkerIndicator = DrawableHelper.getMirroredDrawable(
							this, 
							DrawableRes.sound_wave);

				activeTalkerIndicator.setBounds(
						0, 
						0, 
						activeTalkerIndicator.getIntrinsicWidth(), 
						activeTalkerIndicator.getIntrinsicHeight());
				String talk = DisplayNames.getParticipantDisplayName(talker);
				String msg = getString(ResourceStrings.talking);
				setFloorText(talk + " " + msg, 1, activeTalkerIndicator, true);
			} 
		} else {
			// With no talker or no configuration, the floor is shown as held by someone unknown.
			currentTalker = null;
			Drawable activeTalkerIndicator = DrawableHelper.getMirroredDrawable(
					this, 
					DrawableRes.sound_wave);
			activeTalkerIndicator.setBounds(
					0, 
					0, 
					activeTalkerIndicator.getIntrinsicWidth(), 
					activeTalkerIndicator.getIntrinsicHeight());
			String msg = getString(ResourceStrings.receiving);
			setFloorText(msg, 1, activeTalkerIndicator, true);
		}
		
		callBlockReason = getCallEndReason2();
		if (pttButton != null)
			pttButton.setPressable((pressable && (callBlockReason == 0)) ? true : canPress);
	}
	
	public void clearFloorState() {
		// Unlike showCallIdle, this also drops the floor display and updates the map.
		dismissFloor();
		pttButton.setFloorState(0);
		setTransmitting(false);
		if (mapController != null) {
			// Before the talker is cleared, its last valid location is drawn as an ordinary marker
			// 1 overlay, so it stays on the map after the floor is released.
			if ((currentTalker != null) && LocationUtils.isValid(locationInfo)) {
				Debugger.s("VHA", "floorIdle: " + locationInfo.getCsvString());
				mapController.addParticipantOverlay(currentTalker, 1, locationInfo, false);
			}
		}
		currentTalker = null;
		locationInfo = null;
		String msg = getString(ResourceStrings.call_idle);
		setFloorText(msg, 1, null, false);
	}

	public void resetFloorState() {
		if (pttButton != null)
			pttButton.setFloorState(0);

		setTransmitting(false);
	}

	public void showCallIdle() {
		if (pttButton != null)
			pttButton.setFloorState(0);
		
		setTransmitting(false);

		currentTalker = null;
		String msg = getString(ResourceStrings.call_idle);
		setFloorText(msg, 1, null, false);
	}

	public void updateLocation(Participant participant, LocationInfo location) {
		if (participant == null) {
			Debugger.w("VHA", "Skip locationUpdate null participant");
			return;
		}

		Participant talker = currentTalker;
		int marker = 0;
		boolean isTalker = true;
		// The current talker gets marker 9, and its location is kept so that clearFloorState can
		// leave it on the map. Participants with state 2 get marker 1. All others get marker 0,
		// which removes their overlay.
		if ((talker != null) && (participant.userId == currentTalker.userId)) {
			locationInfo = location;
			marker = 9;
		} else if (participant.state != 2) {
			isTalker = false;
		} else {
			isTalker = false;
			marker = 1;
		}

		if (mapController != null) {
			Debugger.s("VHA",
					"locationUpdate " + participant.name + ", marker=" + marker + ", valid=" + location.valid + ", "
					+ location.longitude + " x " + location.latitude);
			if (marker == 0) {
				mapController.removeParticipantOverlay(participant);
			} else if (LocationUtils.isValid(location)) {
				mapController.addParticipantOverlay(participant, marker, location, isTalker);
			}
		}
	}

	public void onConfigUpdateFailure() {
		// -1 is used when no list controller exists to supply an error code.
		int errorCode = (callState != null) ? callState.lastErrorCode : -1;
		Debugger.i("VHA", "configUpdateFailure: " + errorCode + ", " + screenState);

		if (screenState == ScreenState.SPLASH) {
			hideSplash();
		}

		if ((screenState == ScreenState.PROVISION) || (screenState == ScreenState.USER_AUTHENTICATION)) {
			DialogHelper.showConfigUpdateFailure(this, errorCode);	
			hideRightView();
			detachRightFragments();
			detachLeftViewFrags();
			invalidateOptionsMenu();

			// Short-circuit order: when OAuth is not opened, the provisioning activity is not
			// tried and the provisioning view is shown at once. launchProvisionActivity runs only
			// after OAuth was opened, and a false result from it also falls back to the
			// provisioning view.
			if (!openOAuthIfEnabled() || !launchProvisionActivity()) {
				drawerListener.showProvision();
			}

		} else {
			showOperationFailure(errorCode);
		}
	}

	public void showOperationFailure(final int code) {
		boolean activityRunning = isActivityRunning();
		Debugger.i("VHA", "showOperationFailure: " + code + ", " + activityRunning + ", " + screenState);

		if (activityRunning) { 
			DialogHelper.setFailureCode(code);

			// Dialog 0 is removed before the failure dialog is shown, so the two are never open
			// together.
			removeDialog(0);
			showDialog(17);
		}
		
		// A pending reconnect is cancelled on failure. Its dialog is shown again only while the
		// activity is running.
		if (reconnectTimer != null) {
			cancelReconnect(true);
			if (activityRunning) {
				showReconnectDialog(true);
			}
		}
	} 

	public void showServerTooOldFailure() {
		Debugger.i("VHA", "showServerTooOldFailure");
		if (isActivityRunning()) { 
			removeDialog(0);
			showDialog(33);
		}
	}

	/**
	 * Forward a status to the bound service
	 * @param type Operation code
	 * @param contact Contact name
	 * @return True if the service handled it
	 */
	public boolean forwardStatus(int type, String contact) {
		// Returns false without a bound service, so the status is not delivered.
		if (bound && (service != null)) {
			return service.forwardStatus(type, contact);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Debugger.i("VHA", "onActivityResult: " + requestCode + ", " + resultCode + ", " + data + ", " + getPendingIntent());

		if (requestCode == 1001) {
			if (locationErrorHandler != null) {
				locationErrorHandler.handleActivityResult(requestCode, resultCode, data);
			}

		} else if (requestCode == 2) {
			// Any result other than OK, including a cancelled activation screen, quits the app.
			if (resultCode == RESULT_OK) {
				String activationCode = data.getStringExtra("activationCode");
				if (activationCode != null) {
					clearSession();
					// The old session is cleared before the trimmed code is applied.
					applyActivationCode(activationCode.trim());
				}
			} else {
				quit(true);
			}

		} else if (requestCode == 0) {
			AudioService audioService = getVoiceService();
			if (service != null && audioService != null) {
				// The settings screen may have changed audio, so the service takes the audio
				// service's state before the activity is recreated.
				service.setAudioState(audioService.getAudioState());
			}

			Debugger.i("VHA", "onActivityResult: EDIT_SETTINGS_REQUEST: " + Build.VERSION.SDK_INT);

			recreateMe();

		} else if (requestCode == 1003) {
			// Only cancel and OK change the audio state; any other result leaves it as it is.
			if (resultCode == RESULT_CANCELED) {
				service.setAudioState(false);
			} else if (resultCode == RESULT_OK) {
				service.setAudioState(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @return The ListView
	 */
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * @return The Toolbar
	 */
	public Toolbar getToolbar() {
		return toolbar;
	}
	
	/**
	 * @return The TabHost
	 */
	public TabHost getTabHost() {
		return tabHost;
	}

	/**
	 * Set display mode
	 * @param mode Tab ID
	 */
	protected void setListViewState(MainTab mode) {
		boolean multiSelectMode = false;

		// The requested tab is used only during a call or when the tab is available; otherwise the
		// current screen is kept. When both are null, uiState is left null and the handlers are
		// not switched.
		tabState.uiState = ((mode != null) && (inCall || isTabAvailable(mode))) ? mode : currentScreen; 

		if (null == tabState.uiState) {
			Debugger.e("VHA", "Fail setListViewState: " + mode + ", " + currentScreen + ", " + inCall);
			return;
		}

		final int idx = tabState.uiState.getOrdinal();

		if (bound && (service != null)) {
			service.setUiState(tabState);
		}

		if (idx == MainTab.contactsTab.getOrdinal()) {
			
			contactsTab = true;
			multiSelectMode = !isEmergencyCallActive2();

			// The menu handler follows the visible tab. Map and recents keep the previous handler
			// when no controller applies, for example the map in split screen.
			menuHandler = contactListController;
		} else if (idx == MainTab.groupsTab.getOrdinal()) {
			multiSelectMode = !isEmergencyCallActive2();
			menuHandler = groupSelectionHandler;
		} else if (idx == MainTab.messagesTab.getOrdinal()) {
			menuHandler = alertObserver;
		} else if ((idx == MainTab.mapTab.getOrdinal()) && !isSplitScreen()) {
			if (callUi != null)
				menuHandler = callUi;
		} else if (idx == MainTab.recentsTab.getOrdinal()) {
			// During a call the recents tab shows the in-call view, so its menu goes to the call
			// controller.
			if (inCall)
				menuHandler = callHandler;
			else
				menuHandler = groupStateHandler;
		}

		Debugger.w(
				"VHA", "setListViewState: " + tabState.uiState + ", " + menuHandler + ", " + inCall);

		if (null != callState) {
			callState.updateList(tabState.uiState);
		}

		// Pull to refresh is enabled only on the contacts and groups tabs, and never during an
		// emergency call.
		setRefreshEnabled(multiSelectMode);

		// Set PTT button state per call modality
		setPttSoftKeyListenOnly((inCall && (getCurrentCall() != null) && getCurrentCall().isListenOnly()));

		if (!isSplitScreen()) {
			setMapFragmentDisplayState();
		}

		turnScreenOnIfNeeded();
	}

	public void setPendingUiState(MainTab state) {
		tabState.pendingUiState = state;
		if (bound && (service != null)) {
			service.setUiState(tabState);
		}
	}

	/**
	 * When idle, hold the screen on while the map is shown
	 */
	private void turnScreenOnIfNeeded() {
		Debugger.i("VHA", "idleTurnScreenOnIfNeeded: inCall=" + inCall + ", isSplitScreen=" + isSplitScreen() + ", uiState=" + tabState.uiState + ", " + tabState.pendingUiState);

		// During a call the wake lock is left as it is; endCall2 releases it when the call ends.
		if (!inCall) {
			if (isMapDisplayed()) {
				acquireWakeLock(false);
			} else {
				releaseWakeLock();
			}
		}
	}

    /**
     * @return Tab Identifier 
     */
	public MainTab getUiState() {
		return tabState.uiState;
	}

	/**
     * @return Tab Identifier 
     */
	public MainTab getPendingUiState() {
		return tabState.pendingUiState;
	}

	/**
	 * Set last group selected by user
	 * @param group Selected group
	 */
	public void setLastSelectedGroup(GroupList.Entry group) {
	    Debugger.i("VHA", "setLastSelectedGroup: " + group);
		selectedGroup2 = group;
	}
	
	/**
	 * @return Selected group
	 */
	public GroupList.Entry getLastSelectedGroup() {
	    return selectedGroup2;
	}
	
	/**
	 * Set contacts last selected by user 
	 * @param contacts Selected contacts
	 */
	public void setLastSelectedContacts(ContactList.Entry[] contacts) {
		if (contacts != null) {
		    for (ContactList.Entry name : contacts) {
                Debugger.i("VHA", "setLastSelectedContacts: " + name);
            }
		}	else {
			Debugger.i("VHA", "setLastSelectedContacts: null");
		}
		
	    selectedContacts = contacts;
	}

	/**
	 * Remove contacts from the last selection
	 * @param contacts Contacts to remove
	 */
	private void removeFromLastSelectedContacts(ContactList.Entry[] contacts) {
		Debugger.i("VHA", "removeFromLastSelectedContacts: " + contacts);
		// list.remove drops only the first equal entry for each contact given.
		if (contacts != null && selectedContacts != null) {
			List<ContactList.Entry> list = new ArrayList<ContactList.Entry>();
			Collections.addAll(list, selectedContacts);
			for (ContactList.Entry contact : contacts) {
				list.remove(contact);
			}

			selectedContacts = new ContactList.Entry[list.size()];
			list.toArray(selectedContacts);
		}

		// An empty selection collapses to null, so callers only need to check for null.
		if ((selectedContacts != null) && (selectedContacts.length <= 0)) {
			selectedContacts = null;
		}
	}

	/**
	 * @return Contacts last selected by user
	 */
	public ContactList.Entry[] getLastSelectedContacts() {
		if (selectedContacts != null) {
		    for (ContactList.Entry name : selectedContacts) {
                Debugger.i("VHA", "getLastSelectedContacts: " + name);
            }
		} else {
			Debugger.i("VHA", "getLastSelectedContacts: null");
		}
	    
		return selectedContacts;
	}

	public void setSessionHandler(TimedCallHistEntry handler) {
		sSessionHandler = handler;
	}

    public TimedCallHistEntry getSessionHandler() {
        return sSessionHandler;
    }

	public void setMessageMetaData(MessageMetaData helper) {
		messageMetaData = helper;
	}

	public MessageMetaData getMessageMetaData() {
		return messageMetaData;
	}

	public ListController getMapController() {
		return callState;
	}

	/**
	 * @return Controller for map panel
	 */
	public MapViewWrapper getMapLayer() {
		return mapController;
	}

	/**
	 * Show the given contacts on the map
	 */
	private void setMapContactNames(ContactList.Entry[] entries) {
		// Only one of contacts, group or participants names the map at a time; setting one clears
		// the others and the named locations.
		Debugger.i("VHA", "setMapContactNames: " + "len: " + ((entries != null) ? entries.length: -1));
		mapContacts = entries;
		selectedGroup = null;	
		mapParticipants = null;

		if (callState != null) {
			callState.clearNamedLocations();
		}
	}

	/**
	 * Update name of group on map
	 * @param group Name of group
	 */
	private void setMapGroupName(GroupList.Entry group) {
		Debugger.i("VHA", "setMapGroupName: " + group);
		mapContacts = null;
		selectedGroup = group;
		mapParticipants = null;

		if (callState != null) {
			callState.clearNamedLocations();
		}
	}

	/**
	 * Show the given participants on the map
	 */
	private void setMapParticipantNames(Participant[] entries) {
		Debugger.i("VHA", "setMapParticipantNames: " + "len: " + ((entries != null) ? entries.length: -1));
		mapContacts = null;
		selectedGroup = null;
		mapParticipants = entries;

		if (callState != null) {
			callState.clearNamedLocations();
		}
	}

	/**
	 * Clear the names shown on the map
	 * @param reset True to clear
	 */
	private void resetMapNames(boolean reset) {
		Debugger.i("VHA", "resetMapNames: " + reset);
		if (reset) {
			mapContacts = null;
			selectedGroup = null;
			mapParticipants = null;

			if (callState != null) {
				callState.clearNamedLocations();
			}
		}
	}

	public void resetDelay() {
		lastTabIndex = Integer.MAX_VALUE;
	}

	public DialogInterface.OnClickListener getReactivateOkClick() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelReactivation();
				int state = (service != null) ? service.getRegistrationState() : -1;
				// Reactivation goes ahead only when a service exists and the registration state is
				// 0 or 1. -1 stands for a missing service.
				reactivationBlocked = (service == null) || ((state != 1) && (state != 0));
				Debugger.i("VHA", "getReactivateOkClick: " + reactivationBlocked + ", " + state + ", " + activationPending);
				if (!reactivationBlocked) {
					if (activationPending) {
						setActivating(true);
						cancelReactivation();
						clearSession();
					}
					applyActivationCode(activationCode);
				}
			}
		};
	}

	public void setCallEndReason(int reason) {
		callEndReason = reason;
	}

	public int getCallEndReason() {
		return callEndReason;
	} 

	public boolean isInCall() {
		return inCall;
	} 

	public boolean isMobileOriginated() {
		Debugger.i("VHA", "getMobileOriginated: " + ignoreTabChange);
		return ignoreTabChange;
	}

	public int getDndButtonResource() {
		// Four combinations of DND state and device DND state: neither on gives the off button,
		// device only gives the on button, DND only gives the device button, and both give the
		// device-on button.
		int btnResource = DrawableRes.dnd_off_button;
		if (getDndState() == 1) {
			btnResource = DrawableRes.dnd_device_button;
			if (getDndDeviceState() == 1) {
				btnResource = DrawableRes.dnd_device_on_button;
			}
		} else	{
			if (getDndDeviceState() == 1) {
				btnResource = DrawableRes.dnd_on_button;
			}
		}
		return btnResource;
	}

	public void refreshInCall() {
		if (inCall)
			callHandler.onResume();
	}

	/**
	 * Display icon with unread messages in tab bar and navigation drawer
	 */
	public void updateTabIcons() {
		
		if (isTabsEnabled()) {
			
			String dot = "";
			int mailboxIcon = MainTab.messagesTab.getIconResId();
			int mailboxIconDrawer = MainTab.messagesTab.getDrawerIconResId();
			// During a call the messages tab shows its disabled icon, and the unread marker is not
			// shown.
			if (inCall) {
				mailboxIcon = MainTab.messagesTab.getDisabledIconResId();
				mailboxIconDrawer = MainTab.messagesTab.getDrawerDisabledIconResId();

			} else {
				if ((service != null) && (getCallInfo() != null) && (getCallInfo().getUnreadCount() > 0)) {
					mailboxIcon = MainTab.unreadTabIconResId;
					mailboxIconDrawer = MainTab.unreadTabIconDrawerResId;
					// The dot is added to the accessibility descriptions only, so screen readers
					// can announce unread messages.
					dot = " " + getString(ResourceStrings.appium_dot);
				}
				TabWidget tabHolder = tabHost.getTabWidget();
				if (tabHolder != null) {
					View textView = tabHolder.getChildTabViewAt(MainTab.messagesTab.getOrdinal());	
					textView.setContentDescription(MainTab.messagesTab.getLabel() + dot);
				}
			}
			
			if (tabHost != null)
	        {
	            final TabWidget tabHolder = tabHost.getTabWidget();
				if (tabHolder != null) {
					View tabView = tabHolder.getChildAt(MainTab.messagesTab.getOrdinal());
					if (tabView != null) {
						ImageView iconView = (ImageView) tabView.findViewById(android.R.id.icon);
						if (iconView != null) {
							Resources res = getResources();
	
							if (res != null) {
						     Drawable drawable = res.getDrawable(mailboxIcon);
						        if (drawable != null)
						        	iconView.setImageDrawable(drawable);
							}
						}
					}
				}
	        }
			
			navDrawer.setNavigationItemIcon(MainTab.messagesTab.getOrdinal(), mailboxIconDrawer);
			navDrawer.setNavigationItemContentDesc(MainTab.messagesTab.getOrdinal(), MainTab.messagesTab.getLabel() + dot);
		}
	}

	public LinearLayout getTabContainer() {
		return bottomBar;
	}

	/**
	 * Soft PTT: the PTT button, or during a call the whole screen when configured
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		Configuration config = getCallService();
		
		// Touches on the PTT button always count. Any other view counts only during a call when
		// the configuration exists, turns on whole-screen PTT and does not disable soft PTT.
		if (
				(v instanceof PTTButton) ||	
				(
						inCall && 
						((config == null) || !config.disableSoftPtt.use) &&
						(config != null) && config.wholeScreenAsPtt.use)) {
			final int action = event.getAction();
			// The floor is requested only while no call block reason is set and there is a valid
			// selection, an active call or a PTT alert. Any other press is ignored.
			if ((action == MotionEvent.ACTION_DOWN) && (callBlockReason == 0)) {
				Debugger.i("VHA", "SoftPTT down: " + busy + ", " + inCall);
				CallManager2 callManager = getCallService2();
				if (callManager != null) {
					if (hasValidSelection() || callManager.hasActiveCalls() || getPttAlert() != null) {
						hasTabs = true;
						callManager.requestFloor();
					}
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				Debugger.i("VHA", "SoftPTT up");
				disconnectService();
			} else {
				Debugger.i("VHA", "SoftPTT unhandled action=" + action);
			}
		}
		
		// The event is always passed on and the result of the default handling is returned, so
		// soft PTT never consumes the touch.
		return super.onTouchEvent(event);
	}

}
