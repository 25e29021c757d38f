package com.milalia.eptt.android.service;

/**
 * No-op base class, so subclasses override only the events they need. Instances are registered
 * with CallManagerObserver.addListener.
 */
public class CallEventListener {
    /**
     * Called when a call starts.
     *
     * @param call the initial call info
     */
    public void onCallStart(SortableEntry call) {
    }

    /**
     * Called when an error is reported for a call.
     *
     * @param callId call the error belongs to
     * @param error  error code
     */
    public void onError(int callId, int error, String errorStr) {
    }

    /**
     * Called when a call is canceled
     */
    public void onCallCanceled(int reason, boolean ear) {
    }

    /**
     * Signals that the emergency call has begun recording.
     */
    public void onAmrRecordStart() {
    }

    /**
     * Signals that the emergency call has completed recording.
     */
    public void onRecordComplete(SortableEntry call) {
    }

    /**
     * Signals that delivery of the recording has started.
     */
    public void onDeliveryStart(SortableEntry call) {
    }

    /**
     * Signals that the burst has completed.
     */
    public void onBurstComplete(SortableEntry call) {
    }
}
