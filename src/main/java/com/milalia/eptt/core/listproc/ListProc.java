/*
 * Drives a four-state machine that takes list row bundles from the protocol codec, hands their
 * rows to the application listener and answers the server with packets sent through the
 * transaction processor. ListMessageListener receives each codec callback and forwards it to the
 * current state object, which handles it or logs and drops it. Each bundle is acknowledged at once
 * with an idle packet. The final list acknowledgement waits, through a 250 ms polling timer, until
 * the listener reports that its rows are processed. A 10 second supervision timer drops LIST_SYNC
 * back to IDLE with a timeout error. The listener must be set before any event arrives, because
 * every state change calls it.
 */
package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.protocol.ProtocolCodec;
import com.milalia.eptt.core.protocol.TransactionProcessor;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.StatusListener;
import com.milalia.eptt.core.internal.TimerScheduler;

/*
 * ListProc supervises the receipt of list row data from the server and reports the resulting
 * changes to the application.
 *
 * States:
 *
 *   STOPPED - ListProc is stopped
 *   OFFLINE - started, waiting for connect()
 *   IDLE - nominal state (not receiving list rows from server)
 *   LIST_SYNC - receiving rows from server
 *
 *   STOPPED -> start() -> OFFLINE
 *   OFFLINE -> connect() -> IDLE
 *   IDLE -> listRowBundle -> LIST_SYNC
 *   LIST_SYNC -> listRowBundle -> LIST_SYNC
 *   LIST_SYNC -> listComplete -> ack sent once the application has processed the rows -> IDLE
 *   LIST_SYNC supervision timeout -> IDLE; the application is notified
 *   disconnect() -> OFFLINE; stop() -> STOPPED
 */
public final class ListProc {
    public enum State {
        STOPPED, IDLE, LIST_SYNC, OFFLINE
    }

    private StatusListener statusListener = null;
    /**
     * Registered with the codec in the constructor, so it receives all list events for the
     * lifetime of this object.
     */
    private ListMessageListener rowListener = new ListMessageListener();
    private Listener listener = null;

    private final ProtocolCodec packetSource;
    private final TimerScheduler scheduler;
    private final ConnectionManager packetPool;
    private final TransactionProcessor transport;

