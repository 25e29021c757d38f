/*
 * Feeds a list view with one row per contact. filterItems copies each non-null ContactList entry
 * into a ListItem holding its label, presence and blocked state, and may append a default-callee
 * row. sortAndNotify then orders the rows and tells the registered observers. getView draws each
 * row as an icon, a default label and a name label. The items list is shared by these steps and
 * guarded by the adapter's monitor. setContactList rebuilds and resorts it, and the positions used
 * by getEntry and indexOfContactId refer to the sorted order.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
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
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

public class ContactListAdapter implements ListAdapter {

    /**
     * Label, presence and blocked flag are copied when the list is built, so a row does not
     * reflect later changes to its entry until setContactList runs again.
     */
    private static final class ListItem implements Comparable {
        public ContactList.Entry entry;
        public String label;
        boolean hasPresence;
        public int presence;
        boolean blocked;
        boolean defaultCallee = false;

        @Override
        public int compareTo(Object other) {
            return compareItem((ListItem) other);
        }

        /**
         * Orders rows in three tiers, each sorted by label ignoring case. A default callee comes
         * first. Next come rows whose presence is not 0 or 8, the two grey entries of
         * presenceIcons; rows without presence also fall in this tier. Rows with presence 0 or 8
         * come last. Example: Bob with presence 1 against Alice with presence 8 returns -1 from
         * Bob's side, so Bob precedes Alice despite the alphabet.
         */
        public int compareItem(final ListItem o) {
            // If defaultCallee is true it stay stick to top of list
            if (!defaultCallee) {
                if (o.defaultCallee)
                    return 1;
                if (hasPresence && ((presence == 8) || (presence == 0)) &&
                        !(o.hasPresence && ((o.presence == 8) || (o.presence == 0))))
                    return 1;
                else if (o.hasPresence && ((o.presence == 8) || (o.presence == 0)) &&
                        !(hasPresence && ((presence == 8) || (presence == 0))))
                    return -1;
                else {
                    return label.compareToIgnoreCase(o.label);
                }
            }
            // Reached only when this row is the default callee: two default callees compare equal,
            // otherwise this row sorts first.
            return o.defaultCallee ? 0 : -1;
        }
    }

    private static String logTag = "CLA";
    private ContactList contactList = null;

    /**
     * Replaced wholesale by each rebuild rather than edited in place; the constructor's call to
     * setContactList fills it before use.
     */
    private LinkedList<ListItem> items;
    /**
     * Views register here, and each observer gets onChanged after every sort.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
    private Context context;

    // Icons indexed by presence value.
    public static final int[] presenceIcons = new int[]{
            AppResources.DrawableRes.user_grey,
            AppResources.DrawableRes.user_green,
            AppResources.DrawableRes.user_red,
            AppResources.DrawableRes.user_dnd,
            AppResources.DrawableRes.user_green_qm,
            AppResources.DrawableRes.user_silent,
            AppResources.DrawableRes.user_green,
            AppResources.DrawableRes.user_red,
            AppResources.DrawableRes.user_grey_signed_out,
    };

    // Icon for contacts without presence information.
    public static final int blueIconRes = AppResources.DrawableRes.user_blue;

    /**
     * setContactList runs here so that items exists before any view asks for a count.
     */
    public ContactListAdapter(Context context, ContactList contactList) {
        this.context = context;
        setContactList(contactList);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public synchronized int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean hasStableIds() {
        // False because row ids are positions, and a rebuild or resort moves entries to new
        // positions.
        return false;
    }

    // Return the position in the list, not the id
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * Returns null for the default-callee row, whose entry is null. The position must lie in
     * 0..getCount()-1, or LinkedList.get throws.
     */
    public synchronized ContactList.Entry getEntry(int position) {
        return items == null ? null : items.get(position).entry;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup group) {
        LinearLayout item = null;
        // New rows get their children in a fixed order: icon at index 0, default label at 1, name
        // label at 2. The rest of getView reaches them through getChildAt with these indexes, so
        // the order must not change. A convertView is reused as is, which holds because
        // getViewTypeCount is 1 and every row has this shape.
        if (convertView == null) {
            item = new LinearLayout(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(context);
            TextView labelText = new TextView(context);
            TextView defaultLabelText = new TextView(context);
            icon.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ms_list_selector));
            icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
            labelText.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ms_list_selector));
            labelText.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ms_list_color));
            labelText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            labelText.setGravity(UserHelper.isViewRtl(labelText) ? Gravity.RIGHT : Gravity.LEFT);
            labelText.setContentDescription(context.getString(AppResources.ResourceStrings.appium_name));
            labelText.setSingleLine();
            // The default-label view is styled only under
            // PermissionAwareActivity.hasDeviceFeatureW, the same flag that gates the
            // default-callee row, and it starts hidden.
            if (PermissionAwareActivity.hasDeviceFeatureW) {
                labelText.setTextSize(20);
                labelText.setPadding(2, 2, 2, 2);
                defaultLabelText.setTextSize(20);
                defaultLabelText.setPadding(2, 2, 2, 2);
                defaultLabelText.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ms_list_selector));
                defaultLabelText.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ms_list_color));
                defaultLabelText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                defaultLabelText.setVisibility(View.GONE);
            } else {
                labelText.setTextSize(25);
                labelText.setPadding(5, 5, 5, 5);
            }
            item.addView(icon);
            item.addView(defaultLabelText);
            item.addView(labelText);
        } else {
            item = (LinearLayout) convertView;
        }
        item.setContentDescription(context.getString(AppResources.ResourceStrings.appium_list_item));
        if (items != null) {
            ListItem li = null;
            // The position can fall outside items if the list changed after the view asked for it.
            // The error is logged and the row is returned untouched, possibly still showing a
            // recycled row's content.
            try {
                li = items.get(position);
            } catch (IndexOutOfBoundsException aioobe) {
                Debugger.e(logTag, "Something wrong with ui list at " + position, aioobe);
                return item;
            }

            Debugger.i(logTag, "Position " + position + " " + li.label + " presence " + li.presence);

            // Default-callee rows show the default label in place of the icon, blocked rows show
            // the blocked icon, and all other rows show a presence icon. Each branch sets the
            // visibility of both the icon and the default label, because a recycled row may carry
            // the opposite state.
            if (li.defaultCallee && PermissionAwareActivity.hasDeviceFeatureW) {
                item.getChildAt(0).setVisibility(View.GONE);
                item.getChildAt(1).setVisibility(View.VISIBLE);
                ((TextView) item.getChildAt(1)).setText(AppResources.ResourceStrings.defaultLabel);
                item.getChildAt(1).setContentDescription(context.getString(AppResources.ResourceStrings.appium_default_callee));
            } else if (li.blocked) {
                item.getChildAt(0).setVisibility(View.VISIBLE);
                ((ImageView) item.getChildAt(0)).setImageResource(AppResources.DrawableRes.contact_blocked);
                item.getChildAt(0).setContentDescription(context.getString(AppResources.ResourceStrings.appium_blocked));
                item.getChildAt(1).setVisibility(View.GONE);
            } else {
                item.getChildAt(0).setVisibility(View.VISIBLE);
                // li.presence indexes presenceIcons directly, so when hasPresence is set the value
                // must lie in 0..8; without presence the blue icon is used.
                if (item.getChildAt(0) instanceof ImageView) {
                    ((ImageView) item.getChildAt(0)).setImageResource(li.hasPresence ? presenceIcons[li.presence] : blueIconRes);
                }
                item.getChildAt(0).setContentDescription(UiStrings.getPresenceName(li.hasPresence, li.presence));
                item.getChildAt(1).setVisibility(View.GONE);
            }
            ((TextView) item.getChildAt(2)).setText(li.label);
        }
        return item;
    }

    @Override
    public synchronized boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        Debugger.i(logTag, "RegisterDataSetObserver");
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        Debugger.i(logTag, "UnregisterDataSetObserver");
        observers.remove(observer);
    }

    public void setContactList(ContactList cl) {
        // rebuild must come before sortAndNotify, because rebuild replaces items with an unsorted
        // list.
        contactList = cl;

        rebuild();
        sortAndNotify();
    }

    /**
     * Scans in sorted order and returns the position of the first row whose entry id matches, or
     * -1 if none does. The default-callee row is skipped because its entry is null.
     */
    public synchronized int indexOfContactId(int id) {
        int pos = 0;
        for (ListItem i : items) {
            if ((i.entry != null) && (i.entry.id == id))
                return pos;
            ++pos;
        }
        return -1;
    }

    private void rebuild() {
        filterItems(null);
    }

    /**
     * With a null pattern every non-null entry is kept. Otherwise a row is kept when the pattern
     * occurs in the lower-cased username, first name or last name, or in the phone number as
     * stored. For example, the pattern "an" matches the first name "Anna" through "anna".
     */
    private synchronized void filterItems(CharSequence pattern) {
        // The adapter's Context must be an MainActivity, otherwise this cast throws
        // ClassCastException.
        MainActivity epttActivity = (MainActivity) context;
        items = new LinkedList<ListItem>();

        if (contactList != null) {
            for (int i = 0; i < contactList.entries.length; i++) {
                ContactList.Entry ce = contactList.getEntry(i);
                if (ce == null)
                    continue;

                if (pattern == null ||
                        ce.username.toLowerCase().contains(pattern) ||
                        (ce.firstName != null && ce.firstName.toLowerCase().contains(pattern)) ||
                        (ce.lastName != null && ce.lastName.toLowerCase().contains(pattern)) ||
                        (ListViewHelper.isNotEmpty(ce.phoneNumber) && ce.phoneNumber.contains(pattern))) {
                    ListItem le = new ListItem();
                    le.entry = ce;
                    le.label = DisplayNames.getDisplayNameWithCustomer(ce, contactList.hasDuplicateUsername(ce));
                    le.hasPresence = ce.hasPresence;
                    le.presence = ce.presence;
                    le.blocked = ce.isBlocked();
                    items.add(le);
                }
            }
            // Add the default callee as a separate item.
            if (epttActivity != null && epttActivity.getDefaultCallee() != null && PermissionAwareActivity.hasDeviceFeatureW) {
                // This row is added regardless of the pattern. Its entry stays null, so getEntry
                // returns null for it. A callee that is neither a contact nor a group entry leaves
                // the label null.
                List.Entry lentry = epttActivity.getDefaultCallee();
                ListItem li = new ListItem();
                li.entry = null;
                if (lentry instanceof ContactList.Entry) {
                    li.label = DisplayNames.getDisplayName((ContactList.Entry) lentry);
                } else if (lentry instanceof GroupList.Entry) {
                    li.label = DisplayNames.getGroupDisplayName((GroupList.Entry) lentry);
                }
                li.hasPresence = false;
                li.presence = 0;
                li.blocked = false;
                // With this flag set, compareItem pins the row to the top when the list is sorted.
                li.defaultCallee = true;
                items.add(li);
            }
        }
    }

    /**
     * The sort runs before observers are notified, so the first redraw already sees the final
     * order given by ListItem.compareItem.
     */
    private synchronized void sortAndNotify() {
        Collections.sort(items);

        for (DataSetObserver observer : observers)
            observer.onChanged();
    }
}
