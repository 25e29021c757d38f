/*
 * Drives the contacts tab of MainActivity as its AuthView. It builds the long-press and options
 * menus from the tapped entry, the current selection, feature flags and the service configuration.
 * It also keeps the list view's checked rows in step with the activity's stored contact selection.
 * onItemClick stores the checked contacts and clears the checks, and setItemChecked then re-checks
 * rows by looking up each stored contact id in the map controller's contacts adapter. The PTT
 * button starts a call from that selection. The controller holds no state beyond the activity
 * reference, which can be null or replaced through setActivity.
 */
package com.milalia.eptt.android.ui;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactListController implements AuthView {

	private static final String TAG = "CVH";
	
	/**
	 * All state this controller reads lives on this activity; it may be null or swapped by
	 * setActivity, so many methods check it before use.
	 */
	private MainActivity activity;
	
	public ContactListController(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (activity == null) {
			Debugger.w(TAG, "Skip onCreateContextMenu: null");
			return;
		}
		
		int pos = -1;
		if (menuInfo != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			pos = info.position;
		}
		
		ContactList.Entry e = null;
		if (activity != null) {
			if (activity.getListView() != null) {
				if (pos >= 0) {
					e = (ContactList.Entry) activity.getItemOfClass(activity.getListView().getAdapter(), pos, ContactList.Entry.class);
				}
			}
		}
		if (e == null) {
			return;
		}
		
		// count comes from ListViewHelper for the list's selection together with e; it gates the
		// single-contact items and picks the plural remove label below.
		int count = ListViewHelper.countSelectedPosition(activity.getListView(), e);
		Debugger.i(TAG, "onCreateContextMenu: count=" + count);
		if (count == 1) {
			menu.add(0, 110, 0, AppResources.ResourceStrings.contact_info)
				.setIcon(android.R.drawable.ic_menu_info_details);
			if (!ListHelper.isRadio(e)) { 
				menu.add(0, 18, 0, AppResources.ResourceStrings.alert_call)
					.setIcon(android.R.drawable.ic_menu_call);
			}
		}
		
		MessageReceiver[] recipients = null;
		if (e != null) {
			// The message item needs messaging enabled and at least one receiver built from the
			// selection plus e.
			ContactList.Entry[] selected = ListViewHelper.addSelectedContact(activity.getListView(), e);
			if (selected != null) {
				recipients = ListHelper.contactsToMessageReceivers(selected);
			}
			Debugger.i(TAG, "onCreateContextMenu: msg:" + activity.isFeatureMessagingEnabled() + ", " + e.rxMessages);
			if (activity.isFeatureMessagingEnabled() && recipients != null && recipients.length > 0) {
				menu.add(0, 11, 0, AppResources.ResourceStrings.send_message)
					.setIcon(android.R.drawable.ic_menu_send);
			}
			
			if (count == 1 && e != null && ListViewHelper.isValidId(e.phoneNumber)) {
				menu.add(0, 15, 0, AppResources.ResourceStrings.phone_call)
					.setIcon(android.R.drawable.ic_menu_call);
			}
		}
		// The map item is offered only for entries with networkType 0 that report a location.
		if (activity.isMapAvailable() && e.networkType == 0 && e.hasLocation) {
			menu.add(0, 13, 0, AppResources.ResourceStrings.show_on_map)
				.setIcon(android.R.drawable.ic_menu_mapmode);
		}
		// Even when hasFeature(18) is false, the item stays available for a contact that is
		// already blocked, so it can still be unblocked.
		if (e != null && (activity.hasFeature(18) || (!activity.hasFeature(18) && e.isBlocked()))) {
			if (count == 1) {
				menu.add(0, 16, 0, e.isBlocked() ? AppResources.ResourceStrings.unblock_calls : AppResources.ResourceStrings.block_calls);
			} 
		}
		if (activity.getListManager() != null && activity.hasFeature(4) && e.networkType == 0) {
			menu.add(0, 10, 0, AppResources.ResourceStrings.create_group);
			menu.add(0, 111, 0, AppResources.ResourceStrings.add_to_group)
				.setIcon(android.R.drawable.ic_menu_add);
		}
		if (activity.getListManager() != null && activity.hasFeature(3)) {
			menu.add(0, 14, 0, count>1 ? AppResources.ResourceStrings.remove_contacts : AppResources.ResourceStrings.remove_contact)
				.setIcon(android.R.drawable.ic_menu_delete);
		}
		
		ContactList.Entry[] lastSelected = activity.getLastSelectedContacts();
		List.Entry defaultListEntry = activity.getDefaultCallee();
		Configuration config = activity.getServiceConfiguration();
		// Example: with feature 14 on and the config showing the item, a default callee that is a
		// group entry with the same id as e fails the instanceof test, so the item is still
		// offered. It is hidden only when the default is this same contact or a multi-contact
		// selection is stored.
		if (activity.hasFeature(14) && config != null && config.defaultCalleeId.show
				&& !DeviceChecks.isAlpsN58A()) {
			if ((lastSelected == null || lastSelected.length == 1) && e != null
					&& (defaultListEntry == null || !(defaultListEntry instanceof ContactList.Entry) || (defaultListEntry.id != e.id))) {
				menu.add(0, 112, 0, AppResources.ResourceStrings.set_default_callee);
			}
		}
		 
	}

	@Override
	public void populateMenu(Menu menu) {
		
		if (activity == null) {
			return;
		}
				
		Debugger.i(TAG, "onPrepareOptionsMenu: " + menu);
		
		if (PermissionAwareActivity.hasDeviceFeatureW && activity != null && activity.hasFeature(17)) {
			menu.add(0, 21, 0, AppResources.ResourceStrings.refresh_label)
				.setIcon(AppResources.DrawableRes.refresh_button);
		}
		if (activity != null && activity.getListManager() != null && activity.hasFeature(3)) {
			menu.add(0, 12, 0, AppResources.ResourceStrings.find_contact)
				.setIcon(android.R.drawable.ic_menu_add);
		}
		
		if (activity != null && activity.getLastSelectedContacts() != null) {
			menu.add(0, 22, 0, AppResources.ResourceStrings.clear)
				.setIcon(AppResources.DrawableRes.ic_clear_white_48dp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			// Removing id 22 keeps a clear item from an earlier build from lingering once the
			// selection is gone.
			menu.removeItem(22);
		}
	}

	@Override
	public void updateEmptyState(TextView addHelpView, Button addButton) {
		
		List contactList = null;
		if (activity != null) {
			contactList = activity.getListByType(0);
		}
		boolean isEmpty = contactList == null || contactList.entries == null || contactList.entries.length <= 0;
		
		if (isEmpty) {
			addHelpView.setVisibility(View.VISIBLE);
			addHelpView.setText(AppResources.ResourceStrings.search_or_add_contacts_prompt);
			
		} else {
			addHelpView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean pttButtonPressed() {
		boolean result = false;
		if (activity != null && !activity.hasActiveCall()) {
			result = activity.startCallFromSelection();
		}
		Debugger.i(TAG, "pttButtonPressed: " + result);
		return result;
		
	}

	@Override
	public void onTabEntered() {
		
		ListView lv = null;
		if (activity != null) {
			lv = activity.getListView();
		}
		if (lv == null) {
			return;
		}
		Debugger.i(TAG, "viewSelected");
		
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setOnScrollListener(null);
		lv.setOnItemClickListener(activity);
		lv.clearChoices();
		boolean smartwatch = PermissionAwareActivity.hasDeviceFeatureW;
		Configuration config = activity.getServiceConfiguration();
		// The tab container is hidden only when the config disables soft PTT and no group is
		// active.
		if (config != null && config.disableSoftPtt.use && !activity.hasActiveGroup()) {
			activity.getTabContainer().setVisibility(View.GONE);
		} else {
			activity.getTabContainer().setVisibility(View.VISIBLE);
		}
		setItemChecked(true);
		
	}

	/**
	 * Re-checks stored contacts without scrolling to them.
	 */
	public void updateCheckedItems() {
		boolean updateButtons = false;
		setItemChecked(updateButtons);
	}

	/**
	 * Maps each stored contact to a row through the adapter's id lookup and checks that row,
	 * skipping null contacts and ids not found (index below 0). lastChecked is the first match in
	 * stored order, not the lowest row: stored contacts at rows 5 then 2 scroll to 5. Scrolling
	 * happens only when updateButtons is true.
	 */
	public void setItemChecked(boolean updateButtons) {
		if (activity == null) {
			return;
		}
		
		Debugger.i(TAG, "setItemChecked");
		
		ListView lv = activity.getListView();
		ContactList.Entry[] lastSelectedContacts = activity.getLastSelectedContacts();
		
		ListController mapC = activity.getMapController();
		ContactListAdapter contactListAdapter = mapC != null ? mapC.getContactsAdapter() : null;
		
		// The PTT soft key is enabled only when both a stored selection and the adapter exist.
		// Both branches invalidate the options menu so populateMenu runs again.
		if (lastSelectedContacts != null && contactListAdapter != null) {
			int lastChecked = -1;
			for (int i = 0; i < lastSelectedContacts.length; i++) {
				ContactList.Entry lastSelectedContact = lastSelectedContacts[i];
				if (lastSelectedContact != null) {
					int pos = contactListAdapter.indexOfContactId(lastSelectedContact.id);
					Debugger.s(TAG, "setItemChecked lastSelectedContact: " + lastSelectedContact + " at " + pos);
					if (pos >= 0) {
						if (lastChecked < 0) {
							lastChecked = pos;
						}
						lv.setItemChecked(pos, true);
					}
				}
			}
			if (updateButtons && lastChecked >= 0) {
				lv.smoothScrollToPosition(lastChecked);
				// On devices with hasDeviceFeatureW the row is also made the selection, not just
				// scrolled into view.
				if (PermissionAwareActivity.hasDeviceFeatureW) {
					Debugger.i(TAG, "setItemChecked setSelection: " + lastChecked);
					lv.setSelection(lastChecked);
				}
			}
			activity.updatePttSoftKey(true);
			activity.invalidateOptionsMenu();
		} else {
			Debugger.i(TAG, "setItemChecked with no lastSelectedContacts");
			activity.updatePttSoftKey(false);
			activity.invalidateOptionsMenu();
		}
		
	}

	public void clearChoices() {
		ListView lv = null;
		if (activity != null) {
			lv = activity.getListView();
		}
		Debugger.i(TAG, "clearChoices: " + lv);
		if (lv != null) {
			lv.clearChoices();
			// requestLayout makes the cleared checks show on screen.
			lv.requestLayout();
		}
	}

	@Override
	public void onMessage(Message value) {
		Debugger.s(TAG, "message: " + value);
		// Skipped once the activity is finishing.
		if (activity != null && !activity.isFinishing()) {
			activity.removeDialog(9);
			activity.setBusy(false);
			activity.clearComposeContext();
			activity.showMessage(value);
		}
	}

	@Override
	public void showMapTab(int action) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null && activity.isSplitScreen()) {
						activity.onTabChangedRightView(MainTab.mapTab);
					}
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo menuInfo) {
		if (activity == null) {
			return false;
		}
		
		ContactList.Entry e = null;
		switch (item.getItemId()) {
			
			case 110:
				e = activity.getContactAt(menuInfo.position);
				if (e != null) {
					DialogHelper.showContactInfoDialog(activity, e);
				} else {
					activity.showContextMenuFailure();
				}
			return true;
			
			case 111:
				e = activity.getContactAt(menuInfo.position);
				if (e != null) {
					// The search screen receives type 4, the selection plus this contact as an
					// ArrayList, and the ids of the type 1 list, which is cast to GroupList.
					ContactList.Entry[] selected = ListViewHelper.addSelectedContact(activity.getListView(), e); 
					Intent addGroupIntent = new Intent(activity, SearchResultActivity.class);
					addGroupIntent.putExtra("type", 4);
					addGroupIntent.putExtra("selected", new ArrayList<ContactList.Entry>(Arrays.asList(selected)));
					addGroupIntent.putExtra("groups", ListViewHelper.getGroupIds((GroupList)activity.getListByType(1)));
					addGroupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(addGroupIntent);
				} else {
					activity.showContextMenuFailure();
				}
			return true;
			
			case 112:
				e = activity.getContactAt(menuInfo.position);
				if (e != null) {
					activity.setDefaultContact(e);
				} else {
					activity.showContextMenuFailure();
				}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (activity == null) {
			return false;
		}
		switch (item.getItemId()) {
			case 22:
				activity.clearContactsSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (activity == null) {
			return;
		}
		
		ListView lv = activity.getListView();
		ContactList.Entry[] selectedContacts = ListViewHelper.getSelectedContacts(lv, false);
		if (selectedContacts != null) {
			if (selectedContacts.length <= 127) {
				lv.clearChoices();
				activity.setLastSelectedContacts(selectedContacts);
				activity.applyContactsSelection();
			} else {
				lv.setItemChecked(position, false);
				activity.showToast(activity, AppResources.ResourceStrings.max_contacts_sel);
			}
		} else {
			lv.clearChoices();
			activity.setLastSelectedContacts((ContactList.Entry[]) null);
			activity.applyContactsSelection();
		}
		
		updateCheckedItems();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		
	}

	@Override
	public void onTabLeaving() {
		
	}

	@Override
	public void applySelection() {
		if (activity != null) {
			activity.applyContactsSelection();
		}
		
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public boolean isPttEnabled() {
		return activity.getLastSelectedContacts() != null;
	}

	@Override
	public void refreshSelection() {
        boolean updateButtons = true;
        setItemChecked(updateButtons);
	}

	@Override
	public void saveSelection() {
		ListView lv = activity.getListView();
		ContactList.Entry[] selectedContacts = ListViewHelper.getSelectedContacts(lv, false);
		if (selectedContacts != null) {
			activity.setLastSelectedContacts(selectedContacts);
		}
	}

	@Override
	public void setLayout(RelativeLayout headerLayout) {
        if (activity != null) {
            activity.handleDefaultToolbarItems(headerLayout);
        }
		
	}

	@Override
	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFilterText(String value) {
		// ignore
	}

	@Override
	public void onButtonClicked(int id) {
		
	}

}
