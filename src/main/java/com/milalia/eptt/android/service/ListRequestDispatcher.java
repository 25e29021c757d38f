/*
 * Forwards list edits and list searches to the core session's list manager, and registers one
 * ListManagementDispatcher with that manager so that app listeners attach to the dispatcher
 * instead. Each forwarding method looks the list manager up again on every call. When the manager
 * is null, the request is dropped and the dispatcher receives message 17 with null data.
 * Registration is repeated when adding a listener reports true, so a list manager that appears
 * later still gets the dispatcher.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.client.ListListener;

/**
 * Forwards list management requests to the core list module. When the list module is not
 * available, event 17 is passed to the dispatcher instead.
 */
public class ListRequestDispatcher {
    private CoreService service;
    /**
     * Created once per instance. It holds the app's list listeners and is also the object handed
     * to the core list manager.
     */
    private ListManagementDispatcher voiceDispatcher;

    ListRequestDispatcher(CoreService service) {
        this.service = service;
        voiceDispatcher = new ListManagementDispatcher(service);
        // Registers in the constructor as well, so a list manager present at startup gets the
        // dispatcher at once.
        registerListListener();
    }

    /**
     * Does nothing while the core has no list manager. The constructor and onListUpdate(listener)
     * call it again later.
     */
    void registerListListener() {
        final ListListener lm = service.getCoreInterface().getListManager();
        if (lm != null) {
            lm.setListManagementListener(voiceDispatcher);
        }
    }

    /**
     * @param l
     */
    public void onListUpdate(ListManagementListener l) {
        // Registration is redone only when addListener returns true.
        if (voiceDispatcher.addListener(l)) {
            registerListListener();
        }
    }

    /**
     * @param l
     */
    public void onListRemove(ListManagementListener l) {
        // When removeListener returns true, the core list manager's listener is set to null,
        // detaching the dispatcher. Unlike the other methods, this one checks the session for
        // null.
        if (voiceDispatcher.removeListener(l)) {
            final Session session = service.getCoreInterface();
            if (session != null) {
                final ListListener lm = session.getListManager();
                if (lm != null) {
                    lm.setListManagementListener((ListListener.ListManagementListener) null);
                }
            }
        }
    }

    /**
     * @param l
     */
    public boolean hasListUpdate(ListManagementListener l) {
        return voiceDispatcher.hasListener(l);
    }

    /**
     * @param entry
     */
    public void onListUpdate(ListManagementResponse.LmEntry entry) {
        // Looked up on every call rather than cached, so a list manager created or dropped after
        // construction is seen here.
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            listModule.onLmEntry(entry);
        } else {
            // Without a list manager, the entry is dropped and only message 17 reaches the
            // dispatcher.
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param entries
     */
    public void addContacts(ListManagementResponse.LmEntry[] entries) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            listModule.onLmEntries(entries);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param contacts
     */
    public void removeContacts(ContactList.Entry[] contacts) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // Hands the contacts to the list manager's onContacts.
            listModule.onContacts(contacts);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param groupName
     * @param contacts
     */
    public void createPersonalGroup(String groupName, ContactList.Entry[] contacts) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // Hands the group name and contacts to onContactsFor.
            listModule.onContactsFor(groupName, contacts);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param groupName
     * @param contacts
     */
    public void createMemberGroup(String groupName, ContactList.Entry[] contacts) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // Hands the group name and contacts to onContactsRemoved.
            listModule.onContactsRemoved(groupName, contacts);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param entry
     */
    public void onListRemove(ListManagementResponse.LmEntry entry) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            listModule.onLmEntryRemoved(entry);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param entry
     * @param contacts
     */
    public void addContactsToGroup(GroupList.Entry entry, ContactList.Entry[] contacts) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            listModule.onGroupContacts(entry, contacts);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param entry
     */
    public void hideGroup(GroupList.Entry entry) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // Hands the entry to the list manager's onGroupAdded.
            listModule.onGroupAdded(entry);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param entry
     */
    public void removeGroup(GroupList.Entry entry) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            listModule.onGroupRemoved(entry);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param entry
     */
    public void deleteGroup(GroupList.Entry entry) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // Hands the entry to the list manager's onGroupUpdated.
            listModule.onGroupUpdated(entry);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    public void removeMembers(GroupList.Entry gEntry, GroupMemberList.Entry[] entries) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // The group and its member entries go to onGroupMembers together.
            listModule.onGroupMembers(gEntry, entries);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * @param success
     * @param error
     * @param timeout
     */
    public void searchList(boolean success, String error, int timeout) {
        final ListListener listModule = service.getCoreInterface().getListManager();
        if (listModule != null) {
            // The three arguments pass through unchanged to onListResult.
            listModule.onListResult(success, error, timeout);
        } else {
            voiceDispatcher.onListMessage(17, null);
        }
    }

    /**
     * True while a toggle-mode PTT press stays latched after its key was let go (the soft PTT
     * button latches then, see MainActivity's getLockPttButton); a press being handled is not.
     */
    public boolean isSoftPttActive() {
        // False while the service has no PTT state machine.
        return service.pttStateMachine != null && service.pttStateMachine.isToggleLocked();
    }
}
