/* Stand-in for the maps library's CameraPosition: target a, zoom b, tilt c_3 and bearing d; a is its builder. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng a;
    public final float b;
    public final float c_3;
    public final float d;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        a = target;
        b = zoom;
        c_3 = tilt;
        d = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + a + ", zoom=" + b + ", tilt=" + c_3 + ", bearing=" + d + "}";
    }

    /** the builder */
    public static final class a {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public a() {
        }

        public a(CameraPosition position) {
            target = position.a;
            zoom = position.b;
            tilt = position.c_3;
            bearing = position.d;
        }

        /** target */
        public a a(LatLng target) {
            this.target = target;
            return this;
        }

        /** zoom */
        public a a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** tilt */
        public a b(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /** bearing */
        public a c(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /** build */
        public CameraPosition a() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