    /**
     * Default behaviour for every state: start is refused, stop tears down from any running state,
     * and list events are logged and dropped. Subclasses override only the events they accept.
     */
    private abstract class BaseState {
        public abstract State state();
        public boolean start() {
            return false;
        }
        public void stop() {
            if (state() != State.STOPPED) {
                DebugLog.debug0(8, "LP: stop");
                // Clearing the pending transaction id and the bundle and list ids means a later
                // start begins with no duplicate filter and no response id left over.
                transactionId = -1;
                reset();
                // Both timers are cancelled so that neither can fire after the processor has
                // stopped.
                scheduler.cancelTimer(listSyncState.supervisionTimer);
                scheduler.cancelTimer(waitTimer);
                // The state is checked before changeState, so stopping in the middle of a sync is
                // reported to the application as a sync timeout.
                if (state() == State.LIST_SYNC)
                    listener.onError(Listener.ErrorCode.LIST_SYNC_TIMEOUT, null);
                changeState(State.STOPPED);
            }
        }
        public void onListRowBundle
        	(int bundleId, com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            DebugLog.debug1(8, "LP: Ignore listRowBundle in state ", state());
        }
        public void onListRowBundleAdhoc
        	(com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            DebugLog.debug1(8, "LP: Ignore listRowBundleAdhoc in state ", state());
        }
        public void onListComplete(int listId, int count) {
            DebugLog.debug1(8, "LP: Ignore listComplete in state ", state());
        }
    }
    private final class StoppedState extends BaseState {
        public State state() {
            return State.STOPPED;
        }
        @Override
        public boolean start() {
            // Only STOPPED overrides start, so start() returns true from STOPPED and false from
            // every other state.
            DebugLog.debug0(8, "LP: start");
            changeState(State.OFFLINE);
            return true;
        }
    }
    private final class IdleState extends BaseState {
        public State state() {
            return State.IDLE;
        }
        @Override
        public void onListRowBundle
        	(int bundleId, com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            // The bundle is acknowledged before the duplicate check, with transaction id -1, so
            // the server gets a reply even for a bundle it resent.
            Packet pkt = packetSource.buildIdle(bundleId);
            if (pkt == null) {
                // In IDLE a failed packet build is fatal and stops the processor. The state
                // changes before the error, so the listener already sees STOPPED when onError
                // runs.
                changeState(State.STOPPED);
                listener.onError(Listener.ErrorCode.FATAL, "null packet");
                return;
            }

            transport.sendTransactionResponse(null, pkt, -1);
            packetPool.freePacket(pkt);
            // Example: bundle 7 arriving twice is acknowledged twice, but only the first copy
            // moves the state to LIST_SYNC and reaches onListRows.
            if (bundleId == lastBundleId) {
                /* Bundle already processed: it is acknowledged again, but its rows are not
                 * passed on to the application a second time.
                 */
                DebugLog.debug1(8,"LP: listRowBundleInd dup: ", Integer.toString(bundleId));
                return;
            }
            lastBundleId = bundleId;
            // The state changes before the rows are delivered, so the listener sees LIST_SYNC
            // while it handles them.
            changeState(State.LIST_SYNC);
            listSyncState.armSupervision();
            listener.onListRows(rows);
        }
        @Override
        public void onListRowBundleAdhoc
        	(com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            // Ad hoc rows go straight to the application, with no acknowledgement and no state
            // change. In every other state they are ignored.
            listener.onListRows(rows);
        }
        @Override
        public void onListComplete(int listId, int count) {
            DebugLog.debug3(8,"LP: listCompleteInd in IDLE state: ",
                Integer.toString(listId),": ", Integer.toString(count));
            /* Send the list acknowledgement once the application has processed the rows.
             */
            ListProc.this.listId = listId;
            listCount = count;
            // Calling expired() directly runs the first readiness check now. If the rows are not
            // ready it polls again every 250 ms. Unlike LIST_SYNC, completion in IDLE does not
            // call the listener's onListComplete.
            waitTimer.expired();
        }
    }
    private final class ListSyncState extends BaseState {
        public State state() {
            return State.LIST_SYNC;
        }
        private final class SupervisionTimer extends TimerScheduler.TimerCallback {
            public SupervisionTimer() {
                name = "LpSupervisionTimer";
            }
            @Override
            public void expired() {
                // A leftover timer, for example one still scheduled after disconnect(), is ignored
                // in any state other than LIST_SYNC.
                if (currentState.state() != State.LIST_SYNC) {
                    DebugLog.debug0(2, "LP: Not in LIST_SYNC state in timeout");
                    return;
                }
                changeState(State.IDLE);
                listener.onError(Listener.ErrorCode.LIST_SYNC_TIMEOUT, null);
            }
        }
        private SupervisionTimer supervisionTimer = new SupervisionTimer();
        /**
         * In this code it is only read, by getDebugInfo.
         */
        public int sessionToken = 0;
        @Override
        public void onListRowBundle
        	(int bundleId, com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            DebugLog.debug0(8, "LP: ListRows");
            Packet pkt = packetSource.buildIdle(bundleId);
            if (pkt == null) {
                // Unlike IDLE, a null packet here reports FATAL but stays in LIST_SYNC, with the
                // supervision timer still running.
                listener.onError(Listener.ErrorCode.FATAL, "null packet");
                return;
            }

            transport.sendTransactionResponse(null, pkt, transactionId);
            // The pending transaction id is used for this one response and then cleared.
            transactionId = -1;
            packetPool.freePacket(pkt);
            if (bundleId == lastBundleId) {
                /* Bundle already processed: it is acknowledged again, but its rows are not
                 * passed on to the application a second time.
                 */
                DebugLog.debug1(8,"LP: listRowBundleInd dup: ", Integer.toString(bundleId));
                return;
            }
            lastBundleId = bundleId;
            // Each new bundle restarts the 10 s timer, so the timeout measures the gap between
            // bundles. Duplicates return earlier and do not extend it.
            scheduler.scheduleTimer(supervisionTimer, 10000L);
            listener.onListRows(rows);
        }
        @Override
        public void onListComplete(int listId, int count) {
            // Supervision stops, but the state stays LIST_SYNC until the wait timer sends the
            // acknowledgement and switches to IDLE.
            scheduler.cancelTimer(supervisionTimer);
            ListProc.this.listId = listId;
            listCount = count;
            /* Send the list acknowledgement once the application has processed the rows.
             */
            waitTimer.expired();
            // If the rows were already processed, the acknowledgement has been sent and the state
            // is IDLE by the time this runs.
            listener.onListComplete(count);
        }
        public void armSupervision() {
            scheduler.scheduleTimer(supervisionTimer, 10000L);
        }
    }
    private final class OfflineState extends BaseState{
        public State state() {
            return State.OFFLINE;
        }
    }

    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private ListSyncState listSyncState = new ListSyncState();
    private OfflineState offlineState = new OfflineState();
    private BaseState currentState = stoppedState;
    private int lastBundleId = -1;
    private int listId = -1;
    private int listCount = 0;
    private int transactionId = -1;

