/*
 * Drives the recent-calls tab by turning the host activity's callbacks (messages, state changes,
 * menus, list clicks, the PTT button) into calls back on that host. Every step goes through the
 * host field, which setActivity can replace and which most methods copy to a local and null-check
 * first. Selection flows from the host's session handler through refreshSelection into the list's
 * checked row, the host's controls and the RecentsAdapter's selected item. Context menus are built
 * per history entry type, and the chosen ids are handled in onContextItemSelected, where deleting
 * a recorded call and clearing all recents wait for a confirm dialog.
 */
package com.milalia.eptt.android.ui;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.service.HistoryStore;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;

import java.util.ArrayList;

/**
 * Holds no history data of its own; entries come from the host's list view adapter, and clearing
 * goes through the host's HistoryStore.
 */
public class RecentCallsController implements AuthView {
    protected static String logTag = "RVH";

    protected MainActivity host;

    public RecentCallsController(MainActivity host) {
        this.host = host;
    }

    @Override
    public void setActivity(MainActivity host) {
        this.host = host;
    }

    @Override
    public void onMessage(Message message) {
        Debugger.s(logTag, "message: " + message);
        // Copies the field to a local, so the check and the calls below use one instance even if
        // setActivity replaces the field meanwhile.
        final MainActivity host = this.host;
        // The compose state is cleared and the message shown only while the activity is not
        // finishing.
        if (host != null && !host.isFinishing()) {
            host.removeDialog(9);
            host.setMessageInProgress(false);
            host.clearComposeContext();
            host.showMessage(message);
        }
    }

    @Override
    public void onProgressUpdate(int progressCode) {
        //Nothing
    }

    @Override
    public void onStateChanged(int state) {
        final MainActivity host = this.host;
        if (host != null) {
            // runOnUiThread runs the task at once when already on the UI thread and queues it
            // otherwise; the task rereads the field instead of the captured local, so it uses
            // whichever host is current when it runs.
            host.runOnUiThread(new Runnable() {
                public void run() {
                    // In split-screen mode the right pane is switched to the map tab on every
                    // state change.
                    if (RecentCallsController.this.host != null && RecentCallsController.this.host.isSplitScreen()) {
                        RecentCallsController.this.host.onTabChangedRightView(MainTab.mapTab);
                    }
                }
            });
        }
    }

