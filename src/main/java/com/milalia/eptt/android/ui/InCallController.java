/*
 * Drives the in-call screen for one MainActivity. startCall records the call entry, shows an
 * incoming or outgoing dialog and, for outgoing calls, may arm a ring timer. The menu, back key
 * and speaker toggle then act on that entry and on the activity's voice service. The ringTimeout
 * task is shared by startCall, onRingTimeout, cancelAlert and dismissRingDialog, and only
 * cancelAlert clears it. Many of the AuthView callbacks do nothing here.
 */
package com.milalia.eptt.android.ui;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

public class InCallController implements AuthView {
	
	private static final String TAG = "ICVH";
	
	private static final int MENU_BLOCK_CALL = 17;
	private static final int MENU_EMERGENCY_ACK = 110;
	private static final int MENU_SPEAKER = 111;
	private static final int MENU_BLUETOOTH = 112;
	private static final int MENU_END_CALL = 113;
	
	/**
	 * Static, so every controller instance shares it. startCall and populateMenu reseed it from
	 * the voice service's microphone state, and toggleSpeaker flips it.
	 */
	private static boolean speakerOn = true;
	private MainActivity activity;
	/**
	 * Pending ring timer for an outgoing call. It stays non-null after it fires until cancelAlert
	 * clears it, so while it is set startCall schedules no second timer.
	 */
	private ExpirableTask ringTimeout;
	private SortableEntry ci;
	/**
	 * Copied from the activity in startCall and reset in endCallCleanup. The speaker toggle and
	 * speaker menu item need this cached flag or the activity's current flag to be false.
	 */
	private boolean speakerToggleAllowed;
	
	public InCallController(final MainActivity activity) {
		this.activity = activity;
	}
	
	public void startCall(final SortableEntry ci) {
		// Stored before the voice check, so hangUp and the timer callbacks can still act on this
		// entry when startCall returns early.
		this.ci = ci;
		final AudioControl voice = (activity != null) ? activity.getVoiceService() : null;
		
		Debugger.i(TAG, "startCall vha=" + Integer.toHexString(System.identityHashCode(activity)) + ", voice=" + voice + ", " + ci.getCallType());
		
		if(voice == null) {
			return;
		}
		
		speakerOn = voice.isMicrophoneEnabled();
		speakerToggleAllowed = (activity != null) ? activity.isSpeakerToggleAllowed() : false;
		
		// Dialogs appear only while the entry is still progressing, and never for call type 3.
		if(ci.isProgressing() && activity != null &&
			    ci.getCallType() != 3) {
			String label2 = ci.getName();
			final Participant[] users = ci.getParticipants();
			final boolean isIncoming = ci.isIncoming();
			
			// With two or more participants, an incoming call shows the first participant (the caller)
			// and any other call the second (slot 0 is the local user). With zero or one, the entry's own name is kept.
			if(users != null && users.length > 1) {
				label2 = DisplayNames.getParticipantDisplayName(isIncoming ? users[0] : users[1]);
			}
			
			if(isIncoming) {
				DialogHelper.showIncomingCallDialog(activity, label2);
			} else {
				// Outgoing calls get a cancellable dialog instead of the incoming one, plus an
				// optional ring timer.
				DialogHelper.showCancelAlertDialog(activity, label2);
				int ringTime = 0;
				if(activity != null) {
					ringTime = activity.getAlertRingTime();
				}
				// Scheduled only for a positive ring time and only if no timer is already pending.
				// For example, a ring time of 30 schedules onRingTimeout after 30000 ms.
				if(ringTime > 0 &&
						activity != null && ringTimeout == null) {
					ringTimeout = new ExpirableTask() {
						@Override
						public void expired() {
							onRingTimeout();
						}
					};
					
					// Ring time is in seconds, the scheduler expects milliseconds
					activity.getService().getAlarmScheduler().schedule(ringTimeout, ringTime * 1000);
				}
			}
		}
	}
	
	public void toggleSpeaker() {
		final boolean allowed = (activity != null) ? activity.isSpeakerToggleAllowed() : false;
		final AudioControl voice = (activity != null) ? activity.getVoiceService() : null;
		
		Debugger.i(TAG, "toggle speaker: " + (speakerOn ? "on -> off": "off -> on") + ", voice=" + voice);
		
		// Flips only when a voice service exists, at least one toggle flag is false and no headset
		// is connected. Otherwise nothing changes and speakerOn keeps its value.
		if(voice != null && (!speakerToggleAllowed || !allowed) && !voice.isHeadsetConnected()) {
			speakerOn = !speakerOn;
			voice.setSpeakerEnabled(speakerOn);
		}
	}
	
