/*
 * Base for broadcast receivers that turn hardware button intents into GenericPttButton callbacks.
 * A subclass supplies a context, the intent filter to register with and a manufacturer check. Only
 * the PTT listener is stored here, in pttListener, for the subclass to call.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class AbstractGenericPttReceiver extends BroadcastReceiver implements GenericPttButton {
  protected PttListener pttListener = null;
  protected OtherEventListener otherEventListener = null;

  public abstract void setContext(Context ctx);

  @Override
  public void registerPttListener(PttListener listener) {
    pttListener = listener;
  }

  @Override
  public void registerEmergencyListener(EmergencyListener listener) {

  }

  @Override
  public void registerEmergencyActionListener(EmergencyActionListener listener) {

  }

  public void registerOtherEventListener(OtherEventListener listener) {

  }

  public abstract IntentFilter getIntentFilter();

  public abstract boolean isManufacturerMatch();
}
