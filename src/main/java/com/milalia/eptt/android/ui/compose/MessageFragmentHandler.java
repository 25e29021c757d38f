/*
 * Drives the message tabs for the main activity: it opens received messages in the detail pane,
 * handles back presses while composing, and passes send results to the list adapter. Most
 * decisions read activity.getPendingUiState(), so the same call acts differently under messagesTab
 * and sendMessageTab, and under any other state returnToDefaultScreen does nothing. Fragment work
 * is posted with runOnUiThread, and each runnable checks the activity for null again because
 * setActivity can change it before the runnable runs. onFragmentRemoved replays the activity's
 * pending message through onMessageReceived when the message view is visible again.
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

import com.milalia.eptt.android.map.AppResources.Id;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class MessageFragmentHandler implements FragmentListener {

    private MainActivity activity;

    public MessageFragmentHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setActivity(MainActivity value) {
        activity = value;
    }

    @Override
    public void onTabEntered() {
        // With no activity uiState stays null, so the comparison fails and the activity calls
        // below are never reached.
        final MainTab uiState = (activity != null ? activity.getPendingUiState() : null);
        Debugger.i("MFH", "viewSelected: " + uiState);
        if (uiState == MainTab.sendMessageTab) {
            // Entering the compose tab makes the right-view fragment visible.
            activity.getFragmentHelper().setFragmentDisplayState(activity.getFragmentHelper().rightViewFragment, true);
        }
    }

    @Override
    public void onTabLeaving() {
        Debugger.i("MFH", "viewUnselected");
    }

    @Override
    public boolean handleBack() {
        boolean consumed = false;
        final MainTab uiState = (activity != null ? activity.getPendingUiState() : null);
        // On the compose screen a visible SendMessageFragment first gets to close its recipient
        // picker; the screen leaves compose only when hideRecipientSelectionIfShown returns false.
        if (uiState == MainTab.sendMessageTab) {
            final Fragment frag = activity.getFragmentHelper().rightViewFragment;
            Debugger.w("MFH", "onBackPressed: " + frag + ", " + (frag != null ? frag.isVisible() : "null"));
            if (frag != null && frag.isVisible()) {
                if (frag instanceof SendMessageFragment) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                Debugger.w("MFH", "onBackPressed selector");
                                final SendMessageFragment sendFrag = (SendMessageFragment) frag;
                                if (!sendFrag.hideRecipientSelectionIfShown()) {
                                    returnToDefaultScreen();
                                }
                            }
                        }
                    });
                    // Marked consumed as soon as the runnable is posted, so the direct return
                    // below is skipped and the decision is left to the runnable.
                    consumed = true;
                }
            }
        }
        if (!consumed) {
            returnToDefaultScreen();
        }
        // The back press is reported as handled whatever branch ran.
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
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onFragmentReplaced(Fragment frag) {

    }

    @Override
    public void onMessageReceived(final Message msg) {
        if (activity != null) {
            final Fragment frag = activity.getFragmentHelper().detailFragment;
            // detailFragment is placed into the right-view layout before the type check, so it is
            // swapped in even when it is not a ViewMessageFragment.
            activity.getFragmentHelper().replaceFragment(Id.rightViewFragLayout, frag);
            Debugger.w("MFH", "message: " + msg + ", " + frag + ", " + (frag != null ? frag.isVisible() : "null"));
            if (frag != null && frag instanceof ViewMessageFragment) {
                // On the UI thread the handler removes dialog 9, sends msg.mid to the service with
                // the value 1, clears the in-progress flag and, when composing, the compose
                // context, all before the message is drawn.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            activity.removeDialog(9);
                            activity.sendToService(msg.mid, 1);
                            activity.setMessageInProgress(false);
                            final MainTab uiState = activity.getPendingUiState();
                            if (uiState == MainTab.sendMessageTab) {
                                activity.clearComposeContext();
                            }

                            final ViewMessageFragment messageFrag = (ViewMessageFragment) frag;
                            messageFrag.showMessage(msg);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onIntEvent(int value) {

    }

    @Override
    public void onIntEventResumed(int value) {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onFragmentAdded(Fragment frag) {
        if (activity != null) {
            final MainTab uiState = activity.getUiState();
            final MainTab nextState = activity.getPendingUiState();
            Debugger.w("MFH", "onFragFinished: " + frag + ", " + uiState + ", " + nextState);

            // Any added fragment sends the tabs back; the current and pending states are logged
            // but do not change the outcome.
            returnToDefaultScreen();
        }
    }

    @Override
    public void onFragmentRemoved(Fragment frag) {
        // The pending message is fetched up front but replayed only for a visible
        // ViewMessageFragment while an activity exists and the message is non-null.
        final Message msg = (activity != null ? activity.getPendingMessage() : null);
        Debugger.i("MFH", "onFragResumed: " + frag);
        if (frag != null && frag.isVisible()) {
            if (frag instanceof ViewMessageFragment && activity != null) {
                if (msg != null) {
                    onMessageReceived(msg);
                }
            }
        }
    }

    @Override
    public void onFragmentMembersRemoved(Fragment frag, List value) {

    }

    @Override
    public void onFragmentTransition(Fragment frag, int transit, int enter, int errorCode) {
        Debugger.i("MFH", "onMessageResult: " + frag + ", " + transit + ", " + enter + ", " + errorCode);
        // Only transit 2 with errorCode 0 reaches the adapter, with enter passed on as the result
        // code; e.g. (2, 5, 0) forwards 5, while (2, 5, 1) or (1, 5, 0) are only logged.
        if (transit == 2) {
            if (errorCode == 0) {
                if (activity != null) {
                    activity.getListDataAdapter().onResultCode(enter);
                }
            }
        }
    }

    @Override
    public void onStatusText(String title) {

    }

    @Override
    public void updateEmptyState(TextView title, Button topButton) {

    }

    @Override
    public void onFragmentMembersChanged(Fragment frag, List value) {

    }

    private void returnToDefaultScreen() {
        final MainTab uiState = (activity != null ? activity.getPendingUiState() : null);
        // messagesTab goes to the map; sendMessageTab clears the compose context first and then
        // leaves compose; any other state, or no activity, does nothing.
        if (uiState == MainTab.messagesTab) {
            activity.onTabChangedRightView(MainTab.mapTab);
        } else if (uiState == MainTab.sendMessageTab) {
            activity.clearComposeContext();
            activity.goBackFromSendMessage();
        }
    }

}
