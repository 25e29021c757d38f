/* Stand-in for the Play-services utility (shrunk name j): the error dialog. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class j {
    public static Dialog a(int errorCode, Activity activity, int requestCode) {
        return f.a().a(activity, errorCode, requestCode);
    }
}
