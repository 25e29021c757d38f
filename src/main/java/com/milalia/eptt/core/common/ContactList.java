package com.milalia.eptt.core.common;

import java.io.Serializable;

/**
 * 
 * This class represents a list of contacts.
 * 
 */
public class ContactList extends List {

    /**
     * next() casts to ContactList.Entry, so a slot holding another List.Entry subtype throws
     * ClassCastException.
     */
    public static final class ContactListIterator extends ListIterator {
        public ContactListIterator(List.Entry[] ents) {
            super(ents);
        }

        public Entry next() {
            return (Entry)super.next();
        }
    }

    /**
     * dndOn and presence are transient, so an entry read back from a serialized form has DND off
     * and presence 0, whatever it had when written.
     */
    public static class Entry extends List.Entry implements Serializable {

        /**
         * Keep this fixed, or entries serialized under the old value will no longer deserialize.
         */
        private static final long serialVersionUID = 5639016565243174563L;

        public String username = null; // fully qualified
        
        public String firstName = null;
        public String lastName = null;

        public String countryCode = null;
        public String phoneNumber = null;
        public String emailAddress = null;

        public String customer = null;

        public int    networkType = 0;
        public String networkDisplayName = null;
        public String externalAlias = null;

        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean hasPresence = true;
        public boolean rxAlertCalls = true;
        public boolean rxBargeCalls = true;
        public boolean rxMultiAdhocCalls = true;

        protected boolean blocked = false;

        protected transient boolean dndOn = false;
        public transient int presence = 0;

        /**
         * Copies field by field, including id and dId from the base class. A field added to this
         * class must also be added here, or clones get its default value. Non-null strings are
         * given new instances, and null stays null.
         */
        public Entry clone() {
            Entry ent = new Entry();
            ent.id = this.id;
            ent.dId = this.dId;
            ent.networkType = this.networkType;
            ent.networkDisplayName = this.networkDisplayName;
            ent.externalAlias = this.externalAlias;
            ent.blocked = this.blocked;
            ent.rxMessages = this.rxMessages;
            ent.hasLocation = this.hasLocation;
            ent.hasPresence = this.hasPresence;
            ent.username = this.username == null ? null : new String(this.username);
            ent.firstName = this.firstName == null ? null : new String(this.firstName);
            ent.lastName = this.lastName == null ? null : new String(this.lastName);
            ent.countryCode = this.countryCode == null ? null : new String(this.countryCode);
            ent.phoneNumber = this.phoneNumber == null ? null : new String(this.phoneNumber);
            ent.emailAddress = this.emailAddress == null ? null : new String(this.emailAddress);
            ent.customer = this.customer == null ? null : new String(this.customer);
            ent.dndOn = this.dndOn;
            ent.presence = this.presence;
            ent.rxAlertCalls = this.rxAlertCalls;
            ent.rxBargeCalls = this.rxBargeCalls;
            ent.rxMultiAdhocCalls = this.rxMultiAdhocCalls;
            return ent;
        }

        public String getFullyQualifiedName() {
            return username;
        }

        public int getPresence() {
            return presence;
        }
        
        /**
         * This also overwrites blocked. Turning DND off therefore clears any block set earlier,
         * and turning it on blocks the entry.
         */
        public void setDndOn(boolean dndOn) {
            this.dndOn = dndOn;
            this.blocked = dndOn;
        }

        /**
         * True when either flag is set.
         */
        public boolean isBlocked() {
            return dndOn || blocked;
        }
    }

    public DepartmentList departmentList = null;

    public ContactList() {
        super(895);
        type = 0;
        name = "Contacts";
    }

    public ContactList(int num) {
        super(num);
        type = 0;
        name = "Contacts";
    }

    /**
     * The copy has the same capacity as this list. The department list is cloned only when
     * present; otherwise the copy's stays null.
     */
    public ContactList clone() {
        ContactList result = new ContactList(entries.length);
        result.copyData(this);

        if (this.departmentList != null)
            result.departmentList = this.departmentList.clone();
        return result;
    }

    /**
     * Linear scan by id. Returns -1 when no entry has that id.
     */
    public int getIndex(int id) {
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null && entries[i].id == id)
                return i;
        }
        return -1;
    }

    public Entry getEntry(int pos) {
        return (Entry)super.getEntry(pos);
    }

    public Entry getEntry(String name) {
        return getEntry(getIndexOfEntry(name));
    }

    /**
     * Returns the entry having a specific UID. The UID is a unique number
     * assigned to the contact.
     * 
     * @see Entry#id
     * @param uid UID to look for.
     * @return {@code null} if there is no entry with the given UID; otherwise
     * the entry.
     */
    public Entry getEntryByUid(int uid) {
        return (Entry)getEntryById(uid);
    }

    /**
     * Returns all entries of a contact list department.
     * 
     * @param deptId ID of the department whose entries are searched.
     * @return {@code null} if there are no entries in the department;
     * otherwise list of the entries belonging to the department.
     * @see List.Entry#dId
     */
    public Entry[] getEntriesUnderDepartment(int deptId) {
        // Two passes, count then fill, so the result is exactly as long as the number of matches.
        // Null slots are skipped. When nothing matches, the result is null rather than an empty
        // array.
        Entry[] ents = null;
        int count = 0;
        for (int i = 0; i < entries.length; ++i)
            if (entries[i] != null && entries[i].dId == deptId)
                ++count;
        if (count == 0)
            return null;

        ents = new Entry[count];
        count = 0;
        for (int i = 0; i < entries.length; ++i)
            if (entries[i] != null && entries[i].dId == deptId)
                ents[count++] = (Entry)entries[i];
        return ents;
    }

    /**
     * Returns {@code true} if there is already an entry in the list with same
     * username as the given entry. Can be used to determine that the given name
     * cannot be used.
     * 
     * @param ent The entry, that is checked.
     * @return {@code true} if there is already an entry in the list with same
     *         username as the given entry.
     */
    public boolean hasDuplicateUsername(Entry ent) {
        // The identity test skips the entry itself, so checking an entry already in the list does
        // not report it as its own duplicate. The comparison uses String.equals, so it is
        // case-sensitive.
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null    &&
                entries[i] != ent     &&
                ((Entry)entries[i]).username.equals(ent.username))
            {
                return true;
            }
        }
        return false;
    }

    public ContactListIterator iterator() {
        return new ContactListIterator(entries);
    }
}
