/* Stand-in for the Google Maps SDK's Polyline: a line kept by the stand-in GoogleMap until removed. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> owner;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() { owner.remove(this); }

    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
}
