/*
 * Holds the members of one group, identified by id, as a capped list of GroupMemberList.Entry. It
 * offers lookup by user id, typed access by index or name, a copy and an iterator. addRow fills
 * rows: it creates a fresh entry at the given slot, grows the array when the slot lies past its
 * end, parses a colon-separated identity string into the entry's name fields and marks the list
 * dirty. Each entry reports its raw username as its fully qualified name.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class GroupMemberList extends List {
    public int id = 0;
    public DepartmentList departmentList = null;

    public GroupMemberList() {
        // The default capacity is 255 slots; both constructors set the same type code and display
        // name.
        super(255);
        this.type = 3;
        this.name = "Group Member List";
    }

    public GroupMemberList(int maxEntries) {
        super(maxEntries);
        this.type = 3;
        this.name = "Group Member List";
    }

    @Override
    public GroupMemberList.Entry getEntry(int i) {
        return (GroupMemberList.Entry) super.getEntry(i);
    }

    @Override
    public GroupMemberList.Entry getEntry(String name) {
        int ndx = this.getIndexOfEntry(name);
        return this.getEntry(ndx);
    }

    /**
     * Returns the first entry with a matching userId, scanning from slot 0, or null if there is
     * none.
     */
    public GroupMemberList.Entry getEntryByUserId(int userId) {
        for (int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i] != null && ((GroupMemberList.Entry) this.entries[i]).userId == userId) {
                return (GroupMemberList.Entry) this.entries[i];
            }
        }
        return null;
    }

    public void addRow(int index, String fullyQualifiedName, int userId) {
        GroupMemberList.Entry entry = this.getEntry(index);
        if (entry == null) {
            entry = new GroupMemberList.Entry();
            // The slot does not exist yet when index + 1 exceeds the length; with 255 slots, index
            // 255 makes the array grow first.
            if (index + 1 > this.entries.length) {
                this.expandListForIndex(index);
            }
            this.entries[index] = entry;
        } else {
            // An occupied slot is replaced by a new entry rather than updated, so fields not set
            // below, such as emailAddress, return to their defaults.
            entry = new GroupMemberList.Entry();
            this.entries[index] = entry;
        }

        // The entry's id is set to its slot index, so id always matches the entry's position after
        // addRow.
        entry.id = index;
        entry.userId = userId;
        parseEntryInfo(entry, fullyQualifiedName);
        // Each addRow call sets dirtyState to 1.
        this.dirtyState = 1;
    }

    public void dropRow(int groupMemberId) {
    }

    @Override
    public GroupMemberListIterator iterator() {
        return new GroupMemberListIterator(this.entries);
    }

    // Parses "username:firstName:lastName:phoneNumber"
    private static void parseEntryInfo(GroupMemberList.Entry entry, String fullyQualifiedName) {
        // "u1:A:B:100" gives username "u1", firstName "A", lastName "B" and phoneNumber "100"; a
        // null or empty string gives username "".
        if (fullyQualifiedName != null && fullyQualifiedName.length() != 0) {
            int ndx1 = fullyQualifiedName.indexOf(':');
            if (ndx1 > 0) {
                entry.username = fullyQualifiedName.substring(0, ndx1);
                String temp = fullyQualifiedName.substring(ndx1 + 1);
                int ndx2 = temp.indexOf(':');
                // With only one colon, as in "u1:A", just the username is set and the other name
                // fields keep their current values.
                if (ndx2 >= 0) {
                    if (ndx2 == 0) {
                        entry.firstName = "";
                    } else {
                        entry.firstName = temp.substring(0, ndx2);
                    }

                    temp = temp.substring(ndx2 + 1);
                    int ndx3 = temp.indexOf(':');
                    if (ndx3 >= 0) {
                        if (ndx3 == 0) {
                            entry.lastName = "";
                        } else {
                            entry.lastName = temp.substring(0, ndx3);
                        }

                        // The phone number takes the whole remainder, including any further
                        // colons.
                        entry.phoneNumber = temp.substring(ndx3 + 1);
                    }
                }
            } else {
                // When there is no colon, or the string starts with one, the whole string becomes
                // the username.
                entry.username = fullyQualifiedName;
            }

        } else {
            entry.username = "";
        }
    }

    @Override
    public GroupMemberList clone() {
        // The copy keeps this list's capacity and group id.
        GroupMemberList copy = new GroupMemberList(this.entries.length);
        copy.copyData(this);
        if (this.departmentList != null) {
            copy.departmentList = this.departmentList.clone();
        }

        copy.id = this.id;
        return copy;
    }

    public static final class GroupMemberListIterator extends List.ListIterator {
        GroupMemberListIterator(List.Entry[] entries) {
            super(entries);
        }

        @Override
        public GroupMemberList.Entry next() {
            return (GroupMemberList.Entry) super.next();
        }
    }

    public static class Entry extends List.Entry implements Serializable {
        private static final long serialVersionUID = 2932248912974022194L;
        public String username = null;
        public int userId = 0;
        public String firstName = null;
        public String lastName = null;
        public String countryCode = null;
        public String phoneNumber = null;
        public String emailAddress = null;
        public String customer = null;
        public boolean isReceiver = true;
        public boolean canInitiate = true;
        public int talkerPrioirty = 0;
        public boolean listenOnly = false;
        /**
         * presence is transient, so it is 0 after deserialization.
         */
        public transient int presence = 0;

        public Entry() {
        }

        @Override
        public GroupMemberList.Entry clone() {
            GroupMemberList.Entry copy = new GroupMemberList.Entry();
            copy.id = this.id;
            copy.dId = this.dId;
            copy.userId = this.userId;
            // The string fields get new String objects with equal content.
            copy.username = this.username == null ? null : new String(this.username);
            copy.firstName = this.firstName == null ? null : new String(this.firstName);
            copy.lastName = this.lastName == null ? null : new String(this.lastName);
            copy.countryCode = this.countryCode == null ? null : new String(this.countryCode);
            copy.phoneNumber = this.phoneNumber == null ? null : new String(this.phoneNumber);
            copy.emailAddress = this.emailAddress == null ? null : new String(this.emailAddress);
            copy.customer = this.customer == null ? null : new String(this.customer);
            copy.isReceiver = this.isReceiver;
            copy.canInitiate = this.canInitiate;
            copy.talkerPrioirty = this.talkerPrioirty;
            copy.listenOnly = this.listenOnly;
            copy.presence = this.presence;
            return copy;
        }

        @Override
        public String getFullyQualifiedName() {
            return this.username;
        }

        @Override
        public int getPresence() {
            return this.presence;
        }
    }
}
