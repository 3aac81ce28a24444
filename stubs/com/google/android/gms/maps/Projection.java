// Stand-in for Google Maps Android API v2 Projection (Play services, not served by any registry):
// the Web-Mercator projection of the camera at the time it was asked for, over the map view's
// size. The world is 256 dp wide at zoom 0; the camera target sits at the view's center.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double x0, y0, worldSize;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        x0 = x(camera.target.longitude);
        y0 = y(camera.target.latitude);
        worldSize = worldSize(camera.zoom, density);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng p) {
        double dx = x(p.longitude) - x0;
        dx -= Math.floor(dx + 0.5); // the nearer copy of the world
        return new Point((int) Math.round(width / 2.0 + dx * worldSize),
                (int) Math.round(height / 2.0 + (y(p.latitude) - y0) * worldSize));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(lat(y0 + (p.y - height / 2.0) / worldSize), (x0 + (p.x - width / 2.0) / worldSize) * 360 - 180);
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
