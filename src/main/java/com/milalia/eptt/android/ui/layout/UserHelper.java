/*
 * Static helpers for list and call-history screens. They cover right-to-left detection from a
 * boolean app resource, identity checks that reduce each list or call type to an id and name pair
 * passed to ListHelper, display names for contacts and groups, and finding or redialing the other
 * party of a logged call through CallContacts and CallManager2. Shared input filters and a numeric
 * key listener for text fields are also exposed. No state is kept between calls beyond those three
 * constant fields.
 */
package com.milalia.eptt.android.ui.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.milalia.eptt.android.common.CallContacts;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.CallManager2;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Internationalization;
import com.milalia.eptt.jcommon.lists.ListHelper;

/**
 * This class contains some utility methods for UI user values
 */
public class UserHelper {
	
	/**
	 * Returns false for a null view; otherwise the answer comes from the view's Context through
	 * isRtl.
	 */
	public static final boolean isViewRtl(View view) {
		boolean result = false;
		if (view != null) {
			result = isRtl(view.getContext());
		}
		return result;
	}
	
	public static final boolean isRtl(Context ctx) {
		boolean result = false;
		if (ctx != null) {
			// Direction comes from a boolean configuration resource rather than from the locale,
			// and a null Context counts as left-to-right.
			result = ctx.getResources().getBoolean(AppResources.AppConfig.rtl);
		}
		return result;
	}
	
	public static final boolean isLeftToRight(Context ctx) {
		return !isRtl(ctx);
	}

	/** Whether the contact list holds a contact with the entry's id. */
	public static final boolean containsContact(ContactList contacts, ContactList.Entry entry) {
		return contacts != null && entry != null && contacts.getEntryById(entry.id) != null;
	}

	/**
	 * Returns null when ctx is null or the id cannot be resolved; a found drawable is marked
	 * auto-mirrored so it flips in right-to-left layouts.
	 */
	public static final Drawable getMirroredDrawable(Context ctx, int id) {
		Drawable result = null;
		if (ctx != null) {
			try {
				Resources res = ctx.getResources();
				result = res.getDrawable(id);
				try {
					result.setAutoMirrored(true);
				} catch (Resources.NotFoundException e) {
				}
			} catch (Resources.NotFoundException e) {
			}
		}
		return result;
	}
	
	/**
	 * The isSame helpers return false for a null object and otherwise pass its id and name fields
	 * to isSameUser. Each type keeps these in differently named fields, such as userId with
	 * username, userId with name, or uid with username.
	 */
	public static final boolean isSameLocationUser(NamedLocationInfo info, int userId, String username) {
		if (info != null) {
			return isSameUser(info.userId, info.username, userId, username);
		}
		return false;
	}
	
	public static final boolean isSameCallParticipant(Participant participant, int userId, String username) {
		if (participant != null) {
			return isSameUser(participant.userId, participant.name, userId, username);
		}
		return false;
	}
	
	public static final boolean isSameHistParticipant(CallHistEntry.Participant participant1, int userId, String username) {
		return ListHelper.isSameUser(participant1, userId, username);
	}

	public static final boolean isSameMessageSender(MessageReceiver one, int userId, String username) {
		if (one != null) {
			return isSameUser(one.uid, one.username, userId, username);
		}
		return false;
	}
	
	public static final boolean isSameGroupMember(GroupMemberList.Entry member, int userId, String username) {
		if (member != null) {
			return isSameUser(member.userId, member.username, userId, username);
		}
		return false;
	}

	public static final boolean areSameGroupMember(GroupMemberList.Entry one, GroupMemberList.Entry two) {
		if (one != null && two != null) {
			return isSameUser(one.userId, one.username, two.userId, two.username);
		}
		return false;
	}
	
	/**
	 * Entries match only when both belong to the same subclass. Mixing a contact with a group,
	 * passing null, or using any other List.Entry subtype gives false. Contacts and groups compare
	 * the shared id with username or name, and group members compare userId with username.
	 */
	public static final boolean areSameListEntry(List.Entry one, List.Entry two) {
		boolean result = false;
		if (one instanceof ContactList.Entry && two instanceof ContactList.Entry) {
			result = isSameUser(one.id, ((ContactList.Entry) one).username, two.id, ((ContactList.Entry) two).username);
		} else if (one instanceof GroupList.Entry && two instanceof GroupList.Entry) {
			result = isSameUser(one.id, ((GroupList.Entry) one).name, two.id, ((GroupList.Entry) two).name);
		} else if (one instanceof GroupMemberList.Entry && two instanceof GroupMemberList.Entry) {
			GroupMemberList.Entry one1 = (GroupMemberList.Entry) one;
			GroupMemberList.Entry two1 = (GroupMemberList.Entry) two;
			result = isSameUser(one1.userId, one1.username, two1.userId, two1.username);
		}
		return result;
	}

	/**
	 * Every identity comparison here ends up at this call, so the rule for matching ids and names
	 * is defined in ListHelper.
	 */
	public static final boolean isSameUser(int id1, String username1, int id2, String username2) {
		return ListHelper.isSameUser(id1, username1, id2, username2);
	}
	
