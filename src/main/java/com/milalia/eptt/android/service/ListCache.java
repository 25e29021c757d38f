package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.List;

/**
 * Stores the contact, group and other lists for rapid retrieval.
 */
public class ListCache {

    /**
     * Cached lists, indexed by list type.
     */
    private List[] cachedLists = new List[3];

    /**
     * Clear the cache
     */
    void clearCache() {
        // Replacing the array drops every cached list at once.
        cachedLists = new List[3];
    }

    /**
     * Store a copy of a List instance in the cache at the given index
     * 
     * @param index
     * @param list
     * @return the stored copy
     */
    List storeList(int index, List list) {
        // The cache keeps the clone, not the caller's instance. The index must be 0, 1 or 2.
        cachedLists[index] = list.clone();
        return cachedLists[index];
    }

    /**
     * Get the List instance at a given index
     * 
     * @param index
     * @return the cached list, or null
     */
    List getList(int index) {
        return cachedLists[index];
    }
}
