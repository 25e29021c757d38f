/*
 * Defines the numeric error codes used across the core and converts between each code and its
 * constant name. parseString turns a name into its value and getName turns a value into its name,
 * so a name written out by getName can be read back by parseString. Both fall back to -1 and
 * "UNKNOWN" for anything outside the named set.
 */
package com.milalia.eptt.core.common;

public final class ErrorCode {
    /**
     * Codes count up from 0 without gaps only through FILESYSTEM_FULL at 5; after that the
     * numbering skips values, so a code's value cannot serve as an index into a list of names.
     */
    public static final int AUTH_FAILURE                                = 0;
    public static final int SERVER_BUSY                                 = 1;
    public static final int SOFTWARE_INVALID                            = 2;
    public static final int NETWORK_TIMEOUT                             = 3;
    public static final int NETWORK_FAILURE                             = 4;
    public static final int FILESYSTEM_FULL                             = 5;
    /**
     * No constant takes 6 or 7, so getName returns "UNKNOWN" for them and no string passed to
     * parseString yields them.
     */
    public static final int CONFIG_UPDATE_FAILURE_BUSY                  = 8;
    public static final int CONFIG_UPDATE_FAILURE_TIMEOUT               = 9;
    public static final int CONFIG_UPDATE_FAILURE_NO_DATA               = 10;
    /**
     * STARTUP_FAILURE at 11 follows the CONFIG_UPDATE_FAILURE codes at 8 to 10; the other
     * CONFIG_UPDATE_FAILURE codes come much later, so grouping by name does not mean grouping by
     * value.
     */
    public static final int STARTUP_FAILURE                             = 11;
    public static final int UPDATE_SERVICE_STATE_FAILURE                = 12;
    public static final int UPDATE_PRESENCE_FAILURE                     = 13;
    public static final int GET_GROUP_MEMBER_PRESENCE_FAILURE           = 14;
    public static final int ORIGINATE_ADHOC_CALL_FAILURE                = 15;
    public static final int ORIGINATE_GROUP_CALL_FAILURE                = 16;
    public static final int LIST_MANAGEMENT_FAILURE                     = 17;
    public static final int FATAL_ERROR                                 = 18;
    public static final int NETWORK_OFFLINE                             = 19;
    public static final int UNTRUSTED                                   = 20;
    public static final int KEY_AGREE_FAILED                            = 21;
    public static final int VP_REQUIRED                                 = 22;
    public static final int SECURITY_ERROR                              = 23;
    /**
     * SERVER_AUTH_FAILURE jumps to 26, leaving 24 and 25 without a name; 27, 30 and 32 are skipped
     * in the same way below.
     */
    public static final int SERVER_AUTH_FAILURE                         = 26;
    public static final int ANSWER_CALL_FAILURE                         = 28;
    public static final int SET_ENTRY_DND_FAILURE                       = 29;
    public static final int SERVER_UNTRUSTED                            = 31;
    public static final int OPERATION_NOT_ALLOWED                       = 33;
    public static final int LOCATION_MANAGEMENT_FAILURE                 = 34;
    public static final int MAX_CALL_LIMIT                              = 35;
    public static final int CALL_INVALID                                = 36;
    public static final int LIST_SYNC_FAILURE                           = 37;
    /**
     * From CONFIG_UPDATE_FAILURE_INTERNAL at 38 through VP_INTERNAL_ERROR at 56, each value is
     * used exactly once.
     */
    public static final int CONFIG_UPDATE_FAILURE_INTERNAL              = 38;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND      = 39;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED    = 40;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED   = 41;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH   = 42;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED = 43;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID  = 44;
    public static final int CONFIG_UPDATE_FAILURE_USER_NOT_FOUND        = 45;
    public static final int CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING   = 46;
    public static final int PROCESSING_DELAY_EXCEEDED                   = 47;
    public static final int SERVER_TOO_OLD                              = 48;    
    public static final int FEATURE_NOT_SUPPORTED                       = 49;    
    public static final int CONFIG_UPDATE_FAILURE_SECURITY_ERROR        = 50;
    public static final int CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR   = 51;
    public static final int CONFIG_UPDATE_FAILURE_GENERAL               = 52;    
    public static final int SERVER_CERTIFICATE_NAME_MISMATCH            = 53;    
    public static final int SERVER_CERTIFICATE_EXPIRED                  = 54;    
    public static final int SERVER_CERTIFICATE_BAD                      = 55;
    public static final int VP_INTERNAL_ERROR                           = 56;
    /**
     * One past the highest code, 56, and matched by neither switch: parseString has no
     * "ERROR_CODE_MAX" case and getName(57) returns "UNKNOWN". A new code at 57 would need this
     * bound raised to stay one past the top.
     */
    public static final int ERROR_CODE_MAX                              = 57;

