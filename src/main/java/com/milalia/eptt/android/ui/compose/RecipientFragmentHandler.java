/*
 * Handles the recents tab for the main activity on top of RecentCallsController, whose inherited
 * host and logTag fields it uses. Back presses and any added fragment lead to navigateBack. Only
 * while the pending UI state is recentsTab, navigateBack cleans up playback on the stack fragment
 * and switches the right-hand view to the map. When a RecordingFragment is showing, back posts
 * navigateBack to the UI thread instead of calling it directly. Most other listener callbacks are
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
import com.milalia.eptt.android.ui.RecentCallsController;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class RecipientFragmentHandler extends RecentCallsController implements FragmentListener {

    public RecipientFragmentHandler(MainActivity activity) {
        super(activity);
        // Assigned after super(activity) returns, so this tag is the one the log calls in this
        // class use.
        logTag = "RFH";
    }

    @Override
    public void setActivity(MainActivity value) {
        // Sets the inherited host field that every method here reads.
        host = value;
    }

    @Override
    public void onTabEntered() {
        // Entering recents shows the stack fragment; with no host uiState is null and nothing
        // happens.
        final MainTab uiState = (host != null ? host.getPendingUiState() : null);
        Debugger.i(logTag, "viewSelected: " + uiState);
        if (uiState == MainTab.recentsTab) {
            host.getFragmentHelper().setFragmentDisplayState(host.getFragmentHelper().stackFragment, true);
        }
    }

    @Override
    public boolean handleBack() {
        boolean consumed = false;
        final MainTab uiState = (host != null ? host.getPendingUiState() : null);
        if (uiState == MainTab.recentsTab) {
            final Fragment stackFragment = host.getFragmentHelper().stackFragment;
            Debugger.w(logTag, "onBackPressed: " + stackFragment + ", " + (stackFragment != null ? stackFragment.isVisible() : "null"));
            if (stackFragment != null && stackFragment.isVisible()) {
                if (stackFragment instanceof RecordingFragment) {
                    // A visible RecordingFragment gets navigateBack posted to the UI thread; every
                    // other case calls it right away below.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (host != null) {
                                Debugger.w(logTag, "onBackPressed goBack");
                                navigateBack();
                            }
                        }
                    });
                    consumed = true;
                }
            }
        }
        if (!consumed) {
            navigateBack();
        }
        // Back is reported handled in every case, including states other than recentsTab where
        // navigateBack changes nothing.
        return true;
    }

    @Override
    public void onTabLeaving() {
        Debugger.i(logTag, "viewUnselected");
    }

    @Override
    public boolean shouldRetain() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void refresh() {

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
    public void onFragmentReplaced(Fragment frag) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onIntEvent(int value) {

    }

    @Override
    public void onIntEventResumed(int value) {

    }

    @Override
    public void onFragmentAdded(Fragment frag) {
        if (host != null) {
            final MainTab uiState = host.getUiState();
            final MainTab nextState = host.getPendingUiState();
            Debugger.w(logTag, "onFragFinished: " + frag + ", " + uiState + ", " + nextState);

            // Every added fragment triggers navigateBack when a host exists; the logged states do
            // not affect the outcome.
            navigateBack();
        }
    }

    @Override
    public void onFragmentRemoved(Fragment frag) {
        // Only logs; nothing is refreshed when a fragment is removed.
        Debugger.i(logTag, "onFragResumed: " + frag);
    }

    @Override
    public void onFragmentMembersRemoved(Fragment frag, List value) {

    }

    @Override
    public void onFragmentTransition(Fragment frag, int transit, int enter, int errorCode) {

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
    public void updateEmptyState(TextView title, Button topButton) {

    }

    @Override
    public void onMessageReceived(Message msg) {

    }

    @Override
    public void setLayout(RelativeLayout menuPanel) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onStatusText(String text) {

    }

    @Override
    public void onFragmentMembersChanged(Fragment frag, List value) {

    }

    private void navigateBack() {
        // cleanupPlayback(true) runs before the tab switch; outside recentsTab, or without a host,
        // neither step happens.
        final MainTab uiState = (host != null ? host.getPendingUiState() : null);
        if (uiState == MainTab.recentsTab) {
            host.getFragmentHelper().stackFragment.cleanupPlayback(true);
            host.onTabChangedRightView(MainTab.mapTab);
        }
    }
}
