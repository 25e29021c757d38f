/* Stand-in for the Play-services location listener (shrunk name e). */
package com.google.android.gms.location;

import android.location.Location;

public interface e {
    void a(Location location);
}
