/*
 * Runs posted events one at a time on whichever thread calls run(), decoupling producers from
 * execution. Producers call post(), which timestamps and appends the event under the events
 * monitor and wakes the runner. The runner then dequeues and executes events in order. Timer
 * expiries from the scheduler are wrapped as events by the inner listener, so they also execute on
 * the queue thread. Any exception escaping an event, or an interrupt while the runner waits, moves
 * the queue to DIED. After that, later posts are dropped and run() returns.
 */
package com.milalia.eptt.core.events;

import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.main.CoreManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.TimerScheduler;

import java.util.Vector;

public final class EventQueue implements Runnable
{
    /**
     * Threshold in milliseconds on the gap between posting and dequeuing; a larger gap is logged
     * and passed to reportSlowEvent.
     */
    private static final long SLOW_CALLBACK_MS = 1000L;

    /**
     * Lifecycle: STARTUP until run() begins, RUNNING while it loops, DIED after an interrupt or an
     * exception; the shown code never leaves DIED.
     */
    private enum State {
        STARTUP,
        RUNNING,
        DIED,
    }

    public static abstract class Event {
        /**
         * Set by post() from the scheduler's clock and read by run() to measure queue delay.
         */
        public long timestamp;
        public abstract void execute();
    }

    private final class TimerEvent extends Event
    {
        TimerScheduler.TimerCallback handle;

        public TimerEvent( TimerScheduler.TimerCallback schedule )
        {
            handle = schedule;
        }

        @Override
        public void execute()
        {
            handle.expired();
        }
    }

    public interface Listener {
        /**
         * Reports an error encountered by the event queue runner code.
         * @param severity 1 for a CoreException, 0 for any other exception
         * @param message description of the exception
         */
        void reportError( int severity, String message );

        /**
         * Reports an event that waited too long in the queue before it
         * was processed.
         * @param delayMs The delay in milliseconds between posting and processing
         */
        void reportSlowEvent( long delayMs );
    }
    
    private Listener listener = null;
    private Vector<Event> events = new Vector<>();
    private State state = State.STARTUP;
    /**
     * Registered with the scheduler in the constructor, so an expiry can be posted even before
     * run() starts.
     */
    private TimerExpiryListener timerCallback = new TimerExpiryListener();
    private boolean testMode = false;
    private TimerScheduler timer;

    public EventQueue( TimerScheduler timer, boolean initTestMode )
    {
        super();
        
        this.timer = timer;
        timer.addListener( timerCallback );
        testMode = initTestMode;
    }
    
    public void setListener( Listener l )
    {
        listener = l;
    }
    
    /**
     * Posts an event to the event queue. In test mode the event is executed immediately.
     * @param event the event
     */
    public void post( Event event )
    {
        // Test mode skips the queue entirely: the event runs on the caller's thread and its
        // timestamp is never set.
        if ( testMode ) {
            event.execute();
        } else if ( state == State.DIED ) {
            DebugLog.debug0( 1,
                    "EQ: EventQueue died" );
        } else {
            synchronized( events )
            {
                event.timestamp = timer.currentTimeMillis();
                events.addElement(event);
                // Wakes run() if it is blocked in events.wait() on an empty queue.
                events.notifyAll();
            }
        }
    }
    
    /**
     * Flushes the event queue
     * @param preserveUpdateTask save the update task if found
     */
    public void flush( boolean preserveUpdateTask )
    {
        synchronized( events )
        {
            Event updateTask = null;
            
            // Drains from the front; each StartWithConfigTask found replaces updateTask, so only
            // the last survives. Example: [A, S1, B, S2] leaves S2 as updateTask.
            while ( !events.isEmpty() ) {
                Event e = events.firstElement();
                if ( e instanceof CoreManager.StartWithConfigTask ) {
                    updateTask = e;
                }
                events.remove(e);
            }
            if ( preserveUpdateTask && updateTask != null ) {
                // Re-queued alone, with a notify so a waiting runner picks it up.
                events.addElement(updateTask);
                events.notifyAll();
            }
        }
    }

