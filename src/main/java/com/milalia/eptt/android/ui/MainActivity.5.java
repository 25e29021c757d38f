package com.milalia.eptt.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.MapViewWrapper;
import com.milalia.eptt.android.res.AppResources;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.ui.compose.FragmentHelper;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.android.ui.compose.GroupPresenceFragment;
import com.milalia.eptt.android.ui.compose.RecordingFragment;
import com.milalia.eptt.android.ui.compose.SendMessageFragment;
import com.milalia.eptt.android.ui.compose.SplashFragment;
import com.milalia.eptt.android.ui.compose.ViewMessageFragment;
import com.milalia.eptt.android.ui.dialog.Dialogs;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.android.ui.navdrawer.NavDrawerController;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ContactLocationInfo;
import com.milalia.eptt.jcommon.lists.ListHelper;
import java.util.Observer;

public class MainActivity extends PermissionAwareActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener,
		NavDrawerController.NavigationListener, GroupPresenceFragment.Listener, RecordingFragment.RecordingListener,
		SendMessageFragment.Listener, SplashFragment.SplashListener, ViewMessageFragment.Listener, Observer {

	private final class DialogIdProvider implements Dialogs.DialogIdHandler {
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

	private static boolean sLocationEnabled;

	private boolean contactsTab;

	/**
	 * Static, so the controller is shared by every instance and outlives activity recreation.
	 */
	private static FragmentHelper callController;

	private boolean configurationReady = false;

	/**
	 * Starts at Integer.MAX_VALUE and changes only through setMaxItemCount.
	 */
	private int lastTabIndex = Integer.MAX_VALUE;

	private TabHost tabHost = null;

	/**
	 * Static, shared across instances like callController.
	 */
	private static GroupList.Entry selectedGroup2 = null;

	private boolean mapTargetSelected;

	private boolean busy;

	private ListView listView;
	private TextView headerView;

	private NavDrawerController actionBarHelper;

	private MapViewWrapper mapController;

	private ContactList.Entry[] mapContacts = null;
	private GroupList.Entry mapGroup = null;

	private boolean inCall = false;

	public void setMaxItemCount(int count) {
		lastTabIndex = count;
	}

	private PendingMessageState tabState = new PendingMessageState(true);

	protected String activationCode;

	private AuthView menuHandler = drawerListener;
	private FragmentListener actionHandler = defaultListener;

	private boolean refreshPending = false;

	protected Menu optionsMenu;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Debugger.i("VHA", "onOptionsItemSelected: " + item.getItemId());
		// The action bar helper sees every item first, whatever the rest of this method decides.
		actionBarHelper.onOptionsItemSelected(item);
		// With search enabled, the search item is consumed here and never reaches the switch or
		// the handlers.
		if (PermissionAwareActivity.searchViewEnabled && item.getItemId() == AppResources.Id.menu_search) {
			Debugger.i("VHA", "onOptionsItemSelected: menu_search");
			return true;
		}

		switch (item.getItemId()) {
		case 1:{
			Intent intent = new Intent(this, AboutActivity.class);
			setNavigating(false);
			startActivity(intent);
			return true;}

		case 2:{
			Intent intent = new Intent(this, SettingsActivity.class);
			setNavigating(false);
			// Settings is started with request code 0 so its result comes back to this activity.
			startActivityForResult(intent, 0);
			return true;}

		case 3:{
			String name = getString(AppResources.ResourceStrings.app_name);
			showAlertDialog(40, String.format(getString(AppResources.ResourceStrings.quit), name),
			String.format(getString(AppResources.ResourceStrings.quit_warning), name, name),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Quits only on confirmation; the dialog has no cancel action.
					quit(true);
				}
			}, null);
		return true;}

		case 5:
			openEmailSupport();
			return true;

		case 6:{
			// Toggles between modes 0 and 1; any nonzero mode, not only 1, goes back to 0.
			applyMode(getSearchMode() == 0 ? 1 : 0);
			return true;}

		case 7:{
			String name = getString(AppResources.ResourceStrings.app_name);
			showAlertDialog(34, String.format(getString(AppResources.ResourceStrings.deactivate), name),
					String.format(getString(AppResources.ResourceStrings.deactivate_warning) +
						((getConfig() != null) && (getConfig().featureKeyInts[6] > 0)
							? " " + getString(AppResources.ResourceStrings.deactivate_warning_recording) : ""), name, name),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Deactivation proceeds only after the user confirms.
							endCallAndStay();
						}
					}, null);
			return true;}

		case 9:
			try {
				// Opens the store page for this package; if no activity can handle it, the failure
				// is logged and the item still counts as handled.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName())));
			} catch (Exception e) {
				Debugger.e("VHA", "Failed to launch software update");
				Debugger.exception(e);
			}
			return true;

		case 10:
			DialogHelper.showContacts(this, (ContactList.Entry[]) null, false);
			return true;

		case 12:{
			Intent intent = new Intent(this, UserSearchActivity.class);
			intent.putExtra("type", tabState.current == MainTab.groupsTab ? 1 : 0);
			intent.putExtra("encoding", getConfig().encoding);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			setNavigating(false);
			startActivity(intent);
			return true;}

		case 17:
			// During a call on the recents tab, item 17 blocks the current call's group and is
			// consumed even when that entry is not a group.
			if (inCall && tabState.current == MainTab.recentsTab) {
				List.Entry entry = getCurrentCallEntry();
				if (entry instanceof GroupList.Entry) {
					processBlockGroup((GroupList.Entry) entry, true);
				}
				return true;
			}
			// Outside a call on the recents tab, item 17 breaks out of the switch and deletes the
			// selected recent call below, the same as item 23.
			break;

		case 19:
			// Same toggle rule for sort and, below, filter mode: only 0 becomes 1, anything else
			// becomes 0.
			if (getSortMode() == 0) {
				setSortMode(1);
			} else {
				setSortMode(0);
			}
			return true;

		case 20:
			if (getFilterMode() == 0) {
				setFilterMode(1);
			} else {
				setFilterMode(0);
			}
			return true;

		case 21:
			refreshPresence(true);
			return true;

		case 23:
			break;

		case android.R.id.home:
			contactsTab = false;
			// falls through
		default:
			// Items the switch does not claim go to the drawer listener first, then the action
			// handler, and reach super only when neither consumes them; android.R.id.home gets
			// here after clearing contactsTab.
			if (!menuHandler.onOptionsItemSelected(item) && !actionHandler.onOptionsItemSelected(item)) {
				return super.onOptionsItemSelected(item);
			}
			return true;
		}

		// reached from cases 17 and 23: delete the selected recent call
		callController.stackFragment.reset();
		// Deletion needs the bound service, because a recording may have to be removed through it;
		// with no service the item is still consumed.
		if (service != null) {
			TimedCallHistEntry recent = ListViewHelper.getSelectedCall(listView);
			if (recent != null)
				deleteRecentCallWithConfirm(recent);
		}
		return true;
	}

	private void deleteRecentCallWithConfirm(TimedCallHistEntry recentEntry) {
		final TimedCallHistEntry entry = recentEntry;
		// A recording that can be played is deleted only after confirmation; otherwise the entry
		// is removed at once.
		final boolean shouldDeleteRecentCall = canPlayRecording(recentEntry);
		Debugger.i("VHA", "shouldDeleteRecentCall: " + shouldDeleteRecentCall);
		if (shouldDeleteRecentCall) {
			DialogHelper.showConfirmDialog(this, 42,
					getString(AppResources.ResourceStrings.delete_call_recording_title),
					getString(AppResources.ResourceStrings.delete_call_recording),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							deleteRecentCall(entry);
							// After deletion the right pane moves to the map and the menu is
							// rebuilt, the same in both branches.
							onTabChangedRightView(MainTab.mapTab);
							onPrepareOptionsMenu(getToolbar().getMenu());
						}
					}, new DialogInterface.OnClickListener() {
						// Cancel only dismisses the dialog; nothing is deleted.
						@Override public void onClick(DialogInterface dialog, int which) {	}});
		} else {
			deleteRecentCall(entry);
			onTabChangedRightView(MainTab.mapTab);
			onPrepareOptionsMenu(getToolbar().getMenu());
		}
	}

	/**
	 * The service removes the recording only when it is playable; the history entry is always
	 * removed, keyed by its timestamp.
	 */
	public void deleteRecentCall(TimedCallHistEntry recentEntry) {
		final TimedCallHistEntry entry = recentEntry;
		final boolean shouldDeleteRecentCall = canPlayRecording(recentEntry);
		Debugger.i("VHA", "deleteRecentCall: " + shouldDeleteRecentCall);
		if (shouldDeleteRecentCall) {
			service.deleteRecording(entry);
		}
		if (getCallHistoryManager() != null && entry != null)
			getCallHistoryManager().removeEntry(entry.timestamp);

		if (getMapController() != null)
			getMapController().updateList(getUiState());
	}

	@Override public void closeOptionsMenu() {
		super.closeOptionsMenu();
		if (optionsMenu != null)
			optionsMenu.close();
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menuHandler.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		// The cast requires every context menu handled here to come from an adapter view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		Debugger.i("VHA", "onContextItemSelected: item=" + menuItem);
		Debugger.i("VHA", "onContextItemSelected: info.id=" + info.id + ", pos=" + info.position);

		switch (menuItem.getItemId()) {
		case 10: {
			ContactList.Entry entry = getContactAt(info.position);
			if (entry != null) {
				DialogHelper.showContacts(this, ListViewHelper.addSelectedContact(listView, entry), true);
			} else
				showContextMenuFailure();
			return true;
		}

		case 11:
			// Compose state is cleared before a recipient is resolved, even when resolving then
			// fails.
			clearComposeState();
			if (tabState.current == MainTab.contactsTab) {
				ContactList.Entry entry = getContactAt(info.position);
				if (entry != null) {
					// save current tab to fall back to
					overrideViewState(MainTab.contactsTab, tabState.fallback == MainTab.sendMessageTab ? MainTab.sendMessageTab : MainTab.contactsTab);
					ContactList.Entry[] list = ListViewHelper.addSelectedContact(listView, entry);
					MessageReceiver[] receivers = null;
					if (list != null)
						receivers = ListHelper.contactsToMessageReceivers(list);
					if (receivers != null) {
						sendReply(0, receivers);
						// The toast tells the user that some selected contacts could not become
						// message receivers.
						if (receivers.length != list.length)
							showToast(this, AppResources.ResourceStrings.msg_removed_recipients);
						return true;
					}
				}
			} else if (tabState.current == MainTab.groupsTab) {
				GroupList.Entry entry = getGroupAt(info.position);
				if (entry != null) {
					// save current tab to fall back to
					overrideViewState(MainTab.groupsTab, tabState.fallback == MainTab.sendMessageTab ? MainTab.sendMessageTab : MainTab.groupsTab);
					replyToGroup(1, entry.id, entry.getFullyQualifiedName(), 0, null);
					return true;
				}
			} else if (tabState.current == MainTab.recentsTab) {
				TimedCallHistEntry timedCallEntry = getListItemAt(info.position);
				if (timedCallEntry != null) {
					// save current tab to fall back to
					overrideViewState(MainTab.recentsTab, tabState.fallback == MainTab.sendMessageTab ? MainTab.sendMessageTab : MainTab.recentsTab);

					// Incoming entries are answered as a group; every other recent entry is
					// treated as outgoing.
					if (timedCallEntry instanceof IncomingCallHistEntry) {
						IncomingCallHistEntry entry = (IncomingCallHistEntry) timedCallEntry;
						replyToGroup(1, entry.groupId, entry.groupName, 0, null);
						return true;
					}
					MessageReceiver[] receivers = toMessageReceivers((OutgoingCallHistEntry) timedCallEntry);
					if (receivers != null) {
						sendReply(0, receivers);
						return true;
					}
				}
			}
			// Reached when no branch returned: wrong tab, missing entry or no receivers.
			showContextMenuFailure();
			return true;

		case 13: {
			boolean displayed = false;
			if (tabState.current == MainTab.contactsTab) {
				ContactList.Entry entry = getContactAt(info.position);
				if (entry != null) {
					Debugger.i("VHA", "MENU_SHOWONMAP_ID: " + entry.username);
					ContactList.Entry[] list = ListViewHelper.addSelectedContact(listView, entry);
					setMapContactNames(list);
					if (mapController != null) {
						mapController.setGroup((GroupList.Entry) null);
						// The map shows an ad hoc group only when a contact selection was actually
						// stored.
						mapController.setAdhocGroup(mapContacts != null);
					}
					mapTargetSelected = true;
					displayed = true;
				}
			} else if (tabState.current == MainTab.groupsTab) {
				GroupList.Entry entry = getGroupAt(info.position);
				if (entry != null) {
					setMapGroupName(entry);
					if (mapController != null)
						mapController.setGroup(entry);
					mapTargetSelected = true;
					displayed = true;
				}
			} else if (tabState.current == MainTab.recentsTab) {
				TimedCallHistEntry entry = getListItemAt(info.position);
				if (entry != null && (entry instanceof IncomingCallHistEntry)) {
					GroupList.Entry group = getGroupForEvent((IncomingCallHistEntry) entry);
					if (group != null) {
						setMapGroupName(group);
						if (mapController != null && group != null) {
							mapController.setGroup(group);
						}
						mapTargetSelected = true;
						displayed = true;
					}
				} else if (entry != null) {
					ContactList.Entry[] contacts = getContactsForCall((OutgoingCallHistEntry) entry);
					if (contacts != null && contacts.length > 0) {
						setMapContactNames(contacts);
						if (mapController != null) {
							mapController.setGroup((GroupList.Entry) null);
							mapController.setAdhocGroup(true);

							// Each participant gets a pin with an empty LocationInfo, flagged when
							// its username is duplicated in the contact list.
							for (int i = 0; i < contacts.length; i++) {
								mapController.addContactPin(
										new ContactLocationInfo(
												contacts[i],
												new LocationInfo(),
												((ContactList)
													getListByType(0)).hasDuplicateUsername(contacts[i])),
												contacts[i].getPresence());
							}
						}
						mapTargetSelected = true;
						displayed = true;
					}
				}
			}
			// In split screen the map opens in the right pane and location data is fetched
			// directly; otherwise the map tab and its drawer item are selected by ordinal.
			if (displayed) {
				busy = true;
				if (isSplitScreen()) {
					onTabChangedRightView(MainTab.mapTab);
					fetchLocationData(false);
				} else {
					tabHost.setCurrentTab(MainTab.mapTab.getOrdinal());
					selectNavigationItem(MainTab.mapTab.getOrdinal());
				}
				setMapFragmentDisplayState();
			} else {
				showContextMenuFailure();
			}
			return true;
		}

		case 14: {
			final ContactList.Entry contact = getContactAt(info.position);
			if (contact != null) {
				final ContactList.Entry[] entries = ListViewHelper.addSelectedContact(listView, contact);
				showAlertDialog(41,
						getString(AppResources.ResourceStrings.confirm_remove_contacts),
						getString(AppResources.ResourceStrings.confirm_remove_contacts_msg),
						new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						DialogHelper.showProgressDialog(MainActivity.this, getString(AppResources.ResourceStrings.removing_contacts));
						// A removed contact that is also the default callee stops being the
						// default before the list changes.
						if (UserHelper.containsContact(getContacts(), contact))
							clearDefaultCallee();
						// The first selection is pruned before the contacts leave the list, and
						// the selection is cleared last.
						removeFromFirstContactSelection(entries);
						getContactList().removeContacts(entries);
						clearContactsSelection();
					}
					}, null);
			} else
				showContextMenuFailure();
			return true;
		}

		case 15: {
			boolean status = false;
			if (tabState.current == MainTab.contactsTab) {
				ContactList.Entry entry = getContactAt(info.position);
				if (entry != null) {
					// A null number means nothing to dial; status stays false and the failure is
					// shown.
					String telephoneNumber = formatNumber(entry.phoneNumber, entry.countryCode);
					if (telephoneNumber != null) {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + telephoneNumber));
							startActivity(intent);
							status = true;
						} catch (Exception ex) {
							// reported as a failure below
						}
					}
				}
			} else if (tabState.current == MainTab.recentsTab) {
				// Yields null when the item at this position is not an outgoing call.
				OutgoingCallHistEntry call = (OutgoingCallHistEntry) getAdapterItem(listView.getAdapter(),
						info.position, OutgoingCallHistEntry.class);
				if (call != null && call.originator != null) {
					ContactList.Entry entry = findContact(call.originator.userId, call.originator.username);
					if (entry != null) {
						String telephoneNumber = formatNumber(entry.phoneNumber, entry.countryCode);
						if (telephoneNumber != null) {
							try {
								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + telephoneNumber));

								if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
									startActivity(intent);
								} else {
									Debugger.w("VHA", "Skip no CALL_PHONE perm");
									Debugger.s("VHA", "Skip no CALL_PHONE perm: " + telephoneNumber);
								}
								status = true;
							} catch (Exception ex) {
								// reported as a failure below
							}
						}
					}
				}
			}

			if (status == false)
				showContextMenuFailure();
			return true;
		}

		case 16: {
			ContactList.Entry entry = null;
			if (tabState.current == MainTab.contactsTab) {
				entry = getContactAt(info.position);
			} else if (tabState.current == MainTab.recentsTab) {
				TimedCallHistEntry call = getListItemAt(info.position);
				if (call != null) {
					// Group calls have no contact to show, so entry stays null and the failure is
					// shown.
					if (call instanceof IncomingCallHistEntry) {
						Debugger.i("VHA", "MENU_CONTACT_DND_ID: Skip group: " + ((IncomingCallHistEntry) call).groupName);
					} else if (call instanceof OutgoingCallHistEntry) {
						entry = UserHelper.findContactForCall(call, getConfig(), (ContactList) getListByType(0), false);
					}
				}
			}
			if (entry != null) {
				// Blocked contacts get the unblock dialog instead of their details.
				if (entry.isBlocked())
					showUnblockDialog((List.Entry) entry);
				else
					DialogHelper.showContact(this, entry, false);
				return true;
			}
			showContextMenuFailure();
			return true;
		}

		case 17: {
			GroupList.Entry entry = null;
			if (tabState.current == MainTab.groupsTab) {
				entry = getGroupAt(info.position);
			} else if (tabState.current == MainTab.recentsTab) {
				TimedCallHistEntry call = getListItemAt(info.position);
				if (call != null && (call instanceof IncomingCallHistEntry)) {
					entry = (GroupList.Entry) getListByType(1).getEntryById(
							((IncomingCallHistEntry) call).groupId);
				}
			}
			// The entry is null when the tab is neither groups nor recents or no group matched; it
			// is passed on unchanged.
			processBlockGroup(entry, false);
			return true;
		}

		case 18: {
			boolean status = false;
			if (tabState.current == MainTab.contactsTab) {
				ContactList.Entry entry = getContactAt(info.position);
				if (entry != null) {
					startAlertCall(entry);
					status = true;
				}
			} else if (tabState.current == MainTab.recentsTab) {
				OutgoingCallHistEntry call = (OutgoingCallHistEntry) getAdapterItem(listView.getAdapter(),
						info.position, OutgoingCallHistEntry.class);
				if (call != null) {
					ContactList.Entry entry = UserHelper.findContactForCall(call, getConfig(), (ContactList) getListByType(0), true);
					if (entry != null) {
						startAlertCallByUser(entry.id, entry.username);
						status = true;
					}
				}
			}
			if (status == false)
				showContextMenuFailure();
			return true;
		}

		default:
			// Unhandled context items go to the drawer listener before super.
			if (menuHandler.onContextItemSelected(menuItem, info)) {
				return true;
			}
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onClick(View view) {
		// Only the no-contacts button is handled; other clicks are ignored.
		if (view.getId() == AppResources.Id.noContactsButton) {
			Intent intent = new Intent(this, UserSearchActivity.class);
			intent.putExtra("type", tabState.current == MainTab.groupsTab ? 1 : 0);
			intent.putExtra("encoding", getConfig().encoding);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private final ExpirableTask coreServiceListener = new ExpirableTask() {
		@Override public void expired() {
			// Expiry is forwarded to the UI thread so onServiceTimerExpired always runs there.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					onServiceTimerExpired();
				}
			});
		}
	};

	private int highlightColor = Color.RED;

}
