/*
 * Turns RugGear SOS key broadcasts and vendor-specific Bluetooth headset events into PTT and
 * emergency listener calls. onReceive first offers each intent to onReceiveBT, which handles
 * headset TALK and SOS events and reports whether it consumed the intent. Only unconsumed intents
 * are checked against the two SOS key actions, which fire the emergency action listener when one
 * is registered. Events are not debounced.
 */
package com.milalia.eptt.android.common.ruggear;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

public class RuggearSosReceiver extends AbstractPttButtonReceiver {
  private static final String TAG = "RSR";

  private final IntentFilter intentFilter;

  private static final String INTENT_ACTION_SOS_KEY = "android.intent.action.SOS_BUTTON";

  private static final String INTENT_ACTION_SOS_KEY_RG720 = "android.intent.action.SOS_ACTION";

  private static final String INTENT_CATEGORY_BT = "android.bluetooth.headset.intent.category.companyid.85";
  private static final String TALK_STRING_BT = "TALK";
  private static final String SOS_STRING_BT = "SOS";


  public RuggearSosReceiver() {
    intentFilter = new IntentFilter();

    intentFilter.addAction(INTENT_ACTION_SOS_KEY);
    intentFilter.addAction(INTENT_ACTION_SOS_KEY_RG720);

    // Bluetooth headset vendor category
    intentFilter.addCategory(INTENT_CATEGORY_BT);

    // Bluetooth headset vendor events
    intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

  }

  @Override
  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Debugger.i(TAG, "Broadcast received: " + intent.getAction());

    // A consumed headset event ends handling here, so it never also fires the emergency action.
    if (onReceiveBT(intent)) {
      return;
    }

    // The standard SOS action and the RG720 variant fire the same emergency action; with no
    // listener set, these key presses are dropped.
    if (emergencyActionListener != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(INTENT_ACTION_SOS_KEY) || action.equals(INTENT_ACTION_SOS_KEY_RG720)) {
          emergencyActionListener.emergencyActionFired();
        }
      }
    }
  }

  // this handles bluetooth events
  private boolean onReceiveBT(Intent intent) {
    String action = intent.getAction();
    Debugger.i(TAG, "BT Broadcast received: " + action);
    boolean consumed = false;

    if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
      Bundle extras = intent.getExtras();
      Object[] args = null;
      if (extras != null) {
        // The vendor event arguments are an Object array: element 0 is the event name and element
        // 1, when present, the press state.
        args = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
      }
      String eventname = null;
      if (args != null && args.length > 0 && args[0] instanceof String) {
        eventname = (String) args[0];
      }
      Debugger.i(TAG, "BT Broadcast received: eventName: " + eventname);
      if(eventname != null &&  eventname.equals(TALK_STRING_BT)) {
        // With only the name present, pressed stays 0 and the event counts as a release; 1 means
        // press, and any other value is left unconsumed. For example, args of {"TALK", 1} call
        // buttonPress.
        int pressed = 0;
        if(args.length > 1) {
          pressed = ((Integer) args[1]).intValue();
        }
        Debugger.i(TAG, "BT PTT Broadcast received: eventName: " + pressed);
        if (pressed == 1) {
          pttListener.buttonPress();
          consumed = true;
        } else if (pressed == 0) {
          pttListener.buttonRelease();
          consumed = true;
        }
      } else if(eventname != null &&  eventname.equals(SOS_STRING_BT)) {
        int pressed = 0;
        if(args.length > 1) {
          pressed = ((Integer) args[1]).intValue();
        }
        Debugger.i(TAG, "BT SOS Broadcast received: eventName: " + pressed);
        if (pressed == 1) {
          emergencyListener.emergencyButtonPress();
          consumed = true;
        } else if (pressed == 0) {
          emergencyListener.emergencyButtonRelease();
          consumed = true;
        }
      }
    }
    return consumed;
  }

  @Override
  public boolean isManufacturerMatch() {
    return DeviceChecks.isRuggear();
  }

  @Override
  public boolean debounceEvents() {
    return false;
  }

  @Override
  public boolean hasPttButton() {
    return true;
  }

  @Override
  public boolean hasEmergencyButton() {
    return true;
  }

  @Override
  public boolean hasEmergencyAction() {
    return true;
  }

  @Override
  public boolean hasOtherEvents() {
    return false;
  }
}
