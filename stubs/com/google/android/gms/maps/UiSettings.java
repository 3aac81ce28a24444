// Stand-in for Google Maps Android API v2 UiSettings (Play services, not served by any registry):
// the map's gesture and control switches, accepted and not kept, as the stand-in has no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
