/*
 * Supplies call-history rows to a list. Each row is built in code as an icon beside a two-line
 * text column: the name above, the time below. Rows are filled by position from the items array.
 * setItems and refresh notify every registered DataSetObserver so the list redraws.
 * setSelectedItem marks one entry, and for that entry a group call's full participant names appear
 * above the timestamp. Entries are matched by timestamp, both for the selection and in indexOf.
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

import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.layout.UiStrings;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.jcommon.Debugger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Adapter used for call history.
 */
public class RecentsAdapter implements ListAdapter {

    private static String logTag = "RA";

    private Context context;
    /**
     * Passed unchanged to DisplayNames.getCallDisplayName for every row name.
     */
    private int displayMode;
    /**
     * Listeners registered by the list. notifyObservers calls onChanged on each of them.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

    /**
     * May be null; every reader in this class treats null as an empty list.
     */
    private TimedCallHistEntry[] items;

    @Override
    public Object getItem(int position) {
        // Same lookup as getItemAt, so it returns null past the end.
        return getItemAt(position);
    }

    /**
     * setItems also notifies observers, but none are registered yet at construction.
     */
    public RecentsAdapter(Context context, TimedCallHistEntry[] items, int displayMode) {
        super();
        this.context = context;
        this.displayMode = displayMode;
        setItems(items);
    }

    public void refresh() {
        notifyObservers();
    }

    @Override
    public int getCount() {
        return items != null ?
                items.length : 0;
    }


    /**
     * Returns null for a position at or beyond the array length, or when there are no items.
     */
    public TimedCallHistEntry getItemAt(int position) {
        TimedCallHistEntry on = null;
        if (items != null && items.length > position) {
            on = items[position];
        }
        return on;
    }

    /**
     * Compared by timestamp in getView, not by identity, so an equal-timestamp copy still counts
     * as selected.
     */
    private TimedCallHistEntry selectedItem;

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout root;

        // A row is built only when no recycled view is given. Later code reaches children by
        // index: 0 is the icon, and 1 is the text column holding the name and then the timestamp.
        // A recycled view must therefore have this same shape.
        if (view == null) {
            root = new LinearLayout(context);
            root.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(LinearLayout.VERTICAL);

            ViewGroup.LayoutParams lp;
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayout.setLayoutParams(lp);

            ImageView iv = new ImageView(context);
            TextView fromTV = new TextView(context);
            TextView tsTV = new TextView(context);

            // Fixed ids on the icon and both text views, with content descriptions set below, so
            // each part of a row can be located by id.
            iv.setId(AppResources.Id.appium_recents_image);
            fromTV.setId(AppResources.Id.appium_recents_from);
            tsTV.setId(AppResources.Id.appium_recents_timestamp);
            iv.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            iv.setLayoutParams(lp);

            fromTV.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            fromTV.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            // Text is aligned right in RTL layouts and left otherwise; the timestamp gets the same
            // treatment after it is added.
            fromTV.setGravity(UserHelper.isViewRtl(fromTV) ? Gravity.RIGHT : Gravity.LEFT);
            fromTV.setContentDescription(context.getString(AppResources.ResourceStrings.appium_name));

            tsTV.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            tsTV.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            tsTV.setContentDescription(context.getString(AppResources.ResourceStrings.appium_timestamp));
            // Devices with hasDeviceFeatureW use text size 20 and padding 2; others use 25 and 5.
            // The name has no bottom padding, so the two lines sit close together.
            if (PermissionAwareActivity.hasDeviceFeatureW) {
                fromTV.setTextSize(20);
                fromTV.setPadding(2, 2, 2, 0);

                tsTV.setTextSize(20);
                tsTV.setPadding(2, 2, 2, 2);
            } else {
                fromTV.setTextSize(25);
                fromTV.setPadding(5, 5, 5, 0);
                tsTV.setTextSize(25);
                tsTV.setPadding(5, 5, 5, 5);
            }
            // Applied after the size and color calls, so any values this style defines replace the
            // timestamp's earlier settings.
            tsTV.setTextAppearance(context, android.R.style.TextAppearance_Small);

            textLayout.addView(fromTV);
            textLayout.addView(tsTV);

            tsTV.setGravity(UserHelper.isViewRtl(tsTV) ? Gravity.RIGHT : Gravity.LEFT);
            root.addView(iv);
            root.addView(textLayout);
        } else {
            root = (LinearLayout) view;
        }
        root.setContentDescription(context.getString(AppResources.ResourceStrings.appium_list_item));

