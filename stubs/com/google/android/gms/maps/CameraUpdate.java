// Stand-in for Google Maps Android API v2 CameraUpdate (Play services, not served by any
// registry): a camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, from camera on a map view of width x height pixels. */
    CameraPosition apply(CameraPosition camera, int width, int height, float density) {
        if (bounds == null) return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        // The largest zoom at which the box, padded, fits the view; the view centers on the box.
        double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
        if (x2 < x1) x2 += 1;
        double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
        double world = Math.min(Math.max(1, width - 2 * padding) / (x2 - x1), Math.max(1, height - 2 * padding) / (y2 - y1));
        float zoom = (float) (Math.log(world / Projection.worldSize(0, density)) / Math.log(2));
        zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
        LatLng center = new LatLng(Projection.lat((y1 + y2) / 2), (x1 + x2) / 2 * 360 - 180);
        return new CameraPosition(center, zoom, 0, 0);
    }
}
