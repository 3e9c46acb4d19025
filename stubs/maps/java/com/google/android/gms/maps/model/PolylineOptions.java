/* Stand-in for the Google Maps SDK's PolylineOptions: the points of a new line. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    // Looks only: the stand-in draws nothing.
    public PolylineOptions width(float w) { return this; }

    public PolylineOptions color(int c) { return this; }

    public PolylineOptions zIndex(float z) { return this; }
}
