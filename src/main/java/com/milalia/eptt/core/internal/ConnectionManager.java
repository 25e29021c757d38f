package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.Packet;

/**
 * Network access: packets, sockets, HTTP clients and host name resolution.
 */
public interface ConnectionManager {
	/**
	 * Receives connect, network type, close and HTTP result events for listeners added through
	 * registerListener.
	 */
	public interface NetworkListener {
		/**
		 * The network connection has been established.
		 */
		public void onConnected();

		/**
		 * The network type has changed.
		 */
		public void onNetworkChange(int newNetworkType);

		public void onClosed();

		// Indicate HTTP Result handling
		public void onHttpResult(TcpSocket socket, String uri, int result,
								 byte[] response);
	}

	interface HttpSocket {

		public void registerListener(HttpSocketListener listener);

		// Setup
		public void setFollowRedirects(boolean follow);

		/**
		 * Each setup call returns a boolean, so callers can check it before calling
		 * startTransaction.
		 */
		public boolean setRequestMethod(int method);

		public boolean setProperty(String name, String value);

		public boolean setUrl(String httpUrl);

		public boolean setPostData(byte[] postData);

		public boolean addPostData(String key, String value);

		public boolean startTransaction();

		public boolean cancelTransaction();

		public String urlEncodePart(String part);


		// Reset
		public void reset();


		public interface HttpSocketListener {

			// The HTTP transaction failed
			public void onHttpError(int error, int error_msg_id, String error_text);

			// Received data from socket
			public void onHttpData(byte[] data);

		}
	}

	public interface SocketCallbacks {
		public void registerListener(SocketEventListener listener);

		public interface SocketEventListener {
			public void onStateChange(int status);

			public void onSocketError(int socketType, String message);

			// Handle incoming packets from lower layers
			public void onPacketReceived(Packet packet);
		}

		public void setTos(int tos);

		public boolean sendPacket(Packet packet);

		// Network disconnect
		public void close();

		/**
		 * Returns the address as raw bytes, the same form that connect takes.
		 */
		public byte[] getIpAddress();

		public int getPort();

	}

	public interface TcpSocket extends SocketCallbacks {
		/**
		 * Uses the same connect signature as UdpSocket: address bytes, their addrType, the port
		 * and a timeout.
		 */
		public boolean connect(int addrType, byte[] addr, int port,
				int connectTimeout);
	}

	public interface UdpSocket extends SocketCallbacks {
		public boolean connect(int addrType, byte[] addr, int port,
				int connectTimeout);
	}

	/**
	 * Allocate a new empty packet from the packet slab.
	 */
	public Packet allocatePacket();

	/**
	 * Return a packet back to the packet free slab so it can be reused.
	 */
	public void freePacket(Packet packet) throws RuntimeException;

	/**
	 * Returns the current or last known signal strength.
	 */
	public int getSignalStrength();

	/**
	 * Returns the current network type.
	 */
	public int getNetworkType();

	/**
	 * Register a listener for network events.
	 */
	void registerListener(NetworkListener listener);

	/**
	 * Sockets from createUdpSocket and createTcpSocket are handed back through freeUdpSocket and
	 * freeTcpSocket; HttpSocket has no free method and offers reset instead.
	 */
	UdpSocket createUdpSocket();

	TcpSocket createTcpSocket();

	HttpSocket createHttpSocket();

	void freeUdpSocket(UdpSocket socket);

	void freeTcpSocket(TcpSocket socket);

	/**
	 * Ask for asynchronous callback if the lower layer comes up. Returns true
	 * if the lower layer already up.
	 */
	boolean isLowerLayerUp(boolean force);

	/**
	 * Ask for asynchronous callback of IP resolve. Returns true if already
	 * resolved.
	 */
	boolean resolveHostname(TcpSocket socket, String hostname);


	/**
	 * Keyed by hostname alone, unlike resolveHostname, which also takes the socket.
	 */
	void cancelResolveHostname(String hostname);
}
