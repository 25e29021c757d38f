/*
 * Tests TransactionProcessor's HTTP path with one stub HttpSocket and a fake clock, so retry
 * timers fire only when the test advances it. The stub counts startTransaction calls in starts,
 * records posted fields as name=value in form, and keeps the listener the queue registers, through
 * which the test delivers errors and data. submit enqueues a form POST whose Listener callbacks
 * are kept in results as {name, args...}.
 */
package com.milalia.eptt.core.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.EngineFakes;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP webservice queue: a retryable request that meets network errors is sent again after
 * two quick 2 s retries, then after a backoff that doubles; any answer ends it.
 */
public class WebserviceQueueTest {
    private final EngineFakes.Clock clock = new EngineFakes.Clock();
    private final List<Object[]> results = new ArrayList<>();
    private final List<ConnectionManager.HttpSocket.HttpSocketListener> socketListener = new ArrayList<>();
    private final List<String> form = new ArrayList<>();
    /**
     * Each send adds one; a resend shows as an increase across a single clock tick.
     */
    private int starts;
    private TransactionProcessor queue;

    @Before
    public void create() {
        ConnectionManager.HttpSocket http = EngineFakes.fake(ConnectionManager.HttpSocket.class, (p, m, a) -> {
            switch (m.getName()) {
                case "registerListener": socketListener.add((ConnectionManager.HttpSocket.HttpSocketListener) a[0]); return null;
                case "startTransaction": starts++; return true;
                case "addPostData": form.add(a[0] + "=" + a[1]); return true;
                // Returns each part unchanged, so form holds the plain values.
                case "urlEncodePart": return a[0];
                case "setUrl": case "setRequestMethod": case "setProperty": return true;
                default: return null;
            }
        });
        queue = new TransactionProcessor(new EventQueue(clock, true), EngineFakes.network(null, http), clock, null);
        queue.setHost(EngineFakes.fake(TransactionProcessor.ProcessorHost.class,
                (p, m, a) -> m.getName().equals("getPassword") ? "secret" : null));
        queue.setUsername("alice");
    }

    private TransactionProcessor.FormTransaction submit(boolean retryable) {
        Hashtable<String, String> post = new Hashtable<>();
        post.put("page", "configUpdate");
        TransactionProcessor.FormTransaction t = new TransactionProcessor.FormTransaction("http://localhost/handset.php",
                null, post, EngineFakes.recorder(TransactionProcessor.Listener.class, results));
        t.setRetryable(retryable);
        queue.enqueue(t);
        return t;
    }

    private void networkError() {
        socketListener.get(0).onHttpError(0, 0, "unreachable");
    }

    @Test
    public void retriesQuicklyTwiceThenBacksOffDoublingUntilAnAnswer() {
        TransactionProcessor.FormTransaction t = submit(true);
        assertEquals(1, starts);
        // Besides the caller's page field, the queue adds the auth fields, with the user from
        // setUsername and the password from the host.
        assertTrue(form.containsAll(Arrays.asList("page=configUpdate", "AUTH=NOVP", "UserLogin=alice", "UserPwd=secret")));

        // The gap expected before each resend: two quick 2000 ms retries, then a backoff of 1000,
        // 2000 and 4000 ms, 11000 ms in all.
        long[] waits = {2000, 2000, 1000, 2000, 4000};
        for (long wait : waits) {
            networkError();
            // A millisecond before the gap ends nothing is resent; the final tick triggers exactly
            // one send.
            clock.advance(wait - 1);
            int before = starts;
            clock.advance(1);
            assertEquals("resent after " + wait + " ms", before + 1, starts);
        }
        // No failure is reported while retries remain.
        assertTrue(results.isEmpty());

        // Any response body ends the request as succeeded, with those bytes.
        socketListener.get(0).onHttpData(new byte[] {'o', 'k'});
        assertEquals(1, results.size());
        assertEquals("onSucceeded", results.get(0)[0]);
        assertSame(t, results.get(0)[1]);
        assertArrayEquals(new byte[] {'o', 'k'}, (byte[]) results.get(0)[2]);
        assertEquals(TransactionProcessorState.IDLE, queue.getState());
        // No retry timer is left scheduled.
        assertTrue(clock.scheduled().isEmpty());
    }

    @Test
    public void requestThatMayNotBeRetriedFailsOnTheFirstError() {
        submit(false);
        networkError();
        assertEquals(1, results.size());
        assertEquals("onFailed", results.get(0)[0]);
        assertEquals(2, results.get(0)[2]);
        // A minute later, still only the first send has happened.
        clock.advance(60000);
        assertEquals(1, starts);
    }
}
