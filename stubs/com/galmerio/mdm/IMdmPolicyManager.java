package com.galmerio.mdm;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the device's policy-service interface (see README): the methods MdmPolicyManager
 * calls. Stub.asInterface gives the service registered in this process as "mdm_policy"
 * (MdmPolicyService); no cross-process proxy.
 */
public interface IMdmPolicyManager extends IInterface {
    boolean allowInstallation(ComponentName who, int flags, int policy, int userId) throws RemoteException;
    boolean getApplicationEnabledSetting(ComponentName who, String packageName, int userId) throws RemoteException;
    int getBluetoothRestricted(ComponentName who, int userId) throws RemoteException;
    int getCaptureRestricted(ComponentName who, int userId) throws RemoteException;
    int getCellularRestricted(ComponentName who, int userId) throws RemoteException;
    int getFeatureRestricted(ComponentName who, int userId) throws RemoteException;
    int getLocationRequired(ComponentName who, int userId) throws RemoteException;
    int getLocationRestricted(ComponentName who, int userId) throws RemoteException;
    int getMdmUsbRestricted(ComponentName who, int userId) throws RemoteException;
    int getMdmWifiRestricted(ComponentName who, int userId) throws RemoteException;
    int getNativeAppRestricted(ComponentName who, int userId) throws RemoteException;
    int getNetworkFunctions(ComponentName who, int userId) throws RemoteException;
    int getSdcardRestricted(ComponentName who, int userId) throws RemoteException;
    boolean getUnknownSourceEnabledSetting(ComponentName who, int userId) throws RemoteException;
    int getStorageEncryption(ComponentName who, int userId) throws RemoteException;
    int getMdmKeyRestricted(ComponentName who, int userId) throws RemoteException;
    int getFeatureForceEnable(ComponentName who, int userId) throws RemoteException;
    int getPhoneCallRestricted(ComponentName who, int userId) throws RemoteException;
    boolean installPackage(ComponentName who, Uri packageURI, IPackageInstallObserver observer, int flags, String installerPackageName, int userId) throws RemoteException;
    boolean hasUnremovablePackage(ComponentName who, String packageName, int userId) throws RemoteException;
    boolean hasAllowedIncomingNumber(ComponentName who, String phoneNumber, int userId) throws RemoteException;
    boolean hasAllowedOutgoingNumber(ComponentName who, String phoneNumber, int userId) throws RemoteException;
    boolean setApplicationEnabledSetting(ComponentName who, String packageName, boolean disable, int userId) throws RemoteException;
    boolean setBluetoothRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setCaptureRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setCellularRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setFeatureRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setLocationRequired(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setLocationRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setMdmUsbRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setMdmWifiRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setNativeAppRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setNetworkFunctions(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setSdcardRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    void clearUnremovablePackages(ComponentName who, int userId) throws RemoteException;
    void setUnremovablePackages(ComponentName who, String packageName, int userId) throws RemoteException;
    void clearAllowedIncomingNumber(ComponentName who, int userId) throws RemoteException;
    void setAllowedIncomingNumber(ComponentName who, String number, int userId) throws RemoteException;
    void clearAllowedOutgoingNumber(ComponentName who, int userId) throws RemoteException;
    void setAllowedOutgoingNumber(ComponentName who, String number, int userId) throws RemoteException;
    boolean setUnknownSourceEnabledSetting(ComponentName who, boolean install, int userId) throws RemoteException;
    boolean setStorageEncryption(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setMdmKeyRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setFeatureForceEnable(ComponentName who, int mask, int userId) throws RemoteException;
    boolean setPhoneCallRestricted(ComponentName who, int mask, int userId) throws RemoteException;
    boolean stopProcessByPackage(ComponentName who, String packageName, int userId) throws RemoteException;
    boolean uninstallPackage(ComponentName who, String packageName, IPackageDeleteObserver observer, boolean deletePackage, int userId) throws RemoteException;
    boolean createVpnProfile(ComponentName who, VpnProfile profile, int userId) throws RemoteException;
    boolean removeVpnProfile(ComponentName who, String name, int userId) throws RemoteException;
    List<String> getVpnNames(ComponentName who, int userId) throws RemoteException;
    boolean doFactoryDataReset(ComponentName who, boolean isAll) throws RemoteException;
    int setMailAccountForPOP3(ComponentName who, String name, String address, String userName, String password, String incomingHost, String outgoingHost, int incomingPort, String outgoingUserName, String outgoingPassword, int outgoingPort) throws RemoteException;
    int setMailAccountForIMAP(ComponentName who, String name, String address, String userName, String password, String incomingHost, String outgoingHost, int incomingPort, String outgoingUserName, String outgoingPassword, int outgoingPort) throws RemoteException;
    int setMailAccountForExchange(ComponentName who, String name, String address, String userName, String password, String host, int port, String domain) throws RemoteException;
    int setMailAccountForExchangeIdCert(ComponentName who, String name, String address, String userName, String password, String host, int port, String domain, String alias, byte[] certificate, String certPassword) throws RemoteException;
    boolean removeMailAccount(ComponentName who, String accountId, String accountName) throws RemoteException;
    boolean emergencyCall(ComponentName who, String toNumber) throws RemoteException;
    String[] getEmergencyCallNumbers(ComponentName who) throws RemoteException;
    int getAlertNotifications(ComponentName who, int userId) throws RemoteException;
    boolean setAlertNotifications(ComponentName who, int alert, int userId) throws RemoteException;
    long getBluetoothCod(int userId) throws RemoteException;
    void setBluetoothCod(ComponentName who, Long hciClass, int userId) throws RemoteException;
    void clearBluetoothCod(ComponentName who, int userId) throws RemoteException;
    int getMdmSetLauncherStatus(ComponentName who, int userId) throws RemoteException;
    boolean setLauncherApp(ComponentName who, String className, int userId) throws RemoteException;
    boolean releaseLauncherApp(ComponentName who, int userId) throws RemoteException;
    boolean setAssignePttApp(ComponentName who, String packageName, String className, int userId) throws RemoteException;
    String getAssignedPttPackageName(ComponentName who, int userId) throws RemoteException;
    String getAssignedPttIntentName(ComponentName who, int userId) throws RemoteException;
    boolean setHomeScreenRotationEnable(ComponentName who, int enabled, int userId) throws RemoteException;
    int getHomeScreenRotationEnable(ComponentName who, int userId) throws RemoteException;
    boolean wipeProtectedData(ComponentName who, int userId) throws RemoteException;
    boolean doSystemSoftwareUpdate(ComponentName who, int userId) throws RemoteException;
    boolean removeEnterpriseApps(ComponentName who, int userId) throws RemoteException;
    boolean setIncorrectAuthForWipe(ComponentName who, int incorrectAuthForWipe) throws RemoteException;
    boolean setMiniPasswordLength(ComponentName who, int length) throws RemoteException;
    boolean setDelayTimeForIncorrectAuth(ComponentName who, int delay_time_for_incorrect_auth) throws RemoteException;
    int getVersion() throws RemoteException;
    int setCCMode(ComponentName who, int userId, boolean enabled) throws RemoteException;
    boolean isCCModeEnabled(ComponentName who, int userId) throws RemoteException;
    void addSsidToWhitelist(ComponentName who, int userId, List<String> ssids) throws RemoteException;
    void removeSsidFromWhitelist(ComponentName who, int userId, List<String> ssids) throws RemoteException;
    boolean isWhitelistedSsid(ComponentName who, int userId, String ssid) throws RemoteException;
    List<CCModePrecondition> checkCCModePreconditions(ComponentName who, int indexArray) throws RemoteException;
    void setPasswordHistoryLength(ComponentName who, int length) throws RemoteException;
    int getPasswordHistoryLength(ComponentName who, int userId) throws RemoteException;
    int getIncorrectAuthForWipe(ComponentName who, int userId) throws RemoteException;
    void setPasswordQuality(ComponentName who, int quality) throws RemoteException;
    int getPasswordQuality(ComponentName who, int userId) throws RemoteException;
    boolean getMdmWifiWhitelistEnabled(ComponentName who, int userId) throws RemoteException;
    boolean setMdmWifiWhitelistEnabled(ComponentName who, int userId, boolean enabled) throws RemoteException;
    int addNetworkConfig(ComponentName who, int userId, KCWifiConfiguration config) throws RemoteException;
    boolean updateBluetoothName(ComponentName who, int userId, String name) throws RemoteException;
    boolean lockNow(ComponentName who, int userId) throws RemoteException;
    String[] getInstalledCertificates(ComponentName who, int userId, String provider) throws RemoteException;
    boolean isWifiApEnabled(ComponentName who, int userId) throws RemoteException;
    void setWifiApState(ComponentName who, int userId, boolean enable) throws RemoteException;
    boolean installCertificate(ComponentName who, int userId, String provider, byte[] certificate, String certPassword, String password, int type) throws RemoteException;

    /**
     * Unlike a Stub that the AIDL tool generates, this one does not override onTransact, so a
     * transaction sent from another process is not passed on to any of these methods; only callers
     * in the same process, holding the object itself, reach them.
     */
    abstract class Stub extends Binder implements IMdmPolicyManager {
        private static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmPolicyManager asInterface(IBinder binder) {
            // queryLocalInterface finds an object only when it was attached in this process under
            // the same descriptor. A binder from another process therefore gives null here, where
            // a generated Stub would wrap it in a proxy. A null binder also gives null.
            return binder != null ? (IMdmPolicyManager) binder.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
