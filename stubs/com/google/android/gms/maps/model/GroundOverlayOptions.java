// Stand-in for Google Maps Android API v2 GroundOverlayOptions (Play services, not served by any
// registry): only the type, which android-maps-utils' Renderer names (its KML ground overlays).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
}
