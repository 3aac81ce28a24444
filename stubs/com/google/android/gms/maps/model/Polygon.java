// Stand-in for Google Maps Android API v2 Polygon (Play services, not served by any registry): a
// polygon on a GoogleMap, holding a copy of its outline; remove() takes it off. Its style is
// accepted and not kept, as the stand-in draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<?> map;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolygon; map is the map's polygon list. */
    public Polygon(PolygonOptions o, Collection<?> map) {
        this.map = map;
        points = new ArrayList<LatLng>(o.getPoints());
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setZIndex(float zIndex) {
    }

    public void setVisible(boolean visible) {
    }

    public void setClickable(boolean clickable) {
    }
}
