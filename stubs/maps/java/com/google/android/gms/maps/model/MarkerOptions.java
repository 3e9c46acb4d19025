/* Stand-in for the Google Maps SDK's MarkerOptions: where a new marker is and its title. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions title(String t) { title = t; return this; }

    // Looks only: the stand-in draws nothing.
    public MarkerOptions icon(BitmapDescriptor i) { return this; }

    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions zIndex(float z) { return this; }
}
