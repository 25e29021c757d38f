/* Stand-in for the maps library's UiSettings: the map controls the code switches (one of them the my-location button), kept as plain state. */
package com.google.android.gms.maps;

public final class UiSettings {
    private final boolean[] enabled = new boolean[5];

    public void a(boolean on) { enabled[0] = on; }

    public void b(boolean on) { enabled[1] = on; }

    public void c(boolean on) { enabled[2] = on; }

    public void d(boolean on) { enabled[3] = on; }

    /** my-location button */
    public void setMyLocationButtonEnabled(boolean on) { enabled[4] = on; }

    public boolean isEnabled(int index) {
        return enabled[index];
    }
}
