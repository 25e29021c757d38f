package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import com.milalia.eptt.core.client.ContactListener;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

/**
 * Location responses are forwarded to all registered listeners.
 */

/* package */
class LocationDispatcher implements ContactListener.LocationListener {
    /**
     * The registered listener instances.
     */
    private ArrayList<LocationResultListener> listeners = new ArrayList<>(2);

    /**
     * Handler on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CoreService service;

    LocationDispatcher(CoreService service) {
        this.service = service;
    }

    /**
     * Register a new listener instance.
     *
     * @return true if it is the only registered listener
     */
    public boolean addListener(LocationResultListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                // Adding the same instance twice throws IllegalArgumentException.
                throw new IllegalArgumentException("duplicate listener");
            }
            try {
                listeners.add(listener);
            } catch (Exception ex) {
            }
        }
        // True only when this was the first listener. ServiceEventRelay then attaches the
        // dispatcher to the contact manager.
        return listeners.size() == 1;
    }

    /**
     * Unregister the listener.
     *
     * @param listener target instance to unregister as listener
     * @return true if no listeners remain
     */
    public boolean removeListener(LocationResultListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                throw new IllegalArgumentException("no such listener: " + listener);
            }
            try {
                listeners.remove(listener);
            } catch (Exception ex) {
            }
        }
        // True once the list is empty. ServiceEventRelay then detaches the dispatcher from the
        // contact manager.
        return listeners.isEmpty();
    }

    /**
     * Check that the argument is in the set.
     */
    public boolean hasListener(LocationResultListener listener) {
        return listeners.contains(listener);
    }


    @Override
    public void onNameChanged(int code, String reason) {
        // codes 34 and 33 clear the server error flag, all others set it
        if (code == 34 ||
                code == 33) {
            service.setServerError(false);
        } else {
            service.setServerError(true);
        }

        // The snapshot is taken and the listeners are called while the lock is held. An add or
        // remove from another thread waits until the loop ends.
        synchronized (listeners) {
            LocationResultListener[] ws = listeners.toArray(new LocationResultListener[listeners.size()]);
            for (LocationResultListener w : ws) {
                w.onError(code, reason);
            }
        }
    }

    @Override
    public void onLocations(NamedLocationInfo[] entries) {
        // Null entries are logged as count 0 and still delivered to every listener.
        Debugger.i("LocMO", "locationResults, count=" + (entries != null ? entries.length : 0));

        synchronized (listeners) {
            LocationResultListener[] ws = listeners.toArray(new LocationResultListener[listeners.size()]);
            for (LocationResultListener w : ws) {
                w.onLocationResults(entries);
            }
        }
    }
}
