package com.milalia.eptt.android.common.savox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.jcommon.Debugger;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Bluetooth service for handling data transfer with the Savox PTT device.
 */
public class SavoxBluetoothService {
	
	private static final String TAG = "SPTTServ";
	
	// Serial Port Profile UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	// Member fields
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * Receives MESSAGE_READ and MESSAGE_DEVICE_NAME from the worker threads and delivers them on
	 * its own thread.
	 */
	private final Handler handler;

	private final DisabledState disabledState = new DisabledState();
	private final ConnectingState connectingState = new ConnectingState();
	private final ConnectedState connectedState = new ConnectedState();
	/**
	 * Starts disabled. connect() only acts when disabled; in other states it just records the
	 * address for the next attempt.
	 */
	private volatile ConnectionState state = disabledState;

	private String deviceAddress = null;
	private String deviceName = "Unknown";
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	/**
	 * Prepares a new Bluetooth session.
	 *
	 * @param context Context (unused)
	 * @param handler A Handler that receives the device messages
	 */
	public SavoxBluetoothService(Context context, Handler handler) {
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
	}

	/**
	 * Start the connection threads to initiate a connection to a remote device.
	 *
	 * @param address The address of the Bluetooth device to connect
	 */
	public void connect(String address) {
		// Stored before dispatch so every ConnectThread, including retries, uses the latest
		// address.
		deviceAddress = address;
		state.onConnect();
	}

	/**
	 * Stop the connection and clean up threads.
	 */
	public void disconnect() {
		state.onDisconnect();
	}

	private abstract class ConnectionState {
		void onConnect() {}

		void onConnectFailed() {}

		void onConnectionLost() {}

		/**
		 * Disconnect from any state tears down the current state's thread and socket.
		 */
		void onDisconnect() {
			transitionTo(ServiceState.DISABLED);
		}

