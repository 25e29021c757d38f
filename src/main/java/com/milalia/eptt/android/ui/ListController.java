/*
 * Connects the core service, call manager, message cache and location relay to the main activity's
 * list screen, keeping one listener object per source and creating it through register methods
 * that first remove any earlier instance. Most callbacks record call or error state in shared
 * fields (currentCall, talkerIndex, floorTaken, location, errorCode) and then post a Runnable to
 * mainHandler, which runs on the main looper, so view work is done there. updateList chooses a
 * tab's update method, and each one lazily creates its adapter and attaches it to the ListView
 * only when that tab is the activity's current UI state. Call listeners rebuild the in-call
 * participant array and refresh the in-call list, which takes the recents tab's place while a call
 * is active.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.CallEventListener;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.android.service.CallStateListener;
import com.milalia.eptt.android.service.CoreListenerAdapter;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.DefaultCallListener;
import com.milalia.eptt.android.service.HistoryStore;
import com.milalia.eptt.android.service.ListRequestDispatcher;
import com.milalia.eptt.android.service.LocationResultListener;
import com.milalia.eptt.android.service.MessageCacheManager;
import com.milalia.eptt.android.service.ServiceEventRelay;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

public class ListController   {
	/**
	 * May be null or replaced through setActivity, so almost every use, including the code inside
	 * posted runnables, checks it again when it runs.
	 */
	private MainActivity activity;

	/**
	 * One listener per event source; each field is null while unregistered and is refilled by its
	 * register method.
	 */
	private CoreListener coreListener;
	private CallManagerListener callManagerListener;
	private CallListener callListener;
	private ListManagementListener listManagementListener;

	private NamedLocationListener namedLocationListener;

	private MessageListener messageListener;

	/**
	 * Adapters are created on the first update of their tab, even when that tab is not shown, and
	 * are then reused.
	 */
	private ContactListAdapter contactsAdapter;
	private GroupListAdapter groupsAdapter;
	private MessageAdapter messagesAdapter;
	private RecentsAdapter recentsAdapter;
	private ParticipantListAdapter inCallAdapter;

	/**
	 * The last array delivered by onLocationResults, or null after clearNamedLocations.
	 */
	private NamedLocationInfo[] namedLocations;

	/**
	 * Contacts filter state written by setContactsSearchFilter, read by filterContacts and relaxed
	 * by validateContactsSearchFilter when the chosen username disappears.
	 */
	private String searchText;
	private int searchLevel;
	private String searchUsername;
	private boolean searchFlag;

	/**
	 * The call whose events drive the in-call view; set by startCall and onCallStart and read by
	 * the posted runnables when they run.
	 */
	private SortableEntry currentCall;
	/**
	 * Entries only for participants whose state is 1 or 2, rebuilt on call start, call update and
	 * emergency cancel.
	 */
	private ParticipantListAdapter.ParticipantEntry[] superParticipants;
	/**
	 * Last nonzero messaging result code, read by showErrorCode when showErrorCodeRunnable runs.
	 */
	private int errorCode = 0;
	public int lastErrorCode = 0;
	/**
	 * Position of the granted talker as reported by onFloorGrant, or -1 after idle, deny, revoke
	 * or floor taken.
	 */
	private int talkerIndex = -1;
	/**
	 * The deny flag from the latest onFloorTaken, returned by canSpeak while someone else holds
	 * the floor.
	 */
	private boolean floorTaken = false;

	/**
	 * Set together by onFloorRequestLocation and cleared after a call ends with any reason other
	 * than 17.
	 */
	private int locationIndex = -1;
	private LocationInfo location = null;

	private boolean callTransferred = false;
	private boolean callCanceled = false;

	/**
	 * Runnables posted here run in posting order on the main thread, which lets setError queue its
	 * view refresh after the branch-specific work.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Each flag lets onFeatureSupported act once per type until applyConfiguration clears both
	 * flags again.
	 */
	private boolean featureOneShown = false;
	private boolean featureZeroShown = false;

	private ListView listView;

	public ListController(MainActivity activity, ListView listView) {
		// The list view is stored before the activity so both are set by the time any update runs.
		this.listView = listView;
		setActivity(activity);
	}


	public void setActivity(MainActivity activity) {
		Debugger.i("CLCO", "setViewHandlerActivity: " + activity);
		this.activity = activity;
	}

	public void registerCoreListener(CoreServiceBinder core) {
		Debugger.i("CLCO", "createAndRegisterCoreListener: " + core + ", " + coreListener);
		// unregisterCoreListener always leaves coreListener null, so each call creates and adds a
		// fresh listener and never stacks a second one on the binder.
		unregisterCoreListener(core);

		if (coreListener == null) {
			coreListener = new CoreListener();
			core.addListener(coreListener);
		}
	}

	public void unregisterCoreListener(CoreServiceBinder core) {
		Debugger.i("CLCO", "removeCoreListener: " + core + ", " + coreListener);
		if (coreListener != null) {
			// The removal is skipped when the binder no longer holds this listener, but the field
			// is cleared in both cases so the next registration starts clean.
			if (core.hasListener(coreListener)) {
				core.removeListener(coreListener);
			}
			coreListener = null;
		}
	}

	public void registerCallManagerListener(CallManager2 manager) {
		// With a null manager, neither step does anything and the existing listener field is kept.
		unregisterCallManagerListener(manager);

		if (manager != null && callManagerListener == null) {
			callManagerListener = new CallManagerListener();
			manager.addCallListener(callManagerListener);
		}
	}

	public void unregisterCallManagerListener(CallManager2 manager) {
		if (manager != null && callManagerListener != null) {
			if (manager.hasCallListener(callManagerListener)) {
				manager.removeCallListener(callManagerListener);
			}
			callManagerListener = null;
		}
	}

	/**
	 * Takes the first active call only and attaches the shared CallListener to it. Unlike
	 * onCallStart, it leaves callCanceled and callTransferred as they are.
	 */
	public void startCall(CallManager2 manager) {
		if (manager != null && manager.hasActiveCalls()) {
			List<SortableEntry> active = manager.getActiveCalls();
			if (active != null && active.size() > 0) {
				SortableEntry call = active.get(0);
				if (call != null) {
					Debugger.i("CLCO", "callStart: " + call.getName() + ", MO=" + call.isMobileOriginated() + ", overrideCall=" + call.isActive() + ", " + callListener);
					currentCall = call;
					if (callListener == null) {
						callListener = new CallListener();
					}
					call.setListener(callListener);
					// Rebuilt here, off the main thread, before callStartRunnable is posted, so
					// the activity sees the participant array for this call.
					buildSuperParticipants(call.getParticipants());

					mainHandler.post(callStartRunnable);
				}
			}
		}
	}

	public void registerListManagementListener(ListRequestDispatcher core) {
		unregisterListManagementListener(core);

		if (listManagementListener == null) {
			listManagementListener = new ListManagementListener();
			core.onListUpdate(listManagementListener);
		}
	}

	public void unregisterListManagementListener(ListRequestDispatcher core) {
		if (listManagementListener != null) {
			if (core.hasListUpdate(listManagementListener)) {
				core.onListRemove(listManagementListener);
			}
			listManagementListener = null;
		}
	}

	public void registerNamedLocationListener(ServiceEventRelay core) {
		unregisterNamedLocationListener(core);

		if (namedLocationListener == null) {
			namedLocationListener = new NamedLocationListener();
			core.addListener(namedLocationListener);
		}
	}

	public void unregisterNamedLocationListener(ServiceEventRelay core) {
		if (namedLocationListener != null) {
			if (core.hasListener(namedLocationListener)) {
				core.removeListener(namedLocationListener);
			}
			namedLocationListener = null;
		}
	}

	public void registerMessageListener(MessageCacheManager manager) {
		unregisterMessageListener(manager);
		if (messageListener == null) {
			messageListener = new MessageListener();
			manager.addListener(messageListener);
		}
	}

	public void unregisterMessageListener(MessageCacheManager manager) {
		if (messageListener != null) {
			if (manager.hasListener(messageListener)) {
				manager.removeListener(messageListener);
			}
			messageListener = null;
		}
	}

	/**
	 * Detaches the CallListener from the current call through the call manager listener; nothing
	 * happens while that listener is unregistered.
	 */
	public void clearCallListener() {
		if (callManagerListener != null && callManagerListener.getCurrentCall() != null) {
			callManagerListener.getCurrentCall().setListener(null);
		}
	}

	public ContactListAdapter getContactsAdapter() {
		return contactsAdapter;

	}

	public GroupListAdapter getGroupsAdapter() {
		return groupsAdapter;

	}

	public MessageAdapter getMessagesAdapter() {
		return messagesAdapter;

	}

	public RecentsAdapter getRecentsAdapter() {
		return recentsAdapter;

	}

	public ParticipantListAdapter getInCallAdapter() {
		return inCallAdapter;

	}

	public ParticipantListAdapter.ParticipantEntry[] getSuperParticipants() {
		return superParticipants;

	}

	public boolean isMobileOriginated() {
		return currentCall != null && currentCall.isMobileOriginated();
	}

	public boolean isOverrideCall() {
		return currentCall != null && currentCall.isActive();
	}

	public boolean isCallProgressing() {
		return currentCall != null && currentCall.isProgressing();
	}

	public boolean isCallCanceled() {
		// Both branches return the flag set by onCallCanceled and reset to false by onCallStart.
		if (currentCall != null) {
			return callCanceled;
		} else {
			return callCanceled;
		}
	}

	public boolean canSpeak() {
		if (currentCall != null) {
			// Speaking is allowed with no call, when nobody holds the floor, or when the subtype
			// is 0; otherwise the result is floorTaken. For example, a subtype 1 call after
			// onFloorTaken(p, false) returns false.
			return currentCall.getFloorTaker() == null || currentCall.getSubtype() == 0 ? true : floorTaken;
		} else {
			return true;
		}
	}

	public boolean isCallTransferred() {
		return callTransferred;
	}

	/**
	 * Only the contacts, groups, messages and recents tabs do anything here; any other tab is
	 * ignored. The messages update always goes through runOnUiThread, while the other branches run
	 * on the calling thread.
	 */
	public void updateList(final MainTab tab) {
		Debugger.s("CLCO", "updateList: " + tab);
		if (activity != null) {
			int ordinal = tab.getOrdinal();

			if (ordinal == MainTab.contactsTab.getOrdinal()) {
				updateContacts();
			} else if (ordinal == MainTab.groupsTab.getOrdinal()) {
				updateGroups();
			} else if (ordinal == MainTab.messagesTab.getOrdinal()) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateMessages();
					}
				});
			} else if (ordinal == MainTab.recentsTab.getOrdinal()) {
				// While a call is active, the recents slot shows the call participants instead of
				// call history.
				if (activity.isInCall()) {
					updateInCall();
				} else {
					updateRecents();
				}
			}
		}
	}

	private void updateContacts() {
		Debugger.i("CLCO", "listDataUpdateContacts: " + (activity != null ? activity.getUiState() : null) + ", " + searchText + ", " + searchLevel + ", " + searchUsername + ", " + searchFlag);
		if (activity != null) {
			// Index 0 of the activity's list data is cast to a contact list, matching list type 0
			// in the core listener.
			ContactList contactList = (ContactList) activity.getListData(0);

			ContactList filteredList = filterContacts(searchText, searchLevel, searchUsername, searchFlag, contactList);

			// The adapter is built even when the contacts tab is hidden, so setListView can attach
			// it later.
			if (contactsAdapter == null) {
				contactsAdapter = new ContactListAdapter(activity, filteredList);
			}

			if (activity.getUiState() == MainTab.contactsTab && listView != null) {
				contactsAdapter.setContactList(filteredList);

				if (listView.getAdapter() != contactsAdapter) {
					listView.setAdapter(contactsAdapter);
				}
				activity.handleNoListItems();
			}

			// Runs without the tab check, so location data can be fetched while another tab is
			// shown.
			updateListPolicy();

			// Checked after filtering, so dropping a vanished username only changes the next
			// update's filter.
			validateContactsSearchFilter();
		}
	}

	/**
	 * Only stores the values; the list changes on the next updateContacts.
	 */
	public void setContactsSearchFilter(String text, int level, String username, boolean flag) {
		Debugger.i("CLCO", "setContactsSearchFilter: " + searchText + " -> " + text + ", " + level + ", " + username + ", " + flag);
		searchText = text;
		searchLevel = level;
		searchUsername = username;
		searchFlag = flag;
	}

	/**
	 * If the chosen username is no longer in the contact list, it is dropped and the filter steps
	 * back one level, or at level 0 the flag is cleared. For example, level 2 with a missing
	 * username becomes level 1 with no username.
	 */
	private void validateContactsSearchFilter() {
		if (searchUsername != null && activity != null) {
			ContactList list = (ContactList) activity.getListData(0);
			if (list != null) {
				if (list.getEntry(searchUsername) == null) {
					Debugger.i("CLCO", "validateContactsSearchFilter: remove: " + searchUsername);
					searchUsername = null;
					if (searchLevel > 0) {
						searchLevel--;
					} else {
						searchFlag = false;
					}
				}
			}
		}
	}

	/**
	 * Returns a new contact list with clones of the matching entries, or null when there are no
	 * contacts or when the search text is non-null but empty. A level above 0 with the flag set
	 * keeps only entries that receive multi ad hoc calls. Level 1 with the flag clear keeps only
	 * the entry whose username equals the given one.
	 */
	private ContactList filterContacts(String searchText, int level, String username, boolean flag, ContactList contacts) {
		ContactList filtered = null;

		// Example: level 2 with the flag set turns callFilter on; level 1 with the flag clear
		// turns userOnly on; level 0 applies only the text match.
		boolean callFilter = (level > 0 && flag);
		boolean userOnly = (level == 1 && !flag);

		if (searchText != null && searchText.length() > 0 && contacts != null) {
			// The text is lowercased once, and names are lowercased per entry, so matching ignores
			// case; phone numbers are compared as they are, and only when ListViewHelper accepts
			// them as a valid id.
			searchText = searchText.toLowerCase();

			filtered = new ContactList(contacts.entries.length);   // caller may store object, but entries are copies
			filtered.type = contacts.type;
			filtered.version = contacts.version;
			filtered.name = contacts.name != null ? new String(contacts.name) : null;
			filtered.dirtyState = contacts.dirtyState;
			// The array has the source length, and kept entries are packed from slot 0, so slots
			// past count stay null and the count itself is not stored on the list.
			filtered.entries = new com.milalia.eptt.core.common.List.Entry[contacts.entries.length];
			int count = 0;
			for (int i = 0; i < contacts.entries.length; i++) {
				ContactList.Entry entry = contacts.getEntry(i);
				if (entry != null) {
					if ((entry.username != null && entry.username.toLowerCase().contains(searchText)) ||
						(entry.firstName != null && entry.firstName.toLowerCase().contains(searchText)) ||
						(entry.lastName != null && entry.lastName.toLowerCase().contains(searchText)) ||
						(ListViewHelper.isValidId(entry.phoneNumber) && entry.phoneNumber.contains(searchText))) {

						boolean callOk = true;
						if (callFilter && (!flag || !entry.rxMultiAdhocCalls)) {
							callOk = false;
						}

						boolean userOk = true;
						if (userOnly && (entry.username == null || !entry.username.equals(username))) {
							userOk = false;
						}

						if (callOk && userOk) {
							// Each kept entry is stored as entry.clone(), not the source object.
							filtered.entries[count] = entry.clone();
							count++;
						}
					}
				}
			}

		} else if (searchText == null && contacts != null) {
			// With no search text at all, every entry is kept apart from the level and flag
			// restrictions.
			filtered = new ContactList(contacts.entries.length);   // caller may store object, but entries are copies
			filtered.type = contacts.type;
			filtered.version = contacts.version;
			filtered.name = contacts.name != null ? new String(contacts.name) : null;
			filtered.dirtyState = contacts.dirtyState;
			filtered.entries = new com.milalia.eptt.core.common.List.Entry[contacts.entries.length];
			int count = 0;
			for (int i = 0; i < contacts.entries.length; i++) {
				ContactList.Entry entry = contacts.getEntry(i);
				if (entry != null) {
					boolean callOk = true;
					if (callFilter && (!flag || !entry.rxMultiAdhocCalls)) {
						callOk = false;
					}

					boolean userOk = true;
					if (userOnly && (entry.username == null || !entry.username.equals(username))) {
						userOk = false;
					}

					if (callOk && userOk) {
						filtered.entries[count] = entry.clone();
						count++;
					}
				}
			}
		}

		return filtered;
	}

	private void updateGroups() {
		Debugger.i("CLCO", "listDataUpdateGroups: " + (activity != null ? activity.getUiState() : null));
		if (activity != null) {
			// Index 1 of the list data is the group list, matching list type 1 in the core
			// listener.
			GroupList groupList = (GroupList) activity.getListData(1);

			if (groupsAdapter == null) {
				groupsAdapter = new GroupListAdapter(activity, groupList);
			}

			if (activity.getUiState() == MainTab.groupsTab && listView != null) {
				groupsAdapter.setList(groupList);

				if (listView.getAdapter() != groupsAdapter) {
					listView.setAdapter(groupsAdapter);
				}
				activity.handleNoListItems();
			}

			updateListPolicy();
		}
	}

	/**
	 * Presence changes for other list types only ask the activity to refresh presence while the
	 * groups tab is shown; no adapter is rebuilt.
	 */
	private void updateGroupPresences() {
		Debugger.i("CLCO", "listDataUpdateGroupPresences");
		if (activity != null && activity.getUiState() == MainTab.groupsTab && listView != null) {
			activity.notifyGroupPresence();

			updateListPolicy();
		}
	}

	private void updateMessages() {
		Debugger.i("CLCO", "listDataUpdateMessages: " + (activity != null ? activity.getUiState() : null) + ", " + messagesAdapter + ", " + listView);

		if (activity != null) {
			// The adapter needs both the configuration and the cache manager. Without them the
			// method returns early and the next call tries again.
			if (messagesAdapter == null) {
				MessageCacheManager cmm = activity.getMessageCacheManager();
				Configuration config = activity.getConfiguration();
				if (config != null && cmm != null) {
					messagesAdapter = new MessageAdapter(activity, cmm, config.username);
				} else {
					Debugger.w("CLCO", "listDataUpdateMessages: config or cmm null");
					return;
				}
			}

			if (activity.getUiState() == MainTab.messagesTab && listView != null) {
				// The first attach only sets the adapter; later calls notify the attached adapter
				// and let the activity refresh its message views.
				if (listView.getAdapter() != messagesAdapter) {
					listView.setAdapter(messagesAdapter);
				} else {
					Debugger.i("CLCO", "notify list");
					messagesAdapter.notifyDataSetChanged();
					activity.updateMessages();
				}
				activity.handleNoListItems();
			}
		}
	}

	private void updateRecents() {
		Debugger.i("CLCO", "listDataUpdateRecents: " + (activity != null ? activity.getUiState() : null));
		if (activity != null) {
			HistoryStore store = activity.getHistoryStore();

			TimedCallHistEntry[] items = null;
			// When the adapter is created here, the records loaded for it are reused below, so the
			// store is read once per call. Without a configuration the adapter gets a user id of
			// -1.
			if (recentsAdapter == null && store != null) {
				items = store.getAllRecords();
				recentsAdapter = new RecentsAdapter(activity, items, activity.getConfiguration() != null ? activity.getConfiguration().userId : -1);
			}

			if (activity.getUiState() == MainTab.recentsTab && listView != null) {
				if (store != null) {
					if (items == null) {
						items = store.getAllRecords();
					}

					recentsAdapter.setItems(items);
					if (listView.getAdapter() != recentsAdapter) {
						listView.setAdapter(recentsAdapter);
					}
					activity.handleNoListItems();
				}
			}
		}
	}

	/**
	 * Synchronized on this controller, like the methods that build and update superParticipants,
	 * so the adapter is never given an array that is being refilled.
	 */
	private synchronized void updateInCall() {
		Debugger.i("CLCO", "listDataUpdateInCall: " + (activity != null ? activity.getUiState() : null));
		if (activity != null) {
			if (inCallAdapter == null) {
				inCallAdapter = new ParticipantListAdapter(activity, superParticipants);
			}

			if (activity.getUiState() == MainTab.recentsTab && listView != null) {
				inCallAdapter.setList(superParticipants);

				if (listView.getAdapter() != inCallAdapter) {
					listView.setAdapter(inCallAdapter);
				}
				activity.handleNoListItems();
			}

			// Participant locations are refreshed even when the list itself is not visible.
			activity.updateParticipantLocations();
		}
	}

	public void setListView(ListView list) {
		Debugger.i("CLCO", "setListView: " + list + (activity != null ? activity.getUiState() : null));

		// Only the contacts adapter is reattached here, so the list must not be null once that
		// adapter exists. Other tabs attach their adapters on their next update.
		listView = list;

		if (contactsAdapter != null) {
			listView.setAdapter(contactsAdapter);
		}
	}

	private void showErrorCode() {
		if (listView != null) {
			if (activity != null) {
				// The toast text is the result message for errorCode, then the prefix, the number
				// and the suffix from resources.
				String text = activity.getString(ListViewHelper.getMsgResultTextId(errorCode)) + " " +
					activity.getString(AppResources.ResourceStrings.code_prefix) + " " + errorCode + activity.getString(AppResources.ResourceStrings.code_suffix);
				activity.showToast(text);
			}
		}
	}

	public void hideRxNewMessageDialog() {
		Debugger.i("CLCO", "hideRxNewMessageDialog");
		if (activity != null) {
			if (activity.getRxMessageDialog() != null) {
				activity.getRxMessageDialog().dismiss();
			}
			// Both the dialog object and the managed dialog id are cleared, which covers either
			// way the dialog may have been shown.
			activity.removeDialog(22);
		}
	}

	public void clearNamedLocations() {
		namedLocations = null;
	}

	public NamedLocationInfo[] getNamedLocations() {
		return namedLocations;
	}

	/**
	 * Linear search that returns the first location UserHelper matches for the type and id, or
	 * null when nothing matches or no list has arrived.
	 */
	public NamedLocationInfo findNamedLocation(int type, String id) {
		NamedLocationInfo namedLocation = null;

		if (namedLocations != null) {
			for (int i = 0; i < namedLocations.length; i++) {
				if (com.milalia.eptt.android.ui.layout.UserHelper.isSameLocationUser(namedLocations[i], type, id)) {
					namedLocation = namedLocations[i];
					break;
				}
			}
		}

		return namedLocation;
	}

	public NamedLocationInfo findLocation(int type, String id) {
		return findNamedLocation(type, id);
	}

	// The listener registrations under the names MainActivity calls them by.
	public void addListener(CoreServiceBinder core) { registerCoreListener(core); }
	public void removeListener(CoreServiceBinder core) { unregisterCoreListener(core); }
	public void addListener(CallManager2 manager) { registerCallManagerListener(manager); }
	public void removeListener(CallManager2 manager) { unregisterCallManagerListener(manager); }
	public void addListener(ListRequestDispatcher core) { registerListManagementListener(core); }
	public void removeListener(ListRequestDispatcher core) { unregisterListManagementListener(core); }
	public void addListener(ServiceEventRelay core) { registerNamedLocationListener(core); }
	public void removeListener(ServiceEventRelay core) { unregisterNamedLocationListener(core); }
	public void addListener(MessageCacheManager manager) { registerMessageListener(manager); }
	public void removeListener(MessageCacheManager manager) { unregisterMessageListener(manager); }

	public void setFilter(String text, int level, String username, boolean flag) {
		setContactsSearchFilter(text, level, username, flag);
	}

	// The list of a tab is shown by updating it.
	public void showTab(MainTab tab) { updateList(tab); }
	public void setViewState(MainTab tab) { updateList(tab); }
	public void setUiState(MainTab tab) { updateList(tab); }
	public void setSelectedTab(MainTab tab) { updateList(tab); }

	/**
	 * Calls the activity without a null check, so an activity must be attached.
	 */
	public void setGroup(GroupList.Entry group) {
		activity.setLastSelectedGroup(group);
	}

	public android.widget.BaseAdapter getListAdapter() {
		// Assumes whatever adapter is attached to the list is a BaseAdapter.
		return listView != null ? (android.widget.BaseAdapter) listView.getAdapter() : null;
	}

	public PTTButton getTalkButton() {
		return activity != null ? (PTTButton) activity.findViewById(AppResources.Id.pttSoftKey) : null;
	}

	public boolean isPressable() {
		return canSpeak();
	}

	/**
	 * Counts the kept participants first so the array is exactly that size, then fills it in a
	 * second pass. For example, states [0, 1, 2, 3] with talkerIndex 2 give two entries, and the
	 * second one is selected. Here talkerIndex is compared with the array position, while
	 * updateSuperParticipants compares it with Participant.index. With no call or no participants,
	 * the old array is kept.
	 */
	private synchronized void buildSuperParticipants(Participant[] participants) {
		if (currentCall != null && participants != null) {
			Debugger.i("CLCO", "buildSuperParticipants: " + this);

			int count = 0;
			for (int i = 0; i < participants.length; i++) {
				Participant p = participants != null ? participants[i] : null;
				if (p != null && p.state < 3 && p.state > 0) {
					count++;
				}
			}
			Debugger.i("CLCO", " count: " + count + ", original: " + participants.length);

			superParticipants = new ParticipantListAdapter.ParticipantEntry[count];
			int active = 0;
			for (int i = 0; i < participants.length; i++) {
				Participant p = participants != null ? participants[i] : null;
				if (p != null && p.state < 3 && p.state > 0) {
					superParticipants[active] = new ParticipantListAdapter.ParticipantEntry(participants[i]);
					if (i == talkerIndex) {
						Debugger.i("CLCO", "buildSuperParticipants: talker: floorGranter: " + i);
						superParticipants[active].setSelected(true);
					} else if (currentCall.getFloorTaker() == participants[i]) {
						Debugger.i("CLCO", "buildSuperParticipants: talker: floorTaker" + i);
						superParticipants[active].setSelected(true);
					}
					active++;
				}
			}
		} else {
			Debugger.w("CLCO", "buildSuperParticipants: Skip null");
		}
	}

	/**
	 * Updates selection flags on the existing entries without rebuilding the array, so a floor
	 * change does not alter membership.
	 */
	private synchronized void updateSuperParticipants() {
		Debugger.i("CLCO", "updateSuperParticipants");
		if (currentCall != null && superParticipants != null) {
			for (int i = 0; i < superParticipants.length; i++) {
				if (superParticipants[i] != null) {
					Participant p = superParticipants[i].getParticipant();
					if ((p != null && p.index == talkerIndex) || currentCall.getFloorTaker() == p) {
						Debugger.s("CLCO", "updateSuperParticipants: talker: " + p.index + ": " + p.name);
						superParticipants[i].setSelected(true);
					} else {
						superParticipants[i].setSelected(false);
					}
				}
			}
		} else {
			Debugger.e("CLCO", "updateSuperParticipants: no participants!");
		}
	}

	/**
	 * With an activity attached, this reads as (not split screen and not on the map tab) or
	 * (result code other than 14). Any code other than 14 shows the dialog whatever the UI checks
	 * say; 14 shows it only under those UI conditions.
	 */
	private void refreshCallState() {
		if (activity != null && (!activity.isSplitScreen() && activity.getUiState() != MainTab.mapTab
			|| ListViewHelper.getResultCode() != 14)) {
			activity.showDialogForResult(ListViewHelper.getResultCode());
		}
		// The group member refresh runs whether or not the dialog was shown.
		if (activity != null) {
			activity.updateGroupMember();
		}
	}

	/**
	 * Maps an error code to one UI reaction, posted to the main thread, and always queues
	 * refreshViewRunnable last so the view is recomputed after that reaction. Codes outside every
	 * group only trigger the refresh.
	 */
	public void setError(final int code, String details) {
		Debugger.i("CLCO", "error: " + code + ", details: " + details);

		if (activity != null) {
			// Every code is passed here before the branches below, on the calling thread.
			activity.setMaxItemCount(code);
		}

		if (code == 17 || code == 34) {
			// refreshCallState later reads ListViewHelper's result code, which is a separate value
			// from the error code stored here.
			ListViewHelper.setErrorCode(code);
			mainHandler.post(refreshCallStateRunnable);

		} else if (code == 29) {
			mainHandler.post(resetActivityRunnable);

		} else if (code == 10 ||
			code == 38 ||
			code == 39 ||
			code == 40 ||
			code == 41 ||
			code == 42 ||
			code == 43 ||
			code == 44 ||
			code == 45 ||
			code == 46 ||

			code == 50 ||
			code == 51 ||
			code == 52 ||
			code == 53 ||
			code == 54 ||
			code == 55 ||
			code == 56 ||

			(code == 9 && activity != null && activity.getConfiguration() == null)) {
			lastErrorCode = code;
			mainHandler.post(updateViewRunnable);

		} else if (code == 4 ||
			code == 12 ||
			code == 13 ||
			code == 14 ||
			code == 15 ||
			code == 16 ||
			code == 19 ||
			code == 28 ||
			code == 33) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showOperationFailure(code);
					}
				}
			});

		} else if (code == 48) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showServerTooOldFailure();
					}
				}
			});

		} else if ((activity != null && activity.getConfiguration() != null && activity.getConfiguration().oauthConfig != null) &&
				(code == 0 || code == 20 || code == 45)) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.handleAuthFailure(code);
					}
				}
			});
		}

		mainHandler.post(refreshViewRunnable);
	}

	/**
	 * Empties each adapter that exists and lets the activity show its empty-list state. The
	 * messages adapter is only told to redraw, since there is no list to clear here.
	 */
	public void resetListData() {
		Debugger.i("CLCO", "resetListData: " + (activity != null ? activity.getUiState() : null) + ", " + contactsAdapter + ", " + groupsAdapter + ", " + messagesAdapter + ", " + recentsAdapter + ", " + inCallAdapter);
		if (contactsAdapter != null) {
			contactsAdapter.setContactList((ContactList)null);
		}
		if (groupsAdapter != null) {
			groupsAdapter.setList((GroupList)null);
		}
		if (messagesAdapter != null) {
			messagesAdapter.notifyDataSetChanged();
		}
		if (recentsAdapter != null) {
			recentsAdapter.setItems((TimedCallHistEntry[])null);
		}
		if (inCallAdapter != null) {
			inCallAdapter.setList(null);
		}
		if (activity != null) {
			activity.handleNoListItems();
		}
	}

	private void updateListPolicy() {
		// Uses activity without a null check; every caller checks it first.
		if (activity.isMapDisplayed() && !activity.isSearchActive()) {
			activity.fetchLocationData(false);
		}
	}

	final Runnable updateRecentsRunnable = new Runnable() {

		@Override
		public void run() {
			updateRecents();
		}
	};

	final Runnable updateInCallRunnable = new Runnable() {

		@Override
		public void run() {
			updateInCall();
		}
	};

	/**
	 * Reads currentCall when it runs, not when it is posted, so a newer call started in between is
	 * the one shown.
	 */
	final Runnable callStartRunnable = new Runnable() {

		@Override
		public void run() {
			if (activity != null) {
				activity.startCall3(currentCall);
			}
		}
	};

	final Runnable resetActivityRunnable = new Runnable() {
		@Override
		public void run() {
			if (activity != null) {
				activity.showErrorDialog();
			}
		}
	};

	final Runnable noOpRunnable = new Runnable() {

		@Override
		public void run() {
		}
	};

	final Runnable updateViewRunnable = new Runnable() {
		@Override
		public void run() {
			if (activity != null) {
				activity.onConfigUpdateFailure();
			}
		}
	};

	/**
	 * Shows the errorCode value at run time, so two failures close together both display the later
	 * code.
	 */
	final Runnable showErrorCodeRunnable = new Runnable() {
		@Override
		public void run() {
			showErrorCode();
		}
	};

	final Runnable refreshCallStateRunnable = new Runnable() {
		@Override
		public void run() {
			refreshCallState();
		}
	};

	final Runnable refreshViewRunnable = new Runnable() {
		@Override
		public void run() {
			if (activity != null) {
				activity.determineView(false);
			}
		}
	};

	/**
	 * locationIndex and location are read together when this runs, and the index is checked
	 * against the current participant array before use.
	 */
	final Runnable showLocationRunnable = new Runnable() {
		@Override
		public void run() {
			if (activity != null && currentCall != null &&  locationIndex >= 0) {
				Participant[] participants = currentCall.getParticipants();
				if (participants != null && locationIndex < participants.length) {
					activity.updateLocation(participants[locationIndex], location);
				}
			}
		}
	};

	/**
	 * Each floor runnable shows the new floor status, then resets selection flags and refreshes
	 * the in-call list.
	 */
	final Runnable floorIdleRunnable = new Runnable() {

		@Override
		public void run() {
			if (activity != null) {
				activity.showFloorIdle();
			}
			updateSuperParticipants();
			updateInCall();
		}
	};

	final Runnable floorGrantRunnable = new Runnable() {

		@Override
		public void run() {
			if (activity != null) {
				activity.showTransmitting();
			}
			updateSuperParticipants();
			updateInCall();
		}
	};

	final Runnable floorDenyRunnable = new Runnable() {

		@Override
		public void run() {
			if (activity != null) {
				activity.clearFloorState();
				// After a deny, the list is refreshed only while a call is still shown.
				if (activity.isInCall()) {
					updateSuperParticipants();
					updateInCall();
				}
			}
		}
	};

	final Runnable floorRevokeRunnable = new Runnable() {

		@Override
		public void run() {
			if (activity != null) {
				activity.showCallIdle();
			}
			updateSuperParticipants();
			updateInCall();
		}
	};

	final Runnable floorTakenRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentCall != null) {
				if (activity != null) {
					activity.showTalker(currentCall.getFloorTaker(), floorTaken);
				}
				updateSuperParticipants();
				updateInCall();
			}
		}
	};


	/**
	 * Search results are ignored; management results and failures are passed on to the controller.
	 */
	private class ListManagementListener extends com.milalia.eptt.android.service.ListManagementListener {
		@Override
		public void onSearchResults(int index, int count, ListManagementResponse.LmEntry[] results) {

		}

		@Override
		public void onListManagementResult(int code) {
			// Stored for refreshCallState, which decides from it whether to show a result dialog.
			ListViewHelper.setResultCode(code);
			mainHandler.post(refreshCallStateRunnable);
		}

		@Override
		public void onFailure(int code, String details) {
			ListController.this.setError(code, details);
			Debugger.i("LML", "error: " + code + ", details: " + details);
		}
	}

	private class NamedLocationListener extends LocationResultListener {
		@Override
		public void onError(int code, String details) {
			ListController.this.setError(code, details);
			Debugger.i("CLCO", "error: " + code + ", details: " + details);
		}

		/**
		 * Reads namedLocations when it runs, so a clearNamedLocations in between leaves the map
		 * with null.
		 */
		final Runnable notifyLocationsRunnable = new Runnable() {
			@Override
			public void run() {
				notifyLocations();
			}
		};

		@Override
		public void onLocationResults(NamedLocationInfo[] list) {
			// Written on the callback thread and read on the main thread by
			// notifyLocationsRunnable.
			namedLocations = list;
			Debugger.i("CLCO", "Got Named Location Info List");
			mainHandler.post(notifyLocationsRunnable);
		}

		private void notifyLocations() {
			if (activity != null) {
				activity.populateMap(namedLocations);
			}
		}
	}

	/**
	 * Handles message list changes, send results, errors, new-message dialogs and received
	 * messages, running all view work on the UI thread.
	 */
	private class MessageListener extends CoreListenerAdapter {

		@Override
		public void onStatusUpdate(final int action, int type, int uid) {
			Debugger.i("CLCO", "messageList");
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateMessages();
					}
				});
				// The tab icons are refreshed through the handler, separately from the list
				// refresh above.
				mainHandler.post(clearMessagesRunnable);
			}
		}

		final Runnable clearMessagesRunnable = new Runnable() {
			@Override
			public void run() {
				if (activity != null) {
					activity.updateTabIcons();
				}
			}
		};


		@Override
		public void onCallEventUpdate(final int action, int result, final int code) {
			Debugger.i("CLCO -> messagingResult", MessagingResult.getName(code));
			// Action 2 with code 0 is passed to the activity; any nonzero code on actions 1 to 4
			// is stored and shown as an error toast. Other actions are ignored.
			switch (action) {
				case 2:
					if (code != 0) {
						errorCode = code;
						mainHandler.post(showErrorCodeRunnable);
					} else {
						if (activity != null) {
							activity.onMessageResult(action, result, code);
						}
					}
					break;
				case 1:
				case 3:
				case 4:
					if (code != 0) {
						errorCode = code;
						mainHandler.post(showErrorCodeRunnable);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onErrorReported(final int code, String details) {
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (activity == null) return;
					String text = activity.getString(AppResources.ResourceStrings.msg_fail) + "\n";
					Debugger.i("CLCO", "error: " + code + ", " + details);
					// Codes 33 and 49 replace the generic failure text with their own message.
					if (code == 33 || code == 49) {
						text = ErrorMessages.getErrorText(code);
					}
					// The dialog with id 9 is removed before the toast is shown.
					activity.removeDialog(9);
					activity.showToast(activity, text);
				}
			});
		}

		@Override
		public void onCallStateChanged(final boolean show, final int uid, final int type) {
			Debugger.i("CLCO", "showRxNewMessageDialog: " + show);
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (show) {
							if (activity != null) {
								DialogHelper.showRxMessageDialog(activity, uid, type);
							}
						} else {
							hideRxNewMessageDialog();
						}
					}
				});
			}
		}

		@Override
		public void onMessageReceived(final Message message) {
			Debugger.i("CLCO -> message", "got a message: " + message + ", " + activity);
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (activity != null) {
							activity.onMessage(message);
						}
					}
				});
			}
		}

		@Override
		public void onMessageDeliveryStatus(MessageDeliveryStatus status) {
			Debugger.i("CLCO", "messageDeliveryStatus: " + status);
		}
	}

	/**
	 * Handles call manager events, mainly call start and cancel, and turns each one into a posted
	 * activity call.
	 */
	private class CallManagerListener extends CallEventListener {
		public SortableEntry getCurrentCall() {
			return currentCall;
		}

		@Override
		public void onError(int callId, final int code, final String details) {
			Debugger.i("CLCO", "CallManagerError: " + code + ":" + (details == null ? "" : details));

			// Code 35 is hidden only during a call this device did not originate. For example,
			// code 35 with no current call is still shown as an operation failure.
			if (code != 35 || currentCall == null || currentCall.isMobileOriginated()) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (activity != null) {
							activity.showOperationFailure(code);
						}
					}
				});
			}
		}

		@Override
		public void onCallStart(SortableEntry active) {
			if (active != null) {
				Debugger.i("CLCO", "call: callStart: " + active.getName() + ", MO=" + active.isMobileOriginated() + ", overrideCall=" + active.isActive() + ", " + callListener);
				// A new call clears any earlier cancel state, and callTransferred starts from the
				// call's isCallActive value.
				callCanceled = false;
				currentCall = active;
				if (callListener == null) {
					callListener = new CallListener();
				}
				active.setListener(callListener);
				callTransferred = active.isCallActive();
				buildSuperParticipants(active.getParticipants());

				mainHandler.post(callStartRunnable);
			}
		}

		@Override
		public void onCallCanceled(int reason, boolean cancel) {
			// changed is only logged; the dialog with id 23 is shown or removed based on cancel
			// alone.
			boolean changed = (callCanceled != cancel);
			callCanceled = cancel;
			Debugger.i("CLCO", "callCanceled, reason: " + reason + ", " + changed + ", " + cancel);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.onCallCanceled(reason);
						activity.determineView(true);
						if (cancel) {
							activity.showDialog(23);
						} else {
							activity.removeDialog(23);
						}
					}
				}
			});
		}

		@Override
		public void onAmrRecordStart() {
			Debugger.i("CLCO", "amrEmergencyRecordStart");
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showAmrRecordStart();
					}
				}
			});
		}

		@Override
		public void onRecordComplete(SortableEntry call) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showRecordComplete();
					}
				}
			});
		}

		@Override
		public void onDeliveryStart(SortableEntry call) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showDeliveryStart();
					}
				}
			});
		}

		@Override
		public void onBurstComplete(SortableEntry call) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showBurstComplete();
					}
				}
			});
		}
	}

	/**
	 * Receives state, floor and emergency events for the current call, updates talkerIndex,
	 * floorTaken and the location fields, and posts the matching runnable.
	 */
	private class CallListener extends CallStateListener {
		@Override
		public void onCallEnded(int reason) {
			Debugger.i("CaL", "callEnded, reason: " + reason);

			// The listener is detached before the end is posted, so later events from this call no
			// longer reach this object.
			clearCallListener();
			callTransferred = (currentCall != null && currentCall.isCallActive());

			// A reason of 15 on a call this device did not originate is rewritten to 2 before it
			// reaches endCall, so the activity handles it as reason 2.
			if (currentCall != null && !currentCall.isMobileOriginated() && reason == 15) {
				Debugger.i("CaL", "change call end reason so its ignored");
				reason = 2;
			}
			final int endReason = reason;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.endCall(endReason);
					}

					// After reason 17 the last floor request location is kept; any other reason
					// clears it.
					if (endReason != 17) {
						locationIndex = -1;
						location = null;
					}

					if (activity != null) {
						activity.determineView(true);
					}
				}
			});
		}

		@Override
		public void onCallUpdate() {
			Debugger.i("CaL", "Got callUpdate");
			// Assumes currentCall is set, as it is whenever this listener is attached through
			// startCall or onCallStart.
			buildSuperParticipants(currentCall.getParticipants());

			mainHandler.post(updateInCallRunnable);
		}

		@Override
		public void onCallStateChange(int state) {
			Debugger.i("CaL", "callStateChange");
			mainHandler.post(refreshViewRunnable);
		}

		@Override
		public void onFloorRequestLocation(int index, LocationInfo location) {
			// Both fields are written before showLocationRunnable is posted, so it reads them as a
			// pair.
			ListController.this.locationIndex = index;
			ListController.this.location = location;
			mainHandler.post(showLocationRunnable);
		}

		@Override
		public void onFloorIdle() {
			Debugger.i("CaL", "floorIdle");
			talkerIndex = -1;
			mainHandler.post(floorIdleRunnable);
		}

		@Override
		public void onFloorGrant(int index) {
			Debugger.i("CaL", "floorGrant: " + index);
			// The granted index is later compared with array positions in buildSuperParticipants
			// and with Participant.index in updateSuperParticipants.
			talkerIndex = index;
			mainHandler.post(floorGrantRunnable);
		}

		@Override
		public void onFloorDeny() {
			Debugger.i("CaL", "floorDeny");
			talkerIndex = -1;
			mainHandler.post(floorDenyRunnable);

		}

		@Override
		public void onFloorRevoke() {
			Debugger.i("CaL", "floorRevoke");
			talkerIndex = -1;
			mainHandler.post(floorRevokeRunnable);
		}

		@Override
		public void onFloorTaken(Participant knownTaker, boolean deny) {
			Debugger.s("CaL", "floorTaken: " + (knownTaker != null ? knownTaker.index + ": " + knownTaker.name : "null") + ", " + deny);
			// The talker index is cleared, so selection after this comes only from the call's
			// floor taker.
			floorTaken = deny;
			talkerIndex = -1;
			mainHandler.post(floorTakenRunnable);
		}

		@Override
		public void onEmergencyCall() {
			Debugger.i("CaL", "emergencyCall");
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (activity != null) {
						activity.setEmergencyProfile();
					}
				}
			});
		}

		@Override
		public void onEmergencyEscalate() {
			Debugger.i("CaL", "emergencyEscalate");
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (activity != null) {
						activity.escalateToEmergency();
					}
				}
			});
		}

		@Override
		public void onEmergencyCancel() {
			Debugger.i("CaL", "emergencyCancel");
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (activity != null) {
						activity.cancelEmergency();
					}
					// Rebuilt on the main thread, then the in-call refresh is posted again so it
					// runs after this runnable finishes.
					buildSuperParticipants(currentCall.getParticipants());
					mainHandler.post(updateInCallRunnable);
				}
			});
		}
	}

	/**
	 * Handles core service events: errors go to setError, list and presence data select which tab
	 * to refresh, and session, PTT, feature and authentication events are forwarded to the
	 * activity.
	 */
	private class CoreListener extends DefaultCallListener {
		@Override
		public void onError(int code, String details) {
			ListController.this.setError(code, details);
			Debugger.i("CoL", "error: " + code + ", details: " + details);
		}

		@Override
		public void onServiceStateUpdate() {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					Debugger.i("CoL", "serviceStateUpdate");
					if (activity != null) {
						activity.determineView(false);
					}
				}
			});
		}

		@Override
		public void onListData(final com.milalia.eptt.core.common.List list) {
			Debugger.s("CoL", "listData: " + list.name);

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The update methods reread their data from the activity, so the delivered
					// list is used only for its type.
					if (list.type == 0) {
						updateContacts();

					} else if (list.type == 1) {
						updateGroups();
					} else {
						if (activity != null) {
							activity.updateGroupMembers();
						}
					}
				}
			});
		}

		@Override
		public void onPresenceUpdate(final com.milalia.eptt.core.common.List list) {
			Debugger.s("CoL", "presenceUpdate: " + list.name);

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (list.type == 0) {
						updateContacts();

					} else if (list.type == 1) {
						updateGroups();
					} else {
						updateGroupPresences();
					}
				}
			});
		}

		@Override
		public void onSessionStateChange(int state) {
			Debugger.i("CoL", "sessionStateChange");
			mainHandler.post(refreshViewRunnable);
		}

		@Override
		public boolean onPttPressed() {
			Debugger.i("CoL", "pttButtonPress");

			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (activity != null) {
						activity.onPttPressed();
					}
				}
			});

			// Reports the press as handled right away, before the activity has acted on it.
			return true;
		}

		@Override
		public void onPttRelease() {
			Debugger.i("CoL", "pttButtonRelease");
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (activity != null) {
						activity.onPttReleased();
					}
				}
			});
		}

		@Override
		public boolean isInBackground() {
			// With no activity attached, the app is treated as in the background.
			return activity != null ? activity.isInBackground() : true;
		}

		@Override
		public void onStatusCode(int key) {
			if (activity != null) {
				// Called directly on the callback thread, unlike most callbacks here, which post
				// to the handler.
				activity.setActiveTab(key);
			}
		}

		@Override
		public void onCallHistoryEntry(final CallHistEntry entry) {
			if (activity != null) {
				final MainTab state = activity.getUiState();
				if (state == MainTab.recentsTab) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							updateList(state);
						}
					});
				}

				Configuration configuration = activity.getConfiguration();
				// Without a configuration, no endless alert is played, and notifying for all
				// missed calls defaults to true.
				boolean playEndlessAlert = configuration != null ? configuration.missedCallEndlessAlert.use : false;
				boolean notifyForAllMissedCalls = configuration != null ? configuration.notifyForAllMissedCalls.use : true;
				boolean inBackground = isInBackground();
				boolean inBackgroundCall = activity.isBackgroundCallNotified();
				Debugger.i("CoL", "callHistoryEntry: playEndlessAlert setting=" + playEndlessAlert + ", inBg=" + inBackground + ", nfamc=" + notifyForAllMissedCalls + ", bgCallNot=" + inBackgroundCall);

				// Alerts only for incoming missed calls with the endless alert enabled, and then
				// only if the app is in the foreground, every missed call should be notified, or
				// no background call is notified. With no configuration, playEndlessAlert is false, so no
				// alert is shown.
				if (!entry.mobileOriginated && entry.missed && playEndlessAlert &&
					(!inBackground || notifyForAllMissedCalls || !inBackgroundCall)) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							if (activity != null) {
								activity.showDialog(12);
							}
						}
					});
				}

				// The refresh runs only when the adapter already exists and the recents tab is
				// current at callback time.
				if (recentsAdapter != null && activity.getUiState() == MainTab.recentsTab) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							recentsAdapter.refresh();
						}
					});
				}
			}
		}

		@Override
		public void applyConfiguration(Configuration configuration) {
			// Clearing both flags lets each feature notification run once more under the new
			// configuration.
			featureZeroShown = false;
			featureOneShown = false;
			if (activity != null) {
				activity.applyConfiguration(configuration);
			}
		}

		@Override
		public void onListsChanged() {

		}

		@Override
		public void onCoreReady() {
			if (activity != null) {
				activity.setServiceReady(true);
			}
		}

		@Override
		public void onSessionActive(final boolean active) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (activity != null) {
						activity.setSessionActive(active);
					}
				}
			});
		}

		@Override
		public void onFeatureSupported(final int featureType) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					Debugger.i("CoL", "featureSupported: " + featureType);
					if (activity != null) {
						// Each feature type is acted on once until the flags are reset; type 0
						// also registers the power key receiver.
						if (featureType == 1 && !featureOneShown) {
							featureOneShown = true;
							activity.onMessagingSupported();
						} else if (featureType == 0 && !featureZeroShown) {
							featureZeroShown = true;
							activity.onCoreFeatureSupported();

							activity.registerPowerKeyReceiver();
						}
					}
				}
			});
		}

		@Override
		public void onUserAuthenticationRequired(final String url, final String ajaxContext) {
			Debugger.i("CoL", "userAuthenticationRequired url=" + url);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Debugger.i("CoL", "userAuthenticationRequired ctx url=" + url);
					if (activity != null) {
						activity.forwardUserAuthentication(url, ajaxContext);
					}
				}
			});
		}

		@Override
		public void onProcessingDelayExceeded() {
			Debugger.i("CoL", "processingDelayExceeded");
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.showToast(activity, AppResources.ResourceStrings.proc_delay_exceeded);
					}
				}
			});
		}

		@Override
		public void onLocationConnectionFailed(final Object reason) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Debugger.i("CoL", "onLocationServiceConnectionFailed: " + reason);
					if (activity != null) {
						activity.onLocationConnectionFailed(reason);
					}
				}
			});
		}

		@Override
		public void onEmailSupportCompleted() {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					Debugger.i("CoL", "onEmailSupportCompleted");
					if (activity != null) {
						activity.onEmailSupportCompleted();
					}
				}
			});
		}

		@Override
		public void onChannelSelected(final int result, final GroupList.Entry group) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Debugger.i("CoL", "channelSelected=" + result + ", group=" + (group != null ? group.name : null));
					if (activity != null) {
						activity.selectChannel(result, group);
					}
				}
			});
		}
	}
}
