package com.milalia.eptt.android.common;

import android.content.Context;

/**
 * A PTT button on an accessory reached by its Bluetooth address. The service loads the class named
 * by the genericBluetoothButton meta-data, gives it the context, then starts it with the address
 * of the configured device.
 */
public interface PttDevice extends GenericPttButton {
  boolean isDeviceSupported(String deviceName);

  void setContext(Context context);

  void start(String deviceAddress);

  void stop();
}