	public static final boolean isValidUser(int id, String username) {
		return ListHelper.isValidUser(id, username);
	}

	public static final boolean isValidCallParticipant(CallHistEntry.Participant participant) {
		return ListHelper.isValidUser(participant);
	}

	/**
	 * Returns null for a null item.
	 */
	public static String getDisplayUsername(ContactList.Entry item, ContactList contactList) {
		String username = null;
		if (item != null) {
			username = item.username;
			/*
			 *  Under rare circumstances, a contact may have the same name.
			 *  Append the customer id in these cases, so we do not mistakenly
			 *   confuse the two contacts.
			 */
			if (contactList != null && contactList.hasDuplicateUsername(item)) {
				// Example: two contacts named alex whose customer values are 7 and 9 display as
				// alex (7) and alex (9).
				username += " (" + item.customer + ")";
			}
		}
		
		return username;
	}

	/**
	 * Returns fallback for a null entry. The stored group name is parsed by ListHelper into a name
	 * and an owner, and an empty parsed name is replaced by fallback.
	 */
	public static final String getGroupDisplayName(IncomingCallHistEntry histEntry, String fallback) {
		String groupDisplayName = fallback;
		if (histEntry != null) {
			ListHelper.EntryInfo entryInfo = ListHelper.parseName(histEntry.groupName, 0);
			String displayGroupName = fallback;
			if (entryInfo.name != null && entryInfo.name.length() > 0) {
				displayGroupName = entryInfo.name;
			}
			if (histEntry.originator != null && histEntry.originator.username != null) {
				// A known originator username leads, so originator bob in group sales gives bob
				// (sales). Without one, the word Group is prefixed, followed by the owner in
				// parentheses when parsing found an owner.
				displayGroupName = histEntry.originator.username + " (" + displayGroupName + ")";
			} else {
				if (entryInfo.owner != null) {
					displayGroupName = "Group " + displayGroupName + " (" + entryInfo.owner + ")";
				} else {
					displayGroupName = "Group " + displayGroupName;
				}
			}
			groupDisplayName = displayGroupName;
		}
		
		return groupDisplayName;
	}

	public static void addLinks(TextView textView) {
		if (textView != null) {
			// map addresses are left out on these devices
			int linkMask = DeviceChecks.isGalmerioE4710() ? (Linkify.ALL & ~Linkify.MAP_ADDRESSES) : Linkify.ALL;

			try {
				Linkify.addLinks(textView, linkMask);
			} catch (Exception e) {
				// catches odd exceptions from Linkify
			}
		}
	}

	/**
	 * defaultValue is just the boolean to render as the true or false string; ctx is used without
	 * a null check.
	 */
	public static final CharSequence getBooleanText(boolean defaultValue, Context ctx) {
		int resId = defaultValue ? AppResources.ResourceStrings.trueString : AppResources.ResourceStrings.falseString;
		CharSequence result = ctx.getResources().getText(resId);
		return result;
	}

