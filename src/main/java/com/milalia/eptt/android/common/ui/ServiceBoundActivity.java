/*
 * A base activity that keeps the CoreServiceBinder delivered through serviceConnection and
 * forwards UI requests to it. The bound flag and service field are set together on connect and
 * cleared together on disconnect. Each method that reaches the service checks bound first and,
 * while unbound, returns a fixed default such as null, false, 0, 1, -1, "UNKNOWN" or
 * SOFTWARE_INVALID. Subclasses supply connectedListener, which runs after the binder is stored, so
 * onConnected can already use these methods. Reading the configuration also updates the display
 * name mode in DisplayNames, and so do the getters built on it.
 */
package com.milalia.eptt.android.common.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.milalia.eptt.android.service.AudioControl;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.HistoryStore;
import com.milalia.eptt.android.service.ListRequestDispatcher;
import com.milalia.eptt.android.service.LoginResult;
import com.milalia.eptt.android.service.MessageCacheManager;
import com.milalia.eptt.android.service.ServiceEventRelay;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

public class ServiceBoundActivity extends android.app.Activity {

    /**
     * True only between onServiceConnected and onServiceDisconnected; the methods below test this
     * flag rather than checking service for null.
     */
    protected boolean bound = false;
    protected CoreServiceBinder service;
    /**
     * Has no default and is invoked unconditionally on connect, so a subclass must assign it
     * before the connection is delivered.
     */
    protected ConnectedListener connectedListener;
    /**
     * Defaults to a listener that does nothing, so a disconnect is handled even when a subclass
     * never sets one.
     */
    protected DisconnectedListener disconnectedListener = new NoOpDisconnectedListener();
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Debugger.e("BA", "onServiceConnected");
            // The cast requires the bound service to hand back a CoreServiceBinder; any other
            // binder type throws ClassCastException here.
            service = (CoreServiceBinder) binder;
            // service and bound are both set before the listener runs, so code in onConnected sees
            // a usable binder.
            bound = true;
            connectedListener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debugger.e("BA", "onServiceDisconnected");
            service = null;
            bound = false;
            disconnectedListener.onDisconnected();
        }
    };

    public String getCoreVersion() {
        if (!bound) {
            return null;
        }
        return service.getVersion();
    }

    /**
     * Besides returning the configuration, this pushes its displayName setting into DisplayNames.
     * Formatted names therefore follow the configuration after any call here, including the calls
     * made through isTabsHidden, getAlertRingTime and isWakeLockEnabled.
     */
    protected Configuration getServiceConfiguration() {
        if (!bound) {
            return null;
        }
        Configuration ret = service.getConfiguration();
        if (ret != null) {
            DisplayNames.setDisplayNameMode(ret.displayName.use);
        }
        return ret;
    }

    protected Configuration.ProvisionInfo getProvisionInfo() {
        if (!bound) {
            return null;
        }
        return service.getProvisionInfo();
    }

    protected PlatformInfo getPlatformInfo() {
        if (!bound) {
            return null;
        }
        return service.getPlatformInfo();
    }

    /**
     * While unbound this reports SOFTWARE_INVALID rather than null, so callers can compare the
     * state without a null check.
     */
    protected LoginResult getSoftwareState() {
        if (!bound) {
            return LoginResult.SOFTWARE_INVALID;
        }
        return service.getSoftwareState();
    }

    public CallManager2 getCallService() {
        if (bound) {
            return service.getCallManager();
        }
        return null;
    }

    /**
     * The call manager is fetched twice. The first element of its active-call list is returned,
     * and an empty or null list gives null.
     */
    public SortableEntry getFirstCall() {
        if (!bound || service.getCallManager() == null) {
            return null;
        }
        List<SortableEntry> calls = service.getCallManager().getActiveCalls();
        if (calls != null && calls.size() > 0) {
            return calls.get(0);
        }
        return null;
    }

    public ListRequestDispatcher getListManager() {
        Debugger.i("BA", "getListManager: " + bound + ", " + this);
        if (bound) {
            return service.getListRequestDispatcher();
        }
        return null;
    }

    public MessageCacheManager getMessageStore() {
        if (bound) {
            return service.getMessageStore();
        }
        return null;
    }

    public ServiceEventRelay getServiceEventRelay() {
        if (bound) {
            return service.getServiceEventRelay();
        }
        return null;
    }

    public HistoryStore getCallHistoryManager() {
        if (bound) {
            return service.getHistoryStore();
        }
        return null;
    }

    public AudioControl getVoiceService() {
        Debugger.i("BA", "getVoice " + Integer.toHexString(System.identityHashCode(this)));
        if (bound) {
            return service.getAudio();
        }
        return null;
    }

    public byte[] getPublicKeyHash() {
        if (bound) {
            return service.getPublicKeyHash();
        }
        return null;
    }

    /**
     * The task reads the service field when it runs, not when it is scheduled; 500 is passed as
     * the schedule delay, and nothing is scheduled while unbound.
     */
    protected void scheduleStartCore() {
        if (bound) {
            service.getAlarmScheduler().schedule(new ExpirableTask() {
                @Override
                public void expired() {
                    service.startCore();
                }
            }, 500);
        }
    }

    /**
     * activationCode is final so the anonymous task can capture it. The task runs later with 500 passed
     * as the schedule delay.
     */
    protected void scheduleStartCoreWithActivationCode(final String activationCode) {
        if (bound) {
            service.getAlarmScheduler().schedule(new ExpirableTask() {
                @Override
                public void expired() {
                    service.startCoreWithActivationCode(activationCode);
                }
            }, 500);
        }
    }

    /**
     * Uses the same scheduling pattern as scheduleStartCore, but the task calls
     * startCoreWithProvisionConfig when it expires.
     */
    protected void scheduleStartCoreWithProvisionConfig() {
        if (bound) {
            service.getAlarmScheduler().schedule(new ExpirableTask() {
                @Override
                public void expired() {
                    service.startCoreWithProvisionConfig();
                }
            }, 500);
        }
    }

    protected void stopCore() {
        if (bound) {
            service.stopCore();
        }
    }

    protected void destroyCore(boolean die) {
        if (bound) {
            service.destroyCore(die);
        }
    }

    protected void deleteProvisionConfig(boolean deleteKeyFile) {
        if (bound) {
            service.deleteProvisionConfig(deleteKeyFile);
        }
    }

    protected void clearConfiguration() {
        if (bound) {
            service.clearConfiguration();
        }
    }

    protected void stopLocationProvider() {
        if (bound) {
            service.stopLocationProvider();
        }
    }

    protected void setServiceUserDnd(int dnd) {
        if (bound) {
            service.setUserDnd(dnd);
        }
    }

    protected int getServiceUserDnd() {
        if (bound) {
            return service.getUserDnd();
        }
        return 0;
    }

    protected int getServiceImplicitDnd() {
        if (bound) {
            return service.getImplicitDnd();
        }
        return 0;
    }

    protected void setServiceDutyMode(int mode) {
        if (bound) {
            service.setDutyMode(mode);
        }
    }

    protected int getServiceDutyMode() {
        if (bound) {
            return service.getDutyMode();
        }
        // The unbound default here is 1, not 0; getServiceUserLocationMode uses the same default.
        return 1;
    }

    protected void setServiceUserLocationMode(int mode) {
        if (bound) {
            service.setUserLocationMode(mode);
        }
    }

    protected int getServiceUserLocationMode() {
        if (bound) {
            return service.getUserLocationMode();
        }
        return 1;
    }

    public com.milalia.eptt.core.common.List getListByType(int listType) {
        if (bound) {
            return service.getList(listType);
        }
        return null;
    }

    /**
     * Returns 0 both when unbound and when the service has no message store, so callers cannot
     * tell these cases from an empty store.
     */
    public int getMessageCount() {
        if (!bound || service.getMessageStore() == null) {
            return 0;
        }
        return service.getMessageStore().getTotalCount();
    }

    public boolean getMetaDataBoolean(String key) {
        if (bound) {
            return service.getMetaDataBoolean(key);
        }
        return false;
    }

    public boolean hasFeature(int featureIndex) {
        if (bound) {
            return service.hasFeature(featureIndex);
        }
        return false;
    }

    /**
     * The unbound default is -1, unlike the 0 or 1 returned by the other int getters.
     */
    public int getFeatureInt(int tableIndex) {
        if (bound) {
            return service.getFeatureInt(tableIndex);
        }
        return -1;
    }

    public boolean isFeatureMessagingEnabled() {
        if (bound) {
            return service.isFeatureMessagingEnabled();
        }
        return false;
    }

    public boolean hasLocationFeature() {
        if (bound) {
            return service.hasLocationFeature();
        }
        return false;
    }

    public boolean isMapAvailable() {
        if (bound) {
            return service.hasMapFeature();
        }
        return false;
    }

    public void setFailureNotifyState(boolean display) {
        if (bound) {
            service.setFailureNotifyState(display);
        }
    }

    protected String buildStatusReport() {
        if (bound) {
            return service.buildStatusReport();
        }
        return null;
    }

    protected String getVersionName() {
        if (!bound) {
            return null;
        }
        return service.getVersionName();
    }

    /**
     * Numbers of 10 or more characters keep only their last 10; e.g. a 12-character number passes
     * through substring(2, 12), dropping its first two characters. Shorter or null numbers are
     * returned unchanged, and while unbound the literal "UNKNOWN" is returned, not null.
     */
    public String getShortPhoneNumber() {
        if (bound) {
            String moniker = service.getPhoneNumber();
            if (moniker != null && moniker.length() >= 10) {
                moniker = moniker.substring(moniker.length() - 10, moniker.length());
            }
            return moniker;
        }
        return "UNKNOWN";
    }

    /**
     * When bound, the service's serial is returned as is. When unbound, it uses Build.getSerial()
     * on API 26 and later if READ_PHONE_STATE is granted, and otherwise the deprecated
     * Build.SERIAL field. Only these unbound values are upper-cased, using the default locale,
     * which is what the lint suppression covers.
     */
    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.O)
    public String getDeviceSerial() {
        String value;
        if (bound) {
            return service.getDeviceSerial();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PermissionChecker.hasPermission(this, "android.permission.READ_PHONE_STATE")) {
            value = Build.getSerial();
        } else {
            value = Build.SERIAL;
        }
        return value.toUpperCase();
    }

    public boolean isBackgroundCallNotified() {
        if (bound) {
            return service.isBackgroundCallNotified();
        }
        return false;
    }

    public int getPhoneCallState() {
        if (bound) {
            return service.getCurrentCallState();
        }
        return 0;
    }

    public boolean hasActiveCalls() {
        if (bound) {
            return service.getCallManager() != null && service.getCallManager().hasActiveCalls();
        }
        return false;
    }

    public void setServiceDefaultCallee(com.milalia.eptt.core.common.List.Entry entry) {
        if (bound) {
            service.setDefaultCallee(entry);
        }
    }

    public com.milalia.eptt.core.common.List.Entry getServiceDefaultCallee() {
        if (bound) {
            return service.getDefaultCallee();
        }
        return null;
    }

    public void refreshPresence() {
        if (bound) {
            service.refreshPresence();
        }
    }

    protected boolean isTabsHidden() {
        // Goes through getServiceConfiguration, so this check also refreshes the display name
        // mode; with no configuration, tabs count as shown.
        Configuration config = getServiceConfiguration();
        return config != null && config.hideTabs.use;
    }

    /**
     * 30 is used as the ring time when no configuration is available.
     */
    protected int getAlertRingTime() {
        Configuration config = getServiceConfiguration();
        return config != null ? config.alertCallRingTime.use : 30;
    }

    /**
     * With no configuration, the wake lock counts as enabled.
     */
    protected boolean isWakeLockEnabled() {
        Configuration config = getServiceConfiguration();
        return config == null || config.headsetSoundProfile.wakeLock.use;
    }

    public boolean isInPhoneCall() {
        // Mode 2 is AudioManager.MODE_IN_CALL; a missing AudioManager yields mode 0, which reads
        // as not in a call.
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mode = (audioManager != null) ? audioManager.getMode() : 0;
        return mode == 2;
    }

    /**
     * getFirstCall is evaluated twice, so each evaluation queries the call manager's active list
     * again.
     */
    public boolean hasActiveCall() {
        return (getFirstCall() != null) && getFirstCall().isActive();
    }

    public String getContactDepartmentName(ContactList.Entry entry) {
        String department = null;
        // List type 0 is cast to ContactList. entry must be non-null: the log line below reads
        // entry.username even when no contact list is available.
        ContactList contactList = (ContactList) getListByType(0);
        Debugger.i("BA", "getDepartment: " + entry);
        if (contactList != null && contactList.departmentList != null) {
            DepartmentList.Department departmentEntry = contactList.departmentList.getDepartment(
                entry.dId);
            if (departmentEntry != null) {
                department = departmentEntry.name;
            }
        }
        Debugger.i("BA", "getDepartment: " + entry.username + ", " + entry.customer + ", " + department);
        return department;
    }

    public String getGroupDepartmentName(GroupList.Entry groupEntry) {
        String department = null;
        // List type 1 is cast to GroupList; groupEntry is dereferenced only when the list and its
        // department list both exist.
        GroupList groupList = (GroupList) getListByType(1);
        if (groupList != null && groupList.departmentList != null) {
            DepartmentList.Department departmentEntry = groupList.departmentList.getDepartment(
                groupEntry.dId);
            if (departmentEntry != null) {
                department = departmentEntry.name;
            }
        }
        return department;
    }

    /**
     * Called from onServiceConnected after service and bound have been set.
     */
    public interface ConnectedListener {

        void onConnected();
    }

    public interface DisconnectedListener {

        void onDisconnected();
    }

    protected class NoOpDisconnectedListener implements DisconnectedListener {

        @Override
        public void onDisconnected() {
        }
    }
}
