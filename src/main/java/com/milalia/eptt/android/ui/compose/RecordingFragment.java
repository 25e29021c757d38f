/*
 * Shows the recorded talk bursts of one call in a list with play/pause and skip controls, and
 * drives a RecordedCallPlayer obtained from the host activity, which must implement
 * RecordingListener. On every resume, or on refresh, initView binds the views, restores or creates
 * the TalkBurstRecord that holds the playback state, builds the list adapter and registers this
 * fragment as the player's listener. Player callbacks forward the event to the host when attached,
 * then hop to the UI thread to update state, icons, time labels, progress bar and list. When a
 * burst completes, the next burst or the one the user tapped is queued on the host's scheduler and
 * started later. On pause the state is written back into the host's PendingMessageState while a
 * call is active, the object initData reads it from.
 */
package com.milalia.eptt.android.ui.compose;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.RequestScheduler;
import com.milalia.eptt.android.ui.DialogHelper;
import com.milalia.eptt.android.ui.RecordingListAdapter;
import com.milalia.eptt.android.ui.TalkBurstRecord;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class RecordingFragment extends Fragment implements
        View.OnClickListener, RecordedCallPlayerInterface.Listener {

    private static final String TAG = "RECF";

    /**
     * Playback state shared by UI code and player callbacks: state (0 idle, 1 playing, 2 paused),
     * the current burst and frame counters; replaced by initData and cleared in place by
     * resetState.
     */
    private TalkBurstRecord playbackState;

    private long recordingId;

    private RecordingListAdapter adapter;

    private ListView listView;
    /**
     * Bursts of the current call as returned by the player; list positions and each burst's index
     * are used interchangeably, for example in playbackError and handlePlaybackComplete.
     */
    private List<RecordedTalkBurst> bursts;
    /**
     * Burst the user tapped while another was playing or paused; held until the stop completes,
     * then handlePlaybackComplete plays it instead of the following burst and clears it.
     */
    private RecordedTalkBurst pendingBurst;
    private String username;
    private RecordingListener listener;

    /**
     * Background of the play/pause button captured in initView and reapplied to the skip buttons
     * when they are enabled, since disabling replaces theirs with transparent.
     */
    private Drawable buttonBackground;
    /**
     * Row last highlighted by scrollToItem, compared with the visible range when scrolling comes
     * to rest.
     */
    private int selectedPosition;
    /**
     * Total frame count times 20, the same scale formatTime reads as milliseconds.
     */
    private long totalDuration;

    /**
     * Task that starts the next burst; a new instance is made by each initView, and that instance
     * is what cancelTimer passes to isScheduled and cancel.
     */
    private DelayedPlayback timer;

    /**
     * Set by initData from the host's player; events come back through the Listener methods below.
     */
    public RecordedCallPlayer player;

    /**
     * Turned on when the user scrolls or the highlighted row leaves view, and off by
     * selectListItem.
     */
    private boolean autoScrollSuppressed = false;

    public RecordingFragment() {

        Debugger.i(TAG, "RecordingFragment");

    }

    /**
     * The host activity must implement RecordingListener; otherwise attaching fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RecordingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RecordingFragment.Listener");
        }

        Debugger.i(TAG, "onAttach: " + listener);
    }

    /**
     * After dropping the host reference, clears the framework Fragment's private
     * mChildFragmentManager field by reflection. If the field can't be found or written, the
     * checked exception is rethrown as a RuntimeException, so detach fails instead of continuing.
     */
    @Override
    public void onDetach() {
        Debugger.i(TAG, "onDetach");
        super.onDetach();
        listener = null;

        Field fragmentManager = null;
        try {
            fragmentManager =
                    Fragment.class.getDeclaredField("mChildFragmentManager");
            fragmentManager.setAccessible(true);

            fragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {

            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {

            throw new RuntimeException(e);
        }

    }

    /**
     * Inflates without attaching to the container; all wiring is left to initView, which runs from
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreateView");

        View view =
                inflater.inflate(AppResources.Layout.recording_view_frag,
                        container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // userShortView is computed from the host only for the log line and has no other effect.
        boolean userShortView = false;
        if (listener != null) {
            userShortView = listener.isHeaderHidden() && listener.isCallEnded();
        }

        Debugger.i(TAG, "onViewCreated: " + userShortView + ", " + view + ", " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        Debugger.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds listeners, adapter and state on every resume; initView returns early if the view is
     * gone.
     */
    @Override
    public void onResume() {
        Debugger.i(
                TAG, "onResume: " + (playbackState != null ? playbackState.state : null));

        super.onResume();

        if (listener != null) {
            initView(listener.getCallPlayer(), listener.getCall(), listener.getConfiguration4());
        }
    }

    @Override
    public void onPause() {
        Debugger.i(
                TAG,
                "onPause in: "
                        + playbackState
                        + ", "
                        + player
                        + ", "
                        + isRemoving()
                        + ", "
                        + (getActivity() != null ? getActivity().isFinishing()
                        : true));

        // isRemoving() is passed as the finishing flag: true stops and resets playback, false only pauses
        // it.
        cleanupPlayback(isRemoving());
        // The host is told only after playback has been paused or stopped and the state has been
        // saved.
        if (listener != null) {
            listener.onRecordingPaused(this);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Debugger.i(TAG, "onStop " + (playbackState != null ? playbackState.state + ", " : "") + isRemoving());
        super.onStop();
    }

    /**
     * Three cases: while playing and not finishing, the player is paused and state becomes 2; when
     * finishing, the player is stopped, state goes to 0, and then the record, time labels,
     * progress bar and skip buttons are reset; a paused or idle player that is not finishing is
     * left alone.
     */
    public void cleanupPlayback(boolean finishing) {
        if (playbackState != null && player != null) {
            Debugger.i(
                    TAG,
                    "cleanup " + playbackState.state + ", " + isRemoving() + ", " + finishing);
            if (playbackState.state == 1
                    && !finishing) {
                player.pause();
                setState(playbackState.talkBurst,
                        2);
            } else if (finishing) {
                player.stop();
                setState(playbackState.talkBurst,
                        0);
            }
        }
        // Runs even with no player or record, so the view returns to its zero position; resetState
        // creates a record if none exists.
        if (finishing) {
            resetState();
            updateTimeLabels(0);
            updateProgressBar(0, false);

            disableSkipButtons();
        }

        // Runs after the reset; if it cancels a queued next-burst task it also sets state 0
        // through setState.
        cancelTimer();

        // While a call is active, the host's player state must be a PendingMessageState; the
        // current record is stored in it and handed to setUiState, and initData reads playerRecord
        // back from the same getPlayerState call.
        if (listener != null && listener.isCallActive()) {
            if (listener.getCallEvents() != null) {
                PendingMessageState state = (PendingMessageState) listener.getPlayerState();
                state.playerRecord = playbackState;
                listener.getCallEvents().setUiState(state);
            }
        }
    }

    /**
     * Synchronized with handlePlaybackComplete. Stops and resets fully (finishing true) before
     * rebuilding against the host's current player and call; the call argument is only logged.
     */
    public synchronized void refresh(TimedCallHistEntry call) {
        Debugger.i(TAG, "refresh " + call + ", " + listener);
        // Stop playing
        cleanupPlayback(true);

        if (listener != null) {
            initView(listener.getCallPlayer(), listener.getCall(), listener.getConfiguration4());
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches by view id to the three buttons registered in setupView.
        int id = view.getId();
        if (id == AppResources.Id.skip_back_button) {
            skipBack();
        } else if (id == AppResources.Id.skip_forward_button) {
            skipForward();
        } else if (id == AppResources.Id.play_pause_button) {
            togglePlayPause();
        }

    }

    /**
     * The flag ends true when the list is null or empty, when the burst isn't in it, or when error
     * is requested, so passing false clears it only for a burst of the current list. A null burst
     * is ignored.
     */
    private void setBurstError(RecordedTalkBurst burst,
                               boolean error) {
        if (burst == null) {
            return;
        }
        // Check burst is included in the set of recordings available for this call
        burst.error = bursts == null || bursts.size() <= 0 || bursts.indexOf(burst) < 0 || error;
    }

    // Playback states: 0 idle, 1 playing, 2 paused
    private void togglePlayPause() {
        // With no record the state is taken as 0; with no current burst the first list item is
        // used. Idle starts the burst, playing pauses and cancels any queued next burst, paused
        // resumes; a failed play or resume returns to 0 and shows operation failure 33. Idle with
        // no burst at all starts nothing and stays 0.
        int state = playbackState != null ? playbackState.state : 0;
        RecordedTalkBurst burst =
                playbackState != null ? playbackState.talkBurst : null;

        // Returns before touching the player when initData has not built an adapter.
        if (adapter == null) {
            return;
        }
        if (burst == null && adapter.getCount() > 0) {
            burst = adapter.getBurst(0);
        }

        Debugger.i(TAG, "onPlayPause: " + state);
        if (state == 0) {

            // Start playing
            if (burst != null) {
                if (!player.play(burst)) {
                    state = 0;
                    showOperationFailure(33);
                } else {
                    enableSkipButtons();
                    // Highlight the item in the talk burst list
                    selectListItem(burst.index);
                    state = 1;
                }
            }
        } else if (state == 1) {
            // Pause playing
            player.pause();
            cancelTimer();
            state = 2;
        } else { // Paused
            // Resume playing
            if (!player.resume()) {
                state = 0;
                showOperationFailure(33);
            } else {
                enableSkipButtons();
                state = 1;
            }
        }

        // setState also refreshes the icon and adapter; a first-item fallback chosen above becomes
        // the current burst here.
        setState(burst, state);
    }

    /**
     * Writes burst and state into the record only when one exists, then shows the pause icon for
     * state 1 and the play icon otherwise. Needs a non-null adapter, since the record is always
     * handed to it.
     */
    private void setState(RecordedTalkBurst burst, int state) {
        Debugger.s(
                TAG,
                "setState: " + state + ", " + (burst != null ? burst.getFilename() : null)
                        + ", " + (playbackState != null ? playbackState.state : null));

        if (playbackState != null) {
            playbackState.talkBurst = burst;
            playbackState.state = state;
        }

        boolean playNotPause =
                (playbackState != null)
                        && (playbackState.state == 1);

        updatePlayIcon(playNotPause);

        adapter.setPlayback(playbackState);
    }

    /**
     * Joins the two resource strings with ": " into a long toast; nothing is shown when detached.
     */
    public void showErrorToast() {
        if (getActivity() != null) {
            String errorStr =
                    getActivity().getString(AppResources.ResourceStrings.errorOperationNotAllowed)
                            + ": "
                            + getActivity().getString(AppResources.ResourceStrings.remedyTryAgainOrContactSupport);

            Toast.makeText(getActivity(), errorStr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reason code is set on DialogHelper even when detached; with an activity, dialog 0 is
     * removed and dialog 17 shown through the activity's managed dialogs.
     */
    public void showOperationFailure(int reasonCode) {
        Debugger.i(TAG, "showOperationFailure: " + reasonCode);

        DialogHelper.setReasonCode(reasonCode);
        if (getActivity() != null) {
            getActivity().removeDialog(0);
            getActivity().showDialog(17);
        }
    }

    private void showPauseIcon() {
        if (getActivity() != null) {

            // Posted with runOnUiThread so player callbacks can call it from any thread; the view
            // is looked up when the runnable runs, and nothing happens if getView() is null by then.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton playPauseButton =
                            (getView() != null ? (ImageButton) getView()
                                    .findViewById(AppResources.Id.play_pause_button)
                                    : null);
                    if (playPauseButton != null) {
                        playPauseButton.setImageDrawable(getResources()
                                .getDrawable(AppResources.DrawableRes.pause));
                    }
                }
            });
        }
    }

    /**
     * Same as showPauseIcon but with the play drawable, and with the same late view lookup on the
     * UI thread.
     */
    private void showPlayIcon() {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton playPauseButton =
                            (getView() != null ? (ImageButton) getView()
                                    .findViewById(AppResources.Id.play_pause_button)
                                    : null);
                    if (playPauseButton != null) {
                        playPauseButton.setImageDrawable(getResources()
                                .getDrawable(AppResources.DrawableRes.play));
                    }
                }
            });
        }
    }

    /**
     * Update the playback state to show the play icon or the pause icon
     */
    private void updatePlayIcon(boolean playNotPause) {
        // Called from both UI-thread code and initView; the posted runnables make either safe to
        // call off the UI thread.
        if (playNotPause) {
            // Show the pause icon
            showPauseIcon();
        } else {
            // Show the play icon
            showPlayIcon();
        }
    }

    /**
     * Highlights the current burst's row, then asks the player to jump back; a refused skip marks
     * the burst as errored, a successful one is reported to the host. Needs a record with a
     * current burst whenever player is set.
     */
    private void skipBack() {
        if (player != null) {
            selectListItem(this.playbackState.talkBurst.index);

            if (!player.skipReverse()) {
                setBurstError(playbackState.talkBurst, true);
            } else {
                if (listener != null) {
                    listener.skipBack();
                }

                Debugger.i(TAG, "Skip backwards voice recording playback by 10s");
            }
        }
    }

    /**
     * Mirror of skipBack: same highlight, error marking on refusal and host notice on success, but
     * jumping forward.
     */
    private void skipForward() {
        if (player != null) {
            selectListItem(this.playbackState.talkBurst.index);

            if (!player.skipForward()) {
                setBurstError(playbackState.talkBurst, true);
            } else {
                if (listener != null) {
                    listener.skipForward();
                }

                Debugger.i(TAG, "Skip forwards voice recording playback by 10s");
            }
        }
    }

    /**
     * Order matters: setupView binds listView, which initData needs to attach the adapter, and
     * initData sets playbackState, which every later step reads. Returns early when there is no
     * view.
     */
    private void initView(RecordedCallPlayer callPlayer, TimedCallHistEntry call, Configuration config) {

        View currentView = getView();
        Debugger.i(TAG, "init: " + currentView);
        if (currentView == null) {
            return;
        }

        setupView();

        initData(callPlayer, call, config);

        // Reflects a restored record: the pause icon shows only if it was saved as playing.
        updatePlayIcon(playbackState.state == 1);

        // If ImageButton's layout is changed to RTL, the below RTL settings can be removed:
        int[] skipButtons = new int[]{
                AppResources.Id.media_buttons_layout,
                AppResources.Id.call_progress_layout
        };

        // Remember the play button's background to restore it on the skip buttons when they are enabled.
        ImageButton mediaLayout =
                (ImageButton) currentView.findViewById(AppResources.Id.play_pause_button);
        buttonBackground = mediaLayout != null ? mediaLayout.getBackground() : null;

        // Disable skip buttons, these will be enabled when playing back is in progress.
        disableSkipButtons();

        for (int id : skipButtons) {
            View layout = currentView.findViewById(id);

            if (layout != null) {
                layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }

        // A fresh task per init; a task from an earlier init that is still queued is no longer the
        // one cancelTimer checks.
        timer = new DelayedPlayback();
        // Try to resume playback
        if (playbackState.state == 2 && callPlayer != null && call != null) {
            // A restored paused record is resumed; if resume fails, state stays 2. Example: saved
            // state 2, resume returns false, so setState(burst, 2).
            boolean caresume = callPlayer.resume();
            setState(playbackState.talkBurst, caresume ? 1
                    : 2);
        }

        AudioControl controller = (listener != null) ? listener.getVolumeController() : null;

        // Integer.MIN_VALUE is what reaches setVolumeControlStream when the host gives no
        // controller.
        int mode = Integer.MIN_VALUE;
        if (controller != null) {
            controller.startAudio();
            controller.resume();
            mode = controller.getStreamType();
        }

        Debugger.i(
                TAG, "init: Set volume control stream to " + mode);
        if (getActivity() != null) {
            getActivity().setVolumeControlStream(mode);
        }

        // Accessibility text for the time labels and progress bar; the progress text uses the
        // record's priority (current frame position) and flags (total frames).
        currentView.findViewById(AppResources.Id.total_time_played).setContentDescription(
                getString(AppResources.ResourceStrings.appium_time_total_or_played));

        currentView.findViewById(AppResources.Id.total_time_remaining).setContentDescription(
                getString(AppResources.ResourceStrings.appium_time_remaining));

        currentView.findViewById(AppResources.Id.all_recordings_played_progress).setContentDescription(
                String.format(getString(AppResources.ResourceStrings.appium_progress),
                        String.valueOf(playbackState.priority),
                        String.valueOf(playbackState.flags)));

    }

    /**
     * Restores the saved record from the host's PendingMessageState when present, otherwise starts
     * a new one, and tells the host. Without a player it shows failure 33 and returns, keeping any
     * earlier player field; without a call it returns before the list is built. The adapter is
     * built only while attached to an activity.
     */
    private void initData(RecordedCallPlayer callPlayer, TimedCallHistEntry call, Configuration config) {

        PendingMessageState playerState;
        if (listener != null) {
            playerState = (PendingMessageState) listener.getPlayerState();
        } else {
            playerState = null;
        }

        playbackState =
                (playerState != null && playerState.playerRecord != null) ? playerState.playerRecord : new TalkBurstRecord();

        if (listener != null) {
            listener.onRecordingStateChanged(playerState);
        }

        Debugger.w(
                TAG, "initData: " + callPlayer);
        if (callPlayer == null) {
            Debugger.w(TAG,
                    "Fail initData: " + recordingId);
            showOperationFailure(33);
            return;
        }

        player = callPlayer;
        callPlayer.setListener(this);

        if (call == null) {
            Debugger.e(TAG, "call is null");
            return;
        }

        // This list drives frame offsets, next-burst lookup and error flags for the rest of the
        // fragment.
        bursts = callPlayer.getRecordedTalkBursts(call);

        username = (config != null ? config.username : null);

        if (getActivity() != null) {
            adapter = new RecordingListAdapter(getActivity(), call, bursts,
                    username);
        }
        if (listView == null || adapter == null) {
            Debugger.e(TAG, "Fail initData: lv=" + listView
                    + ", a=" + adapter);
            return;
        }
        // This local named listener shadows the RecordingListener field for the rest of initData.
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // At rest, suppression turns on when the highlighted row is outside the
                    // visible range; for example first 5, last 12 and selectedPosition 3 gives
                    // true.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        autoScrollSuppressed =
                                (listView.getFirstVisiblePosition() > selectedPosition) ||
                                        (selectedPosition > listView.getLastVisiblePosition()) ?
                                        true : false;
                        break;
                    // Any user-driven scroll or fling turns suppression on.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        autoScrollSuppressed = true;
                        break;
                    default:
                        break;
                }

                Debugger.i(TAG, "onScrollStateChanged " + scrollState + ", " +
                        listView.getFirstVisiblePosition() + ", " +
                        selectedPosition + ", " +
                        listView.getLastVisiblePosition() + ", " +
                        autoScrollSuppressed);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
        listView.setOnScrollListener(listener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                Debugger.i(TAG, "class " + parent.getItemAtPosition(position).getClass() + "position " + position);
                final RecordedTalkBurst burst = (RecordedTalkBurst) parent.getItemAtPosition(position);

                // A tap on a different burst, compared by timestamp, while playing or paused stops
                // the player and defers the new burst to handlePlaybackComplete; a tap on the same
                // burst, or any tap while idle, makes it current and toggles at once.
                if (playbackState != null && burst != null) {
                    if (playbackState.state == 1 ||
                            playbackState.state == 2) {
                        // Currently playing
                        if (playbackState.talkBurst != null &&
                                !playbackState.talkBurst.timestamp.equals(burst.timestamp)) {
                            // If the user has touched a new talk burst then stop the current task
                            // and store the new burst pending the handling of the stop response
                            // callback in handlePlaybackComplete().
                            callPlayer.stop();
                            setState(playbackState.talkBurst, 0);
                            // Set the new item in the list:
                            pendingBurst = burst;
                        } else {
                            playbackState.talkBurst = burst;
                            pendingBurst = null;
                        }
                    } else { // We are not currently playing a burst
                        playbackState.talkBurst = burst;
                        pendingBurst = null;
                    }
                }
                if (pendingBurst == null) {
                    // Either will play the selected talk burst, or pause the current one
                    togglePlayPause();
                } // else pending selected talk burst to play in handlePlaybackComplete()
                adapter.notifyDataChanged();
            }
        });

        // After the list is wired, the default current burst is the first list item and progress
        // starts at 0.
        totalDuration = getTotalDuration();
        if (playbackState.talkBurst == null) {
            playbackState.talkBurst = adapter.getBurst(0);
        }
        updateProgressBar(0, false);

    }

    /**
     * Makes this fragment the click handler for the three buttons, captures the list view and
     * hides the header when the host says so; the layout must contain the header view.
     */
    private void setupView() {
        View currentView = getView();
        Debugger.i(TAG, "setupView: " + currentView);

        if (currentView == null) {
            return;
        }

        // Add button listeners
        currentView.findViewById(AppResources.Id.skip_forward_button).setOnClickListener(this);
        currentView.findViewById(AppResources.Id.skip_back_button).setOnClickListener(this);
        currentView.findViewById(AppResources.Id.play_pause_button).setOnClickListener(this);

        listView = (ListView) currentView.findViewById(AppResources.Id.recordings_listview);

        View header = currentView.findViewById(AppResources.Id.recording_header_layout);
        header.setVisibility((listener != null && listener.isHeaderHidden()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the input as milliseconds; hours appear only when non-zero and wrap at 24. Example:
     * 3,725,000 gives 1 h, 2 min, 5 s, so "1:02:05"; 65,000 gives "01:05".
     */
    private String formatTime(long timeStamp) {
        long offset = timeStamp;
        long hours = (offset / (60 * 60 * 1000)) % 24;
        long mins = (offset / (60 * 1000)) % 60;
        long secs = (offset / 1000) % 60;

        String format = "";
        if (hours > 0) {
            format += String.valueOf(hours) + ":";
        }

        format += String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
        return format;

    }

    /**
     * Example: bursts starting at frames 0 and 100, the last lasting 50 frames, give 150 frames,
     * so 3000.
     */
    private long getTotalDuration() {
        return (getFrameOffset(null) * 20);
    }

    /**
     * For a burst in the list, returns its starting frame within the call; for null or a burst not
     * in the list, returns the last burst's start plus its length. A null or empty list gives 0.
     */
    private int getFrameOffset(RecordedTalkBurst burst) {
        int offset = 0;
        if (bursts != null && bursts.size() > 0) {
            int index = bursts.indexOf(burst);
            if (index >= 0) {
                offset = bursts.get(index).callFrameStart;
            } else {
                index = bursts.size() - 1;
                offset = bursts.get(index).callFrameStart + bursts.get(index).totalFrames;
            }
        }
        return offset;
    }

    /**
     * Makes both skip buttons clickable and restores the remembered background when one was
     * captured; nothing happens without a view.
     */
    private void enableSkipButtons() {
        View currentView = getView();
        Debugger.i(TAG, "enableMediaSkipButtons: " + currentView);

        ImageButton[] buttons = null;

        if (currentView != null) {
            buttons =
                    new ImageButton[]{
                            (ImageButton) currentView
                                    .findViewById(AppResources.Id.skip_forward_button),
                            (ImageButton) currentView
                                    .findViewById(AppResources.Id.skip_back_button),};
        }

        if (buttons != null) {
            for (ImageButton button : buttons) {
                button.setClickable(true);
                if (buttonBackground != null) {
                    button.setBackground(buttonBackground);
                }
            }
        }

    }

    /**
     * Counterpart of enableSkipButtons: the buttons stay visible but are not clickable and get a
     * transparent background; missing buttons are skipped.
     */
    private void disableSkipButtons() {
        View currentView = getView();
        Debugger.i(TAG, "disableMediaSkipButtons: " + currentView);

        ImageButton[] buttons = null;

        if (currentView != null) {
            buttons =
                    new ImageButton[]{
                            (ImageButton) currentView
                                    .findViewById(AppResources.Id.skip_forward_button),
                            (ImageButton) currentView
                                    .findViewById(AppResources.Id.skip_back_button),};
        }

        if (buttons != null) {
            for (ImageButton button : buttons) {
                if (button != null) {
                    button.setClickable(false);
                    button.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * Both arguments are frame counts, scaled by 20 before formatting; the "minus" resource string
     * prefixes the remaining time. Text is set on the UI thread and only while attached.
     */
    private void updateTimeIndicators(int time, int remainingTime,
                                      final TextView timePlayed, final TextView timeRemaining) {
        Debugger.i(TAG, "updateTimeIndicators " + time + " -" + remainingTime);

        final String timePlayedStr = formatTime(time * 20);
        final String timeRemainingStr = getString(AppResources.ResourceStrings.minus)
                + formatTime(remainingTime * 20);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (timePlayed != null) {
                        timePlayed.setText(timePlayedStr);
                    }
                    if (timeRemaining != null) {
                        timeRemaining.setText(timeRemainingStr);
                    }
                }
            });
        }

    }

    /**
     * Remaining is total frames minus the position. Example: total 150, position 40 gives played
     * 800, shown "00:00", and remaining 110, or 2200, shown "-00:02".
     */
    private void updateTimeLabels(int time) {
        View currentView = getView();
        if (currentView == null) {
            return;
        }

        TextView timePlayed =
                (TextView) currentView.findViewById(AppResources.Id.total_time_played);
        TextView timeRemaining =
                (TextView) currentView.findViewById(AppResources.Id.total_time_remaining);

        updateTimeIndicators(time, getFrameOffset(null) - time, timePlayed, timeRemaining);
    }

    /**
     * Clears the existing record in place rather than replacing it, so any other reference to it,
     * such as one saved in the host state, sees the reset; creates one if none exists.
     */
    private void resetState() {
        Debugger.i(TAG, "resetState");
        if (playbackState != null) {
            playbackState.state = 0;
            playbackState.talkBurst = null;
            playbackState.startTime = 0;
            playbackState.endTime = 0;
            playbackState.priority = 0;
            playbackState.flags = 0;
        } else {
            playbackState = new TalkBurstRecord();
        }
    }

    /**
     * Callers pass frame positions measured against the max set in playbackStarted, or 0 to reset.
     * Smooth mode animates the "progress" property with deceleration; otherwise it jumps, using
     * the non-animating overload on API 24 and later. The description reports the value and total
     * frames, or 100 when no burst is current.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void updateProgressBar(int percent, boolean smooth) {
        ProgressBar progressBar =
                (getView() != null ? (ProgressBar) getView()
                        .findViewById(AppResources.Id.all_recordings_played_progress)
                        : null);

        if (progressBar != null) {
            if (smooth) {
                ObjectAnimator animation =
                        ObjectAnimator.ofInt(progressBar, "progress", percent);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(percent, false);
                } else {
                    progressBar.setProgress(percent);
                }
            }
            progressBar.setContentDescription(
                    String.format(getString(AppResources.ResourceStrings.appium_progress),
                            String.valueOf(percent),
                            String.valueOf((playbackState != null &&
                                    playbackState.talkBurst != null) ?
                                    getFrameOffset(null) : 100)));
        }
    }

    /**
     * Stops the player only when not idle, then marks idle without setState, so icon and list are
     * not refreshed here. Does nothing when no player is set.
     */
    public void stopPlayback() {
        if (player != null) {
            if (playbackState != null) {
                if (playbackState.state != 0) {
                    player.stop();
                }
                playbackState.state = 0;
            }
        }
    }

    /**
     * The host is told first, then the UI changes run on the UI thread. The record is reset and
     * filled: startTime gets recordingFlags, and flags gets the total frames, which also becomes
     * the progress bar max.
     */
    @Override
    public void playbackStarted(final RecordedTalkBurst burst,
                                final int startFrameRealTime, final int recordingFlags) {

        if (listener != null) {
            listener.onPlaybackStarted(burst, startFrameRealTime, recordingFlags);
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Starting frame of this burst within the call. Example: a burst starting at frame
                // 100 of 150 shows played "00:02" and remaining "-00:01".
                final int offset = getFrameOffset(burst);

                Debugger.i(TAG, "playbackStarted: " + burst + ", "
                        + startFrameRealTime + ", " + recordingFlags);
                // Update state
                resetState();

                setBurstError(burst, false);

                playbackState.startTime = recordingFlags;
                playbackState.flags = getFrameOffset(null);

                setState(burst, 1);

                updateTimeLabels(offset);

                ProgressBar progressBar =
                        (getView() != null ? (ProgressBar) getView()
                                .findViewById(AppResources.Id.all_recordings_played_progress)
                                : null);

                if (progressBar != null) {
                    progressBar.setMax(playbackState.flags);
                    updateProgressBar(offset, true);
                }

                enableSkipButtons();

                adapter.notifyDataChanged();

                // Ensure we call after we've drawn and populated the list
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        scrollToItem(listView, burst.index);
                    }
                });
            }
        });
    }

    /**
     * Checks the row and records it as selected. It scrolls only when the row is already inside
     * the visible range; then it scrolls to it and, if the row is at or below the middle, by one
     * more row. Example: rows 3 to 10 visible give page (10+1-3)/2 = 4, so index 8 gets the extra
     * scroll and index 5 doesn't.
     */
    private void scrollToItem(ListView listView2, int index) {
        listView2.setItemChecked(index, true); // <-- check item.
        selectedPosition = index;

        autoScrollSuppressed =
                (index < listView2.getFirstVisiblePosition()) || (index > listView2.getLastVisiblePosition()) ?
                        true : false;

        boolean visible =
                autoScrollSuppressed == false &&
                        index >= listView2.getFirstVisiblePosition() && index <= listView2.getLastVisiblePosition();
        // To select the list item, the autoScrollSuppressed option should
        // be set to false so that the list automatically scrolls:
        if (visible) {
            listView2.smoothScrollToPosition(index);
            // Ensure the top two items end up in the middle:
            int page =
                    listView2.getLastVisiblePosition() - listView2.getFirstVisiblePosition() > 1 ? (listView2.getLastVisiblePosition() + 1 - listView2.getFirstVisiblePosition()) / 2
                            : 1;
            if (listView2.getFirstVisiblePosition() + page <= index) {
                // positive means down, item move from bottom to top
                listView2.smoothScrollByOffset(1);
            }
        }

    }

    /**
     * Stores stopFrameRealTime as endTime and recordingFlags as priority, the current position in
     * frames, which drives labels and progress. Skip buttons are re-enabled on every progress
     * event.
     */
    @Override
    public void playbackProgress(final RecordedTalkBurst burst,
                                 final int stopFrameRealTime, final int recordingFlags) {
        if (listener != null) {
            listener.onPlaybackProgress(burst, stopFrameRealTime, recordingFlags);
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Debugger.i(TAG, "playbackProgress: " + burst + ", "
                        + stopFrameRealTime + ", " + recordingFlags);
                playbackState.endTime = stopFrameRealTime;
                playbackState.priority = recordingFlags;

                setState(burst, 1);

                updateTimeLabels(recordingFlags);

                updateProgressBar(recordingFlags, true);

                // Just to be sure to tolerate external stimuli:
                enableSkipButtons();

                adapter.notifyDataChanged();
            }
        });
    }

    /**
     * After informing the host, disables the skip buttons and marks state 2 on the UI thread.
     */
    @Override
    public void playbackPaused(final RecordedTalkBurst burst) {
        if (listener != null) {
            listener.onPlaybackPaused(burst);
        }
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Debugger.i(TAG, "playbackPaused: " + burst);
                // Update state
                disableSkipButtons();
                setState(burst, 2);

                adapter.notifyDataChanged();
            }
        });
    }

    /**
     * Returns the burst after the given one in list order, or null at the end or when burst or
     * list is null. A burst not found gives index -1, so the first burst is returned.
     */
    public RecordedTalkBurst getNextBurst(RecordedTalkBurst burst) {
        RecordedTalkBurst nextBurst = null;
        if (burst != null && bursts != null) {
            int curIndex = bursts.indexOf(burst);
            if ((curIndex + 1) < bursts.size()) {
                int index = curIndex + 1;
                nextBurst = bursts.get(index);
            }
        }
        return nextBurst;
    }

    /**
     * Delegates to the public, synchronized handlePlaybackComplete, which can also be called
     * directly.
     */
    @Override
    public void playbackComplete(final RecordedTalkBurst burst) {

        handlePlaybackComplete(burst);

    }

    /**
     * Synchronized with refresh. isCurrent is worked out on the calling thread by comparing
     * filenames with the current burst; the next burst is chosen later on the UI thread. Needs a
     * non-null burst and record.
     */
    public synchronized void handlePlaybackComplete(final RecordedTalkBurst burst) {

        String currentFilename =
                playbackState.talkBurst != null ? playbackState.talkBurst.getFilename()
                        : null;
        final boolean isCurrent = burst.getFilename().equals(currentFilename);

        Debugger.i(TAG, "playbackComplete: " + burst.getFilename()
                + ", " + currentFilename);

        if (listener != null) {
            listener.onPlaybackComplete(burst);
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Debugger.i(TAG, "playbackComplete: " + burst);
                // Update state
                int offset = getFrameOffset(burst) + burst.totalFrames;

                // A next burst is chosen only when the completed burst is the current one: the
                // pending tap if any, else the following burst.
                RecordedTalkBurst nextBurst = null;
                if (isCurrent == true) {
                    nextBurst =
                            (pendingBurst == null) ? getNextBurst(burst)
                                    : pendingBurst;
                }
                // Cleared even when the completion is for another burst, so a pending tap is
                // dropped in that case.
                pendingBurst = null;

                // After completion endTime holds the burst length and priority its end frame; for
                // example a burst starting at 100 with 50 frames leaves priority 150.
                playbackState.endTime = burst.totalFrames;
                playbackState.priority = offset;

                // State stays 1 when another burst follows, so the state check before scheduling
                // passes.
                setState(burst,
                        (nextBurst != null) ? 1
                                : 0);

                Debugger.i(
                        TAG, "playbackComplete: timer: " + playbackState.state + ", " + isCurrent);

                // The next burst is played by DelayedPlayback after 1000 ms, and only if the state
                // is still playing and isVisible() holds, so a pause or cancelTimer in between stops the
                // chain.
                if (nextBurst != null && listener != null && listener.getTimer() != null &&
                        RecordingFragment.this.isVisible() &&
                        playbackState.state == 1) {
                    timer.setBurst(nextBurst);
                    listener.getTimer().schedule(timer, 1000L); // one second
                }

                // A completion for a burst other than the current one resets the played label to
                // 0.
                updateTimeLabels(isCurrent == true ? offset : 0);

                // Last burst finished: progress animates to the end, skip buttons disable and the
                // first burst becomes current for the next play. A completion for another burst
                // instead resets progress to 0 and also makes the first burst current.
                if (isCurrent == true && (burst.index + 1) == bursts.size()) {

                    updateProgressBar(offset, true);

                    disableSkipButtons();

                    playbackState.talkBurst = (bursts != null) ? bursts.get(0) : null;
                } else {
                    if (isCurrent == false) {
                        updateProgressBar(0, false);

                        disableSkipButtons();

                        playbackState.talkBurst = (bursts != null) ? bursts.get(0) : null;
                    }
                }
                adapter.notifyDataChanged();
            }
        });

    }

    /**
     * After toasting and flagging the burst, plays the following burst directly by index+1, with
     * no delay; after the last burst it resets the record and shows idle.
     */
    @Override
    public void playbackError(final RecordedTalkBurst burst,
                              final RecordedCallPlayerInterface.Listener.Error error, final String errorMessage) {
        if (listener != null) {
            listener.onPlaybackError(burst, error, errorMessage);
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Debugger.i(TAG, "playbackError: " + burst + ", "
                        + error + ", " + errorMessage);
                // Update state
                showErrorToast();

                setBurstError(burst, true);

                if ((burst.index + 1) < bursts.size()) {
                    player.play(bursts.get(burst.index + 1));
                } else {
                    resetState();
                    setState(burst, 0);
                }

                adapter.notifyDataChanged();
            }
        });
    }

    /**
     * Clears suppression and moves the list to the row without animation.
     */
    private void selectListItem(int index) {
        autoScrollSuppressed = false;
        listView.setSelection(index);
    }

    /**
     * Acts only while a call is active and this task is queued on the host scheduler; then it
     * cancels it, clears endTime and sets state 0, which also refreshes icon and list.
     */
    private void cancelTimer() {
        if (listener != null && listener.isCallActive() && timer != null && listener.getTimer() != null && listener.getTimer().isScheduled(timer)) {
            Debugger.i(TAG, "cancelTimer");

            listener.getTimer().cancel(timer);

            if (playbackState != null) {
                playbackState.endTime = 0;
                setState(playbackState.talkBurst, 0);
            }
        }
    }

    /**
     * Task queued by handlePlaybackComplete; one instance is reused, so setBurst must come before
     * each scheduling.
     */
    class DelayedPlayback extends ExpirableTask {

        private RecordedTalkBurst burst;

        public void setBurst(RecordedTalkBurst burst) {
            this.burst = burst;
        }

        @Override
        public void expired() {
            // If the fragment is not visible when the delay runs out, nothing is played and the
            // state is left as it was.
            if (RecordingFragment.this.isVisible()) {
                setState(burst, 1);
                player.play(burst);
            }

        }
    }

    /**
     * Contract for the host: the first five methods mirror player callbacks and are called before
     * the fragment's own UI updates; the rest supply the player, call, configuration, volume
     * controller, scheduler and saved state, and receive pause, skip and state-change notices.
     */
    public interface RecordingListener {

        void onPlaybackStarted(RecordedTalkBurst burst, int startFrameRealTime, int recordingFlags);

        void onPlaybackProgress(RecordedTalkBurst burst, int stopFrameRealTime, int recordingFlags);

        void onPlaybackPaused(RecordedTalkBurst burst);

        void onPlaybackError(RecordedTalkBurst burst, RecordedCallPlayerInterface.Listener.Error error, String errorMessage);

        void onPlaybackComplete(RecordedTalkBurst burst);

        Configuration getConfiguration4();

        AudioControl getVolumeController();

        RecordedCallPlayer getCallPlayer();

        TimedCallHistEntry getCall();

        CoreServiceBinder getCallEvents();

        void onRecordingPaused(Fragment recordingFragment);

        boolean isCallActive();

        /**
         * Scheduler that the next-burst task is queued on and cancelled from; null disables
         * automatic chaining.
         */
        RequestScheduler getTimer();

        void skipBack();

        void skipForward();

        /**
         * Must return a PendingMessageState: initData casts it and accepts null, while
         * cleanupPlayback casts it and writes into it during an active call.
         */
        Object getPlayerState();

        boolean isHeaderHidden();

        boolean isCallEnded();

        void onRecordingStateChanged(PendingMessageState call);
    }

}
