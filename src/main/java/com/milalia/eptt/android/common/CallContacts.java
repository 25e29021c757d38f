/*
 * Resolves the other parties of a call history entry into contact list entries for display.
 */
package com.milalia.eptt.android.common;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.ArrayList;

public class CallContacts {
  public static final ContactList.Entry[] getParticipantContacts(OutgoingCallHistEntry ca, Configuration cfg, List contacts) {
    ContactList.Entry[] drawableParticipants = null;

    ArrayList<ContactList.Entry> tmpDrawableParticipants = new ArrayList<ContactList.Entry>();

    // A missing configuration gives -1, which the sanity check below rejects by returning null.
    int userId = cfg != null ? cfg.userId : -1;
    String username = cfg != null ? cfg.username : null;

    // Sanity check
    if (ca == null || userId < 0 || contacts == null)
      return null;

    ContactList.Entry contact;

    // The participants list takes priority; the originator is used only when that list is null or
    // empty, and the local user is skipped in both cases.
    if (ca.participants != null && ca.participants.size() != 0) {
      for (CallHistEntry.Participant p : ca.participants) {
        if (!ListHelper.isSameUser(p, userId, username)) {
          contact = ListHelper.getContact(contacts, p.userId, p.username);
          // A participant with no matching contact is dropped without notice.
          if (contact != null)
            tmpDrawableParticipants.add(contact);
        }
      }
    } else if (ca.originator != null
        && !ListHelper.isSameUser(ca.originator.userId, ca.originator.username, userId, username)) {
      contact = ListHelper.getContact(contacts, ca.originator.userId, ca.originator.username);
      if (contact != null)
        tmpDrawableParticipants.add(contact);
    }

    // Gives null rather than an empty array when nothing resolved, for example a call whose only
    // participant is the local user.
    if (tmpDrawableParticipants.size() > 0) {
      drawableParticipants = tmpDrawableParticipants.toArray(new ContactList.Entry[]{});
    }

    return drawableParticipants;
  }
}
