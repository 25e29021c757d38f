/*
 * Base for a named, versioned table of entries held in fixed slots, where any slot may be null.
 * Lookups scan every slot, matching by numeric id or by the entry's fully qualified name, and
 * return the first match. The public accessors are synchronized on the list. Subclasses supply
 * clone, usually built on copyData, which clones each entry, and iterator, which walks the
 * non-null slots. expandListForIndex grows the array when an index falls past its end. dirtyState
 * is transient and starts as DIRTY.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.internal.DebugLog;

import java.io.Serializable;
import java.util.Iterator;

public abstract class List {
	
	public int type;
	public int version;
	public String name;
	public Entry[] entries;
	
	/**
	 * Holds a DirtyState constant; transient, so it is excluded when the object is serialized.
	 */
	public transient int dirtyState;
	
	public List(int maxEntries) {
		type = 0;
		version = 0;
		name = null;
		
		dirtyState = DirtyState.DIRTY;
		
		entries = new Entry[maxEntries];
		for (int i = 0; i < maxEntries; i++) {
			entries[i] = null;
		}
	}
	
	/**
	 * Counts non-null slots, which can be lower than entries.length.
	 */
	public synchronized int getEntryCount() {
		int count = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null) {
				count++;
			}
		}
		
		return count;
	}
	
	public synchronized Entry getEntry(int i) {
		if ((i < 0) || (i >= entries.length)) {
			return null;
		}
		return entries[i];
	}
	
	public synchronized int getIndexOfEntry(String fName) {
		if (fName == null) {
			return -1;
		}
		
		for (int i = 0; i < entries.length; i++) {
			// Matches on the name each entry builds itself, compared case-sensitively.
			if ((entries[i] != null) && (fName.equals(getFullyQualifiedName(entries[i])))) {
				return i;
			}
		}
		
		return -1;
	}
	
	public synchronized int getIndexOfEntry(int id) {
		// Ids of zero or below are never looked up, so stored entries must use positive ids to be
		// found.
		if (id <= 0) {
			return -1;
		}
		
		for (int i = 0; i < entries.length; i++) {
			if ((entries[i] != null) && (entries[i].id == id)) {
				return i;
			}
		}
		
		return -1;
	}
	
	public synchronized Entry getEntryById(int id) {
		int index;
		// Calls other synchronized methods on the same object; Java monitors are reentrant, so
		// this does not block.
		index = getIndexOfEntry(id);
		if (index >= 0) {
			return getEntry(index);
		} else {
			return null;
		}
	}
	
	public synchronized Entry getEntry(String fName) {
		int index;
		index = getIndexOfEntry(fName);
		if (index >= 0) {
			return getEntry(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Not synchronized; the caller must keep l from changing during the copy. Each entry is
	 * cloned, so the copy shares no Entry objects with l, and null slots stay in place.
	 */
	protected void copyData(List l) {
		this.type = l.type;
		this.version = l.version;
		
		if (l.name == null) {
			this.name = null;
		} else {
			this.name = new String(l.name);
		}
		
		this.dirtyState = l.dirtyState;
		this.entries = new Entry[l.entries.length];

		for (int i = 0; i < l.entries.length; i++) {
			if (l.entries[i] != null) {
				this.entries[i] = l.entries[i].clone();
			}
			else {
				this.entries[i] = null;
			}
		}
	}

	@Override
	public abstract List clone(); 

	protected void expandListForIndex(int index) {
		// If we've reached here, entries[index] is -_OUT OF BOUNDS_-.
		DebugLog.debug3(8, "LIST: Expand entries from ", entries.length, " to ", index + 1);
		
		// Example: 4 slots and index 6 give 7 slots, with slots 4 to 6 null. An index below the
		// current length would make the copy loop overrun the new array.
		Entry [] expandedEntries = new Entry[index + 1];
		for (int i = 0; i < entries.length; i++) {
			expandedEntries[i] = entries[i];
		}
		// Replaces the array, so an iterator made earlier keeps reading the old one.
		entries = expandedEntries;
	}
	
	public abstract ListIterator iterator();
	
	public static final class DirtyState {
		public static final int CLEAN = 0;
		public static final int DIRTY = 1;
		public static final int SYNC_FAIL = 2;
		
		public static String getName(int type) {
			switch (type) {
			case CLEAN:
				return "CLEAN";
			case DIRTY:
				return "DIRTY";
			case SYNC_FAIL:
				return "SYNC_FAIL";
			default:
				return "UNKNOWN";
			}
		}
	}
	
	public static final class NetworkType {
		public static final int ESCHAT = 0;
		public static final int POC = 1;
		public static final int AIS = 2;
		public static final int ISSI = 3;
		
		/**
		 * Case-sensitive and exact; an unknown name gives -1, and a null str throws.
		 */
		public static final int parseString(String str) {
			if (str.equals("ESCHAT")) {
				return ESCHAT;
			}
			else if (str.equals("POC")) {
				return POC;
			}
			else if (str.equals("AIS")) {
				return AIS;
			}
			else if (str.equals("ISSI")) {
				return ISSI;
			}
			else {
				return -1;
			}
		}
		
		public static String getName(int val) {
			switch (val) {
			case ESCHAT:
				return "ESCHAT";
			case POC:
				return "POC";
			case AIS:
				return "AIS";
			case ISSI:
				return "ISSI";
			default:
				return "UNKNOWN";
			}
		}
	}
	
	public static final class UnpackStatus {
		public static final int SUCCESS = 0;
		public static final int ERROR_CORRUPT = 1;
	}

	public static abstract class Entry implements Serializable {
		
		private static final long serialVersionUID = -5172321584325483560L;

		public int id;
		public int dId;
		
		/**
		 * Defaults for subclasses that do not support blocking or do-not-disturb: never blocked,
		 * and the setting is ignored.
		 */
		public boolean isBlocked() {
			return false;
		}
		
		public void setDndOn(boolean dnOn) {
			return;
		}
		
		@Override
		public abstract Entry clone();
		
		public abstract int getPresence();
		public abstract String getFullyQualifiedName();
	}
	
	public String getFullyQualifiedName(Entry e) {
		if (e == null) {
			DebugLog.debug0(2, "List.getFullyQualifiedName: null");
			return null;
		} else {
			return e.getFullyQualifiedName();
		}
	}
	
	/**
	 * Walks the non-null slots of the array it was given. It does not follow later growth of the
	 * list, and remove does nothing.
	 */
	public static class ListIterator implements Iterator<Entry> {
		private Entry[] entries;
		private int nextIndex = 0;
		ListIterator(Entry[] entries) {
			this.entries = entries;
		}
		
		@Override
		public boolean hasNext() {
			// Scans ahead without moving nextIndex, so calling it twice in a row gives the same
			// answer.
			for (int i = nextIndex; i < entries.length; i++) {
				if (entries[i] == null) {
					continue;
				}
				return true;
			}
			return false;
		}

		@Override
		public List.Entry next() {
			List.Entry e = null;
			// Skips null slots; once the end is passed it returns null rather than throwing.
			while (e == null && nextIndex < entries.length) {
				e = entries[nextIndex++];
			}
			return e;
		}

		@Override
		public void remove() {
			// noop			
		}
	}
}
