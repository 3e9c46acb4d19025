/* Stand-in for the Google Maps SDK's UiSettings; the placeholder map has no toolbar to hide. */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