	/**
	 * Only OutgoingCallHistEntry instances that are mobile originated with more than two
	 * participants count; three participants qualify, two do not.
	 */
	public static final boolean isConferenceCall(TimedCallHistEntry entry) {
		boolean result = false;
		if (entry != null) {
			if (entry instanceof OutgoingCallHistEntry && entry.mobileOriginated &&
					entry.participants != null && entry.participants.size() > 2) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The other party is the originator when its id differs from the configured user, else the
	 * first non-null participant with a different id. A null result comes back unless there is a
	 * contact list, an OutgoingCallHistEntry and a config userId of at least 0.
	 */
	public static final ContactList.Entry findContactForCall(TimedCallHistEntry entry, Configuration config, ContactList contactList, boolean create) {
		ContactList.Entry result = null;
		int myUserId = config != null ? config.userId : -1;
		if (contactList != null && entry instanceof OutgoingCallHistEntry && myUserId >= 0) {
			int targetUserId = -1;
			String targetUsername = null;
			if (entry.originator != null && entry.originator.userId != myUserId) {
				targetUserId = entry.originator.userId;
				targetUsername = entry.originator.username;
			} else if (entry.participants != null) {
				for (CallHistEntry.Participant participant : entry.participants) {
					if (participant != null && participant.userId != myUserId) {
						targetUserId = participant.userId;
						targetUsername = participant.username;
						break;
					}
				}
			}
			// A target id still at -1 means no other party was found, so the lookup is skipped.
			if (targetUserId >= 0) {
				result = (ContactList.Entry) contactList.getEntryById(targetUserId);
			}
			// With create set and no match, a new entry is built from the same party search and is
			// not added to contactList here; if no other party exists it carries id -1 and a null
			// username.
			if (result == null && create) {
				if (entry.originator != null && entry.originator.userId != myUserId) {
					targetUserId = entry.originator.userId;
					targetUsername = entry.originator.username;
				} else if (entry.participants != null) {
					for (CallHistEntry.Participant participant : entry.participants) {
						if (participant != null && participant.userId != myUserId) {
							targetUserId = participant.userId;
							targetUsername = participant.username;
							break;
						}
					}
				}

				result = new ContactList.Entry();
				result.id = targetUserId;
				result.username = targetUsername;
			}
		}
		return result;
	}

	/**
	 * Returns false unless all four arguments are non-null. Contacts from CallContacts start a
	 * contact call. Otherwise an entry that is not mobile originated redials a valid originator,
	 * and a mobile-originated one redials only the non-self participant of a two-party call.
	 */
	public static final boolean dispatchCallTarget(OutgoingCallHistEntry entry, Configuration config, List list, CallManager2 callMgr) {
		boolean result = false;

		if (entry != null && config != null && list != null && callMgr != null) {
			ContactList.Entry[] callTargets = CallContacts.getParticipantContacts(entry, config, list);
			// Success is assumed here, and each branch below that cannot place a call sets it back
			// to false.
			result = true;
			if (callTargets != null) {
				callMgr.startContactCall(callTargets);
			} else {
				if (!entry.mobileOriginated) {
					if (entry.originator != null && isValidCallParticipant(entry.originator)) {
						callMgr.startCallTo(0, entry.originator.userId, entry.originator.username);
					} else {
						result = false;
					}
				} else {
					if (entry.participants != null && entry.participants.size() == 2) {
						CallHistEntry.Participant target = null;
						for (CallHistEntry.Participant participant : entry.participants) {
							if (participant != null && participant.userId != config.userId) {
								target = participant;
								break;
							}
						}

						if (target != null) {
							callMgr.startCallTo(0, target.userId, target.username);
						} else {
							result = false;
						}
					} else {
						result = false;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Uses the same party selection as dispatchCallTarget, but resolves the party through
	 * ListHelper.getContact and returns a one-element array instead of calling. The result is null
	 * when nothing matches.
	 */
	public static final ContactList.Entry[] getCallContacts(OutgoingCallHistEntry entry, Configuration config, List list) {
		ContactList.Entry[] contacts = null;
		if (entry != null && config != null && list != null) {
			contacts = CallContacts.getParticipantContacts(entry, config, list);
			if (contacts == null) {
				if (!entry.mobileOriginated) {
					// Here the originator only needs a positive id or a non-empty username, not
					// the isValidCallParticipant check.
					if (entry.originator != null && (entry.originator.userId > 0 || (entry.originator.username != null && entry.originator.username.length() > 0))) {
						ContactList.Entry contact = ListHelper.getContact(list, entry.originator.userId, entry.originator.username);
						if (contact != null) {
							contacts = new ContactList.Entry[] {
									contact
							};
						}
					}
				} else {
					if (entry.participants != null && entry.participants.size() == 2) {
						CallHistEntry.Participant target = null;
						for (CallHistEntry.Participant participant : entry.participants) {
							if (participant != null && participant.userId != config.userId) {
								target = participant;
								break;
							}
						}

						if (target != null) {
							ContactList.Entry contact = ListHelper.getContact(list, target.userId, target.username);
							if (contact != null) {
								contacts = new ContactList.Entry[] {
										contact
								};
							}
						}
					}
				}
			}
		}
		return contacts;
	}

	/**
	 * Returns 0 for an invalid id and name pair, a null list or no match. The lookup is by id
	 * first and falls back to the name only when the id finds nothing.
	 */
	public static final int getGroupNetworkType(int id, String name, GroupList groupList) {
		int result = 0;
		if (isValidUser(id, name) && groupList != null) {
			GroupList.Entry groupEntry = (GroupList.Entry) groupList.getEntryById(id);
			if (groupEntry == null) {
				groupEntry = groupList.getEntry(name);
			}
			if (groupEntry != null) {
				result = groupEntry.networkType;		
			}
		}
		return result;
	}

	/**
	 * True only for group type 2 or 3 together with initiate type 3; a null group gives false.
	 */
	public static final boolean isPersistentGroup(GroupList.Entry group) {
		boolean result = group != null && (group.groupType == 2 || group.groupType == 3)
				&& group.initiateType == 3;
		return result;
	}
	
	/**
	 * Rejects the whole inserted text if any character is at or above 256, outside Latin-1.
	 * Returning an empty string drops the insertion, while returning null keeps it unchanged.
	 */
	public static final InputFilter NON_LATIN_FILTER = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int index = start;index < end; index++) {
				if (source.charAt(index) >= 256) {
					return "";
				}
			}
			return null;
		}
	};
	
	/**
	 * Applies the same all-or-nothing rule using the Helpers check for user and group name
	 * characters. Pasting text with one invalid character inserts nothing.
	 */
	public static final InputFilter USER_NAME_FILTER = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int index = start;index < end; index++) {
				char c = source.charAt(index);
				if (!Helpers.isUtf8CharacterValidUserOrGroupName(c)) {
					return "";
				}
			}
			return null;
		}
	};
	
	/**
	 * Accepts only the characters Internationalization returns as valid user input; getInputType
	 * reports the fixed value 4080.
	 */
	public static final KeyListener NUMERIC_KEY_LISTENER = new NumberKeyListener() {
		@Override
		protected char[] getAcceptedChars() {
			return Internationalization.getValidUserInputCharacters();
		}

		@Override
		public int getInputType() {
			return 4080;
		}
	};
}