    /**
     * @return a dump of internal state for debugging
     */
    public String[][] getDebugInfo()
    {
        Object[] snapshot = events.toArray();
        int numEvents = snapshot.length;
        // Four header rows, then one row per queued event; two queued events give six rows.
        String [][] stats = new String[4 + numEvents][2];

        int pos = 0;
        stats[pos][0] = "EventQueue";
        stats[pos++][1] = null;
        stats[pos][0] = "State";
        stats[pos++][1] = "" + state;
        stats[pos][0] = "TestMode";
        stats[pos++][1] = "" + testMode;
        stats[pos][0] = "QueueSize";
        stats[pos++][1] = Integer.toString( numEvents );

        for ( int i = 0; i < numEvents; i++ ) {
            Event e = (Event) snapshot[i];
            stats[4 + i][0] = "Event " + i;
            stats[4 + i][1] = e.toString();
        }
        return stats;
    }

    /**
     * Reads events from the queue and executes them
     */
    public void run()
    {
        Event currEvent = null;
        try
        {
            DebugLog.debug0( 8, "EQ: start" );
            // Events posted during STARTUP are already queued and are executed in the first pass.
            state = State.RUNNING;
            
            do
            {
                synchronized( events )
                {
                    // Waits only while the queue is empty and RUNNING; an interrupt sets DIED,
                    // ending this wait and, after the drain below, the outer loop.
                    while ( events.isEmpty() && state == State.RUNNING )
                    {
                        try
                        {
                            events.wait();
                        }
                        catch( InterruptedException e )
                        {
                            DebugLog.debug1( 1, "EQ: ", e.toString() );
                            state = State.DIED;
                        }
                    }
                }
                // This check is made without the lock, so emptiness is checked again under the
                // lock, as flush() on another thread may empty the queue in between.
                while ( !events.isEmpty() )
                {
                    currEvent = null;
                    synchronized( events ) {
                        if ( events.isEmpty() ) {
                            break;
                        }
                        currEvent = events.firstElement();
                        // Removed under the lock but executed outside it, so other threads can
                        // keep posting while an event runs.
                        events.removeElement(currEvent);
                    }
                    
                    // Example: posted at 5000 and dequeued at 6200 gives 1200, which exceeds 1000
                    // and is reported.
                    long timeTaken = timer.currentTimeMillis() - currEvent.timestamp;
                    if ( timeTaken > SLOW_CALLBACK_MS ) {
                        DebugLog.debug3( 1, "EQ: took ", timeTaken,
                                " ms to call process on event ", currEvent );
                        // The listener is called with no null check here and in both catch blocks,
                        // so setListener must have been called first.
                        listener.reportSlowEvent( timeTaken );
                    }

                    currEvent.execute();
                    currEvent = null;
                }
            } while ( state == State.RUNNING );
        } catch ( CoreException e ) {
            // currEvent is non-null only while an event is executing, so it names the event whose
            // execute() threw.
            String info = ( currEvent == null ) ? "" : currEvent.toString();
            DebugLog.debug3( 1, "EQ: run KIE: ", e.toString(),
                    " for ", info );
            e.printStackTrace();
            // Once DIED, post() drops new events and this run() call returns.
            state = State.DIED;
            listener.reportError( 1, e.toString() );
        } catch ( Exception e ) {
            String info = ( currEvent == null ) ? "" : currEvent.toString();
            DebugLog.debug3( 1, "EQ: run E: ", e.toString(),
                    " for ", info );
            DebugLog.exception( e );
            state = State.DIED;
            listener.reportError( 0, e.toString() );
        }
        DebugLog.debug0( 8, "EQ: Exiting" );
    }

    /** Posts expired timers to the queue so they run on the queue thread. */
    private final class TimerExpiryListener extends Object
            implements TimerScheduler.TimerListener
    {
        @Override
        public void onTimerExpired( TimerScheduler.TimerCallback handle )
        {
            DebugLog.debug1( 8, "EQ: timerExpired: ", handle );
            // Posted rather than called directly, so expiry handling runs on the queue thread; in
            // test mode it runs at once on the scheduler's thread.
            post( new TimerEvent( handle ) );
        }
    }
}
