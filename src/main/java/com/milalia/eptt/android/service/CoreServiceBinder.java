/*
 * Gives bound clients a facade over one CoreService instance handed in at construction: each
 * method forwards to that service, either by calling one of its methods or by reading one of its
 * fields directly. A few methods add logic of their own. The feature queries check the
 * configuration for null and bounds-check indexes into its featureKeys and featureKeyInts arrays.
 * getDiagnostics assembles a two-column name/value table from service state, Android location
 * settings and the core client's own diagnostics. Results reflect what the service holds at the
 * moment of the call, since nothing is cached here.
 */
package com.milalia.eptt.android.service;

import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;

import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;

import java.util.Vector;

/**
 * Binder to the {@link CoreService}.
 */
public class CoreServiceBinder extends Binder  {

    /**
     * Set once by the constructor and used by every method; the binder keeps no other state.
     */
    private CoreService service;

    public CoreServiceBinder(CoreService service) {
        this.service = service;
    }

    public void addListener(DefaultCallListener listener) {
        service.registerObserver(listener);
    }
    public void removeListener(DefaultCallListener listener) {
        service.unregisterObserver(listener);
    }
    public boolean hasListener(DefaultCallListener listener) {
        return service.hasObserver(listener);
    }

    public CallManager2 getCallManager() {
        return service.getCallManager();
    }

    public ListRequestDispatcher getListRequestDispatcher() {
        return service.getListRequestDispatcher();
    }

    public ServiceEventRelay getServiceEventRelay() {
        return service.getServiceEventRelay();
    }

    public MessageCacheManager getMessageStore() {
        return service.getMessageManager();
    }

    public HistoryStore getHistoryStore() {
        return service.getHistoryStore();
    }

    /**
     * Returns the service's connectionManager field, which callers see here as a location
     * provider.
     */
    public BaseLocationProvider getLocationProvider() {
        return service.connectionManager;
    }

    /**
     * The service's PTT controller field is what callers receive as the audio control.
     */
    public AudioControl getAudio() {
        return service.pttController;
    }

    /**
     * Null when the service has no voice privacy component.
     */
    public byte[] getPublicKeyHash() {
        if (service.voicePrivacy != null)
            return service.voicePrivacy.getPublicKeyHash();
        return null;
    }

    /**
     * Hands out the service's request scheduler field as the alarm scheduler.
     */
    public RequestScheduler getAlarmScheduler() {
        return service.requestScheduler;
    }

    public String getVersion() {
        return service.getCoreVersion();
    }

    public Configuration getConfiguration() {
        return service.getConfiguration2();
    }

    public Configuration.ProvisionInfo getProvisionInfo() {
        return service.getProvisionInfo();
    }

    public PlatformInfo getPlatformInfo() {
        return service.getPlatformInfo();
    }

    public void startCore() {
        service.startCore();
    }

    public void startCoreWithActivationCode(String activationCode) {
        service.startCoreWithActivationCode(activationCode);
    }

    public void startCoreWithProvisionConfig() {
        service.startCoreWithProvisionConfig();
    }

    public void stopCore() {
        service.stopCore();
    }

    public void destroyCore(boolean die) {
        service.destroyCore(die);
    }

    public boolean isReady() {
        return service.isCoreRunning();
    }

    public void refreshCore() {
        service.refreshCore();
    }

    public void clearConfiguration() {
        service.clearConfiguration();
    }

    public void deleteProvisionConfig(boolean deleteKeyFile) {
        service.deleteProvisionConfig(deleteKeyFile);
    }

    public void stopLocationProvider() {
        service.stopConnectionMonitor();
    }

    public int getState() {
        return service.getCoreState();
    }

    public void pauseCore() {
        service.pauseCore();
    }

    public void selectGroup(GroupList.Entry entry) {
        service.selectGroup(entry);
    }

    /**
     * Goes through setUserDndAndRefresh, so setting the value also runs the service's refresh
     * step.
     */
    public void setUserDnd(int dnd) {
        service.setUserDndAndRefresh(dnd);
    }

    public int getUserDnd() {
        return service.getUserDnd();
    }

    /**
     * Reads the service's dndMode field directly, with no getter in between.
     */
    public int getImplicitDnd() {
        return service.dndMode;
    }


    public void setDndStates(DndState[] states) {
        service.setDndStates(states);
    }


    public void setDutyMode(int mode) {
        service.setDutyMode(mode);
    }

    public int getDutyMode() {
        return service.getDutyMode();
    }

    public void setUserLocationMode(int mode) {
        service.setUserLocationMode(mode);
    }

