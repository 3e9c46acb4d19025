/* Stand-in for the Google Maps SDK's BitmapDescriptorFactory (fromBitmap only; the stand-in draws no image). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(); }
}
