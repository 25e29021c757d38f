/* Stand-in for the Play-services ApiException (shrunk name b): a status code and message. */
package com.google.android.gms.common.api;

public class b extends Exception {
    private final int code;

    public b(int code, String message) {
        super(message);
        this.code = code;
    }

    /** status code */
    public int a() {
        return code;
    }

    /** status message */
    public String b() {
        return getMessage();
    }
}
