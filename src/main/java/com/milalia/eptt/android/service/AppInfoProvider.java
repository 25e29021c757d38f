/*
 * Interface for receiving a Context and supplying the application name and debug subject strings.
 */
package com.milalia.eptt.android.service;

import android.content.Context;

public interface AppInfoProvider {
    void setContext(Context context);

    String getDebugSubject();

    String getApplicationName();
}
