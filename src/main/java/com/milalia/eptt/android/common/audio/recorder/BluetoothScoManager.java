/*
 * Runs Bluetooth headset SCO audio: it tracks whether a headset-profile device is connected, asks
 * the AudioManager to start or stop SCO, and reports audio, device and availability changes to one
 * ScoListener. initialize() gets the AudioManager, requests the HEADSET profile proxy and
 * registers this object for SCO, ACL and headset intents, and release() undoes that. connect() and
 * disconnect() set desiredState. The intent handlers, profile callbacks and two timers all read
 * and write the shared fields state, available, desiredState and oldAudioMode, and they call
 * connect() again while SCO is still wanted. A connect timer limits each attempt, and a reconnect
 * timer retries after a failure or a drop.
 */
package com.milalia.eptt.android.common.audio.recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.TimerScheduler.TimerCallback;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Iterator;
import java.util.Set;

/**
 * One instance acts both as the broadcast receiver and as the profile-proxy listener, so the same
 * object is passed to registerReceiver and getProfileProxy.
 */
public class BluetoothScoManager extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

	/**
	 * Callbacks run synchronously inside connect, disconnect, release, the timer expiries and the
	 * intent handlers; every call site checks that the listener is non-null.
	 */
	public static abstract interface ScoListener {
		public abstract void onAudioConnected();
		public abstract void onAudioDisconnected();

		public abstract void onAvailabilityChanged(boolean available);//BT available status changed
		public abstract void onDeviceConnected(String device_add,String device_name);//device connected
		public abstract void onDeviceDisconnected(String device_add);//device disconnected
	}

	/** Schedules the connect and reconnect timers. */
	private final TimerScheduler timer;
	/**
	 * Non-null only while an attempt's timeout is pending; expired() and stopConnectTimer reset it
	 * to null, and startConnectTimer schedules nothing while it is set.
	 */
	private TimerCallback connectTimer;
	/**
	 * Same guard as connectTimer, so at most one retry is pending at a time.
	 */
	private TimerCallback reconnectTimer;
	private final Context context;

	private AudioManager audioManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Profile proxy delivered to onServiceConnected; it is null before that and after release or
	 * onServiceDisconnected, and getConnectedDevice returns null while it is null.
	 */
	private BluetoothHeadset headset = null;
	/**
	 * onAvailabilityChanged is fired only when this flag actually flips, never on a repeated
	 * value.
	 */
	private boolean available = false;
	// True while this receiver is registered with the context
	private boolean receiverRegistered = false;

	private ScoListener listener = null;

	/**
	 * Audio mode saved before switching to MODE_IN_CALL; -1 means nothing is saved, and disconnect
	 * restores it and clears it back to -1.
	 */
	private int oldAudioMode = -1;
	// 1 = SCO wanted, 0 = SCO not wanted
	private int desiredState = 0;
	// SCO connection state: 2 is connected, 0 and 3 are not connected, 4 and 1 are in between
	private int state = 0;
	/**
	 * Counts reconnect-timer expiries while SCO is wanted; it stretches the connect timeout and is
	 * reset only when connect() turns desiredState from 0 to 1.
	 */
	private int reconnectAttempts = 0;

	/**
	 * Each filter is registered separately for this same receiver, so one unregisterReceiver call
	 * in release removes all of them.
	 */
	private final IntentFilter scoStateFilter = new IntentFilter(
			AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
	private final IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	private final IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	private final IntentFilter audioStateFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
	private final IntentFilter connectionStateFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

	/**
	 * Does no Bluetooth work: initialize() must run before connect, disconnect or isReady, because
	 * audioManager stays null until then.
	 */
	public BluetoothScoManager(Context context, TimerScheduler scheduler) {
		Debugger.i("BT", "construct this=" + this);
		this.context = context;
		timer = scheduler;
	}

	public void initialize() {
		Debugger.i("BT", "init this=" + this);
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null) {
			// This profile state is only logged; availability is decided later from the proxy.
			int state=bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			Debugger.i("BT", "BluetoothAdapter state: "+state);
			// The proxy arrives asynchronously in onServiceConnected.
			bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
		}

		// If any registration throws, the stack trace is printed and receiverRegistered stays
		// false, which lets connect() register the SCO filter again later.
		try {
			// Register for interesting intents
			context.registerReceiver(BluetoothScoManager.this, scoStateFilter);
			context.registerReceiver(BluetoothScoManager.this, this.aclConnectedFilter);
			context.registerReceiver(BluetoothScoManager.this, this.aclDisconnectedFilter);
			context.registerReceiver(BluetoothScoManager.this, this.audioStateFilter);
			context.registerReceiver(BluetoothScoManager.this, this.connectionStateFilter);
			receiverRegistered = true;

		} catch(Exception e) {
			e.printStackTrace();
		}



		// If the proxy has not arrived yet, getConnectedDevice finds nothing here and available
		// stays false; onServiceConnected rescans once the proxy is delivered.
		refreshAvailability();
	}



	/**
	 * Scans with notify set, so a connected headset is also reported through onDeviceConnected.
	 */
	private void refreshAvailability() {
		scanAndUpdateAvailability(true);
	}

	/**
	 * @return available
	 */
	private boolean scanAndUpdateAvailability(boolean notify) {
		Debugger.i("BT", "scanBluetooth");
		// Log paired headsets
		logBondedDevices();
		// The flag only decides whether onDeviceConnected fires. onAvailabilityChanged fires only
		// on a change: for example, stored false and scan true fires once, and a second scan that
		// also returns true fires nothing.
		boolean avail=checkConnectedDevice(notify);
		boolean fire=false;
		if(available != avail)
			fire=true;
		available=avail;
		if(fire&&listener!=null)
			listener.onAvailabilityChanged(available);
		return available;
	}


	/**
	 * Replaces the single listener; passing null silences all callbacks.
	 */
	public void setListener(ScoListener listener) {
		this.listener = listener;
	}

	public void release() {
		Debugger.i("BT", "quit");
		String device_add=null;
		// The device address is captured before disconnect() moves state to 3, and only when SCO
		// was fully connected (2), so the listener hears about the drop after teardown.
		if(state==2){
			BluetoothDevice device=getConnectedDevice();
			if (device!=null) {
				device_add=device.getAddress();
			}
		}

		disconnect();
		try {
			context.unregisterReceiver(BluetoothScoManager.this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		receiverRegistered = false;

		// The proxy is closed and cleared, so a later connect() must request a new one through
		// getProfileProxy.
		if(bluetoothAdapter != null && headset != null)
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
		headset = null;
		available = false;
		state = 0;

		if(device_add!=null && listener!=null){
			listener.onAudioDisconnected();
			listener.onDeviceDisconnected(device_add);
		}
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Both conditions are needed: AudioManager can report SCO on while this object's state is
	 * still 4, and state can be 2 after SCO went away unnoticed.
	 */
	public boolean isReady() {
		Debugger.i("BT", "isReady, SCO=" + audioManager.isBluetoothScoOn() + ", state=" + state);
		return audioManager.isBluetoothScoOn() && state == 2;
	}

	/**
	 * Returns the literal text "null", not a null reference, when no headset is connected.
	 */
	public String getConnectedDeviceName() {
		BluetoothDevice device=getConnectedDevice();
		if (device!=null) {
			return device.getName();
		}
		return "null";
	}

	public void connect() {
		Debugger.i("BT", "connect: BT.this=" + this + ", available=" + available + ", state=" + state
				+ ", desiredState=" + desiredState
				+ ", isBluetoothScoOn=" + audioManager.isBluetoothScoOn());

		// Only the switch from not wanted to wanted resets the counter, so calls from the
		// reconnect timer keep the count and get longer timeouts.
		if (desiredState != 1) {
			reconnectAttempts = 0;
			desiredState = 1;
		}
		// Stale connection: state says 2 but SCO is off. The code resets to 3, restores the audio
		// mode and stops SCO, and the reconnect timer calls connect() again after 1000 ms, this
		// time through the start branch.
		if (state == 2 && !audioManager.isBluetoothScoOn()) {
			Debugger.w("BT", "We think we're connected but we ain't. Reconnect");
			stopConnectTimer();
			stopReconnectTimer();
			state = 3;
			try {
				if (oldAudioMode != -1 && oldAudioMode != audioManager.getMode())
					audioManager.setMode(oldAudioMode);
				oldAudioMode = -1;
				audioManager.stopBluetoothSco();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// SCO went away unnoticed: reset and schedule a reconnect
			startReconnectTimer();

		} else if (state == 4
				|| state == 1
				|| state == 2) {
			// An attempt is already running (4 or 1) or connected (2), so no new SCO request is
			// made; only a truly live connection is announced again.
			Debugger.i("BT", "in state " + state + " in connect " + listener);
			if (state == 2 && audioManager.isBluetoothScoOn()) {
				if (listener != null) {
					Debugger.i("BT", "connect audioConnected");
					listener.onAudioConnected();
				}
			}
			return;
		} else {
			// The proxy may have been lost, so a new one is requested; its arrival calls connect()
			// again because desiredState is 1.
			if (headset == null && bluetoothAdapter != null) {
				Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
				bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
			}
			// With no headset available nothing starts and no timer is scheduled; a later
			// connection intent or onServiceConnected resumes, because desiredState stays 1.
			if (available) {
				state = 4;
				stopReconnectTimer();
				startConnectTimer();
				bluetoothAdapter.cancelDiscovery();
				// The mode is saved only once, so a repeated attempt never overwrites the original
				// mode with MODE_IN_CALL.
				if (oldAudioMode < 0)
					oldAudioMode = audioManager.getMode();
				if (audioManager.getMode() != AudioManager.MODE_IN_CALL)
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				if (audioManager.isBluetoothScoOn()) {

					// SCO is already on, so we are connected
					stopConnectTimer();
					state = 2;
					if(listener != null)
						listener.onAudioConnected();
				} else {
					// Wait for the SCO state update
					try {
						// Registration is needed for the ACTION_SCO_AUDIO_STATE_UPDATED result,
						// which handleScoAudioStateChanged turns into state 2.
						if (!receiverRegistered) {
							this.context.registerReceiver(BluetoothScoManager.this, scoStateFilter);
							receiverRegistered = true;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				// Called in both sub-branches; the outcome arrives asynchronously as an SCO state
				// intent.
				audioManager.startBluetoothSco();
			}
		}

	}

	/**
	 * The desired state is cleared first, so timer expiries and intents that arrive later do not
	 * reconnect. In states 0 and 3 the timers are cancelled and any saved audio mode is restored.
	 */
	public void disconnect() {
		Debugger.i("BT", "disconnect state=" + state + ", oldMode=" + oldAudioMode);
		desiredState = 0;
		stopConnectTimer();
		stopReconnectTimer();

		// Nothing to do if we're already disconnected or idle
		if (state != 3
				&& state != 0) {
			// Moving to 3 before stopBluetoothSco means the resulting SCO disconnected intent
			// takes the non-4 path, sees state 3, sends onAudioDisconnected and settles in 0.
			state = 3;
			try {
				if (oldAudioMode != -1 && oldAudioMode != audioManager.getMode())
					audioManager.setMode(oldAudioMode);
				oldAudioMode = -1;
				audioManager.stopBluetoothSco();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} else {
			Debugger.i("BT", "in state " + state + " in disconnect");
			if (oldAudioMode != -1 && oldAudioMode != audioManager.getMode())
				audioManager.setMode(oldAudioMode);
			oldAudioMode = -1;
		}
	}

	/**
	 * Returns the first device in the proxy's connected list, or null; with several headsets
	 * connected, the list order decides which one is used.
	 */
	private BluetoothDevice getConnectedDevice() {
		if(headset != null) {
			for(BluetoothDevice device : headset.getConnectedDevices())
				return device;
		}
		return null;
	}


	/**
	 * Replaces any older proxy, resets state to 0 and rescans with notify. If a headset is found
	 * while SCO is wanted, connect() resumes from the start branch.
	 */
	@Override
	public void onServiceConnected(int arg0, BluetoothProfile arg1) {
		if(arg0 == BluetoothProfile.HEADSET) {
			if(bluetoothAdapter != null && headset != null) {
				Debugger.w("BT", "Release old headset proxy");
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			}
			headset = (BluetoothHeadset) arg1;
			state = 0;
			boolean avail=checkConnectedDevice(true);
			boolean fire=false;
			if(available != avail)
				fire=true;
			available=avail;
			Debugger.i("BT", "onServiceConnected: "+available);
			if(fire&&listener!=null)
				listener.onAvailabilityChanged(available);
			if(available && desiredState == 1)
				connect();
		}
	}

	/**
	 * Stops any SCO in progress, drops the proxy, marks SCO unavailable and requests a fresh proxy
	 * at once, whose arrival goes through onServiceConnected.
	 */
	@Override
	public void onServiceDisconnected(int arg0) {
		if(arg0 == BluetoothProfile.HEADSET) {
			Debugger.i("BT", "onServiceDisconnected");
			if (state == 4
					|| state == 1
					|| state == 2)
			{
				try {
					audioManager.stopBluetoothSco();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(bluetoothAdapter != null && headset != null) {
				Debugger.w("BT", "Release headset proxy");
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			}
			headset = null;
			boolean fire=false;
			if(available) fire=true;
			available=false;
			state = 0;
			if(fire && listener != null)
				listener.onAvailabilityChanged(available);
			if(bluetoothAdapter != null)
				bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);

		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
			handleScoAudioStateChanged(intent);
		} else if(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
			int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
			Debugger.i("BT", "Audio state change for " + device.getName() + ": " + prevState + " -> " + state);
		} else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			handleConnectionStateChanged(intent);
		} else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Debugger.i("BT", "bluetooth acl connect: "+device.getName());
		} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Debugger.i("BT", "bluetooth acl disconnect: "+device.getName());
		}
	}

	// Log each paired device and whether it offers audio service.
	private void logBondedDevices() {
		if(bluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			if(pairedDevices != null) {
				Iterator<BluetoothDevice> iter = pairedDevices.iterator();
				while(iter.hasNext()) {
					BluetoothDevice device = iter.next();
					if(device != null) {
						String name = device.getName();
						BluetoothClass cls = device.getBluetoothClass();
						boolean isHeadset = false;
						if(cls != null)
							isHeadset = cls.hasService(BluetoothClass.Service.AUDIO);

						Debugger.i("BT", "scanForPairedBluetoothHeadsets: " + (name != null ? name : "(null)") + ": hasService=" + isHeadset);
					}
				}
			}
		}
	}


	/**
	 * The flag only controls whether onDeviceConnected fires; the result is true exactly when
	 * getConnectedDevice finds a device.
	 */
	private boolean checkConnectedDevice(boolean connected) {
		BluetoothDevice device=getConnectedDevice();
		if (device!=null) {
			if (connected&&listener != null){
				listener.onDeviceConnected(device.getAddress(), device.getName());
			}
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Timeout grows with reconnectAttempts: 0 or 1 gives 2000 ms, 2 gives 4000, 3 gives 6000, and
	 * 4 or more are capped at 8000.
	 */
	private void startConnectTimer() {
		Debugger.i("BT", "startConnectTimer: " + this.connectTimer);
		if(this.connectTimer == null) {
			// Back off the timeout with each reconnect attempt
			long delay = 2000L;
			if(reconnectAttempts != 0) {
				delay = delay * reconnectAttempts;
				if(delay > 8000)
					delay = 8000L;
			}

			connectTimer = new TimerCallback() {
				@Override
				public void expired() {
					// Expiry counts the attempt as failed: SCO is stopped if pending, state
					// becomes 3 and availability is cleared, and a retry is scheduled if SCO is
					// still wanted.
					Debugger.i("BT", "connectTimerExpired, state=" + state);
					if (state == 4
							|| state == 1
							|| state == 2)
					{
						try {
							audioManager.stopBluetoothSco();
							if(bluetoothAdapter != null)
								bluetoothAdapter.cancelDiscovery();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						if(bluetoothAdapter != null)
							bluetoothAdapter.cancelDiscovery();
					} catch(Exception e) {
						e.printStackTrace();
					}
					state = 3;
					boolean fire=false;
					if(available) fire=true;
					available=false;
					// Cleared before the listener and reconnect calls, so a following
					// startConnectTimer is not blocked by this finished callback.
					connectTimer = null;
					if(fire&&listener != null)
						listener.onAvailabilityChanged(available);
					if(desiredState == 1)
						startReconnectTimer();
				}
			};
			timer.scheduleTimer(connectTimer, delay);
		}
	}

	private void stopConnectTimer() {
		Debugger.i("BT", "stopConnectTimer: " + this.connectTimer);
		if(connectTimer != null) {
			timer.cancelTimer(connectTimer);
			connectTimer = null;
		}
	}

	private void startReconnectTimer() {
		Debugger.i("BT", "startReconnectTimer: " + this.connectTimer);
		// Fixed 1000 ms delay; the increasing backoff is applied only to the connect timeout.
		if(reconnectTimer == null) {
			reconnectTimer = new TimerCallback() {
				@Override
				public void expired() {
					Debugger.i("BT", "reconnectTimerExpired, desiredState=" + desiredState);
					if(desiredState == 1) {
						// Each retry increments the counter, so the next connect timeout is
						// longer.
						++reconnectAttempts;
						reconnectTimer = null;

						if (headset == null && bluetoothAdapter != null) {
							Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
							bluetoothAdapter.getProfileProxy(context, BluetoothScoManager.this, BluetoothProfile.HEADSET);
						}

						// available may have been cleared by the connect-timer expiry, so a quiet
						// rescan (no onDeviceConnected) decides whether to retry. If no headset is
						// found, retries stop until a connection intent or onServiceConnected
						// calls connect().
						if (available || scanAndUpdateAvailability(false)) {
							connect();
						} else {
							Debugger.i("BT", "bluetooth not available. stop trying until a device connects");
						}
					}
				}
			};
			timer.scheduleTimer(reconnectTimer, 1000L);
		}
	}

	private void stopReconnectTimer() {
		Debugger.i("BT", "stopReconnectTimer: " + this.connectTimer);
		if(reconnectTimer != null) {
			timer.cancelTimer(reconnectTimer);
			reconnectTimer = null;
		}
	}


	private void handleConnectionStateChanged(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// This local state is the headset connection state and shadows the field; this.state is
		// the SCO state.
		int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
		int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
		Debugger.i("BT", "Connection state change for " + device.getName() + ": " + prevState + " -> " + state);
		Debugger.i("BT", "BT.this=" + this + ", avail=" + available + ", state=" + this.state + ", desiredState=" + desiredState);
		if(state == BluetoothProfile.STATE_CONNECTED) {
			Debugger.i("BT", "bluetooth connect: "+device.getName());

			if (headset == null && bluetoothAdapter != null) {
				Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
				bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
			}

			// Only devices whose class offers audio service mark SCO available; other devices are
			// ignored here.
			if(device.getBluetoothClass()!=null && device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
				boolean fire=false;
				if (!available) fire=true;
				available=true;
				if(fire&&listener!= null)
					listener.onAvailabilityChanged(available);
				if(listener!= null)
					listener.onDeviceConnected(device.getAddress(), device.getName());
				if(desiredState == 1)
					connect();
			}
		} else if(state == BluetoothProfile.STATE_DISCONNECTED) {
			// Another headset may still be connected, so availability is rechecked instead of
			// simply cleared.
			boolean avail=checkConnectedDevice(false);
			boolean fire=false;
			if(available != avail)
				fire=true;
			boolean sendNotify = false;
			// Loss is reported only if SCO was connected (2) or torn down on request (3), not
			// while an attempt was pending.
			if(this.state == 2 || this.state == 3)
				sendNotify = true;
			available=avail;
			if (this.state == 4
					|| this.state == 1
					|| this.state == 2)
			{
				try {
					audioManager.stopBluetoothSco();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			stopConnectTimer();
			this.state = 0;
			if((device.getBluetoothClass() != null) && (device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO))) {
				if(listener != null && sendNotify) {
					listener.onAudioDisconnected();
					listener.onDeviceDisconnected(device.getAddress());
				}
			}
			if(fire&&listener != null)
				listener.onAvailabilityChanged(available);
			// A retry is scheduled only if another headset remains connected and SCO is still
			// wanted.
			if(sendNotify && available && desiredState == 1)
				startReconnectTimer();

		}
	}

	private void handleScoAudioStateChanged(Intent intent) {
		if (intent == null || !AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()))
			return;

		int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
		int statusPrev = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
		Debugger.i("BT", "SCO Audio SCO state updated: " + statusPrev + " -> " + status);
		Debugger.i("BT", "BT.this=" + this + ", avail=" + available + ", state=" + state + ", desiredState=" + desiredState);
		if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
			Debugger.i("BT", "SCO bluetooth audio sco connected: " + audioManager.isBluetoothScoOn());
			// SCO came up while this object was idle (0 or 3) but SCO is wanted; availability is
			// forced true and startBluetoothSco is called before the state is taken as 2.
			if ((state == 3 
				|| state == 0) && desiredState == 1) {
				if (!available) {
					// Mark the headset available so the connection isn't blocked
					available = true;
					if (listener != null)
						listener.onAvailabilityChanged(true);
				}
				audioManager.startBluetoothSco();
			}
			state = 2;
			stopConnectTimer();
			stopReconnectTimer();
			if(listener != null)
				listener.onAudioConnected();
			// The connection is announced first and then torn down at once, because disconnect()
			// was requested in the meantime.
			if (desiredState == 0) {
				Debugger.i("BT", "Got connected but want to be disconnected");
				disconnect();
			}
		} else if(status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && state != 0) {
			Debugger.i("BT", "SCO bluetooth audio sco disconnected");
			
			// During an attempt (4), a disconnected report only moves the state to 1; the connect
			// timer still decides whether the attempt failed.
			if (state == 4) {
				state = 1;
			}
			else {
				// SCO ended after being connected, pending (1) or stopped on request (3):
				// availability is rechecked, timers are stopped and the state returns to 0.
				boolean avail=checkConnectedDevice(false);
				boolean fire=false;
				if(available != avail)
					fire=true;
				boolean sendNotify = false;
				if(state == 2 || state == 3)
					sendNotify = true;
				available=avail;
				if (state == 1
						|| state == 2)
				{
					try {
						audioManager.stopBluetoothSco();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				stopConnectTimer();
				state = 0;
				if(listener != null && sendNotify)
					listener.onAudioDisconnected();
				if(fire&&listener != null)
					listener.onAvailabilityChanged(available);
				// A retry is scheduled only while a headset is still connected and SCO is wanted.
				if(available && desiredState == 1)
					startReconnectTimer();
			}
		}
	}
}