    @Override
    public void onStatusText(String text) {
        //Nothing
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final MainActivity host = this.host;
        if (host == null) {
            return;
        }
        // The cast assumes the menu was opened from an AdapterView row; any other menuInfo type
        // throws ClassCastException.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position;
        // When no entry is found here, neither branch runs and only the delete item, plus playback
        // if allowed, is added.
        TimedCallHistEntry callHist = host.getItemOfClass(host.getListView().getAdapter(), position, TimedCallHistEntry.class);
        if (callHist != null && callHist instanceof IncomingCallHistEntry) {
            // incoming call
            GroupList groups = (GroupList) host.getList(1);
            GroupList.Entry group = null;
            if (groups != null) {
                // Incoming entries are resolved to their group by groupId in list 1; if the group
                // is not found, no group-specific items are offered.
                group = (GroupList.Entry) groups.getEntryById(((IncomingCallHistEntry) callHist).groupId);
            }
            if (group != null) {
                if (host.isFeatureMessagingEnabled() && group.rxMessages) {
                    contextMenu.add(0, 11, 30, AppResources.ResourceStrings.send_message).setIcon(android.R.drawable.ic_menu_send);
                }

                if (host.isMapAvailable() && group.hasLocation && group.networkType == 0) {
                    contextMenu.add(0, 13, 40, AppResources.ResourceStrings.show_on_map).setIcon(android.R.drawable.ic_menu_mapmode);
                }

                // Block/unblock appears whenever feature 18 is on; with it off it appears only for
                // a group already blocked, so that group can still be unblocked. Groups use item
                // id 17, contacts use 16.
                if (host.isFeatureEnabled(18) ||
                        (!host.isFeatureEnabled(18) && group.isBlocked())) {
                    contextMenu.add(0, 17, 60, group.isBlocked()
                            ? AppResources.ResourceStrings.unblock_calls
                            : AppResources.ResourceStrings.block_calls);
                }

                List.Entry currentListEntry = host.getCurrentCallEntry();
                Configuration config = host.getConfiguration();
                // Needs feature 14, a configuration with defaultCalleeId.show set, and
                // DeviceChecks.isAlpsN58A() false; the current call entry counts as this group
                // only when both its type and its id match.
                if (host.isFeatureEnabled(14)
                        && config != null
                        && config.defaultCalleeId.show
                        && !DeviceChecks.isAlpsN58A()) {
                    // Add the option to set this as the default callee, if it isn't already
                    if (group != null && (currentListEntry == null
                            || !(currentListEntry instanceof GroupList.Entry)
                            || currentListEntry.id != group.id)) {
                        contextMenu.add(0, 113, 70, AppResources.ResourceStrings.set_default_callee);
                    }
                }
            }
        } else if (callHist != null && callHist instanceof OutgoingCallHistEntry) {
            // outgoing call
            ContactList.Entry contact = UserHelper.findContactForCall(callHist, host.getConfiguration(), (ContactList) host.getList(0), false);
            boolean isConference = UserHelper.isConferenceCall(callHist);
            // True when the call has no participants or every participant is the own user or an
            // already known contact; it gates the add-to-contacts item.
            boolean noNewContacts = collectParticipantsToAdd(callHist).size() == 0;

            // A known contact gets call, message, phone, map, block and default-callee items; an
            // unknown callee only gets add-to-contacts and alert.
            if (contact != null) {
                // Alert is offered neither for radio contacts nor for conference calls.
                if (!ListHelper.isRadio(contact) && !isConference) {
                    contextMenu.add(0, 18, 10, AppResources.ResourceStrings.alert_call).setIcon(android.R.drawable.ic_menu_call);
                }

                if (host.isFeatureMessagingEnabled() && contact.rxMessages) {
                    contextMenu.add(0, 11, 30, AppResources.ResourceStrings.send_message).setIcon(android.R.drawable.ic_menu_send);
                }
                // The phone item needs a phone number that ListViewHelper.isValidId accepts, and
                // no conference.
                if (ListViewHelper.isValidId(contact.phoneNumber) && !isConference) {
                    contextMenu.add(0, 15, 50, AppResources.ResourceStrings.phone_call).setIcon(android.R.drawable.ic_menu_call);
                }

                if (host.isMapAvailable() && contact.hasLocation && contact.networkType == 0) {
                    contextMenu.add(0, 13, 40, AppResources.ResourceStrings.show_on_map).setIcon(android.R.drawable.ic_menu_mapmode);
                }

                // Same rule as for groups, except that while feature 18 is on a conference call
                // never gets the block item.
                if ((host.isFeatureEnabled(18) && !isConference)
                        || (!host.isFeatureEnabled(18) && contact.isBlocked())) {
                    contextMenu.add(0, 16, 60, contact.isBlocked()
                            ? AppResources.ResourceStrings.unblock_calls
                            : AppResources.ResourceStrings.block_calls);
                }

                List.Entry currentListEntry = host.getCurrentCallEntry();
                Configuration config = host.getConfiguration();
                if (host.isFeatureEnabled(14)
                        && config != null
                        && config.defaultCalleeId.show
                        && !DeviceChecks.isAlpsN58A()) {
                    // Add the option to set this as the default callee, if it isn't already
                    if (contact != null && !isConference && (currentListEntry == null
                            || !(currentListEntry instanceof ContactList.Entry)
                            || currentListEntry.id != contact.id)) {
                        contextMenu.add(0, 113, 70, AppResources.ResourceStrings.set_default_callee);
                    }
                }
            } else {
                // Needs a list manager, feature 3 and at least one participant not yet known.
                if (host.getListManager() != null && host.isFeatureEnabled(3) && !noNewContacts) {
                    contextMenu.add(0, 112, 20, AppResources.ResourceStrings.add_to_contact_list).setIcon(android.R.drawable.ic_menu_add);
                }
                if (!isConference) {
                    contextMenu.add(0, 18, 10, AppResources.ResourceStrings.alert_call).setIcon(android.R.drawable.ic_menu_call);
                }
            }
        }

        // Delete is added for every row, even when no entry was found; playback gets order 0, so
        // it sorts first, and needs a playable recording and getFeatureInt(6) above zero.
        contextMenu.add(0, 110, 80, AppResources.ResourceStrings.delete_call).setIcon(android.R.drawable.ic_menu_delete);
        if (host.canPlayRecording(callHist) && host.getFeatureInt(6) > 0) {
            contextMenu.add(0, 114, 0, AppResources.ResourceStrings.playback).setIcon(android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void populateMenu(Menu menu) {
        ListView list = null;
        final MainActivity host = this.host;
        if (host != null) {
            list = host.getListView();
        }
        // Clear-recents is offered only when the list has at least one row.
        if (list != null && list.getCount() > 0) {
            menu.add(0, 111, 0,
                    AppResources.ResourceStrings.clear_recents)
                    .setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    @Override
    public void updateEmptyState(TextView headerView, Button clearButton) {
        // The header is hidden in every case; clearButton is left untouched.
        headerView.setVisibility(View.GONE);
    }

    @Override
    public boolean pttButtonPressed() {
        final MainActivity host = this.host;
        // Starts a recents call only when there is a host and no active call; in every other case
        // returns false.
        boolean activity = host != null && !host.hasActiveCall() ? host.startRecentsCall() : false;
        Debugger.i(logTag, "pttButtonPressed: " + activity);
        return activity;
    }

    @Override
    public void onTabEntered() {
        final MainActivity host = this.host;
        if (host == null) {
            return;
        }
        ListView list = host.getListView();
        if (list != null) {
            Debugger.i(logTag, "viewSelected");
            // Reconfigured on every entry: single choice for the checked row, no scroll listener
            // and the host as click listener, before refreshSelection restores the checked row.
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setOnScrollListener(null);
            list.setOnItemClickListener(host);

            refreshSelection();
        }

        LinearLayout tabContainer = host.getTabContainer();
        if (tabContainer != null) {
            Configuration config = host.getConfiguration();
            // The tab container is hidden only when the configuration disables soft PTT and there
            // is no active group.
            if (config != null && config.disableSoftPtt.use && !host.hasActiveGroup()) {
                tabContainer.setVisibility(View.GONE);
            } else {
                tabContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int index, long id) {
        Debugger.i(logTag, "onItemClick pos=" + index );
        final MainActivity host = this.host;
        if (host != null) {
            // The entry comes from the list's current selection via ListViewHelper, not from
            // index; it becomes the host's session handler, which refreshSelection and
            // isPttEnabled later read.
            TimedCallHistEntry callHist = ListViewHelper.getSelectedCommonItem(host.getListView());
            host.setSessionHandler(callHist);
            host.updateControls(callHist);
            // Passing true makes the adapter refresh, so the newly selected item is shown at once.
            updateAdapterSelection(callHist, true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Debugger.i(logTag, "onItemSelected: " + view + ", " + position);
        final MainActivity host = this.host;
        ListView list = null;
        if (host != null) {
            list = host.getListView();
        }

        if (list != null) {
            // Checks the row and pushes its entry into the host controls; unlike onItemClick it
            // leaves the session handler unchanged.
            list.setItemChecked(position, true);
            selectItemAt(position);
        }
    }

    @Override
    public void refreshSelection() {
        ListView list = null;
        RecentsAdapter adapter = null;
        final MainActivity host = this.host;
        if (host != null) {
            list = host.getListView();
        }
        if (host != null) {
            adapter = host.getMapController().getRecentsAdapter();
        }

        // The position is the session handler's index in the adapter, or row 0 when there is no
        // session handler; e.g. with no handler and 5 rows, row 0 is checked and its entry drives
        // the controls. If indexOf yields a negative position, the else branch resets the PTT soft
        // key instead.
        if (adapter != null && list != null) {
            TimedCallHistEntry entry = null;
            int position = -1;
            entry = host.getSessionHandler();
            Debugger.i(logTag, "setSelection lastSelectedRecent: " + entry + ", " + adapter.getCount());
            if (entry != null) {
                position = adapter.indexOf(entry);
            } else if (adapter.getCount() > 0) {
                entry = adapter.getItemAt(0);
                position = 0;
            }

            Debugger.i(logTag, "setSelection use: " + entry + ", " + adapter.getCount());
            if (position >= 0) {
                list.setItemChecked(position, true);
                list.setSelection(position);
                // In msStyle mode the selection and check are applied again and focus moves to the
                // list.
                if (UiMode.msStyle) {
                    Debugger.i(logTag, "setSelection setSelection: " + position);
                    list.setSelection(position);
                    list.setItemChecked(position, true);
                    list.requestFocus();
                }
                host.updateControls(entry);
                // false here means the adapter only records the selected item without refreshing.
                updateAdapterSelection(entry, false);
            } else {
                // With nothing to select, the soft key leaves listen-only mode, the options menu
                // is rebuilt and focus moves to the tab host.
                host.setPttSoftKeyListenOnly(false);
                host.updatePttSoftKey(false);
                host.invalidateOptionsMenu();
                host.getTabHost().requestFocus();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        final MainActivity host = this.host;
        if (host == null) {
            return false;
        }
        switch (item.getItemId()) {
            case 110:
                // Each case fetches the entry at info.position with the class it needs; for
                // delete, a null result shows the context-menu failure instead.
                TimedCallHistEntry callHist = host.getItemOfClass(host.getListView().getAdapter(), info.position, TimedCallHistEntry.class);
                if (callHist != null) {
                    deleteRecentCall(callHist);
                } else {
                    host.showContextMenuFailure();
                }
                return true;

            case 112:
                // Only outgoing entries can be added; participants still unknown at this moment go
                // to the list manager in one addContacts call, and the toast counts them, e.g. 2
                // entries give prefix, " 2 ", suffix.
                OutgoingCallHistEntry outgoingCall = host.getItemOfClass(host.getListView().getAdapter(), info.position, OutgoingCallHistEntry.class);
                if (outgoingCall != null) {
                    if (host != null && host.getListManager() != null) {
                        ArrayList<ListManagementResponse.LmEntry> entries = collectParticipantsToAdd(outgoingCall);
                        if (entries.size() > 0) {
                            host.getListManager().addContacts(entries.toArray(
                                    new ListManagementResponse.LmEntry[entries.size()]
                            ));
                            host.showToast(host, host.getString(AppResources.ResourceStrings.adding_contact_prefix) +
                                    " " + entries.size() + " " +
                                    host.getString(AppResources.ResourceStrings.adding_contact_suffix));
                        }
                    }
                } else {
                    host.showContextMenuFailure();
                }
                return true;

            case 113:
                callHist = host.getItemOfClass(host.getListView().getAdapter(), info.position, TimedCallHistEntry.class);
                GroupList.Entry groupEntry = null;
                ContactList.Entry contactEntry = null;
                // An incoming call makes its group the default contact and an outgoing call its
                // matched contact; if none is found nothing happens, and the failure is shown only
                // for null or other entry types.
                if (callHist != null && callHist instanceof IncomingCallHistEntry) {
                    // This is an incoming call so the callee was the group
                    GroupList groups = (GroupList) host.getList(1);
                    if (groups != null) {
                        groupEntry = (GroupList.Entry) groups.getEntryById(((IncomingCallHistEntry) callHist).groupId);
                    }
                    if (groupEntry != null) {
                        host.setDefaultContact(groupEntry);
                    }
                } else if (callHist != null && callHist instanceof OutgoingCallHistEntry) {
                    if ((ContactList) host.getList(0) != null) {
                        contactEntry = UserHelper.findContactForCall(callHist, host.getConfiguration(), (ContactList) host.getList(0), false);
                    }
                    if (contactEntry != null) {
                        host.setDefaultContact(contactEntry);
                    }
                } else {
                    host.showContextMenuFailure();
                }
                return true;

            case 114:
                callHist = host.getItemOfClass(host.getListView().getAdapter(), info.position, TimedCallHistEntry.class);
                // Playback is handed to the host with the entry at the pressed row.
                host.playRecording(callHist);
                return true;
        }

        // Ids with no case here, including the message, map, phone, block and alert items added
        // above, return false.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final MainActivity host = this.host;
        if (host == null) {
            return false;
        }
        int itemId = item.getItemId();
        // Clearing waits for confirm dialog 42; only the proceed button clears the store,
        // re-applies the UI state to the map controller and empties the controls.
        if (itemId == 111) {
            DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HistoryStore store = null;
                    // Reads the field when clicked rather than when the dialog was built, so it
                    // acts on the host current at that time.
                    if (RecentCallsController.this.host != null) {
                        store = RecentCallsController.this.host.getHistoryStore();
                    }

                    if (store != null) {
                        store.clearRecords();
                        RecentCallsController.this.host.getMapController().setUiState(RecentCallsController.this.host.getUiState());
                        RecentCallsController.this.host.updateControls((TimedCallHistEntry) null);
                    }
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do Nothing
                }
            };

            DialogHelper.showConfirmDialog(host, 42,
                    host.getString(AppResources.ResourceStrings.delete_recents_title),
                    host.getString(AppResources.ResourceStrings.delete_recents_message),
                    proceedListener, cancelListener);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Nothing
    }

    @Override
    public void setLayout(RelativeLayout parentLayout) {
        final MainActivity host = this.host;
        if (host != null) {
            host.handleDefaultToolbarItems(parentLayout);
        }
    }

    /**
     * Expects a host with a list view; onItemSelected reaches it only after getting a list from
     * the host.
     */
    private void selectItemAt(int position) {
        final MainActivity host = this.host;
        TimedCallHistEntry selected = host.getItemOfClass(host.getListView().getAdapter(), position, TimedCallHistEntry.class);
        host.updateControls(selected);
    }

    @Override
    public boolean isPttEnabled() {
        final MainActivity host = this.host;
        // PTT is enabled only once an entry has been set as the host's session handler, as
        // onItemClick does.
        return host != null && host.getSessionHandler() != null;
    }

    /**
     * A call counts as playable when the host's player wrapper yields a player that returns a
     * non-null talk-burst list for it; an empty list still counts.
     */
    private boolean hasPlayableRecording(TimedCallHistEntry call) {
        RecordedCallPlayer player = null;
        final MainActivity host = this.host;
        if (host != null && host.getRecordedCallPlayer() != null) {
            player = host.getRecordedCallPlayer().getRecordedCallPlayer();
        }

        return call != null && player != null && player.getRecordedTalkBursts(call) != null;
    }

    private void updateAdapterSelection(TimedCallHistEntry selected, boolean refresh) {
        // The cast assumes the list view's adapter is a RecentsAdapter whenever one is set.
        if (host != null && host.getListView() != null && host.getListView().getAdapter() != null) {
            RecentsAdapter adapter = (RecentsAdapter) host.getListView().getAdapter();
            adapter.setSelectedItem(selected);
            if (refresh) {
                adapter.refresh();
            }
        }
    }

    /**
     * Returns a list of entries that should be added to the user's contact list.
     * @param callHist A call that has possibly multiple participants unknown in the current contact list.
     * @return the participants that are neither the own user nor known contacts
     */
    private ArrayList<ListManagementResponse.LmEntry> collectParticipantsToAdd(TimedCallHistEntry callHist) {
        ArrayList<ListManagementResponse.LmEntry> entries = new ArrayList<>();
        // Only outgoing entries with a participant list yield results; anything else gives an
        // empty list.
        if (callHist != null && callHist instanceof OutgoingCallHistEntry && callHist.participants != null) {
            // Without a configuration, -1 and null stand for the own user id and name when
            // comparing participants.
            int fuid = host != null && host.getConfiguration() != null ? host.getConfiguration().userId : -1;
            String fsip = host != null && host.getConfiguration() != null ? host.getConfiguration().username : null;
            for (CallHistEntry.Participant participant : callHist.participants) {
                if (participant != null
                        && !UserHelper.isSameHistParticipant(participant, fuid, fsip)
                        && host.findContact(participant.userId, participant.username) == null) {
                    // Each kept participant becomes an LmEntry of its userId and username;
                    // repeated participants are not merged.
                    entries.add(new ListManagementResponse.LmEntry(participant.userId, participant.username));
                }
            }
        }

        return entries;
    }

    public void deleteRecentCall(final TimedCallHistEntry call) {
        final MainActivity host = this.host;
        // With recorded bursts, deletion waits for confirm dialog 42 showing the delete-recording
        // texts; without them it happens at once.
        final boolean shouldDeleteRecentCall = hasPlayableRecording(call);
        Debugger.i(logTag, "shouldDeleteRecentCall: " + shouldDeleteRecentCall);
        if (shouldDeleteRecentCall) {
            DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After deleting, the UI state is re-applied and refreshSelection re-checks
                    // the session handler's row or resets the controls.
                    RecentCallsController.this.host.deleteRecentCall(call);
                    RecentCallsController.this.host.getMapController().setUiState(RecentCallsController.this.host.getUiState());
                    refreshSelection();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do Nothing
                }
            };

            DialogHelper.showConfirmDialog(host, 42,
                    host.getString(AppResources.ResourceStrings.delete_call_recording_title),
                    host.getString(AppResources.ResourceStrings.delete_call_recording),
                    proceedListener, cancelListener);
        } else {
            host.deleteRecentCall(call);
            host.getMapController().setUiState(host.getUiState());
            refreshSelection();
        }
    }

    @Override
    public void onStop() {
        //Nothing
    }

    @Override
    public void pause() {
        //Nothing
    }

    @Override
    public void refresh() {
        // Refreshing only re-runs refreshSelection.
        Debugger.i(logTag, "onResume");
        refreshSelection();
    }

    @Override
    public void onHidden() {
        //Nothing
    }
}
