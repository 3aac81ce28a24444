// Stand-in for Google Maps Android API v2 TileProvider (Play services, not served by any
// registry): the map asks it for tile (x, y) at a zoom level, x and y counted from the north-west.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at that place; the map draws nothing there. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
