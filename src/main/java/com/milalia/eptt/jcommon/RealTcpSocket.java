/*
 * Carries length-framed packets over one TCP connection, using two threads per socket. connect
 * only records the target and starts the Sender thread, which creates the socket, connects with a
 * 10 second timeout, starts the Receiver thread and then writes the packets that sendPacket
 * queued. The Receiver parses incoming frames and passes each one to the registered
 * SocketEventListener. A frame is two 0xFE bytes, a big-endian 16-bit length and the payload.
 * cleanupSync is held around connect, stream setup, each write and close, so close waits for these
 * to finish. Failures reach the listener as onSocketError, with code 0 for setup, 1 for a write
 * and 2 for a read.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

final class RealTcpSocket implements ConnectionManager.TcpSocket {
    private RealNetwork                       network  = null;
    private ConnectionManager.SocketCallbacks.SocketEventListener               listener = null;
    @Override
    public void registerListener(ConnectionManager.SocketCallbacks.SocketEventListener listener) {
        this.listener = listener;
    }

    private Sender                sender;
    private Receiver              receiver;
    private Socket                socket = null;
    private int                   id; //just for debugging
    /**
     * Shared by all instances and incremented on each construction. The id only labels log lines
     * and thread names.
     */
    private static int            nextTcpId;
    private String                host;
    private int                   port;
    private int                   priority;
    private byte[]                hostIp;
    /**
     * Applied as the IP traffic class only when it is between 1 and 255. The default of 0 keeps
     * the system setting.
     */
    private int                   tos = 0;

    // cleanupSync serializes accesses to sender.stop(), receiver.stop()
    //    and socket.close() so that socket.close() should not
    //    be called while attempting to stop sending/receiving.
    private final Object cleanupSync = new Object();

    /**
     * Both threads are created here but not started. A Thread can be started only once, so each
     * instance can connect only once.
     */
    RealTcpSocket(RealNetwork network) {
        this.network = network;
        id               = nextTcpId++;
        sender           = new Sender();
        receiver         = new Receiver();
    }

    /**
     * Returns true before anything happens on the network; the outcome comes later as
     * onStateChange(0) or onSocketError. priority becomes the Java priority of both threads, so it
     * must lie between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY or start throws.
     */
    public boolean connect (String host, int port, int priority) {
        DebugLog.debug2(8, "RN[T",id,"]: Connect");

        this.host     = host;
        this.port     = port;
        this.priority = priority;

        sender.start();

        return true;
    }

    /**
     * addressType is not read. hostIp goes to InetAddress.getByAddress on the sender thread, so an
     * address that is not 4 or 16 bytes long surfaces as onSocketError code 0.
     */
    public boolean connect (int addressType, byte[] hostIp, int port, int priority) {
        DebugLog.debug2(8, "RN[T",id,"]: Connect");

        this.host     = null;
        this.hostIp   = hostIp;
        this.port     = port;
        this.priority = priority;

        sender.start();

        return true;
    }

    public void close() {
        // The sender and receiver threads are only told to stop, not joined. The sender is told
        // before cleanupSync is taken: it holds its queue while it writes under cleanupSync.
        if (sender != null) {
            DebugLog.debug2(8, "RN[T",id,"]: Stop sender");
            sender.stop();
        }

        synchronized( cleanupSync ) {
            DebugLog.debug2(8, "RN[T",id,"]: Close");

            // The listener is cleared before the socket closes, so error paths in the threads
            // that check it stay silent after an explicit close.
            listener = null;
            if (receiver != null ) {
                DebugLog.debug2(8, "RN[T",id,"]: Stop receiver");
                receiver.stop();
            }
            if (socket != null) {
                DebugLog.debug2(8, "RN[T",id,"]: Close socket");
                // Close socket.  Only closed in one place, under cleanupSync lock
                try {
                    socket.close();
                } catch(IOException ie) {
                    // ignored
                }
                // With socket null, getIpAddress returns null, getPort returns 0, and the sender
                // and receiver skip their setup steps.
                socket = null;
            } else {
                DebugLog.debug2(8, "RN[T",id,"]: No socket to close");
            }

        }// exit synchronized cleanupSync
    }

    /**
     * Only queues the packet, and always returns true, even before the connection exists or after
     * close. Packets queued early are written once the sender loop starts.
     */
    public boolean sendPacket(Packet packet) {
        return sender.sendPacket(packet);
    }

    /**
     * Returns null when there is no socket, that is, before the sender creates it or after close.
     */
    public byte[] getIpAddress() {
        synchronized( cleanupSync ) {
            byte[] ipAddr = null;
            if(socket != null) {
                InetAddress lclAddr = socket.getLocalAddress();
                if(lclAddr != null) ipAddr = lclAddr.getAddress();
            }
            return ipAddr;
        }
    }
    public int getPort() {
        synchronized( cleanupSync ) {
            if(socket != null) {
                return socket.getLocalPort();
            }
            return 0;
        }
    }

    /**
     * queue is both the packet FIFO and the monitor the run loop waits on. running is cleared only
     * by stop or an interrupt, and any packets still in the queue at that point are never written.
     */
    private final class Sender implements Runnable {
        private OutputStream outputStream;
        private final Vector queue;
        private final Thread thread;
        private boolean      running;

        Sender() {
            outputStream = null;
            queue = new Vector();
            thread   = new Thread(this, ("RealTcpSender" + id));
            running  = true;
            DebugLog.debug2(8, "RN[T",id,"]: Sender new'd");
        }

        public void start() {
            thread.setPriority(priority);
            thread.start();
        }

        public void stop() {
            DebugLog.debug2(8, "RN[T",id,"]: Sender.stop");
            // running is cleared before the notify so that the woken loop sees it and leaves.
            running = false;

            // Stop the main loop in case it was waiting (it probably was)
            synchronized( queue ) {
                queue.notifyAll();
            }
        }

        boolean sendPacket(Packet packet) {
            DebugLog.debug3(8, "RN[T", id, "]: sendPacket: ", packet.len);
            synchronized (queue) {
                queue.addElement(packet);
                // Wake the thread in case we're blocked in queue.wait()
                queue.notifyAll();
            }
            return true;
        }

        public void run() {
            try {
                socket = new Socket();
            } catch (Exception e) {
                DebugLog.debug3(8, "RN[T", id, "]:    SocketException: ", e.toString());
                synchronized( cleanupSync ) {
                    // A failure to create the socket is reported to both the observer and the
                    // listener, just like a connect failure.
                    RealNetwork.Observer observer = network.getObserver();
                    if (observer != null) {
                        observer.error(RealNetwork.Error.TCP_CONNECT_FAILURE);
                    }
                    if (listener != null) {
                        listener.onSocketError(0, e.toString());
                    }
                }
                return;
            }
            try {
                InetSocketAddress sockddr;
                if(host != null) {
                    sockddr = new InetSocketAddress(host, port);
                } else {
                    sockddr = new InetSocketAddress(InetAddress.getByAddress(hostIp), port);
                }
                DebugLog.debug3(8, "RN[T", id, "]: Connect to ", sockddr);
                // The connect itself runs while holding cleanupSync, so a concurrent close or
                // getPort blocks for up to the 10 second timeout instead of closing the socket
                // under it.
                synchronized (cleanupSync) {
                    if (running && socket != null) {
                        socket.setTcpNoDelay(true);
                        socket.setKeepAlive(true);
                        if(tos > 0) {
                            if(tos < 256) {
                                DebugLog.debug3(8, "RN[T",id,"]: set TOS=", tos);
                                try {
                                    socket.setTrafficClass(tos);
                                } catch(SocketException se) {
                                    DebugLog.exception(se);
                                }
                            }
                        }
                        // Connect with a 10 second timeout
                        socket.connect(sockddr, 10000);
                    }
                }
            } catch (Exception e) {
                DebugLog.debug3(8, "RN[T", id, "]:    SocketException: ", e.toString());
                synchronized( cleanupSync ) {
                    RealNetwork.Observer observer = network.getObserver();
                    if(observer != null) {
                        observer.error(RealNetwork.Error.TCP_CONNECT_FAILURE);
                    }
                    if(listener != null) {
                        listener.onSocketError(0, e.toString());
                    }
                }
                return;
            }

            try {
                synchronized( cleanupSync ) {
                    // If close happened during connect, running is false. The receiver is then not
                    // started, outputStream stays null, and the loop below exits without writing.
                    if (running && socket != null) {
                        receiver.start();
                        outputStream = socket.getOutputStream();

                        // hostIp is null here when connect was given a host name.
                        network.setTcpSocketHostIp(hostIp);
                        DebugLog.debug9(8, "RN[T", id, "]: connected from ", Helpers.toHexString(getIpAddress()), ":", getPort(),
                                           " to ", Helpers.toHexString(hostIp), ":", port);

                        if (listener != null) {
                            listener.onStateChange(0);
                        }
                    }
                }
                DebugLog.debug2(8, "RN[T", id, "]: enter sender run loop");

                // The queue monitor is held for the whole loop and released only inside
                // queue.wait(). A sendPacket or stop from another thread therefore blocks while a
                // batch is being written.
                synchronized (queue) {
                    // Loop on sending queued packets
                    while (running) {
                        while ((queue.isEmpty()) && running) {
                            // Empty, wait
                            try {
                                queue.wait();
                            } catch (InterruptedException ie) {
                                // Log exception and stop the loop
                                DebugLog.exception(ie);
                                // An interrupt while waiting ends the sender loop, just as stop
                                // does.
                                running = false;
                            }
                        }

                        DebugLog.debug4(8, "RN[T", id, "]: Sender wake-up to send ", queue.size(), " items.");

                        // Send all queued packets
                        while (running && !queue.isEmpty()) {
                            // Remove packet from queue
                            try {
                                Packet p = (Packet)queue.firstElement();
                                queue.removeElement(p);

                                // Example: a 3-byte payload 01 02 03 becomes FE FE 00 03 01 02 03.
                                // The two length bytes can express at most 65535.
                                byte[] b = new byte[p.len + 4];
                                b[0] = (byte)0xFE;
                                b[1] = (byte)0xFE;
                                b[2] = (byte)((p.len >> 8) & 0x00FF);
                                b[3] = (byte)(p.len & 0x00FF);
                                for (int i=0; i < p.len; i++)
                                {
                                    b[i + 4] = p.data[i];
                                }

                                // Send the buffer, synchronized to socket cleanup
                                synchronized (cleanupSync) {
                                    // A failed write is reported with code 1, and the loop moves
                                    // on to the next queued packet rather than stopping.
                                    outputStream.write(b);
                                }
                            } catch (Exception e) {
                                DebugLog.debug2(2, "RN[T",id,"]: ERROR_WRITE_FAILED");
                                if(listener != null) {
                                    listener.onSocketError(1, e.toString());
                                }
                            }
                        }
                    }
                }
                DebugLog.debug2(8, "RN[T", id, "]: Exiting TCP sender thread");

            } catch (Exception e) {
                DebugLog.exception(e);

                // Inform the client of the failure
                synchronized( cleanupSync ) {
                    if (running && listener != null) {
                         listener.onSocketError(0, e.toString());
                    }
                }
            }

        } // end run()

    } // end Sender

    /**
     * running is checked only between frames. A read blocked on the socket ends when close closes
     * it, and the resulting exception is not reported because running is then false.
     */
    private final class Receiver implements Runnable {
        private final Thread   thread;
        private InputStream    inputStream;
        private boolean        running;
        private Packet         currentPacket;

        Receiver() {
            thread        = new Thread(this, ("RealTcpReceiver" + id));
            inputStream   = null;
            running       = true;
            currentPacket = null;
            DebugLog.debug2(8, "RN[T",id,"]: Receiver new'd");
        }

        public void start() {
            DebugLog.debug2(8, "RN[T",id,"]: start receiver thread");
            thread.setPriority(priority);
            thread.start();
        }

        public void stop() {
            DebugLog.debug2(8, "RN[T",id,"]: Receiver.stop");
            running = false;
        }

        public void run() {
            try {
                int bytesRead  = 0;
                int bytesRead1 = 0;
                int bytesRead2 = 0;
                int bytesRead3 = 0;
                int bytesRead4 = 0;

                // inputStream stays null if close came first. receiver.stop has then also cleared
                // running, so the loop below is skipped.
                synchronized( cleanupSync ) {
                    if ( running && socket != null) {
                        inputStream = socket.getInputStream();
                    }
                }

                DebugLog.debug2(8, "RN[T",id,"]: Enter receiver run loop");

                // Continually read data from socket and hand it to the listener
                while (running) {
                    // Header
                    while (true) {
                        bytesRead1 = -1;
                        int discarded1 = -1;
                        while (bytesRead1 != 0xFE) {
                            bytesRead1 = inputStream.read();
                            discarded1++;

                            // read returns -1 at end of stream. That is turned into an IOException
                            // so the catch below reports code 2.
                            if (bytesRead1 < 0) {
                                DebugLog.debug3(2, "RN[T",id,"]: Read byte fail H1. Discards ", Integer.toString(discarded1));
                                throw new IOException();
                            }
                        }

                        bytesRead2 = -1;
                        int discarded2 = -1;
                        while (bytesRead2 != 0xFE) {
                            bytesRead2 = inputStream.read();
                            discarded2++;

                            if (bytesRead2 < 0)  {
                                DebugLog.debug3(2, "RN[T",id,"]: Read byte fail H2. Discards ", Integer.toString(discarded2));
                                throw new IOException();
                            }
                        }

                        bytesRead3 = inputStream.read();
                        bytesRead4 = inputStream.read();

                        // A length byte missing at end of stream also ends the receiver with code
                        // 2.
                        if ((bytesRead3 >= 0) && (bytesRead4 >= 0)) {
                            break;
                        } else {
                            DebugLog.debug5(2, "RN[T", id, "]: Read byte fail L: ", Integer.toString(bytesRead3), ": ", Integer.toString(bytesRead4));
                            throw new IOException();
                        }
                    }

                    // Data...
                    currentPacket = new Packet((bytesRead3 * 256) + bytesRead4);
                    currentPacket.len = (bytesRead3 * 256) + bytesRead4;

                    for (int i=0; i < currentPacket.len; i++) {
                        if ((bytesRead = inputStream.read()) >= 0)
                        {
                            currentPacket.data[i] = (byte)bytesRead;
                        } else {
                            DebugLog.debug3(2, "RN[T",id,"]: Read byte fail D", i);
                            throw new IOException();
                        }
                    }

                    DebugLog.debug4(8, "RN[T",id,"]: Got ", currentPacket.len, " byte packet");
                    // The listener is read without the lock; after close it is null and frames
                    // still arriving are dropped. currentPacket is cleared after the hand-off so
                    // the finally block does not free a packet the listener now holds.
                    if (listener != null) {
                        listener.onPacketReceived(currentPacket);
                    }
                    currentPacket = null; // Handed off to the listener
                }

                DebugLog.debug2(8, "RN[T",id,"]: Exiting TCP receiver thread");

            } catch (Exception e) {
                DebugLog.debug3(2, "RN[T", id, "]: Socket read failure: ", e.toString());

                synchronized(cleanupSync) {
                    // Inform the client of the failure. If listener is null then we were explicitly closed
                    if (running && listener != null) {
                        listener.onSocketError(2, e.toString());
                    }
                }
            } finally {
                // Release the packet if we failed to dispatch it
                if (currentPacket != null) {
                    network.freePacket(currentPacket);
                }
            }
        } // end run()

    } // end Receiver

    /**
     * Read by the sender thread just before connecting, so a later call has no effect on this
     * connection.
     */
    public void setTos(int tos) {
        this.tos = tos;
    }
}
