/*
 * Wraps one CallHistoryDatabase built from the service and the local sender string. Every read,
 * write and delete goes straight to it, with no caching or checks here.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.data.CallHistoryDatabase;

/**
 * Access to the call history records stored on the device.
 */

public class HistoryStore {
    private CoreService service;
    private CallHistoryDatabase store;

    HistoryStore(CoreService service, String localSender) {
        this.service = service;

        store = new CallHistoryDatabase(this.service, localSender);
    }

    /**
     * Package-private, so only this package can add records, while reads and deletes are public.
     */
    void addRecord(TimedCallHistEntry callInfo) { store.saveCall(callInfo); }

    public long getCount() { return store.countRecents(); }

    public TimedCallHistEntry[] getAllRecords() { return store.getRecentCalls(); }

    public TimedCallHistEntry getLatestRecord() { return store.getLastCall(); }

    public TimedCallHistEntry getRecord(long id) { return store.loadCall(id); }

    public void deleteRecord(long id) { store.deleteCall(id); }

    public void clearRecords() { store.clearAll(); }
}
