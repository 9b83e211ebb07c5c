package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/**
 * Stand-in for the Places SDK's autocomplete prediction (the SDK can't be had here): one place's
 * full name, e.g. "Amarillo, TX, USA".
 */
public final class AutocompletePrediction {

    private final String fullText;

    public AutocompletePrediction(String fullText) {
        this.fullText = fullText;
    }

    /** The full name; the style for the matched text is not applied. */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }
}