    public int getUserLocationMode() {
        return service.getUserLocationMode();
    }


    /**
     * Looks the list up in the service's list store by its type code.
     */
    public List getList(int listType) {
        return service.listStore.getList(listType);
    }

    /**
     * False when there is no configuration or the index falls outside 0..21; e.g. an index of 22
     * or -1 gives false without touching the array.
     */
    public boolean hasFeature(int featureIndex) {
        return getConfiguration() != null
                && featureIndex >= 0
                && featureIndex < 22
                && getConfiguration().featureKeys[featureIndex];
    }

    /**
     * Returns -1 as the not-available value when there is no configuration or the index falls
     * outside 0..6.
     */
    public int getFeatureInt(int tableIndex) {
        return getConfiguration() != null
                && tableIndex >= 0
                && tableIndex < 7
                ? getConfiguration().featureKeyInts[tableIndex] : -1;
    }

    public boolean isFeatureMessagingEnabled() {
        return service.isFeatureMessagingEnabled();
    }

    /**
     * Needs both the service's location feature switch and feature key 0 in the configuration.
     */
    public boolean hasLocationFeature() {
        return service.isLocationFeatureEnabled() && getConfiguration() != null
                && getConfiguration().featureKeys[0];
    }

    /**
     * Requires feature key 1 and a geo API key in the app's metadata on top of the location
     * switch; a missing metadata entry turns the map feature off.
     */
    public boolean hasMapFeature() {
        return service.isLocationFeatureEnabled() && getConfiguration() != null
                && getConfiguration().featureKeys[1]
                && service.getMetaDataString("com.google.android.geo.API_KEY") != null;
    }

    public boolean isAppActive() {
        return service.appActive;
    }

    public void setFailureNotifyState(boolean display) {
        service.serviceFailureNotify(display);
    }

    public boolean getFailureNotifyState() {return service.getFailureNotifyState();}

    public boolean isRegistered() {return service.isConnectedToServer();}

    public void updateErrorBits(int setBits, int clearBits) {service.updateErrorBits(setBits, clearBits);}

    /**
     * The last error the core reported.
     */
    public int getLastError() {
        return service.getLastError();
    }

    /**
     * Store some context in an object associated with the core service.
     */
    public void setUiState(Object data) {
        service.setUiState(data);
    }
    /**
     * Retrieve the stored object.
     */
    public Object getSavedUiState() {
        return service.getUiState();
    }

    public String getDeviceSerial() {
        return service.getDeviceSerial();
    }
    public String getPhoneNumber() {return service.getPhoneNumber();}
    public Vector<String> getEmailAddresses() {return service.getEmailAddresses();}

    public LoginResult getSoftwareState() {
        return service.getSoftwareState();
    }

