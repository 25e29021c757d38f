package com.milalia.eptt.android.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.android.common.AppSwitchInfo;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.scanner.DataWedgeScanner;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.AppResources.Colors;
import com.milalia.eptt.android.res.AppResources.DrawableRes;
import com.milalia.eptt.android.res.AppResources.Id;
import com.milalia.eptt.android.res.AppResources.Layout;
import com.milalia.eptt.android.res.AppResources.ResourceStrings;
import com.milalia.eptt.android.service.result.PendingResult;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;
import java.util.Observer;

public class MainActivity extends PermissionAwareActivity implements
    SwipeRefreshLayout.OnRefreshListener,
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
    Observer {

  private static final String TAG = "VHA";

  /**
   * These dialog ids must stay distinct from each other and from the ids 0, 3 and 13 used by the
   * result and error dialogs.
   */
  private static final int DIALOG_EMERGENCY_CALL_OTHERGROUP = 23;
  private static final int DIALOG_PROVISIONING = 27;
  private static final int DIALOG_LOCATION_ERROR = 45;
  private static final int DIALOG_SYNCING = 46;
  private static final int DIALOG_UPDATING = 47;
  private static final int DIALOG_CONFIG_UPDATE = 48;

  private TabHost tabHost = null;
  private Toolbar toolbar;
  private LinearLayout bottomBar = null;

  private PTTButton pttButton = null;

  private TextView tryAgainText = null;
  private Button tryAgainButton = null;

  private ContactList.Entry[] mapContacts = null;

  private GroupList.Entry selectedGroup = null;

  private boolean inCall = false;

  private boolean emergencyActive;
  private boolean alertFlag;
  private ListController callState;
  private boolean callActive;

  /**
   * Static, so it is shared by every instance of this activity and outlives any one of them.
   */
  private static GroupList.Entry selectedGroup2;

  private boolean focusedTab;

  private PendingMessageState tabState = new PendingMessageState(true);
  private boolean tabsCreated;

  private boolean configurationReady = false;

  private boolean contactsLoaded = true;

  private ContactListController contactListController = new ContactListController(this);
  private GroupViewHandler groupSelectionHandler = new GroupViewHandler(this);
  private MessageListHandler alertObserver = new MessageListHandler(this);
  private ProvisionPresenter drawerListener = new ProvisionPresenter(this);
  private AuthWebViewPresenter authController = new AuthWebViewPresenter(this);
  /**
   * menuHandler refers to the same object as drawerListener, not a separate instance.
   */
  private AuthView menuHandler = drawerListener;
  private FragmentListener actionHandler = defaultListener;

  private enum ScreenState {
    UNKNOWN,
    SPLASH,
    UNREGISTERED,
    PROVISION,
    USER_AUTHENTICATION,
    CONTACT_LIST,
  }

  private ScreenState screenState = ScreenState.UNKNOWN;

  private boolean contactsTab;

  private NavDrawerController actionBarHelper;

  private ImageView recordingDot;
  private AnimationDrawable animation;
  private TextView talkerView;

  private SwipeRefreshLayout refreshLayout;
  private ListView listView;
  private Drawable background;

  private Participant currentTalker = null;
  private int backgroundColor = Color.BLACK;
  private int colorTalker = Color.rgb(64, 64, 64);
  private int highlightColor = Color.RED;

  private MainTab currentScreen;
  private boolean destroyed;

  private boolean statusFlag;

  private boolean includeAppSwitch = false;
  private AppSwitchInfo appSwitchInfo = null;

  private CallUi callUi;
  private PendingResult callService;
  private boolean callActive2;
  private String activationCode2;
  private boolean hasMapTab;

  private MapViewWrapper mapController;

  private int lastTabIndex = Integer.MAX_VALUE;

  /**
   * Location errors use DIALOG_LOCATION_ERROR, the same id that updateUi removes.
   */
  private final class DialogIdProvider implements LocationErrorHandler.DialogIdProvider {
    @Override
    public int getDialogId() {
      return DIALOG_LOCATION_ERROR;
    }
  }

  /**
   * Builds a multi-line report. Lines for phone number, activation code and key hash appear only
   * when those values are non-null. Username, key hash and server appear only when a configuration
   * exists.
   */
  public String getDiagnosticInfo() {
    final Configuration configuration = getConfiguration3();
    final Configuration.ProvisionInfo provInfo = getProvisionInfo();

    String result = getString(ResourceStrings.client_version_label) + ": " +
      getAltServerUrl();

    final String phoneNumber = getShortPhoneNumber();
    if (phoneNumber != null) {
      result += "\n" + getString(ResourceStrings.phone_number_label) +  ": " +
        phoneNumber;
    }

    // Prints the "found" string with "not" inserted when there is no provisioning info.
    result += "\n" + getString(ResourceStrings.device_token_label) +
      ": " + ((provInfo != null) ? "" : (" " + getString(ResourceStrings.not) + " ")) +
        getString(ResourceStrings.found);

    final String activationCode = getActivationCode();
    if (activationCode != null) {
      result += "\n" + getString(ResourceStrings.activation_code_label) +
        ": " + activationCode;
    }

    if (configuration != null) {
      String userData = "\n" + getString(ResourceStrings.username_label) + ": " +
        configuration.username;

      final byte[] keyBytes = getKeyBytes();
      if (keyBytes != null) {
        // The key bytes are written in hex form.
        userData += "\n" + getString(ResourceStrings.pk_hash_label) +
            ": " + Helpers.toHexString(keyBytes);
      }
      result += "\n" + getString(ResourceStrings.server_label) +
        ": " + configuration.serverName + userData;
    }

    return result;
  }

  private void showListSyncing() {
    DialogHelper.showMessage(this, getString(ResourceStrings.list_syncing));
  }

  private void showRefreshingPresence() {
    // The presence refresh message is shown only on feature X devices.
    if (hasDeviceFeatureX) {
      DialogHelper.showMessage(this, getString(ResourceStrings.refreshing_presence));
    }
  }

  private void showUpdating() {
    DialogHelper.showMessage(this, getString(ResourceStrings.updating));
  }

  private void showConfigUpdate() {
    DialogHelper.showMessage(this, getString(ResourceStrings.config_update));
  }

  private void showProvisioning() {
    // The scanner is turned off before the provisioning message is shown.
    DataWedgeScanner.disableScanner(this);
    DialogHelper.showMessage(this, getString(ResourceStrings.provisioning));
  }

  private void showContactList(boolean bool) {
    Debugger.i(TAG, "viewContactList: CVS: " + screenState + ", " +
      tabState.leftTab + ", " + tabState.rightTab + ", " + currentScreen + ", " + mapController +
      ", force=" + bool);

    // The layout is inflated and wired only on the first entry into the contact list. Later calls
    // reuse it, and only refresh it when forced.
    if (screenState != ScreenState.CONTACT_LIST) {
      // The map fragment is detached before setContentView replaces the layout that holds it.
      detachMapFragment();
      setContentView(Layout.contact_list);
      configContentView();

      screenState = ScreenState.CONTACT_LIST;

      dimScreen(inCall);

      listView = (ListView) findViewById(Id.listView);

      registerForContextMenu(listView);

      getMapController().setListView(listView);

      listView.setOnTouchListener(this);

      // Focus and selection callbacks are wired only on feature W devices.
      if (hasDeviceFeatureW) {
        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          public void onFocusChange(View v, boolean hasFocus) {
            Debugger.i(TAG, "listView onFocusChange=" + hasFocus);
            if (!hasFocus) {
                menuHandler.onListFocusLost();
            }
          }
        });
      }

      android.content.res.Configuration config = getResources().getConfiguration();

      Debugger.i(TAG, "This screen layout is " + listView.getTag());
      Debugger.i(TAG, "Navigation is=" + config.navigation);
      Debugger.i(TAG, "Orientiation is=" + config.orientation);
      Debugger.i(TAG, "Screen layout is=0x" + Integer.toHexString(config.screenLayout));

      refreshLayout = (SwipeRefreshLayout) findViewById(Id.swipeContainer);

      refreshLayout.setColorSchemeResources(
          android.R.color.holo_blue_bright, android.R.color.holo_green_light,
          android.R.color.holo_orange_light, android.R.color.holo_red_light);

      refreshLayout.setOnRefreshListener(this);

      toolbar = (Toolbar) findViewById(Id.toolbar_actionbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
      actionBarHelper.setUp((Bundle) null);
      actionBarHelper.syncState(null);

      talkerView = (TextView) findViewById(Id.talkerView);
      if (talkerView != null) {
        talkerView.setVisibility(View.GONE);
      }

      recordingDot = (ImageView) findViewById(Id.recording_dot);
      if (recordingDot != null) {
        setTalkerBackground(colorTalker);

        recordingDot.setBackgroundResource(DrawableRes.recording_dot_animation);
        animation = (AnimationDrawable) recordingDot.getBackground();

        recordingDot.setVisibility(View.GONE);
      }

      background = listView.getSelector();

      if (hasDeviceFeatureW) {
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            Debugger.i(TAG, "ListView itemSelected: " + position);
            menuHandler.onItemSelected(adapter, view, position, id);
          }

          public void onNothingSelected(AdapterView<?> adapter) {
            Debugger.i(TAG, "ListView nothingSelected");
          }
        });
      }

      bottomBar = (LinearLayout) findViewById(Id.TalkButtonLayout);

      pttButton = (PTTButton) findViewById(Id.pttSoftKey);

      pttButton.setTextColor(getResources().getColor(Colors.ptt_button_text));
      pttButton.setOnTouchListener(this);
      pttButton.setSettingsAdapter(new PTTButton.SettingsAdapter() {
        @Override
        public boolean getLockPttButton() {
          Configuration configuration = getConfiguration3();
          // The PTT button latches only if a configuration exists, soft PTT is not disabled, and
          // PTT toggle is on.
          return configuration != null && !configuration.disableSoftPtt.use &&
            configuration.pttToggle.use;
        }

        public boolean getAlertPttButton() {
          return callActive2;
        }
      });

      tryAgainText = (TextView) findViewById(Id.tryAgainText);
      tryAgainButton = (Button) findViewById(Id.tryAgainButton);
      tryAgainButton.setEnabled(true);

      tryAgainButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The button is disabled before the retry starts so that repeated taps cannot start
          // overlapping attempts. It is enabled again only when this layout is rebuilt.
          tryAgainButton.setEnabled(false);
          onTryAgain();
        }
      });

      tryAgainText.setVisibility(View.GONE);
      tryAgainButton.setVisibility(View.GONE);

      tryAgainButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          v.setBackgroundColor(
              ResourcesCompat.getColor(getResources(),
                  hasFocus ? Colors.network_offline_button_focused_bg :
                             Colors.network_offline_button_default_bg,
                  null));
        }
      });

      initRightView((FrameLayout) findViewById(Id.rightViewMapLayout));
      onTabChangedRightView(tabState.rightTab);

      setupTabs();

      if (tabState.leftTab == MainTab.contactsTab) {
        // TabHost fires onTabChanged only when the index actually changes, so stepping through the
        // groups tab makes selecting contacts run the tab-change handling even when contacts is
        // already current.
        tabHost.setCurrentTab(MainTab.groupsTab.getOrdinal());
        tabHost.setCurrentTab(MainTab.contactsTab.getOrdinal());

        if (isSplitScreen() && tabState.rightTab == MainTab.sendMessageTab) showSendMessageFragment();
      } else {
        tabHost.setCurrentTab(tabState.leftTab.getOrdinal());
      }

      selectNavigationItem(tabState.leftTab.getOrdinal());

      listView.requestFocus();

      if (!inCall) {
        // In a call the screen was already dimmed above. Otherwise dimming follows whether the map
        // is shown.
        dimScreen(this.isMapDisplayed());
      }

      if (listView != null) {
        // This assumes the list background is a plain color. Any other drawable throws
        // ClassCastException here.
        backgroundColor = ((ColorDrawable) listView.getBackground()).getColor();
      }

      if (talkerView != null) {
        // Same rule for the talker view. The color read here replaces the default that was applied
        // to the talker background above.
        colorTalker = ((ColorDrawable) talkerView.getBackground()).getColor();
      }

      setRefreshEnabled(!inCall);

      Debugger.i(TAG, "viewContactList: setCurrentTab FT: " + tabState.leftTab);

      // The first setup is handled like a forced refresh
      bool = true;
    } else if (bool) {

      if (screenState == ScreenState.CONTACT_LIST && GroupViewHandler.wasConfigUpdated()) {
        Debugger.i(TAG, "viewContactList: wasConfigUpdated: " + tabState.leftTab);
        Configuration config = getConfiguration3();
        applyConfiguration(config);
      }

      initRightView((FrameLayout) findViewById(Id.rightViewMapLayout));
      updateTabs();

      Debugger.i(TAG, "viewContactList: getCurrentTab: " + tabHost.getCurrentTab());

      // The stored left tab is reapplied only if the host shows a different one. Contacts is
      // re-toggled instead, so its handler still runs.
      if (tabHost.getCurrentTab() != tabState.leftTab.getOrdinal()) {
        tabHost.setCurrentTab(tabState.leftTab.getOrdinal());
        Debugger.i(TAG, "viewContactList: setCurrentTab OT: " + tabState.leftTab);
      } else if (tabHost.getCurrentTab() == MainTab.contactsTab.getOrdinal()) {
        // Same trick as the first setup: leaving and re-entering contacts forces onTabChanged,
        // because setCurrentTab on the current index does nothing.
        tabHost.setCurrentTab(MainTab.groupsTab.getOrdinal());
        tabHost.setCurrentTab(MainTab.contactsTab.getOrdinal());

        if (isSplitScreen() && tabState.rightTab == MainTab.sendMessageTab) showSendMessageFragment();
      }

      selectNavigationItem(tabState.leftTab.getOrdinal());
      listView.requestFocus();

      // A forced refresh also reloads the groups list when groups is the current tab.
      if (tabHost.getCurrentTab() == MainTab.groupsTab.getOrdinal()) {
        Debugger.i(TAG, "viewContactList: GROUP");

        callState.updateList(MainTab.groupsTab);
        listView.invalidate();
      }
    }

    setRefreshEnabled(!inCall);

    updateTabIcons();

    // A non-forced call only refreshes the PTT label. The wake lock, location tracking and
    // permission checks run only on the first setup or on a forced refresh.
    if (!bool) {
      if (pttButton != null) {
        pttButton.updateText();
      }
    } else {
      boolean keepLit = isKeepScreenOn();

      acquireWakeLock(keepLit);

      handleNoListItems();

      startLocationTracking();

      checkIgnoreBatteryOptimizations();

      checkLocationPermissionGranted();

      checkNotificationPermission();

      TabWidget tabWidget = null;

      if (tabHost != null) {
        tabWidget = tabHost.getTabWidget();
      }

      if (tabWidget != null) {
        tabWidget.setVisibility(isTabBarHidden() ? View.GONE : View.VISIBLE);
      }

      Debugger.i(TAG, "viewContactList: emergency: " + emergencyActive + ", " +
        isEmergencyEnabled() + ", " + isEmergencyCallActive());

      // && binds tighter than ||, so an active group call alone is enough to show the dialog,
      // without the emergency checks. The dialog is removed first so the managed dialog is built
      // again instead of the cached one being reused.
      if (emergencyActive && isEmergencyEnabled() && isEmergencyCallActive() || isGroupCallActive()) {
        removeDialog(DIALOG_EMERGENCY_CALL_OTHERGROUP);
        showDialog(DIALOG_EMERGENCY_CALL_OTHERGROUP);
      }
    }

    // On feature X devices the retry button takes focus from the list whenever it is visible.
    if (hasDeviceFeatureX && tryAgainButton.getVisibility() == View.VISIBLE) {
      Debugger.i(TAG, "Focus try again button");
      tryAgainButton.requestFocus();
    }

    // A result that arrived before the contact list existed is replayed here, then cleared so it
    // is delivered only once.
    if (callService != null) {
      onMessageResult(callService.requestCode, callService.resultCode, callService.data);
      callService = null;
    }

  }

  public void showDialogForResult(int res) {
    removeDialog(0);
    // A zero result only dismisses dialog 0 and shows nothing else.
    if (res != 0) {
      showDialog(3);
    }
  }

  public void showErrorDialog() {
    removeDialog(0);
    showDialog(13);
  }

  private void setupTabs() {
    Debugger.i(TAG, "setupTabs");

    tabHost = (TabHost) findViewById(android.R.id.tabhost);
    Resources res = getResources();

    /* must be called first or will throw */
    tabHost.setup();

    // Ordinals are reset before they are reassigned, so a rebuild after a split-screen change does
    // not keep the index of a tab that is no longer added.
    MainTab.setSplitScreen(isSplitScreen());
    MainTab.setMaxOrdinal(0);
    MainTab.resetOrdinals();
    actionBarHelper.clearItems();

    int position = 0;

    final boolean SELECTABLE = true;

    // Ordinals must be assigned in the same order the tabs are added, because an ordinal is used
    // directly as the TabHost index (setCurrentTab, getChildTabViewAt). For example, without split
    // screen: contacts 0, groups 1, messages 2, map 3, recents 4, switch app 5. In split screen
    // there is no map tab, so recents becomes 3 and switch app becomes 4.
    MainTab.contactsTab.setOrdinal(position++);
    TabHost.TabSpec tab1 = tabHost.newTabSpec(MainTab.contactsTab.getLabel())
        .setIndicator("", res.getDrawable(DrawableRes.contacts_tab_icon));
    tab1.setContent(Id.listView);
    tabHost.addTab(tab1);

    int id = actionBarHelper.addItem(
      MainTab.contactsTab.getLabel(),
      DrawableRes.contacts_tab_icon_drawer,
      Id.listView,
      SELECTABLE,
      MainTab.contactsTab.getOrdinal());
    MainTab.contactsTab.setPriority(id);

    MainTab.groupsTab.setOrdinal(position++);
    TabHost.TabSpec tab2 = tabHost.newTabSpec(MainTab.groupsTab.getLabel())
        .setIndicator("", res.getDrawable(DrawableRes.group_tab_icon));
    tab2.setContent(Id.listView);
    tabHost.addTab(tab2);

    id = actionBarHelper.addItem(
        MainTab.groupsTab.getLabel(),
        DrawableRes.group_tab_icon_drawer,
        Id.listView,
        SELECTABLE,
        MainTab.groupsTab.getOrdinal());
    MainTab.groupsTab.setPriority(id);

    MainTab.messagesTab.setOrdinal(position++);
    TabHost.TabSpec tab3 = tabHost.newTabSpec(MainTab.messagesTab.getLabel())
        .setIndicator("", res.getDrawable(DrawableRes.messages_tab_icon));
    tab3.setContent(Id.listView);
    tabHost.addTab(tab3);

    id = actionBarHelper.addItem(
        MainTab.messagesTab.getLabel(),
        DrawableRes.messages_tab_icon_drawer,
        Id.listView,
        SELECTABLE,
        MainTab.messagesTab.getOrdinal());
    MainTab.messagesTab.setPriority(id);

    Debugger.i(TAG, "setupTabs: map: test: " + callUi + ", " + mapController + ", " + isMuted());

    if (!isSplitScreen()) {
      Debugger.i(TAG, "setupTabs: map");

      MainTab.mapTab.setOrdinal(position++);
      TabHost.TabSpec tab4 = tabHost.newTabSpec(MainTab.mapTab.getLabel())
          .setIndicator("", res.getDrawable(DrawableRes.map_tab_icon));
      tab4.setContent(Id.leftViewMapLayout);
      tabHost.addTab(tab4);

      id = actionBarHelper.addItem(
          MainTab.mapTab.getLabel(),
          DrawableRes.map_tab_icon_drawer,
          Id.leftViewMapLayout,
          SELECTABLE,
          MainTab.mapTab.getOrdinal());
      MainTab.mapTab.setPriority(id);
    }

    initMapIfNeeded();
    setupTabContent();

    MainTab.recentsTab.setOrdinal(position++);
    TabHost.TabSpec tab5 = tabHost.newTabSpec(MainTab.recentsTab.getLabel())
        .setIndicator("", res.getDrawable(DrawableRes.recents_tab_icon));
    tab5.setContent(Id.listView);
    tabHost.addTab(tab5);

    id = actionBarHelper.addItem(
        MainTab.recentsTab.getLabel(),
        DrawableRes.recents_tab_icon_drawer,
        Id.listView,
        SELECTABLE,
        MainTab.recentsTab.getOrdinal());
    MainTab.recentsTab.setPriority(id);

    Debugger.i(TAG, "setupTabs: includeAppSwitchButton is " + includeAppSwitch +
      ", " + MainTab.switchAppTab + ": " + MainTab.switchAppTab.getLabel() +
      ", " + appSwitchInfo);

    MainTab.switchAppTab.setOrdinal(position++);
    TabHost.TabSpec tab6 = tabHost.newTabSpec(MainTab.switchAppTab.getLabel())
        .setIndicator("", res.getDrawable(DrawableRes.switch_app_tab_icon));
    tab6.setContent(Id.listView);
    tabHost.addTab(tab6);

    // The switch-app drawer item uses the drawer label, unlike the tab label used above.
    id = actionBarHelper.addItem(
        MainTab.switchAppTab.getDrawerLabel(),
        DrawableRes.switch_app_tab_icon,
        Id.listView,
        SELECTABLE,
        MainTab.switchAppTab.getOrdinal());
    MainTab.switchAppTab.setPriority(id);

    enableSettingDefinedAppSwitcher();

    tabHost.setFocusable(true);

    TabWidget tabWidget = tabHost.getTabWidget();
    if (tabWidget != null) {
      tabWidget.setFocusable(true);
    }

    tabHost.setOnTabChangedListener(this);

    View.OnFocusChangeListener focusChanger = null;
    if (hasDeviceFeatureW) {
      focusChanger = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          Debugger.i(TAG, "tab focusChange=" + hasFocus + ", " + v);
          if (hasFocus) {
            // Only devices with the tab focus quirk notify the menu handler. focusedTab is set on
            // every focus gain.
            if (DeviceChecks.hasTabFocusQuirk()) {
              menuHandler.onTabFocused();
            }
            focusedTab = true;
          }
        }
      };

      // The bound is inclusive. getChildTabViewAt returns null past the last child, which is why
      // each view is null-checked.
      for (int i = 0; i <= MainTab.getMaxOrdinal(); i++) {
        View v = null;
        if (tabWidget != null) {
          v = tabWidget.getChildTabViewAt(i);
        }
        if (v != null) {
          v.setOnFocusChangeListener(focusChanger);
        }
      }
    }

    for (int i = 0; i <= MainTab.getMaxOrdinal(); i++) {
      View v = null;
      if (tabWidget != null) {
        v = tabWidget.getChildTabViewAt(i);
      }
      if (v != null) {
        MainTab tab = MainTab.forOrdinal(i);
        v.setContentDescription(tab.getLabel());
      }
    }

    updateUi();
  }

  private void updateTabs() {
    Debugger.i(TAG, "updateTabs");
    updateUi();
  }

  private void updateUi() {
    closeContextMenu();
    closeOptionsMenu();

    // Progress dialogs from provisioning, syncing, updating and config updates are dropped on
    // every UI refresh.
    removeDialog(DIALOG_PROVISIONING);
    removeDialog(DIALOG_SYNCING);
    removeDialog(DIALOG_UPDATING);
    removeDialog(DIALOG_CONFIG_UPDATE);

    // The new-message dialog is hidden only once the tabs exist.
    if (tabsCreated) {
      hideRxNewMessageDialog();
    }

    enableSettingDefinedAppSwitcher();

    handleToolbarItems();

    refreshTabState();

    TabWidget tabWidget = null;

    if (tabHost != null) {
      tabWidget = tabHost.getTabWidget();
    }

    if (tabWidget != null) {
      for (MainTab tab : MainTab.getTabs()) {
        int id = tab.getOrdinal();
        boolean available = isTabAvailable(tab);
        Debugger.i(TAG, "updateUi: " + tab + ": " + id + ": " + available);
        // Tabs with a negative ordinal have no view in the tab widget and are skipped.
        if (id > -1) {
          View v = tabWidget.getChildTabViewAt(id);
          Debugger.w(TAG, "updateUi: v: " + id  + ", " + v + ", " +
              available + ", " + (tab != null ? tab.debugString() : null));
          if (v != null) {
            v.setEnabled(available);
            v.setFocusable(available);
            v.setVisibility(available ? View.VISIBLE : View.GONE);
          }
        }
      }
      // The drawer is rebuilt from scratch on every update. Unavailable tabs get priority -1
      // instead of a drawer item.
      actionBarHelper.clearItems();
      for (MainTab tab : MainTab.getTabs()) {
        int id = tab.getOrdinal();
        boolean available = isTabAvailable(tab);
        Debugger.i(TAG, "updateUi: drawer: " + tab + ": " + id + ": " + available);
        if (id > -1) {
          if (available) {
            id = actionBarHelper.addItem(
                tab.getDrawerLabel(),
                tab.getDrawerIconResId(),
                tab.getLayoutResId(),
                true,
                tab.getOrdinal()
            );
            tab.setPriority(id);
          } else {
            tab.setPriority(-1);
          }
        }
      }
      if (isToolbarVisible()) {
        handleToolbarItems();
      } else {
        hideToolbar();
      }
      setDrawerEnabled(true);
      setListViewState(tabState.leftTab);

      menuHandler.refresh();
      actionHandler.refresh();

      // When map location is unavailable, this returns early, so any location error dialog is
      // kept.
      if (!isMapLocationAvailable(isLocationEnabled(), isMuted())) {
        return;
      }

      if (!(isMuted() || isLocationEnabled())) {
        removeDialog(DIALOG_LOCATION_ERROR);
      }
    } else {
      Debugger.w(TAG, "updateUi: tabHost null");
    }
  }

  @Override
  public boolean isMuted() {
    // This is always false while callUi is null, whatever the superclass reports.
    return callUi != null && super.isMuted();
  }

  public boolean isContactReady() {
    // This requires both isMuted and a map controller.
    return isMuted() && mapController != null;
  }
}
