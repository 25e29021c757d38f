/*
 * Timed call history entry identified by getType as type 1.
 */
package com.milalia.eptt.android.common;

public class IncomingCallHistEntry extends TimedCallHistEntry {

  @Override
  public int getType() {
    return 1;
  }
}
