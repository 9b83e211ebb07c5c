/*
 * Supplies the WebRequestableContext settings that the shared controllers read, wrapping a real
 * Context so that resources stay reachable. Only baseURL is read from resources; all the others
 * are fixed values.
 */
package com.peldalio.fuelbookshared;

import android.content.Context;
import android.content.ContextWrapper;

import com.formasytems.fuelbook.WebRequestableContext;
import com.peldalio.fuelbookshared.R;

/**
 * The settings an app's screen gives the shared layer, for the shared layer's own tests.
 */
public class WebContext extends ContextWrapper implements WebRequestableContext {

    public WebContext(Context base) {
        super(base);
    }

    @Override public boolean isWhiteLabel() { return false; }
    @Override public boolean shouldDisplayAllTabs() { return true; }
    @Override public String apiKey() { return "test"; }
    /**
     * Read from the wrapped context on every call, so it follows the url_base string of the test
     * build.
     */
    @Override public String baseURL() { return getString(R.string.url_base); }
    @Override public String appAPIKey() { return null; }
    @Override public String getDiscountFuelCode() { return ""; }
    @Override public String getDiscountToken() { return null; }
}