    /**
     * Maps the exact, case-sensitive constant name to its value, e.g. "NETWORK_TIMEOUT" gives 3
     * and "network_timeout" gives -1; no code is negative, so callers can test for -1. Because it
     * switches on a String, a null argument throws NullPointerException instead of reaching the
     * default.
     */
    public static int parseString(String errorStr) {
        // Each case returns the named constant rather than a literal, so a renumbered code stays
        // in step here; case labels must be distinct, so two cases with the same string would not
        // compile.
        switch (errorStr) {
        case "AUTH_FAILURE":                                return AUTH_FAILURE;
        case "SERVER_BUSY":                                 return SERVER_BUSY;
        case "SOFTWARE_INVALID":                            return SOFTWARE_INVALID;
        case "NETWORK_TIMEOUT":                             return NETWORK_TIMEOUT;
        case "NETWORK_FAILURE":                             return NETWORK_FAILURE;
        case "FILESYSTEM_FULL":                             return FILESYSTEM_FULL;
        // The gap at 6 and 7 has no case here either, so parseString never returns those values.
        case "CONFIG_UPDATE_FAILURE_BUSY":                  return CONFIG_UPDATE_FAILURE_BUSY;
        case "CONFIG_UPDATE_FAILURE_TIMEOUT":               return CONFIG_UPDATE_FAILURE_TIMEOUT;
        case "CONFIG_UPDATE_FAILURE_NO_DATA":               return CONFIG_UPDATE_FAILURE_NO_DATA;
        case "STARTUP_FAILURE":                             return STARTUP_FAILURE;
        case "UPDATE_SERVICE_STATE_FAILURE":                return UPDATE_SERVICE_STATE_FAILURE;
        case "UPDATE_PRESENCE_FAILURE":                     return UPDATE_PRESENCE_FAILURE;
        case "GET_GROUP_MEMBER_PRESENCE_FAILURE":           return GET_GROUP_MEMBER_PRESENCE_FAILURE;
        case "ORIGINATE_ADHOC_CALL_FAILURE":                return ORIGINATE_ADHOC_CALL_FAILURE;
        case "ORIGINATE_GROUP_CALL_FAILURE":                return ORIGINATE_GROUP_CALL_FAILURE;
        case "LIST_MANAGEMENT_FAILURE":                     return LIST_MANAGEMENT_FAILURE;
        case "FATAL_ERROR":                                 return FATAL_ERROR;
        case "NETWORK_OFFLINE":                             return NETWORK_OFFLINE;
        case "UNTRUSTED":                                   return UNTRUSTED;
        case "KEY_AGREE_FAILED":                            return KEY_AGREE_FAILED;
        case "VP_REQUIRED":                                 return VP_REQUIRED;
        case "SECURITY_ERROR":                              return SECURITY_ERROR;
        case "SERVER_AUTH_FAILURE":                         return SERVER_AUTH_FAILURE;
        case "ANSWER_CALL_FAILURE":                         return ANSWER_CALL_FAILURE;
        case "SET_ENTRY_DND_FAILURE":                       return SET_ENTRY_DND_FAILURE;
        case "SERVER_UNTRUSTED":                            return SERVER_UNTRUSTED;
        case "OPERATION_NOT_ALLOWED":                       return OPERATION_NOT_ALLOWED;
        case "LOCATION_MANAGEMENT_FAILURE":                 return LOCATION_MANAGEMENT_FAILURE;
        case "MAX_CALL_LIMIT":                              return MAX_CALL_LIMIT;
        case "CALL_INVALID":                                return CALL_INVALID;
        case "LIST_SYNC_FAILURE":                           return LIST_SYNC_FAILURE;
        // The CONFIG_UPDATE_FAILURE names map to 8 to 10, 38 to 46 and 50 to 52, so a caller
        // testing for that whole family must check each value rather than one range.
        case "CONFIG_UPDATE_FAILURE_INTERNAL":              return CONFIG_UPDATE_FAILURE_INTERNAL;
        case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND":      return CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND;
        case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED":    return CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED;
        case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED":   return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED;
        case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH":   return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH;
        case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED": return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED;
        case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID":  return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID;
        case "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND":        return CONFIG_UPDATE_FAILURE_USER_NOT_FOUND;
        case "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING":   return CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING;
        case "PROCESSING_DELAY_EXCEEDED":                   return PROCESSING_DELAY_EXCEEDED;
        case "SERVER_TOO_OLD":                              return SERVER_TOO_OLD;
        case "FEATURE_NOT_SUPPORTED":                       return FEATURE_NOT_SUPPORTED;
        case "CONFIG_UPDATE_FAILURE_SECURITY_ERROR":        return CONFIG_UPDATE_FAILURE_SECURITY_ERROR;
        case "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR":   return CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR;
        case "CONFIG_UPDATE_FAILURE_GENERAL":               return CONFIG_UPDATE_FAILURE_GENERAL;
        case "SERVER_CERTIFICATE_NAME_MISMATCH":            return SERVER_CERTIFICATE_NAME_MISMATCH;
        case "SERVER_CERTIFICATE_EXPIRED":                  return SERVER_CERTIFICATE_EXPIRED;
        case "SERVER_CERTIFICATE_BAD":                      return SERVER_CERTIFICATE_BAD;
        case "VP_INTERNAL_ERROR":                           return VP_INTERNAL_ERROR;
        // Any other text, including "ERROR_CODE_MAX" and names with surrounding spaces such as "
        // SERVER_BUSY", falls through to -1.
        default:
            return -1;
        }
    }
    
