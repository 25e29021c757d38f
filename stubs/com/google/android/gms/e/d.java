/* Stand-in for the Play-services task's failure listener (shrunk name d). */
package com.google.android.gms.e;

public interface d {
    void a(Exception e);
}
