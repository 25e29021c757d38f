/* Stand-in for the Play-services location callback (shrunk name d). */
package com.google.android.gms.location;

public abstract class d {
    public void a(LocationAvailability locationAvailability) {
    }

    public void a(LocationResult locationResult) {
    }
}
