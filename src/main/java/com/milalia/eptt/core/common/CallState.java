/*
 * Numbers the four call states 0 to 3 and converts each between its int value and its name.
 */
package com.milalia.eptt.core.common;

/**
 * 
 * This class contains constants for the current call state
 * 
 */
public final class CallState {
    public static final int IDLE     = 0;
    public static final int TRYING   = 1;
    public static final int RINGING  = 2;
    public static final int IN_CALL  = 3;

    /**
     * Returns literals equal to the constants, so "RINGING" gives 2; unknown text gives -1, and a
     * null argument throws NullPointerException.
     */
    public static final int parseString(String stateStr) {
    	switch (stateStr) {
	    	case "IDLE": return 0;
	    	case "TRYING": return 1;
	    	case "RINGING": return 2;
	    	case "IN_CALL": return 3;
	    	default: return -1;
    	}
    }
    
    /**
     * Unmatched values, including the -1 from parseString, give "Unknown".
     */
    public static final String getName(int state) {
        switch (state) {
            case IDLE: return "IDLE";
            case TRYING: return "TRYING";
            case RINGING: return "RINGING";
            case IN_CALL: return "IN_CALL";
            default: return "Unknown";
        }
    }
}
