/*
 * Adapts a fixed array of list-management entries to an Android list, one text row per entry.
 * getView builds a row holding a single TextView the first time and reuses the recycled row after
 * that. Each row shows a humanized group name, which includes the entry's customer only when it
 * differs from ownCustomer. Data-set observers are ignored, so the list shows only the array given
 * to the constructor.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.lists.ListHelper;

public class LmEntryAdapter implements ListAdapter {
    private Context context;
    private ListManagementResponse.LmEntry[] entries;
    private int flags;
    private String ownCustomer = null;

    public LmEntryAdapter(Context context, ListManagementResponse.LmEntry[] entries, int flags, String ownCustomer) {
        this.context = context;
        this.entries = entries;
        this.flags = flags;
        this.ownCustomer = ownCustomer;
    }

    @Override
    public int getCount() {
        // A null array counts as empty here and in isEmpty, but getItem indexes the array without
        // this check.
        return entries == null ? 0 : entries.length;
    }

    @Override
    public Object getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int item) {
        // IDs are just positions, which is why hasStableIds reports false.
        return item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int item) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return entries == null || entries.length == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        // A new row is a LinearLayout with exactly one TextView; the text is later set through
        // getChildAt(0), so any recycled view must have that same shape.
        if (convertView == null) {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            TextView view = new TextView(context);
            view.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            view.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(UserHelper.isViewRtl(view) ? Gravity.RIGHT : Gravity.LEFT);
            // Devices with the feature flag get smaller text and tighter padding: size 20 with
            // padding 2/4, against size 25 with padding 10/15.
            if (PermissionAwareActivity.hasDeviceFeatureW) {
                view.setTextSize(20);
                view.setPadding(2, 4, 2, 4);
            } else {
                view.setTextSize(25);
                view.setPadding(10, 15, 10, 15);
            }
            layout.addView(view);
        } else {
            layout = (LinearLayout) convertView;
        }
        // A null customer leaves it out of the name. For example, with ownCustomer "a", an entry
        // of customer "a" passes null and one of customer "b" passes "b"; with ownCustomer null,
        // no customer is ever passed. If the humanized name is null, the raw entry name is shown.
        if (entries != null) {
            // Show the customer only when it differs from the own customer
            String gname = ListHelper.getHumanizedGroupNameEx(entries[position].name,
                    ownCustomer == null || ownCustomer.equals(entries[position].customer) ?
                            null :
                                entries[position].customer
                    );
            ((TextView) layout.getChildAt(0)).setText(gname != null ? gname : entries[position].name);
        }
        return layout;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are not kept, so the list is never told of changes to the data.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

}
