package com.milalia.eptt.android.ui;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.AppResources.DrawableRes;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class GroupViewHandler implements AuthView
{
    private static final String TAG = "GVH";
    static boolean configUpdated;

    /** Whether a configuration arrived since the last call (the flag is cleared). */
    public static boolean wasConfigUpdated() {
        boolean updated = configUpdated;
        configUpdated = false;
        return updated;
    }

    private MainActivity screen;

    public GroupViewHandler(MainActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onMessage(Message message) {
        Debugger.s(TAG, "message: " + message);
        // Nothing is touched once the activity is finishing. Dialog 9 is removed and compose state
        // is cleared before the message is shown.
        if (screen != null && !screen.isFinishing()) {
            screen.removeDialog(9);
            screen.setComposing(false);
            screen.clearComposeContext();
            screen.showMessage(message);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        if (screen == null) return;

        // Assumes the menu was opened from an adapter view, so menuInfo carries a list position.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int pos = info.position;

        // The group may be null. "View group" is still offered, but every other item below
        // requires a group.
        final GroupList.Entry group = screen.getGroupAt(pos);

        menu.add(0, 110, Menu.NONE, screen.getString(ResourceStrings.view_group)).setIcon(
                android.R.drawable.ic_menu_view);

        if (screen.isFeatureMessagingEnabled() && group != null && group.rxMessages) {
            menu.add(0, 11, Menu.NONE, ResourceStrings.send_message).setIcon(
                    android.R.drawable.ic_menu_send);
        }
        if (screen.isMapAvailable() && group != null && group.hasLocation) {
            menu.add(0, 13, Menu.NONE, ResourceStrings.show_on_map).setIcon(
                    android.R.drawable.ic_menu_mapmode);
        }
        // Shown whenever hasFeature(18) holds. Otherwise it is shown only for a blocked group,
        // so a blocked group can always be unblocked.
        if (group != null && (screen.hasFeature(18) || (!screen.hasFeature(18) && group.isBlocked()))) {
            menu.add(0, 17, Menu.NONE,
                    group.isBlocked() ? ResourceStrings.unblock_calls : ResourceStrings.block_calls);
        }

        // Same gate as find/create in createOptionsMenu: group management needs a list manager and
        // hasFeature(4).
        if (group != null && screen.getListManager() != null && screen.hasFeature(4)) {

            if (group.visibilityOption) {
                menu.add(0, 111, Menu.NONE, ResourceStrings.hide_group).setIcon(
                        android.R.drawable.ic_menu_edit);
            }

            if (group.editorOption) {
                menu.add(0, 112, Menu.NONE, ResourceStrings.remove_group).setIcon(
                        android.R.drawable.ic_menu_close_clear_cancel);
            }
            Configuration config = screen.getServiceConfiguration();
            // With no configuration, the owner is compared against an empty username.
            String username = (config != null) ? config.username : "";

            if (group.getOwner().equals(username)) {
                menu.add(0, 113, Menu.NONE, ResourceStrings.delete_group).setIcon(
                        android.R.drawable.ic_menu_delete);
            }
        }

        final List.Entry defaultCallee = screen.getDefaultCallee();
        final Configuration config = screen.getServiceConfiguration();
        // Never offered on isAlpsN58A devices, where updateSelection maps positions to channel
        // numbers.
        if (screen.hasFeature(14) && config != null &&
                config.defaultCalleeId.show && !DeviceChecks.isAlpsN58A() && group != null) {
            // Hidden only when the current default callee is this same group, matched by both type
            // and id. A non-group entry with an equal id still gets the item.
            if (defaultCallee == null || !(defaultCallee instanceof GroupList.Entry) || defaultCallee.id != group.id) {
                menu.add(0, 114, Menu.NONE,
                         ResourceStrings.set_default_callee);
            }
        }
    }

    @Override
    public void populateMenu(final Menu menu) {
        if (PermissionAwareActivity.hasDeviceFeatureW && screen != null && screen.hasFeature(17)) {
            menu.add(0, 21, Menu.NONE, ResourceStrings.refresh_label).setIcon(
                    DrawableRes.refresh_button);
        }

        if (screen != null && screen.getListManager() != null &&
                screen.hasFeature(4)) {
            menu.add(0, 12, Menu.NONE, ResourceStrings.find_group).setIcon(
                    android.R.drawable.ic_menu_add);
            menu.add(0, 10, Menu.NONE, ResourceStrings.create_group).setIcon(
                    android.R.drawable.ic_menu_agenda);
        }

        // The clear action exists only while a group is selected. Otherwise any earlier copy is
        // removed, and removing an absent id does nothing.
        if (!PermissionAwareActivity.hasDeviceFeatureX && screen != null && screen.getLastSelectedGroup() != null) {
            menu.add(0, 22, Menu.NONE, ResourceStrings.clear)
                    .setIcon(DrawableRes.ic_clear_white_48dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.removeItem(22);
        }
    }

    @Override
    public void updateEmptyState(final TextView empty, final Button invite) {
        final List ownedList = screen != null
                ? screen.getListByType(1)
                : null;
        // A null list, null entries or zero entries all count as empty and show the search/create
        // prompt.
        final boolean isEmptyListGroup = ownedList == null || ownedList.entries == null || ownedList.entries.length <= 0;
        Debugger.i(TAG, "handleNoListItems: " + isEmptyListGroup + ", " + ownedList);

        if (isEmptyListGroup) {
            empty.setVisibility(View.VISIBLE);
            empty.setText(ResourceStrings.search_or_create_group_prompt);
        } else {
            empty.setVisibility(View.GONE);
        }

        // The invite button is always hidden in the group view.
        invite.setVisibility(View.GONE);
    }

    @Override
    public boolean pttButtonPressed() {
        // The ternary condition is the whole conjunction. A group call is started only when there
        // is a screen and no active call, and its result is returned.
        final boolean pttButtonPressed = screen != null && !screen.hasActiveCall()
                ? screen.startGroupCallFromList()
                : false;
        Debugger.i(TAG, "pttButtonPressed: " + pttButtonPressed);
        return pttButtonPressed;
    }

    @Override
    public void onTabEntered() {
        if (screen == null) return;

        Debugger.i(TAG, "viewSelected");
        final ListView listView = screen.getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnScrollListener(null);
        listView.setOnItemClickListener(screen);

        final Configuration config = screen.getServiceConfiguration();
        // The tab container is hidden only when soft PTT is disabled and no group is active.
        if (config != null && config.disableSoftPtt.use && !screen.hasActiveGroup()) {
            screen.getTabContainer().setVisibility(View.GONE);
        } else {
            screen.getTabContainer().setVisibility(View.VISIBLE);
        }

        // Runs after the list listeners are set, so the restored selection uses this view's choice
        // mode.
        refreshSelection();
    }

    @Override
    public void onTabLeaving() {
        Debugger.i(TAG, "viewUnselected");
    }

    @Override
    public void onStateChanged(int state) {
        if (screen != null) {
            // The switch runs on the UI thread and only in split screen.
            screen.runOnUiThread(new Runnable() {
                public void run() {
                    if (screen.isSplitScreen()) {
                        screen.onTabChangedRightView(MainTab.mapTab);
                    }
                }
            });
        }

    }

    @Override
    public void onCode(int data) {
    }

    @Override
    public void onStatusText(String alert) {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo groupAdapterInfo) {
        if (screen == null) {
            return false;
        }

        // Each case looks up the group at the menu's position when the item is chosen. A null
        // group reports a failure instead of acting.
        switch (item.getItemId()) {
            case 110: {
                ListView listView = screen.getListView();
                @SuppressWarnings("unused") ListAdapter listAdapter = listView.getAdapter();

                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) groupAdapterInfo;
                final int pos = info.position;

                final GroupList.Entry group = screen.getGroupAt(pos);

                if (group != null) {
                    DialogHelper.showProgressDialog(screen, screen.getString(ResourceStrings.fetching_group_member_presence));
                    if (screen.getService() != null) {
                        screen.getService().selectGroup(group);
                    }
                } else {
                    screen.showContextMenuFailure();
                }
                return true;
            }
            case 111: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) groupAdapterInfo;
                final int pos = info.position;

                final GroupList.Entry group = screen.getGroupAt(pos);

                if (group != null) {
                    // The group is captured when the dialog opens. The hide happens only on
                    // confirmation.
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                            DialogHelper.showProgressDialog(screen, screen.getString(ResourceStrings.hiding_group));

                            if (screen.getListManager() != null) {
                                screen.getListManager().hideGroup(group);

                                // The default callee is cleared if it was the hidden group. This
                                // happens before resetSelection, so the menu invalidation there
                                // sees the cleared state.
                                if (UserHelper.areSameListEntry(screen.getDefaultCallee(), group)) {
                                    screen.clearDefaultCallee();
                                }

                                // Drops the last-selected group and the checked row so the hidden
                                // group is not left selected.
                                resetSelection();
                            }
                        }
                    };

                    screen.showAlertDialog(37, screen.getString(ResourceStrings.hide_group), screen.getString(ResourceStrings.hide_group_msg), onClickListener, null);
                } else {
                    screen.showContextMenuFailure();
                }
                return true;
            }
            case 112: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) groupAdapterInfo;
                final int pos = info.position;

                final GroupList.Entry group = screen.getGroupAt(pos);

                if (group != null) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DialogHelper.showProgressDialog(screen, screen.getString(ResourceStrings.removing_group));

                            if (screen.getListManager() != null) {
                                screen.getListManager().removeGroup(group);

                                if (UserHelper.areSameListEntry(screen.getDefaultCallee(), group)) {
                                    screen.clearDefaultCallee();
                                }

                                resetSelection();
                            }
                        }
                    };
                    screen.showAlertDialog(35,
                            screen.getString(ResourceStrings.remove_group),
                            screen.getString(ResourceStrings.remove_group_msg), onClickListener, null);

                } else {
                    screen.showContextMenuFailure();
                }
                return true;
            }

            case 113: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) groupAdapterInfo;
                final int pos = info.position;

                final GroupList.Entry group = screen.getGroupAt(pos);

                if (group != null) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DialogHelper.showProgressDialog(screen, screen.getString(ResourceStrings.deleting_group));

                            if (screen.getListManager() != null) {
                                screen.getListManager().deleteGroup(group);

                                if (UserHelper.areSameListEntry(screen.getDefaultCallee(), group)) {
                                    screen.clearDefaultCallee();
                                }

                                resetSelection();
                            }
                        }
                    };
                    screen.showAlertDialog(36, screen.getString(ResourceStrings.delete_group), screen.getString(ResourceStrings.delete_group_msg), onClickListener, null);
                } else {
                    screen.showContextMenuFailure();
                }
                return true;
            }

            case 114: {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) groupAdapterInfo;
                final int pos = info.position;

                final GroupList.Entry group = screen.getGroupAt(pos);

                if (group != null) {
                    screen.setDefaultContact(group);
                } else {
                    screen.showContextMenuFailure();
                }
                return true;
            }

            // Ids not listed, including 11, 13 and 17 added by createContextMenu, return false as
            // not consumed here.
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 22) {
            if (screen != null) {
                screen.clearGroupsSelection();
            }

            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id) {
        if (screen != null) {
            // The group is read back from the list view's selection, not from the position
            // argument.
            final GroupList.Entry group = ListViewHelper.getSelectedGroup(screen.getListView());

            screen.setLastSelectedGroup(group);

            // set soft button
            screen.setPttSoftKeyListenOnly(group != null ? group.listenOnly : false);
            screen.updatePttSoftKey(group != null);
            // Rebuilds the options menu so the clear item follows the new selection.
            screen.invalidateOptionsMenu();
        }
    }

    @Override
    public void onListChanged() {
        refreshSelection();
    }

    @Override
    public void setLayout(RelativeLayout layout) {
        if (screen != null) {
            screen.handleDefaultToolbarItems(layout);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
        Debugger.i(TAG, "onItemSelected: " + v + ", " + position);
        final ListView listView = screen != null
                ? screen.getListView()
                : null;

        if (listView != null) {
            // The row is checked before the selected group is read back from the list.
            listView.setItemChecked(position, true);
            screen.setLastSelectedGroup(ListViewHelper.getSelectedGroup(listView));
        }
    }

    public void clearChoices() {
        ListView listView = null;
        if(screen != null)
        {
            listView = screen.getListView();
        }

        Debugger.i(TAG, "clearChoices: " + listView);
        if(listView != null) {
            listView.clearChoices();
            // Re-layout makes the rows redraw without their checked state.
            listView.requestLayout();
        }
    }

    @Override
    public void setActivity(MainActivity c) {
        screen = c;
    }

    /**
     * Used after a group is hidden, removed or deleted.
     */
    private void resetSelection() {
        if (screen != null) {
            screen.setLastSelectedGroup((GroupList.Entry) null);
            clearChoices();
            screen.invalidateOptionsMenu();
        }
    }

    @Override
    public void refreshSelection() {
        if (screen == null) return;

        final ListView groupsView = screen.getListView();
        // The last selected group is the default.
        GroupList.Entry groupOfInterest = screen.getLastSelectedGroup();

        // With a default callee and hasDeviceFeatureW, the group at position 0 overrides the last
        // selection.
        if (screen.getDefaultCallee() != null && PermissionAwareActivity.hasDeviceFeatureW) {
            groupOfInterest = screen.getGroupAt(0);
        }

        final GroupListAdapter listViewAdapter = screen.getMapController().getGroupsAdapter();

        if (groupOfInterest != null
                && listViewAdapter != null
                && groupsView != null) {

            int positionOfInterest;
            if(!DeviceChecks.isAlpsN58A())
            {
                positionOfInterest = listViewAdapter.findPositionByGroupId(groupOfInterest.id);
            }
            else
            {
                // list positions follow the channel numbers here
                positionOfInterest = screen.getChannelNumber() - 1;
            }

            Debugger.s(TAG, "setSelection lastSelectedGroup: " + groupOfInterest + ", " + positionOfInterest);

            // A negative position means no row to select, and the buttons are reset instead.
            if (positionOfInterest >= 0) {
                groupsView.setItemChecked(positionOfInterest, true);
                groupsView.smoothScrollToPosition(positionOfInterest);
                // Besides the smooth scroll, hasDeviceFeatureW devices also get a direct
                // setSelection.
                if (PermissionAwareActivity.hasDeviceFeatureW)
                    groupsView.setSelection(positionOfInterest);

                // set soft button
                screen.setPttSoftKeyListenOnly(groupOfInterest.listenOnly);
                screen.updatePttSoftKey(true);

                screen.invalidateOptionsMenu();

                // Returns early so the reset below runs only when no row was selected.
                return;
            }
        }

        // reset buttons
        screen.setPttSoftKeyListenOnly(false);
        screen.updatePttSoftKey(false);
        screen.invalidateOptionsMenu();
    }

    /**
     * screen is dereferenced without a check, so this must only be called with a screen set.
     */
    @Override
    public boolean isPttEnabled() {
        return screen.getLastSelectedGroup() != null;    }

    @Override
    public void syncSelection() {
        // screen is dereferenced without a check. The last-selected group is overwritten from the
        // list view, including with null.
        screen.setLastSelectedGroup(ListViewHelper.getSelectedGroup(screen.getListView()));
    }
}
