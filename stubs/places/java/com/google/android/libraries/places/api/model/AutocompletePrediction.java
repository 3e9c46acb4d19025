/* Stand-in for the Places SDK's AutocompletePrediction: one suggested place (texts carry no styling). */
package com.google.android.libraries.places.api.model;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primary;
    private final String secondary;

    public AutocompletePrediction(String placeId, String primary, String secondary) {
        this.placeId = placeId;
        this.primary = primary;
        this.secondary = secondary;
    }

    public String getPlaceId() { return placeId; }

    /**
     * Both text getters ignore matchStyle, which the real prediction applies to the parts matching
     * the query.
     */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) { return primary; }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) { return secondary; }

    public CharSequence getFullText(CharacterStyle matchStyle) { return primary + ", " + secondary; }
}
