package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's managed dialogs: removeDialog dismisses the dialog as the framework does (Robolectric's
 * stand-in only forgets it, so a removed dialog stayed on the screen).
 */
@Implements(Activity.class)
public class RealDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
