package com.galmerio.mdm;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's "mdm_policy" system service (see README). It keeps every policy that is
 * set and answers reads from what was kept; what only the device itself can do (install, wipe,
 * reset, lock, calls) is refused with false. Whoever plays the device registers it as the
 * "mdm_policy" service.
 */
public class MdmPolicyService extends IMdmPolicyManager.Stub {
    /** The policy API version this service offers (the library's own is 12). */
    public static final int VERSION = 12;

    private final Map<String, Object> values = new HashMap<>();

    private boolean put(String key, Object value) {
        values.put(key, value);
        return true;
    }

    private int getInt(String key, int fallback) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : fallback;
    }

    private boolean getBoolean(String key, boolean fallback) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        if (!(values.get(key) instanceof List)) {
            values.put(key, new ArrayList<String>());
        }
        return (List<String>) values.get(key);
    }

    public boolean allowInstallation(ComponentName who, int flags, int policy, int userId) { return put("installation." + flags, policy); }
    public boolean getApplicationEnabledSetting(ComponentName who, String packageName, int userId) { return !getBoolean("disabled." + packageName, false); }
    public boolean setApplicationEnabledSetting(ComponentName who, String packageName, boolean disable, int userId) { return put("disabled." + packageName, disable); }

    public int getBluetoothRestricted(ComponentName who, int userId) { return getInt("bluetooth", 0); }
    public int getCaptureRestricted(ComponentName who, int userId) { return getInt("capture", 0); }
    public int getCellularRestricted(ComponentName who, int userId) { return getInt("cellular", 0); }
    public int getFeatureRestricted(ComponentName who, int userId) { return getInt("feature", 0); }
    public int getLocationRequired(ComponentName who, int userId) { return getInt("locationRequired", 0); }
    public int getLocationRestricted(ComponentName who, int userId) { return getInt("location", 0); }
    public int getMdmUsbRestricted(ComponentName who, int userId) { return getInt("usb", 0); }
    public int getMdmWifiRestricted(ComponentName who, int userId) { return getInt("wifi", 0); }
    public int getNativeAppRestricted(ComponentName who, int userId) { return getInt("nativeApp", 0); }
    public int getNetworkFunctions(ComponentName who, int userId) { return getInt("network", 0); }
    public int getSdcardRestricted(ComponentName who, int userId) { return getInt("sdcard", 0); }
    public int getStorageEncryption(ComponentName who, int userId) { return getInt("encryption", 0); }
    public int getMdmKeyRestricted(ComponentName who, int userId) { return getInt("key", 0); }
    public int getFeatureForceEnable(ComponentName who, int userId) { return getInt("featureForce", 0); }
    public int getPhoneCallRestricted(ComponentName who, int userId) { return getInt("phoneCall", 0); }
    public int getAlertNotifications(ComponentName who, int userId) { return getInt("alert", 0); }
    public int getHomeScreenRotationEnable(ComponentName who, int userId) { return getInt("rotation", 0); }
    public boolean setBluetoothRestricted(ComponentName who, int mask, int userId) { return put("bluetooth", mask); }
    public boolean setCaptureRestricted(ComponentName who, int mask, int userId) { return put("capture", mask); }
    public boolean setCellularRestricted(ComponentName who, int mask, int userId) { return put("cellular", mask); }
    public boolean setFeatureRestricted(ComponentName who, int mask, int userId) { return put("feature", mask); }
    public boolean setLocationRequired(ComponentName who, int mask, int userId) { return put("locationRequired", mask); }
    public boolean setLocationRestricted(ComponentName who, int mask, int userId) { return put("location", mask); }
    public boolean setMdmUsbRestricted(ComponentName who, int mask, int userId) { return put("usb", mask); }
    public boolean setMdmWifiRestricted(ComponentName who, int mask, int userId) { return put("wifi", mask); }
    public boolean setNativeAppRestricted(ComponentName who, int mask, int userId) { return put("nativeApp", mask); }
    public boolean setNetworkFunctions(ComponentName who, int mask, int userId) { return put("network", mask); }
    public boolean setSdcardRestricted(ComponentName who, int mask, int userId) { return put("sdcard", mask); }
    public boolean setStorageEncryption(ComponentName who, int mask, int userId) { return put("encryption", mask); }
    public boolean setMdmKeyRestricted(ComponentName who, int mask, int userId) { return put("key", mask); }
    public boolean setFeatureForceEnable(ComponentName who, int mask, int userId) { return put("featureForce", mask); }
    public boolean setPhoneCallRestricted(ComponentName who, int mask, int userId) { return put("phoneCall", mask); }
    public boolean setAlertNotifications(ComponentName who, int alert, int userId) { return put("alert", alert); }
    public boolean setHomeScreenRotationEnable(ComponentName who, int enabled, int userId) { return put("rotation", enabled); }

    public boolean getUnknownSourceEnabledSetting(ComponentName who, int userId) { return getBoolean("unknownSource", false); }
    public boolean setUnknownSourceEnabledSetting(ComponentName who, boolean install, int userId) { return put("unknownSource", install); }
    public boolean getMdmWifiWhitelistEnabled(ComponentName who, int userId) { return getBoolean("ssidWhitelist", false); }
    public boolean setMdmWifiWhitelistEnabled(ComponentName who, int userId, boolean enabled) { return put("ssidWhitelist", enabled); }
    public boolean isWifiApEnabled(ComponentName who, int userId) { return getBoolean("wifiAp", false); }
    public void setWifiApState(ComponentName who, int userId, boolean enable) { put("wifiAp", enable); }
    public int setCCMode(ComponentName who, int userId, boolean enabled) { put("ccMode", enabled); return 0; }
    public boolean isCCModeEnabled(ComponentName who, int userId) { return getBoolean("ccMode", false); }
    public List<CCModePrecondition> checkCCModePreconditions(ComponentName who, int indexArray) { return new ArrayList<>(); }

    public void setPasswordHistoryLength(ComponentName who, int length) { put("passwordHistory", length); }
    public int getPasswordHistoryLength(ComponentName who, int userId) { return getInt("passwordHistory", 0); }
    public void setPasswordQuality(ComponentName who, int quality) { put("passwordQuality", quality); }
    public int getPasswordQuality(ComponentName who, int userId) { return getInt("passwordQuality", 0); }
    public boolean setMiniPasswordLength(ComponentName who, int length) { return put("passwordLength", length); }
    public boolean setIncorrectAuthForWipe(ComponentName who, int incorrectAuthForWipe) { return put("wipeAfter", incorrectAuthForWipe); }
    public int getIncorrectAuthForWipe(ComponentName who, int userId) { return getInt("wipeAfter", 10); }
    public boolean setDelayTimeForIncorrectAuth(ComponentName who, int delay) { return put("authDelay", delay); }

    public boolean hasUnremovablePackage(ComponentName who, String packageName, int userId) { return list("unremovable").contains(packageName); }
    public void clearUnremovablePackages(ComponentName who, int userId) { list("unremovable").clear(); }
    public void setUnremovablePackages(ComponentName who, String packageName, int userId) { list("unremovable").add(packageName); }
    public boolean hasAllowedIncomingNumber(ComponentName who, String phoneNumber, int userId) { return list("incoming").contains(phoneNumber); }
    public void clearAllowedIncomingNumber(ComponentName who, int userId) { list("incoming").clear(); }
    public void setAllowedIncomingNumber(ComponentName who, String number, int userId) { list("incoming").add(number); }
    public boolean hasAllowedOutgoingNumber(ComponentName who, String phoneNumber, int userId) { return list("outgoing").contains(phoneNumber); }
    public void clearAllowedOutgoingNumber(ComponentName who, int userId) { list("outgoing").clear(); }
    public void setAllowedOutgoingNumber(ComponentName who, String number, int userId) { list("outgoing").add(number); }
    public void addSsidToWhitelist(ComponentName who, int userId, List<String> ssids) { list("ssids").addAll(ssids); }
    public void removeSsidFromWhitelist(ComponentName who, int userId, List<String> ssids) { list("ssids").removeAll(ssids); }
    public boolean isWhitelistedSsid(ComponentName who, int userId, String ssid) { return list("ssids").contains(ssid); }

    public boolean createVpnProfile(ComponentName who, VpnProfile profile, int userId) { return list("vpn").add(profile.getVpnName()); }
    public boolean removeVpnProfile(ComponentName who, String name, int userId) { return list("vpn").remove(name); }
    public List<String> getVpnNames(ComponentName who, int userId) { return new ArrayList<>(list("vpn")); }

    private int addMailAccount(String address) {
        list("mail").add(address);
        return list("mail").size() - 1;
    }

    public int setMailAccountForPOP3(ComponentName who, String name, String address, String userName, String password, String incomingHost, String outgoingHost, int incomingPort, String outgoingUserName, String outgoingPassword, int outgoingPort) { return addMailAccount(address); }
    public int setMailAccountForIMAP(ComponentName who, String name, String address, String userName, String password, String incomingHost, String outgoingHost, int incomingPort, String outgoingUserName, String outgoingPassword, int outgoingPort) { return addMailAccount(address); }
    public int setMailAccountForExchange(ComponentName who, String name, String address, String userName, String password, String host, int port, String domain) { return addMailAccount(address); }
    public int setMailAccountForExchangeIdCert(ComponentName who, String name, String address, String userName, String password, String host, int port, String domain, String alias, byte[] certificate, String certPassword) { return addMailAccount(address); }
    public boolean removeMailAccount(ComponentName who, String accountId, String accountName) { return list("mail").remove(accountName); }

    public long getBluetoothCod(int userId) { Object v = values.get("cod"); return v instanceof Long ? (Long) v : 0L; }
    public void setBluetoothCod(ComponentName who, Long hciClass, int userId) { put("cod", hciClass); }
    public void clearBluetoothCod(ComponentName who, int userId) { values.remove("cod"); }
    public boolean updateBluetoothName(ComponentName who, int userId, String name) { return put("bluetoothName", name); }

    public int getMdmSetLauncherStatus(ComponentName who, int userId) { return values.containsKey("launcher") ? MdmPolicyManager.MDM_LAUNCHER_SET : MdmPolicyManager.NOT_ACTIVE; }
    public boolean setLauncherApp(ComponentName who, String className, int userId) { return put("launcher", className); }
    public boolean releaseLauncherApp(ComponentName who, int userId) { return values.remove("launcher") != null; }

    public boolean setAssignePttApp(ComponentName who, String packageName, String className, int userId) {
        put("pttPackage", packageName);
        return put("pttIntent", className);
    }

    public String getAssignedPttPackageName(ComponentName who, int userId) { return (String) values.get("pttPackage"); }
    public String getAssignedPttIntentName(ComponentName who, int userId) { return (String) values.get("pttIntent"); }

    public int addNetworkConfig(ComponentName who, int userId, KCWifiConfiguration config) {
        list("networks").add(String.valueOf(config));
        return list("networks").size() - 1;
    }

    public boolean installCertificate(ComponentName who, int userId, String provider, byte[] certificate, String certPassword, String password, int type) { return list("certs." + provider).add(provider + "#" + list("certs." + provider).size()); }
    public String[] getInstalledCertificates(ComponentName who, int userId, String provider) { return list("certs." + provider).toArray(new String[0]); }
    public String[] getEmergencyCallNumbers(ComponentName who) { return list("emergencyNumbers").toArray(new String[0]); }

    public int getVersion() { return VERSION; }

    // What only the device can do.
    public boolean installPackage(ComponentName who, Uri packageURI, IPackageInstallObserver observer, int flags, String installerPackageName, int userId) { return false; }
    public boolean uninstallPackage(ComponentName who, String packageName, IPackageDeleteObserver observer, boolean deletePackage, int userId) { return false; }
    public boolean stopProcessByPackage(ComponentName who, String packageName, int userId) { return false; }
    public boolean doFactoryDataReset(ComponentName who, boolean isAll) { return false; }
    public boolean emergencyCall(ComponentName who, String toNumber) { return false; }
    public boolean wipeProtectedData(ComponentName who, int userId) { return false; }
    public boolean doSystemSoftwareUpdate(ComponentName who, int userId) { return false; }
    public boolean removeEnterpriseApps(ComponentName who, int userId) { return false; }
    public boolean lockNow(ComponentName who, int userId) { return false; }
}
