// Stand-in for Google Maps Android API v2 UiSettings (Play services, not served by any registry):
// the map's gesture and control switches, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gestures = true, compass = true, zoomControls;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    /** True while every gesture is on (the stand-in switches them together). */
    public boolean isAllGesturesEnabled() {
        return gestures;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }
}
