/*
 * Static helpers shared by list screens: a result-code store, readers of checked or focused list
 * items, and lookups from codes to string resources. setResultCode and setErrorCode write the
 * static fields resultCode, resultMessageId and success, which the getters later read, so the last
 * write is what every caller sees. The selection readers prefer the list's checked positions and
 * fall back to the focused item only on devices with feature W. addSelectedContact builds on
 * getSelectedContacts to append one contact to the current selection.
 */
package com.milalia.eptt.android.ui;

import android.util.SparseBooleanArray;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ListViewHelper {
	private static final String TAG = "LH";
	public static int resultCode;
	public static int resultMessageId;
	public static boolean debugMode;
	/**
	 * Set only by the two setters, and true just after result codes 0 and 1.
	 */
	public static boolean success;
	
	// Stores the result code and the message resource that describes it
	public static void setResultCode(final int result) {
		Debugger.i(TAG, "Result code: " + result);
		
		resultCode = result;
		success = false;
		
		// Codes 3 and 12 share a message, and any code not listed, such as 4 or 14, gets the
		// unknown message. For example, 12 gives fail_not_allowed with success false.
		switch(result) {
		case 0:
		case 1:
			resultMessageId = AppResources.string.no_error;
			success = true;
			break;
		case 2:
			resultMessageId = AppResources.string.fail_user_authentication;
			break;
		case 3:
		case 12:
			resultMessageId = AppResources.string.fail_not_allowed;
			break;
		case 5:
			resultMessageId = AppResources.string.fail_server_unavailable;
			break;
		case 7:
			resultMessageId = AppResources.string.fail_contact_list_full;
			break;
		case 8:
			resultMessageId = AppResources.string.fail_group_list_full;
			break;
		case 9:
			resultMessageId = AppResources.string.fail_group_member_list_full;
			break;
		case 10:
			resultMessageId = AppResources.string.fail_global_list_full;
			break;
		case 11:
			resultMessageId = AppResources.string.fail_invalid_group_name;
			break;
		case 13:
			resultMessageId = AppResources.string.fail_no_results;
			break;
		case 15:
			resultMessageId = AppResources.string.fail_username_taken;
			break;
		case 16:
			resultMessageId = AppResources.string.fail_none_found;
			break;
		case 17:
			resultMessageId = AppResources.string.fail_duplicate_name;
			break;
		default:
			resultMessageId = AppResources.string.fail_unknown;
		}
	}
	
	public static void setErrorCode(final int error) {
		Debugger.i(TAG, "Error code: " + error);
		
		// Every error is recorded as result code 14, and error 34 is the only one given its own
		// message.
		resultCode = 14;
		success = false;
		
		switch(error) {
		case 34:
			resultMessageId = AppResources.string.locationManagerFailure;
			break;
		default:
			resultMessageId = AppResources.string.fail_unknown;
		}
	}
	
	final static String stripDomain(final String string) {
		
		if(string == null) {
			return null;
		}
		
		// Without a separator the index stays at the length, so the whole string is returned. '%'
		// wins over '@': 'user%a@b' gives 'user', and 'user@host' also gives 'user'.
		int index = string.length();
		
		if(string.contains("%")) {
			index = string.indexOf('%');
		} else if(string.contains("@")) {
			index = string.indexOf('@');
		}
		
		return string.substring(0, index);
	}
	
	public static int[] getGroupIds(final GroupList list) {
		
		// A null list or entry array gives null, not an empty array.
		if(list == null || list.entries == null) {
			return null;
		}
		
		int i;
		int count = 0;
		
		// Get count of valid group entries
		for(i = 0; i < list.entries.length; ++i) {
			if(list.getEntry(i) != null) {
				++count;
			}
		}
		
		final int[] groupList = new int[count];
		count = 0;
		
		// The second pass skips the same null entries in list order, so the filled array matches
		// the count from the first pass exactly.
		for(i = 0; i < list.entries.length; ++i) {
			final GroupList.Entry entry = list.getEntry(i);
			
			if(entry != null) {
				groupList[count] = entry.id;
				++count;
			}
		}
		
		return groupList;
	}
	
	public static int countSelectedPosition(final ListView listView, final ContactList.Entry selectedContact) {
		// Without a list or a checked-position array the answer is 1, counting only the given
		// contact.
		if(listView == null) {
			return 1;
		}
		
		final SparseBooleanArray posSelected = listView.getCheckedItemPositions();
		
		if(posSelected == null) {
			return 1;
		}
		
		final ListAdapter adapter = listView.getAdapter();
		final int itemCount = adapter.getCount();
		int positionCount = 0;
		boolean selected = false;
		Object selectedItem;
		
		// The contact is matched by reference, not by id. For example, three checked rows that
		// hold it give 3, and three that do not give 4.
		for(int item = 0; item < itemCount; ++item) {
			if(posSelected.get(item)) {
				selectedItem = adapter.getItem(item);
				if(selectedItem != null && !selected
						&& selectedItem instanceof ContactList.Entry
						&& selectedContact == (ContactList.Entry) selectedItem) {
					selected = true; // Selected contact found in the list
				}
				++positionCount;
			}
		}
		
		// If existing selected ones do not contain currently selected contact
		// then increase count by 1.
		if(!selected) {
			positionCount++;
		}
		return positionCount;
	}
	
	public static ContactList.Entry[] addSelectedContact(final ListView listView, final ContactList.Entry contact) {
		// Passing true lets the focused item stand in when nothing is checked.
		final ContactList.Entry[] contacts = getSelectedContacts(listView, true);
		int size = 0;
		
		if(contacts != null) {
			size = contacts.length;
			for(final ContactList.Entry selectedContact : contacts) {
				// A contact already present with the same id returns the existing array unchanged.
				// The contact itself is dereferenced, so it must not be null.
				if(selectedContact != null && contact.id == selectedContact.id)
				// Contact already on list
				{
					return contacts;
				}
			}
		}
		
		// Otherwise the selection is copied into an array one longer, with the contact last; two
		// selected contacts give three entries.
		final ContactList.Entry[] newContacts = new ContactList.Entry[size + 1];
		
		if(contacts != null) {
			for(int i = 0; i < size; ++i) {
				newContacts[i] = contacts[i];
			}
		}
		
		Debugger.s(TAG, "Add " + contact.username + " to list at " + size);
		
		newContacts[size] = contact;
		
		return newContacts;
	}
	
	public static ContactList.Entry[] getSelectedContacts(final ListView listView, final boolean includeSelectedItem) {
		
		if(listView != null) {
			
			Debugger.i(TAG, "getSelectedContacts:  " + listView);
			
			final SparseBooleanArray posSelected = listView.getCheckedItemPositions();
			
			if(posSelected == null) {
				Debugger.i(TAG, "getSelectedContacts: no checked items");
			}
			
			if(posSelected != null) {
				// Checked positions are gathered in adapter order.
				final List<Integer> positionsSelected = new LinkedList<Integer>();
				final ListAdapter adapter = listView.getAdapter();
				Integer position;
				
				for(int item = 0; item < adapter.getCount(); ++item) {
					if(posSelected.get(item)) {
						positionsSelected.add(item);
					}
				}
				
				if(positionsSelected.size() > 0) {
					// The array is sized by checked positions, but non-contact items are skipped
					// without advancing index. Those slots stay null at the end, so callers must
					// check each element.
					final ContactList.Entry[] results = new ContactList.Entry[positionsSelected.size()];
					int index = 0;
					Object selectedItem;
					
					for(final Iterator<Integer> it = positionsSelected.iterator(); it.hasNext();) {
						position = it.next();
						Debugger.i(TAG, "getSelectedContacts: pos: " + position);
						selectedItem = adapter.getItem(position);
						
						if(selectedItem != null && selectedItem instanceof ContactList.Entry) {
							results[index] = (ContactList.Entry) selectedItem;
							Debugger.s(TAG, "Found adding adhoc contact: " + results[index].username);
							++index;
						} else {
							Debugger.w(TAG, "getSelectedContacts: Invalid item at: " + position + ", " + selectedItem);
						}
					}
					
					return results;
				}
			}
		}
		
		// If there are no checked items, see if there is a selected one.
		if(includeSelectedItem && listView != null && PermissionAwareActivity.hasDeviceFeatureW) {
			// Reached when there is no checked array or nothing is checked. The focused item is
			// used only when includeSelectedItem is true and the device has feature W.
			final Object selectedItem = listView.getSelectedItem();
			
			if(selectedItem != null && selectedItem instanceof ContactList.Entry) {
				final ContactList.Entry[] result = new ContactList.Entry[1];
				result[0] = (ContactList.Entry) selectedItem;
				
				Debugger.s(TAG, "Found adhoc contact: " + result[0]);
				
				return result;
			} else {
				Debugger.w(TAG, "getSelectedContacts: Invalid item: " + selectedItem);
			}
		}
		
		return null;
	}
	
	public static GroupList.Entry getSelectedGroup(final ListView listView) {
		
		final SparseBooleanArray posSelected = (listView != null) ? listView.getCheckedItemPositions() : null;
		GroupList.Entry group = null;
		Object groupItem;
		
		// size counts stored keys, which may be set to false. A checked array with no true entries
		// therefore skips the fallback and yields null.
		if(posSelected != null && posSelected.size() > 0) {
			final ListAdapter adapter = listView.getAdapter();
			
			for(int i = 0; i < adapter.getCount(); ++i) {
				// The first checked group in adapter order wins, and later ones are ignored.
				if(posSelected.get(i)) {
					groupItem = adapter.getItem(i);
					if(groupItem != null && groupItem instanceof GroupList.Entry) {
						group = (GroupList.Entry) groupItem;
						break;
					}
				}
			}
		} else if(listView != null && PermissionAwareActivity.hasDeviceFeatureW) {
			groupItem = listView.getSelectedItem();
			if(groupItem != null && groupItem instanceof GroupList.Entry) {
				// This early return skips the log line below.
				return (GroupList.Entry) groupItem;
			}
		}
		
		Debugger.i(TAG, "getSelectedGroup: " + (group == null ? "null" : group.getFullyQualifiedName()));
		return group;
	}
	
	public static MessageMetaData getSelectedMessage(final ListView listView) {
		
		final SparseBooleanArray posSelected = (listView != null) ? listView.getCheckedItemPositions() : null;
		MessageMetaData message = null;
		
		// Same pattern as getSelectedGroup: the first checked message, or else the focused one on
		// devices with feature W.
		if(posSelected != null && posSelected.size() > 0) {
			final ListAdapter adapter = listView.getAdapter();
			for(int i = 0; i < adapter.getCount(); ++i) {
				if(posSelected.get(i)) {
					final Object item = adapter.getItem(i);
					if(item != null && item instanceof MessageMetaData) {
						message = (MessageMetaData) item;
						break;
					}
				}
			}
		} else if(listView != null && PermissionAwareActivity.hasDeviceFeatureW) {
			final Object selectedItem = listView.getSelectedItem();
			if(selectedItem != null && selectedItem instanceof MessageMetaData) {
				return (MessageMetaData) selectedItem;
			}
		}
		
		return message;
	}
	
	public static TimedCallHistEntry getSelectedCommonItem(final ListView listView) {
		final SparseBooleanArray posSelected = (listView != null) ? listView.getCheckedItemPositions() : null;
		// Same pattern for call-history entries, returning null when nothing matches.
		if(posSelected != null && posSelected.size() > 0) {
			final ListAdapter adapter = listView.getAdapter();
			for(int i = 0; i < adapter.getCount(); ++i) {
				if(posSelected.get(i)) {
					final Object item = adapter.getItem(i);
					if(item != null && item instanceof TimedCallHistEntry) {
						return (TimedCallHistEntry) item;
					}
				}
			}
		} else if(listView != null && PermissionAwareActivity.hasDeviceFeatureW) {
			final Object selectedItem = listView.getSelectedItem();
			if(selectedItem != null && selectedItem instanceof TimedCallHistEntry) {
				return (TimedCallHistEntry) selectedItem;
			}
		}

		return null;
	}
	
	/**
	 * @return the resultCode
	 */
	public static int getResultCode() {
		return resultCode;
	}
	
	/**
	 * @return the resultMessageId
	 */
	public static int getResultMessageId() {
		return resultMessageId;
	}
	
	public static final boolean isValidId(final String id) {
		boolean valid = true;
		
		// A null id or one shorter than three characters is invalid. For example, '12' and '0001'
		// are invalid, while '123' is valid.
		if(id != null && id.length() > 2) {
			// Identifiers starting with "000" are not valid
			final String prefix = id.substring(0, 3);
			if(prefix.equals("000")) {
				valid = false;
			}
		} else {
			valid = false;
		}
		
		return valid;
	}
	
	public static final boolean isNotEmpty(final String text) {
		return text != null && text.length() > 0;
	}

	public static final boolean hasUsableAddress(final int number, final String issiAddress) {
		// A positive number is enough on its own. Zero or a negative number needs a non-empty
		// address, so 0 with an empty string gives false.
		return number > 0 || number <= 0 && (issiAddress != null && issiAddress.length() > 0);
	}
	
	public static final int getSourceLabelId(final int type) {
		
		// Types other than 0 to 3 keep the unknown label.
		int labelResId = AppResources.string.unknown;
		
		switch(type) {
		case 3:
			labelResId = AppResources.string.issi;
			break;
		case 0:
			labelResId = AppResources.string.app_name;
			break;
		case 1:
			labelResId = AppResources.string.poc;
			break;
		case 2:
			labelResId = AppResources.string.ais;
			break;
		}
		
		return labelResId;
	}
	
	public static final int getMsgResultTextId(final int result) {
		
		// Results not listed, such as 6 or 99, keep the unknown-failure text.
		int resultId = AppResources.string.msg_result_unknown_fail;
		
		switch(result) {
		case 0:
			resultId = AppResources.string.msg_result_success;
			break;
		case 100:
			resultId = AppResources.string.msg_result_bad_response;
			break;
		case 1:
			resultId = AppResources.string.msg_result_auth_fail;
			break;
		case 2:
			resultId = AppResources.string.msg_result_cmd_fail;
			break;
		case 4:
			resultId = AppResources.string.msg_result_invalid_mid;
			break;
		case 5:
			resultId = AppResources.string.msg_result_invalid_feature;
			break;
		case 3:
			resultId = AppResources.string.msg_result_invalid_params;
			break;
		}
		
		return resultId;
	}
	
	public static final int getPresenceTextId(final int presence) {
		
		// Values outside 0 to 8 keep the unknown presence text.
		int resultId = AppResources.string.presence_unknown;
		
		switch(presence) {
		case 1:
			resultId = AppResources.string.presence_available;
			break;
		case 0:
			resultId = AppResources.string.presence_unavailable;
			break;
		case 2:
			resultId = AppResources.string.presence_in_call;
			break;
		case 3:
			resultId = AppResources.string.presence_dnd;
			break;
		case 4:
			resultId = AppResources.string.presence_not_responding;
			break;
		case 5:
			resultId = AppResources.string.presence_silent;
			break;
		case 6:
			resultId = AppResources.string.presence_urgent_comm_only;
			break;
		case 7:
			resultId = AppResources.string.presence_circuit_call;
			break;
		case 8:
			resultId = AppResources.string.presence_signed_out;
			break;
		}
		
		return resultId;
	}
}
