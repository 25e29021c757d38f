/*
 * Routes hardware key broadcasts on Galmerio devices to the app's PTT and other-event listeners,
 * and makes sure the device's MDM policy manager assigns the PTT key to this app. setContext must
 * run first: it builds the app-specific PTT action into the static FULL_INTENT and adds it to the
 * filter, and both broadcast matching and the MDM check read that value. registerPttListener then
 * checks the MDM assignment and, when checkMpm reports a mismatch, writes it with configureMpm
 * before storing the listener. The MdmPolicyManager is created lazily by initMpm and reused
 * afterwards.
 */
package com.milalia.eptt.android.common.galmerio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galmerio.mdm.MdmPolicyManager;
import com.milalia.eptt.android.common.AbstractGenericPttReceiver;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

public class GalmerioDeviceAdminButtonReceiver extends AbstractGenericPttReceiver {
  private static final String TAG = "KAR";

  private static final int DURA_XE_INTENT_PRIORITY = 1000001;

  private static final String INTENT = ".intent.action.PTT_BUTTON";
  /**
   * Static, so one value is shared by every instance; it stays null until setContext runs, and
   * equalsIgnoreCase(null) in onReceive simply returns false until then.
   */
  private static String FULL_INTENT;

  // Minimum mpm versions; the DuraForce XD uses a lower minimum
  private static final int MIN_VERSION = 12;
  private static final int DURAFORCE_XD_MIN_VERSION = 10;

  private final IntentFilter intentFilter;
  /**
   * Null until initMpm succeeds; it stays null when the MDM library classes are absent, which
   * turns the MDM steps into no-ops.
   */
  private MdmPolicyManager mpm;
  private Context context;

  public GalmerioDeviceAdminButtonReceiver() {
    intentFilter = new IntentFilter();
    intentFilter.addAction("android.intent.action.PHONE_DC_KEY");
    intentFilter.addAction("com.galmerio.android.intent.action.PHONE_PTT_KEY");

    intentFilter.addAction("com.kodiak.intent.action.PTT_BUTTON");
    intentFilter.addAction("com.galmerio.android.intent.action.PTT_BUTTON");

    intentFilter.addAction("android.intent.action.PHONE_SPEAKER_KEY");
    intentFilter.addAction("com.galmerio.android.intent.action.PHONE_SPEAKER_KEY");

    // Novatek
    intentFilter.addAction("com.novatek.eptt.android.intent.action.PTT_BUTTON");

    intentFilter.addAction("com.galmerio.android.intent.action.PHONE_CALL_LIST_KEY");

    Debugger.i(TAG, "priority was " + intentFilter.getPriority());
    if (DeviceChecks.isGalmerioE4710()) {
      // Raise the priority on the Dura XE so this receiver is called first
      Debugger.i(TAG, "Set priority on Dura XE to " + DURA_XE_INTENT_PRIORITY);
      intentFilter.setPriority(DURA_XE_INTENT_PRIORITY);
    }
  }

  @Override
  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    KeyEvent ke = null;
    String action = intent.getAction();

    // The key event arrives in the KEY_EVENT extra; any other object stored there is ignored,
    // leaving ke null so no branch below runs.
    Bundle bundle = intent.getExtras();
    Debugger.i(TAG, "onReceive: " + context + ", " + intent);
    if (bundle != null) {
      Object obj = bundle.get("android.intent.extra.KEY_EVENT");
      if (obj instanceof KeyEvent) {
        ke = (KeyEvent) bundle.get("android.intent.extra.KEY_EVENT");
      }
    }

