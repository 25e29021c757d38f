/* Stand-in for the Play-services ApiException: a status code and message. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** status code */
    public int getStatusCode() {
        return code;
    }

    /** status message */
    public String getStatusMessage() {
        return getMessage();
    }
}
