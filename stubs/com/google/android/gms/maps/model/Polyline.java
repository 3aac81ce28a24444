// Stand-in for Google Maps Android API v2 Polyline (Play services, not served by any registry): a
// line on a GoogleMap, holding copies of what it was added with; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<?> map;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;
    private float zIndex;
    private boolean visible, clickable;

    /** Made by GoogleMap.addPolyline; map is the map's polyline list. */
    public Polyline(PolylineOptions o, Collection<?> map) {
        this.map = map;
        points = new ArrayList<LatLng>(o.getPoints());
        color = o.getColor();
        width = o.getWidth();
        geodesic = o.isGeodesic();
        zIndex = o.getZIndex();
        visible = o.isVisible();
        clickable = o.isClickable();
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
