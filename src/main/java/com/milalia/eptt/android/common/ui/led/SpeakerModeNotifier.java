/*
 * Shows short toasts announcing that audio switched to the earpiece or to the speaker, and logs an
 * error instead when the context or resources are missing.
 */
package com.milalia.eptt.android.common.ui.led;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.milalia.eptt.android.common.ui.UiResources;
import com.milalia.eptt.jcommon.Debugger;

public class SpeakerModeNotifier {

    Context context;
    Resources resources;

    public SpeakerModeNotifier(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
    }

    public void showEarpieceToast() {
        // The constructor already dereferences the context, so this guard matters only if the
        // package-visible fields are later set to null.
        if (context != null && resources != null) {
            Toast.makeText(context, resources.getString(UiResources.StringRes.earpiece), Toast.LENGTH_SHORT).show();
        } else {
            Debugger.e("SMN", "null context");
        }
    }

    public void showSpeakerToast() {
        if (context != null && resources != null) {
            Toast.makeText(context, resources.getString(UiResources.StringRes.speaker), Toast.LENGTH_SHORT).show();
        } else {
            Debugger.e("SMN", "null context");
        }
    }
}
