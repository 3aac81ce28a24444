// Stand-in for Google Maps Android API v2 TileOverlay (Play services, not served by any registry):
// a tile layer on a GoogleMap. No tiles are fetched or drawn: a run asks getTileProvider() for
// tiles as the map would. remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<?> map;
    private final TileProvider tileProvider;
    private final float zIndex;

    /** Made by GoogleMap.addTileOverlay; map is the map's overlay list. */
    public TileOverlay(TileOverlayOptions o, Collection<?> map) {
        if (o.getTileProvider() == null) throw new IllegalArgumentException("TileProvider must be specified.");
        this.map = map;
        tileProvider = o.getTileProvider();
        zIndex = o.getZIndex();
    }

    public void remove() {
        map.remove(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
