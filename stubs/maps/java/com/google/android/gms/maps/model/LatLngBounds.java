/* Stand-in for the Google Maps SDK's LatLngBounds: the box around the included points (no date-line wrap). */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest, northeast;

    /**
     * No check here; the real constructor throws IllegalArgumentException when northeast lies
     * south of southwest.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private LatLng sw, ne;

        public Builder include(LatLng p) {
            sw = sw == null ? p : new LatLng(Math.min(sw.latitude, p.latitude), Math.min(sw.longitude, p.longitude));
            ne = ne == null ? p : new LatLng(Math.max(ne.latitude, p.latitude), Math.max(ne.longitude, p.longitude));
            return this;
        }

        public LatLngBounds build() {
            if (sw == null) throw new IllegalStateException("no included points");
            return new LatLngBounds(sw, ne);
        }
    }
}
