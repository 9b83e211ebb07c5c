package com.google.android.libraries.places.api.model;

/**
 * Stand-in for the Places SDK's session token (the SDK can't be had here): groups requests,
 * which this stand-in does not bill, so it carries nothing.
 */
public final class AutocompleteSessionToken {

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
