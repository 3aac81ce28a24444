// Stand-in for Google Maps Android API v2 Marker (Play services, not served by any registry): a
// marker on a GoogleMap, holding what it was added with; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<?> map;
    private final LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private float zIndex;
    private boolean visible;

    /** Made by GoogleMap.addMarker; map is the map's marker list. */
    public Marker(MarkerOptions o, Collection<?> map) {
        this.map = map;
        position = o.getPosition();
        title = o.getTitle();
        snippet = o.getSnippet();
        icon = o.getIcon();
        visible = o.isVisible();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** The icon it was given, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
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
}
