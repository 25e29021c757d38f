/*
 * Tab listener for the selector view that only logs tab entry and exit, while every other callback
 * is empty or returns false. Because handleBack returns false, a back press on this tab is left to
 * the caller, whereas the group, message and recents handlers always consume it.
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
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class SelectorFragmentHandler implements FragmentListener {

    private MainActivity activity;

    public SelectorFragmentHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setActivity(MainActivity value) {
        // Later calls see this activity; no step here depends on it being non-null.
        activity = value;
    }

    @Override
    public void onTabEntered() {
        Debugger.i("SFH", "viewSelected");
    }

    @Override
    public void onTabLeaving() {
        Debugger.i("SFH", "viewUnselected");
    }

    @Override
    public boolean isBusy() {
        // Never reports itself busy.
        return false;
    }

    @Override
    public boolean handleBack() {
        // Returning false leaves the back press unhandled by this tab.
        return false;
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
        // Menu selections are not handled here, so the caller keeps processing them.
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi, AdapterView.AdapterContextMenuInfo menuInfo) {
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

    }

    @Override
    public void onFragmentRemoved(Fragment frag) {

    }

    @Override
    public void onFragmentMembersChanged(Fragment frag, List value) {

    }

    @Override
    public void onFragmentMembersRemoved(Fragment frag, List value) {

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
}
