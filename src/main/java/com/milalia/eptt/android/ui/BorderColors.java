/*
 * Looks up the idle, in-call and in-call transmit border colours from the app's colour resources,
 * reading each one through the given Context's Resources on every call.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;

import com.milalia.eptt.android.map.AppResources;

public final class BorderColors {
	
	public static final int idleBorderColor(Context context) {
		return context.getResources().getColor(AppResources.Colors.idle_border);
	}
	
	public static final int inCallBorderColor(Context context) {
		return context.getResources().getColor(AppResources.Colors.in_call_border);
	}

	public static final int inCallTxBorderColor(Context context) {
		return context.getResources().getColor(AppResources.Colors.in_call_border_tx);
	}
}
