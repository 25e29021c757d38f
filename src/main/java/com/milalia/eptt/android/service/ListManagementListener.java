package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.ListManagementResponse;

/**
 * Listener for LM (list management) responses.
 * <p>
 * This is a simple, convenience adapter class: override only the methods that are relevant.
 */

public class ListManagementListener {

    /**
     * @param reason the result of the list management request
     */
    public void onListManagementResult(int reason) { }

    /**
     * handle responses from list searches
     */
    public void onSearchResults(int status, int page, ListManagementResponse.LmEntry[] entries) { }

    /**
     * called when service returns a failure result
     *
     * @param reason identifies reason
     */
    public void onFailure(int reason, String status) { }
}
