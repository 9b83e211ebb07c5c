package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK's UiSettings (the Maps SDK can't draw or call back on these machines):
 * only remembers what it is set to.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
