// Stand-in for Jonathan Stott's jcoord (uk.me.jstott.jcoord, not served by any registry): WGS84 lat/lon <-> UTM.
package uk.me.jstott.jcoord;

/**
 * A WGS84 UTM reference: easting and northing in metres, latitude band letter (C to X; bands
 * before N are south of the equator, whose northings carry the 10 000 km false northing) and
 * longitude zone (1 to 60).
 */
public class UTMRef {
    static final double A = 6378137.0;
    static final double F = 1 / 298.257223563;
    static final double E2 = F * (2 - F);
    static final double K0 = 0.9996;
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    private final double easting;
    private final double northing;
    private final char latZone;
    private final int lngZone;

    public UTMRef(double easting, double northing, char latZone, int lngZone) {
        this.easting = easting;
        this.northing = northing;
        this.latZone = latZone;
        this.lngZone = lngZone;
    }

    public double getEasting() {
        return easting;
    }

    public double getNorthing() {
        return northing;
    }

    public char getLatZone() {
        return latZone;
    }

    public int getLngZone() {
        return lngZone;
    }

    static char latZone(double lat) {
        int i = (int) Math.floor((lat + 80) / 8);
        return BANDS.charAt(Math.max(0, Math.min(BANDS.length() - 1, i)));
    }

    /** Length of the meridian from the equator to latitude phi (radians). */
    static double meridianArc(double phi) {
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** The WGS84 position of this reference. */
    public LatLng toLatLng() {
        double x = easting - 500000;
        double y = Character.toUpperCase(latZone) < 'N' ? northing - 10000000 : northing;
        double e4 = E2 * E2;
        double ep2 = E2 / (1 - E2);
        double mu = y / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e4 * E2 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1);
        double cos = Math.cos(phi1);
        double n1 = A / Math.sqrt(1 - E2 * sin * sin);
        double t1 = Math.tan(phi1) * Math.tan(phi1);
        double c1 = ep2 * cos * cos;
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        double d = x / (n1 * K0);
        double lat = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lng = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
        return new LatLng(Math.toDegrees(lat), (lngZone - 1) * 6 - 180 + 3 + Math.toDegrees(lng));
    }

    @Override
    public String toString() {
        return lngZone + "" + latZone + " " + easting + " " + northing;
    }
}
