// Stand-in for Google Maps Android API v2 Tile (Play services, not served by any registry): one
// tile image of a TileProvider, as encoded image bytes (PNG/JPEG) and its size in pixels.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
