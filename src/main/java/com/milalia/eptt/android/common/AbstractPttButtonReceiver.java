/*
 * Base for broadcast receivers that turn button intents into GenericPttButton callbacks. It keeps
 * one listener of each kind in protected fields for subclasses to call, and subclasses supply the
 * intent filter and manufacturer check.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class AbstractPttButtonReceiver extends BroadcastReceiver implements GenericPttButton {

  /**
   * Each register method replaces the previous listener, and a field stays null until it is
   * registered, so subclasses must check it before calling.
   */
  protected PttListener pttListener = null;
  protected EmergencyListener emergencyListener = null;
  protected EmergencyActionListener emergencyActionListener = null;
  protected OtherEventListener otherEventListener = null;

  @Override
  public void registerPttListener(PttListener listener) {
    pttListener = listener;
  }

  @Override
  public void registerEmergencyListener(EmergencyListener listener) {
    emergencyListener = listener;
  }

  @Override
  public void registerEmergencyActionListener(EmergencyActionListener listener) {
    emergencyActionListener = listener;
  }

  public void registerOtherEventListener(OtherEventListener listener) {
    otherEventListener = listener;
  }

  public abstract IntentFilter getIntentFilter();

  public abstract boolean isManufacturerMatch();
}
