/*
 * Shows the recorded talk bursts of one past call in a list and plays them back through a
 * RecordedCallPlayer taken from the bound core service. The call id comes from the launch intent.
 * The service is bound in onResume, and only once it connects does initView restore the saved
 * player record, load the call and its bursts, and wire up buttons, keys and list clicks. Player
 * callbacks move to the UI thread and update the shared playerState record, the time labels, the
 * progress bar and the adapter. On pause or stop the record goes back into the service's saved UI
 * state and the listeners are removed.
 */
package com.milalia.eptt.android.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.util.List;
import java.util.Locale;

/**
 * Displays detailed view of call transmissions and playback controls.
 */
public class RecordingActivity extends PermissionAwareActivity
implements RecordedCallPlayerInterface.Listener {

	private static final String TAG = "RECA";

	private static MainActivity sharedRecordingHost;

	/**
	 * History entry loaded in initData from callId. Type 0 is shown using its originator, and type
	 * 1 is cast to IncomingCallHistEntry.
	 */
	private TimedCallHistEntry call;
	/**
	 * Set from the intent extras. Any value of -1 or below makes processIntent show a failure and
	 * finish.
	 */
	private long callId;
	/**
	 * Bursts in playback order, as returned by the player. getFrameOffset relies on each burst's
	 * callFrameStart, and several callbacks treat burst.index as its position in this list.
	 */
	private List<RecordedTalkBurst> bursts;
	private RecordingListAdapter adapter;
	private ListView listView;
	/**
	 * Row last highlighted by scrollToItem. The scroll listener checks it against the visible
	 * range to decide userScrolled.
	 */
	private int selectedPosition;
	/**
	 * Skip button background captured before disableSkipButtons makes it transparent, so
	 * enableSkipButtons can put it back.
	 */
	private Drawable skipButtonBackground;
	// Playback state: 0 idle, 1 playing, 2 paused
	private TalkBurstRecord playerState;
	/**
	 * True while the highlighted row is off-screen because the user scrolled. While it is true,
	 * scrollToItem does not auto-scroll.
	 */
	private boolean userScrolled = false;
	/**
	 * Whole-call length in milliseconds: the total frame count times 20.
	 */
	private long totalTime;
	private String username;

	public RecordedCallPlayer player;
	/**
	 * Registered with the service in initView and removed again in saveState.
	 */
	private RecordingController serviceListener;

	/**
	 * Burst the user tapped while a different one was playing or paused. playbackComplete plays it
	 * instead of the following burst, then clears it.
	 */
	private RecordedTalkBurst pendingBurst;

	/**
	 * Delayed start of the next burst after one completes. A non-null getBurst() means a start is
	 * still scheduled, and saveState cancels it.
	 */
	private BurstTimeout resumeTask;

	final Handler handler = new Handler();

	/**
	 * processIntent runs first and may already call finish. The screen is kept on so it does not
	 * sleep during playback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		homeFinishEnabled = true;

		processIntent();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Binding is posted rather than done inline. The view is only built later, from the connected
	 * callback inside bindTask.
	 */
	@Override
	public void onResume() {
		Debugger.i(TAG, "onResume");
		super.onResume();

		if (!bound) {
			handler.post(bindTask);
		}
	}

	/**
	 * If the activity is only leaving the foreground, a playing burst is paused and recorded as
	 * state 2 so that initView resumes it on return. If it is finishing, any non-idle playback is
	 * stopped and reset to 0. Unbinding then saves the record into the service.
	 */
	@Override
	public void onPause() {
		Debugger.i(TAG, "onPause: " + isFinishing());

		if (bound) {
			if (playerState != null && player != null) {
				if (playerState.state == 1 && !isFinishing()) {
					player.pause();
					setState(playerState.talkBurst, 2);
				}
				else if (playerState.state != 0 && isFinishing()) {
					player.stop();
					setState(playerState.talkBurst, 0);
				}
			}

			unbindFromService();
		}

		super.onPause();
	}

	/**
	 * Unbinding here covers a stop that was not preceded by an unbind in onPause.
	 * unbindFromService checks bound, so a second call does nothing.
	 */
	@Override
	public void onStop() {
		Debugger.i(TAG, "onStop");

		if (bound) {
			unbindFromService();
		}

		super.onStop();
	}

	/**
	 * saveState reads the service, so it must run before the service reference is cleared below.
	 */
	private void unbindFromService() {
		if (bound) {
			Debugger.i(TAG, "Unbind from core service");

			saveState();
			unbindService(serviceConnection);

			service = null;
			bound = false;
		}
	}

	/**
	 * One Delete action with item id 10, always shown in the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add(0, 10, 0, "Delete");
		item.setIcon(AppResources.DrawableRes.delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Debugger.w(TAG, "onOptionsItemSelected: " +item.getItemId());

		switch (item.getItemId()) {
		case 10:
			// Stops any running playback before the confirmation dialog. The state is set to 0
			// directly, without going through setState.
			if (player != null && playerState != null) {
				if (playerState.state != 0) {
					player.stop();
				}

				playerState.state = 0;
			}

			confirmDelete(call);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Does nothing if the entry or the history manager is missing. On confirm, the bursts are
	 * deleted through the service and the record by entry.id, and the activity then finishes even
	 * if the service was gone. Cancel leaves everything as it was.
	 */
	public void confirmDelete(final TimedCallHistEntry entry) {
		if (entry == null || getCallHistoryManager() == null) {
			return;
		}

		DialogHelper.showAlertDialog(this, 42,
				getString(AppResources.ResourceStrings.delete_call_recording_title),
				getString(AppResources.ResourceStrings.delete_call_recording),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Recorded bursts are deleted through the service, then the history entry
						// is removed by its row id.
						if (service != null) {
							service.deleteTalkBursts(entry);
						}

						// Delete history entry
						if (getCallHistoryManager() != null && entry != null) {
							getCallHistoryManager().deleteRecord(entry.id);
						}

						finish();
					}
				},

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
	}

	/**
	 * DialogHelper supplies the permission dialogs. Any id it returns null for falls back to the
	 * base implementation.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Debugger.i(TAG, "onCreateDialog: " + id);

		Dialog retDialog = DialogHelper.createPermissionDialog(this, id);

		return retDialog == null ? super.onCreateDialog(id) : retDialog;
	}

	private void updatePlayPauseIcon(boolean playing) {
		if (playing) {
			setPauseIcon();
		}
		else {
			setPlayIcon();
		}
	}

	/**
	 * All three media buttons share the listener from createButtonListener, keyed by their id. A
	 * missing resource is logged and that button is left without a listener.
	 */
	private void bindButtonListener(int id) {
		try {
			View v = findViewById(id);
			v.setOnClickListener(createButtonListener(id));
		}
		catch (Resources.NotFoundException e) {
			Debugger.e(TAG, "Resource not found");
			e.printStackTrace();
		}
	}

	/**
	 * Both skip buttons first move the list to the current burst's row, then ask the player to
	 * skip. If the player reports failure, the current burst is flagged as an error for the
	 * adapter.
	 */
	private View.OnClickListener createButtonListener(final int id) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (id == AppResources.Id.skip_back_button) {

					Debugger.i(TAG, "Skip backwards voice recording playback by 10s");

					scrollToPosition(playerState.talkBurst.index);
					if (!player.skipReverse()) {
						markBurstError(playerState.talkBurst, true);
					}
				} else if (id == AppResources.Id.skip_forward_button) {
					Debugger.i(TAG, "Skip forward voice recording playback by 10s");

					scrollToPosition(playerState.talkBurst.index);
					if (!player.skipForward()) {
						markBurstError(playerState.talkBurst, true);
					}
				}
				else if (id == AppResources.Id.play_pause_button) {
					togglePlayPause();
				}
			}
		};
	}

	/**
	 * Hours wrap at 24 and appear only when non-zero. For example, 3725000 ms gives 1 h, 2 min, 5
	 * s, so "1:02:05"; 65000 ms gives "01:05".
	 */
	private String formatTime(long ms) {
		long hours = (ms / 3600000) % 24;
		long minutes = (ms / 60000) % 60;
		long seconds = (ms / 1000) % 60;

		return (hours > 0 ? String.valueOf(hours) + ":" : "") + String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
	}

	/**
	 * Offsets are frame counts, converted to milliseconds before formatting. The strings are built
	 * on the calling thread and only the setText calls are posted to the UI thread. For example,
	 * 1500 frames is 30000 ms, shown as "00:30".
	 */
	private void updateTimeViews(int offset, int remaining, final TextView offsetView, final TextView remainingView) {
		// Each frame is 20 ms
		final String offsetText = formatTime(offset * 20);
		final String remainingText = getString(AppResources.ResourceStrings.minus) +
				formatTime(remaining * 20);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (offsetView != null) {
					offsetView.setText(offsetText);
				}

				if (remainingView != null) {
					remainingView.setText(remainingText);
				}
			}
		});
	}

	/**
	 * Posted to the UI thread because setState, which calls this, is also reached from player
	 * callbacks.
	 */
	private void setPauseIcon() {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				ImageButton image = (ImageButton) findViewById(AppResources.Id.play_pause_button);
				if (image != null) {
					image.setImageDrawable(getResources().getDrawable(AppResources.DrawableRes.pause));
				}
			}
		});
	}

	private void setPlayIcon() {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				ImageButton image = (ImageButton) findViewById(AppResources.Id.play_pause_button);
				if (image != null) {
					image.setImageDrawable(getResources().getDrawable(AppResources.DrawableRes.play));
				}
			}
		});
	}

	/**
	 * Silently skipped when the header view is not in the layout.
	 */
	private void setHeaderPadding(int left, int top, int right, int bottom) {
		View v = findViewById(AppResources.Id.recording_icon_header);
		if (v == null) {
			return;
		}

		v.setPadding(left, top, right, bottom);
	}

	private void setHeaderIcon(int drawable, int contentDescription) {
		ImageView icon = (ImageView) findViewById(AppResources.Id.recording_icon_header);
		if (icon == null) {
			return;
		}

		icon.setImageDrawable(getResources().getDrawable(drawable));
		icon.setContentDescription(getText(contentDescription));
	}

	/**
	 * Stores the activity in a static field shared by all instances.
	 */
	public static void setSharedRecordingHost(MainActivity activity) {
		sharedRecordingHost = activity;
	}

	/**
	 * Runs from the service-connected callback, so the service is non-null here. The content view
	 * must be set before initData, because initData looks up the list view.
	 */
	private void initView() {
		Debugger.i(TAG, "init");

		setContentView(AppResources.Layout.recording_view);

		displayUpIcon(getString(AppResources.ResourceStrings.playback));

		ErrorMessages.setContext(this);

		// Devices needing special key handling hide the on-screen media buttons. They drive
		// playback through the D-pad keys in dispatchKeyEvent instead.
		if (DeviceChecks.needsSpecialKeyHandling()) {
			findViewById(AppResources.Id.media_buttons_layout).setVisibility(View.GONE);
		}

		serviceListener = new RecordingController(this);
		service.addListener(serviceListener);

		// The list-update callback is registered only if it is not already present; saveState
		// removes it again.
		if (service.getListRequestDispatcher() != null && serviceListener != null) {
			if (!service.getListRequestDispatcher().hasListUpdate(serviceListener.getCallback())) {
				service.getListRequestDispatcher().onListUpdate(serviceListener.getCallback());
			}
		}

		initData();
		// initData may already have finished the activity. Returning here leaves the layout
		// without buttons or data.
		if (call == null || player == null) {
			return;
		}

		updatePlayPauseIcon(playerState.state == 1);

		// Same split as formatTime, applied to the total length in milliseconds. For example,
		// 90000 ms is shown as "01:30".
		long hours = (totalTime / 3600000) % 24;
		long minutes = (totalTime / 60000) % 60;
		long seconds = (totalTime / 1000) % 60;

		Debugger.i(TAG, "hours " + hours);

		String timeRemaining = (hours > 0 ? String.valueOf(hours) + ":" : "") + String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

		((TextView) findViewById(AppResources.Id.total_time_remaining)).setText(getString(AppResources.ResourceStrings.minus) + timeRemaining);

		if (call != null) {
			String callName = getString(AppResources.ResourceStrings.unknown);

			// Type 0 takes the originator's username. Type 1 picks the local or remote group icon
			// by whether the group's network type is 0. Other types keep the unknown name and the
			// layout's default icon.
			if (call.getType() == 0) {
				callName = (call.originator != null && call.originator.username != null) ? call.originator.username : getString(AppResources.ResourceStrings.unknown);
				setHeaderIcon(AppResources.DrawableRes.user_green, AppResources.ResourceStrings.appium_adhoc_call);
				setHeaderPadding(5, 5, 5, 5);
			} else if (call.getType() == 1) {
				callName =  UserHelper.getGroupDisplayName((IncomingCallHistEntry) call, getString(AppResources.ResourceStrings.unknown));

				boolean isLocal = UserHelper.getGroupNetworkType(call.groupId, call.groupName, (GroupList) getListByType(1)) == 0;

				setHeaderIcon(isLocal ? AppResources.DrawableRes.groups_available : AppResources.DrawableRes.remote_groups_available,
						isLocal ? AppResources.ResourceStrings.appium_group_call : AppResources.ResourceStrings.appium_external_call);
			}

			((TextView)findViewById(AppResources.Id.callName)).setText(callName);
		}

		bindButtonListener(AppResources.Id.play_pause_button);
		bindButtonListener(AppResources.Id.skip_forward_button);
		bindButtonListener(AppResources.Id.skip_back_button);

		// Must be read before disableSkipButtons, which replaces the background with transparent.
		skipButtonBackground = findViewById(AppResources.Id.skip_back_button).getBackground();

		disableSkipButtons();

		/* Force left-to-right layout */
		findViewById(AppResources.Id.media_buttons_layout).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		findViewById(AppResources.Id.call_progress_layout).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		resumeTask = new BurstTimeout();

		// A record restored in state 2 (paused in onPause) is resumed. If the resume fails, it
		// stays marked as paused.
		if (playerState.state == 2) {
			boolean ok = player.resume();

			setState(playerState.talkBurst,
					ok ? 1 : 2);
		}

		// Volume keys control the voice service's stream when it is available, otherwise the
		// default stream.
		int stream = AudioManager.USE_DEFAULT_STREAM_TYPE;
		if (getVoiceService() != null) {
			getVoiceService().initAudio();
			getVoiceService().updateAudioMode();

			stream = getVoiceService().getStreamType();
		}

		Debugger.i(TAG, "init: Set volume control stream to " + stream);
		setVolumeControlStream(stream);

		findViewById(AppResources.Id.total_time_played).setContentDescription(getString(AppResources.ResourceStrings.appium_time_total_or_played));
		findViewById(AppResources.Id.total_time_remaining).setContentDescription(getString(AppResources.ResourceStrings.appium_time_remaining));
		// The progress description uses priority and flags from the restored record.
		// playbackStarted and playbackProgress fill these with the current offset and the total
		// frames.
		findViewById(AppResources.Id.all_recordings_played_progress).setContentDescription(String.format(getString(AppResources.ResourceStrings.appium_progress),
				String.valueOf(playerState.priority), String.valueOf(playerState.flags)));
	}


	/**
	 * Holds the burst to start when the delay scheduled in playbackComplete runs out.
	 */
	class BurstTimeout extends ExpirableTask {
		private RecordedTalkBurst burst;

		public void setBurst(RecordedTalkBurst burst) {
			this.burst = burst;
		}

		public RecordedTalkBurst getBurst() {
			return burst;
		}

		@Override
		public void expired() {
			// The burst is cleared before playing, so saveState no longer sees a pending start.
			RecordedTalkBurst next = burst;
			burst = null;
			setState(next, 1);
			player.play(next);
		}
	}

	/**
	 * The adhoc extra wins if both extras are present. A missing id shows failure 33 and finishes.
	 */
	private void processIntent() {
		Intent intent = getIntent();
		call = null;
		callId = -1;

		if (intent != null) {
			if (intent.hasExtra("com.milalia.eptt.android.ADHOC_CALL")) {
				callId = intent.getLongExtra("com.milalia.eptt.android.ADHOC_CALL", -1);
			}
			else if (intent.hasExtra("com.milalia.eptt.android.GROUP_CALL")) {
				callId = intent.getLongExtra("com.milalia.eptt.android.GROUP_CALL", -1);
			}
		}

		if (callId <= -1) {
			Debugger.w(TAG, "processIntent: " + intent);

			showOperationFailure(33);
			finish();
		}
	}

	/**
	 * Takes the player record from the service's saved UI state, or starts a fresh one. Then loads
	 * the call and player, either of which can end the activity, and builds the list and its
	 * listeners.
	 */
	private void initData() {
		PendingMessageState state = (PendingMessageState) service.getSavedUiState();
		playerState = ((state == null || state.playerRecord == null) ? new TalkBurstRecord() : state.playerRecord);
		// Writes the state back at once, so the service keeps whatever state this screen started
		// with.
		service.setUiState(state);

		call = service.getCallById(callId);
		if (call == null) {
			Debugger.w(TAG, "Fail initData: " + callId);

			showOperationFailure(33);
			finish();
			return;
		}

		player = service.getRecordedCallPlayer();
		Debugger.w(TAG, "initData: " + player);

		if (player == null) {
			showOperationFailure(33);
			finish();
			return;
		}

		// Player callbacks such as playbackStarted and playbackComplete are delivered to this
		// activity from here on.
		player.setListener(this);

		bursts = player.getRecordedTalkBursts(call);
		username = getServiceConfiguration() != null ? getServiceConfiguration().username : null;
		adapter = new RecordingListAdapter(this, call, bursts, username);

		listView = (ListView)findViewById(AppResources.Id.recordings_listview);
		listView.setAdapter(adapter);

		if (DeviceChecks.needsSpecialKeyHandling()) {
			findViewById(AppResources.Id.recordings_listview).requestFocus();
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					userScrolled = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// When scrolling settles, userScrolled stays true only if the selected row is
					// out of view. For example, with rows 3 to 8 visible and row 10 selected, it
					// is true.
					userScrolled = !(listView.getFirstVisiblePosition() <= selectedPosition &&
					selectedPosition <= listView.getLastVisiblePosition());
					break;
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Debugger.i(TAG, "class " + (parent.getItemAtPosition(position).getClass()) + " position " + position);

				RecordedTalkBurst bu = (RecordedTalkBurst) parent.getItemAtPosition(position);

				// While playing or paused, tapping the current burst (same timestamp) just toggles
				// pause or resume. Tapping a different burst stops playback and parks it as
				// pendingBurst, with no toggle, so playbackComplete starts it. When idle, the
				// tapped burst is selected and playback starts.
				if (playerState != null && bu != null) {
					if (playerState.state == 1 ||
							playerState.state == 2) {
						if (playerState.talkBurst == null || playerState.talkBurst.timestamp.equals(bu.timestamp)) {
							playerState.talkBurst = bu;
							pendingBurst = null;
						}
						else {
							player.stop();
							setState(playerState.talkBurst, 0);
							pendingBurst = bu;
						}
					}
					else {
						playerState.talkBurst = bu;
						pendingBurst = null;
					}
				}

				if (pendingBurst == null) {
					togglePlayPause();
				}

				adapter.notifyDataChanged();
			}
		});

		// Computed after the bursts are loaded. It is 0 when the call has none.
		totalTime = computeTotalTime();

		// Without a saved burst, play starts from the first row.
		if (playerState.talkBurst == null) {
			playerState.talkBurst = adapter.getBurst(0);
		}
	}

	/**
	 * For example, if the last burst starts at frame 4000 and has 500 frames, the total is 4500
	 * frames, or 90000 ms.
	 */
	private long computeTotalTime() {
		return getFrameOffset(null) * 20;
	}

	/**
	 * A burst in the list gives its start frame within the whole call. A null or unknown burst
	 * gives the end frame of the last burst, which is the total length. An empty list gives 0.
	 */
	private int getFrameOffset(RecordedTalkBurst target) {
		if (bursts == null || bursts.size() <= 0) {
			return 0;
		}

		int index = bursts.indexOf(target);
		if (index >= 0) {
			return bursts.get(index).callFrameStart;
		}

		index = bursts.size() - 1;
		return bursts.get(index).callFrameStart + bursts.get(index).totalFrames;
	}

	/**
	 * Applies only on devices needing special key handling. Center toggles playback on key down.
	 * Left and right skip only while playing. Handled presses return true, and everything else,
	 * including key up, goes to the base class.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (DeviceChecks.needsSpecialKeyHandling()) {
			int keyCode = event.getKeyCode();
			int action = event.getAction();

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (action == KeyEvent.ACTION_DOWN) {
					togglePlayPause();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if ((action == KeyEvent.ACTION_DOWN) && (player != null) && (playerState.state == 1)) {
					scrollToPosition(playerState.talkBurst.index);
					if (!player.skipReverse()) {
						markBurstError(playerState.talkBurst, true);
					}
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if ((action == KeyEvent.ACTION_DOWN) && (player != null) && (playerState.state == 1)) {
						scrollToPosition(playerState.talkBurst.index);
					if (!player.skipForward()) {
						markBurstError(playerState.talkBurst, true);
					}
					return true;
				}
				break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Restores clickability and the saved background after disableSkipButtons.
	 */
	private void enableSkipButtons() {
		for (ImageButton button : new ImageButton [] {
				(ImageButton) findViewById(AppResources.Id.skip_forward_button),
				(ImageButton) findViewById(AppResources.Id.skip_back_button)
		}) {
			button.setClickable(true);
			if (skipButtonBackground != null) {
				button.setBackground(skipButtonBackground);
			}
		}
	}

	/**
	 * A transparent background is the disabled look; skipButtonBackground holds the original.
	 */
	private void disableSkipButtons() {
		for (ImageButton button : new ImageButton [] {
				(ImageButton) findViewById(AppResources.Id.skip_forward_button),
				(ImageButton) findViewById(AppResources.Id.skip_back_button)
		}) {
			if (button != null) {
				button.setClickable(false);
				button.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Remaining time is the total frames minus the offset. For example, with 4500 total and an
	 * offset of 1500, the labels read "00:30" and the minus string followed by "01:00".
	 */
	private void updateTimeDisplay(int offset) {
		updateTimeViews(offset, getFrameOffset(null) - offset, 
				(TextView) findViewById(AppResources.Id.total_time_played), 
				(TextView) findViewById(AppResources.Id.total_time_remaining));
	}

	/**
	 * The offset shown comes from the target's own start frame, not the startFrame argument. The
	 * record is reset, then refilled: startTime takes duration, and flags takes the total frames,
	 * which is also the progress bar maximum. The scroll is posted to the list so it runs after
	 * the current UI pass.
	 */
	@Override
	public void playbackStarted(final RecordedTalkBurst target, final int startFrame, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int offset = getFrameOffset(target);
				Debugger.i(TAG, "playbackStarted: " + target + ", " + startFrame + ", " + duration);

				resetPlaybackState();
				markBurstError(target, false);

				playerState.startTime = duration;
				playerState.flags = getFrameOffset(null);

				setState(target, 1);
				updateTimeDisplay(offset);

				((ProgressBar) findViewById(AppResources.Id.all_recordings_played_progress)).setMax(playerState.flags);
				updateProgressBar(offset, true);
				enableSkipButtons();
				adapter.notifyDataChanged();

				listView.post(new Runnable() {
					@Override
					public void run() {
						scrollToItem(listView, target.index);
					}
				});
			}
		});
	}

	/**
	 * Checks the row and records it as selected. The list only scrolls when the row lies strictly
	 * inside the visible range. If it is at or past the middle, it scrolls one more step. For
	 * example, with rows 0 to 7 visible, the middle is (7+1-0)/2 = 4, so row 5 triggers the extra
	 * step.
	 */
	private void scrollToItem(ListView listView, int index) {
		listView.setItemChecked(index, true);
		selectedPosition = index;
		userScrolled = (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition());

		boolean shouldScroll = !userScrolled &&
				(index > listView.getFirstVisiblePosition()) &&
				(index < listView.getLastVisiblePosition());

		if (shouldScroll) {
			if (DeviceChecks.needsSpecialKeyHandling()) {
				listView.setSelection(index);
			}

			listView.smoothScrollToPosition(index);

			int offset = 1;
			if (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() > 1) {
				offset = (listView.getLastVisiblePosition() + 1 - listView.getFirstVisiblePosition()) / 2;
			}

			if ((listView.getFirstVisiblePosition() + offset) <= index) {
				listView.smoothScrollByOffset(1);
			}
		}
	}

	/**
	 * endTime takes endFrame, and priority takes the offset used for the time labels and progress
	 * bar.
	 */
	@Override
	public void playbackProgress(final RecordedTalkBurst target, final int endFrame, final int offset) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debugger.i(TAG, "playbackProgress: " + target + ", " + endFrame + ", " + offset);

				playerState.endTime = endFrame;
				playerState.priority = offset;

				setState(target, 1);
				updateTimeDisplay(offset);
				updateProgressBar(offset, true);

				enableSkipButtons();
				adapter.notifyDataChanged();
			}
		});
	}

	/**
	 * Skip buttons are disabled while paused; they are re-enabled on resume or on the next
	 * progress callback.
	 */
	@Override
	public void playbackPaused(final RecordedTalkBurst target) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debugger.i(TAG, "playbackPaused: " + target);

				disableSkipButtons();
				setState(target, 2);

				adapter.notifyDataChanged();
			}
		});
	}

	/**
	 * The offset becomes the burst's end frame. The next burst is the parked pendingBurst, or else
	 * the following one. The state stays 1 while a next burst exists, and that burst starts after
	 * a 1000 ms delay through resumeTask. After the last burst the bar is set to the end, and the
	 * first burst is made current so a new play starts from the top.
	 */
	@Override
	public void playbackComplete(final RecordedTalkBurst target) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debugger.i(TAG, "playbackComplete: " + target);

				final int offset = getFrameOffset(target) + target.totalFrames;
				final RecordedTalkBurst next = (pendingBurst == null) ? getNextBurst(target) : pendingBurst;

				pendingBurst = null;

				playerState.endTime = target.totalFrames;
				playerState.priority = offset;

				setState(target, (next != null) ? 1 : 0);

				if (next != null && service != null && service.getAlarmScheduler() != null) {
					resumeTask.setBurst(next);
					service.getAlarmScheduler().schedule(resumeTask, 1000L);
				}

				updateTimeDisplay(offset);

				if ((target.index + 1) == bursts.size()) {
					updateProgressBar(offset, true);
					disableSkipButtons();

					playerState.talkBurst = (bursts != null) ? bursts.get(0) : null; 
				}

				adapter.notifyDataChanged();
			}
		});
	}

	/**
	 * Shows failure 33 and flags the burst. Playback then moves straight on to the next burst by
	 * index, or goes idle with a cleared record if this was the last one.
	 */
	@Override
	public void playbackError(final RecordedTalkBurst target, final RecordedCallPlayerInterface.Listener.Error error, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debugger.i(TAG, "playbackError: " + target +
						", " + error +
						", " + message);

				disableSkipButtons();
				showOperationFailure(33);
				markBurstError(target, true);

				if ((target.index + 1) < bursts.size()) {
					player.play(bursts.get(target.index + 1));
				} else {
					resetPlaybackState();
					setState(target, 0)
;				}

				adapter.notifyDataChanged();
			}
		});
	}

	/**
	 * The error flag is forced true when the list is empty or the burst is not in it, whatever the
	 * argument. So passing false clears it only for bursts in the list.
	 */
	private void markBurstError(RecordedTalkBurst burst, boolean error) {
		if (burst != null) {
			burst.error = (bursts == null || bursts.size() <= 0 ||
					bursts.indexOf(burst) < 0 || error); 
		}
	}

	/**
	 * Sets the record's burst and state, then refreshes the play or pause icon and hands the whole
	 * record to the adapter for row rendering.
	 */
	private void setState(RecordedTalkBurst target, int state) {
		Debugger.s(TAG, "setState: " + state + ", " + (target != null ? target.getFilename() : null) + ", " +
				(playerState != null ? playerState.state : null));

		if (playerState != null) {
			playerState.talkBurst = target;
			playerState.state = state;
		}

		updatePlayPauseIcon(playerState != null && playerState.state == 1);
		adapter.setPlayback(playerState);
	}

	/**
	 * Only finishes the activity.
	 */
	public void registerPowerKeyReceiver () {
		finish();
	}

	/**
	 * Causes 0, 20 and 45 close the screen; any other cause is ignored.
	 */
	public void onCallEnded(final int cause, final String callId) {
		if (cause == 0 ||
				cause == 20 ||
				cause == 45) {
			finish();
		}
	}

	/**
	 * Returns true only if startRecentsCall started a call and finished the activity.
	 */
	public boolean onPttButtonPressed() {
		boolean fired = startRecentsCall();
		Debugger.i(TAG, "onPttButtonPressed: " + fired);

		return fired;
	}

	/**
	 * With a call already active, the screen just closes and false is returned. A type 1 entry
	 * calls its group again, but only if the group is still listed and can be initiated; otherwise
	 * dialog 30 is shown. Any other type is treated as an outgoing entry and dispatched through
	 * UserHelper, with dialog 60 on failure.
	 */
	private boolean startRecentsCall() {
		if (hasActiveCall()) {
			finish();

			return false;
		}

		if (call != null) {
			if (call.getType() == 1) {
				final IncomingCallHistEntry incomingEntry = (IncomingCallHistEntry) call;
				com.milalia.eptt.core.common.List glist = service != null ? service.getList(1) : null;

				Object retObj = (glist != null) ? glist.getEntryById(incomingEntry.groupId) : null;

				if (retObj == null) {
					showDialog(30);

					return false;
				}

				GroupList.Entry gentry = (GroupList.Entry) retObj;

				if (!gentry.canInitiate) {
					showDialog(30);

					return false;
				}

				CallManager2 cm = getCallService();
				if (cm == null) {
					return false;
				}

				Debugger.i(TAG, "startRecentsCall Group");
				cm.startGroupCall(gentry, false);

				finish();
				return true;
			}
			else {
				OutgoingCallHistEntry outEntry = (OutgoingCallHistEntry) call;

				CallManager2 callManager = getCallService();
				if (callManager == null) {
					showOperationFailure(33);
					return false;
				}

				Debugger.i(TAG, "startRecentsCall Adhoc");
				// This local call shadows the call field for the rest of this block.
				boolean call = UserHelper.dispatchCallTarget(outEntry,
						getServiceConfiguration(),
                        service != null ? service.getList(0) : null,
						getCallService());

				if (!call) {
					Debugger.w(TAG, "Fail startRecentsCall fixAdhocCallee");

					showDialog(60);
					return false;
				}

				finish();

				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the current record's burst, or the first row if there is none. Idle plays it, playing
	 * pauses, and any other state resumes. A failed play or resume shows failure 33 and leaves
	 * nextState at 0. setState always runs at the end, so a failure still records the burst as
	 * idle.
	 */
	private void togglePlayPause() {
		RecordedTalkBurst burst = null;
		int state = (playerState != null) ? playerState.state : 0;
		int nextState = 0;
		burst = (playerState != null) ? playerState.talkBurst : null;

		if (burst == null && adapter.getCount() > 0) {
			burst = adapter.getBurst(0);
		}

		Debugger.i(TAG, "onPlayPause: " + state);

		if (state == 0) {
			if (burst != null) {
				if (!player.play(burst)) {
					showOperationFailure(33);
				}
				else {
					enableSkipButtons();

					if (!DeviceChecks.needsSpecialKeyHandling()) {
						scrollToPosition(burst.index);
					}
					else {
						userScrolled = false;
						scrollToItem(listView, burst.index);
					}

					nextState = 1;
				}
			}
		}
		else if (state == 1) {
			player.pause();
			nextState = 2;
		}
		else {
			if (!player.resume()) {
				showOperationFailure(33);
			}
			else {
				enableSkipButtons();
				nextState = 1;
			}
		}

		setState(burst, nextState);
	}

	/**
	 * The animated path animates the progress property to the offset with a decelerating curve.
	 * Otherwise, API 24 and later set it without animation through the two-argument overload. The
	 * description then reports the offset against the total frames.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private void updateProgressBar(int offset, boolean animate) {
		ProgressBar playedProgress = (ProgressBar) findViewById(AppResources.Id.all_recordings_played_progress);
		if (playedProgress != null) {
			if (animate) {
				ObjectAnimator progressBar = ObjectAnimator.ofInt(playedProgress, "progress", offset);
				progressBar.setInterpolator(new DecelerateInterpolator());
				progressBar.start();
			}
			else if (Build.VERSION.SDK_INT >= 24) {
				playedProgress.setProgress(offset, false);
			}
			else {
				playedProgress.setProgress(offset);
			}

			playedProgress.setContentDescription(String.format(getString(AppResources.ResourceStrings.appium_progress),
                    String.valueOf(offset),
                    String.valueOf(getFrameOffset(null))));
		}
	}

	/**
	 * Clears the burst and every stored number, returning the record to idle.
	 */
	private void resetPlaybackState() {
		if (playerState != null) {
			playerState.state = 0;
			playerState.talkBurst = null;
			playerState.startTime = 0;
			playerState.endTime = 0;
			playerState.priority = 0;
			playerState.flags = 0;
		}
	}

	// Wait until service is bound before syncing state
	final Runnable bindTask = new Runnable() {
		// The connected listener must be set before bindService, so that initView runs once the
		// connection arrives. BIND_AUTO_CREATE creates the service if it is not running.
		@Override
		public void run() {
			connectedListener = new ServiceBoundActivity.ConnectedListener() {
				@Override
				public void onConnected() {
					initView();
				}
			};

			Intent intent = new Intent(RecordingActivity.this, CoreService.class);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	};

	/**
	 * A still-scheduled delayed start is cancelled and its burst recorded as paused. The record is
	 * stored only if the service already holds a saved state, and the service listener and list
	 * callback are then removed.
	 */
	private void saveState() {
		if (bound) {
			if (resumeTask != null && resumeTask.getBurst() != null && service != null && service.getAlarmScheduler() != null) {
				service.getAlarmScheduler().cancel(resumeTask);

				setState(resumeTask.getBurst(), 2);
			}

			PendingMessageState state = (PendingMessageState) service.getSavedUiState();
			if (state != null) {
				state.playerRecord = playerState;
			}

			service.setUiState(state);
			service.removeListener(serviceListener);

			if (service.getListRequestDispatcher() != null && serviceListener != null) {
				if (service.getListRequestDispatcher().hasListUpdate(serviceListener.getCallback())) {
					service.getListRequestDispatcher().onListRemove(serviceListener.getCallback());
				}
			}
		}
	}

	/**
	 * Returns null for a null burst, the last burst or a missing list. A burst not found in a
	 * non-empty list gives index -1 + 1 = 0, so the first burst is returned.
	 */
	public RecordedTalkBurst getNextBurst(RecordedTalkBurst bu) {
		if (bu == null || bursts == null || (bursts.indexOf(bu) + 1 >= bursts.size())) {
			return null;
		}

		return bursts.get(bursts.indexOf(bu) + 1);
	}

	/**
	 * Stores the code in DialogHelper, then removes dialog 0 and shows dialog 17.
	 */
	public void showOperationFailure(int displayId) {
		Debugger.i(TAG, "showOperationFailure: " + displayId);
		DialogHelper.setErrorCode(displayId);

		removeDialog(0);
		showDialog(17);
	}

	/**
	 * Resets userScrolled so later callbacks auto-scroll again. setSelection jumps straight to the
	 * row, and special-key devices also get a smooth scroll.
	 */
	private void scrollToPosition(int position) {
		Debugger.i(TAG, "scrollToPosition: " + position);

		userScrolled = false;

		listView.setSelection(position);
		if (DeviceChecks.needsSpecialKeyHandling()) {
			listView.smoothScrollToPosition(position);
		}
	}

}