        TimedCallHistEntry histEntry = null;
        if (items != null && items.length > position) {
            histEntry = items[position];
        }

        if (histEntry != null) {
            // show icon
            int resId = AppResources.DrawableRes.history_terminated_green;
            if (histEntry.mobileOriginated) {
                // originated
                if (histEntry.missed) {
                    resId = AppResources.DrawableRes.history_originated_blue;
                } else {
                    resId = AppResources.DrawableRes.history_originated_green;
                }
            } else {
                // terminated
                if (histEntry.missed) {
                    resId = AppResources.DrawableRes.history_terminated_blue;
                }
            }
            ImageView iv = (ImageView) root.getChildAt(0);
            iv.setImageDrawable(UserHelper.getMirroredDrawable(context, resId));
            // The icon's content description is the call-history text for the entry.
            root.getChildAt(0).setContentDescription(UiStrings.getCallHistoryText(context, histEntry));

            // Full participant list shown above the timestamp of the selected group call.
            String timestampPrefix = "";
            String to;
            // Incoming entries show the group name, falling back to the unknown string. All others
            // use DisplayNames with the flag false.
            if (histEntry instanceof IncomingCallHistEntry) {
                to = UserHelper.getGroupDisplayName(
                    (IncomingCallHistEntry) histEntry,
                    context.getString(AppResources.ResourceStrings.unknown));
            } else {
                to = DisplayNames.getCallDisplayName(histEntry, displayMode, false, context);
                // For the selected outgoing call with more than two participants, a second name
                // built with the flag true goes on its own line ahead of the time.
                if (selectedItem != null && (histEntry.timestamp == selectedItem.timestamp)
                        && histEntry.mobileOriginated && histEntry.participants != null
                        && histEntry.participants.size() > 2) {
                    timestampPrefix = DisplayNames.getCallDisplayName(histEntry, displayMode, true, context) + "\n";
                }
            }
            ((TextView) ((LinearLayout) root.getChildAt(1)).getChildAt(0)).setText(to);

            // The timestamp is in seconds. Multiplying by 1000L keeps the arithmetic in long while
            // converting to the milliseconds that Date expects.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            ((TextView) ((LinearLayout) root.getChildAt(1)).getChildAt(1)).setText(timestampPrefix + dateFormat.format(new Date(histEntry.timestamp * 1000L)));
        }
        return root;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are just positions, so they shift whenever setItems changes the array.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return items == null ||
                items.length == 0;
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

    public void setItems(TimedCallHistEntry[] items) {
        this.items = items;
        notifyObservers();
    }

    /**
     * Finds the position of the entry with the same timestamp.
     *
     * @return index, or -1 if not found
     */
    public synchronized int indexOf(TimedCallHistEntry entry) {
        // index grows in step with i, so it always equals the loop position. The first entry with
        // an equal timestamp wins, so with duplicate timestamps the earlier index is returned.
        int index = 0;
        if (items != null && entry != null) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i].timestamp == entry.timestamp) {
                    return index;
                } else {
                    index += 1;
                }
            }
        }
        return -1;
    }

    public void setSelectedItem(TimedCallHistEntry item) {
        this.selectedItem = item;
    }

    /**
     * Called from setItems and refresh; each observer's onChanged makes the list re-query getCount
     * and getView.
     */
    private void notifyObservers() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Currently a single row being used.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Currently a single row being used.
        return 1;
    }
}
