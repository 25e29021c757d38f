/* Stand-in for the maps library's LatLngBounds: the south-west corner a and the north-east corner b. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        a = southwest;
        b = northeast;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.a);
            north = Math.max(north, point.a);
            west = Math.min(west, point.b);
            east = Math.max(east, point.b);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + a + ", northeast=" + b + "}";
    }
}
