/* Stand-in for the Google Maps SDK's Marker: a marker kept by the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) { this.options = options; }

    public void setPosition(LatLng latLng) { options.position = latLng; }

    public LatLng getPosition() { return options.position; }

    public String getTitle() { return options.title; }
}
