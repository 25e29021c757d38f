/*
 * Builds the about screen once, in onCreate, by reusing the splash layout: the version line is
 * filled in from the package manager, and a second text view becomes a link that starts
 * LegalNoticesActivity.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;

/**
 * The about screen of the menu: the app's name and version, on the splash layout, and the way to
 * the legal notices.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.splash);
        setTitle(AppResources.ResourceStrings.about);
        // The unknown string stays as the version when the package lookup throws
        // NameNotFoundException, so the line still has a value after a failed lookup.
        String version = getString(AppResources.ResourceStrings.unknown);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(AppResources.Id.Splash_Version_Number))
                .setText(getText(AppResources.ResourceStrings.version) + " " + version);
        // The splash layout's titleText3 view is reused as the legal notices link, and its text is
        // replaced from a string resource.
        TextView legal = (TextView) findViewById(AppResources.Id.titleText3);
        legal.setText(AppResources.ResourceStrings.legal_notices);
        legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, LegalNoticesActivity.class));
            }
        });
    }
}
