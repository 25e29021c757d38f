package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import com.milalia.eptt.core.client.ListListener;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

/**
 * Forwards list management responses from core to all registered listeners.
 */
class ListManagementDispatcher implements ListListener.ListManagementListener {
    /*
     * The registered listener instances.
     */
    private ArrayList<ListManagementListener> listeners = new ArrayList<>(2);

    /**
     * Handler on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CoreService service;

    ListManagementDispatcher(CoreService service) {
        this.service = service;
    }

    /**
     * Register a new listener instance.
     *
     * @return true if it is the only registered listener
     */
    public boolean addListener(ListManagementListener listener) {
        // Adding the same instance twice throws IllegalArgumentException.
        synchronized (listeners) {
            Debugger.i("LMO", "addListener: " + listener);
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("duplicate listener");
            }
            try {
                listeners.add(listener);
            } catch (Exception ex) {
            }
        }
        // True only for the first listener, so the caller can attach the dispatcher once.
        return listeners.size() == 1;
    }

    /**
     * Unregister the listener.
     *
     * @param listener target instance to unregister as listener
     * @return true if no listeners remain
     */
    public boolean removeListener(ListManagementListener listener) {
        synchronized (listeners) {
            Debugger.i("LMO", "removeListener: " + listener);
            // Removing an instance that is not registered throws IllegalArgumentException.
            if (!listeners.contains(listener)) {
                throw new IllegalArgumentException("no such listener: " + listener);
            }
            try {
                listeners.remove(listener);
            } catch (Exception ex) {
            }
        }
        return listeners.isEmpty();
    }

    /**
     * Check that the argument is in the set.
     */
    public boolean hasListener(ListManagementListener listener) {
        return listeners.contains(listener);
    }

    @Override
    public void onListMessage(int code, String status) {
        // codes 17 and 33 clear the server error flag, all others set it
        if (code == 17 ||
                code == 33) {
            service.setServerError(false);
        } else {
            service.setServerError(true);
        }

        // Listeners are called on a snapshot array, so a callback may add or remove listeners
        // without disturbing the loop. Every code reaches onFailure, whichever way the flag was
        // set.
        ListManagementListener[] listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.toArray(new ListManagementListener[this.listeners.size()]);
        }
        for (ListManagementListener listener : listeners) {
            listener.onFailure(code, status);
        }
    }

    @Override
    public void onListError(int reason) {
        Debugger.i("LMO", "listManagementResult");
        // Same snapshot pattern. The reason is passed through unchanged.
        ListManagementListener[] listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.toArray(new ListManagementListener[this.listeners.size()]);
        }
        for (ListManagementListener listener : listeners) {
            listener.onListManagementResult(reason);
        }
    }

    @Override
    public void onListPage(int status, int page, ListManagementResponse.LmEntry[] entries) {
        Debugger.i("LMO", "searchResults");
        // entries is handed on as is, so every listener gets the same array, which may be null.
        ListManagementListener[] listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.toArray(new ListManagementListener[this.listeners.size()]);
        }
        for (ListManagementListener listener : listeners) {
            listener.onSearchResults(status, page, entries);
        }
    }
}