	@Override
	public void onStart() {
		// Nothing to do
	}
	
	@Override
	public void updateSoftPttButton() {
		if(activity != null) {
			final Configuration config = activity.getServiceConfiguration();
			
			// A null configuration counts as soft PTT enabled, so the tab container is shown.
			if(config != null && config.disableSoftPtt.use) {
				activity.getTabContainer().setVisibility(View.GONE);
				
				// On devices with feature W, hiding the soft PTT area also turns off the list's
				// choice mode.
				if(PermissionAwareActivity.hasDeviceFeatureW) {
					activity.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
				}
			} else {
				activity.getTabContainer().setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void populateMenu(final Menu menu) {
		if(activity != null)
		{
			final boolean allowed = activity.isSpeakerToggleAllowed();
			final AudioControl voice = activity.getVoiceService();
			
			speakerOn = (voice != null) ? voice.isMicrophoneEnabled() : false;
			
			Debugger.i(TAG, "onPrepareOptionsMenu: " + speakerOn + ", " + allowed);

			// Cleared first, so that preparing the menu again rebuilds the items instead of adding
			// duplicates.
			menu.clear();
			
			Debugger.i(TAG, "onPrepareOptionsMenu: eme: " + activity.hasActiveCall() + ", " + activity.isRightViewLocked());
			// The emergency item and the end-call item below use opposite conditions, so exactly
			// one of the two is added. The emergency label switches between cancel and
			// acknowledge.
			if(activity.hasActiveCall() && !activity.isRightViewLocked()) {
				menu.add(0, MENU_EMERGENCY_ACK, 0,  activity.isEmergencyCallActive() ?
													AppResources.string.emergency_call_cancel_menu :
													AppResources.string.emergency_call_acknowledge_menu);
			}
			
			// Follows the same flag and headset rule as toggleSpeaker, and is also left out in
			// split screen and when the device check matches. The label shows earpiece while
			// speakerOn is true.
			if(!DeviceChecks.isAlpsN50OrN58A() &&
				(!speakerToggleAllowed || !allowed) && voice != null && !voice.isHeadsetConnected() && !activity.isSplitScreen()) {
				menu.add(0, MENU_SPEAKER, 0, speakerOn ? AppResources.string.earpiece : AppResources.string.speaker);
			}
			
			if(!activity.hasActiveCall() || activity.isRightViewLocked()) {
				menu.add(0, MENU_END_CALL, 0, AppResources.string.endcall);
			}
			
			// Call blocking is offered only with feature 18 on, for a non-adhoc call that has no
			// active call and is not already blocked.
			if(activity.isFeatureEnabled(18) &&
					activity.isCallNotAdhoc() &&
					!activity.hasActiveCall() &&
					!activity.isCallBlocked()) {
				menu.add(Menu.NONE, MENU_BLOCK_CALL, Menu.NONE, AppResources.string.block_calls);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Debugger.i(TAG, "onOptionsItemSelected: " + item);
		// Speaker, Bluetooth and end-call items return true. The emergency item and unknown ids
		// return false.
		switch(item.getItemId()) {
		case MENU_EMERGENCY_ACK:
			Debugger.i(TAG, "MENU_EMERGENCY_ACK");
			if(activity != null) activity.ackEmergencyMode();
			return false;
		case MENU_SPEAKER:
			toggleSpeaker();
			return true;
		case MENU_BLUETOOTH:
			Debugger.i(TAG, "bluetooth currently does nothing");
			return true;
		case MENU_END_CALL:
			Debugger.i(TAG, "end call");
			hangUp();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void updateEmptyState(final TextView activityCaller, final Button activityButton) {
		if(activityCaller == null) {
			return;
		}
		
		// The not-in-call text, formatted with the app name, is shown only when an activity exists
		// and reports no call. A null activity takes the else branch and hides it.
		if(activity != null && !activity.isInCall()) {
			activityCaller.setVisibility(View.VISIBLE);
			activityCaller.setText(String.format(activity.getString(AppResources.string.not_in_call),
					activity.getString(AppResources.string.app_name)));
		} else {
			// hide TextView
			activityCaller.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		//Nothing to do
	}
	
	@Override
	public void onStop() {
		// Nothing to do
	}
	
	@Override
	public void pause() {
		onStop();
	}
	
	@Override
	public void refresh() {
		Debugger.i(TAG, "onResume: " + ((activity != null) ? activity.isInCall() : null));
	}
	
	@Override
	public boolean handleBack() {
		// Back is consumed whenever a call is in progress. The end-call dialog 26 opens only under
		// the same condition that adds the end-call menu item; without an activity or a call,
		// false lets the activity handle the key.
		if(activity != null) {
			activity.closeActionMode();
			if(activity.isInCall()) {
				if(!activity.hasActiveCall() || activity.isRightViewLocked()) {
					Debugger.i(TAG, "BACK KEY PRESSED, end call");
					activity.showDialog(26);
				}
				return true;
			}
		}
		return false;
	}

	public void hangUp() {
		// Moves the stored entry to state 2, as the end-call menu item does. Before startCall has
		// stored an entry this does nothing.
		if(ci != null) {
			ci.setState(2);
		}
	}
	
	public void endCallCleanup() {
		Debugger.i(TAG, "endCall");

        // Cancels any ring timer without disabling audio, because cancelAlert is passed false.
        speakerToggleAllowed = false;
        cancelAlert(false);
	}
	
	@Override
	public void onCallEvent(final int result) {
		// Not Used
	}
	
	@Override
	public void onResultCode(final int result) {
		// Not Used
	}
	
	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu arg0, final View arg1,
			final ContextMenu.ContextMenuInfo arg2) {
		//Does nothing
	}
	
	@Override
	public void onItemClick(final AdapterView<?> arg0, final View arg1,
			final int arg2, final long arg3) {
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> arg0, final View arg1,
			final int arg2, final long arg3) {
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item, final AdapterView.AdapterContextMenuInfo menuInfo) {
		//These are not used
		return false;
	}
	
	@Override
	public boolean shouldIgnoreKey() {
		return false;
	}
	
	@Override
	public void onLowMemory() {
		// NO-OP
	}
	
	@Override
	public void onMessage(final Message msg) {
		// NO-OP
	}
	
	@Override
	public void onStatusText(final String eventResponse) {
		// NO-OP
	}
	
	@Override
	public void setLayout(final RelativeLayout layout) {
		// The controller draws nothing of its own, so the supplied layout is hidden.
		layout.setVisibility(View.GONE);
	}
	
	/**
	 * Runs from the scheduled task when an outgoing call rings past the alert time. It switches
	 * audio off and moves the entry to state 16, but leaves ringTimeout set for cancelAlert to
	 * clear.
	 */
	private void onRingTimeout() {
		final AudioControl voice = (activity != null) ? activity.getVoiceService() : null;
		
		Debugger.i(TAG, "alert call ring timeout, voice=" + voice + ", vha=" + activity);
		
		if(voice != null) {
			voice.disableAudio();
		}
		
		if(ci != null) {
			ci.setState(16);
		}
	}
	
	public void cancelAlert(final boolean callStop) {
		Debugger.i(TAG, "cancelAlert: " + callStop);
		// With callStop true the voice service's audio is disabled as well as the timer being
		// cancelled.
		if(callStop) {
			final AudioControl voice = (activity != null) ? activity.getVoiceService() : null;
			if(voice != null) {
				voice.disableAudio();
			}
		}
		
		final CoreServiceBinder service = (activity != null) ? activity.getService() : null;
		// ringTimeout is cleared only after the scheduler has cancelled it. Without a service or
		// scheduler it keeps its value.
		if(ringTimeout != null && service != null && service.getAlarmScheduler() != null) {
			service.getAlarmScheduler().cancel(ringTimeout);
			ringTimeout = null;
		}
	}
	
	public void dismissRingDialog() {
		// Acts only for an outgoing entry in state 1 that still has a ring timer set. It stops
		// audio, cancels the timer and removes dialog 14 unless the activity is finishing.
		if(ci != null && !ci.isIncoming() && ci.getState() == 1 && ringTimeout != null) {
			cancelAlert(true);
			if(activity != null && !activity.isFinishing()) {
				activity.removeDialog(14);
			}
		}
	}
	
	@Override
	public void setActivity(final MainActivity activity) {
		this.activity = activity;
	}
}
