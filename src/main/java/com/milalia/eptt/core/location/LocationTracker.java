package com.milalia.eptt.core.location;

import com.milalia.eptt.core.client.ContactListener;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Vector;

/**
 * Abstract superclass from which both the V1 and V2 location trackers
 * descend.
 */
public abstract class LocationTracker implements ContactListener {

    /**
     * Listener that's used if the user of this class doesn't set a
     * listener.
     */
    private final NoOpListener noOpListener = new NoOpListener();

    /**
     * Listener that results and errors are reported to
     */
    protected ContactListener.LocationListener reporter = noOpListener;

    /**
     * Location requests are rejected while this is false
     */
    protected boolean osDriven = false;

    /**
     * Location requests are rejected while this is false
     */
    protected boolean sampling = true;

    /**
     * Passed as the user of every transaction the subclasses submit. It stays null until
     * setUsername is called, and a change only affects requests built afterwards.
     */
    protected String username = null;

    protected EventQueue eventQueue;
    protected ConnectionManager connectionManager;
    protected TransactionProcessor transactionProcessor;

    /**
     * Constructor.
     */
    public LocationTracker(EventQueue eventQueue, ConnectionManager connectionManager,
                           TransactionProcessor transactionProcessor) {

        this.eventQueue = eventQueue;
        this.connectionManager = connectionManager;
        this.transactionProcessor = transactionProcessor;
    }

    /**
     * Unlike the request callbacks in the subclasses, this builds and hands off the transaction on
     * the caller's thread rather than through the event queue.
     */
    public abstract void upload(Vector<LocationInfo> pendingLocations);

    /* ContactListener methods
    ------------------------------------------------------------------------ */

    @Override
    public void setLocationListener(ContactListener.LocationListener reporter) {

        // A null reporter restores the no-op listener, so reporter is never null and the
        // subclasses call it without checks.
        if (reporter != null) {
            this.reporter = reporter;
        } else {
            this.reporter = noOpListener;
        }
    }

    /**
     * Set the username of the interface object
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setOsDriven(boolean state) {
        this.osDriven = state;
    }

    /**
     * Both flags are read when a queued request runs, not when it is posted, so a change also
     * reaches requests already waiting in the event queue.
     */
    public void setSampling(boolean state) {

        this.sampling = state;
    }

    /* LocationListener stub implementation
    ============================================================================ */
    private final class NoOpListener implements ContactListener.LocationListener {

        /**
         * Both callbacks discard their arguments, so anything reported while no reporter is set is
         * lost.
         */
        @Override
        public void onLocations(NamedLocationInfo[] contacts) {
        }

        @Override
        public void onNameChanged(int id, String name) {
        }
    }

}
