/*
 * Drives the map tab: it builds the options menu, answers menu choices and PTT and back presses,
 * and runs a presence refresh loop while the map is on screen. startRefreshTimer refreshes
 * presence and schedules refreshTimerListener on the service's alarm scheduler for 60 seconds.
 * When that expires, the listener calls startRefreshTimer again on the UI thread, so the loop
 * repeats until stopRefreshTimer cancels it or the map is no longer shown. startCall and endCall
 * set audioLocked and stop or restart the loop. The speaker state is static, so every instance
 * shares it.
 */
package com.milalia.eptt.android.ui;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.app.Fragment;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.android.ui.compose.FragmentListener;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

public class MapViewHolder implements FragmentListener {

    /**
     * One static toggle state shared by every holder; when true, the menu offers the earpiece
     * item.
     */
    private static boolean speakerOn = true;

    /**
     * Set by startCall when a call was already ongoing and cleared by endCall. While it is set and
     * a call is ongoing, the speaker item is hidden and toggling is refused.
     */
    private boolean audioLocked;

    /**
     * Hops to the UI thread before calling startRefreshTimer, which uses the activity and
     * reschedules this same task; that rescheduling is what makes the refresh periodic.
     */
    private final ExpirableTask refreshTimerListener = new ExpirableTask() {
        @Override
        public void expired() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTimer();
                    }
                });
            }
        }
    };

    MainActivity activity;

    public MapViewHolder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void populateMenu(Menu menu) {
        if (activity != null) {

            final boolean inCall = activity.isCallOngoing();
            final AudioControl voiceService = activity.getVoiceService();

            // The toggle state is re-read from isMicrophoneEnabled each time the menu is built,
            // and becomes false when there is no voice service.
            speakerOn = voiceService != null ? voiceService.isMicrophoneEnabled() : false;

            if (!activity.isCallMode() && activity.isFeatureEnabled(17)) {
                menu.add(196608, 21,
                        0, AppResources.ResourceStrings.refresh_label).setIcon(AppResources.DrawableRes.refresh_button);
            }
            // The map-config item appears only when no custom tile URL is set; a missing
            // configuration and an empty URL are treated alike.
            if (activity.getServiceConfiguration() == null || activity.getServiceConfiguration().customTileUrl == null
                    || activity.getServiceConfiguration().customTileUrl.length() == 0) {
                menu.add(196608, 211,
                        0, AppResources.ResourceStrings.config_map).setIcon(android.R.drawable.ic_menu_mapmode);
            }

            // The speaker item needs call mode, a voice service and no connected headset, and it
            // is hidden only while audio is locked during an ongoing call.
            if (activity.isCallMode() && (!audioLocked || !inCall) && voiceService != null && !voiceService.isHeadsetConnected()) {
                menu.add(Menu.NONE, 212, 0,
                        speakerOn ? AppResources.ResourceStrings.earpiece : AppResources.ResourceStrings.speaker);
            }
            // Outside call mode, the clustering item is offered; in call mode, the end-call item
            // appears instead, but not in split screen.
            if (!activity.isCallMode()) {
                menu.add(196608, 213,
                        0, AppResources.ResourceStrings.set_map_clustering_threshold).setIcon(android.R.drawable.ic_menu_mapmode);
            } else if (!activity.isSplitScreen()) {
                menu.add(196608, 214, 0, AppResources.ResourceStrings.endcall);
            }
        }
    }

    @Override
    public boolean pttButtonPressed() {
        // The press is taken when soft PTT is active. Otherwise it is taken only if a call could
        // be started from the map selection, and no call may already be active.
        boolean pttButtonPressed = (activity != null && activity.getService() != null) ?
                activity.getService().getListRequestDispatcher().isSoftPttActive() : false;
        // For example, with soft PTT inactive and no active call, the result is whatever
        // startCallFromMapSelection returns; with an active call, the press is not taken.
        if (!pttButtonPressed && activity != null && activity.getService() != null &&
                !activity.getService().getListRequestDispatcher().isSoftPttActive() && !activity.hasActiveCall()) {
            pttButtonPressed = activity.startCallFromMapSelection();
        }

        Debugger.i("MapVH", "pttButtonPressed: " + pttButtonPressed);
        return pttButtonPressed;
    }

    /**
     * Prepares the map as the shown view. It hides the list outside split screen and shows
     * contacts on the map unless in call mode. It then either starts the refresh loop or, during a
     * search, fetches location data once. Finally it activates the map layer and sets the tab
     * container's visibility.
     */
    @Override
    public void onReset() {
        if (activity != null) {
            Debugger.i("MapVH", "viewSelected: " + activity.getMapLayer()
                    + ", " + activity.getUiState() + ", " + activity.getContactsLoaded());
            if (!activity.isSplitScreen()) {
                activity.setListVisibility(View.GONE);
            }
            if (!activity.isCallMode()) {
                activity.showContactsOnMap();
            }
            if (!activity.isSearchActive()) {
                startRefreshTimer();
            } else {
                activity.fetchLocationData(false);
            }
            if (activity.getMapLayer() != null) {
                // If the activity is marked busy, the layer is not activated here; the busy flag
                // is cleared instead.
                if (!activity.getBusy()) {
                    activity.getMapLayer().setActive(true);
                } else {
                    activity.setBusy(false);
                }
            }
            if (!activity.isSplitScreen()) {
                final Configuration nvpf = activity.getServiceConfiguration();
                // Hide the tab container when soft PTT is disabled
                if (nvpf != null && nvpf.disableSoftPtt.use) {
                    activity.getTabContainer().setVisibility(View.GONE);
                } else {
                    activity.getTabContainer().setVisibility(View.VISIBLE);
                }
            }

            activity.acquireWakeLock(false);
            activity.requestMapFocus();
        }
    }

    @Override
    public void onMessageReceived(Message busyMsg) {
        Debugger.s("MapVH", "message: " + busyMsg);
        // Nothing is shown once the activity is finishing; otherwise dialog 9 and the compose
        // context are cleared before the message appears.
        if (activity != null && !activity.isFinishing()) {
            activity.removeDialog(9);
            activity.setDialogsVisible(false);
            activity.clearComposeContext();
            activity.showMessage(busyMsg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Debugger.i("MapVH", "onOptionsItemSelected: " + item + ", " + (activity != null ? activity.isBound() : null)
                + ", " + (activity != null ? activity.getMapLayer() : null));
        // If the service has been unbound...
        if (!(activity != null && activity.isBound() && activity.getMapLayer() != null)) {
            return false;
        }
        Debugger.i("MapVH", "onOptionsItemSelected: " + item);

        // Each handled item returns true even when nothing changes, as when the speaker toggle
        // below is refused.
        switch (item.getItemId()) {
        case 21: {
            activity.refreshPresence(true);
            return true;
        }
        case 211: {
            activity.showDialog(46);
            return true;
        }
        case 212: {
            boolean inCall = activity != null ? activity.isCallOngoing() : false;

            // Toggle voice output switcher
            final AudioControl voiceService = activity != null ? activity.getVoiceService() : null;
            Debugger.i("MapVH", "toggle speaker: " + (speakerOn ? "on -> off" : "off -> on") + ", voice=" + voiceService);

            // The toggle is refused while audio is locked in an ongoing call or a headset is
            // connected; the static flag and the voice service change together so they stay in
            // step.
            if (voiceService != null && !(audioLocked && inCall) && !voiceService.isHeadsetConnected()) {
                speakerOn = !speakerOn;
                voiceService.setSpeakerEnabled(speakerOn);
            }
            return true;
        }
        case 213: {
            // The clustering menu item (213) is handled by saving the map zoom.
            activity.saveMapZoom();
            return true;
        }
        case 214: {
            return endCallFromMenu();
        }
        default:
            return false;
        }
    }

    @Override
    public void pause() { // AKA onPause
        Debugger.i("MapVH", "onPause: " + (activity != null ? activity.getMapLayer() : null));
        // Stops the loop first, then pauses, stops and releases the map layer in that order;
        // onLoadStarted, by contrast, only pauses it.
        stopRefreshTimer();

        // Notify listeners to pause
        if (activity != null && activity.getMapLayer() != null) {
            activity.getMapLayer().pause();
            activity.getMapLayer().stop();
            activity.getMapLayer().release();
        }
    }

    @Override
    public void refresh() { // AKA onResume
        Debugger.i("MapVH", "onResume");
        if (activity != null) {
            if (!activity.isSearchActive()) {
                startRefreshTimer();
            } else {
                activity.fetchLocationData(false);
            }
        }
    }

    /**
     * The work is posted to the UI thread, and the activity is checked again inside the runnable
     * because setActivity may replace it before the runnable runs.
     */
    @Override
    public void onLoadStarted() {
        Debugger.i("MapVH", "viewUnselected: " + (activity != null ? activity.getMapLayer() : activity));

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRefreshTimer();
                    // Notify listeners to pause
                    if (activity != null && activity.getMapLayer() != null) {
                        activity.getMapLayer().pause();
                    }
                }
            });
        }
    }

    @Override
    public boolean handleBack() {
        // During a call, back opens dialog 26 and is consumed; otherwise false leaves the key to
        // other handling.
        if (activity != null && activity.isInCall()) {
            Debugger.i("MapVH", "BACK KEY PRESSED, end call");
            activity.showDialog(26);
            return true;
        }
        return false;
    }

    @Override
    public void setLayout(RelativeLayout layout) {
        // During a call the toolbar layout is hidden; otherwise the activity fills it with its
        // default items.
        if (activity != null) {
            if (activity.isInCall()) {
                layout.setVisibility(View.GONE);
            } else {
                activity.handleDefaultToolbarItems(layout);
            }
        }
    }

    private boolean endCallFromMenu() {
        if (activity != null && activity.getCallHandler() != null) {
            activity.getCallHandler().hangUp();
            return true;
        }
        return false;
    }

    /**
     * A subscriber of -1 leaves the loop stopped; any other value restarts it, which still does
     * nothing unless the map is shown.
     */
    public void endCall(int subscriber) {
        Debugger.i("MapVH", "endCall: " + subscriber);

        audioLocked = false;
        if (subscriber != -1) {
            startRefreshTimer();
        }
    }

    /**
     * Without a voice service this returns before touching audioLocked or the loop, so any running
     * refresh continues.
     */
    public void startCall(SortableEntry sentry) {
        final AudioControl voiceService = activity != null ? activity.getVoiceService() : null;
        Debugger.i("MapVH", "startCall vha=" + Integer.toHexString(System.identityHashCode(activity)) + ", voice="
                + voiceService + ", " + sentry.getCallType());

        if (voiceService == null) {
            return;
        }

        speakerOn = voiceService.isMicrophoneEnabled();
        // Records whether a call was already ongoing; this lock hides and blocks the speaker
        // toggle until endCall clears it.
        audioLocked = activity != null ? activity.isCallOngoing() : false;

        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        // The timer only runs while the map is shown on either side
        final boolean mapViewSliceOn = activity != null && activity.getViewStateHolder() != null &&
                (activity.getViewStateHolder().current == MainTab.mapTab ||
                activity.getViewStateHolder().rightViewTab == MainTab.mapTab);
        Debugger.i("MapVH", "startRefreshTimer: " + mapViewSliceOn);
        // When the map is shown in either pane, presence is refreshed at once and then every 60000
        // ms (one minute) through refreshTimerListener; without an alarm scheduler, only this
        // single refresh happens.
        if (mapViewSliceOn) {
            activity.refreshPresence(false);
            if (activity.getService() != null && activity.getService().getAlarmScheduler() != null) {
                activity.getService().getAlarmScheduler().schedule(refreshTimerListener, 60000L);
            }
        }
    }

    private void stopRefreshTimer() {
        Debugger.i("MapVH", "stopRefreshTimer");
        if (activity != null && activity.getService() != null && activity.getService().getAlarmScheduler() != null) {
            // Cancels any pending run of the listener, which ends the refresh loop until
            // startRefreshTimer is called again.
            activity.getService().getAlarmScheduler().cancel(refreshTimerListener);
        }
    }

    @Override
    public void onFragmentRemoved(Fragment fragment) {
        Debugger.i("MapVH", "onFragResumed: " + fragment);
        if (activity != null) {
            activity.resumeMapFragment();
        }
    }

    @Override
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFragmentAdded(Fragment fragment) {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public void showMessage(int slot) {

    }

    @Override
    public void onFragmentReplaced(Fragment fragment) {

    }

    @Override
    public void onFragmentMembersChanged(Fragment fragment, List members) {

    }

    @Override
    public void onFragmentMembersRemoved(Fragment fragment, List members) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onFragmentTransition(Fragment fragment, int transit, int enterAnim, int exitAnim) {

    }

    @Override
    public void onTabFocused() {

    }

    @Override
    public void onListFocusLost() {

    }

    @Override
    public boolean isPttEnabled() {
        return false;
    }

    @Override
    public void updateEmptyState(TextView subtitle, Button reset) {
    }

    @Override
    public void onStatusText(String title) {

    }

    @Override
    public void onPermissionResult(int level) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

}
