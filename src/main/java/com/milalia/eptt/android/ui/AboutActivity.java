package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;

/**
 * The about screen of the menu: the app's name and version, on the splash layout.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.splash);
        setTitle(AppResources.ResourceStrings.about);
        String version = getString(AppResources.ResourceStrings.unknown);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(AppResources.Id.Splash_Version_Number))
                .setText(getText(AppResources.ResourceStrings.version) + " " + version);
    }
}
