/* Stand-in for the Play-services task's completion listener (shrunk name c). */
package com.google.android.gms.e;

public interface c<T> {
    void a(f<T> task);
}