    /**
     * Inverse of parseString for the 50 named codes: getName(parseString(s)) returns s for each
     * recognized name, e.g. 3 gives "NETWORK_TIMEOUT". Unlike CallState.getName, which answers
     * "Unknown", unmatched values here give "UNKNOWN".
     */
    public static String getName(int error) {
        // The switch compiles because every constant is a static final int set from a literal,
        // which makes it a compile-time constant; making one non-constant, or giving two the same
        // value, would stop this switch from compiling.
        switch (error) {
        case AUTH_FAILURE:                                return "AUTH_FAILURE";
        case SERVER_BUSY:                                 return "SERVER_BUSY";
        case SOFTWARE_INVALID:                            return "SOFTWARE_INVALID";
        case NETWORK_TIMEOUT:                             return "NETWORK_TIMEOUT";
        case NETWORK_FAILURE:                             return "NETWORK_FAILURE";
        case FILESYSTEM_FULL:                             return "FILESYSTEM_FULL";
        // Values 6 and 7 fall to the default between these two cases.
        case CONFIG_UPDATE_FAILURE_BUSY:                  return "CONFIG_UPDATE_FAILURE_BUSY";
        case CONFIG_UPDATE_FAILURE_TIMEOUT:               return "CONFIG_UPDATE_FAILURE_TIMEOUT";
        case CONFIG_UPDATE_FAILURE_NO_DATA:               return "CONFIG_UPDATE_FAILURE_NO_DATA";
        case STARTUP_FAILURE:                             return "STARTUP_FAILURE";
        case UPDATE_SERVICE_STATE_FAILURE:                return "UPDATE_SERVICE_STATE_FAILURE";
        case UPDATE_PRESENCE_FAILURE:                     return "UPDATE_PRESENCE_FAILURE";
        case GET_GROUP_MEMBER_PRESENCE_FAILURE:           return "GET_GROUP_MEMBER_PRESENCE_FAILURE";
        case ORIGINATE_ADHOC_CALL_FAILURE:                return "ORIGINATE_ADHOC_CALL_FAILURE";
        case ORIGINATE_GROUP_CALL_FAILURE:                return "ORIGINATE_GROUP_CALL_FAILURE";
        case LIST_MANAGEMENT_FAILURE:                     return "LIST_MANAGEMENT_FAILURE";
        case FATAL_ERROR:                                 return "FATAL_ERROR";
        case NETWORK_OFFLINE:                             return "NETWORK_OFFLINE";
        case UNTRUSTED:                                   return "UNTRUSTED";
        case KEY_AGREE_FAILED:                            return "KEY_AGREE_FAILED";
        case VP_REQUIRED:                                 return "VP_REQUIRED";
        case SECURITY_ERROR:                              return "SECURITY_ERROR";
        // 24 and 25, and likewise 27, 30 and 32, also reach the default.
        case SERVER_AUTH_FAILURE:                         return "SERVER_AUTH_FAILURE";
        case ANSWER_CALL_FAILURE:                         return "ANSWER_CALL_FAILURE";
        case SET_ENTRY_DND_FAILURE:                       return "SET_ENTRY_DND_FAILURE";
        case SERVER_UNTRUSTED:                            return "SERVER_UNTRUSTED";
        case OPERATION_NOT_ALLOWED:                       return "OPERATION_NOT_ALLOWED";
        case LOCATION_MANAGEMENT_FAILURE:                 return "LOCATION_MANAGEMENT_FAILURE";
        case MAX_CALL_LIMIT:                              return "MAX_CALL_LIMIT";
        case CALL_INVALID:                                return "CALL_INVALID";
        case LIST_SYNC_FAILURE:                           return "LIST_SYNC_FAILURE";
        case CONFIG_UPDATE_FAILURE_INTERNAL:              return "CONFIG_UPDATE_FAILURE_INTERNAL";
        case CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:      return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND";
        case CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:    return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED";
        case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:   return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED";
        case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:   return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH";
        case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED: return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED";
        case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:  return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID";
        case CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:        return "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND";
        case CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:   return "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING";
        case PROCESSING_DELAY_EXCEEDED:                   return "PROCESSING_DELAY_EXCEEDED";
        case SERVER_TOO_OLD:                              return "SERVER_TOO_OLD";
        case FEATURE_NOT_SUPPORTED:                       return "FEATURE_NOT_SUPPORTED";
        case CONFIG_UPDATE_FAILURE_SECURITY_ERROR:        return "CONFIG_UPDATE_FAILURE_SECURITY_ERROR";
        case CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:   return "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR";
        case CONFIG_UPDATE_FAILURE_GENERAL:               return "CONFIG_UPDATE_FAILURE_GENERAL";
        case SERVER_CERTIFICATE_NAME_MISMATCH:            return "SERVER_CERTIFICATE_NAME_MISMATCH";
        case SERVER_CERTIFICATE_EXPIRED:                  return "SERVER_CERTIFICATE_EXPIRED";
        case SERVER_CERTIFICATE_BAD:                      return "SERVER_CERTIFICATE_BAD";
        case VP_INTERNAL_ERROR:                           return "VP_INTERNAL_ERROR";
        // Reached by the gaps, by negative values, by ERROR_CODE_MAX and by anything from 57 up;
        // e.g. getName(-1), the value parseString returns for unknown text, gives "UNKNOWN".
        default:
            return "UNKNOWN";
        }
    }
}
