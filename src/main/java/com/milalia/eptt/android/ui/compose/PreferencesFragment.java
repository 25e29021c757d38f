/*
 * Shows the settings screen by inflating the Xml.prefs preference resource when the fragment is
 * created.
 */
package com.milalia.eptt.android.ui.compose;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.milalia.eptt.android.map.AppResources.Xml;

public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(Xml.prefs);
    }

}
