// Stand-in for Google Maps Android API v2 OnMapReadyCallback (Play services, not served by any
// registry): called on the main thread with the map of a MapView or map fragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
