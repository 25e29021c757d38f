package com.milalia.eptt.android.map;

import com.milalia.eptt.jcommon.Debugger;

class ItemKey {
	private static final String TAG = "MOIU";

	private final int id;
	private final String tag;

	public ItemKey(int id, String tag) {
		this.id = id;
		this.tag = tag;
	}
	
	/**
	 * Two positive ids compare by id alone; otherwise equal non-null tags match. For example,
	 * (5,"a") equals (5,"b"), and (0,"a") equals (7,"a").
	 */
	private static boolean keysMatch(int idx, String tagx, int idy, String tagy) {
		boolean result;
		
		if (idx > 0 && idy > 0) {
			result = idx == idy;
		} else if (tagx != null && tagx.equals(tagy)) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object other) {
		Debugger.s(TAG, "equals: " + this + " >< " + other);
		return other instanceof ItemKey && keysMatch(id, tag, ((ItemKey) other).id, ((ItemKey) other).tag);
	}
	
	@Override
	public int hashCode() {
		// Keys may match by id alone or by tag alone, so only a constant hash agrees with equals.
		return 0;
	}
}
