/* Stand-in for the Play-services result callback (shrunk name k). */
package com.google.android.gms.common.api;

public interface k<R> {
    void a(R result);
}
