/*
 * Tests one call history entry at a time and returns whether it is accepted.
 */
package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.CallHistEntry;

public interface CallHistFilter {
	boolean accept(CallHistEntry entry);
}
