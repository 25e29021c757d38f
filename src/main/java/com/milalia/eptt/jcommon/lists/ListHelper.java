/*
 * Static helpers for contact and group list entries. Qualified group names are split into name,
 * owner and group type; users are checked and compared by numeric id or username; contact arrays
 * are filtered into message receivers. Name handling runs from getHumanizedGroupName and
 * getHumanizedGroupNameEx through parseName into parseEntryInfo. That fills an EntryInfo whose
 * getFullName and getFormattedGroupTypeStr turn the parts back into text. The other methods hold
 * no state and are independent of one another.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.internal.DebugLog;

public class ListHelper {
    public static final int INVALID_UID = 65535;

    /**
     * True only for strings of at least three characters that do not start with "000": "12" and
     * "0001" are rejected, "123" passes.
     */
    public static final boolean isValidNumber(String userLower) {
        return userLower != null && userLower.length() > 2 && !userLower.substring(0, 3).equals("000");
    }

    public static String getHumanizedGroupName(String name) {
        // parseName never returns null and always fills name, so this yields the part before the
        // owner separator, e.g. "Team%alice" gives "Team"; null or empty input gives an empty
        // string rather than the argument.
        EntryInfo entry = parseName(name, 0);
        return (entry != null && entry.name != null) ? entry.name : name;
    }

    public static String getHumanizedGroupNameEx(String name, String numTx) {
        EntryInfo entry = parseName(name, 0);

        String owner = "";
        // The owner is shown only for groupType 1, the '%' form: "Team%alice" with numTx "12"
        // gives "Team (alice) [12]", while "Team@bob" gives just "Team".
        if (entry != null && entry.owner != null && entry.groupType == 1) {
            owner = " (" + entry.owner + ")";
        }

        String num = "";
        if (numTx != null && numTx.length() > 0) {
            num = " [" + numTx + "]";
        }

        return ((entry != null && entry.name != null) ? (entry.name + owner) : name) + num;
    }

    public static EntryInfo parseName(String name, int networkType) {
        EntryInfo ei = new EntryInfo();
        ListHelper.parseEntryInfo(ei, name, networkType);
        return ei;
    }

    public static void printList(List l) {
        if (l != null) {
            int i = -1;
            int ltype = l.type;
            // For a group member list its id is logged in place of the type as the second number.
            if (l instanceof GroupMemberList) ltype = ((GroupMemberList)l).id;
            DebugLog.debug6(32, "LIH List ", l.name, " (", l.type, ":", ltype, ")");
            List.ListIterator entries = l.iterator();
            while (entries.hasNext()) {
                List.Entry entry = entries.next();
                DebugLog.debug5(32, "LIH List:  E", ++i, ": ", l.getFullyQualifiedName(entry), ": ", entry.getPresence());
            }
        }
    }

    public static void printListEntry(List.Entry entry) {
        if (entry != null) {
            DebugLog.debug7(32, "LIH Entry: ", entry.getFullyQualifiedName(), ": ", entry.id + ": " + entry.dId, ": ", entry.isBlocked(), ": ", entry.getPresence());
        }
    }

    /**
     * Each element is cast to ContactList.Entry without a check, so another entry type throws
     * ClassCastException.
     */
    public static final MessageReceiver[] contactsToMessageReceivers(List.Entry[] contacts) {
        MessageReceiver[] reciverList = null;
        if (contacts != null) {
            // Two passes: the first counts entries with rxMessages so the array is sized exactly,
            // the second fills it in input order. E.g. three contacts of which two receive
            // messages give a two-element array. Null input, or no receiving contact, gives null
            // rather than an empty array.
            int recvMsgContactCount = 0;
            for (int i = 0; i < contacts.length; i++) {
                if (((ContactList.Entry)contacts[i]).rxMessages ) recvMsgContactCount++;
            }
            if (recvMsgContactCount > 0) {
                reciverList = new MessageReceiver[recvMsgContactCount];
                int recvMsgContactCount2 = 0;
                for (int i = 0; i < contacts.length; i++) {
                    if (((ContactList.Entry)contacts[i]).rxMessages ) {
                        reciverList[recvMsgContactCount2] = new MessageReceiver(contacts[i].id, ((ContactList.Entry)contacts[i]).username);
                        recvMsgContactCount2++;
                    }
                }
            }
        }
        return reciverList;
    }

    public static boolean isRadio(ContactList.Entry entry) {
        if (entry != null) {
            // Only alert calls on with barge calls off counts; any other flag pair, or a null
            // entry, gives false.
            if (!entry.rxBargeCalls && entry.rxAlertCalls) return true;
        }
        return false;
    }

    public static final boolean isValidUser(int id, String username) {
        // A positive id suffices; otherwise a non-empty username is needed, so id 0 with username
        // "" is invalid.
        return id > 0 || (username != null && username.length() > 0);
    }

    public static final boolean isValidUser(CallHistEntry.Participant p) {
        return p != null ? isValidUser(p.userId, p.username) : false;
    }

    public static final boolean isSameUser(int idMain, String usernameMain, int idSec, String usernameSec) {
        // Ids decide only when both are positive; otherwise usernames are compared, so (5, "a", 0,
        // "a") is the same user but (5, "a", 6, "a") is not. A null main username never matches.
        return (idMain > 0 && idSec > 0) ? (idMain == idSec) : (usernameMain != null && usernameMain.equals(usernameSec));
    }

    public static final boolean isSameUser(CallHistEntry.Participant p, int id, String username) {
        if (p != null) return isSameUser(p.userId, p.username, id, username);
        return false;
    }

    public static final ContactList.Entry getContact(List list, int userId, String username) {
        if (list != null) {
            // A positive id takes priority and the username is then ignored; either lookup result
            // is cast to ContactList.Entry.
            if (userId > 0) {
                return (ContactList.Entry)list.getEntryById(userId);
            } else {
                return (ContactList.Entry)list.getEntry(username);
            }
        }
        return null;
    }

    private static void parseEntryInfo(EntryInfo ei, String qualifiedByOwnerName, int networkType) {
        if (qualifiedByOwnerName != null && qualifiedByOwnerName.length() != 0) {
            int ownerSeparator = -1;
            // '%' is checked before '@', so "a@b%c" splits into name "a@b" and owner "c". A
            // separator counts only past index 0, so "%x" stays whole as the name.
            int ownerSeperatorNew = qualifiedByOwnerName.indexOf(37); // '%'

            ei.networkType = networkType;
            if (ownerSeperatorNew > 0) {
                // Group belongs to someone else
                ei.groupType = 1;
                ei.name = qualifiedByOwnerName.substring(0, ownerSeperatorNew);
                ei.owner = qualifiedByOwnerName.substring(ownerSeperatorNew + 1);
            } else {
                ownerSeparator = qualifiedByOwnerName.indexOf(64); // '@'
                if (ownerSeparator > 0) {
                    ei.groupType = 0;
                    ei.name = qualifiedByOwnerName.substring(0, ownerSeparator);
                    ei.owner = qualifiedByOwnerName.substring(ownerSeparator + 1);
                } else {
                    // The ':' form keeps only the part before the colon; owner stays null and
                    // groupType keeps its default 2, so getFullName will not restore the suffix.
                    ownerSeparator = qualifiedByOwnerName.indexOf(58); // ':'
                    if (ownerSeparator > 0) {
                        ei.name = qualifiedByOwnerName.substring(0, ownerSeparator);
                    } else {
                        ei.name = qualifiedByOwnerName;
                    }
                }
            }
        } else {
            ei.name = "";
        }
    }

    /**
     * *********************************************************
     * *** Entry Name Info
     * **********************************************************
     */
    public static class EntryInfo {
        /**
         * Indexed by groupType: 0 gives '@', 1 gives '%', 2 gives no separator, matching how
         * parseEntryInfo sets the type.
         */
        private static final String[] typeSymbol = {"@", "%", ""};

        public String name;
        public int networkType = 0;
        public int groupType = 2;
        public String owner = null;

        public String getFullName() {
            // Group types above 2 fall back to index 2, the empty symbol.
            int type = 2;
            if (this.groupType <= 2) {
                type = this.groupType;
            }

            String grpName = name;
            String ownerName = (owner != null) ? owner : "";
            // E.g. name "Team", groupType 1, owner "alice" gives "Team%alice"; the default
            // groupType 2 with a null owner gives just "Team".
            return grpName + typeSymbol[type] + ownerName;
        }

        public String getFormattedGroupTypeStr() {
            // Any nonzero networkType gives "Remote Group"; with networkType 0, groupType 0 and 1
            // get their own text and every other type stays "Enterprise Group".
            String groupTypeString = "Enterprise Group";
            if (networkType == 0) {
                if (this.groupType == 0) {
                    groupTypeString = "Personal Group";
                } else if (this.groupType == 1) {
                    groupTypeString = "Member Group (owner: " + this.owner + ")";
                }
            } else {
                groupTypeString = "Remote Group";
            }

            return groupTypeString;
        }
    }
}
