/*
 * Turns a Savox Bluetooth PTT accessory into PttDevice events. start() lazily creates one
 * SavoxBluetoothService bound to an internal Handler, then asks it to connect; the service's
 * threads post MESSAGE_DEVICE_NAME and MESSAGE_READ messages back to that handler. The handler
 * decodes each read buffer by the characters at indices 4 to 7 and calls whichever PTT, emergency
 * or channel-key listener is registered. Listener fields are read on the handler's thread, so
 * registering them before start() means no frame is dropped for lack of a listener.
 */
package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Savox PTT Button Handler
 */
public class SavoxPTT implements PttDevice {

	private static final String TAG = "SPTT";
	
	/**
	 * Message codes shared with SavoxBluetoothService: READ carries raw bytes under MESSAGE_DATA,
	 * DEVICE_NAME carries a name under DEVICE_NAME.
	 */
	public static final int MESSAGE_READ        = 1;
	public static final int MESSAGE_DEVICE_NAME = 2;
	
    public static final String DEVICE_NAME = "device_name";
    public static final String MESSAGE_DATA = "mesg_data";

	private String mConnectedDeviceName = null;
	private SavoxBluetoothService mPTTService = null;
	private final BluetoothAdapter mBluetoothAdapter;

	private final PttMessageHandler mHandler;
	private Context context = null;
	private GenericPttButton.PttListener pttListener = null;
	private GenericPttButton.EmergencyListener emergencyListener = null;
	private ConnectionMonitor.ConnectionListener channelKeyListener = null;

	/**
	 * Created with no Looper argument, so it handles messages on the looper of the thread that
	 * constructs SavoxPTT. The two pressed flags make PTT and emergency events edge-triggered:
	 * repeated press frames give one buttonPress until a release frame arrives, and a release
	 * without a prior press is ignored.
	 */
	private static final class PttMessageHandler extends Handler {
		private final SavoxPTT ptt;
		private boolean pttPressed = false;
		private boolean emergencyPressed = false;

		PttMessageHandler(SavoxPTT activity) {
			this.ptt = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DEVICE_NAME:
				ptt.mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Debugger.i(TAG, "Connected to " + ptt.mConnectedDeviceName);
				break;
			case MESSAGE_READ:
				byte[] cmd = msg.getData().getByteArray(MESSAGE_DATA);
				if (cmd != null) {
					int len = cmd.length;
					// Logs at most the first 8 bytes; a 1024-byte buffer from the service logs 8.
					Debugger.i(TAG, "PTT data=" + Debugger.hexDump(cmd, 0, (len > 8) ? 8 : len));
					if (ptt.pttListener != null) {
						// Two frame layouts are accepted: '=' at index 4 with 'P' or 'R' at index
						// 5, or 'S' at index 4 with 'P' or 'R' at index 6. Buffers from
						// SavoxBluetoothService are 1024 bytes, so indices 4 to 7 are always
						// present.
						if ((cmd[4] == '=' && cmd[5] == 'P') || (cmd[4] == 'S' && cmd[6] == 'P')) {
							if (!pttPressed) {
								pttPressed = true;
								ptt.pttListener.buttonPress();
							}
						}
						else if ((cmd[4] == '=' && cmd[5] == 'R') || (cmd[4] == 'S' && cmd[6] == 'R')) {
							if (pttPressed) {
								pttPressed = false;
								ptt.pttListener.buttonRelease();
							}
						}
					}
					if (ptt.emergencyListener != null) {
						// Emergency frames share index 4 ('E') and index 6 ('P' or 'R') with the
						// PTT checks, but no PTT branch matches 'E', so one frame drives one
						// listener.
						if (cmd[4] == 'E' && cmd[6] == 'P') {
							if (!emergencyPressed) {
								emergencyPressed = true;
								ptt.emergencyListener.emergencyButtonPress();
							}
						} else if (cmd[4] == 'E' && cmd[6] == 'R') {
							if (emergencyPressed) {
								emergencyPressed = false;
								ptt.emergencyListener.emergencyButtonRelease();
							}
						}
					}
					if (ptt.channelKeyListener != null) {
						// Channel keys keep no pressed state: every frame with 'P' at index 7
						// fires again, button 1 mapping to onDisconnected and button 2 to
						// onConnected, and other index-7 values are ignored.
						if (cmd[4] == 'B' && cmd[5] == '1' && cmd[7] == 'P') {
							// BUTTON1 pressed
							ptt.channelKeyListener.onDisconnected();
						} else if (cmd[4] == 'B' && cmd[5] == '2' && cmd[7] == 'P') {
							// BUTTON2 pressed
							ptt.channelKeyListener.onConnected();
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * A missing adapter is only logged; the object still works, but start() then creates the
	 * service without ever connecting.
	 */
	public SavoxPTT() {
		mHandler = new PttMessageHandler(this);
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Debugger.e(TAG, "Bluetooth is not available");
		}
	}

	@Override
	public boolean isDeviceSupported(String deviceName) {
		return true;
	}

	@Override
	public void setContext(Context activity) {
		this.context = activity;
	}

	@Override
	public boolean hasEmergencyButton() {
		return true;
	}

	@Override
	public boolean hasPttButton() {
		return true;
	}

	@Override
	public boolean hasEmergencyAction() {
		return false;
	}

	@Override
	public boolean hasOtherEvents() {
		return false;
	}

	@Override
	public boolean debounceEvents() {
		return false;
	}

	@Override
	public void registerPttListener(GenericPttButton.PttListener pttListener) {
		this.pttListener = pttListener;
	}

	@Override
	public void registerEmergencyListener(GenericPttButton.EmergencyListener emergencyListener) {
		this.emergencyListener = emergencyListener;
	}

	@Override
	public void registerEmergencyActionListener(GenericPttButton.EmergencyActionListener emergencyActionListener) {
		// N/A
	}

	public void registerOtherEventListener(GenericPttButton.OtherEventListener otherEventListener) {
		// N/A
	}

	/**
	 * Needs setContext() first, or nothing happens. The service is reused across calls, and its
	 * connect() only starts a connection while it is disabled; in other states it just records the
	 * new address for the next connect attempt.
	 */
	@Override
	public void start(String deviceAddress) {
		if (context == null) {
			Debugger.e(TAG, "No context!");
			return;
		}
		// Initialize the PttService only once
		if (mPTTService == null) {
			Debugger.i(TAG, "Create Savox PTT service");
			mPTTService = new SavoxBluetoothService(context, mHandler);
		}
		// If supported, connect to Savox radio
		if (mBluetoothAdapter != null) {
			mPTTService.connect(deviceAddress);
		}
	}

	/**
	 * disconnect() moves the service to its disabled state, which cancels whichever connect or
	 * connected thread is live; the service object is kept so a later start() reuses it.
	 */
	@Override
	public void stop() {
		// Stop the Bluetooth services
		if (mPTTService != null) {
			Debugger.i(TAG, "Stop Savox PTT Service");
			mPTTService.disconnect();
		}
	}

	/**
	 * Package-private hook for SavoxChannelKeySource; only one listener is held, and a later call
	 * replaces it.
	 */
	void registerChannelKeyListener(ConnectionMonitor.ConnectionListener listener) {
		this.channelKeyListener = listener;
	}
}
