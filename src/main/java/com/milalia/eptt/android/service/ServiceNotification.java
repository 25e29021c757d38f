package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.MessageMetaData;

import java.util.List;

/**
 * CoreService calls these methods to drive its notifications. messageNotify gets showOldMessages
 * true for the startup republish and false for newly delivered messages.
 */
public interface ServiceNotification {

    /**
     * Interface definition for callbacks from the CoreService to be used for updating
     * the notifications from the CoreService.
     */

    enum Status {
        /**
         * These values are passed to statusUpdate.
         */
        NORMAL,
        DND,
        ERROR
    }

    void startPttCall(String peerId, int displayMode, String highlightText);
    void updatePttCall(int displayMode, String highlightText);
    void endPttCall();

    void pttKeyPressed();

    /**
     * Update the service status.
     */
    void statusUpdate(Status status, int messageCount);

    /**
     * Show the new message event
     *
     */
    void messageNotify(int count, int unopened, List<MessageMetaData> messages, boolean showOldMessages);

    /**
     * Show a missed call event
     *
     */
    void missedCallNotify(CallHistEntry lastCall);

    /**
     * Show a software update notification
     *
     */
    void softwareUpdateNotify(int versionCode, boolean wantsAutoMode);

    /**
     * Set the pointer to the CoreService
     *
     */
    void setCoreService(CoreService coreService);

    void notifySpeakerMode();
    void notifyEarpieceMode();

    void sessionUpdate(int sessionState);

}
