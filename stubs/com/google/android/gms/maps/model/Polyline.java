// Stand-in for Google Maps Android API v2 Polyline (Play services, not served by any registry): a
// line on a GoogleMap. Nothing reads a map's lines back and the stand-in draws nothing, so it keeps
// nothing.
package com.google.android.gms.maps.model;

public final class Polyline {
    /** Made by GoogleMap.addPolyline. */
    public Polyline() {
    }

    public void remove() {
    }

    public void setZIndex(float zIndex) {
    }

    public void setVisible(boolean visible) {
    }

    public void setClickable(boolean clickable) {
    }
}
