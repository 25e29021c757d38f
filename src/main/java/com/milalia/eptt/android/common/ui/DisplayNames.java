/*
 * Turns contact, group, participant and call-history records into the text shown for them. Each
 * person's name goes through formatName, so one process-wide display mode chooses between full
 * names, surname-first, a single name or the bare username. The mode is a static field written by
 * setDisplayNameMode. ServiceBoundActivity.getServiceConfiguration writes it each time it reads a
 * configuration, so names built before that use the initial mode -1, which falls through to
 * usernames. Every name-building method returns an empty string for a null record instead of
 * throwing.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Context;

import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Iterator;

public final class DisplayNames {

    /**
     * Shared by all callers in the process; -1 matches no case in formatName, so until a mode is
     * set every name falls back to the username.
     */
    private static int displayNameMode = -1;

    /**
     * Values 1 to 4 select a format in formatName, and any other value means usernames only; the
     * new mode affects only names built after the call, not strings already returned.
     */
    public static final void setDisplayNameMode(int dispMode) {
        Debugger.s("DNF", "configureDisplayName: " + dispMode);
        DisplayNames.displayNameMode = dispMode;
    }

    public static final String getDisplayName(ContactList.Entry entry) {
        return getDisplayNameWithCustomer(entry, false);
    }

    /**
     * Builds the formatted name, then adds " : alias" only when the alias is non-empty, then "
     * (customer)" when qualify is set and a customer is present; e.g. username "jdoe" in mode -1
     * with alias "Dispatch", customer "north" and qualify true gives "jdoe : Dispatch (north)".
     */
    public static final String getDisplayNameWithCustomer(ContactList.Entry entry, boolean qualify) {
        String externalAlias =
            (entry != null && entry.externalAlias != null && entry.externalAlias.length() > 0
                ? (" : " + entry.externalAlias)
                : "");
        String qualifyName = (qualify && entry != null && entry.customer != null) ? (" (" + entry
            .customer + ")") : "";
        return entry != null ? formatName(entry.username, entry.firstName, entry.lastName)
            + externalAlias + qualifyName : "";
    }

    /**
     * Group names bypass formatName and the display mode; only the external alias suffix is added
     * to getName().
     */
    public static final String getGroupDisplayName(GroupList.Entry group) {
        String externalAlias =
            (group != null && group.externalAlias != null && group.externalAlias.length() > 0
                ? (" : " + group.externalAlias)
                : "");

        return group != null ? group.getName() + externalAlias : "";
    }

    public static final String getGroupMemberDisplayName(GroupMemberList.Entry groupMember) {
        return groupMember != null
            ? formatName(groupMember.username, groupMember.firstName, groupMember.lastName)
            : "";
    }

    public static final String getParticipantDisplayName(Participant participant) {
        return participant != null
            ? formatName(participant.name, participant.firstName, participant.lastName)
            : "";
    }

    /**
     * The result matches getParticipantDisplayName: empty for null, otherwise the formatted name
     * built from name, firstName and lastName.
     */
    public static final String getParticipantDisplayNameFlagged(Participant participant, boolean showContactUnknown) {

        String retVal = "";
        if (participant == null) {
            return retVal;
        }

        retVal = retVal + formatName(participant.name, participant.firstName, participant.lastName);

        return retVal;
    }

    /**
     * callType 1 shows groupName exactly as stored, which can be null. Any other type shows the
     * first participant's formatted name, and the result stays empty when the list is null or its
     * first element is null.
     */
    public static final String getCallHistoryName(CallHistEntry entry) {
        String retVal = "";
        if (entry == null) {
            return retVal;
        }

        if (entry.callType == 1) {
            retVal = entry.groupName;
        } else if (entry.participants != null && entry.participants.get(0) != null) {
            retVal = formatName(entry.participants.get(0).username, entry.participants.get(0).firstName,
                entry.participants.get(0).lastName);
        }
        return retVal;

    }

    /**
     * Only incoming and outgoing entries produce text; other TimedCallHistEntry subtypes give an
     * empty string. Outgoing calls show the originator's username, or the localized unknown
     * string, unless the call was mobile-originated with at least two participants. In that case
     * the names come from the participant list with myId left out.
     */
    public static final String getCallDisplayName(TimedCallHistEntry callHistory, int myId,
        boolean showDetail, Context context) {
        String retVal = "";
        if (callHistory == null) {
            return retVal;
        }

        StringBuilder sb;
        if (callHistory instanceof IncomingCallHistEntry) {
            IncomingCallHistEntry histEntry = ((IncomingCallHistEntry) callHistory);
            retVal = histEntry.groupName;
        } else if (callHistory instanceof OutgoingCallHistEntry) {
            OutgoingCallHistEntry histEntry = ((OutgoingCallHistEntry) callHistory);
            sb = new StringBuilder();
            if (!histEntry.mobileOriginated || histEntry.participants == null
                || histEntry.participants.size() < 2) {
                sb = new StringBuilder(
                    histEntry.originator != null && histEntry.originator.username != null
                        ? histEntry.originator.username
                        : context.getString(UiResources.StringRes.unknown));

            } else {
                boolean ownFound = false;
                // With exactly two participants, the first entry whose userId differs from myId is
                // shown; if every non-null entry matches myId, sb stays empty and the result is an
                // empty string.
                if (histEntry.participants.size() == 2) {
                    // Show the first participant other than ourselves
                    for (CallHistEntry.Participant participant : histEntry.participants) {
                        if (participant != null) {
                            if (participant.userId != myId) {

                                sb = new StringBuilder(
                                    formatName(participant.username, participant.firstName,
                                        participant.lastName));
                                break;
                            }
                        }
                    }
                } else {
                    int index = 0;

                    // The summary count is the participant count minus one, leaving out the local
                    // user; e.g. five participants fill the adhocNames format with 4.
                    if (!showDetail) {
                        sb = new StringBuilder(String.format(
                            context.getString(UiResources.StringRes.adhocNames),
                            histEntry.participants.size() - 1));
                    } else {
                        Iterator<CallHistEntry.Participant> iter = histEntry.participants.iterator();
                        // The separator rule avoids a trailing comma when the local user's entry
                        // is last. Trace with [A, B, self]: ptSize is 2, and A at index 0 gets ",
                        // " since 0 < 1. B at index 1 has a next element, but ownFound is false
                        // and 1 < 1 fails, so no comma; self then sets ownFound. Result "A, B".
                        // With [A, self, B], B is last, so hasNext stops the comma: "A, B".
                        int ptSize = histEntry.participants.size() - 1;
                        while (iter.hasNext()) {
                            CallHistEntry.Participant participant = iter.next();
                            if (participant != null) {
                                if (participant.userId != myId) {
                                    sb.append(formatName(participant.username, participant.firstName,
                                        participant.lastName));
                                    sb.append(iter.hasNext() && (ownFound || index < ptSize - 1)
                                        ? ", " : "");
                                } else {
                                    ownFound = true;
                                }
                            }
                            ++index;
                        }
                    }
                }
            }

            retVal = sb.toString();
        }

        return retVal;
    }

    // Builds the name for the configured display mode, falling back to the username.
    private static final String formatName(String username, String firstName, String lastName) {
        String ret = null;
        switch (displayNameMode) {
            // Mode 1 gives "first last"; a null part becomes empty but the space stays, so first
            // "Ann" with no last name gives "Ann ".
            case 1:
                if ((firstName != null && firstName.length() > 0) || (
                    lastName != null && lastName.length() > 0)) {
                    ret = (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
                }
                break;
            // Mode 2 gives "last, first", e.g. last "Lee" and first "Ann" give "Lee, Ann"; a
            // missing first name leaves "Lee, ".
            case 2:
                if ((firstName != null && firstName.length() > 0) || (
                    lastName != null && lastName.length() > 0)) {
                    ret = (lastName == null ? "" : lastName) + ", " + (firstName == null ? "" : firstName);
                }
                break;
            // Modes 3 and 4 show a single name and require that specific part to be non-empty;
            // otherwise they fall through to the username.
            case 3:
                if (lastName != null && lastName.length() > 0) {
                    ret = lastName;
                }
                break;
            case 4:
                if (firstName != null && firstName.length() > 0) {
                    ret = firstName;
                }
                break;
        }
        // Reached when the mode matches no case or the required name parts are empty; a null
        // username yields an empty string, so this method never returns null.
        if (ret == null) {
            ret = (username == null ? "" : username);
        }
        return ret;
    }
}
