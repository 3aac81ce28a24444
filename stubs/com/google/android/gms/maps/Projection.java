// Stand-in for Google Maps Android API v2 Projection (Play services, not served by any registry):
// the app only hands the map's projection on, so it holds nothing. Its static helpers are the
// Web-Mercator formulas CameraUpdate fits bounds with: the world is 256 dp wide at zoom 0.
package com.google.android.gms.maps;

public final class Projection {
    Projection() {
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge (85.05 degrees). */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
