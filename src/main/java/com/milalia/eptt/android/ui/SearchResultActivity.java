/*
 * Shows a list chosen by the "type" extra and performs one list action when an entry is clicked.
 * Types 0 and 1 show list-management entries from "resultLmEntries", and type 4 shows groups,
 * identified by the "groups" ids, that the "selected" contacts can be added to. onCreate reads the
 * extras. onResume binds to CoreService through a posted runnable, and once connected,
 * registerPowerKeyReceiver builds the adapter; this happens directly if the activity is already
 * bound. onPause unbinds again. A click sends a single request through the service's
 * ListRequestDispatcher, shows a toast and finishes, so each visit performs at most one action.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.map.AppResources.Id;
import com.milalia.eptt.android.map.AppResources.Layout;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ListRequestDispatcher;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.ListManagementResponse.LmEntry;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchResultActivity extends PermissionAwareActivity implements AdapterView.OnItemClickListener {

	private Bundle extras;
	private ListView resultList;
	private String statusText = "";
	/**
	 * Only 0, 1 and 4 are acted on. Any other value builds an LmEntryAdapter over a null array and
	 * does nothing on click.
	 */
	private int resultType;
	private List.Entry[] groupEntries;
    private ContactList.Entry[] selectedContacts;
    private int[] groupIds;
    /**
     * Set once a request has been sent so that a second click is ignored. It is never reset,
     * because the activity finishes right after.
     */
    private boolean addInProgress;
	private ListManagementResponse.LmEntry[] lmEntries;

	public void onCreate(Bundle savedInstanceState){
        Debugger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
        homeFinishEnabled = true;
		setContentView(Layout.search_results);
        displayUpIcon(getString(ResourceStrings.results));
        resultList = (ListView) findViewById(Id.searchResultList);

		extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "type" key reads as 0, the list-update case.
            resultType = extras.getInt("type", 0);
            // types 0 and 1 carry list management results, type 4 carries contacts to add to groups
            if(resultType == 0
               || resultType == 1) {
                @SuppressWarnings("unchecked")
                ArrayList<LmEntry> tempEntries = (ArrayList<LmEntry>)extras.getSerializable("resultLmEntries");
                lmEntries = tempEntries.toArray(new LmEntry[tempEntries.size()]);
            }
            else if (resultType == 4) {
                @SuppressWarnings("unchecked")
                ArrayList<ContactList.Entry> tempEntries = (ArrayList<ContactList.Entry>)extras.getSerializable("selected");
                selectedContacts = tempEntries.toArray(new ContactList.Entry[tempEntries.size()]);
                // A missing "groups" key yields null, which ends the activity with the no-groups
                // toast.
                groupIds = extras.getIntArray("groups");
                if(selectedContacts == null || groupIds == null) {
                    showToast(this, ResourceStrings.no_groups_present);
                    finish();
                    return;
                }
            }
        } else {
            // Without extras there is nothing to show, so the activity closes immediately.
            finish();
            return;
        }
    }

	public void onResume() {
        Debugger.i(TAG, "onResume: " + bound + ", " + service);
	    // Binding is posted to the handler, so it runs after onResume returns. When the activity
	    // is already bound, the list is rebuilt right away instead.
	    if (!bound) {
            handler.post(bindRunnable);
	    } else {
			registerPowerKeyReceiver();
	    }
		super.onResume();
	}

	public void onPause() {
        Debugger.i(TAG, "onPause: " + bound + ", " + service);
        if (bound) {
            Debugger.i(TAG, "Unbind from core service");
            // Unbinding on every pause means each resume binds again and rebuilds the adapter.
            unbindService(serviceConnection);
            service = null;
            bound = false;
        }
		super.onPause();
	}

    public void onDestroy() {
        Debugger.i(TAG, "onDestroy: " + bound + ", " + service);
        super.onDestroy();
    }

	public void onBackPressed() {
        Debugger.i(TAG, "back");
		// Finishes without calling setResult.
		finish();
	}

	@Override
	public void finish() {
        Debugger.i(TAG, "finish");
		super.finish();

	}

	final Handler handler = new Handler();
	final Runnable bindRunnable = new Runnable() {
		@Override
		public void run() {

            // Assigned before bindService so the list is built once the connection is up.
            connectedListener = new ServiceBoundActivity.ConnectedListener() {
                @Override
                public void onConnected() {
                    registerPowerKeyReceiver();
                }
            };

            // Bind to the core service
            Intent intent = new Intent(SearchResultActivity.this, CoreService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	};

	/** Sets up the result list. */
	private void registerPowerKeyReceiver() {
        Debugger.i(TAG, "init");
		initAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View clickedView, int position, long id) {

		Debugger.i(TAG, "onItemClick: " + addInProgress);
        boolean added = false;

		// With no service, or with a request already sent, no branch runs and the failure toast
		// below is shown.
		if ((null != service) && !addInProgress) {

			ListRequestDispatcher callState = service.getListRequestDispatcher();
            if (callState != null) {
                if(resultType == 0
                   || resultType == 1) {

                    LmEntry clickedEntry = null;
                    if (list.getItemAtPosition(position) != null) {
					    clickedEntry = (LmEntry) list.getItemAtPosition(position);
                    }

                    if (clickedEntry != null) {
                        String addString = getString(ResourceStrings.adding_contact_suffix);
                        addInProgress = true;
                        added = true;
                        // Type 0 passes the entry to onListUpdate and builds the toast from the
                        // prefix, the raw name and the contact suffix.
                        if(resultType == 0) {
                            callState.onListUpdate(clickedEntry);
                            statusText = getString(ResourceStrings.adding_contact_prefix) + " "+clickedEntry.name+" "+addString;
                        } else {
                            addString = getString(ResourceStrings.adding_group_suffix);
                            callState.onListRemove(clickedEntry);
                            statusText = getString(ResourceStrings.adding_contact_prefix) + " "+ListHelper.getHumanizedGroupName(clickedEntry.name)+" "+addString;
                        }
                    }
                }
                else if(resultType == 4) {
                    // position indexes groupEntries directly. This works because the adapter was
                    // built from the same resolved and sorted array.
                    GroupList.Entry clickedEntry = (GroupList.Entry)groupEntries[position];
                    if (clickedEntry != null && selectedContacts != null && selectedContacts.length > 0) {
                        added = true;
                        addInProgress = true;
                        callState.addContactsToGroup(clickedEntry, selectedContacts);
                        statusText = getString(ResourceStrings.adding_to_group)+" "+ListHelper.getHumanizedGroupName(clickedEntry.getFullyQualifiedName());
                    }
                }
            }
		}
        // Every path that sent no request ends here, for example a null dispatcher, a null entry
        // or an empty contact array. The activity finishes in all cases.
        if (!added) {
            Debugger.w(TAG, "onItemClick: Skip :" + service);
            statusText = getString(ResourceStrings.add_op_fail);
        }
        showToast(this, statusText);
		finish();
	}

	/**
	 * Pairs a display name with an entry id, so the entries can be sorted by name and then looked
	 * up again by id.
	 */
	private class SortableEntry implements java.lang.Comparable<SortableEntry> {
	    private String sortName;
	    private int entryId;

	    public int compareTo(SortableEntry sortable){
	        return compareName(sortable);
	    }

	    SortableEntry(GroupList.Entry groupEntry){
	        sortName = DisplayNames.getGroupDisplayName(groupEntry);
	        entryId = groupEntry.id;
	    }

	    /**
	     * For example, "alpha" against "Beta" is negative, because the comparison ignores case.
	     */
	    public int compareName(SortableEntry sortableEntry){
	        // A null name sorts before any non-null name, and two null names are equal.
	        String otherName = (sortableEntry != null) ? sortableEntry.sortName : null;
	        if (sortName == null) {
	            return (otherName == null) ? 0 : -1;
	        }
	        return (otherName != null) ? sortName.compareToIgnoreCase(otherName) : 1;
	    }
	}

	/**
	 * Expects resolveGroups to have run first. After sorting, each slot is refilled by looking up
	 * the sorted id in service list 1.
	 */
	private void sortGroupEntries() {
        SortableEntry[] sortedList = new SortableEntry[groupEntries.length];
        for(int i = 0; i < groupEntries.length; i++) {
            sortedList[i] = new SortableEntry((GroupList.Entry)groupEntries[i]);
        }
        Arrays.sort(sortedList);
        for(int i = 0; i < sortedList.length; i++) {
            // For example, ids 9 and 5 named "Zed" and "Ann" come back in the order 5, 9.
            groupEntries[i] = service.getList(1).getEntryById(sortedList[i].entryId);
        }
    }

	/**
	 * Looks up every id in participant list 1. It then keeps all type 0 groups and only those type
	 * 1 groups owned by the configured user. For example, ids {5, 7, 9}, where 7 is a type 1 group
	 * of another owner, leave two entries. Ids that do not resolve to an entry are skipped.
	 */
	private void resolveGroups() {
        // Reset first, so if the service or the ids are missing the field stays null rather than
        // holding an older result.
        groupEntries = null;
	    if ((null != service) && (null != groupIds)) {
            groupEntries = new GroupList.Entry[groupIds.length];
            for (int i =0; i < groupIds.length; ++i) {
                GroupList.Entry entry = (GroupList.Entry) service.getList(1).getEntryById(groupIds[i]);
                groupEntries[i]  = entry;
            }
            ArrayList<GroupList.Entry> prunedSet = new ArrayList<>();
            // keep own groups of type 1 and all groups of type 0
            int index = 0;
            for (index = 0; index < groupEntries.length; ++  index) {
                GroupList.Entry currScopedGroupEntry = (GroupList.Entry) groupEntries[index];
                if (currScopedGroupEntry == null) {
                    continue;
                }
                // Type 1 groups pass only when their owner string equals the configured username.
                // Type 0 groups always pass, and all other types are dropped.
                if( currScopedGroupEntry.groupType == 1 &&
                        currScopedGroupEntry.getOwner().equals(service.getConfiguration().username)) {
                    prunedSet.add(currScopedGroupEntry);
                } else if (currScopedGroupEntry.groupType == 0) {
                    prunedSet.add(currScopedGroupEntry);
                }
            }
            groupEntries = prunedSet.toArray(new GroupList.Entry[prunedSet.size()]);
	    }
	}

	private void initAdapter() {
		// The list can only be built from service data, so without a service the activity shows a
		// toast and closes.
		if(service == null) {
            Debugger.w(TAG, "Fail initAdapter: null service");
			showToast(this, ResourceStrings.no_groups_present);
			finish();
			return;
		}

		// The order matters: resolveGroups fills groupEntries, sortGroupEntries reorders it, and
		// the adapter is then given that final array.
		if (resultType == 4) {
		    if (null == selectedContacts || null == groupIds) {
                Debugger.w(TAG, "Fail initAdapter: no groups");
                showToast(this, ResourceStrings.no_groups_present);
                finish();
                return;
            }
            resolveGroups();
            sortGroupEntries();
            resultList.setAdapter(new ListEntryAdapter(this, groupEntries, resultType, service.getConfiguration().customer));
		} else {
			resultList.setAdapter(new LmEntryAdapter(this, lmEntries, resultType, service.getConfiguration().customer));
		}
		// The listener is attached after the adapter, so clicks always index the array that the
		// adapter is showing.
		resultList.setOnItemClickListener(this);
        Debugger.i(TAG, "initAdapter");
	}

	/**
	 * Returning true lets the (empty) menu be displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//No menu items are added.
		return true;
	}

    private final static String TAG = "SRA";
}
