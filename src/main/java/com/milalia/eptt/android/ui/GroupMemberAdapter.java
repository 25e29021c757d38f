/*
 * Feeds an expandable list of group members split into up to three sections: members that both
 * receive and initiate, receive-only members and initiate-only members. setMemberList rebuilds the
 * three bins from the member list, sorts each bin and calls the observers this adapter keeps
 * itself. The list then reads the data through getGroupCount, getGroup and the child accessors,
 * and all of them go through toFixedGroup so that empty sections are skipped. The section labels
 * are static and key the bins in groupChildren, so initLabels must run before any filtering or
 * sorting; the ListItem ordering reads these labels too.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.ui.layout.UiStrings;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.GroupMemberList.Entry;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GroupMemberAdapter extends BaseExpandableListAdapter {
	private static String logTag = "GPLA";
	
	/**
	 * Loaded from resources by initLabels in every constructor, so all instances share the last
	 * loaded values; they also key groupChildren, so the three section labels must be different
	 * strings.
	 */
	private static String membersLabel;
	private static String fullMembersLabel;
	private static String rxOnlyLabel;
	private static String initiateOnlyLabel;
	
	/**
	 * Set in applyFilter when at least one member lands in the matching section and reset by
	 * clearGroups; toFixedGroup and getGroupCount derive the shown sections from these three
	 * flags.
	 */
	boolean hasFullGroup;
	boolean hasRxOnlyGroup;
	boolean hasInitiateOnlyGroup;
	/**
	 * True when there are neither receive-only nor initiate-only members, which includes a list
	 * with no members at all; getGroupView then shows the generic members label instead of the
	 * full-members title.
	 */
	boolean onlyFullGroup;
	
	/**
	 * Fixed order: index 0 is full members, 1 receive-only, 2 initiate-only. toFixedGroup maps a
	 * shown position to this index.
	 */
	private ArrayList<String> groupTitles;
	//Key is group name (style as for displays), value is filtered contents
	private HashMap<String, List<ListItem>> groupChildren;
	
	private GroupMemberList memberList = null;
	/**
	 * Observers are held here instead of in the base class, and sortAndNotify is what calls them.
	 */
	private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

	private Context context;
	private Configuration configuration;
	
	
	/**
	 * One displayed row: the member entry, its display label and the presence copied at filter
	 * time, plus a selection flag that lives only as long as the item, so every rebuild in
	 * applyFilter clears selections.
	 */
	private static final class ListItem implements Comparable {
		public int type;
		public Entry entry;
		public String label;
		public int presence;
		public boolean selected;
		@Override
		public int compareTo(Object obj) {
			return compareItems((ListItem)obj);
		}
		/**
		 * Only the sign matters to Collections.sort. Rows built by applyFilter all have type 0, so
		 * inside a bin the order comes from the entry checks: entries that can initiate before
		 * those that cannot, receivers before non-receivers, then presence, then label ignoring
		 * case. A bin holds entries with equal canInitiate and isReceiver, so there the presence
		 * rule and the label decide.
		 */
		public int compareItems(ListItem rhs) {
			//Type 1 marks a header item
			if (type != 1 && rhs.type == 1) {
				if (fullMembersLabel.equals(rhs.label))
					return 1;
				else if (rxOnlyLabel.equals(rhs.label))
					return 5;
				else if (initiateOnlyLabel.equals(rhs.label))
					return 3;
			}
			
			if (type == 1 && rhs.type != 1) {
				if (fullMembersLabel.equals(rhs.label))
					return -1;
				else if (rxOnlyLabel.equals(rhs.label))
					return -5;
				else if (initiateOnlyLabel.equals(rhs.label))
					return -3;
			}
			
			// Items with an entry sort after items without one.
			if (entry != null && rhs.entry == null)
				return 14;
			else if (entry == null && rhs.entry != null)
				return -14;
			else if (entry != null && rhs.entry != null){
				if (!entry.canInitiate && rhs.entry.canInitiate)
					return 6;
				else if (entry.canInitiate && !rhs.entry.canInitiate)
					return -6;
				else if (!entry.isReceiver && rhs.entry.isReceiver)
					return 4;
				else if (entry.isReceiver && !rhs.entry.isReceiver)
					return -4;
				//Presence 8 and 0 sort below the other presence values
				else if ((presence == 8 || presence == 0)
						&& (rhs.presence != 8 && rhs.presence != 0))
					return 2;
				else if ((rhs.presence == 8 || rhs.presence == 0)
						&& (presence != 8 && presence != 0))
					return -2;
			}

			
			// Example: two entries with presence 3 labelled "bob" and "Alice" order as "Alice",
			// "bob"; an entry with presence 0 or 8 goes after both, whatever its label.
			return label.compareToIgnoreCase(rhs.label);
		}
	}
	
	/**
	 * initLabels must come before setMemberList, because applyFilter and clearGroups look up the
	 * bins by the labels it loads.
	 */
	public GroupMemberAdapter(Context context, GroupMemberList memberList, Configuration configuration) {
		super();
		this.context = context;
		this.configuration = configuration;
		initLabels();
		setMemberList(memberList);	
	}
	
	@Override
	public synchronized Object getChild(int groupPosition, int childPosition) {
		// Returns the member Entry, not the ListItem, or null when the position has no row.
		ListItem item = getEntryItem(groupPosition, childPosition);
		return (item != null) ? item.entry : null;

	}

	/**
	 * Child ids are plain positions, in line with hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		//No ids
		return childPosition;
	}

	/**
	 * Builds or reuses a row with the icon at child 0 and a vertical block at child 1 that holds
	 * the name (0) and the customer/department line (1); the binding below reads views by these
	 * indexes, so a reused convertView must come from this method.
	 */
	@Override
	public synchronized View getChildView(int groupPosition, int childPosition, boolean lastChild,
			View convertView, ViewGroup parent) {
		LinearLayout ll;
		if (convertView == null) {
			//From scratch
			ll = new LinearLayout(context);

			ll.setGravity(Gravity.CENTER_VERTICAL);
			
			LinearLayout vLl = new LinearLayout(context);
			vLl.setOrientation(LinearLayout.VERTICAL);
			vLl.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			ImageView iconImage = new ImageView(context);
			TextView nameText = new TextView(context);
			TextView addressText = new TextView(context);
			
			iconImage.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ms_list_selector));
			iconImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));
			nameText.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ms_list_selector));
			nameText.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ms_list_color));
			nameText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			nameText.setGravity(UserHelper.isViewRtl(nameText) ? Gravity.RIGHT : Gravity.LEFT);
			nameText.setContentDescription(context.getString(AppResources.ResourceStrings.appium_name));
			addressText.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
			addressText.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ss_list_color));
			addressText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addressText.setGravity(UserHelper.isViewRtl(addressText) ? Gravity.RIGHT : Gravity.LEFT);
			addressText.setContentDescription(context.getString(AppResources.ResourceStrings.appium_customer_department));
			if (PermissionAwareActivity.hasDeviceFeatureW) {
				nameText.setTextSize(18);
				nameText.setPadding(2,2,2,2);
				addressText.setTextSize(18);
				addressText.setPadding(2,2,2,2);
			} else {
				nameText.setTextSize(22);
				nameText.setPadding(4,4,4,4);
				addressText.setTextSize(22);
				addressText.setPadding(4,4,4,4);
			}
			addressText.setTextAppearance(context, android.R.style.TextAppearance_Small);

			vLl.addView(nameText);
			vLl.addView(addressText);
			
			ll.addView(iconImage);
			ll.addView(vLl);
		} else {
			ll = (LinearLayout) convertView;
		}
		
		ll.setContentDescription(context.getString(AppResources.ResourceStrings.appium_list_item));
	
		if (groupChildren != null) {			
			ListItem item = null;
			try {
				item = getEntryItem(groupPosition, childPosition);
			} catch(IndexOutOfBoundsException e) {
				Debugger.e(logTag, "Something wrong with ui list at "+groupPosition+":"+childPosition, e);
			}
			// A row without an item is returned unbound. Otherwise listen-only entries get a
			// microphone-off icon, green when isAvailable holds and grey otherwise; other entries
			// index ContactListAdapter.presenceIcons by their presence when they are receivers and
			// by 0 when not.
			if (item == null)
				return ll;

			//Set picon
			if (item.entry.listenOnly) {
				((ImageView)ll.getChildAt(0)).setImageResource((isAvailable(item.entry) ? AppResources.DrawableRes.microphone_off_green : AppResources.DrawableRes.microphone_off_grey));
			} else {
				((ImageView)ll.getChildAt(0)).setImageResource(ContactListAdapter.presenceIcons[item.entry.isReceiver ? item.presence : 0]);
			}
			// The accessibility text comes from presence and the two role flags, whether or not
			// the entry is listen-only.
			ll.getChildAt(0).setContentDescription(UiStrings.getUserStatusText(context, item.presence, item.entry.isReceiver, item.entry.canInitiate));

			//Set label
			String customer = "";
			if(item.entry.customer != null) {
				customer = item.entry.customer;
			}
			String department = getDepartmentName(item.entry);
			department = (department == null) ? "" : department;

			// Shows "customer : department", or only the customer when Helpers.stringEqualsNoSpace
			// finds the two equal, and hides the line when both are empty. Example: customer
			// "North" and department "Depot" give "North : Depot"; no customer and department
			// "Depot" give "Depot" without the separator.
			if(customer.length() > 0 || department.length() > 0) {
				String addressString = customer; 
				if(!Helpers.stringEqualsNoSpace(customer, department)) {
					if(customer.length() > 0) {
						addressString += " : ";
					}
					addressString += department;
				}
				((TextView)((LinearLayout)ll.getChildAt(1)).getChildAt(1)).setText(addressString);
				((LinearLayout)ll.getChildAt(1)).getChildAt(1).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout)ll.getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
			}
			((TextView)((LinearLayout)ll.getChildAt(1)).getChildAt(0)).setText(item.label);
		}
		
		return ll;
	}

	@Override
	public synchronized int getChildrenCount(int groupPosition) {
		// A position past the shown sections maps to 3, which fails the size check and yields 0.
		groupPosition = toFixedGroup(groupPosition);
		return ((groupTitles != null && groupTitles.size() > groupPosition) 
				&& (groupChildren != null && groupChildren.get(groupTitles.get(groupPosition)) != null)) 
				? groupChildren.get(groupTitles.get(groupPosition)).size() 
				: 0;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getCombinedChildId(long, long)
	 */
	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return super.getCombinedChildId(groupId, childId);
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getCombinedGroupId(long)
	 */
	@Override
	public long getCombinedGroupId(long groupId) {
		return super.getCombinedGroupId(groupId);
	}

	@Override
	public synchronized Object getGroup(int groupPosition) {
		Object headerItem = null;
		groupPosition = toFixedGroup(groupPosition);
		
		if (groupTitles != null && groupTitles.size() > groupPosition) {
			// The position is mapped to the fixed group index. The method returns null when that
			// group has no members.
			if (groupPosition == 0 && hasFullGroup)
				headerItem = groupTitles.get(groupPosition);
			else if (groupPosition == 1 && hasRxOnlyGroup)
				headerItem = groupTitles.get(groupPosition);
			else if (groupPosition == 2 && hasInitiateOnlyGroup)
				headerItem = groupTitles.get(groupPosition);
		}
		return headerItem;
	}

	@Override
	public synchronized int getGroupCount() {
		int count = 0;
		// After initLabels groupTitles holds three titles, so the count is the number of non-empty
		// sections, from 0 to 3.
		if (groupTitles != null && groupTitles.size() > 2) {
			if (hasFullGroup) count++;
			if (hasRxOnlyGroup) count++;
			if (hasInitiateOnlyGroup) count++;
		}
		return count;
	}

	@Override
	public long getGroupId(int groupPosition) {
		//No ids
		return groupPosition;
	}

	/**
	 * A header row is a LinearLayout wrapping another LinearLayout with one TextView, and the
	 * label binding reads child 0 of child 0. Unlike the other accessors this method is not
	 * synchronized.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinearLayout ll;
		if (convertView == null) {
			//From scratch
			ll = new LinearLayout(context);
			
			LinearLayout hLl = new LinearLayout(context);
			TextView textText = new TextView(context);
			
			ll.setGravity(Gravity.CENTER_VERTICAL);
			
			hLl.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			textText.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.divider_list_selector));
			textText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			textText.setGravity(UserHelper.isViewRtl(textText) ? Gravity.RIGHT : Gravity.LEFT);
			textText.setContentDescription(context.getString(AppResources.ResourceStrings.appium_unknown));
			if (PermissionAwareActivity.hasDeviceFeatureW) {
				textText.setTextSize(18);
				textText.setPadding(2,2,2,2);
			} else {
				textText.setTextSize(22);
				textText.setPadding(4,4,4,4);
			}
			textText.setTextAppearance(context, android.R.style.TextAppearance_Small);

			hLl.addView(textText);
			
			ll.addView(hLl);
		} else {
			ll = (LinearLayout) convertView;
		}
		
		ll.setContentDescription(context.getString(AppResources.ResourceStrings.appium_list_item_section));

		
		if (groupTitles != null) {
			//Set label
			String label = null;
			try {
				// When there are only full members, the header reads membersLabel instead of the
				// full-members title.
				label = ((onlyFullGroup) ? membersLabel : groupTitles.get(toFixedGroup(groupPosition)));
			} catch(IndexOutOfBoundsException e) {
				Debugger.e(logTag, "Something wrong with ui list at headers "+groupPosition, e);
			}
			
			((TextView)((LinearLayout)ll.getChildAt(0)).getChildAt(0)).setText(label);
			((LinearLayout)ll.getChildAt(0)).getChildAt(0).setContentDescription(label);
		}
		return ll;
	}

	/**
	 * Ids are positions and not stable
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#onGroupCollapsed(int)
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		//Not used
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#onGroupExpanded(int)
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
		//Not used
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#isEmpty()
	 */
	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}

	/**
	 * @see android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		Debugger.i(logTag, "RegisterDataSetObserver");
		observers.add(observer);
	}

	/**
	 * @see android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		Debugger.i(logTag, "UnregisterDataSetObserver");
		observers.remove(observer);
	}
	
	/**
	 * Rebuilds all rows from the new list, and a null list leaves every bin empty; then it sorts
	 * and notifies. Each of the two steps takes the adapter lock on its own.
	 */
	public void setMemberList(GroupMemberList memberList) {
		this.memberList = memberList;
		resetFilter();
		sortAndNotify();
	}

	private void resetFilter() {
		applyFilter((CharSequence)null);
	}

	/**
	 * Apply the filter to do filtering. DO NOT call outside this class.
	 */
	private synchronized void applyFilter(CharSequence filter) {
		// Starts from empty bins and cleared flags, then puts each non-null entry that passes the
		// filter into the bin for its receive/initiate combination; entries that can do neither
		// are logged and left out.
		clearGroups();
		
		if (memberList != null) {
    		for (int index = 0; index < memberList.entries.length; index++){
    			Entry entry = memberList.getEntry(index);
    			if (entry != null) {
	    			// A null filter keeps every entry. A non-null filter is matched as given
	    			// against lowercased names, so it must already be lowercase to match letters;
	    			// the phone number is tested only when ListViewHelper.isValidId accepts it.
	    			if (filter == null || //No filter
	    					entry.username.toLowerCase().contains(filter) || //Filter hit on username
    						(entry.firstName != null && entry.firstName.toLowerCase().contains(filter)) || //filter hit on first name
    						(entry.lastName != null && entry.lastName.toLowerCase().contains(filter)) || //filter hit on last name
    						(ListViewHelper.isValidId(entry.phoneNumber) && entry.phoneNumber.contains(filter)) //Filter hit on address+
	    			) {
	    				ListItem item = new ListItem();
	    				item.type = 0;  //not a header
	    				item.entry = entry;
	    				item.label = DisplayNames.getGroupMemberDisplayName(entry);
	    				item.presence = entry.presence;
	    				
	    				//Add to proper group
	    				if (entry.isReceiver && entry.canInitiate) {
	    					hasFullGroup = true;
	    					groupChildren.get(fullMembersLabel).add(item);
	    				} else if (entry.isReceiver && !entry.canInitiate) {
	    					hasRxOnlyGroup = true;
	    					groupChildren.get(rxOnlyLabel).add(item);
	    				} else if (!entry.isReceiver && entry.canInitiate) {
	    					hasInitiateOnlyGroup = true;
	    					groupChildren.get(initiateOnlyLabel).add(item);
	    				} else {
	    					Debugger.w(logTag, "Skipped adding "+item.label);
	    				}
	    			}
    			}
    		}
        	// Set only when a member list exists; with no list it stays false from clearGroups.
        	onlyFullGroup = !(hasRxOnlyGroup || hasInitiateOnlyGroup);
		}
	}
	
    private synchronized void sortAndNotify() {
    	//Now sort each group
    	if (groupChildren != null && groupChildren.entrySet() != null) {
			for (Map.Entry<String, List<ListItem>> entry : groupChildren.entrySet()) {
				// Sorting uses ListItem.compareItems through compareTo.
				Collections.sort(entry.getValue());
	
				//Notify
				for (DataSetObserver observer : observers) {
					// Called inside the loop over bins, so each observer gets onChanged once per
					// bin, which is three times per call.
					observer.onChanged();
				}
			}
		}
    }
    
    /**
     * Returns null when the member list has no department list or no department for entry.dId.
     */
    private String getDepartmentName(Entry entry) {
    	if(memberList != null && memberList.departmentList != null) {
			DepartmentList.Department department = memberList.departmentList.getDepartment(entry.dId);
			if(department != null) {
				return department.name;
			}
		}
		return null;
    }
	
	private boolean isAvailable(Entry entry) {
    	// Presence values 1, 2 and 4 count as available; a null entry does not.
    	return (entry != null && (entry.presence == 1
    			|| entry.presence == 2
    			|| entry.presence == 4));
    }
	
	private void initLabels() {
    	//First time init - get some messages
    	membersLabel = context.getString(AppResources.ResourceStrings.members);
    	fullMembersLabel = context.getString(AppResources.ResourceStrings.fullMembers);
    	rxOnlyLabel = context.getString(AppResources.ResourceStrings.rxOnlyMembers);
    	initiateOnlyLabel = context.getString(AppResources.ResourceStrings.initiateOnlyMembers);
    	
		groupTitles = new ArrayList<String>(3);
		groupTitles.add(fullMembersLabel);
		groupTitles.add(rxOnlyLabel);
		groupTitles.add(initiateOnlyLabel);
		
		//Setup group bins
		groupChildren = new HashMap<String, List<ListItem>>(3);
		groupChildren.put(fullMembersLabel, new ArrayList<ListItem>());
		groupChildren.put(rxOnlyLabel, new ArrayList<ListItem>());
		groupChildren.put(initiateOnlyLabel, new ArrayList<ListItem>());
	}
	
	private void clearGroups() {
		onlyFullGroup = false;
		hasFullGroup = false;
		hasRxOnlyGroup = false;
		hasInitiateOnlyGroup = false;
		groupChildren.get(fullMembersLabel).clear();
		groupChildren.get(rxOnlyLabel).clear();
		groupChildren.get(initiateOnlyLabel).clear();
	}
	
	private synchronized ListItem getEntryItem(int groupPosition, int childPosition) {
		ListItem retval = null;
		groupPosition = toFixedGroup(groupPosition);

		// Every step is checked, so an out-of-range group or child position yields null instead of
		// throwing.
		if ((groupTitles != null && groupTitles.size() > groupPosition) && (groupChildren != null) 
				&& (groupChildren.get(groupTitles.get(groupPosition)) != null) 
				&& (groupChildren.get(groupTitles.get(groupPosition)).size() > childPosition)) {
			retval = groupChildren.get(groupTitles.get(groupPosition)).get(childPosition);
		}
		return retval;

	}
	
	/**
	 * Maps a shown group position to its fixed index, skipping groups without members.
	 */
	private synchronized int toFixedGroup(int groupPosition) {
		// Counts the position down over the present sections only. Example: with no full members
		// but both other sections, position 0 gives 1, position 1 gives 2 and position 2 gives 3,
		// which callers treat as no section.
		boolean[] present = {hasFullGroup, hasRxOnlyGroup, hasInitiateOnlyGroup};
		for (int index = 0; index < present.length; index++) {
			if (present[index] && groupPosition-- == 0)
				return index;
		}
		return present.length;
	}
	
	/**
	 * False when the position has no row.
	 */
	public boolean isChildSelected(int groupPosition, int childPosition) {
		ListItem item = getEntryItem(groupPosition, childPosition);
		return (item != null) ? item.selected : false;
	}
	
	public void setChildSelected(int groupPosition, int childPosition, boolean selected) {
		ListItem item = getEntryItem(groupPosition, childPosition);
		if (item != null) {
			item.selected = selected;
		}
	}
}
