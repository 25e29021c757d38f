package com.milalia.eptt.android.ui.layout;

import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.TalkBurstRecord;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;

/**
 * The main screen's state, kept by the service so that it outlives a recreated MainActivity:
 * the tab on the left (or only) pane, the right pane's tab, the open message, the contact filter
 * and selection, and the playback position of a recording.
 */
public class PendingMessageState {

    public MainTab current;
    public MainTab rightViewTab;
    public MainTab pendingListViewState;
    public MainTab fallback;
    /** Id of the message to show again, or -1. */
    public int messageId = -1;
    public Message savedMessage;
    public MessageReceiver recipient;
    public ContactList.Entry[] selectedContacts;
    public String searchFilter;
    public String contactFilterText;
    public boolean contactFilterEnabled;
    public boolean restoreDefault;
    public boolean rotationRestart;
    public boolean configurationChanged;
    public boolean rightViewLocked;
    public boolean highlightEnabled;
    public boolean mapDisplayed;
    public boolean deferCenter;
    public float mapZoom = 16.0F;
    public boolean callInProgress;
    public boolean emergencyHandled;
    public TalkBurstRecord playerRecord;

    public PendingMessageState(boolean restoreDefault) {
        this.restoreDefault = restoreDefault;
    }

    /** Back to a fresh start: no tabs chosen, no message, filter or playback kept. */
    public void reset() {
        current = rightViewTab = pendingListViewState = fallback = null;
        messageId = -1;
        savedMessage = null;
        recipient = null;
        selectedContacts = null;
        searchFilter = contactFilterText = null;
        contactFilterEnabled = rotationRestart = configurationChanged = rightViewLocked = false;
        highlightEnabled = mapDisplayed = deferCenter = callInProgress = emergencyHandled = false;
        mapZoom = 16.0F;
        playerRecord = null;
    }
}