    /**
     * Builds 9 fixed rows followed by one row per core diagnostic entry, with rows 0 and 8 acting
     * as section headers whose value is null. For example, 4 core rows give a 13-row table with
     * the core entries at indexes 9 to 12.
     */
    public String[][] getDiagnostics() {
        final String coreDiagnostics[][] = service.coreClient.getDiagnostics();
        // 11 - 2 is the 9 fixed rows filled in below.
        final int rows = (11 - 2) + coreDiagnostics.length;
        final String ret[][] = new String[rows][2];

        String locmode = "N/A";
        // If LOCATION_MODE is missing from the secure settings, the value stays N/A.
        try {
            locmode = Integer.toString(Settings.Secure.getInt(service.getContentResolver(), Settings.Secure.LOCATION_MODE));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Provider names, each followed by a comma and space; None when the provider list is null,
        // N/A when there is no connection manager.
        String locprov = "";
        if (service.connectionManager != null) {
            java.util.List<String> prov = service.connectionManager.getProviders();
            if (prov != null) {
                for (String p : prov)
                    locprov += p + ", ";
            } else
                locprov += "None";
        } else
            locprov += "N/A";

        ret[ 0][0] = "CoreService";
        ret[ 0][1] = null;
        ret[ 1][0] = "IsLowerLayerUp";
        ret[ 1][1] = Boolean.toString(service.network.isLowerLayerUp(false));
        ret[ 2][0] = "ServerError";
        ret[ 2][1] = Boolean.toString(service.serverError);
        ret[ 3][0] = "ErrorBits";
        ret[ 3][1] = "0x" + Integer.toHexString(service.errorBits);
        ret[ 4][0] = "DisplayFailureNotification";
        ret[ 4][1] = Boolean.toString(service.failureNotifyState);
        ret[ 5][0] = "LocMode";
        ret[ 5][1] = locmode;
        ret[ 6][0] = "LocProv";
        // Settings.Secure.getString returns null when the setting is absent, so this value can be
        // null.
        ret[ 6][1] = Settings.Secure.getString(service.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        ret[ 7][0] = "LocProvAll";
        ret[ 7][1] = locprov;
        ret[ 8][0] = "Core";
        ret[ 8][1] = null;

        // Copies the core rows after the fixed block, keeping their name/value order.
        for (int i = 0; i < coreDiagnostics.length; i++) {
            ret[i + 11 - 2][0] = coreDiagnostics[i][0];
            ret[i + 11 - 2][1] = coreDiagnostics[i][1];
        }

        return ret;
    }

    public boolean getMetaDataBoolean(String key) {
        return service.getMetaDataBooleanOrFalse(key);
    }

    public boolean groupExists(int groupId, String groupName) {return service.groupExists(groupId, groupName);}

    public void updateImplicitDnd(int mode) {service.updateImplicitDnd(mode);}

    public boolean isBluetoothConnected() {return service.isBluetoothConnected();}


    public boolean hasDataConnection(boolean force) {

        // False rather than failing when the service has no network object yet; force is passed
        // through unchanged.
        return service.network != null && service.network.isLowerLayerUp(force);
    }

    @Deprecated
    public void updateConfigFromSettings() {
        service.updateConfigFromSettings();
    }

    @Deprecated
    public void saveSettings() {
        service.saveSettings();
    }

    public boolean isPttPressed() {
        return service.pttPressed;
    }

    public String buildStatusReport() {
        return service.buildStatusReport();
    }

    public String getVersionName() {
        return service.getVersionName();
    }

    public int getCurrentCallState() {
        return service.getCurrentCallState();
    }

    public int getInstalledVersion() {
        return service.getBuildNumber();
    }

    public int getAvailableVersion() {
        return service.getSoftwareUpdateNotifyVersion();
    }

    public String getCurrentActivationCode() {
        return service.getActivationCode();
    }

    public void startDefaultCall() {
        // Reaches the call manager through the service on each call instead of keeping a reference
        // to it.
        service.getCallManager().startDefaultCall();
    }

    public void setDefaultCallee(List.Entry entry) {service.setDefaultCallee(entry);}

    public List.Entry getDefaultCallee() {
        return service.getDefaultCallee();
    }

    public void storeComposeMessageContext(Bundle bundle) {
        service.storeComposeMessageContext(bundle);
    }
    public void clearComposeMessageContext() {
        service.clearComposeMessageContext();
    }
    public void resumeComposeMessageContext() {
        service.resumeComposeMessageContext();
    }

    /**
     * Posts the core state update before asking the service to sync the core.
     */
    public void refreshPresence() {service.postCoreStatesUpdate(); service.syncCore();}

    public void setBackgroundCallNotified(boolean notified) {service.setBackgroundCallNotified(notified);}
    public boolean isBackgroundCallNotified() {
        return service.isBackgroundCallNotified();
    }

    public void setBackgroundMessageNotified(boolean notified) {
        service.setBackgroundMessageNotified(notified);
    }

    public String getOAuthUrl() {return service.getOAuthUrl();}
    public String getOAuthData() {return service.getOAuthData();}

    public void setAccountName(String accName){
        // The account name is handed to the service as the core user id.
        service.setCoreUserId(accName);
    }

    public void setAccountDomain(String accDom){
        // The account domain is handed to the service as the core server address.
        service.setCoreServerAddress(accDom);
    }

    public boolean isUiInBackground() {
        return service.isEventBusReady();
    }

    public void stopRingtonePlayer() {
        service.stopRingtonePlayer();
    }


    public void releaseLocationProvider() {service.releaseServiceListeners();}

    public void sendEmailSupport(String message, boolean fullEmailSupport) {service.sendEmailSupport(message, fullEmailSupport);}

    public boolean consumeEndedByVoiceCall() {
        return service.consumeFlag();
    }

    public void refreshAdminReceivers(boolean needToSwitch) {service.refreshAdminReceivers(needToSwitch);}

    public void disconnectCore() {service.disconnectCore();}
    public boolean isEmailingSupport() {
        return service.isEmailSupportActive();
    }

    public RecordedCallPlayer getRecordedCallPlayer() {
        return service.getCallPlayer();
    }

    public com.milalia.eptt.android.common.TimedCallHistEntry getCallById(long callId) {
        return service.getCallById(callId);
    }
    public void deleteTalkBursts(com.milalia.eptt.android.common.TimedCallHistEntry entry) {
        service.deleteTalkBursts(entry);
    }


}
