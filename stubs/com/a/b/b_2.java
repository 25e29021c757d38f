package com.a.b;

import android.content.Context;

import com.a.b.b.c;

/**
 * Stand-in for the rugged-phone SDK's service hub (see README), under the shrunk names the service
 * uses: a(context) gives the hub, a(5) its call service.
 */
public class b_2 {
    private static final int CALL_SERVICE = 5;

    private final Context context;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public Object a(int service) {
        return service == CALL_SERVICE ? new c(context) : null;
    }
}
