/*
 * Stand-in for the Play-services GoogleApiClient. Connecting checks the services
 * (GoogleApiAvailability) and reports back on the main looper; the location API then hands on to the host's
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

public class GoogleApiClient {
    private static final List<GoogleApiClient> clients = new ArrayList<>();

    public final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListeners = failedListeners;
    }

    /** dump the state of every client */
    public static void a(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        synchronized (clients) {
            for (GoogleApiClient client : clients) {
                writer.println(prefix + client + ": connected=" + client.connected + ", connecting=" + client.connecting);
            }
        }
    }

    /** connect */
    public void connect() {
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
            // Success here rests only on the services package being installed; no service
            // connection is made, unlike Play services.
            int code = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (code == 0) {
                connected = true;
                for (ConnectionCallbacks callback : connectionCallbacks) {
                    callback.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(new com.google.android.gms.common.ConnectionResult(code, null));
                }
            }
        });
    }

    /** disconnect */
    public void disconnect() {
        connecting = false;
        connected = false;
        synchronized (clients) {
            clients.remove(this);
        }
    }

    /** is connected */
    public boolean isConnected() {
        return connected;
    }

    /** is connecting */
    public boolean e() {
        return connecting;
    }

    /** the builder */
    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * addApi ignores the API and the client keeps no API list, so build() succeeds even when
         * none was added, while Play services rejects a build with no API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /** build */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks, failedListeners);
        }
    }

    /** connection callbacks */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** connection failure listener */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }
}
