/*
 * Manages group entries in a capped list, with lookups by group id, by name and by department,
 * plus a copy and an iterator that return GroupList.Entry. Entries live in the inherited entries
 * array, which can hold null slots, so every scan here skips nulls. The nested holder classes map
 * the integer codes for group type, initiate type and call-cleanup condition to and from their
 * names. updateGroupTypes uses the first two to reclassify enterprise entries, and each Entry
 * stores these codes as plain ints. Entry also splits its stored name into a group part and an
 * owner part around a separator character.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class GroupList extends List {
    /**
     * clone passes this through DepartmentList.clone instead of assigning the reference to the
     * copy.
     */
    public DepartmentList departmentList = null;

    public GroupList() {
        // The default capacity is 511 slots; both constructors set the same type code and display
        // name.
        super(511);
        type = 1;
        name = "Groups";
    }

    public GroupList(int maxEntries) {
        super(maxEntries);
        type = 1;
        name = "Groups";
    }

    @Override
    public GroupList.Entry getEntry(int i) {
        return (GroupList.Entry) super.getEntry(i);
    }

    /**
     * Linear scan that returns the first entry with a matching id, so with duplicate ids the one
     * at the lowest index wins; null means no match.
     */
    public GroupList.Entry getEntryByGid(int gid) {
        for (int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i] != null && (this.entries[i]).id == gid) {
                return (GroupList.Entry) this.entries[i];
            }
        }
        return null;
    }

    @Override
    public GroupList.Entry getEntry(String name) {
        // Resolves the name through the inherited index lookup and then reuses the index getter,
        // so a miss behaves however those two calls handle it.
        int index = this.getIndexOfEntry(name);
        return this.getEntry(index);
    }

    /**
     * Two passes over the array: the first counts the matches so the result array can be sized
     * exactly, and the second fills it in slot order.
     */
    public GroupList.Entry[] getEntriesUnderDepartment(int did) {
        int count = 0;
        int j;
        for (j = 0; j < this.entries.length; ++j) {
            if (this.entries[j] != null && this.entries[j].dId == did) {
                ++count;
            }
        }
        if (count == 0) {
            // Returns null rather than an empty array when the department has no groups, so
            // callers must check for null.
            return null;
        } else {
            GroupList.Entry[] retVal = new GroupList.Entry[count];
            // The counter is reset and reused as the write position; with matches in slots 2 and 5
            // the result is [entries[2], entries[5]].
            count = 0;
            for (j = 0; j < this.entries.length; ++j) {
                if (this.entries[j] != null && this.entries[j].dId == did) {
                    retVal[count] = (GroupList.Entry) this.entries[j];
                    ++count;
                }
            }
            return retVal;
        }
    }

    @Override
    public GroupListIterator iterator() {
        return new GroupListIterator(this.entries);
    }

    @Override
    public GroupList clone() {
        // The copy gets the same capacity as this list, entries.length rather than the number of
        // used slots, so that slot positions line up.
        GroupList copy = new GroupList(this.entries.length);
        copy.copyData(this);
        if (this.departmentList != null) {
            copy.departmentList = this.departmentList.clone();
        }
        return copy;
    }

    /**
     * Only ENTERPRISE entries change. Those that don't alert members become SURVEILLANCE, and
     * those that do and allow anyone to initiate become DISPATCH. Because changed entries are no
     * longer ENTERPRISE, a second call leaves them alone.
     */
    public void updateGroupTypes() {
        for (int i = 0; i < this.entries.length; ++i) {
            GroupList.Entry entry = (GroupList.Entry) this.entries[i];
            if (entry != null && entry.groupType == GroupType.ENTERPRISE) {
                if (!entry.alertGroupMembers) {
                    entry.groupType = GroupType.SURVEILLANCE;
                } else if (entry.initiateType == InitiateType.ANYONE) {
                    entry.groupType = GroupType.DISPATCH;
                }
            }
        }

    }

    public static final class CleanupCallCondition {
        public static final int WITHOUT_INITIATOR = 0;
        public static final int WITH_ONE_OR_LESS_MEMBER = 1;
        public static final int WITH_ZERO_MEMBERS = 2;

        public CleanupCallCondition() {
        }

        public static String getName(int condition) {
            switch (condition) {
                case 0:
                    return "WITHOUT_INITIATOR";
                case 1:
                    return "WITH_ONE_OR_LESS_MEMBER";
                case 2:
                    return "WITH_ZERO_MEMBERS";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Returns the matching constant, or -1 for any other string; a null argument throws
         * NullPointerException at hashCode.
         */
        public static int parseString(String condition) {
            byte index = -1;
            // The hash value only narrows down the candidates, and equals confirms the match, so a
            // different string with the same hash still falls through to -1.
            switch (condition.hashCode()) {
                case 11118392:
                    if (condition.equals("WITHOUT_INITIATOR")) {
                        index = 0;
                    }
                    break;
                case 133725499:
                    if (condition.equals("WITH_ZERO_MEMBERS")) {
                        index = 2;
                    }
                    break;
                case 2003653334:
                    if (condition.equals("WITH_ONE_OR_LESS_MEMBER")) {
                        index = 1;
                    }
            }

            // Maps the matched position to the public constant, with -1 meaning no name matched.
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                default:
                    return -1;
            }
        }
    }

    public static final class InitiateType {
        public static final int OWNER = 0;
        public static final int MEMBER = 1;
        public static final int ANYONE = 2;
        public static final int BROADCAST = 3;

        public static String getName(int type) {
            switch (type) {
                case 0:
                    return "OWNER";
                case 1:
                    return "MEMBER";
                case 2:
                    return "ANYONE";
                case 3:
                    return "BROADCAST";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Works the same way as CleanupCallCondition.parseString: the hash narrows the candidates,
         * equals confirms, and any unmatched string gives -1.
         */
        public static int parseString(String type) {
            byte index = -1;
            switch (type.hashCode()) {
                case -2024440166:
                    if (type.equals("MEMBER")) {
                        index = 1;
                    }
                    break;
                case 75627155:
                    if (type.equals("OWNER")) {
                        index = 0;
                    }
                    break;
                case 1167718561:
                    if (type.equals("BROADCAST")) {
                        index = 3;
                    }
                    break;
                case 1935659258:
                    if (type.equals("ANYONE")) {
                        index = 2;
                    }
            }

            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                default:
                    return -1;
            }
        }
    }

    public static final class GroupType {
        public static final int PERSONAL = 0;
        public static final int MEMBER = 1;
        public static final int ENTERPRISE = 2;
        public static final int BROADCAST = 3;
        public static final int DISPATCH = 4;
        public static final int SURVEILLANCE = 5;

        public GroupType() {
        }

        public static String getName(int type) {
            switch (type) {
                case 0:
                    return "PERSONAL";
                case 1:
                    return "MEMBER";
                case 2:
                    return "ENTERPRISE";
                case 3:
                    return "BROADCAST";
                case 4:
                    return "DISPATCH";
                case 5:
                    return "SURVEILLANCE";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Returns -1 for an unknown name; a null argument throws NullPointerException from the
         * string switch.
         */
        public static int parseString(String type) {
            switch (type) {
                case "PERSONAL":
                    return 0;
                case "MEMBER":
                    return 1;
                case "ENTERPRISE":
                    return 2;
                case "BROADCAST":
                    return 3;
                case "DISPATCH":
                    return 4;
                case "SURVEILLANCE":
                    return 5;
                default:
                    return -1;
            }
        }
    }

    public static final class GroupListIterator extends List.ListIterator {
        GroupListIterator(List.Entry[] entries) {
            super(entries);
        }

        @Override
        public GroupList.Entry next() {
            return (GroupList.Entry) super.next();
        }
    }

    /**
     * One group's settings; its codes for group type, initiate type and cleanup condition use the
     * constants of the nested holder classes above.
     */
    public static class Entry extends List.Entry implements Serializable {
        private static final long serialVersionUID = -8952336162770109013L;
        public int version = 0;
        public String name = null;
        public int groupType;
        public String description;
        public String customer;
        public int priority;
        public int initiateType;
        public boolean canInitiate;
        public boolean joinCallInProgress;
        public boolean editorOption;
        public boolean visibilityOption;
        public boolean alertGroupMembers;
        public int cleanupCallCondition;
        public int floorTakenDuration;
        public int callIdleTimeout;
        public int networkType;
        public String networkDisplayName;
        public String externalAlias;
        public boolean rxMessages;
        public boolean hasLocation;
        public boolean viewGroupAllowed;
        public boolean listenOnly;
        /**
         * getName and getOwner look for index 1 ("%") first and fall back to index 0 ("@") only
         * when it is absent.
         */
        protected static final String[] typeSymbol = new String[]{"@", "%", ""};
        protected boolean blocked;
        public MessageTemplate[] messageTemplates;
        /**
         * dndOn and presence are transient, so a deserialized entry has false and 0 for them.
         */
        protected transient boolean dndOn;
        public transient int presence;

        public Entry() {
            // The defaults are ENTERPRISE (2) as group type, MEMBER (1) as initiate type and
            // WITH_ONE_OR_LESS_MEMBER (1) as cleanup condition.
            this.groupType = 2;
            this.description = null;
            this.customer = null;
            this.priority = 0;
            this.initiateType = 1;
            this.canInitiate = true;
            this.joinCallInProgress = true;
            this.editorOption = true;
            this.visibilityOption = true;
            this.alertGroupMembers = true;
            this.cleanupCallCondition = 1;
            this.floorTakenDuration = 30;
            this.callIdleTimeout = 30;
            this.networkType = 0;
            this.networkDisplayName = null;
            this.externalAlias = null;
            this.rxMessages = true;
            this.hasLocation = true;
            this.viewGroupAllowed = true;
            this.listenOnly = false;
            this.blocked = false;
            this.messageTemplates = null;
            this.dndOn = false;
            this.presence = 0;
        }

        /**
         * A non-zero networkType always gives "Remote Group"; otherwise group types 2, 4 and 5,
         * and any unknown code, fall through to "Enterprise Group".
         */
        public String getFormattedGroupTypeStr() {
            String typeStr = "Enterprise Group";
            if (this.networkType == 0) {
                if (this.groupType == 0) {
                    typeStr = "Personal Group";
                } else if (this.groupType == 1) {
                    typeStr = "Member Group (owner: " + this.getOwner() + ")";
                } else if (this.groupType == 3) {
                    typeStr = "Broadcast Group";
                }
            } else {
                typeStr = "Remote Group";
            }

            return typeStr;
        }

        @Override
        public GroupList.Entry clone() {
            GroupList.Entry copy = new GroupList.Entry();
            copy.id = this.id;
            copy.dId = this.dId;
            copy.version = this.version;
            copy.networkType = this.networkType;
            copy.networkDisplayName = this.networkDisplayName;
            copy.externalAlias = this.externalAlias;
            copy.rxMessages = this.rxMessages;
            copy.hasLocation = this.hasLocation;
            copy.blocked = this.blocked;
            // The string fields get new String objects with equal content.
            copy.name = this.name == null ? null : new String(this.name);
            copy.groupType = this.groupType;
            copy.description = this.description == null ? null : new String(this.description);
            copy.customer = this.customer == null ? null : new String(this.customer);
            copy.priority = this.priority;
            copy.initiateType = this.initiateType;
            copy.canInitiate = this.canInitiate;
            copy.joinCallInProgress = this.joinCallInProgress;
            copy.editorOption = this.editorOption;
            copy.visibilityOption = this.visibilityOption;
            copy.alertGroupMembers = this.alertGroupMembers;
            copy.cleanupCallCondition = this.cleanupCallCondition;
            copy.floorTakenDuration = this.floorTakenDuration;
            copy.callIdleTimeout = this.callIdleTimeout;
            copy.viewGroupAllowed = this.viewGroupAllowed;
            copy.listenOnly = this.listenOnly;
            copy.dndOn = this.dndOn;
            copy.presence = this.presence;
            if (this.messageTemplates == null) {
                copy.messageTemplates = null;
            } else {
                int length = this.messageTemplates.length;
                copy.messageTemplates = new MessageTemplate[length];

                for (int i = 0; i < length; ++i) {
                    // Each template is cloned on its own into a new array, so the copy and the
                    // original never share the array.
                    copy.messageTemplates[i] = this.messageTemplates[i].clone();
                }
            }

            return copy;
        }

        @Override
        public String getFullyQualifiedName() {
            // Returns the full stored name, including any owner suffix that getName removes.
            return this.name;
        }

        public String getName() {
            if (this.name != null) {
                // For "Team%ann", getName gives "Team" and getOwner gives "ann".
                int ndx = this.name.indexOf(typeSymbol[1]);
                if (ndx < 0) {
                    ndx = this.name.indexOf(typeSymbol[0]);
                }

                // Only a separator after the first character counts, so a name that starts with
                // the separator is returned whole.
                if (ndx > 0) {
                    return this.name.substring(0, ndx);
                }
            }

            return this.name;
        }

        public String getOwner() {
            if (this.name != null) {
                int ndx = this.name.indexOf(typeSymbol[1]);
                if (ndx < 0) {
                    ndx = this.name.indexOf(typeSymbol[0]);
                }

                if (ndx > 0) {
                    // Everything after the first separator found is the owner; with no usable
                    // separator the owner is the empty string.
                    return this.name.substring(ndx + 1);
                }
            }

            return "";
        }

        @Override
        public int getPresence() {
            return this.presence;
        }

        @Override
        public void setDndOn(boolean dndOn) {
            // Both flags are set together, so setDndOn(false) also clears blocked.
            this.dndOn = dndOn;
            this.blocked = dndOn;
        }

        @Override
        public boolean isBlocked() {
            // An entry is blocked if either flag is set.
            return this.dndOn || this.blocked;
        }
    }
}