    /**
     * The first four methods are notifications. The remaining getters are queried by
     * WaitListRowTimer to build the list acknowledgement, and hasRows() gates when that happens.
     */
    public interface Listener {
        enum ErrorCode {
            FATAL, TRANSACTION_FAILURE, LIST_SYNC_TIMEOUT
        }
        void onListRows
        	(com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows);
        void onListComplete(int listCount);
        void onStateChanged(State newState);
        void onError(ErrorCode ec, String msg);
        boolean[] getRowFlags();
        int getStartId();
        boolean[] getAltRowFlags();
        int getCount();
        boolean hasRows();
    }

    private final class TransactionListener implements TransactionProcessor.TransactionListener {
    	@Override
		public void onReady(){
    	}

    	@Override
		public void onTransactionFailed(int transactionId) {
            // A failed transaction moves to IDLE unless ListProc is stopped or offline, and leaves
            // both timers scheduled.
            if (getState() != State.STOPPED && getState() != State.OFFLINE)
                ListProc.this.changeState(State.IDLE);
            // The error is reported in every state, including STOPPED and OFFLINE.
            listener.onError(Listener.ErrorCode.TRANSACTION_FAILURE, null);
        }

        @Override
		public void onStateChanged(TransactionProcessor.ProcessorState state) {
        }
    }

    public ListProc(TimerScheduler s, ConnectionManager pp, ProtocolCodec pg,
            TransactionProcessor p) {
        scheduler = s;
        packetPool = pp;
        packetSource = pg;
        // The codec and the transaction processor both get their listeners here, before any
        // start().
        packetSource.setListListener(rowListener);
        transport = p;

        TransactionListener tl = new TransactionListener();
        transport.addListener(tl);
    }

    public boolean start() {
        return currentState.start();
    }

    public void stop() {
        currentState.stop();
    }

