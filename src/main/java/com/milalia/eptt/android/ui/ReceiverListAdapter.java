/*
 * Shows a fixed array of message receivers as a list of single-line username rows. The array is
 * set once in the constructor and data-set observers are ignored, so a list using this adapter is
 * never told of changes. A null array is treated as an empty list by the count and emptiness
 * checks and by getView.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.MessageReceiver;

public class ReceiverListAdapter implements ListAdapter {

    /**
     * May be null; getCount then returns 0 and getView skips setting text.
     */
    private MessageReceiver[] receivers;
    private Context context;

    public ReceiverListAdapter(Context context, MessageReceiver[] list) {
        this.context = context;
        receivers = list;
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
    public int getCount() {
        return receivers == null ? 0 : receivers.length;
    }

    @Override
    public Object getItem(int position) {
        return receivers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return (receivers == null || receivers.length == 0);
    }

    /**
     * Observers are dropped, so notifications of data changes never reach the list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout view;

        // A row is a horizontal layout wrapping one text view; reused rows are found by taking
        // child 0.
        if (convertView == null) {

            view = new LinearLayout(context);
            view.setGravity(Gravity.CENTER_VERTICAL);

            TextView text = new TextView(context);
            text.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            text.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            text.setGravity(UserHelper.isViewRtl((View) text) ? Gravity.RIGHT : Gravity.LEFT);

            // Compact mode uses 20 sp text with small padding; the normal layout uses 25 sp with
            // larger padding.
            if (AppConfig.compactUi) {
                text.setTextSize(20);
                text.setPadding(2, 4, 2, 4);
            } else {
                text.setTextSize(25);
                text.setPadding(10, 15, 10, 15);
            }

            view.addView(text);

        } else {
            view = (LinearLayout) convertView;
        }

        // Only the username is written on each bind; other row settings are fixed when the row is
        // first built.
        if (receivers != null) {
            ((TextView) view.getChildAt(0)).setText(receivers[position].username);
        }

        return view;
    }
}
