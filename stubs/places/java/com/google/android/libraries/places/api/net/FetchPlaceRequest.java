/* Stand-in for the Places SDK's FetchPlaceRequest: a place id and the fields wanted. */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {
    final String placeId;
    final List<Place.Field> fields;

    private FetchPlaceRequest(String placeId, List<Place.Field> fields) {
        this.placeId = placeId;
        this.fields = fields;
    }

    public static Builder builder(String placeId, List<Place.Field> fields) {
        return new Builder(new FetchPlaceRequest(placeId, fields));
    }

    public static final class Builder {
        private final FetchPlaceRequest request;

        private Builder(FetchPlaceRequest request) { this.request = request; }

        /** Sessions only group requests for billing, which this stand-in has none of. */
        public Builder setSessionToken(AutocompleteSessionToken token) { return this; }

        public FetchPlaceRequest build() { return request; }
    }
}
