// Stand-in for Google Maps Android API v2 Marker (Play services, not served by any registry): a
// marker on a GoogleMap, holding its position, title and snippet; remove() takes it off its map.
// Its icon and style are accepted and not kept, as the stand-in draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<?> map;
    private final LatLng position;
    private String title;
    private String snippet;

    /** Made by GoogleMap.addMarker; map is the map's marker list. */
    public Marker(MarkerOptions o, Collection<?> map) {
        this.map = map;
        position = o.getPosition();
        title = o.getTitle();
        snippet = o.getSnippet();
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

    public void setZIndex(float zIndex) {
    }

    public void setVisible(boolean visible) {
    }
}
