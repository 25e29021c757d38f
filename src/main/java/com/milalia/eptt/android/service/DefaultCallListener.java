/*
 * Base callback class whose methods do nothing, so a subclass overrides only the events it needs.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

/**
 * Empty default implementations of the callbacks; the boolean queries answer false and true.
 */
public class DefaultCallListener {

    public void onServiceStateUpdate() {
    }

    public void onSessionStateChange(int index) {
    }

    public void onChannelSelected(int index, GroupList.Entry entry) {
    }

    public void onError(int index, String text) {
    }

    public void onCallHistoryEntry(CallHistEntry histEntry) {
    }

    public void applyConfiguration(Configuration config) {
    }

    public void onListData(List list) {
    }

    public void onLocationConnectionFailed(Object object) {
    }

    public void onUserAuthenticationRequired(String first, String second) {
    }

    public void onSessionActive(boolean value) {
    }

    public void onProcessingDelayExceeded() {
    }

    public void onFeatureSupported(int value) {
    }

    public void onPresenceUpdate(List list) {
    }

    public void onCoreReady() {
    }

    public void onStatusCode(int value) {
    }

    /**
     * A subclass that does not override this method answers false for every PTT press.
     */
    public boolean onPttPressed() {
        return false;
    }

    /**
     * Does nothing unless overridden, so a release is simply ignored by default.
     */
    public void onPttRelease() {
    }

    /**
     * Answers true unless overridden, unlike onPttPressed.
     */
    public boolean isInBackground() {
        // The default true holds for any subclass that leaves this method alone.
        return true;
    }

    public void onListsChanged() {
    }

    public void onEmailSupportCompleted() {
    }
}
