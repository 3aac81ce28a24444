// Stand-in for Google Maps Android API v2 LatLngBounds (Play services, not served by any
// registry): a latitude/longitude box that may cross the 180th meridian (west > east).
package com.google.android.gms.maps.model;

/**
 * Builds and widens a box by the Maps API's own rules, but unlike the public class it has no
 * contains(LatLng), equals or hashCode, so two boxes with the same corners compare unequal.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    private boolean containsLongitude(double lng) {
        double w = southwest.longitude, e = northeast.longitude;
        return w <= e ? w <= lng && lng <= e : w <= lng || lng <= e;
    }

    /** The smallest box holding this one and p; a longitude outside grows the nearer side. */
    public LatLngBounds including(LatLng p) {
        double s = Math.min(southwest.latitude, p.latitude);
        double n = Math.max(northeast.latitude, p.latitude);
        double w = southwest.longitude, e = northeast.longitude;
        if (!containsLongitude(p.longitude)) {
            if ((w - p.longitude + 360) % 360 < (p.longitude - e + 360) % 360) {
                w = p.longitude;
            } else {
                e = p.longitude;
            }
        }
        return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
    }

    public LatLng getCenter() {
        double w = southwest.longitude, e = northeast.longitude;
        if (w > e) e += 360;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (w + e) / 2);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private LatLngBounds bounds;

        public Builder include(LatLng p) {
            bounds = bounds == null ? new LatLngBounds(p, p) : bounds.including(p);
            return this;
        }

        public LatLngBounds build() {
            if (bounds == null) throw new IllegalStateException("no included points");
            return bounds;
        }
    }
}
