/*
 * Shows one group's title, description, presence icon and expandable member list, and lets the
 * user remove members through a context menu. The host activity must implement Listener; onAttach
 * casts to it, and every list, permission and configuration value comes through it, with list id 2
 * read as the member list and id 1 as the group list. onViewCreated runs initViews to bind views
 * and load data, onResume registers the fragment with the listener, and becoming visible again
 * reloads members through updateMembers. A pull-to-refresh asks the listener to refresh the group
 * entry. Removal sends the checked entries, plus the long-pressed one, to removeMembers.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.os.Bundle;
import android.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources.DrawableRes;
import com.milalia.eptt.android.map.AppResources.Id;
import com.milalia.eptt.android.map.AppResources.Layout;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.ui.GroupMemberAdapter;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment showing the selected group's details and its member list
 */
public class GroupPresenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, 
		MenuItem.OnMenuItemClickListener, View.OnLongClickListener {

	/**
	 * Indexed by presence: entry 1 when groupEntry.presence is 2, entry 0 for any other value.
	 */
	private static final int[] groupStatusIcons = {DrawableRes.groups_not_available, DrawableRes.groups_available};
	/**
	 * Static, so every instance shares it; it is set to the removing-contacts text when a removal
	 * starts.
	 */
	private static CharSequence pendingMessage;

	private ExpandableListView listView;
	private GroupMemberList groupMembers;
	private GroupList.Entry groupEntry;
	private TextView nameView, descView;
	private ImageView imageView;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * memberCount and the strings below are derived by updateGroupLabels from the member list's
	 * name and entry count.
	 */
	private int memberCount;
	private String groupName, groupTitle, groupDescription, ownerName;
	private GroupMemberAdapter memberAdapter;
    /**
     * Set in onAttach and cleared in onDetach; updateMembers, refreshGroup and onHiddenChanged
     * test it for null, while the other methods assume it is set.
     */
    private Listener listener;

    public interface Listener {
        void onRegisterFragment(Fragment fragment);
        void onUnregisterFragment(Fragment fragment);
        void showProgress(int messageId);
        Configuration getConfiguration4();
        void showError(int messageId);
        boolean hasPermission(int perm);
        com.milalia.eptt.core.common.List getList(int listId);

        void refreshGroupEntry(GroupList.Entry groupEntry);
        void removeMembers(GroupList.Entry groupEntry, GroupMemberList.Entry[] members);
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement Listener fails attachment with a message naming the
			// activity.
			listener = (Listener) activity;
		} 
        catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GroupPresenceFragment.Listener");
		}
		Debugger.i("GPF", "onAttach: " + listener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i("GPF", "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Debugger.i("GPF", "onCreateView: " + listener);

        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(Layout.group_screen_frag, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Debugger.i("GPF", "onViewCreated: " + listener + ", " + view);
		// getView() already returns the new view here, which initViews depends on.
		initViews();
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Debugger.i("GPF", "onActivityCreated: " + listener);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Debugger.i("GPF", "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Debugger.i("GPF", "onResume: " + listener);
		super.onResume();

        // Registers with the listener on every resume.
        listener.onRegisterFragment(this);
	}
	
	@Override
	public void onPause() {
		Debugger.i("GPF", "onPause: " + listener);
		super.onPause();
	}

	@Override
	public void onStop() {
		Debugger.i("GPF", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Debugger.i("GPF", "onDestroyView: " + listener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Debugger.i("GPF", "onDestroy");

        releaseResources();
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		Debugger.i("GPF", "onDetach: " + listener);
		super.onDetach();

        // Cleared first, so any callback arriving after detach sees no listener.
        listener = null;
		try {
		    // Sets the platform Fragment's private mChildFragmentManager field to null by
		    // reflection; if the field does not exist or cannot be set, detaching ends in a
		    // RuntimeException.
		    Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		    childFragmentManager.setAccessible(true);
		    childFragmentManager.set(this, null);
		} 
        catch (NoSuchFieldException e) {
		    throw new RuntimeException(e);
		} 
        catch (IllegalAccessException e) {
		    throw new RuntimeException(e);
		}
	}
		
	@Override
	public void onHiddenChanged(boolean hidden) {

		Debugger.i("GPF", "onHiddenChanged: " + hidden + ", " + isHidden() + ", " + listener);
		this.printFragment(this);
		
		super.onHiddenChanged(hidden);
		
		// Members are reloaded only when isHidden() is false after the change and a listener is still
		// attached.
		if (!isHidden()) {
			// show case
			if (listener != null) {
				updateMembers();
			}
		}
	}
	
	private void printFragment(Fragment fragment) {
		if (fragment != null) {
			Debugger.i("GPF", "printFragment: " + fragment + ", " + fragment.getId() + ", " + fragment.getTag() + ", " + fragment.isAdded() + ", " + fragment.isDetached() + ", " + fragment.isHidden() + ", " + fragment.isInLayout() + ", " + fragment.getUserVisibleHint() + ", " + fragment.isRemoving() + ", " + fragment.isResumed() + ", " + fragment.isVisible());
		}
	}
	
	/*================ internal methods =================*/
	
	public void initViews() {

		View base = getView();
		Debugger.i("GPF", "init: " + base);
		
		// These ids must exist in group_screen_frag; a missing view causes a NullPointerException
		// when it is used below.
		nameView = (TextView) base.findViewById(Id.GroupName);
		descView = (TextView) base.findViewById(Id.GroupDesc);
		listView = (ExpandableListView) base.findViewById(Id.GroupListView);
		imageView = (ImageView) base.findViewById(Id.GroupImage);
		refreshLayout = (SwipeRefreshLayout) base.findViewById(Id.swipeContainer);
		
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		refreshLayout.setOnRefreshListener(this);
		
		Configuration c = listener.getConfiguration4();
		// Pull-to-refresh is allowed only when configuration flag 17 is set; a null configuration
		// disables it.
		refreshLayout.setEnabled(c != null && c.featureKeys[17]);

		// A long press on a list row builds its menu in onCreateContextMenu.
		this.registerForContextMenu(listView);
			
		groupMembers = (GroupMemberList) listener.getList(2);
		if (groupMembers != null) {
			Debugger.s("GPF", "Got group " + groupMembers.name + "(" + groupMembers.id + ")");
			// A missing group list leaves groupEntry null, which terminates the screen below.
			GroupList gl = (GroupList) listener.getList(1);
			// The group entry is found by the member list's id, so both lists must describe the
			// same group.
			groupEntry = gl != null ? gl.getEntryByGid(groupMembers.id) : null;
		}
		else {
			Debugger.w("GPF", "Fail group null");
		}

		// terminate presence screen
		if (groupEntry == null) {
			Debugger.e("GPF", "Group info was null");
			// The fragment unregisters itself and returns before labels, click handlers and the
			// adapter are set, leaving the views empty.
			listener.onUnregisterFragment(this);
			return;
		}

		updateGroupLabels();
		
		nameView.setText(groupTitle);
		nameView.setOnLongClickListener(this);
		descView.setText(groupDescription);
		descView.setOnLongClickListener(this);
		setupList();

		// set group status icon
		if (groupEntry.presence == 2) {
			imageView.setImageResource(groupStatusIcons[1]);
		}
		else {
			imageView.setImageResource(groupStatusIcons[0]);
		}
	}

	/*================ Event Handler Overrides ================*/	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Debugger.i("GPF", "onCreateContextMenu");
		
		GroupList gl = (GroupList) listener.getList(1);
		Configuration c = listener.getConfiguration4();
		// The remove item needs permission 4, both the group list and the configuration, and then
		// either the entry's visibilityOption or ownership by the current user, with the name
		// compared ignoring case.
		if (listener.hasPermission(4) && gl != null && c != null) {
			GroupList.Entry e = gl.getEntryByGid(groupEntry.id);
			String ownName = c.username;
			if (e != null && (e.visibilityOption || e.getOwner().equalsIgnoreCase(ownName))) {
				// Item id 14 is the case handled in onContextItemSelected.
				menu.add(Menu.NONE, 14, Menu.NONE, ResourceStrings.remove_from_group).setIcon(android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(this);
			}
		}
	}

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A click is routed straight into onContextItemSelected, and its result decides whether
        // the click is consumed.
        return onContextItemSelected(item);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// info is used without a null check, so an item with no ExpandableListContextMenuInfo throws
		// below.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		// Converts the packed group and child position into the flat index that the adapter's
		// getItem and the checked positions use.
		int position = listView.getFlatListPosition(info.packedPosition);
		Debugger.i("GPF", "onContextItemSelected: item=" + item);
		Debugger.i("GPF", "onContextItemSelected: info.id=" + info.id + ", pos=" + position);

		switch (item.getItemId()) {
		case 14:
			
			GroupMemberList.Entry[] s = null;
			// A row whose item is not exactly a GroupMemberList.Entry, such as a group header,
			// gives null here, so the error branch below is taken.
			GroupMemberList.Entry e = (GroupMemberList.Entry) getItemOfClass(this.listView.getAdapter(), position, GroupMemberList.Entry.class);
			if (e != null) {
				s = getCheckedEntries(e);
			}
			
			if (s != null) {
				boolean contactSelf = false;
				// Detects whether the current user, matched by user id and username, is among the
				// members being removed.
				for (Object o : s) {
					if (o != null) {
						GroupMemberList.Entry entry = (GroupMemberList.Entry) o;
						if (UserHelper.isSameGroupMember(entry, listener.getConfiguration4().userId, listener.getConfiguration4().username)) {
							contactSelf = true;
						}
					}
				}
				
				// Progress is shown before the removal request, and the request is sent before the
				// possible unregister.
				pendingMessage = getString(ResourceStrings.removing_contacts);
				listener.showProgress(0);
				listener.removeMembers(groupEntry, s);
				
				if (contactSelf) {
					// exit if you removed yourself
					listener.onUnregisterFragment(this);
				}
			}
			else {
				listener.showError(ResourceStrings.actionFailed);
			}
			
			// The removal item is always consumed, whether it succeeded or showed an error.
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/*================ Helper methods ==================*/
	
	private void updateGroupLabels() {
		ownerName = "";
		groupName = groupMembers.name;
		memberCount = groupMembers.entries.length;
		// Defaults to the full length, so the title keeps the whole name when no marker is found.
		int index = groupName.length();
		groupDescription = "Enterprise Group (" + memberCount + ")"; // generic
		
		if (groupEntry.networkType == 0) {
			// Example with 3 members and network type 0: "team%owner" gives title "team" and
			// description "owner's Group (3)"; "ops@host" gives title "ops" and "Personal Group
			// (3)"; a name with neither marker keeps the whole name and "Enterprise Group (3)". A
			// non-zero network type gives "Remote Group". The first '%' is checked before any '@'.
			if (groupName.contains("%")) {
				index = groupName.indexOf('%');
				ownerName = groupName.substring(index + 1);
				groupDescription = ownerName + "'s Group (" + memberCount + ")";
			}
			else if (groupName.contains("@")) {
				index = groupName.indexOf('@');
				ownerName = groupName.substring(index + 1);
				groupDescription = "Personal Group (" + memberCount + ")";
			}
		}
		else {
			groupDescription = "Remote Group";
		}
		groupTitle = groupName.substring(0, index);
	}

	/**
	 * Returns the checked entries, plus the long-pressed entry when it is not already checked. For
	 * example, with rows 1 and 3 checked and row 5 pressed, the result has 3 slots holding entries
	 * 1, 3 and 5; if row 3 is pressed, it has 2 slots. A checked row that is not an entry leaves a
	 * trailing null slot.
	 */
	private GroupMemberList.Entry[] getCheckedEntries(GroupMemberList.Entry e) {
		
		GroupMemberList.Entry[] s = null;
		if (listView != null && e != null) {
			
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			List items = new LinkedList();
			int index = 0;
			
			ListAdapter a = listView.getAdapter();
			// Scans every flat position the adapter reports, group rows included.
			for (int i = 0; i < a.getCount(); i++) {
				if (checked.get(i)) {
					items.add(i);
				}
			}
			
			boolean alreadyChosen = false;
			for (Object o : items) {
				
				Integer i = (Integer) o;
				GroupMemberList.Entry entry = (GroupMemberList.Entry) getItemOfClass(a, i, GroupMemberList.Entry.class);
				if (entry != null) {
					// The pressed entry counts as chosen when it matches any checked entry.
					boolean same = UserHelper.areSameGroupMember(e, entry);
					if (same) alreadyChosen = true;
				}
			}
			
			if (alreadyChosen) {
				s = new GroupMemberList.Entry[items.size()];
			}
			else {
				s = new GroupMemberList.Entry[items.size() + 1];
			}
			
			// collect the contacts which will be removed
			for (Object o : items) {
				
				Integer i = (Integer) o;
				GroupMemberList.Entry entry = (GroupMemberList.Entry) getItemOfClass(a, i, GroupMemberList.Entry.class);
				if (entry != null) {
					Debugger.i("GPF", "adding contact: " + entry.username + ", " + entry.userId);
					s[index] = entry;
					index++;
				}
			}
			
			if (!alreadyChosen) {
				s[index] = e;
			}
		}
		
		return s;
	}
	
	/*================ Custom List Presentation Helpers ==================*/
	
	public void updateMembers() {
		// With no listener, groupMembers becomes null and nothing on screen changes.
		groupMembers = listener != null ? (GroupMemberList) listener.getList(2) : null;
		Debugger.i("GPF", "listUpdate: " + groupMembers);

		if (groupMembers != null) {
			// Relabels using the groupEntry found in initViews; that entry is not looked up again
			// here.
			updateGroupLabels();
			nameView.setText(groupTitle);
			descView.setText(groupDescription);
			setupList();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Debugger.i("GPF", "onLongClick: " + v);

		// Consumes the long press on the name and description and only logs it.
		return true;
	}
    
	// Helper method to get the group member entry with some extra safety nets
	public Object getItemOfClass(ListAdapter a, int index, Class<?> requiredClass) {
		
		Object toReturn = null;
		// A null adapter, a negative index or a null class yields null.
		if (a != null && index >= 0 && requiredClass != null) {
			Object entry = a.getItem(index);
			// The class must match exactly, so subclasses are rejected; a null item is passed
			// through as null.
			if (entry == null || entry.getClass().equals(requiredClass)) {
				toReturn = entry;
			}
			else {
				Debugger.w("GPF", "Fail getItem: class: " + a + ", " + index + ", " + requiredClass);
			}
		}
		else {
			Debugger.w("GPF", "Fail getItem: invalid: " + a + ", " + index + ", " + requiredClass);
		}

		return toReturn;
	}

	/**
	 * Initializes the custom list which contains the GroupMember entries
	 */
	private void setupList() {
		// Each call builds a new adapter and replaces the old one; multiple choice mode provides
		// the checked positions that getCheckedEntries reads.
		memberAdapter = new GroupMemberAdapter(getActivity(), groupMembers, listener.getConfiguration4());
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(memberAdapter);

		int groupCount = memberAdapter.getGroupCount();
		// Expands every group so all members are visible at once.
		for (int i = 0; i < groupCount; ++i) {
			listView.expandGroup(i); // GroupMember list view is initially presented expanded
		}
	}
	
	/*================ Custom Methods ==================*/
	
	/**
	 * Stops the refresh indicator and asks the listener to refresh the group entry
	 */
	void refreshGroup() {
		if (listener != null) {
			// The spinner is stopped before the request is sent, so it does not wait for the
			// refresh to finish.
			refreshLayout.setRefreshing(false);
            listener.refreshGroupEntry(groupEntry);
		}
	}

	@Override
	public void onRefresh() {
		refreshGroup();
	}
	
	@Override
	public String toString() {
		return "GroupPresenceFragment []";
	}

	private void releaseResources() {
		// nothing to release
	}
}
