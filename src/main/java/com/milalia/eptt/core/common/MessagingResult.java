/*
 * Maps messaging result codes between their integer values and their upper-case names; parseString
 * and getName are inverse over the eight defined codes.
 */
package com.milalia.eptt.core.common;

public final class MessagingResult {

    public static final int SUCCESS = 0;
    public static final int AUTHENTICATION_FAILURE = 1;
    public static final int COMMAND_FAILURE = 2;
    public static final int INVALID_PARAMS = 3;
    public static final int INVALID_MID = 4;
    public static final int NOT_ALLOWED = 5;
    public static final int BAD_RESPONSE = 100;
    public static final int UNKNOWN_FAILURE = 101;

    /**
     * Exact, case-sensitive match on the name; any other text gives -1, and a null argument throws
     * NullPointerException because a switch on a String dereferences it.
     */
    public static final int parseString(String s) {
        switch (s) {
            case "SUCCESS": return SUCCESS;
            case "AUTHENTICATION_FAILURE": return AUTHENTICATION_FAILURE;
            case "COMMAND_FAILURE": return COMMAND_FAILURE;
            case "INVALID_PARAMS": return INVALID_PARAMS;
            case "INVALID_MID": return INVALID_MID;
            case "NOT_ALLOWED": return NOT_ALLOWED;
            case "BAD_RESPONSE": return BAD_RESPONSE;
            case "UNKNOWN_FAILURE": return UNKNOWN_FAILURE;
            default: return -1;
        }
    }

    /**
     * Any id outside the eight codes, including the -1 that parseString returns for unknown text,
     * gives "UNKNOWN", so getName(parseString("foo")) is "UNKNOWN".
     */
    public static final String getName(int id) {
        switch (id) {
            case SUCCESS: return "SUCCESS";
            case AUTHENTICATION_FAILURE: return "AUTHENTICATION_FAILURE";
            case COMMAND_FAILURE: return "COMMAND_FAILURE";
            case INVALID_PARAMS: return "INVALID_PARAMS";
            case INVALID_MID: return "INVALID_MID";
            case NOT_ALLOWED: return "NOT_ALLOWED";
            case BAD_RESPONSE: return "BAD_RESPONSE";
            case UNKNOWN_FAILURE: return "UNKNOWN_FAILURE";
            default: return "UNKNOWN";
        }
    }
}
