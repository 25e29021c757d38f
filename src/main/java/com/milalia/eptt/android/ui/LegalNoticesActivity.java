/*
 * Shows the legal notices layout and titles the up icon with a string resource passed through
 * String.format, with homeFinishEnabled set.
 */
package com.milalia.eptt.android.ui;

import android.os.Bundle;

import com.milalia.eptt.android.map.AppResources;

public class LegalNoticesActivity extends PermissionAwareActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		homeFinishEnabled = true;
		setContentView(AppResources.Layout.legal_notices);
		
		String formatString = getString(AppResources.ResourceStrings.legal_notices);
		displayUpIcon(String.format(formatString));
	}
}
