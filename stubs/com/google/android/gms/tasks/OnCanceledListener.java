/* Stand-in for the Play-services task's cancel listener. */
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
