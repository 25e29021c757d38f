/*
 * Reports connection state both as a polled flag and as connect, disconnect and status callbacks.
 */
package com.milalia.eptt.android.common;

public interface ConnectionMonitor {
  void setListener(ConnectionListener listener);

  boolean isConnected();

  interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onStatus(int status);
  }
}
