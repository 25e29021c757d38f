/*
 * Implements a UDP socket for the connection manager with two worker threads per instance. connect
 * stores the target and starts the sender thread. The sender creates and connects the
 * DatagramSocket, starts the receiver thread, reports state 0 and then drains a queue of outgoing
 * datagrams. The receiver blocks on the socket and hands each datagram to the registered listener.
 * The cleanupSync lock is shared by socket creation, close, address queries and error reporting,
 * so close can clear the listener and close the socket without a late error callback.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

final class RealUdpSocket implements ConnectionManager.UdpSocket {
	private RealNetwork network = null;
	private ConnectionManager.SocketCallbacks.SocketEventListener listener = null;
	/**
	 * Shared counter giving each instance a distinct id, used in thread names and log lines.
	 */
	private static int nextUdpId = 0;
	private int id;
	private Receiver receiver;
	private Sender sender;
	private DatagramSocket socket = null;
	private String host;
	private byte hostIp[];
	private int remotePort;
	private int tos = 0;
	private int priority;
	private final Object cleanupSync = new Object();
	/**
	 * Set when connect chose a synthesized IPv6 address, so that a resolve failure in the sender
	 * marks lastDummyIpv6ConnectFailed.
	 */
	private boolean attemptingDummyIpv6Connect = false;
	/**
	 * Static, so shared by all instances: when true, the next autoDetect-0 connect skips IPv6
	 * synthesis and uses the IPv4 address, which also clears it; a successful connect or
	 * networkChanged clears it too.
	 */
	private static boolean lastDummyIpv6ConnectFailed = false;

	static void networkChanged() {
		lastDummyIpv6ConnectFailed = false;
	}

	/**
	 * Both worker threads are created here but not started; since a Thread can be started only
	 * once, each instance can be connected once.
	 */
	RealUdpSocket(RealNetwork network) {
		this.network = network;
		this.id = nextUdpId++;
		this.sender = new Sender();
		this.receiver = new Receiver();
	}

	@Override
	public void registerListener(ConnectionManager.SocketCallbacks.SocketEventListener listener) {
		this.listener = listener;
	}

	/**
	 * The host name is resolved later on the sender thread, so a resolution failure arrives as
	 * onSocketError(0) and this always returns true; priority must be a valid Thread priority or
	 * starting the thread throws.
	 */
	public boolean connect(String host, int remotePort, int autoDetectSettings, int priority) {
		DebugLog.debug2(8, "RN[", id, "]: connect");
		this.host = host;
		this.hostIp = null;
		this.remotePort = remotePort;
		this.priority = priority;
		sender.start();
		DebugLog.debug2(8, "RN[", id, "]: Post sender start");
		return true;
	}

	/**
	 * With autoDetectSettings 0 and IPv6 signaling, tries three ways in order to build an IPv6
	 * target from the IPv4 inHostIp, stopping at the first that works: resolving the peer's
	 * canonical name to an Inet6Address, splicing it into the signaling TCP host address, or the
	 * 64:ff9b:: prefix; any other autoDetectSettings value uses inHostIp as given.
	 */
	@Override
	public boolean connect(int autoDetectSettings, byte[] inHostIp, int remotePort, int priority) {
		InetAddress inetAddr = null;
		try {
			inetAddr = InetAddress.getByAddress(inHostIp);
		} catch (Exception e) { /* ignore */ }
		DebugLog.debug5(8, "RN[", id, "]: connect, type=", autoDetectSettings, ", addr=", inetAddr != null ? inetAddr : "NULL");
		host = null;
		hostIp = null;

		if (autoDetectSettings == 0) {
			if (network.isSignalingSocketUsingIPv6() && !lastDummyIpv6ConnectFailed) {
				boolean success = false;

				// Try resolving the peer's canonical hostname to an IPv6 address

				try {
					String hostname = null;
					if (inetAddr != null) {
						hostname = inetAddr.getCanonicalHostName();
					}
					if (hostname == null) {
						if (inetAddr != null) {
							hostname = inetAddr.getHostAddress();
						}
					}

					if (hostname != null) {
						DebugLog.debug3(2, "RN[", id, "]: Dummy up IPv6 address to ", hostname);
						InetAddress tmpInetAddr = InetAddress.getByName(hostname);
						if (tmpInetAddr instanceof Inet6Address) {
							DebugLog.debug5(2, "RN[", id, "]: Resolve ", hostname, " = IPv6 ", tmpInetAddr.getHostAddress());
							hostIp = tmpInetAddr.getAddress();
							success = true;
						}
					}
				} catch (Exception e) { /* ignore */ }

				if (!success) {
					byte[] addr = network.getTcpSocketHostIp();
					if (addr != null) {
						DebugLog.debug3(8, "RN: len=", addr.length, ", val=", Helpers.toHexString(addr));
						// Carrier-specific NAT64 prefix: embed the IPv4 address in the last four bytes
						if (addr.length > 4 && addr[0] == 0x26 && addr[1] == 0x4 && addr[2] == 0x55 && (addr[3] & 0x00ff) == 0x80) {
							try {
								hostIp = new byte[addr.length];
								System.arraycopy(addr, 0, hostIp, 0, addr.length);
								// Keeps the first bytes of the TCP host address and overwrites its
								// last four with the IPv4 bytes; for a 16-byte address,
								// inHostIp[0..3] land at positions 12..15.
								for (int srcPos = 0, dstPos = addr.length-4; dstPos < addr.length; ++srcPos, ++dstPos) {
									hostIp[dstPos] = inHostIp[srcPos];
								}
								// Only checks that the spliced bytes form a valid address for the
								// log; hostIp already holds the result.
								InetAddress dummyAddr = InetAddress.getByAddress(hostIp);
								DebugLog.debug3(2, "RN[", id, "]: ACMETEL: Try to construct IPv6 from network address: ", dummyAddr.getHostAddress());
								success = true;
							} catch (Exception e) { /* ignore */ }
						}
					}
				}

				// Otherwise build our own NAT64 address from the IPv4 address.

				if (!success) {
					try {
						// Well-known addresses start with 64:ff9b::/96
						String hostname = String.format("64:ff9b::%02x%02x:%02x%02x", inHostIp[0], inHostIp[1], inHostIp[2], inHostIp[3]);
						InetAddress tmpInetAddr = InetAddress.getByName(hostname);
						DebugLog.debug3(2, "RN[", id, "]: Try to construct own dummy IPv6: ", tmpInetAddr.getHostAddress());
						hostIp = tmpInetAddr.getAddress();
					} catch (Exception e) { /* ignore */ }
				}
			}

			// No dummy IPv6 address: fall back to IPv4.
			
			if (hostIp == null) {
				hostIp = inHostIp;
				// Reached when synthesis was skipped or produced nothing; clearing the static flag
				// lets a later connect try IPv6 again.
				if (lastDummyIpv6ConnectFailed) {
					DebugLog.debug2(2, "RN[", id, "]: last dummy IPv6 connect failed. Try IPv4");
					lastDummyIpv6ConnectFailed = false;
				}
			} else {
				attemptingDummyIpv6Connect = true;
			}

		} else {
			// Use IP address choice from signaling
			hostIp = inHostIp;
			attemptingDummyIpv6Connect = false;
		}
		this.remotePort = remotePort;
		this.priority = priority;
		sender.start();
		DebugLog.debug2(8, "RN[", id, "]: Post sender start");
		return true;
	}

	/**
	 * Started by the sender only after the socket is connected; loops until running is cleared by
	 * stop or by a read failure.
	 */
	private final class Receiver implements Runnable {
		private final Thread thread;
		private boolean running;

		Receiver() {
			this.running = true;
			this.thread = new Thread(this, "RealUdpReceiver" + RealUdpSocket.this.id);
			DebugLog.debug2(8, "RN[", RealUdpSocket.this.id, "]: Receiver new'd");
		}

		public void start() {
			thread.setPriority(RealUdpSocket.this.priority);
			thread.start();
		}

		public void stop() {
			DebugLog.debug2(8, "RN[", RealUdpSocket.this.id, "]: Receiver.stop");
			this.running = false;
		}

		public void run() {
			// Needed to know when our thread has started
			synchronized(thread) {
				// Wakes the sender, which waits on this thread's monitor until the thread is
				// alive.
				thread.notifyAll();
			}

			while(true) {
				if (!running) {
					break;
				}

				Packet packet = null;
				try {
					// Each packet comes from the network pool and must go back through freePacket
					// unless the listener took it.
					packet = network.allocatePacket();

					// Reads at most 1500 bytes, so packet.data must be at least that long or the
					// DatagramPacket constructor throws.
					final DatagramPacket p = new DatagramPacket(packet.data, 1500);

					if (socket != null) {
						socket.receive(p);
						packet.len = p.getLength();
						DebugLog.debug4(8, "RN[", id, "]: Got ", packet.len, " byte packet");

						if (listener != null) {
							listener.onPacketReceived(packet);
							// The listener now owns the packet; nulling it keeps the error path
							// from freeing it again.
							packet = null;
						} else {
							network.freePacket(packet);
						}
					}
				} catch (InterruptedIOException e) {
					DebugLog.debug2(8, "RN[", id, "]: Timeout");
					network.freePacket(packet);
				} catch (Exception e) {
					DebugLog.debug2(2, "RN[", id, "]: Socket Read Failure");
					if (packet != null) {
						network.freePacket(packet);
					}
					// close clears running and closes the socket under this same lock, so the read
					// failure that close causes is not reported.
					synchronized(cleanupSync) {
						if (running) {
							if (listener != null) {
								listener.onSocketError(2, e.toString());
							}
						}
					}
					running = false;
				}
			}
			DebugLog.debug2(8, "RN[", id, "]: Exiting UDP receiver thread");
		}
	}

	private final class Sender implements Runnable {
		private final Thread thread;
		private final Vector queue;
		private boolean running;
		/**
		 * Count of consecutive send failures, reset to 0 on each successful send.
		 */
		private int onThinIce;
		private static final int ON_THIN_ICE_MAX = 3; /* Number of packet send failures until considered network down */

		Sender() {
			this.queue = new Vector();
			this.running = true;
			this.onThinIce = 0;
			this.thread = new Thread(this, "RealUdpSender" + RealUdpSocket.this.id);
			DebugLog.debug2(8, "RN[", RealUdpSocket.this.id, "]: Sender new'd");
		}

		public void start() {
			thread.setPriority(RealUdpSocket.this.priority);
			thread.start();
		}

		public void stop() {
			DebugLog.debug2(8, "RN[", RealUdpSocket.this.id, "]: Sender.stop");
			this.running = false;
			synchronized (queue) {
				queue.notifyAll();
			}
		}

		/**
		 * Copies the data so the caller's buffer goes back to the pool at once; queueing cannot
		 * fail, so this returns true even before connect or after stop.
		 */
		boolean sendPacket(Packet buffer) {
			final DatagramPacket packet = new DatagramPacket(buffer.data.clone(), buffer.len);

			synchronized (queue) {
				queue.addElement(packet);
				queue.notifyAll();
			}

			network.freePacket(buffer);

			return true;
		}

		public void run() {
			try {
				DebugLog.debug2(8, "RN[", RealUdpSocket.this.id, "]: connect()");
				DatagramSocket newSocket = new DatagramSocket();
				// If close ran while the socket was being created, the new socket is closed here
				// instead of being published.
				synchronized(cleanupSync) {
					if (!running) {
						newSocket.close();
						return;
					}
					socket = newSocket;
				}
				DebugLog.debug2(8, "RN[", RealUdpSocket.this.id, "]: post new DatagramSocket()");
			} catch (SocketException e) {
				DebugLog.debug3(8, "RN[", id, "]: SocketException: ", e.toString());
				// Cannot send packets; report the bind failure
				synchronized(cleanupSync) {
					RealNetwork.Observer observer = network.getObserver();
					if (observer != null) {
						observer.error(RealNetwork.Error.UDP_BIND_FAILURE);
					}
					if (listener != null) {
						listener.onSocketError(0, e.toString());
					}
				}
				return;
			} catch (SecurityException e) {
				DebugLog.debug3(8, "RN[", id, "]: SecurityException: ", e.toString());
				// Cannot send packets; report the bind failure
				synchronized(cleanupSync) {
					RealNetwork.Observer observer = network.getObserver();
					if (observer != null) {
						observer.error(RealNetwork.Error.UDP_BIND_FAILURE);
					}
					if (listener != null) {
						listener.onSocketError(0, e.toString());
					}
				}
				return;
			}

			if (socket == null) {
				DebugLog.debug2(2, "RN[", id, "]: socket null");
				// Cannot send packets; report the bind failure
				synchronized(cleanupSync) {
					RealNetwork.Observer observer = network.getObserver();
					if (observer != null) {
						observer.error(RealNetwork.Error.UDP_BIND_FAILURE);
					}
					if (listener != null) {
						listener.onSocketError(0, "socket null");
					}
				}
				return;
			}

			try {
				InetAddress hostAddr;
				// host is set by the name form of connect and null in the address form, which sets
				// hostIp instead.
				if (host != null) {
					hostAddr = InetAddress.getByName(host);
				} else {
					hostAddr = InetAddress.getByAddress(hostIp);
				}
				DebugLog.debug5(8, "RN[", id, "]: Connect to ", hostAddr, ", port=", remotePort);

				synchronized(cleanupSync) {
					if (running && socket != null) {
						// Traffic class is applied only for a value from 1 to 255 set by setTos
						// before this point; a failure to set it is logged and the connect still
						// goes ahead.
						if (tos > 0 & tos < 256) {
							DebugLog.debug3(8, "RN[", id, "]: set TOS=", tos);
							try {
								socket.setTrafficClass(tos);
							} catch (SocketException e) {
							    DebugLog.exception(e);
							}
						}
						socket.connect(hostAddr, remotePort);
					}
				}
			} catch (UnknownHostException e) {
				DebugLog.debug3(8, "RN[", id, "]: UnknownHostException: ", e.toString());
				// Marks the synthesized IPv6 path as failed for all instances, so the next connect
				// falls back to IPv4.
				if (attemptingDummyIpv6Connect) {
					lastDummyIpv6ConnectFailed = true;
				}
				synchronized(cleanupSync) {
					RealNetwork.Observer observer = network.getObserver();
					if (observer != null) {
						observer.error(RealNetwork.Error.UDP_BIND_FAILURE);
					}
					if (listener != null) {
						listener.onSocketError(0, e.toString());
					}
				}
				return;
			}

			try {
				if (running) {
					receiver.start();
					DebugLog.debug2(8, "RN[", id, "]: wait for receiver thread to start");
					synchronized(receiver.thread) {
						// Wait until the receiver thread is running
						// before reporting the connected state.
						while (!receiver.thread.isAlive()) {
							try {
								receiver.thread.wait();
							} catch (InterruptedException e) { /* ignore */ }
						}
					}
					DebugLog.debug2(8, "RN[", id, "]: Post receiver start");

					// The connect succeeded, so the IPv6 failure flag is cleared before state 0 is
					// reported.
					lastDummyIpv6ConnectFailed = false;
					if (listener != null) {
						listener.onStateChange(0);
					}
				}

				synchronized (queue) {
					while (running) {
						// stop clears running and notifies the queue, ending both this wait and
						// the outer loop; an interrupt also ends the thread.
						while (queue.isEmpty() && running) {
							try {
								queue.wait();
							} catch (InterruptedException e) {
							    DebugLog.exception(e);
							    running = false;
							}
						}

						if (running && !queue.isEmpty()) {
							try {
								// Sends in FIFO order while holding the queue lock, so a
								// sendPacket call blocks while a send is in progress.
								DatagramPacket packet = (DatagramPacket)queue.firstElement();
								queue.removeElement(packet);
								if (socket != null) {
									DebugLog.debug4(8, "RN[", id, "]: send ", packet.getLength(), " byte packet");
									socket.send(packet);
									onThinIce = 0;
								} else {
									DebugLog.debug2(2, "RN[", id, "]: socket null in send");
								}
							} catch (Exception e) {
								DebugLog.debug3(2, "RN[", id, "]: ERROR_WRITE_FAILED: ", e.toString());
								++onThinIce;
								// With ON_THIN_ICE_MAX at 3, the error is reported on the fourth
								// consecutive failure, after which the loop exits and queued
								// packets stay unsent.
								if (onThinIce > ON_THIN_ICE_MAX) {
									if (listener != null) {
										listener.onSocketError(1, e.toString());
									}
									running = false;
								}
							}
						}
					}
				}
				DebugLog.debug2(8, "RN[", id, "]: Exiting UDP sender thread");
			} catch (Exception e) {
			    DebugLog.exception(e);
				synchronized(cleanupSync) {
					if (running) {
						if (listener != null) {
							listener.onSocketError(0, e.toString());
						}
					}
				}
			}
		}
	}

	@Override
	public void close() {
		// The listener is cleared first, under the lock both threads take before reporting errors,
		// so no callback runs once close begins; closing the socket also unblocks a pending
		// receive.
		synchronized(cleanupSync) {
			DebugLog.debug2(8, "RN[", id, "]: close");
			listener = null;
			if (receiver != null) {
				DebugLog.debug2(8, "RN[", id, "]: Stop receiver");
				receiver.stop();
			}
			if (sender != null) {
				DebugLog.debug2(8, "RN[", id, "]: Stop sender");
				sender.stop();
			}
			if (socket != null) {
				DebugLog.debug2(8, "RN[", id, "]: Close socket");
				try {
					socket.close();
				} catch (Exception e) { /* ignore */ }
				socket = null;
			} else {
				DebugLog.debug2(8, "RN[", id, "]: No socket to close");
			}
		}
	}

	@Override
    public boolean sendPacket(Packet buf) {
		return sender.sendPacket(buf);
    }

	@Override
    public byte[] getIpAddress() {
		// Returns the local bound address, or null before the sender has created the socket or
		// after close.
		synchronized(cleanupSync) {
			if (socket != null) {
				InetAddress addr = socket.getLocalAddress();
				if (addr != null) {
					return addr.getAddress();
				}
			}
			return null;
		}
	}

	@Override
    public int getPort() {
		// Returns the local port, or 0 before the socket exists or after close.
		synchronized(cleanupSync) {
			if (socket != null) {
				return socket.getLocalPort();
			}
			return 0;
		}
	}

	@Override
    public void setTos(int dscp) {
		tos = dscp;
	}
}
