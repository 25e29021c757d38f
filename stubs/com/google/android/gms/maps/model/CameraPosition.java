/* Stand-in for the maps library's CameraPosition: target, zoom, tilt and bearing, and its Builder. */
package com.google.android.gms.maps.model;

/**
 * Lacks the library's equals, so positions compare by identity.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Accepts a null target, any tilt and any bearing; the library rejects the first two and
     * normalises the bearing.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    /** the builder */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public Builder(CameraPosition position) {
            target = position.target;
            zoom = position.zoom;
            tilt = position.tilt;
            bearing = position.bearing;
        }

        /** target */
        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** zoom */
        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** tilt */
        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /** bearing */
        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /** build */
        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
