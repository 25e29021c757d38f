/*
 * Base for broadcast receivers that pass readiness, text messages and failures to a single
 * Callback; each subclass defines the intents it listens for.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class AbstractListenerReceiver extends BroadcastReceiver {
  protected Callback listener = null;

  public void setListener(Callback l) {
    listener = l;
  }

  public abstract IntentFilter getIntentFilter();

  public interface Callback {
    void onReady();

    void onMessage(String m);

    void onFailure(String string);
  }
}
