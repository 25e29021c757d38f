/*
 * Call history entry that adds a timestamp and an integer type code.
 */
package com.milalia.eptt.android.common;

import com.milalia.eptt.core.common.CallHistEntry;

public abstract class TimedCallHistEntry extends CallHistEntry {
  public long timestamp;

  public abstract int getType();
}
