/* Stand-in for the Play-services task's cancel listener (shrunk name b). */
package com.google.android.gms.e;

public interface b {
    void a();
}
