/*
 * Stand-in for the Play-services task (shrunk name f): the location stand-in's calls finish at
 * once, so a task is born complete; its listeners run on the main looper, as the library's do.
 */
package com.google.android.gms.e;

import android.os.Handler;
import android.os.Looper;

public class f<T> {
    private final T result;
    private final Exception exception;

    public f(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** complete */
    public boolean a() { return true; }

    /** successful */
    public boolean b() { return exception == null; }

    /** cancelled: these tasks are never cancelled */
    public boolean c() { return false; }

    public T d() { return result; }

    public Exception e() { return exception; }

    public f<T> a(final c<T> listener) {
        post(() -> listener.a(this));
        return this;
    }

    public f<T> a(b listener) {
        return this;
    }

    public f<T> a(final d listener) {
        if (exception != null) {
            post(() -> listener.a(exception));
        }
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
