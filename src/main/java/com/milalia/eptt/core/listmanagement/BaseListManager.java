/*
 * Holds the state that list managers share: the result listener, current page, target, contact and
 * group permission flags, and the event queue, connection and transaction processor given at
 * construction. A null listener is replaced with a private no-op listener, so code calling
 * listener methods need not check for null.
 */
package com.milalia.eptt.core.listmanagement;

import com.milalia.eptt.core.client.ListListener;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public abstract class BaseListManager implements ListListener {

    /**
     * Declared before listener on purpose: field initializers run in order, so this must exist
     * before listener copies it, or listener would start as null.
     */
    private NullListener nullListener = new NullListener();

    protected ListManagementListener listener = nullListener;
    /**
     * One-based page number; it starts at the first page.
     */
    protected int currentPage = 1;
    protected boolean contactsAllowed = true;
    protected boolean groupsAllowed = true;

    protected String target = null;

    protected EventQueue taskQueue;
    protected ConnectionManager lowerLayer;
    protected TransactionProcessor session;

    public BaseListManager(EventQueue taskQueue, ConnectionManager lowerLayer, TransactionProcessor sessionManager) {
        this.taskQueue = taskQueue;
        this.lowerLayer = lowerLayer;
        this.session = sessionManager;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setContactsAllowed(boolean allowed) {
        this.contactsAllowed = allowed;
    }

    public void setGroupsAllowed(boolean allowed) {
        this.groupsAllowed = allowed;
    }

    @Override
    public void setListManagementListener(ListManagementListener newListener) {
        if (newListener != null)
            listener = newListener;
        else
            listener = nullListener;
    }

    /**
     * Every callback is empty, so results and errors are dropped until a real listener is set.
     */
    private final class NullListener implements ListManagementListener {
        @Override
        public void onListError(int error) {}
        @Override
        public void onListPage(int totalResults, int resultOffset, ListManagementResponse.LmEntry results[]) {}
        @Override
        public void onListMessage(int msg, String args) {}
    }
}
