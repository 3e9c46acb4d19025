/* Stand-in for the Places SDK's FindAutocompletePredictionsRequest: query, countries and bias. */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.Arrays;
import java.util.List;

public final class FindAutocompletePredictionsRequest {
    String query = "";
    List<String> countries = Arrays.asList();
    RectangularBounds bias;

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final FindAutocompletePredictionsRequest r = new FindAutocompletePredictionsRequest();

        public Builder setQuery(String query) { r.query = query; return this; }

        public Builder setCountries(String... countries) { r.countries = Arrays.asList(countries); return this; }

        public Builder setLocationBias(RectangularBounds bias) { r.bias = bias; return this; }

        /** Sessions only group requests for billing, which this stand-in has none of. */
        public Builder setSessionToken(AutocompleteSessionToken token) { return this; }

        /**
         * Returns the one object the builder fills, so later setters change requests already
         * built, unlike the real builder.
         */
        public FindAutocompletePredictionsRequest build() { return r; }
    }
}
