/*
 * Checks that RealTcpSocket.close returns while another thread is still writing packets to the
 * socket. A local ServerSocket peer accepts every connection and drains it on its own thread. Each
 * of 50 tries opens a fresh socket, waits for its first state change, and starts a thread that
 * sends 200-byte packets in a loop. After 5 ms it calls close on a third thread and fails the try
 * if that thread is still alive after 3 seconds.
 */
package com.milalia.eptt.jcommon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The signalling connection's socket (J3) against a local peer that reads all it gets. */
public class RealTcpSocketTest {
    /** close() while the sender writes its queue returns: the connection is given up, not hung. */
    @Test
    public void closeWhileTheSenderWritesReturns() throws Exception {
        // Port 0 picks a free port on the loopback address. Closing the server at the end of the
        // try block makes accept throw, which ends the peer thread.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The acceptor loops for every try, so each try's connection gets its own draining
            // reader.
            Thread peer = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        new Thread(() -> {
                            try (InputStream in = s.getInputStream()) {
                                // Reading everything into a throwaway 64 KiB buffer keeps the peer
                                // from pushing back on the sender.
                                while (in.read(new byte[65536]) >= 0) {
                                    // read on
                                }
                            } catch (Exception e) {
                                // closed by the app
                            }
                        }).start();
                    } catch (Exception e) {
                        // Catching here also ends the loop if a single accept fails for some other
                        // reason.
                        return;    // the server closed with the test
                    }
                }
            });
            // As a daemon thread the acceptor cannot keep the JVM alive if the server socket stays
            // open.
            peer.setDaemon(true);
            peer.start();
            // the sender is caught writing on some of the tries
            for (int tries = 0; tries < 50; tries++) {
                RealTcpSocket socket = new RealTcpSocket(new RealNetwork());
                CountDownLatch up = new CountDownLatch(1);
                // The listener counts down on any state change, so "up" means the first change
                // reported after connect.
                socket.registerListener(new ConnectionManager.SocketCallbacks.SocketEventListener() {
                    public void onStateChange(int state) { up.countDown(); }
                    public void onSocketError(int code, String message) { }
                    public void onPacketReceived(Packet packet) { }
                });
                socket.connect(0, new byte[] {127, 0, 0, 1}, server.getLocalPort(), 5);
                assertTrue(up.await(5, TimeUnit.SECONDS));
                Thread sending = new Thread(() -> {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Each send builds a fresh 200-byte packet with its length set to the full
                        // buffer.
                        Packet packet = new Packet(200);
                        packet.len = 200;
                        socket.sendPacket(packet);
                    }
                });
                sending.setDaemon(true);
                sending.start();
                // The short pause lets the sender start writing before close is called. Per the
                // comment above, it is only caught mid-write on some tries.
                Thread.sleep(5);
                // Calling close on its own thread turns a hang into a live thread that the
                // assertion can detect, instead of blocking the test itself.
                Thread closing = new Thread(socket::close);
                closing.setDaemon(true);
                closing.start();
                closing.join(3000);
                // The sender checks its interrupt flag before each send, so interrupting it stops
                // the loop once the current send returns.
                sending.interrupt();
                // The message carries the try number, so a failure shows which of the 50 runs
                // hung.
                assertFalse("try " + tries, closing.isAlive());
            }
        }
    }
}
