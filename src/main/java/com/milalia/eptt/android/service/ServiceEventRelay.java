package com.milalia.eptt.android.service;

import com.milalia.eptt.core.client.ContactListener;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;

/**
 * Passes contact, group and participant lists to the core contact manager and relays
 * location responses from it to registered listeners.
 */

public class ServiceEventRelay {
    private CoreService service;

    private LocationDispatcher locationDispatcher;

    /**
     * Attaches the dispatcher right away, so location responses reach it even before any listener
     * is added.
     */
    ServiceEventRelay(CoreService service) {
        this.service = service;

        this.locationDispatcher = new LocationDispatcher(this.service);
        registerLocationListener();
    }

    /**
     * Does nothing when there is no contact manager. Calling it again just sets the same
     * dispatcher once more.
     */
    void registerLocationListener() {
        ContactListener contactMgr = service.getCoreInterface().getContactManager();
        if (contactMgr != null) {
            contactMgr.setLocationListener(locationDispatcher);
        }
    }

    /**
     * Register a new listener for receiving location service responses. The dispatcher is
     * attached to the contact manager when the first listener is added.
     */
    public void addListener(LocationResultListener listener) {
        // True only when this is the first listener, so the dispatcher is attached once each time
        // the list goes from empty to non-empty. A duplicate listener throws
        // IllegalArgumentException.
        if (locationDispatcher.addListener(listener)) {
            registerLocationListener();
        }
    }

    /**
     * Remove registered listener for receiving location service responses. The dispatcher is
     * detached from the contact manager when the last listener is removed.
     */
    public void removeListener(LocationResultListener listener) {
        // True once the last listener is gone. An unknown listener throws
        // IllegalArgumentException.
        if (locationDispatcher.removeListener(listener)) {
            Session cci = service.getCoreInterface();
            if (cci != null) {
                ContactListener cm = cci.getContactManager();
                if (cm != null) {
                    cm.setLocationListener(null);
                }
            }
        }
    }

    /**
     * Determine if a specific listener instance is registered.
     */
    public boolean hasListener(LocationResultListener listener) {
        return locationDispatcher.hasListener(listener);
    }

    /**
     * Pass contact entries to the contact manager; reports error 34 to the location listeners
     * when there is none.
     */
    public void updateContacts(ContactList.Entry[] array) {
        ContactListener cm = service.getCoreInterface().getContactManager();
        if (cm != null) {
            cm.onContacts(array);
        } else {
            // Without a contact manager the entries are dropped. The listeners get code 34 with a
            // null reason, which the dispatcher treats as clearing the server error flag.
            locationDispatcher.onNameChanged(34, null);
        }
    }

    /**
     * Pass a group entry to the contact manager; reports error 34 to the location listeners
     * when there is none.
     */
    public void updateGroup(GroupList.Entry array) {
        ContactListener cm = service.getCoreInterface().getContactManager();
        if (cm != null) {
            cm.onGroup(array);
        } else {
            locationDispatcher.onNameChanged(34, null);
        }
    }

    /**
     * Pass participants to the contact manager; reports error 34 to the location listeners
     * when there is none.
     */
    public void updateParticipants(Participant[] array) {
        ContactListener cm = service.getCoreInterface().getContactManager();
        if (cm != null) {
            cm.onParticipants(array);
        } else {
            locationDispatcher.onNameChanged(34, null);
        }
    }

}
