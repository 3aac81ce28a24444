// Stand-in for Jonathan Stott's jcoord (uk.me.jstott.jcoord, not served by any registry): WGS84 lat/lon <-> UTM.
package uk.me.jstott.jcoord;

/** A WGS84 position in decimal degrees (south and west negative). */
public class LatLng {
    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * The UTM reference (transverse Mercator, k0 = 0.9996, false easting 500 km, false northing
     * 10 000 km south of the equator) in the position's zone, with the Norway and Svalbard
     * exceptions.
     */
    public UTMRef toUTMRef() {
        int zone = (int) Math.floor((lng + 180) / 6) + 1;
        if (zone > 60) {
            zone = 60;
        }
        if (lat >= 56 && lat < 64 && lng >= 3 && lng < 12) {
            zone = 32;
        }
        if (lat >= 72 && lat < 84 && lng >= 0 && lng < 42) {
            zone = lng < 9 ? 31 : lng < 21 ? 33 : lng < 33 ? 35 : 37;
        }
        double phi = Math.toRadians(lat);
        double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double e2 = UTMRef.E2;
        double ep2 = e2 / (1 - e2);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double n = UTMRef.A / Math.sqrt(1 - e2 * sin * sin);
        double t = Math.tan(phi) * Math.tan(phi);
        double c = ep2 * cos * cos;
        double a = cos * (Math.toRadians(lng) - lambda0);
        double m = UTMRef.meridianArc(phi);
        double easting = UTMRef.K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
        double northing = UTMRef.K0 * (m + n * Math.tan(phi) * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        if (lat < 0) {
            northing += 10000000;
        }
        return new UTMRef(easting, northing, UTMRef.latZone(lat), zone);
    }

    @Override
    public String toString() {
        return "(" + lat + ", " + lng + ")";
    }
}
