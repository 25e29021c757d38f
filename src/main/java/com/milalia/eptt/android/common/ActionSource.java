/*
 * Lets a source report whether an action was accepted or rejected.
 */
package com.milalia.eptt.android.common;

public interface ActionSource {
  void setCallback(ActionListener l);

  interface ActionListener {
    void onAccepted();

    void onRejected();
  }
}
