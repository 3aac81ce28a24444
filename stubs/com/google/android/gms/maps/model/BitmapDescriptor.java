// Stand-in for Google Maps Android API v2 BitmapDescriptor (Play services, not served by any
// registry): the image of a marker; the stand-in draws no markers, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
