/*
 * Holds an enabled flag plus sample and report periods, all set once in the constructor, which
 * also logs the three values at debug level 8. Only getters follow, so a built instance never
 * changes.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.internal.DebugLog;

public class LctSettings {
	private boolean enabled;
	private int samplePeriod;
	private int reportPeriod;
	
	public LctSettings(boolean enabled, int samplePeriod, int reportPeriod) {
		DebugLog.debug1(8, "LCT", " new, enabled: " + enabled + ", samplePeriod:" +
		        Integer.toString(samplePeriod) + " reportPeriod:" + Integer.toString(reportPeriod));
		this.enabled = enabled;
		this.samplePeriod = samplePeriod;
		this.reportPeriod = reportPeriod;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getSamplePeriod() {
		return samplePeriod;
	}

	public int getReportPeriod() {
		return reportPeriod;
	}
}
