package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

/**
 * Empty default implementations of the callbacks; the boolean queries answer false and true.
 */
public class DefaultCallListener {

    /**
     * Every void callback is a no-op, so a subclass overrides only the events it handles.
     */
    public void onVoid() {
    }

    public void onInt(int index) {
    }

    public void onIntEntry(int index, GroupList.Entry entry) {
    }

    public void onIntString(int index, String text) {
    }

    public void onCallHistEntry(CallHistEntry histEntry) {
    }

    public void onConfiguration(Configuration config) {
    }

    public void onList(List list) {
    }

    public void onObject(Object object) {
    }

    public void onStringPair(String first, String second) {
    }

    public void onBoolean(boolean value) {
    }

    public void onUpdate() {
    }

    public void onUpdateInt(int value) {
    }

    public void onUpdateList(List list) {
    }

    public void onReset() {
    }

    public void onResetInt(int value) {
    }

    /**
     * Answers false unless overridden.
     */
    public boolean onBoolDefaultFalse() {
        return false;
    }

    public void onEvent() {
    }

    /**
     * Answers true unless overridden, unlike onBoolDefaultFalse.
     */
    public boolean onBoolDefaultTrue() {
        return true;
    }

    public void onStop() {
    }

    public void onRefresh() {
    }
}
