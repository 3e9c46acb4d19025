/* Stand-in for the Places SDK's Place: a fetched place holds only the fields that were asked for. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {
    public enum Field { ADDRESS, LAT_LNG, NAME }

    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String name, String address, LatLng latLng, List<Field> fields) {
        this.name = fields.contains(Field.NAME) ? name : null;
        this.address = fields.contains(Field.ADDRESS) ? address : null;
        this.latLng = fields.contains(Field.LAT_LNG) ? latLng : null;
    }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public LatLng getLatLng() { return latLng; }
}
