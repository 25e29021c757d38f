/*
 * Timed call history entry identified by getType as type 0.
 */
package com.milalia.eptt.android.common;

public class OutgoingCallHistEntry extends TimedCallHistEntry {

  @Override
  public int getType() {
    return 0;
  }
}
