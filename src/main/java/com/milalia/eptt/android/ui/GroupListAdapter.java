/*
 * Turns the entries of a GroupList into rows for an Android list view. setList stores the list,
 * and rebuildItems copies each entry that can be initiated and has a fully qualified name into an
 * Item. When the device-feature flag is set and the activity has a selected item, a self item goes
 * in first. setList then notifies every registered DataSetObserver. getView builds a row's views
 * once and fills them on each call from the Item at that position, as either a group row or a
 * default-label row. Reads and rebuilds of the item list are synchronized on the adapter instance.
 */
package com.milalia.eptt.android.ui;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.ui.layout.UiStrings;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.Debugger;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Adapter for the group list view.
 */
public class GroupListAdapter implements ListAdapter
{
    /**
     * Supplies the context for views, strings, the selected item, the service configuration and
     * department names; rebuildItems reads it, so it must be set before the first rebuild.
     */
    private MainActivity owner;

    /**
     * Replaced with a new list on every rebuild; positions in the list view are indexes into it.
     */
    private LinkedList<Item> items;
    /**
     * When null, the item list holds at most the self item.
     */
    private GroupList groupList = null;
    private Vector<DataSetObserver> observers = new Vector<>();

    /**
     * Index 1 is used when presence is 2 and index 0 otherwise; both apply only to unblocked
     * entries whose networkType is 0.
     */
    private static final int[] groupIcons = {
            AppResources.DrawableRes.groups_not_available, AppResources.DrawableRes.groups_available
    };

    /**
     * Same indexing as groupIcons, for unblocked entries whose networkType is not 0.
     */
    private static final int[] remoteGroupIcons = {
            AppResources.DrawableRes.remote_groups_not_available, AppResources.DrawableRes.remote_groups_available
    };

    public GroupListAdapter(MainActivity parent, GroupList list)
    {
        // Assigned before setList because rebuildItems reads owner; at this point no observers are
        // registered, so only the rebuild has any effect.
        owner = parent;
        setList(list);
    }

    @Override
    public synchronized int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    public synchronized GroupList.Entry getEntry(int i)
    {
        // Positions at or beyond the size give null, as does a self item built from a selected
        // contact, whose entry is null.
        return items != null && items.size() > i ? items.get(i).entry : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, which shifts after a rebuild; hasStableIds reports false to
        // match.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With a single view type, any convertView passed in was built by this method and has the
        // same child layout.
        return 0;
    }