    /**
     * listCount is not cleared; it is overwritten by the next list completion.
     */
    public void reset() {
        /* Forget the last bundle and list ids, so that a bundle is never taken as a duplicate
         * of one received before the reset.
         */
        lastBundleId = -1;
        listId = -1;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    public void connect() {
        // connect() acts only from OFFLINE, so calling it in any other state, or twice, changes
        // nothing.
        if (getState() == State.OFFLINE)
            changeState(State.IDLE);
    }
    public void disconnect() {
        // The ack wait timer is cancelled here; the supervision timer is not.
        if (getState() != State.STOPPED) {
            scheduler.cancelTimer(waitTimer);
            changeState(State.OFFLINE);
        }
    }

    /**
     * Adapts codec callbacks to the current state object. The log lines read rows.length, so the
     * rows array must not be null.
     */
    private class ListMessageListener
    	implements com.milalia.eptt.core.protocol.ProtocolCodec.ListListener {
        @Override
        public void onListRowAck(int listId, int listCount) {
            DebugLog.debug3(8, "LP: listCompleteMsgInd: ",
                Integer.toString(listId), ":", Integer.toString(listCount));
            // The codec's row acknowledgement event is handled as list completion by the state
            // objects.
            currentState.onListComplete(listId, listCount);
        }

        @Override
        public void onListRowBundle
        	(int bundleId, com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            DebugLog.debug3(8, "LP: listRowBundleMsgInd: ",
                    Integer.toString(bundleId), ":", Integer.toString(rows.length));
            currentState.onListRowBundle(bundleId, rows);
        }

        @Override
        public void onAdhocListSync
        	(com.milalia.eptt.core.protocol.ProtocolCodec.ListListener.ListRow[] rows) {
            DebugLog.debug1(8, "LP: listRowBundleAdhocIeInd: ", Integer.toString(rows.length));
            currentState.onListRowBundleAdhoc(rows);
        }
    }

    private final class WaitListRowTimer extends TimerScheduler.TimerCallback {
        public WaitListRowTimer() {
            name = "LpWaitListRowProcTimer";
        }

        @Override
        public void expired() {
            // Example: if the application is still working through the rows, each expiry
            // reschedules in 250 ms. This repeats until hasRows() returns true or the timer is
            // cancelled.
            if (!listener.hasRows()) {
                DebugLog.debug0(2,"LP: ListRow processing not complete. Wait.");
                scheduler.scheduleTimer(waitTimer, 250L);
                return;
            }

            boolean[] flags = listener.getRowFlags();
            int startId = listener.getStartId();
            boolean[] altFlags = listener.getAltRowFlags();
            // The value from getCount() is passed as the last argument to buildList.
            int altStartId = listener.getCount();
            Packet pkt = packetSource.buildList(listId, listCount, flags, startId, altFlags, altStartId);
            if (pkt == null) {
                // If the acknowledgement packet cannot be built, nothing is sent, and the
                // processor falls back to IDLE with a FATAL error.
                changeState(State.IDLE);
                listener.onError(Listener.ErrorCode.FATAL, "null packet");
                return;
            }

            transport.sendTransactionResponse(null, pkt, transactionId);
            transactionId = -1;
            packetPool.freePacket(pkt);
            // A successful acknowledgement always ends in IDLE, whether it began in IDLE or
            // LIST_SYNC.
            changeState(State.IDLE);
        }
    }
    private WaitListRowTimer waitTimer = new WaitListRowTimer();

    public State getState() {
        return currentState.state();
    }

    /**
     * The listener is notified even when newState equals the current state.
     */
    private void changeState(State newState) {
        DebugLog.debug3(4, "LP: State change: ", getState(),"->", newState);
        if (newState == State.STOPPED)
            currentState = stoppedState;
        else if (newState == State.IDLE)
            currentState = idleState;
        else if (newState == State.LIST_SYNC)
            currentState = listSyncState;
        else if (newState == State.OFFLINE)
            currentState = offlineState;
        listener.onStateChanged(newState);
    }

    public String[][] getDebugInfo() {
        // Returns name/value pairs. The first row is a header with a null value.
        String[][] ret = new String[3][2];
        ret[0][0]="ListProc";
        ret[0][1]=null;
        ret[1][0]="State";
        ret[1][1]=getState().toString();
        ret[2][0]="SessionToken";
        ret[2][1]=Integer.toString(listSyncState.sessionToken);
        return ret;
    }
}
