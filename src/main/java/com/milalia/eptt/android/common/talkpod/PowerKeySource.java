/*
 * Lets a power key source report power on and off to one listener.
 */
package com.milalia.eptt.android.common.talkpod;

public interface PowerKeySource {
	public void setListener(PowerKeyListener listener);
	
	public interface PowerKeyListener {
		public void onPowerOn();
		public void onPowerOff();
	}
}
