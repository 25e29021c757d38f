package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.map.AppResources.Colors;
import com.milalia.eptt.android.map.AppResources.DrawableRes;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.ui.layout.UiStrings;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Rows are rebuilt and resorted from the entries on every setList. Observers are notified after
 * sorting.
 */
public class ParticipantListAdapter implements ListAdapter {
    private Context context;
    private LinkedList<ListItem> items;
    private Vector<DataSetObserver> observers;
    private ParticipantEntry[] entries = null;
    private int backgroundColor;
    private int emergencyTextColor;
    private int defaultTextColor;

    /**
     * Indexed by participant state, so states must be 0 to 12. Only state 2 gets the green icon.
     */
    private static final int[] stateIcons = { DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_green,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey,
            DrawableRes.user_grey };

    public ParticipantListAdapter(Context context,
                                  ParticipantEntry[] newEntries) {
        this.context = context;
        // Must be created before setList, because setList notifies observers through sortItems.
        this.observers = new Vector<>();
        setList(newEntries);
        this.backgroundColor = Color.BLACK;
        this.emergencyTextColor = Color.RED;
        this.defaultTextColor = Color.WHITE;
    }

    @Override
    public synchronized int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    @Override
    public synchronized Object getItem(final int index) {
        // An index at or past the end yields null instead of throwing.
        return (items == null || items.size() < 1 || items.size() <= index) ? null : items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions and change on every resort, matching hasStableIds returning false.
        return index;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public synchronized View getView(int index, View view, ViewGroup parent) {
        LinearLayout layout;
        ImageView stateView;
        TextView nameView;

        if (view == null) {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            stateView = new ImageView(context);
            nameView = new TextView(context);
            stateView.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.ms_list_selector));
            stateView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            nameView.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.ms_list_selector));
            nameView.setTextColor(context.getResources().getColorStateList(Colors.ms_list_color));

            nameView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            nameView.setGravity(UserHelper.isViewRtl(nameView) ? Gravity.RIGHT : Gravity.LEFT);

            if (PermissionAwareActivity.hasDeviceFeatureW) {
                nameView.setTextSize(20);
                nameView.setPadding(2, 2, 2, 2);
            } else {
                nameView.setTextSize(25);
                nameView.setPadding(5, 5, 5, 0);
            }
            layout.addView(stateView);
            layout.addView(nameView);
        } else {
            // A recycled view is assumed to be a layout built here, with the icon as child 0 and
            // the name as child 1.
            layout = (LinearLayout) view;
            stateView = (ImageView) layout.getChildAt(0);
            nameView = (TextView) layout.getChildAt(1);
        }

        layout.setContentDescription(context.getString(ResourceStrings.appium_list_item));
        // Backgrounds are reapplied on every bind, so setBackgroundColor reaches recycled rows.
        layout.setBackgroundColor(backgroundColor);
        stateView.setBackgroundColor(backgroundColor);
        nameView.setBackgroundColor(backgroundColor);

        if (items != null) {
            ListItem item = null;
            try {
                item = items.get(index);
                // Overrides the color state list set at creation whenever the index is valid.
                if (item != null && item.emergency) {
                    nameView.setTextColor(emergencyTextColor);
                } else {
                    nameView.setTextColor(defaultTextColor);
                }
            } catch (IndexOutOfBoundsException e) {
                // On a bad index, item stays null, so the row shows the unknown text and the grey
                // microphone icon.
                Debugger.e("ICLA", "Something wrong with ui list at " + index, e);
            }
            stateView.setImageResource(getStateIcon(item));
            stateView.setContentDescription(getContentDescription(item));
            nameView.setText(item != null ? item.displayName : context.getString(ResourceStrings.unknown));
            nameView.setContentDescription(item != null ? item.displayName : context.getString(ResourceStrings.unknown));
        }
        return layout;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public synchronized boolean isEmpty() {
        return (items == null || items.size() == 0);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public synchronized void setList(ParticipantEntry[] newEntries) {
        Debugger.i("ICLA", "setList: " + (newEntries != null ? newEntries.length : null));
        // A null array gives an empty list. Building must precede sorting, which notifies
        // observers.
        entries = newEntries;
        buildItems();
        sortItems();
    }
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // Observers are notified so rows redraw with the new background.
        notifyObservers();
    }

    private static final class ListItem implements Comparable {
        public String name;
        public String displayName;
        public int state;
        public boolean selected;
        public boolean listenOnly;
        boolean emergency = false;

        public int compareTo(Object o) {
            ListItem anotherItem = (ListItem) o;
            return compareItem(anotherItem);
        }

        // Items in states 0, 1 and 3 sort after all others; ties go by display name.
        public int compareItem(ListItem anotherItem) {
            // For example, "Bob" in state 2 sorts before "Al" in state 1. Two state-2 items
            // compare by name, ignoring case.
            if (((this.state == 1) || (this.state == 3) || (this.state == 0)) && (anotherItem.state != 1) && (anotherItem.state != 3) && (anotherItem.state != 0)) {
                return 1;
            }

            if ((anotherItem.state == 1 || (anotherItem.state == 3) || (anotherItem.state == 0)) && (this.state != 1) && (this.state != 3) && (this.state != 0)) {
                return -1;
            }
            return this.displayName.compareToIgnoreCase(anotherItem.displayName);
        }
    }

    public static class ParticipantEntry {
        private Participant participant;
        private boolean selected = false;

        public ParticipantEntry(Participant entry) {
            participant = entry;
        }

        Participant getParticipant() {
            return participant;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean value) {
            selected = value;
        }

        /** Whether another participant of the list has the same user name. */
        public static boolean hasDuplicateUsername(ParticipantEntry[] list, Participant participant) {
            for (ParticipantEntry entry : list) {
                Participant other = entry != null ? entry.getParticipant() : null;
                if (other != null && other != participant && other.name != null && other.name.equals(participant.name)
                        && other.userId != participant.userId) {
                    return true;
                }
            }
            return false;
        }

        static boolean containsParticipant(ParticipantEntry[] list, Participant participant) {
            // The list must be non-null with no null entries. Participants match by name alone.
            for (ParticipantEntry entry : list) {
                if (entry.getParticipant().name.equals(participant.name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private synchronized void buildItems() {
        items = new LinkedList<>();
        ParticipantEntry entry;
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                entry = entries[i];
                Participant participant = null;
                ListItem item = new ListItem();
                // A null entry or participant becomes a pending placeholder, so the item count
                // always equals entries.length.
                if (entry != null) {
                    participant = entry.getParticipant();
                }
                if (participant != null) {
                    item.name = participant.name;
                    item.displayName = DisplayNames.getParticipantDisplayName(participant);
                    item.state = participant.state;
                    item.selected = entry.isSelected();
                    item.listenOnly = participant.listenOnly;
                    item.emergency = entry.getParticipant().isEmergency;
                } else {
                    Debugger.w("ICLA", "Fail buildEntries: null");

                    item.name = context.getResources().getString(ResourceStrings.pending);
                    item.displayName = context.getResources().getString(ResourceStrings.pending);
                    // Placeholder state 1 puts pending rows among the trailing group after
                    // sorting. emergency stays false.
                    item.state = 1;
                    item.selected = false;
                    item.listenOnly = false;
                }

                items.add(item);
            }
        }
    }

    private synchronized void sortItems() {
        Collections.sort(items);
        notifyObservers();
    }

    private synchronized void notifyObservers() {
        for (DataSetObserver o : observers) {
            o.onChanged();
        }
    }

    private int getStateIcon(final ListItem item) {
        // Listen-only participants get a microphone icon instead: green in state 2, otherwise
        // grey, also for a null item.
        return (item != null && !item.listenOnly)
                ? stateIcons[item.state]
                : (item != null && item.state == 2)
                ? DrawableRes.microphone_off_green
                : DrawableRes.microphone_off_grey;
    }

    private String getContentDescription(final ListItem item) {
        // The emergency prefix is concatenated with the state text. An emergency listen-only
        // participant in state 2 reads as the emergency string followed by the listen-only string.
        return ((item != null && item.emergency)
                ? context.getString(ResourceStrings.appium_emergency)
                : "") + ((item != null && !item.listenOnly)
                ? UiStrings.getParticipantStateName(item.state)
                : (item != null && item.state == 2)
                ? context.getString(ResourceStrings.appium_listen_only)
                : context.getString(ResourceStrings.appium_listen_only_not_joined));
    }
}
