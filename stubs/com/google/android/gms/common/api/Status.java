/* Stand-in for the Play-services Status: a code (0 is success) and a message. */
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Has no counterpart in Play services: a failed task gives its ApiException code, else ERROR.
     */
    public static Status of(com.google.android.gms.tasks.Task<?> task) {
        Exception e = task.getException();
        return e == null ? new Status(SUCCESS, null)
                : new Status(e instanceof ApiException ? ((ApiException) e).getStatusCode() : ERROR, e.getMessage());
    }

    /** status code */
    public int getStatusCode() {
        return code;
    }

    /** success */
    public boolean isSuccess() {
        return code == SUCCESS;
    }

    /** status message */
    public String getStatusMessage() {
        return message;
    }
}
