/*
 * Tests TransactionProcessor with two stub signaling connections on one shared fake clock, so
 * timeouts fire only when the test advances it. registered brings each SignalingConnection to
 * connected and registered by stubbing its TCP socket and raising the resolve and socket events by
 * hand, and collects every packet sent through it in that server's list. Before each test, online
 * starts the queue with a then b, and the queue's listener callbacks are kept in events as {name,
 * args...}.
 */
package com.milalia.eptt.core.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.EngineFakes;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The signaling transaction queue: one request in flight, 6 s to answer, then fail-over to the
 * secondary server, then failure.
 */
public class SignalingQueueTest {
    private final EngineFakes.Clock clock = new EngineFakes.Clock();
    private final List<Packet> sentA = new ArrayList<>();
    private final List<Packet> sentB = new ArrayList<>();
    private final List<Object[]> events = new ArrayList<>();
    private SignalingConnection a;
    private SignalingConnection b;
    private TransactionProcessor queue;

    /** A connection that is connected and registered, whose socket keeps what it sends. */
    private SignalingConnection registered(int id, List<Packet> sent) {
        // Keeps the listener the connection registers on its socket, so the test can raise the
        // socket's state change itself.
        List<ConnectionManager.SocketCallbacks.SocketEventListener> socketListener = new ArrayList<>();
        ConnectionManager.TcpSocket tcp = EngineFakes.fake(ConnectionManager.TcpSocket.class, (p, m, args) -> {
            switch (m.getName()) {
                case "registerListener": socketListener.add((ConnectionManager.SocketCallbacks.SocketEventListener) args[0]); return null;
                case "connect": return true;
                case "sendPacket": sent.add((Packet) args[0]); return true;
                default: return null;
            }
        });
        SignalingConnection c = new SignalingConnection(id, new EventQueue(clock, true), EngineFakes.network(tcp, null), clock, null);
        c.setListener(EngineFakes.fake(SignalingConnection.ConnectionListener.class, (p, m, args) -> null));
        c.connect("server" + id, 5060);
        // The lookup is answered at once with a loopback address.
        c.onAddressResolved("server" + id, 0, new byte[] {127, 0, 0, 1});
        socketListener.get(0).onStateChange(0);
        // Marked registered directly, without a register exchange.
        c.setRegistered(true, 0);
        return c;
    }

    private static Packet request(int seq) {
        Packet p = new Packet();
        p.pack8(0x0A);
        p.pack8(seq);
        return p;
    }

    @Before
    public void online() {
        a = registered(0, sentA);
        b = registered(1, sentB);
        queue = new TransactionProcessor(EngineFakes.network(null, null), clock);
        queue.addListener(EngineFakes.recorder(TransactionProcessor.TransactionListener.class, events));
        queue.start(a, b);
        queue.goOnline(a, b);
    }

    @Test
    public void unansweredRequestFailsOverAfterSixSecondsThenFails() {
        Packet p = request(1);
        // The first request in flight goes straight out on a.
        int tid = queue.enqueueTransaction(p);
        assertEquals(Arrays.asList(p), sentA);

        // One millisecond short of 6 s, nothing has gone to b yet.
        clock.advance(5999);
        assertTrue(sentB.isEmpty());
        // At exactly 6000 ms the same packet is resent on b and a loses its registration.
        clock.advance(1);
        assertEquals(Arrays.asList(p), sentB);
        assertFalse(a.isRegistered());

        // b's own 6 s pass unanswered too, so b is dropped, the transaction fails and the last
        // event reports the queue OFFLINE.
        clock.advance(6000);
        assertFalse(b.isRegistered());
        assertTrue(events.stream().anyMatch(e -> e[0].equals("onTransactionFailed") && e[1].equals(tid)));
        assertSame(TransactionProcessor.ProcessorState.OFFLINE, events.get(events.size() - 1)[1]);
    }

    @Test
    public void answeredRequestStopsItsTimerAndSendsTheNext() {
        Packet first = request(1);
        Packet second = request(2);
        int tid = queue.enqueueTransaction(first);
        queue.enqueueTransaction(second);
        assertEquals(Arrays.asList(first), sentA);

        // Answered at 3000 ms, half way through its timeout.
        clock.advance(3000);
        queue.transactionComplete(tid);
        // Completing the first sends the queued second at once on a.
        assertEquals(Arrays.asList(first, second), sentA);

        // the second request has its own six seconds from now on
        clock.advance(5999);
        assertTrue(sentB.isEmpty());
        // The second's timer started at 3000 ms, so it fails over at 9000 ms, not at 6000.
        clock.advance(1);
        assertEquals(Arrays.asList(second), sentB);
        assertTrue(events.stream().noneMatch(e -> e[0].equals("onTransactionFailed")));
    }
}
