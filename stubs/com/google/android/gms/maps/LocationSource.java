/* Stand-in for the maps library's LocationSource: activate with the map's listener, deactivate. */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** the map's listener for the source's fixes */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
