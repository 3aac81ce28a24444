// Stand-in for Google Maps Android API v2 Polygon (Play services, not served by any registry): a
// polygon on a GoogleMap, holding copies of what it was added with; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<?> map;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    private final int strokeColor, fillColor;
    private final float strokeWidth;
    private final boolean geodesic;
    private float zIndex;
    private boolean visible, clickable;

    /** Made by GoogleMap.addPolygon; map is the map's polygon list. */
    public Polygon(PolygonOptions o, Collection<?> map) {
        this.map = map;
        points = new ArrayList<LatLng>(o.getPoints());
        for (List<LatLng> hole : o.getHoles()) holes.add(new ArrayList<LatLng>(hole));
        strokeColor = o.getStrokeColor();
        fillColor = o.getFillColor();
        strokeWidth = o.getStrokeWidth();
        geodesic = o.isGeodesic();
        zIndex = o.getZIndex();
        visible = o.isVisible();
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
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
