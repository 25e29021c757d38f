/*
 * Stand-in for the Play-services GoogleApiClient (shrunk name f). Connecting checks the services
 * (common.f) and reports back on the main looper; the location API then hands on to the host's
 * LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class f {
    private static final List<f> clients = new ArrayList<>();

    public final Context context;
    private final List<b> connectionCallbacks;
    private final List<c> failedListeners;
    private boolean connecting;
    private boolean connected;

    f(Context context, List<b> connectionCallbacks, List<c> failedListeners) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListeners = failedListeners;
    }

    /** dump the state of every client */
    public static void a(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        synchronized (clients) {
            for (f client : clients) {
                writer.println(prefix + client + ": connected=" + client.connected + ", connecting=" + client.connecting);
            }
        }
    }

    /** connect */
    public void b() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        synchronized (clients) {
            clients.add(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            int code = com.google.android.gms.common.f.a().a(context);
            if (code == 0) {
                connected = true;
                for (b callback : connectionCallbacks) {
                    callback.a((Bundle) null);
                }
            } else {
                for (c listener : failedListeners) {
                    listener.a(new com.google.android.gms.common.a(code, null));
                }
            }
        });
    }

    /** disconnect */
    public void c() {
        connecting = false;
        connected = false;
        synchronized (clients) {
            clients.remove(this);
        }
    }

    /** is connected */
    public boolean d() {
        return connected;
    }

    /** is connecting */
    public boolean e() {
        return connecting;
    }

    /** the builder */
    public static class a {
        private final Context context;
        private final List<b> connectionCallbacks = new ArrayList<>();
        private final List<c> failedListeners = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        public a a(b callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public a a(c listener) {
            failedListeners.add(listener);
            return this;
        }

        public a a(Api api) {
            return this;
        }

        /** build */
        public f b() {
            return new f(context, connectionCallbacks, failedListeners);
        }
    }

    /** connection callbacks */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** connection failure listener */
    public interface c {
        void a(com.google.android.gms.common.a result);
    }
}