    // For PTT actions the listener gets a press on ACTION_DOWN and a release on ACTION_UP; other
    // key actions are ignored.
    if (ke != null && action != null
        && (action.equalsIgnoreCase(FULL_INTENT)
        || action.equalsIgnoreCase("android.intent.action.PHONE_DC_KEY")
        || action.equalsIgnoreCase("com.galmerio.android.intent.action.PHONE_PTT_KEY")
        || action.equalsIgnoreCase("com.kodiak.intent.action.PTT_BUTTON")
        || action.equalsIgnoreCase("com.galmerio.android.intent.action.PTT_BUTTON")
        || action.equalsIgnoreCase("com.novatek.eptt.android.intent.action.PTT_BUTTON")
    )
    ) {
      // Stops lower-priority receivers of this ordered broadcast from also seeing the PTT key,
      // whether or not a listener is registered.
      abortBroadcast();
      if (pttListener != null) {
        if (ke.getAction() == KeyEvent.ACTION_DOWN) {
          pttListener.buttonPress();
        } else if (ke.getAction() == KeyEvent.ACTION_UP) {
          pttListener.buttonRelease();
        }
      } else if (DeviceChecks.isGalmerioE4710()) {
        if (ke.getAction() == KeyEvent.ACTION_UP) {
          Debugger.w(TAG, "Start app");
          String className;
          try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            className = metaData.getString("uiCallClass");

            if (className != null) {
              Intent startActivityIntent = new Intent(className);
              startActivityIntent.setComponent(new ComponentName(context.getPackageName(), className));
              startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(startActivityIntent);
            } else {
              Debugger.e(TAG, "Fail Start app");
            }
          } catch (Exception e) {
            Debugger.e(TAG, "Fail Start app: " + e);
          }
        }
      }
    } else if (ke != null
        && (action.equalsIgnoreCase(
        "android.intent.action.PHONE_SPEAKER_KEY")
        || action.equalsIgnoreCase(
        "com.galmerio.android.intent.action.PHONE_SPEAKER_KEY")
    )) {
      if (ke.getAction() == KeyEvent.ACTION_DOWN) {
        Debugger.i(TAG, "onReceive: TODO speaker button down");
      } else if (ke.getAction() == KeyEvent.ACTION_UP) {
        Debugger.i(TAG, "onReceive: TODO speaker button up");
      }
    } else if (ke != null
        && action.equalsIgnoreCase(
        "com.galmerio.android.intent.action.PHONE_CALL_LIST_KEY")
        && ke.getRepeatCount() == 0) {
      if (ke.getAction() == KeyEvent.ACTION_DOWN) {
        Debugger.i(TAG, "onReceive: CALL_LIST");
        otherEventListener.otherEventFired(0);
      }
    }
  }

  @Override
  public void registerPttListener(final GenericPttButton.PttListener lnr) {
    // The MDM PTT assignment is checked each time a listener registers and rewritten only when
    // checkMpm returns false.
    if (!checkMpm()) {
      configureMpm();
    }
    super.registerPttListener(lnr);
  }

  @Override
  public void setContext(Context context) {
    this.context = context;
    // For example, a package named com.novatek.eptt.android yields exactly the Novatek action
    // already in the filter, so it is not added a second time.
    FULL_INTENT = getPackage(context) + INTENT;
    if (!FULL_INTENT.equals("com.novatek.eptt.android.intent.action.PTT_BUTTON")) {
      Debugger.i(TAG, "Add intent filter for " + FULL_INTENT);
      intentFilter.addAction(FULL_INTENT);
    }

  }

  @Override
  public boolean isManufacturerMatch() {
    return DeviceChecks.isGalmerio();
  }

  @Override
  public boolean debounceEvents() {
    return true;
  }

  @Override
  public boolean hasPttButton() {
    return true;
  }

  @Override
  public void registerEmergencyListener(final GenericPttButton.EmergencyListener lnr) {

  }

  @Override
  public boolean hasEmergencyButton() {
    return false;
  }

  @Override
  public void registerEmergencyActionListener(final GenericPttButton.EmergencyActionListener lnr) {

  }

  @Override
  public boolean hasEmergencyAction() {
    return false;
  }

  @Override
  public void registerOtherEventListener(final GenericPttButton.OtherEventListener lnr) {
    otherEventListener = lnr;
  }

  @Override
  public boolean hasOtherEvents() {
    // This uses otherEventListener to communicate with the app
    return true;
  }

  /**
   * Returns true when nothing needs configuring: a non-Galmerio device, an unsupported mpm version,
   * or a library without the query methods. Returns false when the assignment differs, the query
   * throws, or no mpm exists.
   */
  private boolean checkMpm(Context context) {
    // Starts true on non-Galmerio devices, which skips every MDM call.
    boolean result = !DeviceChecks.isGalmerio();
    if (!result) {
      initMpm();
      ComponentName cn = new ComponentName(context, GalmerioDeviceAdminButtonReceiver.class);
      if (mpm != null) {
        // Verify the mpm version before calling out
        int mpmVer = 0;
        int mpmLibVer = 0;
        try {
          mpmVer = mpm.getVersion();
          mpmLibVer = mpm.getLibraryVersion();
        } catch (NoClassDefFoundError e) {
          Debugger.e(TAG, "checkMpm: No mpm: " + e + ", " + mpm);
        }
        // Both versions must reach 12, or 10 on an E6790 device; then the result is true only if
        // the assigned package equals ours and the assigned intent equals FULL_INTENT. An
        // assignment to another package yields false, so registerPttListener calls configureMpm.
        if (mpmVer >= MIN_VERSION && mpmLibVer >= MIN_VERSION
            || DeviceChecks.isGalmerioE6790() && mpmVer >= DURAFORCE_XD_MIN_VERSION
            && mpmLibVer >= DURAFORCE_XD_MIN_VERSION) {
          try {
            String intentName = mpm.getAssignedPttIntentName(cn);
            String packageName = mpm.getAssignedPttPackageName(cn);
            String ourPackage = getPackage(context);
            Debugger.w(TAG, "checkMpm: " + intentName + ", " + packageName + ", " + FULL_INTENT);
            result = (ourPackage != null && ourPackage.equals(packageName)
                && FULL_INTENT != null && FULL_INTENT.equals(intentName));
          } catch (IllegalArgumentException | SecurityException e) {
            Debugger.e(TAG, "Fail checkMpm: " + e + ", " + mpm + ", " + cn);
          } catch (NoSuchMethodError e) {
            Debugger.w(TAG, "Skip checkMpm: " + e + ", " + mpm + ", " + cn);
            result = true;
          }
        }

        // Counted as configured only when both versions are below the minimum; a split such as
        // version 13 with library version 11 on a non-E6790 device passes neither test, so the
        // result stays false and configureMpm runs.
        if (!DeviceChecks.isGalmerioE6790() && mpmVer < MIN_VERSION && mpmLibVer < MIN_VERSION
            || DeviceChecks.isGalmerioE6790() && mpmVer < DURAFORCE_XD_MIN_VERSION
            && mpmLibVer < DURAFORCE_XD_MIN_VERSION) {
          // Unsupported so ignore for now
          Debugger.w(TAG, "Skip checkMpm: " + mpm + ", " + cn);
          result = true;
        }
      }
    }
    Debugger.w(TAG, "checkMpm: result: " + result);
    return result;
  }

  private String getPackage(Context context) {
    if (context != null) {
      return context.getPackageName();
    } else {
      return null;
    }
  }

  private boolean checkMpm() {
    return checkMpm(context);
  }

  private void configureMpm() {
    initMpm();
    if (mpm != null) {
      ComponentName cn = new ComponentName(context, GalmerioDeviceAdminButtonReceiver.class);
      try {
        // Assigns the PTT key to this package with FULL_INTENT as the broadcast action; failures
        // are only logged, and the read-back below just logs what the MDM now reports.
        mpm.setAssignePttApp(cn, getPackage(context), FULL_INTENT);
      } catch (Exception e) {
        Debugger.w(TAG, "Fail configureMpm: setAssignePttApp: " + e + ", " + cn + ", " + FULL_INTENT);
      }
      try {
        Debugger.w(TAG, "configureMpm: set: " + mpm.getAssignedPttIntentName(cn) + ", " + mpm.getAssignedPttPackageName(cn));
      } catch (Exception e) {
        Debugger.w(TAG, "Fail configureMpm: read back: " + e + ", " + cn);
      }
    }
  }

  private void initMpm() {
    // Creates the manager once; a NoClassDefFoundError leaves mpm null, while an exception from
    // the version log after construction still leaves mpm set.
    if (mpm == null) {
      try {
        mpm = new MdmPolicyManager();
        Debugger.w(TAG, "initMpm: " + mpm.getVersion() + ", " + mpm.getLibraryVersion());
      } catch (NoClassDefFoundError e) {
        Debugger.e(TAG, "initMpm: No mpm: " + e);
      } catch (Exception e) {
        Debugger.w(TAG, "Fail initMpm: " + e);
      }
    }
  }
}
