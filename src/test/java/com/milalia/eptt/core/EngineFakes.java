package com.milalia.eptt.core;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.TimerScheduler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test doubles for the platform contracts: a clock the test moves by hand, interface fakes that
 * record their calls, and a connection manager handing out given sockets.
 */
public final class EngineFakes {
    /** An implementation of type whose calls go to answer; a null answer becomes a zero value. */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, InvocationHandler answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            Object r = m.getDeclaringClass() == Object.class ? null : answer.invoke(proxy, m, args);
            if (r != null || !m.getReturnType().isPrimitive()) return r;
            Class<?> c = m.getReturnType();
            if (c == boolean.class) return Boolean.FALSE;
            if (c == long.class) return Long.valueOf(0);
            return c == void.class ? null : (Object) Integer.valueOf(0);
        });
    }

    /** A fake that records each call as its method name followed by its arguments. */
    public static <T> T recorder(Class<T> type, List<Object[]> calls) {
        return fake(type, (p, m, a) -> {
            Object[] call = new Object[(a == null ? 0 : a.length) + 1];
            call[0] = m.getName();
            if (a != null) System.arraycopy(a, 0, call, 1, a.length);
            calls.add(call);
            return null;
        });
    }

    /** A connection manager handing out fresh packets and the given TCP and HTTP sockets. */
    public static ConnectionManager network(ConnectionManager.TcpSocket tcp, ConnectionManager.HttpSocket http) {
        return fake(ConnectionManager.class, (p, m, a) -> {
            switch (m.getName()) {
                case "allocatePacket": return new Packet();
                case "createTcpSocket": return tcp;
                case "createHttpSocket": return http;
                case "resolveHostname": return true;
                default: return null;
            }
        });
    }

    /** Timers on a real clock, expiring through the registered listener as AlarmTimers does. */
    public static final class RealTimeTimers implements TimerScheduler {
        private final java.util.Timer timer = new java.util.Timer(true);
        private final Map<TimerCallback, java.util.TimerTask> tasks = new HashMap<>();
        private TimerListener listener;

        @Override
        public synchronized boolean scheduleTimer(TimerCallback action, long delay) {
            cancelTimer(action);
            java.util.TimerTask task = new java.util.TimerTask() {
                @Override
                public void run() {
                    synchronized (RealTimeTimers.this) {
                        // a timer cancelled or set again while this run waited for the lock does not fire
                        if (!tasks.remove(action, this)) return;
                    }
                    listener.onTimerExpired(action);
                }
            };
            tasks.put(action, task);
            timer.schedule(task, Math.max(0, delay));
            return true;
        }

        @Override
        public synchronized void cancelTimer(TimerCallback action) {
            java.util.TimerTask task = tasks.remove(action);
            if (task != null) task.cancel();
        }

        @Override
        public void addListener(TimerListener listener) {
            this.listener = listener;
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    /** Timers that fire only when the test advances the time. */
    public static final class Clock implements TimerScheduler {
        private final Map<TimerCallback, Long> due = new HashMap<>();
        private long now = 1000000L;

        public void advance(long ms) {
            long end = now + ms;
            while (true) {
                TimerCallback next = null;
                for (Map.Entry<TimerCallback, Long> e : due.entrySet()) {
                    if (e.getValue() <= end && (next == null || e.getValue() < due.get(next))) next = e.getKey();
                }
                if (next == null) break;
                now = due.remove(next);
                next.expired();
            }
            now = end;
        }

        public boolean isScheduled(TimerCallback cb) {
            return due.containsKey(cb);
        }

        public List<TimerCallback> scheduled() {
            return new ArrayList<>(due.keySet());
        }

        @Override
        public boolean scheduleTimer(TimerCallback action, long delay) {
            due.put(action, now + delay);
            return true;
        }

        @Override
        public void cancelTimer(TimerCallback action) {
            due.remove(action);
        }

        @Override
        public void addListener(TimerListener listener) {
        }

        @Override
        public long currentTimeMillis() {
            return now;
        }
    }
}
