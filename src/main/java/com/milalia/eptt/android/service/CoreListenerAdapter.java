package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;

/**
 * Listener to observe core events. Provides empty default implementations so subclasses only
 * override what they need.
 */
public class CoreListenerAdapter {
    public void onMessageReceived(Message message){}
    public void onErrorReported(int errorCode, String errorMessage) {}
    public void onMessageDeliveryStatus(MessageDeliveryStatus messageDeliveryStatus) {}
    public void onCallEventUpdate(int ActiveCallID, int CallEvent, int additionalEventData) {}
    public void onCallStateChanged(boolean isAnyCallActive, int Status, int RemoteFailureReason) {}
    public void onStatusUpdate(int serviceState, int sessionState, int softwareUpdateState) {}
}
