/*
 * Tracks the device's network connection from connectivity broadcasts and reports transitions to
 * one listener. onReceive reads the active network from the system ConnectivityManager and keeps
 * the last network type, subtype and first non-loopback local address, comparing them with each
 * new broadcast. A loss fires onDisconnected only on the edge from connected to disconnected. A
 * reconnect, or a changed type, subtype or address, fires onConnected and/or onNetworkChanged.
 * notifyCurrentState replays the stored connected flag to a listener set later.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milalia.eptt.jcommon.Debugger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class ConnectivityReceiver extends BroadcastReceiver {

	private static final String TAG = "CR";

	public interface ConnectivityListener {
		void onConnected();

		void onDisconnected();

		void onNetworkChanged(int networkType, int networkSubType);
	}

	/**
	 * -1 means no network has been seen yet, so the first connected broadcast always counts as a
	 * type change.
	 */
	private int networkType = -1;
	private int networkSubtype = -1;
	private InetAddress localAddress = null;
	/**
	 * Starts true, so the first connected broadcast calls only onNetworkChanged and not
	 * onConnected, while the first disconnected broadcast does call onDisconnected.
	 */
	private boolean connected = true;

	private ConnectivityListener listener;

	public void setListener(ConnectivityListener listener) {
		this.listener = listener;
	}

	/**
	 * 'connected' starts as true and 'localAddress' as null, so the first address seen
	 * is always treated as a change.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent, or any action other than the connectivity change, is ignored.
		final String action = intent != null ? intent.getAction() : null;
		if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			int type = -1;
			String typeName = "Unknown";
			// Local value that shadows the field; the field keeps the state last reported to the
			// listener.
			boolean connected = false;

			if (info != null) {
				type = info.getType();
				typeName = type == ConnectivityManager.TYPE_MOBILE ? "Mobile"
					   : type == ConnectivityManager.TYPE_WIFI ? "WiFi" : "Unknown";
				connected = info.isConnected();
			}

			Debugger.i(TAG, "ConnectivityReceiver: [" + typeName + "(" + type + ")]"
				 + ", connected:" + connected
				 + ", networkInfo: " + info);

			// -----------------------------------------------------------------------------------------------------------
			// Gather information about current network.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Falls back to the broadcast's own NetworkInfo when the system service is not
			// available; the active network decides the outcome, not the network the broadcast
			// names.
			NetworkInfo activeInfo = cm != null ? cm.getActiveNetworkInfo() : info;
			if (activeInfo == null) {
				Debugger.i(TAG, "Active network null");
				connected = false;
			} else {
				int activeType = activeInfo.getType();
				String activeTypeName = activeType == ConnectivityManager.TYPE_MOBILE ? "Mobile"
					     : activeType == ConnectivityManager.TYPE_WIFI ? "WiFi" : "Unknown";
				connected = activeInfo.isConnected();
				Debugger.i(TAG, "ActiveNetwork: [" + activeTypeName + "(" + activeType + ")]"
					     + ", connected:" + connected
					     + ", networkInfo: " + activeInfo);
			}

			// -----------------------------------------------------------------------------------------------------------
			// Start to decide if we have changed connection.
			if (noConnectivity || !connected) {
				// Only the edge from connected to disconnected notifies, so repeated loss
				// broadcasts call onDisconnected once.
				if (this.connected) {
					this.connected = false;
					if (listener != null) listener.onDisconnected();
				}
				// Type, subtype and address are left unchanged, so after reconnecting they are
				// compared with the values from before the loss.
				return;
			}

			// activeInfo is non-null here, because a null active network set connected to false
			// and returned above.
			int newType = activeInfo.getType();

			int newSubtype = activeInfo.getSubtype();

			boolean changed = false;
			InetAddress newLocalAddress = findLocalAddress();

			if (networkType != newType || networkSubtype != newSubtype) {
				Debugger.i(TAG, "Network changed: type " + networkType + "->" + newType + ", subtype " + networkSubtype + "->" + newSubtype);
				changed = true;
			}

			networkType = newType;
			networkSubtype = newSubtype;

			// A missing address on either side counts as a change, so while no address can be
			// found, every connected broadcast fires onNetworkChanged.
			if (newLocalAddress == null || localAddress == null || !localAddress.equals(newLocalAddress)) {
				Debugger.i(TAG, "IP Address Change " + localAddress + "->" + newLocalAddress);
				changed = true;
			}

			localAddress = newLocalAddress;

			// On reconnect onConnected fires first, then onNetworkChanged only if something
			// differs; e.g. WiFi that drops and returns with the same subtype and address gives
			// onConnected alone.
			if (!this.connected) {
				this.connected = true;
				if (listener != null) {
					listener.onConnected();
					if (changed) listener.onNetworkChanged(networkType, networkSubtype);
				}
			} else {
				if (changed) {
					if (listener != null)
						listener.onNetworkChanged(networkType, networkSubtype);
				}
			}
		}
	}

	/**
	 * Returns the first non-loopback address we can find.
	 */
	public InetAddress findLocalAddress() {
		// Walks interfaces and their addresses in the order the platform enumerates them and
		// returns the first non-loopback one, which may be IPv4 or IPv6; null when none qualifies
		// or enumeration throws SocketException.
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				Enumeration addrs = ((NetworkInterface) interfaces.nextElement()).getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress address = (InetAddress) addrs.nextElement();
					if (address.isLoopbackAddress()) {
						continue;
					}
					return address;
				}
			}
		} catch (SocketException e) {
			Debugger.i(TAG, e.toString());
		}

		return null;
	}

	/**
	 * The context argument is not used.
	 */
	public ConnectivityReceiver(Context context) {
	}

	/**
	 * Used to notify new listeners the current state.
	 */
	public void notifyCurrentState() {
		if (listener != null) {
			// Reflects the last broadcast handled; before any broadcast this reports connected,
			// because the field starts true.
			if (connected) {
				listener.onConnected();
			} else {
				listener.onDisconnected();
			}
		}
	}
}
