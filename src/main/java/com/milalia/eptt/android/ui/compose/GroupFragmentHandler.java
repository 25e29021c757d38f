/*
 * Handles the group tab's events for the main activity. Back presses and finished fragments send
 * the right-hand view back to the map tab, and member changes on a visible GroupPresenceFragment
 * refresh its member display. The activity is set in the constructor and can be swapped by
 * setActivity, and every use of it is guarded by a null check, so a handler without an activity
 * only logs. The member-change and member-removal callbacks post their refresh through
 * runOnUiThread, while onFragmentRemoved refreshes on the calling thread. Most other callbacks are
 * empty.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class GroupFragmentHandler implements FragmentListener {

    /**
     * Host used for tab switching and for posting to the UI thread; it may be null, and each use
     * checks for that.
     */
    private MainActivity activity;

    public GroupFragmentHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setActivity(MainActivity value) {
        // Later calls use this activity; passing null turns the tab switch and the posted
        // refreshes into no-ops.
        activity = value;
    }

    @Override
    public void onTabEntered() {
        Debugger.i("GFH", "viewSelected");
    }

    @Override
    public void onTabLeaving() {
        Debugger.i("GFH", "viewUnselected");
    }

    @Override
    public boolean handleBack() {
        // Back is always consumed: the map is requested and true is returned even when there is no
        // activity and nothing changed.
        returnToDefaultScreen();
        return true;
    }

    @Override
    public boolean shouldRetain() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void setLayout(RelativeLayout menuPanel) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onIntEvent(int value) {

    }

    @Override
    public void onIntEventResumed(int value) {

    }

    @Override
    public void populateMenu(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi, AdapterView.AdapterContextMenuInfo menuInfo) {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onMessageReceived(Message msg) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void updateEmptyState(TextView title, Button topButton) {

    }

    @Override
    public void onFragmentAdded(Fragment frag) {
        Debugger.w("GFH", "onFragFinished: " + frag);
        // Only a visible GroupPresenceFragment triggers the return to the map; a hidden one or any
        // other fragment type is only logged.
        if (frag != null && frag.isVisible()) {
            if (frag instanceof GroupPresenceFragment) {
                returnToDefaultScreen();
            }
        }
    }

    @Override
    public void onFragmentMembersChanged(final Fragment frag, final List value) {
        Debugger.i("GFH", "onPresenceUpdate: " + frag + ", " + value + ", " + (frag != null ? frag.isVisible() : "null"));
        if (frag != null && frag.isVisible()) {
            if (frag instanceof GroupPresenceFragment && activity != null) {
                // The refresh is posted so that the fragment's views are touched on the UI thread;
                // visibility is tested now, not when the runnable later runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final GroupPresenceFragment groupFrag = (GroupPresenceFragment) frag;
                        groupFrag.updateMembers();
                    }
                });
            }
        }
    }

    @Override
    public void onFragmentRemoved(Fragment frag) {
        Debugger.i("GFH", "onFragResumed: " + frag + ", " + (frag != null ? frag.isVisible() : "null") + ", " + (frag != null ? frag.isHidden() : "null"));
        // Unlike the two member callbacks, this refresh runs directly on the calling thread and
        // needs no activity.
        if (frag != null && frag.isVisible()) {
            if (frag instanceof GroupPresenceFragment) {
                GroupPresenceFragment groupFrag = (GroupPresenceFragment) frag;
                groupFrag.updateMembers();
            }
        }
    }

    @Override
    public void onFragmentMembersRemoved(final Fragment frag, List value) {
        Debugger.i("GFH", "onListData: " + value);
        if (frag != null && frag.isVisible()) {
            // Same UI-thread post as onFragmentMembersChanged; the value list is only logged, not
            // handed to the fragment.
            if (frag instanceof GroupPresenceFragment && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final GroupPresenceFragment groupFrag = (GroupPresenceFragment) frag;
                        groupFrag.updateMembers();
                    }
                });
            }
        }
    }

    @Override
    public void onFragmentReplaced(Fragment frag) {

    }

    @Override
    public void onFragmentTransition(Fragment frag, int transit, int enter, int errorCode) {

    }

    @Override
    public void onStatusText(String text) {

    }

    /**
     * Switches the right-hand view to the map tab; without an activity nothing happens.
     */
    private void returnToDefaultScreen() {
        if (activity != null) {
            activity.onTabChangedRightView(MainTab.mapTab);
        }
    }
}
