/*
 * Sends signaling transactions one at a time over a primary SignalingConnection, with a secondary
 * to fall back on. enqueueTransaction appends to a first-in-first-out queue. When IDLE,
 * processTransactions takes the head; doTransaction sends it and starts a 6-second ResponseTimer,
 * and the transaction stays current in BUSY until it is completed or cancelled. A send failure or
 * a timeout leads to failPrimarySocket, which moves the current transaction to a registered
 * secondary or else goes OFFLINE. changeState fails the current transaction whenever it leaves
 * BUSY, and entering OFFLINE or STOPPED fails and frees everything queued, reporting each id
 * through onTransactionFailed.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.TimerScheduler;

import java.util.Vector;

public class TransactionProcessor {

    public interface TransactionListener {
        /**
         * Called to request resume when a transaction is queued while PAUSED.
         */
        void onReady();
        /**
         * Called on each real state change; pause() sets PAUSED without calling it.
         */
        void onStateChanged(ProcessorState newState);
        /**
         * Receives the id of each transaction dropped without completing.
         */
        void onTransactionFailed(int tid);
    }

    private ConnectionManager socketFactory;
    private TimerScheduler timerService;
    private SignalingConnection primarySocket;
    private SignalingConnection secondarySocket;

    /**
     * Transaction Queue
     */
    private final Vector<SignalingTransaction> pendingTransactions = new Vector<SignalingTransaction>(10, 1);
    /**
     * Set while a sent transaction awaits its response; kept across pause() so resume can wait for
     * it again.
     */
    private SignalingTransaction currentTransaction = null;
    private ProcessorState processorState = ProcessorState.STOPPED;
    private Vector<TransactionListener> listeners = new Vector<TransactionListener>(5);
    private ResponseTimer responseTimer = new ResponseTimer();
    /**
     * Static, so ids are unique across all processors; numbering starts at 0.
     */
    private static int transactionCounter;
    private String logTag = "STP";

    // Response Timer Task

    private final class ResponseTimer extends TimerScheduler.TimerCallback {
        ResponseTimer() {
            name = "STP: ResponseTimer";
        }
        @Override
        public void expired() {
            DebugLog.debug1(8, logTag, ": ResponseTimer expired");
            onResponseTimeout();
        }
    }

    // SignalingTransaction: structure used to hold a pending signaling action

    private final class SignalingTransaction {
        private Packet packet;
        private int id;
        public SignalingTransaction(Packet p) {
            packet = p;
            id = transactionCounter++;
        }
        /**
         * Frees the packet once the transaction completes, is cancelled or fails.
         */
        public void release() {
            socketFactory.freePacket(packet);
        }
    }

    // Constructor

    public TransactionProcessor(ConnectionManager socketFactory, TimerScheduler timerService) {
        this.socketFactory = socketFactory;
        this.timerService = timerService;
    }

    public void addListener(TransactionListener listener) {
        listeners.add(listener);
    }

    public void setLogTag(String tag) {
        logTag = tag;
    }

    public void start(SignalingConnection primarySocket, SignalingConnection secondarySocket) {
        // Acts only from STOPPED; OFFLINE then allows queuing but sends nothing until goOnline.
        if (processorState == ProcessorState.STOPPED) {
            this.primarySocket = primarySocket;
            this.secondarySocket = secondarySocket;
            changeState(ProcessorState.OFFLINE);
        }
    }

    public void stop() {
        // Fails the current and all queued transactions through changeState and reset; later
        // enqueues return -1.
        changeState(ProcessorState.STOPPED);
    }

    /**
     * Utility functions
     */

    private void reset() {
        DebugLog.debug1(8, logTag, ": reset");
        // Listeners hear about the current transaction first, then the queued ones in queue order.
        if (currentTransaction != null) {
            DebugLog.debug2(1, logTag, ": failTransaction: tid=", currentTransaction.id);
            for (TransactionListener l : listeners) {
                l.onTransactionFailed(currentTransaction.id);
            }
            currentTransaction.release();
            currentTransaction = null;
        }
        synchronized (pendingTransactions) {
            for (SignalingTransaction txn : pendingTransactions) {
                DebugLog.debug2(1, logTag, ": failTransaction: tid=", txn.id);
                for (TransactionListener l : listeners) {
                    l.onTransactionFailed(txn.id);
                }
                txn.release();
            }
            pendingTransactions.clear();
        }
        // reset runs inside changeState after the new state is stored, so this check stops a
        // second changeState when called from there.
        if (processorState != ProcessorState.STOPPED && processorState != ProcessorState.OFFLINE) {
            changeState(ProcessorState.OFFLINE);
        }
    }

    // Called when the IP network comes up; only logs
    public void onLowerLayerUp() {
        DebugLog.debug2(8, logTag, ": lowerLayerUp state=", processorState);
    }
    
    // Called when an IP network problem is detected; only logs
    public void onLowerLayerDown(int reason) {
        DebugLog.debug4(8, logTag, ": lowerLayerDown state=", processorState, ", reason=", reason);
    }

    public void pause() {
        // Sets the state directly instead of using changeState. Listeners are not told, the
        // current transaction is kept, and a response timeout in PAUSED does nothing because
        // onResponseTimeout acts only in BUSY.
        if (processorState == ProcessorState.BUSY || processorState == ProcessorState.IDLE) {
            processorState = ProcessorState.PAUSED;
        }
    }

    public void resume() {
        // With a transaction still outstanding, it returns to BUSY and restarts the 6-second wait
        // without resending; otherwise it goes IDLE and sends the next queued transaction.
        if (processorState == ProcessorState.PAUSED) {
            if (currentTransaction != null) {
                changeState(ProcessorState.BUSY);
                timerService.scheduleTimer(responseTimer, 6000L);
                return;
            }
            changeState(ProcessorState.IDLE);
            processTransactions();
        }
    }

    /**
     * Called when we go back online and want to process signaling
     */
    public void goOnline(SignalingConnection primarySocket, SignalingConnection secondarySocket) {
        DebugLog.debug1(4, logTag, ": online");
        this.primarySocket = primarySocket;
        this.secondarySocket = secondarySocket;
        // From OFFLINE it starts sending the queue; in BUSY it resends the current transaction on
        // the new primary; other states only take the new sockets.
        if (processorState == ProcessorState.OFFLINE) {
            changeState(ProcessorState.IDLE);
            processTransactions();
        } else if (processorState == ProcessorState.BUSY && currentTransaction != null) {
            // the one in flight went out before this registration, over a connection that may be gone
            doTransaction(currentTransaction);
        }
    }

    /**
     * Called when we go offline and want to stop sending signals.
     * Current and queued transactions are failed and released.
     */
    public void goOffline() {
            changeState(ProcessorState.OFFLINE);
    }

    /**
     * Swaps primary and secondary sockets when registered and the given socket is not the primary
     */
    public void swapSockets(boolean reg, SignalingConnection sock) {
        if (reg && primarySocket != sock) {
            DebugLog.debug1(4, logTag, ": swap sockets");
            SignalingConnection tmpSock = primarySocket;
            primarySocket = secondarySocket;
            secondarySocket = tmpSock;
        }
    }

    public boolean cancelTransaction(int id) {
        boolean success = false;
        DebugLog.debug2(8, logTag, ": cancelTransaction: tid=", id);
        if ((currentTransaction != null) && (currentTransaction.id == id)) {
            currentTransaction.release();
            currentTransaction = null;
            // currentTransaction was cleared above, so leaving BUSY cancels the timer without
            // reporting the cancelled transaction as failed.
            if (processorState == ProcessorState.BUSY) {
                changeState(ProcessorState.IDLE);
                processTransactions();
            }
            success = true;
        } else {
            // The result stays false when the id is neither current nor queued.
            for (SignalingTransaction txn : pendingTransactions) {
                if (txn.id == id) {
                    success = true;
                    pendingTransactions.remove(txn);
                    txn.release();
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Queues a pre-built signaling packet
     * @param packet Signaling packet to transmit
     * @return transaction id, or -1 when the processor is stopped
     */
    public int enqueueTransaction(Packet packet) {
        if (processorState == ProcessorState.STOPPED) {
            DebugLog.debug2(2, logTag, ": ignore queue transaction in state ", processorState);
            return -1;
        }
        SignalingTransaction txn = new SignalingTransaction(packet);
        pendingTransactions.addElement(txn);
        // Only IDLE sends at once; PAUSED asks listeners to resume; BUSY and OFFLINE leave the
        // transaction queued.
        if (processorState == ProcessorState.IDLE) {
            processTransactions();
        } else if (processorState == ProcessorState.PAUSED) {
            DebugLog.debug1(8, logTag, ": request resume");
            for (TransactionListener l : listeners) {
                l.onReady();
            }
        } else {
            DebugLog.debug2(8, logTag, ": not calling process in state ", processorState);
        }
        return txn.id;
    }

    /**
     * Sends a response packet and completes the given transaction
     * @param conn connection to send on; the primary socket when null
     * @param packet response packet, released after sending
     * @return true if the packet was sent
     */
    public boolean sendTransactionResponse(SignalingConnection conn, Packet packet, int tid) {
        boolean success = false;
        DebugLog.debug2(8, logTag, ": sendTransactionResponse: tid=", tid);
        if (conn == null) {
            DebugLog.debug1(8, logTag, ": conn null. send to primary");
            conn = primarySocket;
        }
        // Requires a running state and a registered connection; in every case the packet is freed
        // and tid is completed below.
        if ((processorState == ProcessorState.IDLE || processorState == ProcessorState.BUSY || processorState == ProcessorState.PAUSED) && conn.isRegistered()) {
            success = conn.sendPacket(packet);
        } else {
            DebugLog.debug4(2, logTag, ": transaction response in state=", processorState, ", socket state=", conn.getState());
        }
        socketFactory.freePacket(packet);
        transactionComplete(tid);
        return (success);
    }

    /**
     * Called after a transaction is completed, to process more signaling
     */
    public void transactionComplete(int tid) {
        DebugLog.debug2(8, logTag, ": transactionComplete: tid=", tid);
        if ((currentTransaction != null) && (currentTransaction.id == tid)) {
            // cancel the timeout
            timerService.cancelTimer(responseTimer);
            currentTransaction.release();
            currentTransaction = null;
            changeState(ProcessorState.IDLE);
            processTransactions();
        } else {
            // A tid that is still queued is removed and freed unsent; an unknown tid is ignored.
            for (SignalingTransaction txn : pendingTransactions) {
                if (txn.id == tid) {
                    DebugLog.debug1(2,"STP: a transaction is marked complete that has not been sent yet. remove tid=", tid);
                    pendingTransactions.remove(txn);
                    txn.release();
                    break;
                }
            }
        }
    }

    /**
     * Main transaction engine: sends the next queued transaction via the primary socket
     */
    private void processTransactions() {
        // first run, confirm we are in the right state
        DebugLog.debug2(2, logTag, ": ProcessTransactions in state=", processorState);
        if (processorState != ProcessorState.IDLE) {
            DebugLog.debug2(2, logTag, ": Transaction processor is ", processorState);
            return;
        }
        // go offline when the primary socket is not registered
        if (!primarySocket.isRegistered()) {
            DebugLog.debug3(2, logTag, ": Primary socket in state ", primarySocket.getState(), ". Going offline");
            // Going OFFLINE fails and frees every queued transaction through reset.
            changeState(ProcessorState.OFFLINE);
            return;
        }
        // grab the first pending transaction
        SignalingTransaction txn = null;
        try {
            // firstElement throws NoSuchElementException on an empty queue; the catch leaves txn
            // null and the processor stays IDLE.
            txn = pendingTransactions.firstElement();
            pendingTransactions.removeElement(txn);
        } catch (Exception e) {
        }
        if (txn == null) return;

        changeState(ProcessorState.BUSY);

        doTransaction(txn);
    }

    /**
     * Also resends the current transaction after a socket swap or goOnline. A true result from
     * sendPacket may mean the packet was only queued on the connection; the response timer covers
     * that case as well.
     */
    private void doTransaction(SignalingTransaction txn) {
        DebugLog.debug2(4, logTag, ": doTransaction: tid=", txn.id);
        currentTransaction = txn;
        Packet packet = currentTransaction.packet;

        // send packet
        if (primarySocket.sendPacket(packet)) {
            // set response timer
            timerService.scheduleTimer(responseTimer, 6000L);
        } else {
            failPrimarySocket();
        }
    }

    /**
     * Drops the primary's registration. If the secondary is registered, the two are swapped and
     * the current transaction is resent, or the queue resumes. Otherwise the processor goes
     * OFFLINE and everything fails. A second send failure lands here with the other socket already
     * unregistered, so the chain ends OFFLINE.
     */
    private void failPrimarySocket() {
        DebugLog.debug1(2, logTag, ": failPrimarySocket");
        primarySocket.setRegistered(false, 0);
        if (secondarySocket.isRegistered()) {
            SignalingConnection tempSocket = primarySocket;
            primarySocket = secondarySocket;
            secondarySocket = tempSocket;
            if (currentTransaction != null) {
                doTransaction(currentTransaction);
            } else {
                changeState(ProcessorState.IDLE);
                processTransactions();
            }
        } else {
            changeState(ProcessorState.OFFLINE);
        }
    }

    public enum ProcessorState {
        STOPPED,
        IDLE,
        BUSY,
        OFFLINE,
        PAUSED
    }

    /**
     * Same-state calls return early without listener calls. Leaving BUSY cancels the timer and
     * fails any current transaction, so code that completes or cancels it clears
     * currentTransaction first.
     */
    private void changeState(ProcessorState state) {
        DebugLog.debug4(4, logTag, ": StateChange: ", processorState, "->", state);
        if (state == processorState) {
            return;
        }
        if (processorState == ProcessorState.BUSY) {
            // stop timers in progress
            timerService.cancelTimer(responseTimer);
            // fail transaction
            if (currentTransaction != null) {
                DebugLog.debug2(1, logTag, ": failTransaction: tid=", currentTransaction.id);
                for (TransactionListener l : listeners) {
                    l.onTransactionFailed(currentTransaction.id);
                }
                currentTransaction.release();
                currentTransaction = null;
            }
        }
        processorState = state;
        // reset fails the queued work; its own changeState call is skipped because the state is
        // already OFFLINE or STOPPED.
        if (processorState == ProcessorState.OFFLINE || processorState == ProcessorState.STOPPED) {
            reset();
        }

        for (TransactionListener l : listeners) {
            l.onStateChanged(processorState);
        }
    }

    private void onResponseTimeout() {
        // A timer that fires after the processor left BUSY is ignored.
        if (processorState == ProcessorState.BUSY) {
            failPrimarySocket();
        }
    }
}
