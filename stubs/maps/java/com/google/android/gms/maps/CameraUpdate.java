/* Stand-in for the Google Maps SDK's CameraUpdate: a point and zoom, or bounds to fit with padding. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    LatLng target;
    float zoom;
    LatLngBounds bounds;
    int padding;
}