    @Override
    synchronized public View getView(int position, View convertView, ViewGroup parent)
    {
        // Row layout: child 0 is the icon, child 1 the default-name text, and child 2 a vertical
        // column holding the title and the subtitle. The code below finds views only by these
        // indexes, so the addView order must not change.
        LinearLayout ll;
        if (convertView == null) {
            ll = new LinearLayout(owner);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout llx = new LinearLayout(owner);
            llx.setOrientation(LinearLayout.VERTICAL);
            llx.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView icon = new ImageView(owner);
            TextView tv = new TextView(owner);
            TextView tvD = new TextView(owner);
            TextView tvdefaultName = new TextView(owner);

            icon.setBackgroundDrawable(owner.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            tv.setBackgroundDrawable(owner.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            tv.setTextColor(owner.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(UserHelper.isViewRtl(tv) ? Gravity.RIGHT : Gravity.LEFT);
            tv.setContentDescription(owner.getString(AppResources.ResourceStrings.appium_name));
            tv.setSingleLine();

            tvD.setBackgroundDrawable(owner.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            tvD.setTextColor(owner.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            tvD.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tvD.setGravity(UserHelper.isViewRtl(tvD) ? Gravity.RIGHT : Gravity.LEFT);
            tvD.setContentDescription(owner.getString(AppResources.ResourceStrings.appium_type));

            // With the flag set, every text view uses size 20 and padding 2. Otherwise the title
            // and subtitle use size 25 and padding 5, and the default-name view keeps its
            // defaults, since it stays hidden on group rows.
            if (PermissionAwareActivity.hasDeviceFeatureW) {
                tvdefaultName.setBackgroundDrawable(owner.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
                tvdefaultName.setTextColor(owner.getResources().getColorStateList(AppResources.Colors.ss_list_color));
                tvdefaultName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                tvdefaultName.setTextSize(20);
                tvdefaultName.setPadding(2, 2, 2, 2);

                tv.setTextSize(20);
                // A zero bottom padding keeps the title close to the subtitle below it.
                tv.setPadding(2, 2, 2, 0);

                tvD.setTextSize(20);
                tvD.setPadding(2, 2, 2, 2);
            }
            else {
                tv.setTextSize(25);
                tv.setPadding(5, 5, 5, 0);
                tvD.setTextSize(25);
                tvD.setPadding(5, 5, 5, 5);
            }

            // Called after the size and colour calls, so attributes set by the small text
            // appearance replace those given to the subtitle above.
            tvD.setTextAppearance(owner, android.R.style.TextAppearance_Small);

            llx.addView(tv);
            llx.addView(tvD);

            ll.addView(icon);
            ll.addView(tvdefaultName);
            ll.addView(llx);
        }
        else {
            ll = (LinearLayout) convertView;
        }

        // Set on both new and recycled rows.
        ll.setContentDescription(owner.getString(AppResources.ResourceStrings.appium_list_item));

        // An out-of-range position leaves the row as it was, either empty or holding the content
        // of its previous use.
        Item item = position >= 0 && position < getCount() ? items.get(position) : null;
        if (item != null) {

            // The default-label layout is used only for the self item while the flag is set. Icon
            // choice: presence 2 selects the in-call variants, blocked selects the blocked icons,
            // and networkType 0 selects local over remote. For example, presence 2, unblocked,
            // networkType 1 gives remoteGroupIcons[1].
            if (!item.self || !PermissionAwareActivity.hasDeviceFeatureW) {
                //presence
                if (ll.getChildAt(0) instanceof ImageView) {
                    ((ImageView) ll.getChildAt(0))
                            .setImageResource(item.presence == 2 ?
                                    (item.blocked ? (item.networkType == 0
                                            ? AppResources.DrawableRes.group_blocked_in_call
                                            : AppResources.DrawableRes.remote_group_blocked_in_call)
                                                  : (item.networkType == 0
                                                     ? groupIcons[1]
                                                     : remoteGroupIcons[1])) :
                                    (item.blocked ? (item.networkType == 0
                                            ? AppResources.DrawableRes.group_blocked
                                            : AppResources.DrawableRes.remote_group_blocked)
                                                  : (item.networkType == 0
                                                     ? groupIcons[0]
                                                     : remoteGroupIcons[0])));
                }

                // The spoken description is built from the same three values that choose the icon.
                ll.getChildAt(0).setContentDescription(
                        UiStrings.getGroupStatusText(owner, item.presence, item.blocked, item.networkType));

                //groupType
                String grType = owner.getString(AppResources.ResourceStrings.group);
                // Remote entries always get the generic remote label, whatever their groupType.
                if (item.networkType == 0) {
                    if (item.groupType == 0)
                        grType = owner.getString(AppResources.ResourceStrings.personal_group);
                    else if (item.groupType == 1) {
                        // The owner suffix is added only when the owner is non-empty, giving the
                        // member label followed by " (" plus the owner label, ": x)" for owner x.
                        grType = owner.getString(AppResources.ResourceStrings.member_group)
                                + ((item.owner != null && item.owner.length() > 0) ?
                                " (" + owner.getString(AppResources.ResourceStrings.owner)
                                    + ": " + item.owner + ")" : "");
                    }
                    else if (item.groupType == 3)
                        grType = owner.getString(AppResources.ResourceStrings.broadcast_group);
                    else {
                        // Types 2, 4 and 5 get their own label, and any other value keeps the
                        // generic "group" label. Listen-only replaces these labels but never those
                        // for types 0, 1 or 3.
                        if (item.groupType == 2)
                            grType = owner.getString(AppResources.ResourceStrings.enterprise_group);
                        else if (item.groupType == 4)
                            grType = owner.getString(AppResources.ResourceStrings.dispatch_group);
                        else if (item.groupType == 5)
                            grType = owner.getString(AppResources.ResourceStrings.surveillance_group);

                        if (item.listenOnly)
                            grType = owner.getString(AppResources.ResourceStrings.listen_only_group);
                    }
                }
                else
                    grType = owner.getString(AppResources.ResourceStrings.remote_group);
                //end groupType

                //departments
                Configuration cnf = owner.getServiceConfiguration();
                String customer = (item.customer == null) ? "" : item.customer;
                // The customer is blanked when it equals the configured customer.
                customer = (cnf == null || cnf.customer == null || !cnf.customer.equals(customer)) ? customer : "";
                String department = (item.department == null) ? "" : item.department;
                // The department is blanked only when the customer is already blank and the
                // department equals the configured one. For example, with configuration A/D, an
                // item A/D blanks both, while an item B/D keeps both.
                department = ((customer.length() != 0 || cnf == null || cnf.department == null || !cnf.department.equals(department)))
                        ? department : "";
                // Joins customer, department and type with " : ". For B/D/T this gives "B : D :
                // T", for ""/D/T it gives "D : T", and for B/""/T it gives "B : T". When
                // Helpers.stringEqualsNoSpace reports customer and department equal, the
                // department is written once: X/X/T gives "X : T".
                String custAndDep = (customer.length() > 0 || department.length() > 0)
                        ? customer +
                            (Helpers.stringEqualsNoSpace(customer, department) ? "" :
                                ((customer.length() > 0 ? " : " : "") + department))
                            + ((department.length() > 0) ? " : " : "")
                            + grType : grType;

                // The title is the column's first child and the subtitle its second.
                TextView title = (TextView) ((LinearLayout) ll.getChildAt(2)).getChildAt(0);
                title.setText(item.displayName);
                TextView text = (TextView) ((LinearLayout) ll.getChildAt(2)).getChildAt(1);
                text.setText(custAndDep);
                ((LinearLayout) ll.getChildAt(2)).getChildAt(1).setVisibility(View.VISIBLE);
                // Visibilities are reset on every call because a recycled row may last have shown
                // the self layout.
                ll.getChildAt(0).setVisibility(View.VISIBLE);
                ll.getChildAt(1).setVisibility(View.GONE);

            }
            else {
                // The self layout hides the icon and subtitle, shows the default label, and puts
                // the selected item's name in the title.
                TextView whoAmI = (TextView)((LinearLayout)ll.getChildAt(2)).getChildAt(0);
                ((LinearLayout)ll.getChildAt(2)).getChildAt(1).setVisibility(View.GONE);
                ll.getChildAt(0).setVisibility(View.GONE);
                ll.getChildAt(1).setVisibility(View.VISIBLE);
                // Overrides the title padding set when the row was created, and the new padding
                // stays on the view if the row is later reused.
                whoAmI.setPadding(2,2,2,2);
                TextView defName = (TextView) ll.getChildAt(1);
                defName.setText(AppResources.ResourceStrings.defaultLabel);
                whoAmI.setText(item.displayName);
            }
        }
        return ll;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return items == null || items.size() == 0;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        Debugger.i("GLA", "RegisterDataSetObserver");
        // Vector allows duplicates, so an observer registered twice receives two onChanged calls.
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        Debugger.i("GLA", "UnregisterDataSetObserver");
        observers.remove(observer);
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * set list and rebuild items
     *
     * @param list
     *            list to set
     */
    public void setList(final GroupList list)
    {
        Debugger.i("GLA", "setList: " + list);
        groupList = list;
        // The rebuild finishes before any observer is told of the change. Notifying under the
        // adapter lock means no rebuild can run while observers are called.
        rebuildItems();
        synchronized (this) {
            for (DataSetObserver obs : observers)
                obs.onChanged();
        }
    }

    /**
     * search item position by group id
     *
     * @param id
     *            group id to search
     * @return position of the item with given id or -1
     */
    synchronized public int findPositionByGroupId(final int id)
    {
        // Linear scan that returns the first match. Items without an entry are skipped, but they
        // still count toward positions, so a self item at index 0 shifts every group by one.
        int pos = 0;
        for (Item item : items)
            if (item.entry != null &&
                    item.entry.id == id)
                return pos;
            else
                ++pos;
        return -1; // not found
    }

    /**
     * internal item built from a group list entry
     */
    private static final class Item implements Comparable
    {
        /**
         * Null for a self item made from a selected contact.
         */
        public GroupList.Entry entry;
        public String displayName;
        String fullyQualifiedName;
        public int presence;
        public int networkType;
        int groupType;
        boolean blocked;
        boolean listenOnly;
        public String owner;
        public String customer;
        public String department;
        /**
         * Marks the default item that rebuildItems puts at the front.
         */
        boolean self = false;

        /** compare for sorting */
        @Override
        public int compareTo(Object otherObject)
        {
            // Any argument that is not an Item causes a ClassCastException.
            return compareWith((Item) otherObject);
        }

        public int compareWith(Item otherItem)
        {
            // A self item is placed before any other item, and any item is placed after a self
            // item. All other items are ordered by their lowercased display names.
            String displayNameLc = displayName.toLowerCase();
            String otherDisplayNameLc = (otherItem != null && otherItem.displayName != null ? otherItem.displayName.toLowerCase() : null);
            return self ? Integer.MIN_VALUE :
                    (otherItem != null && otherItem.self ? Integer.MAX_VALUE :
                            displayNameLc.compareTo(otherDisplayNameLc));
        }
    }

    /**
     * Rebuild items from the group list, with a default self entry first when needed
     */
    synchronized private void rebuildItems()
    {

        // A fresh list is built on every call, so Items from earlier rebuilds are never reused.
        items = new LinkedList<>();

        boolean needCreateSelfItem =  owner != null && owner.getSelectedItem() != null
                && PermissionAwareActivity.hasDeviceFeatureW;

        if (needCreateSelfItem) {
            Item itemDefSelf = new Item();
            // A selected contact yields a self item with no entry, while a selected group keeps
            // its entry so findPositionByGroupId finds it at 0. Any other selected type leaves
            // displayName null.
            if (owner.getSelectedItem() instanceof ContactList.Entry) {
                itemDefSelf.entry = null;
                itemDefSelf.displayName = DisplayNames.getDisplayName(
                        (ContactList.Entry) owner.getSelectedItem());
            }
            else if (owner.getSelectedItem() instanceof GroupList.Entry) {
                itemDefSelf.entry = (GroupList.Entry) owner.getSelectedItem();
                itemDefSelf.displayName = DisplayNames.getGroupDisplayName(
                        (GroupList.Entry) owner.getSelectedItem());
            }
            // The self item gets fixed neutral values, since getView's default-label layout reads
            // only its displayName.
            itemDefSelf.networkType = 0;
            itemDefSelf.presence = 0;
            itemDefSelf.groupType = 0;
            itemDefSelf.department = "";
            itemDefSelf.customer = "";
            itemDefSelf.fullyQualifiedName = "";
            itemDefSelf.owner = "";
            itemDefSelf.blocked = false;
            itemDefSelf.self = true;
            items.add(itemDefSelf);
        }

        if (groupList != null) {
            // Bounded by the length of the entries array but read through getEntry, and null
            // entries are skipped.
            for (int i = 0; i < groupList.entries.length; i++) {
                GroupList.Entry entry = groupList.getEntry(i);

                if (entry != null) {
                    String fqn = entry.getFullyQualifiedName();
                    // Only entries that can be initiated and have a fully qualified name become
                    // rows.
                    if (entry.canInitiate && fqn != null) {

                        String owner = entry.getOwner();

                        Item item = new Item();
                        item.entry = entry;

                        item.networkType = entry.networkType;
                        item.groupType = entry.groupType;
                        // Persistent groups are shown as type 3 and therefore get the broadcast
                        // label.
                        if (UserHelper.isPersistentGroup(entry))
                            item.groupType = 3;

                        item.listenOnly = entry.listenOnly;
                        item.networkType = entry.networkType;
                        item.displayName = DisplayNames.getGroupDisplayName(entry);
                        item.owner = owner;
                        item.presence = entry.presence;
                        item.blocked = entry.isBlocked();
                        item.fullyQualifiedName = entry.getFullyQualifiedName();
                        item.customer = entry.customer;
                        // The department comes from the activity, not from the entry. this.owner
                        // is needed because the local variable owner hides the field.
                        item.department = this.owner.getGroupDepartmentName(entry);

                        items.add(item);
                    }
                }
            }
        }
    }
}