		/**
		 * A socket that arrives when not CONNECTING, e.g. after disconnect(), is closed instead of
		 * being used.
		 */
		void onConnected(BluetoothSocket socket) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ignored) {}
		}

		protected abstract ServiceState getState();
	}

	private enum ServiceState {
		DISABLED, CONNECTING, CONNECTED
	}

	/**
	 * This thread runs while attempting to make an outgoing connection
	 * with a device. It runs straight through; the connection either
	 * succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket socket = null;

		@Override
		public void run() {
			Debugger.i(TAG, "connecting start");
			setName("SavoxConnectThread");

			try {
				// Cancel discovery before connecting
				bluetoothAdapter.cancelDiscovery();

				// Get the BluetoothDevice object
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

				// Save for use elsewhere
				deviceName = device.getName();

				// Get a BluetoothSocket for a connection with the given BluetoothDevice
				socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
			}
			catch (Exception e) {
				Debugger.e(TAG, "Failed to connect to Savox");
				Debugger.exception(e);
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e2) {
				}
				state.onConnectFailed();
				return;
			}

			// We got connected
			state.onConnected(socket);
		}

		void cancel() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device.
	 * It handles the incoming data.
	 */
	private class ConnectedThread extends Thread {
		private BluetoothSocket socket;
		private InputStream inputStream = null;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				inputStream = socket.getInputStream();
			} catch (Exception e) {
				Debugger.e(TAG, "Failed to get socket input stream for Savox");
				Debugger.exception(e);
				try {
					if (socket != null) {
						socket.close();
					}
				}
				catch (Exception e2) {
				}
				state.onConnectionLost();
				return; // Thread is dead. Kill it.
			}

			Debugger.i(TAG, "start connected run loop");

			//noinspection InfiniteLoopStatement
			while (true) {
				try {
					// A new buffer for each read: the handler keeps it, and bytes past the count
					// stay 0 (SavoxPTT reads up to index 7 of it whatever the count).
					byte[] buffer = new byte[1024];
					// Read from the InputStream. This will block until an event happens.
					int bytes = inputStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("End of stream");
					}
					// Send the obtained bytes to the handler
					Message msg = handler.obtainMessage(SavoxPTT.MESSAGE_READ);
					Bundle bundle = new Bundle();
					bundle.putByteArray(SavoxPTT.MESSAGE_DATA, buffer);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} catch (IOException e) {
					Debugger.exception(e);
					// The connection has died
					try { inputStream.close(); } catch (Exception ignored) {}
					try { socket.close(); } catch (Exception ignored) {}
					state.onConnectionLost();
					break; // Thread is dead. Kill it.
				}
			}
		}

		void cancel() {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ignore) {}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ignore) {}
		}
	}
	/**
	 * Connected state: when the connection is lost, try to connect again.
	 */
	private final class ConnectedState extends ConnectionState {
		@Override
		protected ServiceState getState() {
			return ServiceState.CONNECTED;
		}

		@Override
		public void onConnectionLost() {
			Debugger.e(TAG, "Connection lost to " + deviceName + ". Try again.");

			// Cleared first so transitionTo does not cancel the thread that is reporting the loss.
			connectedThread = null;

			// Try again
			transitionTo(ServiceState.CONNECTING);
			// The retry waits 1 s on the reporting thread. It starts only if still CONNECTING, so
			// a disconnect() during the pause stops it.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (state.getState() == ServiceState.CONNECTING) {
				connectThread = new ConnectThread();
				connectThread.start();
			}
		}
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 */
	private final class DisabledState extends ConnectionState {
		@Override
		protected ServiceState getState() {
			return ServiceState.DISABLED;
		}

		@Override
		public void onConnect() {
			transitionTo(ServiceState.CONNECTING);
			connectThread = new ConnectThread();
			connectThread.start();
		}
	}

	/**
	 * Connecting state: starts the connected thread on success and retries on failure.
	 */
	private final class ConnectingState extends ConnectionState {
		/**
		 * Consecutive failed attempts; reset on success and whenever CONNECTING is entered from
		 * DISABLED.
		 */
		private int spinCount = 0;

		@Override
		protected ServiceState getState() {
			return ServiceState.CONNECTING;
		}

		void reset() {
			spinCount = 0;
		}

		@Override
		public void onConnected(BluetoothSocket socket) {
			Debugger.i(TAG, "connected to " + deviceName + " (" + deviceAddress + ")");
			spinCount = 0;
			// Cleared before transitionTo, otherwise cancel() would close the socket just handed
			// to ConnectedThread.
			connectThread = null;

			// Start the thread to manage the connection and perform transmissions
			transitionTo(ServiceState.CONNECTED);
			connectedThread = new ConnectedThread(socket);
			connectedThread.start();

			// Send the name of the connected device back to the handler
			Message msg = handler.obtainMessage(SavoxPTT.MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(SavoxPTT.DEVICE_NAME, deviceName);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}

		@Override
		public void onConnectFailed() {
			// Try again
			spinCount++;
			Debugger.e(TAG, "Failed to connect to " + deviceName + ". Spin=" + spinCount);
			// spinCount is incremented before the check, so the first attempt plus 9 retries about
			// 1 s apart make 10 attempts before giving up.
			if (spinCount < 10) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				if (state.getState() == ServiceState.CONNECTING) {
					connectThread = new ConnectThread();
					connectThread.start();
				}
			} else {
				Debugger.e(TAG, "Giving up connecting");
				// Cleared so transitionTo does not cancel the thread running this callback.
				connectThread = null;
				// Transition to disabled, and give up trying
				transitionTo(ServiceState.DISABLED);
			}
		}
	}

	/**
	 * Synchronized; switches state objects, then releases the outgoing state's thread.
	 */
	private synchronized void transitionTo(ServiceState nextState) {
		ConnectionState previous = state;

		switch (nextState) {
		case DISABLED:
			state = disabledState;
			break;
		case CONNECTING:
			state = connectingState;
			break;
		case CONNECTED:
			state = connectedState;
			break;
		}

		// Tear down old state if needed
		switch (previous.getState()) {
		case DISABLED:
			// Each connect() from DISABLED therefore gets a fresh budget of 10 attempts.
			connectingState.reset();
			break;
		case CONNECTING:
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
			break;
		case CONNECTED:
			if (connectedThread != null) {
				connectedThread.cancel();
				connectedThread = null;
			}
			break;
		}
	}
}
