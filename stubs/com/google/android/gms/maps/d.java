/* Stand-in for the maps library's LocationSource (shrunk name d): a activates with the map's listener, d deactivates. */
package com.google.android.gms.maps;

import android.location.Location;

public interface d {
    void a(a listener);

    void d();

    /** the map's listener for the source's fixes */
    interface a {
        void a(Location location);
    }
}
