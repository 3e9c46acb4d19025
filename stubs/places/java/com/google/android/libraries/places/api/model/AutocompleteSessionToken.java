/* Stand-in for the Places SDK's AutocompleteSessionToken: marks one search session. */
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {
    public static AutocompleteSessionToken newInstance() { return new AutocompleteSessionToken(); }
}
