package com.milalia.eptt.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.android.common.AppSwitchTarget;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.resources.R;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.ListRequestDispatcher;
import com.milalia.eptt.android.service.MessageCacheManager;
import com.milalia.eptt.android.service.ServiceEventRelay;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.android.ui.location.LocationErrorHandler;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.android.ui.util.ViewState;

import java.lang.reflect.Field;
import java.util.Observer;

public class MainTabActivity extends PermissionAwareActivity
    implements SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
    TabHost.OnTabChangeListener, NavDrawerController.NavigationListener,
    GroupPresenceFragment.Listener, RecordingFragment.RecordingListener, SendMessageFragment.Listener,
    SplashFragment.SplashListener, ViewMessageFragment.Listener, Observer
{

    /**
     * These static fields are shared by all instances and outlive activity recreation.
     */
    private static boolean configApplied;
    private static FragmentHelper callController;
    private static Bundle pendingBundle;
    private static ContactList.Entry[] selectedContacts;
    protected Menu optionsMenu;
    private boolean leftByUser;
    private boolean hasMapTab;
    private boolean hideRxNewMessagePending;
    private MapViewWrapper mapController;
    private ListView listView;
    private boolean focusedTab;
    private boolean tabSwitchBlocked;
    private TextView talkerText;
    private ImageView recordingDot;
    private AnimationDrawable animation;
    private MapViewHolder callUi;
    private boolean highlightEnabled;
    private ListController callState;
    private boolean coreListenersAdded;
    private boolean callActive;
    private Button emergencyButton;
    private SearchView searchView;
    private boolean emergencyActive;
    private Dialog activeDialog;
    private boolean permissionRetryPending;
    private LocationErrorHandler messageHandler;
    private boolean searchEnabled;
    private boolean alertFlag;
    private NavDrawerController navdrawer;
    private boolean callActive2;
    private boolean emergencyTimerStarted;
    private boolean contactFilterEnabled;
    private String contactFilterText;
    private boolean flagS;
    private boolean pendingSetup;
    private String pendingActivationCode;
    private int emergencyType;
    private boolean tabsCreated = false;
    private int pendingTabIndex = Integer.MAX_VALUE;
    private TabHost tabHost = null;
    private LinearLayout bottomBar = null;
    private PTTButton pttButton = null;
    private boolean inCall = false;
    private int lastTabIndex = 0;
    private ViewState tabState = new ViewState(true);
    public boolean restoreDefault = true;
    private ContactListController contactListController = new ContactListController(this);
    private ViewHandler menuHandler = defaultMenuHandler;
    private boolean recreatePending = false;
    private boolean menuRefreshPending = false;
    private boolean includeAppSwitch = false;
    private AppSwitchTarget appSwitchInfo = null;
    private boolean resumed = false;
    private boolean mapFragmentEnabled = true;
    /**
     * -65536 is 0xFFFF0000, which is opaque red as an ARGB color int.
     */
    private int highlightColor = -65536;

    private final class LocationRequestCode implements LocationErrorHandler.RequestCodeProvider {
        @Override
        public int getRequestCode() {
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

     private void applySearchFilter(String newText) {
         int nextOrdinal = tabState.leftTab.getIndex();
         Debugger.i("VHA", "doSearch: " + newText + ", " + searchEnabled + ", " +  tabState.leftTab);
         // The filter applies only on the contacts tab, while search is enabled (the drawer is
         // closed), and with callState and service present. Otherwise the text is not stored in
         // tabState.
         if (searchEnabled && nextOrdinal == MainTab.contactsTab.getIndex() && callState != null &&
            service != null) {
            tabState.searchFilter = newText;
            callState.setFilter(
               newText, (selectedContacts != null ? selectedContacts.length : 0), contactFilterText, contactFilterEnabled);
            callState.showTab(tabState.leftTab);
         }
         // With the contact list handler active, an empty selection disables the PTT soft key
         // instead of refreshing the controller.
         if (menuHandler == contactListController) {
            contactListController.reset();
            if (selectedContacts != null && selectedContacts.length > 0) {
               contactListController.update();
            } else {
               updatePttSoftKey(false);
            }
         }
     }

     private void clearSearchFocus() {
         String curFilter;
         // The stored filter is reapplied before focus leaves the search view, and focus then
         // moves to the list.
         if (callState != null && service != null) {
            curFilter = tabState.searchFilter;
            callState.setFilter(
               curFilter, (selectedContacts != null ? selectedContacts.length : 0), contactFilterText, contactFilterEnabled);
         } else {
            curFilter = null;
         }
        Debugger.i("VHA", "clearSearchFocus: filter: " + curFilter + ", " + searchView);
        if (searchView != null) {
           searchView.clearFocus();
           listView.requestFocus();
        }
     }
     
     public void toggleBlock(List.Entry entry) {
    	 // Only contact and group entries can be blocked. The new DND state inverts the current
    	 // one, so a blocked entry shows the unblocking message for 1000 ms.
    	 if (entry instanceof ContactList.Entry || entry instanceof GroupList.Entry) {
 			DialogHelper.showTimedMessage(this,
 				getString(entry.isBlocked() ? R.string.unblocking_calls : R.string.blocking_calls)
 					+ " " +	(entry instanceof GroupList.Entry
 						? DisplayNames.getDisplayName((GroupList.Entry) entry)
 						: DisplayNames.getDisplayName((ContactList.Entry) entry)),
 						1000L);
 			DndState[] dndState =
 				{ new DndState(entry, !entry.isBlocked()) };
 			service.setDndStates(dndState);
 		} else {
 			showContextMenuFailure();
 		}
     }


     private void setContentBackground(int resId) {
     	FrameLayout tabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);
 		if (tabcontent != null) {
 			// The value is applied as a color int.
 			tabcontent.setBackgroundColor(resId);
 		}
    }

     public boolean isInBackground() {
         // Reports background from screen state only, not from activity visibility.
         boolean inBackground = !((PowerManager)getSystemService("power")).isScreenOn();
         Debugger.i("VHA", "inBackground=" + inBackground);
         return inBackground;
     }

     private void disableEndlessAlert() {
         Debugger.i("VHA", "disableEndlessAlert");

         AudioControl voice = getVoiceService();
         if (voice != null) {
             voice.stopEndlessAlert();
         }
         removeDialog(12);
     }

    public void setActiveTab(int id) {
       // The index is stored even when the PTT button or callState is missing. During a call the
       // listen-only button handling applies instead of the soft key.
       lastTabIndex = id;
       if (pttButton != null && callState != null) {
          if(inCall){
        	  handleListenOnlyButton();
         }
         else{
        	 updatePttSoftKey(menuHandler.isPttEnabled());
         }
       }
    }



     private void switchTabRight() {
         int curTab = tabState.leftTab.getIndex();
         int maxTabs = MainTab.getMaxOrdinal();
         Debugger.i("VHA", "switchTabRight: " + curTab + ", " + maxTabs);
         boolean hasTab = false;
         // Walks upward from the current tab and skips tabs that cannot be shown. If no tab
         // qualifies before the max ordinal, the current tab stays.
         while (!hasTab && curTab < maxTabs) {
            curTab++;
            MainTab nextTab = MainTab.forOrdinal(curTab);
            Debugger.i("VHA", "Switch to tab=" + curTab + ", view=" + nextTab);
            // During a call only the recents tab and, outside split screen, the map tab are reachable
            if (canDisplayTab(nextTab) && (!inCall || nextTab == MainTab.recentsTab ||
                                           nextTab == MainTab.mapTab && !isSplitScreen())) {
               hasTab = true;
            }
         }
         if (hasTab) {
            displayTab(curTab);
         }
     }

     private void handleKeyNavigation(final int ksn) {
         // In right-to-left layouts the keys are swapped, so DPAD_RIGHT moves toward lower
         // ordinals.
         if (UserHelper.isRtl(this)){
            if (ksn == KeyEvent.KEYCODE_DPAD_RIGHT) {
               switchTabLeft();
            } else if (ksn == KeyEvent.KEYCODE_DPAD_LEFT) {
               switchTabRight();
            }
         }else{
            if (ksn == KeyEvent.KEYCODE_DPAD_RIGHT) {
               switchTabRight();
            } else if (ksn == KeyEvent.KEYCODE_DPAD_LEFT) {
               switchTabLeft();
            }
         }
     }

     private void switchTabLeft() {
         int curTab = tabState.leftTab.getIndex();
         Debugger.i("VHA", "switchTabLeft: " + curTab);
         boolean hasTab = false;
         // Same walk as switchTabRight, downward, stopping at ordinal 0.
         while (!hasTab && curTab > 0) {
            curTab--;
            MainTab nextTab = MainTab.forOrdinal(curTab);
            Debugger.i("VHA", "Switch to tab=" + curTab + ", view=" + nextTab);
            if (canDisplayTab(nextTab) && (!inCall || nextTab == MainTab.recentsTab ||
                                           nextTab == MainTab.mapTab && !isSplitScreen())) {
               hasTab = true;
            }
         }
         if (hasTab) {
            displayTab(curTab);
         }
     }

     public boolean displayTab(int nextTab) {
         Debugger.i("VHA", "displayTab: check: " +
                    nextTab + ", " + ListViewHelper.getSelectedGroup(listView) + ", " + tabHost + ", " + (tabHost != null ? (Object) tabHost.getTabWidget() : ""));
        // An index outside 0..max ordinal, or a tab that cannot be shown, returns false and
        // changes nothing.
        boolean displayed =
        	(nextTab >= 0 && nextTab <= MainTab.getMaxOrdinal() && canDisplayTab(MainTab.forOrdinal(nextTab)));
         if (displayed) {
             Debugger.i("VHA",
                    "displayTab: " + nextTab + ", " + ListViewHelper.getSelectedGroup(listView));
        	closeContextMenu();
        	closeOptionsMenu();
            if (!PermissionAwareActivity.hasDeviceFeatureW) {
            	onTabChanged(MainTab.forOrdinal(nextTab).getTag());
            }
        	if (tabHost != null) {
                if (tabHost.getTabWidget() != null) {
                   tabHost.getTabWidget().setCurrentTab(nextTab);
                   tabHost.getTabWidget().clearFocus();
                   tabHost.setCurrentTab(nextTab);
                }
            }
            selectNavigationItem(nextTab);
        	// Requires listView to be set. An empty list gives focus to the tab host instead.
        	if (listView.getCount() == 0) {
        		tabHost.requestFocus();
        	} else {
        		listView.requestFocus();
        	}

         }

         if (!displayed) {
        	Debugger.i("VHA", "Fail displayTab: " + nextTab);
         }
         return displayed;
     }

     private void selectNavigationItem(int tab) {
        if (navdrawer != null) {
          MainTab mainTab = MainTab.forOrdinal(tab);
          int id = (mainTab != null ? mainTab.getDrawerItemId() : -1);
            Debugger.i("VHA", "selectNavigationItem: " + tab + ", " + mainTab + ", " + id);
            if (id > -1) {
               navdrawer.selectItem(id);
            }
        }
     }

    @SuppressLint("DefaultLocale")
    protected String getActivationCode() {
    	Debugger.i("VHA", "getActivationCode");
		return getSharedPreferences("eschat-prefs", 0).getString("activationCode", "");
	}


	public void startEmergencyCall() {
		// Fake an ACTION_UP on the emergency button
		MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
		emergencyButton.onTouchEvent(motionEvent);
		motionEvent.recycle();

		Debugger.i("VHA", "startEmergencyCall: " + isEmergencyCallActive());

		showDialog(23);

		// Tab changes are ignored, and the contact and group selections are cleared, before the
		// emergency call is started.
		setIgnoreTabChange(true);
		setSelectedContacts((ContactList.Entry[]) null);
		setLastSelectedGroup((ContactList.Entry) null);

		getCallService().startEmergency();
	}

     public boolean isInCall() {
        return inCall;
     }

    private void setTalkerView(final String text, final int gravity, final Drawable leftIcon, final boolean talkerOn) {
		if (talkerText != null) {
			talkerText.setGravity(gravity);
			talkerText.setText(text);

			// The icon goes on the leading side of the text
			talkerText.setCompoundDrawables(!UserHelper.isRtl(this) ? leftIcon : null, null,
					!UserHelper.isRtl(this) ? null : leftIcon, null);
		}

		// The dot is looked up again on every call. animation must be set whenever talkerOn is
		// true and the marker feature is enabled.
		recordingDot = (ImageView) findViewById(R.id.recording_dot);
    	if (recordingDot != null && isMarkerFeatureEnabled()) {
    		if (talkerOn) {
    			Debugger.i("VHA", "setTalkerView red dot");

    			recordingDot.setVisibility(View.VISIBLE);
    			animation.start();
			} else {
				stopRecordingDot();
			}
		}
	}

    void stopRecordingDot() {
		if (animation != null) {
			animation.stop();
		}

		if (recordingDot != null) {
			recordingDot.setVisibility(View.GONE);
		}
	}

     private void setTalkerBackground(int background) {
        if (talkerText != null) {
            talkerText.setBackgroundColor(background);
        }
     }

    private void setListHighlight(int color) {
       ListView lv = listView;
    }

     public void markAllMessagesAsRead() {
        MessageCacheManager messageManager = getContactManager();
        Debugger.i("VHA", "markAllMessagesAsRead " + service + ", " + messageManager);
        if (messageManager != null) {
           messageManager.markAllAsRead();
        }
     }

     public void forwardUserAuthentication(String activationCode, String userName) {
        viewUserAuthentication(activationCode, userName);
     }

     public void refreshPresence(boolean userInitiated) {
         Debugger.i("VHA", "refreshPresence: " + userInitiated + ", " + hasMapTab + ", " +
                    service + ", " + getCallStatus() + ", " + isMapVisible());
         // hasMapTab is cleared before the refresh is posted, so further calls do nothing until it
         // is set again. Calls that are not user-initiated are dropped silently.
         if (hasMapTab && service != null) {
            hasMapTab = false;
            runOnUiThread(new Runnable() {
                  @Override
                public void run() {
                     service.refreshPresence();
                     if (isMapVisible()) {
                        updateMapView(false);
                     }
                  }
               });
         } else if (userInitiated) {
            showToast(this, R.string.refreshPresenceUnavailable);
         }
     }

     public int getUnreadCount() {
        // -1 means no service, which is distinct from zero unread messages.
        return (service != null ? service.getUnreadMessageCount() : -1);
     }

     @Override
    public void onRefresh() {
        refreshPresence(true);
     }

     @Override
     protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // navdrawer must exist before onPostCreate runs.
        navdrawer.syncState(savedInstanceState);
     }

     @Override
    public void onNavigationItemClicked(int section, int item) {
        MainTab nextTab = MainTab.forOrdinal(item);
         Debugger.i("VHA", "onDrawerItemSelected: " + item + ", " + (nextTab != null ? nextTab.getTag() : "null"));

        // switchAppTab is accepted even when its index is above the max ordinal; every other item
        // must fall within 0..max.
        if (item >= 0 && (item <= MainTab.getMaxOrdinal() || nextTab == MainTab.switchAppTab)
            && nextTab != null && canDisplayTab(nextTab)) {
            // Marks that this drawer pick switched tabs. onDrawerClosed then skips restoring list
            // focus, and onDrawerOpened clears the mark again.
            tabSwitchBlocked = true;
            focusedTab = false;
            closeContextMenu();
            closeOptionsMenu();
            if (tabHost != null) {
                if (tabHost.getTabWidget() != null) {
                   tabHost.getTabWidget().setCurrentTab(item);
                   tabHost.getTabWidget().clearFocus();
                   tabHost.setCurrentTab(item);
                }
            }
        }
     }

     @Override
     public void onDrawerClosed() {
       Debugger.i("VHA", "onDrawerClosed: " + tabSwitchBlocked);
       alertFlag = false;
       searchEnabled = true;
        // Drawer open state and list focus are tracked only on devices with hasDeviceFeatureW.
        if (PermissionAwareActivity.hasDeviceFeatureW) {
          if (navdrawer != null){ 
        	  navdrawer.setOpen(false);
          }
          restoreListFocus(!tabSwitchBlocked);
        }
     }

     @Override
     public void onDrawerOpened() {
         Debugger.i("VHA", "onDrawerOpened");
         tabSwitchBlocked = false;
         alertFlag = true;
         searchEnabled = false;
         if (PermissionAwareActivity.hasDeviceFeatureW) {
        	 if (navdrawer != null) {
        		 navdrawer.setOpen(true);
        	 }
        	 if (listView != null) {
        		 listView.setFocusable(false);
        	 }
         }
     }


     @Override
     public void
     onConfigurationChanged(Configuration newConfig) {
         Debugger.i("VHA", "onConfigurationChanged");
       super.onConfigurationChanged(newConfig);
       applyConfiguration(newConfig);
       navdrawer.onConfigurationChanged(newConfig);
     }


     public void applyConfiguration(Configuration newConfig) {
        Debugger.w("VHA", "printAndroidConfig: " + newConfig + ", " + (tabState != null ? tabState.leftTab : null) + ", " +
                   (tabState != null ? tabState.rightTab : null));
        // In landscape the current left tab moves to the right pane as its resolved tab, and the
        // left pane takes its default view state.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
           Debugger.w("VHA", "printAndroidConfig: landscape");
        	if (tabState != null) {
				tabState.rightTab = MainTab.resolveTab(tabState.leftTab);
				tabState.leftTab = getDefaultLeftViewState(tabState.leftTab);
			}
			restoreDefault = false;
			// configApplied is static and shared by every instance of this activity.
			configApplied = true;
			if (tabState != null) {
				tabState.highlightEnabled = highlightEnabled;
				tabState.configurationChanged = true;
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Debugger.w("VHA", "printAndroidConfig: portrait");

			// In portrait, a send-message right pane with a pending bundle is restarted as its own
			// intent, so the compose screen is kept.
			if (tabState != null && tabState.rightTab == MainTab.sendMessageTab && pendingBundle != null) {
				storeSendMessageIntent();
				startSendMessageIntent();
			}
			restoreDefault = false;
			configApplied = true;
			if (tabState != null) {
				tabState.highlightEnabled = highlightEnabled;
				tabState.configurationChanged = true;
			}
		}
	}

    @TargetApi(26)
    private void recreateMe() {
       // Does nothing below API 26. Both overridePendingTransition(0, 0) calls suppress the close
       // and open animations.
       if (Build.VERSION.SDK_INT >= 26) {
          Debugger.w("VHA", "recreateMe: " + Build.VERSION.SDK_INT);
          Intent intent = getIntent();
          if (intent == null) {
             intent = new Intent(this, MainTabActivity.class);
          }
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          finish();
          overridePendingTransition(0, 0);
          startActivity(intent);
          overridePendingTransition(0, 0);
       }
    }

     @Override
     public Object c() {
         Debugger.i("VHA", "onRetainCustomNonConfigurationInstance");
         applyConfiguration(getResources().getConfiguration());
         return super.c();
     }

     public void attachToFragment(Object instance) {
        if (messageHandler != null) {
           messageHandler.attach(instance);
        }
     }

     public void resetMapView() {
        if (service != null) {
           service.resetMap();
        }
     }

     public void syncMapZoom() {
        // Without a service the zoom falls back to 16.
        float customZoom = (service != null ? ((ViewState) service.getViewState()).mapZoom : 16.0F);
        if (mapController != null) {
           mapController.setZoom(customZoom);
        }
     }

     public void saveMapZoom() {
        if (mapController != null) {
           // The zoom is saved to tabState and the service only when a service exists; without one
           // it is just reapplied.
           float customZoom = mapController.getZoom();
           if (service != null) {
              tabState.mapZoom = customZoom;
              service.setViewState(tabState);
           }
           mapController.setZoom(customZoom);
        }
     }

     private void detachMapFragment() {
        com.google.android.gms.maps.i mft =
        	(com.google.android.gms.maps.i) callController.findFragment("map");
        Debugger.i("VHA", "detachMapFragment: " + mapFragmentEnabled + ", " + mft);
        if (mapFragmentEnabled && mft != null && mft.t() && !mft.u()) {
           Debugger.i("VHA", "detachMapFragment: isAdded: " + mft);
           f().a().d(mft).d();
        }
     }

     private void setMapFragmentDisplayState() {
        if (mapFragmentEnabled && callController != null) {
           android.support.v4.app.i mapFragment = callController.findFragment("map");
           if (mapFragment != null && mapFragment instanceof com.google.android.gms.maps.i) {
        	   // Split screen shows the map in the right pane, otherwise it follows the map view handler
        	   callController.setFragmentVisible("map", (isSplitScreen() && tabState.rightTab ==
                                     MainTab.mapTab) ||
        			   (!isSplitScreen() && menuHandler == callUi));
           } else {
              Debugger.w("VHA", "Fail setMapFragmentDisplayState: " + mapFragment);
           }
        } else {
           Debugger.w("VHA", "Fail setMapFragmentDisplayState: " + mapFragmentEnabled + ", " +
                      callController);
        }
     }

     /**
      * Returns false without any prompt when Play Services is missing. With playServicesRequired,
      * location must also be available; if it is not, location settings are offered and false is
      * returned. requireProvider is only logged.
      */
     private boolean isMapLocationAvailable(boolean playServicesRequired, boolean requireProvider) {
       boolean availability = GoogleLocationProvider.isPlayServicesInstalled(this);
       boolean providerAvailability;
        if (playServicesRequired) {
           providerAvailability = availability && GoogleLocationProvider.isLocationAvailable(this);
        } else {
           providerAvailability = availability;
        }

        if (availability && !providerAvailability) {
           Debugger.e("VHA", "isMapLocProvidersAvailable (" + playServicesRequired + ", " +
                      requireProvider + "): " + providerAvailability);
           if (messageHandler != null) {
              messageHandler.showLocationSettings(this, 1001);
           }
           availability = false;
        }
        return availability;
     }

     private void disablePhysicalMenuKey() {
        // Clears the hidden ViewConfiguration flag through reflection so the overflow menu is shown
        try {
           ViewConfiguration myViewConfig = ViewConfiguration.get(this);
          Field sHasPermanentMenuKey =
             ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
           if (sHasPermanentMenuKey != null) {
              sHasPermanentMenuKey.setAccessible(true);
             sHasPermanentMenuKey.setBoolean(myViewConfig, false);
           }
        } catch (Exception exc) {
           Debugger.w("VHA", "disablePhysicalMenuKey: " + exc);
        }
     }

     /**
      * When callState is not set yet, the hide is recorded in hideRxNewMessagePending.
      */
     private void hideRxNewMessageDialog() {
        Debugger.w("VHA", "hideRxNewMessageDialog: " + hideRxNewMessagePending + ", " + callState);
        if (callState != null) {
           callState.hideRxNewMessageDialog();
           hideRxNewMessagePending = false;
        } else {
           hideRxNewMessagePending = true;
        }
     }

     private void enableSettingDefinedAppSwitcher() {
         // An enabled includeAppSwitchButton setting wins. Otherwise the configured switcher is
         // used only if AppLaunchSetting accepts it, and includeAppSwitch ends up true only then.
         includeAppSwitch = isSettingEnabled("includeAppSwitchButton");
         Debugger.i("VHA", "enable settingDefinedAppSwitcher was=" + includeAppSwitch);
         if (!includeAppSwitch && getConfiguration3() != null) {
            appSwitchInfo = null;
            String linkPkg = getConfiguration3().appSwitcher.use;
            if (AppLaunchSetting.isValidSetting(linkPkg)) {
               AppLaunchSetting settingsApp = new AppLaunchSetting(linkPkg);
               MainTab.switchAppTab.setTitle(getString(R.string.switch_app_label));
               MainTab.switchAppTab.setLabel(settingsApp.getLabel());
               if (navdrawer != null) {
            	   navdrawer.setItemLabel(MainTab.switchAppTab.getIndex(), settingsApp.getLabel());
               }
               appSwitchInfo = settingsApp;
            }
            includeAppSwitch = (appSwitchInfo != null);
            Debugger.i("VHA", "enable settingDefinedAppSwitcher=" + includeAppSwitch);
         }
     }


     
     /**
      * Disables and hides every tab of the tab widget.
      */
     private void hideAllTabs() {
    	 TabWidget tabWidget = (tabHost != null ? tabHost.getTabWidget() : null);
         if (tabWidget != null) {
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
               View view = tabWidget.getChildAt(i);
               if (view != null) {
                	  Debugger.i("VHA", "hideAllTabs: " + i);
                    view.setEnabled(false);
                    view.setFocusable(false);
                    view.setVisibility(View.GONE);
               }
            }
         }
     }

     private void addRecentsTab() {
        if (navdrawer != null) {
            // The drawer decides the position, and recentsTab keeps the index it returns.
            int index = navdrawer.addItem(
            MainTab.recentsTab.getTag(), R.drawable.recents_tab_icon_drawer,
               R.id.listView, true, MainTab.recentsTab.getIndex());
           MainTab.recentsTab.setIndex(index);
            selectNavigationItem(MainTab.recentsTab.getIndex());
        }
     }

     private void removeRecentsTab() {
        // The tab is removed only when it cannot be shown; index -1 marks it absent.
        if (!canDisplayTab(MainTab.recentsTab)) {
            if (navdrawer != null) {
               navdrawer.removeItem(MainTab.recentsTab.getIndex());
            }
            MainTab.recentsTab.setIndex(-1);
        }
     }


     private void addCoreListeners() {
         Debugger.i("VHA", "addCoreListeners: " + this + ", " + service + ", " + callState + ", " + coreListenersAdded);
         // Removing first keeps each listener from being registered twice. With service and
         // callState set, removal clears coreListenersAdded, so the guard below then passes.
         removeCoreListeners();
         if (!coreListenersAdded && service != null && callState != null) {
            callState.addListener(service);
            callState.addListener(getCallService());
            ListRequestDispatcher mgr = getListManager();
            if (mgr != null) {
               callState.addListener(mgr);
            }
            ServiceEventRelay grpMgr = getGroupManager();
            if (grpMgr != null) {
               callState.addListener(grpMgr);
            }
            MessageCacheManager msgMgr = getContactManager();
            if (msgMgr != null) {
               callState.addListener(msgMgr);
            }
            coreListenersAdded = true;

         }
     }

     private void removeCoreListeners() {
        Debugger.i("VHA", "removeCoreListeners: " + this + ", " + service + ", " + callState + ", " + coreListenersAdded);
		// Listeners are removed in the reverse order of addCoreListeners. Nothing changes while
		// service or callState is null.
		if (service != null && callState != null) {
			MessageCacheManager msgMgr = getContactManager();
			if (msgMgr != null) {
				callState.removeListener(msgMgr);
			}
			ServiceEventRelay grpMgr = getGroupManager();
			if (grpMgr != null) {
				callState.removeListener(grpMgr);
			}
			ListRequestDispatcher mgr = getListManager();
			if (mgr != null) {
				callState.removeListener(mgr);
			}
			callState.removeListener(getCallService());
			callState.removeListener(service);
			coreListenersAdded = false;
		}
	}


     public void applyContactsSelection() {
    	 if (selectedContacts != null) {
    		 callActive2 = false;
    		 emergencyTimerStarted = false;
    		 boolean adhoc = false;
    		 String filterText = null;
    		 // After the loop, callActive2 is true if any entry is a radio, and
    		 // emergencyTimerStarted is true if any entry lacks rxMultiAdhocCalls. adhoc and
    		 // filterText come from the last non-null entry. A null entry sets adhoc only when a
    		 // talker view exists and the device needs special key handling.
    		 for (ContactList.Entry entry : selectedContacts) {
    			 if (entry != null) {
    				 if (ListHelper.isRadio(entry)) {
    					 callActive2 = true;
    				 }
    				 if (!entry.rxMultiAdhocCalls) {
    					 emergencyTimerStarted = true;
    				 }
    				 adhoc = entry.rxMultiAdhocCalls;
    				 filterText = entry.username;
    			 } else if (getTalkerView() != null && DeviceChecks.needsSpecialKeyHandling()) {
    				 adhoc = true;
    			 }
    		 }
    		 // contactFilterEnabled changes only for exactly one entry; larger selections keep its
    		 // previous value.
    		 if (selectedContacts.length == 1) {
    			 contactFilterEnabled = adhoc;
    		 }
    		 // If every entry is null, a non-empty selection still stores a null
    		 // contactFilterText.
    		 if (selectedContacts.length > 0) {
    			 contactFilterText = filterText;
    		 }
    	 } else {
    		 emergencyTimerStarted = false;
    		 contactFilterText = null;
    		 contactFilterEnabled = true;
    	 }

    	 // && binds tighter than ||, so flagS is true for a null or empty selection, or for more
    	 // than one entry where at least one lacks rxMultiAdhocCalls. Two entries with one such
    	 // entry give flagS true and the PTT soft key is disabled; one entry always gives false.
    	 if (selectedContacts != null &&
    			 (selectedContacts.length > 1 && emergencyTimerStarted || selectedContacts.length == 0)
    			 || selectedContacts == null) {
    		 flagS = true;
    	 } else {
    		 flagS = false;
    	 }


    	 updatePttSoftKey(!flagS);


        if (callState != null) {
           callState.setFilter(tabState.searchFilter, (selectedContacts != null ? selectedContacts.length : 0),
              contactFilterText, contactFilterEnabled);
           callState.showTab(tabState.leftTab);
        }

      Debugger.i("VHA", "applyContactsSelection: " + emergencyTimerStarted + ", " + menuHandler +
        ", " + (selectedContacts != null ? (Object) selectedContacts.length : "0(null)") + ", " + callActive2 + ", " + flagS); 

      // An empty array becomes null only after the filter has been applied with a count of 0.
      if (selectedContacts == null || selectedContacts.length <= 0) {
         selectedContacts = null;
         if (menuHandler == contactListController) {
        	contactListController.reset();
         }
      }
        storeContactListFilter();
       }
}
