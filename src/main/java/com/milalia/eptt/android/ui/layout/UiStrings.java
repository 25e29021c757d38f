/*
 * Maps presence, group, user, participant and call-history state to display strings, either
 * through the Presence and Participant.State name lookups or by picking a string resource id and
 * resolving it through the given Context. Each method is static and keeps no state.
 */
package com.milalia.eptt.android.ui.layout;

import android.content.Context;

import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.Presence;

/**
 * This class contains some utility methods for UI string values
 */
public class UiStrings {
	
	/**
	 * A false available replaces any given presence with code 9 before the lookup, so the incoming
	 * presence is used only for available users.
	 */
	public static final String getPresenceName(boolean available, int presence) {
		if (!available) {
			presence = 9;
		}
		String result = Presence.getName(presence);
		return result;
	}

	/**
	 * Picks one of eight resource ids from three inputs: networkType 2 selects the in-call and
	 * available family, and any other value selects the blocked and unavailable family.
	 * nonReceptive picks blocked over available, and any nonzero emergency picks the remote
	 * variant. Example: networkType 1, nonReceptive false and emergency 3 give the remote group
	 * unavailable string.
	 */
	public static final String getGroupStatusText(Context ctx, int networkType, boolean nonReceptive, int emergency) {
		int resId;
		if (networkType == 2) {
			if (nonReceptive) {
				if (emergency == 0) {
					resId = AppResources.ResourceStrings.appium_group_blocked_in_call;
				} else {
					resId = AppResources.ResourceStrings.appium_remote_group_blocked_in_call;
				}
			} else {
				if (emergency == 0) {
					resId = AppResources.ResourceStrings.appium_group_available;
				} else {
					resId = AppResources.ResourceStrings.appium_remote_group_available;
				}
			} 
		} else {
			if (nonReceptive) {
				if (emergency == 0) {
					resId = AppResources.ResourceStrings.appium_group_blocked;
				} else {
					resId = AppResources.ResourceStrings.appium_remote_group_blocked;
				}
			} else {
				if (emergency == 0) {
					resId = AppResources.ResourceStrings.appium_group_unavailable;
				} else {
					resId = AppResources.ResourceStrings.appium_remote_group_unavailable;
				}
			}
		}
		
		return ctx.getString(resId);
	}

	/**
	 * Starts from the name of presence 0. When not blocked, batteryEmergency swaps in the
	 * caller-only string; when blocked, the given presence's name is returned, so presence is only
	 * consulted for blocked users.
	 */
	public static final String getUserStatusText(Context ctx, int presence, boolean blocked, boolean batteryEmergency) {
		String result = Presence.getName(0);
		if (!blocked) {
			if (batteryEmergency) {
				result = ctx.getString(AppResources.ResourceStrings.appium_user_calleronly);
			}
		} else {
			result = Presence.getName(presence);
		}
		return result;
	}

	public static final String getParticipantStateName(int partState) {
		String result = Participant.State.getName(partState);
		return result;
	}

	/**
	 * A null entry yields the unknown string. Otherwise the terminated string is the default and
	 * is replaced for every mobile-originated entry (missed or not) and for missed terminated
	 * entries, giving four possible results.
	 */
	public static final String getCallHistoryText(Context ctx, TimedCallHistEntry entry) {
		String result = ctx.getString(AppResources.ResourceStrings.appium_unknown);
		if (entry != null) {
			int resId = AppResources.ResourceStrings.appium_history_terminated;
			if (entry.mobileOriginated) {
				if (entry.missed) {
					resId = AppResources.ResourceStrings.appium_history_originated_missed;
				} else {
					resId = AppResources.ResourceStrings.appium_history_originated;
				}
			} else {
				if (entry.missed) {
					resId = AppResources.ResourceStrings.appium_history_terminated_missed;
				}
			}

			result = ctx.getString(resId);
		}
		return result;
	}
}
