/*
 * Client-side proxy for a system service registered under the binder name "mdm_policy". Each
 * public method resolves the cached binder interface, forwards its arguments and, in most cases,
 * the calling process's user id. If the remote call throws RemoteException, the method logs a
 * warning and returns a fixed fallback value. The class also defines int bit flags that callers
 * combine into the masks the setters take, plus three static helpers that decode an
 * alert-notification mask into a per-category state. The only shared state is the lazily resolved
 * interface field, and no method depends on another having been called first.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

public class MdmPolicyManager {
	
	private static final String TAG = "MdmPolicyManager";
	/**
	 * True on any build whose Build.TYPE is not "user", such as "eng" or "userdebug"; it gates
	 * verbose logging only and never changes what is sent to the service.
	 */
	private static final boolean DEBUG = !Build.TYPE.equals("user");
	/**
	 * Always holds the same value as DEBUG, so methods gated by either flag log on exactly the
	 * same builds.
	 */
	private static final boolean LOCAL_LOGV = DEBUG ? true : false;
	/**
	 * Returned by getLibraryVersion without any IPC; getVersion asks the service instead, so the
	 * two can be compared to see what each side reports.
	 */
	private final int MDM_API_VERSION = 12;
	
    /**
     * Power-of-two values, so several can be OR-ed into one int and tested with &;
     * USE_NON_SECURITY is zero, so OR-ing it in changes nothing.
     */
    public static final int USE_NON_SECURITY = 0x00000000;
    public static final int USE_SSL_ONLY     = 0x00000001;
    public static final int USE_SSL_TRUST_ALL= 0x00000002;
    public static final int USE_TLS_ONLY     = 0x00000004;
    public static final int USE_TLS_TRUST_ALL= 0x00000008;

    /**
     * Values against which the int from getMdmSetLauncherStatus can be compared; the fallback 0
     * that getter returns on failure equals NOT_ACTIVE.
     */
    public static final int NOT_ACTIVE = 0x00000000;
    public static final int MDM_LAUNCHER_SET = 0x00000001;
    
    public static final String ACCOUNT_EMAIL    = "jp.galmerio.email";
    public static final String ACCOUNT_EXCHANGE = "com.android.exchange";

    /**
     * Opposite signs, so the two values stay distinct when stored in one int.
     */
    public static final int MDM_INSTALL_ALLOW  =  1;
    public static final int MDM_INSTALL_REJECT =  -1;

    /**
     * Bit values repeat across groups; USB_DISABLE_TETHER and BLUETOOTH_DISABLE_ALL are both 0x1.
     * A bit's meaning therefore comes only from the setter it is passed to, here
     * setMdmUsbRestricted.
     */
    public static final int USB_DISABLE_TETHER      = 0x00000001;
    public static final int USB_DISABLE_DEBUG       = 0x00000002;
    public static final int USB_DISABLE_MASS_STORAGE= 0x00000004;
    public static final int USB_DISABLE_MEDIA_PLAYER= 0x00000008;
    
    /**
     * Six distinct bits, 0x01 through 0x20; OR them for setBluetoothRestricted. For example,
     * BLUETOOTH_DISABLE_ALL | BLUETOOTH_DISABLE_DISCOVERY gives 0x11.
     */
    public static final int BLUETOOTH_DISABLE_ALL      = 0x00000001;
    public static final int BLUETOOTH_DISABLE_TETHER   = 0x00000002;
    public static final int BLUETOOTH_HFP_ONLY         = 0x00000004;
    public static final int BLUETOOTH_AUDIO_ONLY       = 0x00000008;
    public static final int BLUETOOTH_DISABLE_DISCOVERY= 0x00000010;
    public static final int BLUETOOTH_DATA_ONLY        = 0x00000020;
    
    // feature policy
    public static final int HOME_KEY_DISABLE = 0x00000001;
    /**
     * Some values in this block coincide. BACK_KEY_DISABLE and DEFAULT_BROWSERS_DISABLE are both
     * 0x2, so a mask holding 0x2 cannot tell them apart.
     */
    public static final int BACK_KEY_DISABLE = 0x00000002;
    public static final int RECENT_KEY_DISABLE = 0x00000004;
    public static final int DEFAULT_LAUNCHER_DISABLE = 0x00000008;
    public static final int DEFAULT_BROWSERS_DISABLE = 0x00000002;
    public static final int DEFAULT_CAMERA_APP_DISABLE = 0x00000020;
    public static final int EMERGENCY_ALERT_APPLICATION_DISABLE = 0x00000010;
    
    /**
     * Several of these values equal constants in nearby groups, such as POWER_KEY_DISABLE and
     * DEFAULT_LAUNCHER_DISABLE at 0x8. A test with & only identifies a key when the mask came from
     * the setter that defines it.
     */
    public static final int POWER_KEY_DISABLE = 0x00000008;
    public static final int CAMERA_KEY_DISABLE = 0x00000080;
    public static final int VOLUME_UP_KEY_DISABLE = 0x00000010;
    public static final int VOLUME_DOWN_KEY_DISABLE = 0x00000020;
    public static final int LONG_HOME_PREESS_DISABLE = 0x00000040;   
    public static final int SIMCARD_LOCK_DISABLE = 0x00000040;
    public static final int PROGRAMMABLE_KEY_DISABLE = 0x00000100;
    public static final int EMERGENCY_ALERT_DISABLE = 0x00000100;
    public static final int TIME_DATE_DISABLE = 0x00000080;
    public static final int KEYGUARD_SECURITY_DISABLE = 0x00001000;
    public static final int ALL_SYSTEM_DIALOG_DISABLE = 0x00000800;
    public static final int BATTERY_EXCHANGE_DIALOG_DISABLE = 0x00000400;
    public static final int ALL_VIBRATE_DISABLE = 0x00002000;

    public static final int EXTERNAL_SPEAKER_KEY_DISABLE = 0x00000200;
    public static final int NOTIFICATION_PANEL_DISABLE = 0x00000200;

    /**
     * These small values overlap many restriction bits above; they only carry meaning inside the
     * mask of the setter that receives them.
     */
    public static final int EXCHANGED_KEY_EVENT_ENABLE = 0x00000002;
    public static final int DEVEDLOPER_OPTION_ENABLE   = 0x00000001;

    public static final int HOTSPOT_TETHER_DISABLE = 0x00000002;

    public static final int FACTORY_RESET_DISABLE  = 0x00000020;
    public static final int GOOGLE_BACKUP_DISABLE  = 0x00000001;
    public static final int OTA_UPDATES_DISABLE    = 0x00000010;

    /**
     * Four distinct bits for setMdmWifiRestricted, 0x1 through 0x8.
     */
    public static final int WIFI_DISABLE_ALL       = 0x00000001;
    public static final int WIFI_DISABLE_OPEN      = 0x00000002;
    public static final int WIFI_DISABLE_SETUP     = 0x00000004;
    public static final int WIFI_DISABLE_TETHER    = 0x00000008;

    public static final int MESSAGING_DISABLE      = 0x00000004;

    public static final int VPN_DISABLE            = 0x00000001;
    public static final int VOICE_DIALER_DISABLE   = 0x00000004;
    public static final int CLIPBOARD_DISABLE      = 0x00000004;
    public static final int SCREENSHOT_DISABLE     = 0x00000002;

    /**
     * Required and disabled flags share one bit space, so a single location mask can hold both
     * kinds. LOCATION_REQUIRE_GPS | LOCATION_DISABLE_NETWORK is 0x6.
     */
    public static final int LOCATION_REQUIRE_NETWORK  = 0x00000001;
    public static final int LOCATION_REQUIRE_GPS      = 0x00000002;
    public static final int LOCATION_DISABLE_GPS      = 0x00000008;
    public static final int LOCATION_DISABLE_NETWORK  = 0x00000004;
    public static final int LOCATION_DISABLE_PASSIVE  = 0x00000010;
    public static final int LOCATION_DISABLE_SETUP    = 0x00000020;

    public static final int NFC_DISABLE               = 0x00000008;

    /**
     * CELL_ROAM_VOICE, CELL_ROAM_DATA and CELL_DATA_DISABLE are 0x1, 0x2 and 0x8, so bit 0x4 is
     * unassigned in this group.
     */
    public static final int CELL_DATA_DISABLE         = 0x00000008;
    public static final int CELL_ROAM_DATA            = 0x00000002;
    public static final int CELL_ROAM_VOICE           = 0x00000001;

    /**
     * Three distinct bits for setSdcardRestricted; for example, 0x3 combines SDCARD_DISABLE with
     * SDCARD_ENFORCE_ENCRYPTION.
     */
    public static final int SDCARD_DISABLE            = 0x00000001;
    public static final int SDCARD_ENFORCE_ENCRYPTION = 0x00000002;
    public static final int SDCARD_DISABLE_PORTABLE   = 0x00000004;

    public static final int MICROPHONE_DISABLE        = 0x00000001;

    /**
     * Values for setStorageEncryption and getStorageEncryption; 0x1 and 0x2 are separate bits, so
     * both can appear in one mask.
     */
    public static final int INTERNAL_ENFORCE_ENCRYPTION = 0x00000001;
    public static final int INTERNAL_ENFORCE_ENCRYPTION_FULL = 0x00000002;

    public static final int OUTGOING_CALL_DIABLE     = 0x00000002;
    public static final int INCOMING_CALL_DIABLE     = 0x00000001;
   
    public static final int WIFI_WHITELIST_ENABLE     = 0x00000001;
    
    public static final int USAGE_TYPE_WIFI = 1010;
    public static final int USAGE_TYPE_SYSTEM = -1;
    
    /**
     * Disable bits sit in the low half of the alert mask. The matching enable bits below are the
     * same values shifted left by 16, so 0x1 pairs with 0x10000.
     */
    public static final int ALERT_DISABLE_AMBER = 0x00000001;
    public static final int ALERT_DISABLE_SEVERE = 0x00000002;
    public static final int ALERT_DISABLE_EXTREME = 0x00000004;
    /**
     * Results of getAlertStateAmber, getAlertStateSevere and getAlertStateExtreme, not bits of the
     * alert mask itself.
     */
    public static final int MDM_GET_ALERT_STATE_NONE  = 0x00000000;
    public static final int MDM_GET_ALERT_STATE_DISABLE   = 0x00000001;
    public static final int MDM_GET_ALERT_STATE_ENABLE  = 0x00000002;
    
    /**
     * Zero sets neither enable nor disable bits, so each getAlertState helper maps it to
     * MDM_GET_ALERT_STATE_NONE.
     */
    public static final int ALERT_NO_RESTRICTION = 0x00000000;
    public static final int ALERT_ENABLE_AMBER = 0x00010000;
    public static final int ALERT_ENABLE_SEVERE = 0x00020000;
    public static final int ALERT_ENABLE_EXTREME = 0x00040000;
    
    public static final int MDM_HOMESCREEN_ROTATION_ENABLE = 0x00000001;

	public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	public static final String ACTION_PACKAGE_NEEDS_VERIFICATION = "com.galmerio.action.PACKAGE_NEEDS_VERIFICATION";
	public static final String ACTION_GALMERIO_KEYCODE   = "com.galmerio.intent.action.EXCHANGED_KEY_CODE";
    
    /**
     * Null until the first successful lookup; afterwards every method reuses this proxy instead of
     * querying the service manager again.
     */
    private IMdmPolicyManager mIMdmPolicyManager;
    
    /**
     * Resolves the service on first use and caches the result. If the service is not registered,
     * getService yields null and the generated asInterface returns null for a null binder, so the
     * field stays null and the lookup repeats on the next call.
     */
    private IMdmPolicyManager getMdmPolicyManager() {
        if (mIMdmPolicyManager == null) {
            // Lookup by the fixed registration name; it must match the name under which the
            // service side registers itself.
            IBinder b = ServiceManager.getService("mdm_policy");
            mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(b);
        }
        return mIMdmPolicyManager;
    }

	/**
	 * Forwards both ints unchanged. A false result can mean either that the service returned false
	 * or that it could not be reached, because the catch also returns false.
	 */
	public boolean allowInstallation(ComponentName who, int flags, int policy) {
		if (LOCAL_LOGV) Log.v(TAG, "allowInstallation");
        try {
            // The user id comes from the calling process, so the service applies or reads the
            // policy for the user this process runs as, not for a caller-chosen user.
            return getMdmPolicyManager().allowInstallation(who, flags, policy, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Fallback false is the same value the service may return on success, so callers cannot
	 * separate an unreachable service from a false answer.
	 */
	public boolean getApplicationEnabledSetting(ComponentName who, String packageName) {
		if (LOCAL_LOGV) Log.v(TAG, "getApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().getApplicationEnabledSetting(who, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Returns the Bluetooth mask as the service reports it; test bits with &, e.g. (mask &
	 * BLUETOOTH_DISABLE_TETHER) != 0. A fallback of 0 looks the same as "no bits set".
	 */
	public int getBluetoothRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getBluetoothRestricted");
        try {
            return getMdmPolicyManager().getBluetoothRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Same pattern as the other mask getters: remote value on success, 0 on RemoteException.
	 */
	public int getCaptureRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getCaptureRestricted");
        try {
            return getMdmPolicyManager().getCaptureRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	public int getCellularRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getCellularRestricted");
        try {
            return getMdmPolicyManager().getCellularRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * The returned mask uses the feature-policy bits; since some of those share values, inspect it
	 * only with the constants meant for this getter.
	 */
	public int getFeatureRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getFeatureRestricted");
        try {
            return getMdmPolicyManager().getFeatureRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Reads the mask made of the LOCATION_REQUIRE_* bits, which is separate from
	 * getLocationRestricted below even though both use the same bit space.
	 */
	public int getLocationRequired(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getLocationRequired");
        try {
            return getMdmPolicyManager().getLocationRequired(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	public int getLocationRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getLocationRestricted");
        try {
            return getMdmPolicyManager().getLocationRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Returns the USB_DISABLE_* mask; 0x6, for example, reports debugging and mass storage
	 * disabled.
	 */
	public int getMdmUsbRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getMdmUsbRestricted");
        try {
            return getMdmPolicyManager().getMdmUsbRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	public int getMdmWifiRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getMdmWifiRestricted");
        try {
            return getMdmPolicyManager().getMdmWifiRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Like every int getter in this group, it cannot signal failure except through the value 0.
	 */
	public int getNativeAppRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getNativeAppRestricted");
        try {
            return getMdmPolicyManager().getNativeAppRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Returns 0 on RemoteException, the same value as a mask with no functions set.
	 */
	public int getNetworkFunctions(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getNetworkFunction");
        try {
            return getMdmPolicyManager().getNetworkFunctions(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	public int getSdcardRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getSdcardRestricted");
        try {
            return getMdmPolicyManager().getSdcardRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Boolean counterpart of setUnknownSourceEnabledSetting; false is returned both for the
	 * setting being off and for a failed call.
	 */
	public boolean getUnknownSourceEnabledSetting(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().getUnknownSourceEnabledSetting(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Returns the mask built from the INTERNAL_ENFORCE_ENCRYPTION* or SDCARD_ENFORCE_ENCRYPTION
	 * bits as the service stores them.
	 */
	public int getStorageEncryption(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getStorageEncryption");
        try {
            return getMdmPolicyManager().getStorageEncryption(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Mask of hardware key restrictions; for example, 0x18 has both bits 0x8 and 0x10 set.
	 */
	public int getMdmKeyRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getMdmKeyRestricted");
        try {
            return getMdmPolicyManager().getMdmKeyRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	public int getFeatureForceEnable(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getFeatureForceEnable");
        try {
            return getMdmPolicyManager().getFeatureForceEnable(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Returns a mask of INCOMING_CALL_DIABLE (0x1) and OUTGOING_CALL_DIABLE (0x2); 0x3 means both
	 * bits are set.
	 */
	public int getPhoneCallRestricted(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getPhoneCallRestricted");
        try {
            return getMdmPolicyManager().getPhoneCallRestricted(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * The observer must also implement IPackageInstallObserver or be null. The cast through Object
	 * is checked at runtime, and a ClassCastException would escape, since only RemoteException is
	 * caught.
	 */
	public boolean installPackage(ComponentName who, Uri packageURI, PackageInstallObserver observer, int flags, String installerPackageName) {
		if (LOCAL_LOGV) Log.v(TAG, "installPackage");
        try {
            return getMdmPolicyManager().installPackage(who, packageURI, (IPackageInstallObserver) (Object) observer, flags, installerPackageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Asks the service whether the package is in the list stored by setUnremovablePackages; the
	 * remote method is named hasUnremovablePackage.
	 */
	public boolean isUnremovablePackage(ComponentName who, String packageName) {
		if (LOCAL_LOGV) Log.v(TAG, "isUnremovablePackage");
        try {
            return getMdmPolicyManager().hasUnremovablePackage(who, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Checks one number against the list last stored by setAllowedIncomingPhoneNumbers. The
	 * wrapper passes the string as given, so any normalisation happens on the service side.
	 */
	public boolean isAllowedIncomingPhoneNumber(ComponentName who, String phoneNumber) {
		if (LOCAL_LOGV) Log.v(TAG, "isAllowedIncomingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedIncomingNumber(who, phoneNumber, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean isAllowedOutgoingPhoneNumber(ComponentName who, String phoneNumber) {
		if (LOCAL_LOGV) Log.v(TAG, "isAllowedOutgoingPhoneNumber");
        try {
            return getMdmPolicyManager().hasAllowedOutgoingNumber(who, phoneNumber, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Despite the boolean being named disable, it is forwarded unchanged; its exact sense is
	 * defined by the service.
	 */
	public boolean setApplicationEnabledSetting(ComponentName who, String packageName, boolean disable) {
		if (LOCAL_LOGV) Log.v(TAG, "setApplicationEnabledSetting");
        try {
            return getMdmPolicyManager().setApplicationEnabledSetting(who, packageName, disable, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * The mask replaces whatever the service holds or is combined with it depending on the
	 * service; the wrapper sends the int as given. For example, BLUETOOTH_DISABLE_ALL |
	 * BLUETOOTH_DISABLE_TETHER sends 0x3.
	 */
	public boolean setBluetoothRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setBluetoothRestricted");
        try {
            return getMdmPolicyManager().setBluetoothRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setCaptureRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setCaptureRestricted");
        try {
            return getMdmPolicyManager().setCaptureRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setCellularRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setCellularRestricted");
        try {
            return getMdmPolicyManager().setCellularRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Pass an OR of feature-policy bits; a value of 0 sends a mask with no bits set.
	 */
	public boolean setFeatureRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setFeatureRestricted");
        try {
            return getMdmPolicyManager().setFeatureRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setLocationRequired(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setLocationRequired");
        try {
            return getMdmPolicyManager().setLocationRequired(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setLocationRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setLocationRestricted");
        try {
            return getMdmPolicyManager().setLocationRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Combine USB_DISABLE_* bits; USB_DISABLE_TETHER | USB_DISABLE_DEBUG sends 0x3.
	 */
	public boolean setMdmUsbRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setMdmUsbRestricted");
        try {
            return getMdmPolicyManager().setMdmUsbRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Combine WIFI_DISABLE_* bits; WIFI_DISABLE_OPEN | WIFI_DISABLE_SETUP sends 0x6.
	 */
	public boolean setMdmWifiRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setMdmWifiRestricted");
        try {
            return getMdmPolicyManager().setMdmWifiRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setNativeAppRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setNativeAppRestricted");
        try {
            return getMdmPolicyManager().setNativeAppRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setNetworkFunctions(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setNetworkFunction");
        try {
            return getMdmPolicyManager().setNetworkFunctions(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setSdcardRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setSdcardRestricted");
        try {
            return getMdmPolicyManager().setSdcardRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Replaces the stored list in two steps, a remote clear followed by one remote add per entry.
	 * It is not atomic: a RemoteException partway through leaves the cleared list with only the
	 * entries sent so far, and the method returns false.
	 */
	public boolean setUnremovablePackages(ComponentName who, List<String> packageNames) {
		if (LOCAL_LOGV) Log.v(TAG, "setUnremovablePackage");
        try {
    		// The clear is sent before the list is read, so a null packageNames still wipes the
    		// stored list and then throws NullPointerException from size(), which is not caught
    		// here.
    		getMdmPolicyManager().clearUnremovablePackages(who, UserHandle.myUserId());
    		// An empty list makes this a pure clear and still returns true. Duplicate names are
    		// forwarded once per occurrence.
    		int count = packageNames.size();
        	for (int cnt=0 ; cnt < count; cnt++) {
        		String packageName = packageNames.get(cnt);
            	getMdmPolicyManager().setUnremovablePackages(who, packageName, UserHandle.myUserId());
        	}
            // True only means no RemoteException occurred; the per-entry remote results are not
            // checked.
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Same clear-then-add sequence as setUnremovablePackages. Three numbers cost four binder
	 * calls, and a failure on the third leaves only the first two stored.
	 */
	public boolean setAllowedIncomingPhoneNumbers(ComponentName who, List<String> phoneNumbers) {
		if (LOCAL_LOGV) Log.v(TAG, "setAllowedIncomingPhoneNumbers");
        try {
    		getMdmPolicyManager().clearAllowedIncomingNumber(who, UserHandle.myUserId());
    		int count = phoneNumbers.size();
        	for (int cnt=0 ; cnt < count; cnt++) {
        		String number = phoneNumbers.get(cnt);
            	getMdmPolicyManager().setAllowedIncomingNumber(who, number, UserHandle.myUserId());
        	}
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Mirror of the incoming variant for the outgoing list; it shares the same partial-update
	 * behaviour on failure and the same true-on-empty result.
	 */
	public boolean setAllowedOutgoingPhoneNumbers(ComponentName who, List<String> phoneNumbers) {
		if (LOCAL_LOGV) Log.v(TAG, "setAllowedOutgoingPhoneNumbers");
        try {
    		getMdmPolicyManager().clearAllowedOutgoingNumber(who, UserHandle.myUserId());
    		int count = phoneNumbers.size();
        	for (int cnt=0 ; cnt < count; cnt++) {
        		String number = phoneNumbers.get(cnt);
            	getMdmPolicyManager().setAllowedOutgoingNumber(who, number, UserHandle.myUserId());
        	}
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Forwards the boolean unchanged; the result comes from the service, or false when it is
	 * unreachable.
	 */
	public boolean setUnknownSourceEnabledSetting(ComponentName who, boolean install) {
		if (LOCAL_LOGV) Log.v(TAG, "setUnknownSourceEnabledSetting");
        try {
            return getMdmPolicyManager().setUnknownSourceEnabledSetting(who, install, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Send INTERNAL_ENFORCE_ENCRYPTION, INTERNAL_ENFORCE_ENCRYPTION_FULL or their OR, which is
	 * 0x3.
	 */
	public boolean setStorageEncryption(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setStorageEncryption");
        try {
            return getMdmPolicyManager().setStorageEncryption(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean setMdmKeyRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setMdmKeyRestricted");
        try {
            return getMdmPolicyManager().setMdmKeyRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * The force-enable mask uses its own small values, such as DEVEDLOPER_OPTION_ENABLE = 0x1,
	 * which overlap restriction bits elsewhere.
	 */
	public boolean setFeatureForceEnable(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setFeatureForceEnable");
        try {
            return getMdmPolicyManager().setFeatureForceEnable(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Pass INCOMING_CALL_DIABLE, OUTGOING_CALL_DIABLE, both (0x3) or 0 for none.
	 */
	public boolean setPhoneCallRestricted(ComponentName who, int mask) {
		if (LOCAL_LOGV) Log.v(TAG, "setPhoneCallRestricted");
        try {
            return getMdmPolicyManager().setPhoneCallRestricted(who, mask, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean stopProcessByPackage(ComponentName who, String packageName) {
		if (LOCAL_LOGV) Log.v(TAG, "stopProcessByPackage");
        try {
            return getMdmPolicyManager().stopProcessByPackage(who, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * The observer must also implement IPackageDeleteObserver or be null; a failed cast throws
	 * ClassCastException, which is not caught here.
	 */
	public boolean uninstallPackage(ComponentName who, String packageName, PackageDeleteObserver observer, boolean deletePackage) {
		if (LOCAL_LOGV) Log.v(TAG, "uninstallPackage");
        try {
            return getMdmPolicyManager().uninstallPackage(who, packageName, (IPackageDeleteObserver) observer, deletePackage, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Logging here is gated by DEBUG rather than LOCAL_LOGV, which always has the same value, so
	 * behaviour matches the methods above.
	 */
	public boolean createVpnProfile(ComponentName who, VpnProfile profile) {
        if (DEBUG) Log.v(TAG, "createVpnProfile");
        try {
            return getMdmPolicyManager().createVpnProfile(who, profile, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return false;
	}

	public boolean removeVpnProfile(ComponentName who, String name) {
        if (DEBUG) Log.v(TAG, "removeVpnProfile");
        try {
            return getMdmPolicyManager().removeVpnProfile(who, name, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return false;
	}

	/**
	 * Returns null on RemoteException rather than an empty list. Callers must null-check before
	 * iterating, and null is distinguishable from a service that has no profiles.
	 */
	public List<String> getVpnNames(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getVpnNames");
        try {
            return getMdmPolicyManager().getVpnNames(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return null;
	}

	/**
	 * Unlike most wrappers, no user id is sent, so the service receives only the admin component
	 * and the flag.
	 */
	public boolean doFactoryDataReset(ComponentName who, boolean isAll) {
        if (DEBUG) Log.v(TAG, "doFactoryDataReset");
        try {
            return getMdmPolicyManager().doFactoryDataReset(who, isAll);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return false;
	}

	/**
	 * Returns the service's int status; on RemoteException it returns the fixed fallback 400,
	 * which callers can compare against. No user id is forwarded.
	 */
	public int setMailAccountForPOP3(ComponentName who, String name, String address, String userName, String password, String incomingHost, String outgoingHost, int incomingPort, String outgoingUserName, String outgoingPassword, int outgoingPort) {
        if (DEBUG) Log.v(TAG, "setMailAccountForPOP3");
        try {
        // This line and the one in the catch log at verbose level on every build type, unlike the
        // DEBUG-gated line above.
        Log.v(TAG, "setMailAccountForPOP3: start");
            return getMdmPolicyManager().setMailAccountForPOP3(who, name, address, userName, password, incomingHost, outgoingHost, incomingPort, outgoingUserName, outgoingPassword, outgoingPort);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        Log.v(TAG, "setMailAccountForPOP3: fail");
        }
		return 400;
	}

	/**
	 * Same parameter list and fallback 400 as the POP3 variant; only the remote method differs.
	 */
	public int setMailAccountForIMAP(ComponentName who, String name, String address, String userName, String password, String incomingHost, String outgoingHost, int incomingPort, String outgoingUserName, String outgoingPassword, int outgoingPort) {
        if (DEBUG) Log.v(TAG, "setMailAccountForIMAP");
        try {
            return getMdmPolicyManager().setMailAccountForIMAP(who, name, address, userName, password, incomingHost, outgoingHost, incomingPort, outgoingUserName, outgoingPassword, outgoingPort);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return 400;
	}

	/**
	 * Takes a single host and port rather than separate incoming and outgoing servers; 400 on
	 * RemoteException.
	 */
	public int setMailAccountForExchange(ComponentName who, String name, String address, String userName, String password, String host, int port, String domain) {
        if (DEBUG) Log.v(TAG, "setMailAccountForExchange");
        try {
            return getMdmPolicyManager().setMailAccountForExchange(who, name, address, userName, password, host, port, domain);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return 400;
	}

	/**
	 * Extends the Exchange setup with an alias, certificate bytes and their password. The wrapper
	 * forwards the array reference as given, and it returns 400 on failure.
	 */
	public int setMailAccountForExchangeIdCert(ComponentName who, String name, String address, String userName, String password, String host, int port, String domain, String alias, byte[] certificate, String certPassword) {
        if (DEBUG) Log.v(TAG, "setMailAccountForExchange");
        try {
            return getMdmPolicyManager().setMailAccountForExchangeIdCert(who, name, address, userName, password, host, port, domain, alias, certificate, certPassword);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return 400;
	}

	/**
	 * Both an id and a name are forwarded; no user id is sent.
	 */
	public boolean removeMailAccount(ComponentName who, String accountId, String accountName) {
        if (DEBUG) Log.v(TAG, "removeMailAccount");
        try {
            return getMdmPolicyManager().removeMailAccount(who, accountId, accountName);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return false;
	}

	/**
	 * Forwards the number as given with no user id; false covers both a refused call and an
	 * unreachable service.
	 */
	public boolean emergencyCall(ComponentName who, String toNumber) {
        if (DEBUG) Log.v(TAG, "emergencyCall");
        try {
            return getMdmPolicyManager().emergencyCall(who, toNumber);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return false;
	}

	/**
	 * Null on RemoteException, so callers must check before reading the array's length.
	 */
	public String[] getEmergencyCallNumbers(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getEmergencyCallNumbers");
        try {
            return getMdmPolicyManager().getEmergencyCallNumbers(who);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
		return null;
	}
	/**
	 * The fallback -1 has every bit set. Passed unchecked to getAlertStateAmber, -1 & 0x10000
	 * equals 0x10000, so it would report ENABLE for every category; check for -1 first.
	 */
	public int getAlertNotifications(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getAlertNotifications");
        try {
            return getMdmPolicyManager().getAlertNotifications(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return -1;
    }

	/**
	 * The int uses the layout the getAlertState helpers decode. For example, ALERT_ENABLE_AMBER |
	 * ALERT_DISABLE_SEVERE gives 0x00010002.
	 */
	public boolean setAlertNotifications(ComponentName who, int alert) {
        if (DEBUG) Log.v(TAG, "setAlertNotifications");
        try {
            return getMdmPolicyManager().setAlertNotifications(who, alert, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }
    
	/**
	 * Takes no admin component, unlike its setter; it returns 0L when the service cannot be
	 * reached.
	 */
	public long getBluetoothCod() {
        if (DEBUG) Log.v(TAG, "getBluetoothCod");
        try {
            return getMdmPolicyManager().getBluetoothCod(UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0L;
    }

	/**
	 * Accepts a boxed Long so null can be passed; null does not reach setBluetoothCod on the
	 * service but is routed to clearBluetoothCod instead.
	 */
	public void setBluetoothCod(ComponentName who, Long hciClass) {
        if (DEBUG) Log.v(TAG, "setBluetoothCod");
        if (hciClass != null) {
            try {
                if (DEBUG) Log.v(TAG, "hciClass : " + hciClass.toString());
                getMdmPolicyManager().setBluetoothCod(who, hciClass, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
        } else {
            if (DEBUG) Log.v(TAG, "hciClass : null");
            // Returns nothing and reports no failure; clearBluetoothCod logs any RemoteException
            // itself.
            clearBluetoothCod(who);
        }

     }

	public void clearBluetoothCod(ComponentName who) {
        if (DEBUG) Log.v(TAG, "clearBluetoothCod");
        try {
            getMdmPolicyManager().clearBluetoothCod(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
     }

	/**
	 * The value is compared against NOT_ACTIVE and MDM_LAUNCHER_SET; the 0 returned on failure
	 * equals NOT_ACTIVE.
	 */
	public int getMdmSetLauncherStatus(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getMdmSetLauncherStatus");
        try {
            return getMdmPolicyManager().getMdmSetLauncherStatus(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * A null className is turned into a release, so setLauncherApp(who, null) sends the same
	 * remote call as releaseLauncherApp(who).
	 */
	public boolean setLauncherApp(ComponentName who, String className) {
        if (DEBUG) Log.v(TAG, "setLauncherApp");
        try {
            if(className != null) {
                return getMdmPolicyManager().setLauncherApp(who, className, UserHandle.myUserId());
            } else {
                return getMdmPolicyManager().releaseLauncherApp(who, UserHandle.myUserId());
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean releaseLauncherApp(ComponentName who) {
        if (DEBUG) Log.v(TAG, "releaseLauncherApp");
        try {
            return getMdmPolicyManager().releaseLauncherApp(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * If either name is null, the method returns false without contacting the service. Otherwise
	 * it returns the remote result, or false on RemoteException.
	 */
	public boolean setAssignePttApp(ComponentName who, String packageName ,String className) {
        if (DEBUG) Log.v(TAG, "setAssignePttApp");
        if (packageName != null && className != null) {
            try {
                return getMdmPolicyManager().setAssignePttApp(who, packageName, className, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w(TAG, "Failed talking with mdm policy service", e);
            }
       }
        return false;
	}

	/**
	 * Null is returned both on RemoteException and whenever the service itself returns null.
	 */
	public String getAssignedPttPackageName(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getAssignePttPackageName");
        try {
            return getMdmPolicyManager().getAssignedPttPackageName(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return null;
	}

	/**
	 * Counterpart of getAssignedPttPackageName; null has the same two causes.
	 */
	public String getAssignedPttIntentName(ComponentName who) {
        if (DEBUG) Log.v(TAG, "getAssignePttIntentName");
        try {
            return getMdmPolicyManager().getAssignedPttIntentName(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return null;
	}

	/**
	 * The int is forwarded as given; MDM_HOMESCREEN_ROTATION_ENABLE is 1.
	 */
	public boolean setHomeScreenRotationEnable(ComponentName who, int enabled) {
        if (DEBUG) Log.v(TAG, "setHomeScreenRotationEnable");
        try {
            return getMdmPolicyManager().setHomeScreenRotationEnable(who, enabled, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Returns 0 on RemoteException, which differs from MDM_HOMESCREEN_ROTATION_ENABLE.
	 */
	public int getHomeScreenRotationEnable(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getHomeScreenRotationEnable");
        try {
            return getMdmPolicyManager().getHomeScreenRotationEnable(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 0;
	}

	/**
	 * Boolean result from the service, or false if the call fails.
	 */
	public boolean wipeProtectedData(ComponentName who) {
        if (DEBUG) Log.v(TAG, "wipeProtectedData");
        try {
            return getMdmPolicyManager().wipeProtectedData(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	public boolean doSystemSoftwareUpdate(ComponentName who) {
        if (DEBUG) Log.v(TAG, "doSystemSoftwareUpdate");
        try {
            return getMdmPolicyManager().doSystemSoftwareUpdate(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

	/**
	 * Forwards only the admin component and user id; which apps count is decided by the service.
	 */
	public boolean removeEnterpriseApps(ComponentName who) {
        if (DEBUG) Log.v(TAG, "removeEnterpriseApps");
        try {
            return getMdmPolicyManager().removeEnterpriseApps(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
	}

    /**
     * The setter sends no user id, while getIncorrectAuthForWipe below sends one; the service
     * resolves the user for this call itself.
     */
    public boolean setIncorrectAuthForWipe(ComponentName who, int incorrectAuthForWipe) {
        if (DEBUG) Log.v(TAG, "setAuthenticationsFailuresForWipe");
        try {
            return getMdmPolicyManager().setIncorrectAuthForWipe(who, incorrectAuthForWipe);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }

    /**
     * Sends the length without a user id; false on RemoteException.
     */
    public boolean setMiniPasswordLength(ComponentName who, int length) {
        if (DEBUG) Log.v(TAG, "setMiniPasswordLength");
        try {
            return getMdmPolicyManager().setMiniPasswordLength(who, length);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }

    /**
     * The int is forwarded unchanged; its unit is defined by the service. No user id is sent.
     */
    public boolean setDelayTimeForIncorrectAuth(ComponentName who, int delay_time_for_incorrect_auth) {
        if (DEBUG) Log.v(TAG, "setMiniPasswordLength");
        try {
            return getMdmPolicyManager().setDelayTimeForIncorrectAuth(who, delay_time_for_incorrect_auth);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }
    
	/**
	 * Purely local, so it works even when the service is absent.
	 */
	public int getLibraryVersion() {
		return MDM_API_VERSION;
	}

	/**
	 * Unlike the other wrappers, it sends neither an admin component nor a user id. The -1
	 * fallback cannot be confused with a real version number.
	 */
	public int getVersion() {
        try {
            return getMdmPolicyManager().getVersion();
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with policy service", e);
        }
		return -1;
	}

	/**
	 * The remote argument order puts the user id before the flag, unlike most setters here. On
	 * RemoteException it returns the fixed fallback 2000.
	 */
	public int setCCMode(ComponentName who, boolean enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setCCModeEnable");
        try {
            return getMdmPolicyManager().setCCMode(who, UserHandle.myUserId(), enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return 2000;
	}

	/**
	 * Starts from false so a failed call reports the mode as disabled.
	 */
	public boolean isCCModeEnabled(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "isCCModeEnabled");
        boolean isEnabled = false;
        try {
            isEnabled = getMdmPolicyManager().isCCModeEnabled(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return isEnabled;
	}

	/**
	 * The remote call's result is not inspected, so true means only that no RemoteException
	 * occurred. The list is forwarded as given.
	 */
	public boolean addSsidToWhitelist(ComponentName who, List<String> ssids) {
        if (LOCAL_LOGV) Log.v(TAG, "addSsidToWhitelist()");
        try {
            getMdmPolicyManager().addSsidToWhitelist(who,  UserHandle.myUserId(), ssids);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;      
	}

	/**
	 * Same semantics as addSsidToWhitelist: true means the call went through, not that any SSID
	 * was present.
	 */
	public boolean removeSsidFromWhitelist(ComponentName who, List<String> ssids) {
		 if (LOCAL_LOGV) Log.v(TAG, "removeSsidFromWhitelist() # SSIDs # "+ ssids);
	        try {
	            getMdmPolicyManager().removeSsidFromWhitelist(who,  UserHandle.myUserId(), ssids);
	            return true;
	        } catch (RemoteException e) {
	            Log.w(TAG, "Failed talking with mdm policy service", e);
	        } return false;
	}

	/**
	 * The false fallback matches "not whitelisted", so a failed call denies the SSID.
	 */
	public boolean isWhitelistedSsid(ComponentName who, String ssid) {
		if (LOCAL_LOGV) Log.v(TAG, "isWhitelistedSsid() : ssid :"+ ssid);
		boolean retVal = false;
		try {
			retVal = getMdmPolicyManager().isWhitelistedSsid(who, UserHandle.myUserId(), ssid);
			return retVal;
		} catch (RemoteException e) {
			Log.w(TAG, "Failed talking with mdm policy service", e);
		} return false;
	}

	/**
	 * Sends no user id and returns the service's list; on RemoteException retVal is still null, so
	 * callers must null-check.
	 */
	public List<CCModePrecondition> checkCCModePreconditions(ComponentName who, int indexArray) {
		if (LOCAL_LOGV) Log.v(TAG, "checkCCModePreconditions # ");
		List<CCModePrecondition> retVal = null;
		try {
			retVal = getMdmPolicyManager().checkCCModePreconditions(who, indexArray);
			return retVal;
		} catch (RemoteException e) {
			Log.w(TAG, "Failed talking with mdm policy service", e);
		} return retVal;
	}

	/**
	 * Returns nothing, so a failed call is visible only in the log; the service resolves the user,
	 * since none is sent.
	 */
	public void setPasswordHistoryLength(ComponentName who, int length) {
		if (LOCAL_LOGV) Log.v(TAG, "setPasswordHistoryLength()");
        try {
            getMdmPolicyManager().setPasswordHistoryLength(who,length);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        } return;
	}

	/**
	 * Returns 0 on RemoteException, the same value as a history length of zero.
	 */
	public int getPasswordHistoryLength(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getPasswordHistoryLength()");
		int count = 0;
        try {
        	count = getMdmPolicyManager().getPasswordHistoryLength(who, UserHandle.myUserId());
        	return count;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        } return count;
	}

	/**
	 * Starts at 10, which is returned whenever the service cannot be reached, so a failed call
	 * reads as a limit of 10 rather than 0.
	 */
	public int getIncorrectAuthForWipe(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "addToWhitelist()");
		int num = 10;	    	
	    	try{
	    		num = getMdmPolicyManager().getIncorrectAuthForWipe(who, UserHandle.myUserId());
	    		return num;
	    	}catch (RemoteException e) {
	    		Log.w(TAG, "Failed talking with mdm policy service", e);
	        } return num;
	}
	/**
	 * Like setPasswordHistoryLength, failures are only logged and no user id is sent.
	 */
	public void setPasswordQuality(ComponentName who, int quality) {
		if (LOCAL_LOGV) Log.v(TAG, "setPasswordQuality()");
        try {
        	getMdmPolicyManager().setPasswordQuality(who, quality);;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        } return;
	}

	/**
	 * The quality int comes from the service; 0 is returned on RemoteException.
	 */
	public int getPasswordQuality(ComponentName who) {
		if (LOCAL_LOGV) Log.v(TAG, "getPasswordQuality()");
		int count = 0;
        try {
        	count = getMdmPolicyManager().getPasswordQuality(who, UserHandle.myUserId());
        	return count;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        } return count;
	}

    /**
     * False covers both a disabled whitelist and an unreachable service.
     */
    public boolean getMdmWifiWhitelistEnabled(ComponentName who) {
        if (LOCAL_LOGV) Log.v(TAG, "getMdmWifiWhitelistEnabled()");
        try {
            return getMdmPolicyManager().getMdmWifiWhitelistEnabled(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }
    
    /**
     * Remote argument order is admin, user id, then flag; the result is the service's boolean, or
     * false on failure.
     */
    public boolean setMdmWifiWhitelistEnabled(ComponentName who, boolean enabled) {
        if (LOCAL_LOGV) Log.v(TAG, "setMdmWifiWhitelistEnabled()");
        try {
            return getMdmPolicyManager().setMdmWifiWhitelistEnabled(who, UserHandle.myUserId(), enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }
    /**
     * Returns the id the service assigns to the stored configuration, or -1 if the call fails; the
     * verbose log prints the config via its toString.
     */
    public int addNetworkConfig(ComponentName who, KCWifiConfiguration config) {
		if (LOCAL_LOGV) Log.v(TAG, "addNetworkConfig : config :"+ config);
		int netId = 0;
		try {
			netId = getMdmPolicyManager().addNetworkConfig(who, UserHandle.myUserId(), config);
			return netId;
		} catch (RemoteException e) {
			Log.w(TAG, "Failed talking with mdm policy service", e);
		}
		 return -1;
	}

	/**
	 * Forwards the name as given after the user id; false if the service rejects it or cannot be
	 * reached.
	 */
	public boolean updateBluetoothName(ComponentName who, String name) {
		if( LOCAL_LOGV ) Log.v(TAG, "updateBluetoothName()" );
		try{
		    return getMdmPolicyManager().updateBluetoothName(who, UserHandle.myUserId() , name) ;
		}catch(RemoteException e) {
			Log.w( TAG , "Failed talking with mdm policy service" , e );
		}
		    return false;
	}

	/**
	 * Returns the service's boolean; false also when the call fails.
	 */
	public boolean lockNow(ComponentName who) {
		if( LOCAL_LOGV ) Log.v(TAG, "lockNow()" );
		try{
		    return getMdmPolicyManager().lockNow(who, UserHandle.myUserId()) ;
		}catch(RemoteException e) {
			Log.w( TAG , "Failed talking with mdm policy service" , e );
		}
		    return false;
	}

	/**
	 * On RemoteException it returns a one-element array holding "unspecified" instead of null.
	 * Callers can iterate safely but must not treat that entry as a real certificate.
	 */
	public String[] getInstalledCertificates(ComponentName who, String provider) {
		if( LOCAL_LOGV ) Log.v(TAG, "getInstalledCertificates()" );
		String[] installedCertificates = new String[] {"unspecified"};
		try{
		    return getMdmPolicyManager().getInstalledCertificates(who, UserHandle.myUserId() , provider) ;
		}catch(RemoteException e) {
			Log.w( TAG , "Failed talking with mdm policy service" , e );
		}
		    return installedCertificates;
	}

	/**
	 * False covers both the access point being off and a failed call.
	 */
	public boolean isWifiApEnabled(ComponentName who) {
		if( LOCAL_LOGV ) Log.v(TAG, "isWifiApEnabled()" );
		try {
		    return getMdmPolicyManager().isWifiApEnabled(who,UserHandle.myUserId()) ;
		}catch(RemoteException e) {
			Log.w( TAG , "Failed talking with mdm policy service" , e );
		}
		    return false;
	}

	/**
	 * Returns nothing, so whether the state changed can only be read back through isWifiApEnabled.
	 */
	public void setWifiApState( ComponentName who, boolean enable ) {
		if( LOCAL_LOGV ) Log.v(TAG, "setWifiApState()" );
		try{
			getMdmPolicyManager().setWifiApState(who,UserHandle.myUserId(), enable ) ;
		}catch(RemoteException e) {
			Log.w( TAG , "Failed talking with mdm policy service" , e );
		}
		return ;
	}
	
	/**
	 * Two separate passwords, certPassword and password, are forwarded in that order along with
	 * the type int; false on failure.
	 */
	public boolean installCertificate(ComponentName who, String provider, byte[] certificate, String certPassword, String password, int type) {
		if( LOCAL_LOGV ) Log.v(TAG, "installCertificate()");
		try{
		    return getMdmPolicyManager().installCertificate(who, UserHandle.myUserId(), provider, certificate, certPassword, password, type);
		}catch(RemoteException e) {
			Log.w( TAG , "Failed talking with mdm policy service" , e );
		}
		    return false;
	}
	/**
	 * Pure bit test with no IPC. The enable bit is checked first and wins. 0x00010001 gives ENABLE
	 * (2), 0x00000001 gives DISABLE (1), and 0 gives NONE (0). Bits for other categories are
	 * ignored, so 0x00000006 also gives NONE.
	 */
	public static int getAlertStateAmber(int alert_state) {
   	 
		if(( alert_state & ALERT_ENABLE_AMBER ) == ALERT_ENABLE_AMBER){
	      return MDM_GET_ALERT_STATE_ENABLE;
		}else if(( alert_state & ALERT_DISABLE_AMBER )==ALERT_DISABLE_AMBER){
		  return MDM_GET_ALERT_STATE_DISABLE;
		}
		return MDM_GET_ALERT_STATE_NONE;

		}

	/**
	 * Same precedence as the amber helper on bits 0x20000 and 0x2. For example, 0x00000002 gives
	 * DISABLE and 0x00020002 gives ENABLE.
	 */
	public static int getAlertStateSevere(int alert_state) {

		if ((alert_state & ALERT_ENABLE_SEVERE) == ALERT_ENABLE_SEVERE) {
			return MDM_GET_ALERT_STATE_ENABLE;
		} else if ((alert_state & ALERT_DISABLE_SEVERE) == ALERT_DISABLE_SEVERE) {
			return MDM_GET_ALERT_STATE_DISABLE;
		}
		return MDM_GET_ALERT_STATE_NONE;
	}

	/**
	 * Uses bits 0x40000 and 0x4. For example, 0x00040000 gives ENABLE, and -1 gives ENABLE because
	 * every bit is set.
	 */
	public static int getAlertStateExtreme(int alert_state) {

		if ((alert_state & ALERT_ENABLE_EXTREME) == ALERT_ENABLE_EXTREME) {
			return MDM_GET_ALERT_STATE_ENABLE;
		} else if ((alert_state & ALERT_DISABLE_EXTREME) == ALERT_DISABLE_EXTREME) {
			return MDM_GET_ALERT_STATE_DISABLE;
		}
		return MDM_GET_ALERT_STATE_NONE;
	}
}
