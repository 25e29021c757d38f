/*
 * Enables or disables the DataWedge scanner input plugin by broadcasting the scanner-input action
 * with ENABLE_PLUGIN or DISABLE_PLUGIN as its parameter. Both methods do nothing on devices
 * DeviceChecks does not report as Zebra, or when the context is null.
 */
package com.milalia.eptt.android.common.scanner;

import android.content.Context;
import android.content.Intent;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

public class DataWedgeScanner {

  public static void enableScanner(final Context context) {
    if (DeviceChecks.isZebra() && context != null) {
      Debugger.i("ZS", "enable scanner");
      Intent i = new Intent();
      i.setAction("com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
      i.putExtra("com.symbol.datawedge.api.EXTRA_PARAMETER", "ENABLE_PLUGIN");
      context.sendBroadcast(i);
    }
  }

  public static void disableScanner(final Context context) {
    if (DeviceChecks.isZebra() && context != null) {
      Debugger.i("ZS", "disable scanner");
      Intent i = new Intent();
      i.setAction("com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
      i.putExtra("com.symbol.datawedge.api.EXTRA_PARAMETER", "DISABLE_PLUGIN");
      context.sendBroadcast(i);
    }
  }

}
