/*
 * Holds a service interface, a context and an initially empty map from string keys to lists of
 * strings, all set when the object is built.
 */
package com.app.cache;

import android.content.Context;

import com.app.aidl.ServiceInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageCache {

    private class Cache {
        private Map<String, List<String>> pages;

        Cache() {
            pages = new HashMap<>();
        }
    }

    Context context;
    ServiceInterface service = null;
    Cache cache;

    public PageCache(ServiceInterface iface, Context ctx) {
        service = iface;
        context = ctx;
        cache = new Cache();
    }
}
