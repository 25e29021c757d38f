/*
 * Shows the members of one talk group with their presence, and lets the user message the group,
 * call a single member or remove members. Binding to CoreService starts from onResume. Once
 * connected, initGroup reads the member list and the group list from the service, builds the title
 * and subtitle, registers a GroupPresenceListener and fills an expandable multiple-choice list.
 * The context menu acts on the long-pressed member together with any checked members, through the
 * list request dispatcher or the call manager. releaseCore undoes the binding and the listener
 * registration from onPause, onStop, finish and onDestroy, guarded by the bound flag.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.Debugger;

public class GroupPresenceActivity extends PermissionAwareActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnLongClickListener {
	
	final Handler handler = new Handler();
	/**
	 * Sets connectedListener before calling bindService so it is in place when the connection
	 * reports back, which is what runs initGroup.
	 */
	final Runnable bindCoreRunnable = new Runnable() { public void run() {
		//Service conn will call initGroup()
		connectedListener = new ServiceBoundActivity.ConnectedListener() { @Override public void onConnected() {
			initGroup();
		};};
		final Intent intent = new Intent(GroupPresenceActivity.this, CoreService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	};};
	
	private GroupList.Entry group;
	private String groupName;
	private GroupMemberList groupMembers;
	private GroupMemberAdapter memberAdapter;
	private TextView nameView;
	private TextView descView;
	private ExpandableListView listView;
	private ImageView imageView;
	private SwipeRefreshLayout refreshLayout;
	private String title;
	private String subtitle;
	private int memberCount;
	/**
	 * Static and set just before showDialog(0), because onCreateDialog reads it when it builds the
	 * wait box.
	 */
	private static CharSequence dialogTitle;
	
	/**
	 * Set true in onCreate and false in releaseCore, and readable without an instance.
	 */
	public static boolean active = false;

	private GroupPresenceListener coreListener;
	
	/**
	 * Indexed by presence: slot 1 when the group's presence is 2, slot 0 for any other value.
	 */
	private static final int presenceImageIds[] = {
		AppResources.DrawableRes.groups_not_available,
		AppResources.DrawableRes.groups_available,
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i("GPA", "onCreate");
		super.onCreate(savedInstanceState);

		active = true;

		homeFinishEnabled = true;
		setContentView(AppResources.Layout.group_screen);
		displayUpIcon((hasDeviceFeatureX) ? (getString(AppResources.ResourceStrings.view_group_members_short)) : (getString(AppResources.ResourceStrings.view_group_members)));
		nameView = (TextView) findViewById(AppResources.Id.GroupName);
		descView = (TextView) findViewById(AppResources.Id.GroupDesc);
		listView = (ExpandableListView) findViewById(AppResources.Id.GroupListView);
		imageView = (ImageView) findViewById(AppResources.Id.GroupImage);
		refreshLayout = (SwipeRefreshLayout) findViewById(AppResources.Id.swipeContainer);
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		refreshLayout.setOnRefreshListener(this);
		registerForContextMenu(listView);
	}
	
	@Override
	public void onResume() {
		Debugger.i("GPA", "onResume");
		super.onResume();

		// A pause may already have unbound, so binding is repeated only when not bound; posting it
		// runs the bind after the current message has finished.
		if(! bound) {
			handler.post(bindCoreRunnable);
		}
	}
	
	@Override
	public void onPause() {
		Debugger.i("GPA", "onPause");
		// Every teardown step calls releaseCore; the bound check inside means each call after the
		// first only clears active.
		releaseCore();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Debugger.i("GPA", "onStop");
		releaseCore();
		super.onStop();
	}
	
	@Override
	public void finish() {
		Debugger.i("GPA", "finish");
		releaseCore();
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		Debugger.i("GPA", "onDestroy");
		releaseCore();
		super.onDestroy();
	}
	
	private void initGroup() {
		Debugger.i("GPA", "init");
		groupMembers = (GroupMemberList) this.getListByType(2);
		// Without the member list the screen cannot be built, so it reports the failure and
		// closes.
		if (groupMembers == null) {
			Debugger.e("GPA", "Group member list was null");
			showToast(this, AppResources.ResourceStrings.failed_show_group);
			finish();
			return;
		}

		Debugger.s("GPA", "Got group " + groupMembers.name + "(" + groupMembers.id + ")");
		GroupList groupList = (GroupList) this.getListByType(1);
		// The group entry is looked up by the member list's id. Title, subtitle, presence image
		// and context menu all depend on it, so a missing entry also closes the screen.
		group = groupList.getEntryByGid(groupMembers.id);
		if (group == null) {
			Debugger.e("GPA", "Group info was null");
			showToast(this, AppResources.ResourceStrings.failed_show_group);
			finish();
			return;
		}
		buildLabels();
		
		coreListener = new GroupPresenceListener(this);
		service.addListener(coreListener);
		// The list-update callback is added only when the dispatcher exists and does not already
		// hold it, so a rebind does not add it twice.
		if( service.getListRequestDispatcher() != null && coreListener != null && ! service.getListRequestDispatcher().hasListUpdate(coreListener.getCallback())) {
			service.getListRequestDispatcher().onListUpdate(coreListener.getCallback());
		}
		
		nameView.setText(title);
		nameView.setOnLongClickListener(this);
		descView.setText(subtitle);
		descView.setOnLongClickListener(this);
		setupListeners(); 
		setupAdapter();
		
		// A presence of 2 shows the available image; every other value shows the not-available
		// one.
		if (group.presence == 2) {
			imageView.setImageResource(presenceImageIds[1]);
		} else {
			imageView.setImageResource(presenceImageIds[0]);
		}
		
		Configuration conf = getServiceConfiguration();
		// Pull-to-refresh is enabled only when a configuration exists and its feature key 17 is
		// set.
		refreshLayout.setEnabled(((conf != null) && conf.featureKeys[17]));
	}
	
	private void releaseCore() {
		if(bound) {
			Debugger.i("GPA", "Unbind from core service");
			service.removeListener(coreListener);
			// Mirrors the registration in initGroup: the callback is removed only if the
			// dispatcher still holds it.
			if( service.getListRequestDispatcher() != null && coreListener != null && service.getListRequestDispatcher().hasListUpdate(coreListener.getCallback())) {
				service.getListRequestDispatcher().onListRemove(coreListener.getCallback());
			}
			unbindService(serviceConnection);
			// With service cleared, refreshGroup and the remove action skip their service calls.
			service = null;
			bound = false;
		}
		active = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare: it is cleared, refilled by the superclass, and
        // then items 3, 7 and 5 are taken out for this screen.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        menu.removeItem(3);
        menu.removeItem(7);
        menu.removeItem(5);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			final Intent intent = new Intent(GroupPresenceActivity.this,
					SendMessageActivity.class);
			// Passes type 1 and the group name set in buildLabels, which stays null until
			// initGroup has run.
			intent.putExtra("type", 1);
			intent.putExtra("group", groupName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		GroupList groupList = (GroupList)getListByType(1);
		Configuration conf = getServiceConfiguration();
		// Resolves the packed position of the long-pressed row to its member entry, or to null
		// when that row holds no member.
		GroupMemberList.Entry contact = (GroupMemberList.Entry)getChildOfClass(listView, 
			listView.getExpandableListAdapter(),
			((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).packedPosition, GroupMemberList.Entry.class);
		// Counts the checked rows, plus the pressed member when it is not checked. The call item
		// therefore appears only when the pressed member is the whole selection.
		int selected = countSelected(contact);
		
		Debugger.i("GPA", "onCreateContextMenu, count=" + selected);
		if (selected == 1 && (conf != null) &&
			(!UserHelper.isSameGroupMember(contact, conf.userId, conf.username)) &&
			(! UserHelper.isPersistentGroup(group))) { // can't call self or persistent group
			menu.add(0, 18, 0, AppResources.ResourceStrings.alert_call).setIcon(
					android.R.drawable.ic_menu_call);
		} 
		
		// Remove is offered when feature 4 is on and the group entry is found. The group must also
		// be non-persistent, and either its visibilityOption is set or the local user owns it
		// (compared case-insensitively).
		if ((hasFeature(4)) && (groupList != null) && (conf != null) && (contact != null)) {
			GroupList.Entry selectedGroup = (GroupList.Entry)groupList.getEntryById(group.id);
			String username = conf.username;
			if ((selectedGroup != null) &&
				(selectedGroup.visibilityOption || selectedGroup.getOwner().equalsIgnoreCase(username))
				&& (!UserHelper.isPersistentGroup(group))) {
				menu.add(0, 14, 0, AppResources.ResourceStrings.remove_from_group).setIcon(
						android.R.drawable.ic_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		Debugger.i("GPA", "onContextItemSelected: item=" + item + ", info.id=" + info.id + ", pos=" + info.packedPosition);
		switch (item.getItemId()) {
		case 14:
			GroupMemberList.Entry contact = (GroupMemberList.Entry)getChildOfClass(listView, 
				listView.getExpandableListAdapter(),
				((ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo()).packedPosition, GroupMemberList.Entry.class);
			
			// Gathers the checked members plus the pressed one; null means there is no list view
			// or no pressed member.
			GroupMemberList.Entry contacts[] = collectCheckedEntries(contact);
			if (contacts == null) {
				showContextMenuFailure();
			} else {
				boolean cancels = false;
				for(GroupMemberList.Entry c: contacts) {
					// If the local user is among those being removed, the screen closes after the
					// request is sent.
					if( c != null && UserHelper.isSameGroupMember(c, this.getServiceConfiguration().userId, this.getServiceConfiguration().username) ) {
						cancels = true;
					}
				}
				dialogTitle = getString(AppResources.ResourceStrings.removing_contacts);
				showDialog(0);
				if (service != null && (service.getListRequestDispatcher() != null)) {
					service.getListRequestDispatcher().removeMembers(group, contacts);
				}
				if( cancels ) {
					finish();
				}
			}
			return true;
			
		case 18:
			contact = (GroupMemberList.Entry)getChildOfClass(listView, 
				listView.getExpandableListAdapter(),
				((ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo()).packedPosition, GroupMemberList.Entry.class);
			// No call starts while another call is active. After an attempt the screen closes,
			// even when no call manager was available.
			if (!hasActiveCall() && (contact != null)) {
				Debugger.i("GPA", "startAlertCall: " + contact.username);
				final CallManager2 callManager = this.getCallService();
				if (callManager != null) {
					callManager.startListCall(1, 
						contact);
				} else {
					Debugger.e("GPA", "Fail MENU_ALERT_CALL_ID: cm null");
				}
				finish();
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	private void buildLabels() {
		groupName = groupMembers.name;
		memberCount = groupMembers.entries.length;
		
		// Defaults to the full length, so the whole name is used when no marker is found or the
		// network type is not 0. For example, "ops%alice" with 3 entries gives the title "ops
		// (3)".
		int atIndx = groupName.length();
		if (group.networkType == 0) {
			if(groupName.contains("%") ) {
				atIndx = groupName.indexOf('%');
			} else if (groupName.contains("@")) {
				atIndx = groupName.indexOf('@');
			}
		}
		subtitle = groupTypeLabel(true);
		String customer = "";
		String department = "";
		Configuration conf = getServiceConfiguration();
		
		if (group.customer != null) {
			customer = group.customer;
		}
		// The group's customer is hidden when it matches the user's own configured customer.
		if (( conf != null) && (conf.customer !=null) && (conf.customer.equals(customer))) {
			customer = "";
		}
		department = getGroupDepartmentName(group);
		if (department == null) {
			department = "";
		}
		// The department is hidden only when no customer is shown and it matches the user's own
		// department.
		if ((customer.length() == 0) && (conf != null) && (conf.department != null)) {
			if(conf.department.equals(department)) {
				department = "";
			}
		}
		
		// With customer "Acme" and department "Ops", where the helper finds them different, the
		// subtitle is "Acme : Ops : " followed by the type label. With an empty customer it is
		// "Ops : " followed by the label. With an empty department it is "Acme : " followed by the
		// label.
		if (customer.length() > 0 || department.length() > 0) {
			String divider = (customer.length() > 0) ? (" : ") : ("");
			String customerBlank = Helpers.stringEqualsNoSpace(customer, department) ? ("") : (divider + department);
			String divider2 = (department.length() > 0) ? (" : ") : ("");
			subtitle = customer + customerBlank + divider2 + subtitle;
		}
		
		title = groupName.substring(0, atIndx) + " (" + memberCount + ")";
	}
	
	/**
	 * Scans every adapter position; the pressed member is counted once whether or not it is
	 * checked. With two rows checked and the pressed row not among them the result is 3; with
	 * nothing checked it is 1.
	 */
	private int countSelected(GroupMemberList.Entry contact) {
		SparseBooleanArray checked = null;
		boolean query_contact_selected = false;
		int count = 0;
		
		if ((listView != null) && ((checked = listView.getCheckedItemPositions()) != null)) {
			ListAdapter adapter = listView.getAdapter();
			int itemCount = adapter.getCount();
			for (int j = 0; j < itemCount; j++) {
				if (checked.get(j)) {
					Object obj = adapter.getItem(j);
					if ((obj != null) && !query_contact_selected &&
					    (obj instanceof GroupMemberList.Entry) && contact == obj) {
						query_contact_selected = true;
					}
					count++;
				}

			}

		}
		if (!query_contact_selected) {
			count += 1;
		}
		
		return count;
	}
	
	/**
	 * Returns null when the list view or the contact is missing. Otherwise it holds the checked
	 * members in position order, plus one last slot for the pressed member when it was not
	 * checked. Matching here uses UserHelper.areSameGroupMember rather than identity.
	 */
	private GroupMemberList.Entry[] collectCheckedEntries(GroupMemberList.Entry contact) {
		SparseBooleanArray checked = null;
		boolean query_contact_selected = false;
		int count = 0;
		GroupMemberList.Entry entries[] = null;
		
		if ((listView != null) && (contact != null)) {
			checked = listView.getCheckedItemPositions();
			int itemCount = 0;
			// The first pass records the checked positions so that the array can be sized before
			// it is filled.
			java.util.List<Integer> mylist = new java.util.LinkedList<Integer>();
			ListAdapter adapter = listView.getAdapter();
			itemCount = adapter.getCount();
			for (int j = 0; j < itemCount; j++) {
				if (checked.get(j)) {
					mylist.add(j);
				}

			}

			for (Integer i : mylist) {
				GroupMemberList.Entry obj = (GroupMemberList.Entry) getItemOfClass(adapter, i, GroupMemberList.Entry.class);
				if ((obj != null) && 
					(UserHelper.areSameGroupMember(contact, obj))) {
					query_contact_selected = true;
				}
			}
			if (query_contact_selected) {
				entries = new GroupMemberList.Entry[mylist.size()];
			} else {
				entries = new GroupMemberList.Entry[mylist.size() + 1];
			}
			count = 0;
			for (Integer i : mylist) {
				GroupMemberList.Entry obj = (GroupMemberList.Entry) getItemOfClass(adapter, i,
					GroupMemberList.Entry.class);
				if (obj != null) {
					Debugger.i("GPA", "adding contact: " + obj.username + ", " + obj.userId);
					entries[count++] = obj;
				}
			}
			if (!query_contact_selected) {
				// The long-clicked item was not among the checked ones, so add it
				entries[count] = contact;
			}
		}
		
		return entries;
	}
	
	/**
	 * Reloads the member list from the service and rebuilds the adapter; when the list is null the
	 * current adapter stays in place.
	 */
	public void registerPowerKeyReceiver() {
		groupMembers = (GroupMemberList) this.getListByType(2);
		if (groupMembers != null) {
			setupAdapter();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Debugger.i("GPA", "onCreateDialog: " + id);
		switch (id) {
		case 0: // wait box
			ProgressDialog pd = new ProgressDialog(this);
			pd.setCancelable(false);
			pd.setTitle(dialogTitle);
			pd.setMessage(getString(AppResources.ResourceStrings.please_wait));
			pd.setIndeterminate(true);
			return pd;
		case 1:
			// Both OK and cancel remove the dialog, so the next showDialog(1) builds it again with
			// the message id that ListViewHelper returns at that time.
			Dialog pendingDialog = new AuthDialog.Builder(GroupPresenceActivity.this)
			.setTitleRes(AppResources.ResourceStrings.alert)
			.setMessageRes(ListViewHelper.getResultMessageId())
			.setNegativeButtonRes(AppResources.ResourceStrings.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					removeDialog(1);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					removeDialog(1);
				}
			}).create();
			return pendingDialog;
		case 57:
			return (new GroupInfoDialog(GroupPresenceActivity.this, group, getGroupDepartmentName(group)));
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Debugger.i("GPA","onLongClick: " + v);
		// Removing the dialog first makes onCreateDialog build a new info dialog from the current
		// group instead of reusing the stored one.
		removeDialog(57);
        showDialog(57);
		return true;
	}

	void refreshGroup() {
		if (service != null) {
			// Stops the spinner right away and asks the service to select the group again; without
			// a service nothing is done.
			refreshLayout.setRefreshing(false);
			service.selectGroup(group);
		}
	}
	//****************************LISTENERS
	
	private void setupListeners() {
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				//toggle the child's checked state
				Debugger.i("GPA","setOnChildClickListener: 0x" + Long.toHexString(listView.getSelectedPosition()));
				// Flips the adapter's own selection flag for this child; returning false reports
				// the click as not consumed.
				memberAdapter.setChildSelected(groupPosition, childPosition, !memberAdapter.isChildSelected(groupPosition, childPosition));
				return false;
			}
		});
		listView.setChildIndicator(getResources().getDrawable(
				AppResources.DrawableRes.ms_list_selector));
	}

	
	private void setupAdapter() {
		memberAdapter = new GroupMemberAdapter(this, groupMembers,
				this.getServiceConfiguration());
		// Multiple choice lets getCheckedItemPositions report several rows to countSelected and
		// collectCheckedEntries.
		listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(memberAdapter);
		
		// Every group is expanded, so all members are visible at once.
		int groupCount = memberAdapter.getGroupCount();
		for(int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
	}
	
	@Override
	public void onRefresh() {
		refreshGroup();
	}
	
	/**
	 * For network type 0, groupType picks the label: 0 gives personal, 1 gives member with the
	 * owner when known, and 2, 3, 4 and 5 give enterprise, broadcast, dispatch and surveillance.
	 * listenOnly overrides any type other than 0 and 1, and any other network type gets the remote
	 * label.
	 */
	private String groupTypeLabel(boolean includeUsers) {
		String s = getString(AppResources.ResourceStrings.group);
		if (group.networkType == 0) {
			if (group.groupType == 0) {
				s = getString(AppResources.ResourceStrings.personal_group);
			} else if (group.groupType == 1) {
				s = getString(AppResources.ResourceStrings.member_group) +
							((group.getOwner() != null && (group.getOwner().length() > 0)) ?
								(" (" + getString(AppResources.ResourceStrings.owner)
								+ ": " + group.getOwner() + ")") : (""));
				// When includeUsers is set and the name contains '%', the users label formatted
				// with the text after the first '%' replaces the member label; "ops%alice" yields
				// "alice".
				if (includeUsers && (groupName != null) && groupName.contains("%")) {
					s = String.format(getString(AppResources.ResourceStrings.users_group), groupName.substring(groupName.indexOf('%') + 1));
				}
			} else {
				if (group.groupType == 2) {
					s = getString(AppResources.ResourceStrings.enterprise_group);
				} else if (group.groupType == 4) {
					s = getString(AppResources.ResourceStrings.dispatch_group);
				} else if (group.groupType == 5) {
					s = getString(AppResources.ResourceStrings.surveillance_group);
				} else if (group.groupType == 3) {
					s = getString(AppResources.ResourceStrings.broadcast_group);
				}
				if (group.listenOnly) {
					s = getString(AppResources.ResourceStrings.listen_only_group);
				}
			}
		} else {
			s = getString(AppResources.ResourceStrings.remote_group);
		}
		return s;
	}
	
	@Override
	public String toString() {
		return "GroupPresenceActivity []";
	}

}
