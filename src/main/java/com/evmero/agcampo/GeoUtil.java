/*
 * Converts between WGS84 latitude/longitude in degrees and UTM easting/northing in metres, using
 * Krüger series carried to sixth order in the third flattening. Each instance fixes a UTM zone and
 * hemisphere from a reference point when it is built. Both conversions measure from that zone's
 * central meridian, whatever the input point. UTMtoLatLon removes the false origin, reverses the
 * series, then refines latitude by Newton iteration. Latlon2UTM applies the forward series and
 * adds the false easting, plus the false northing for negative northings. Two static helpers work
 * on polygon rings: one tests orientation, the other returns an area.
 */
package com.evmero.agcampo;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.apache.commons.math3.util.FastMath;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.triangulation.TriangulationPoint;

public class GeoUtil {
    // WGS84 ellipsoid constants
    private static final double a = 6378137.0f;
    /**
     * Radians-to-degrees factor; pi_div_180 below is its inverse.
     */
    private static final double a180_div_pi = 180 / Math.PI;

    private static final double flattening = 1 / 298.257223563;
    /**
     * Third flattening n = f / (2 - f). Its powers below feed the series coefficients.
     */
    private static final double thirdFlattening = flattening / (2 - flattening);
    private static final double thirdFlatteningSquared = thirdFlattening * thirdFlattening;
    private static final double thirdFlatteningCubed = thirdFlatteningSquared * thirdFlattening;
    private static final double thirdFlatteningFourth = thirdFlatteningCubed * thirdFlattening;
    private static final double thirdFlatteningFifth = thirdFlatteningFourth * thirdFlattening;
    private static final double thirdFlatteningSixth = thirdFlatteningFifth * thirdFlattening;
    private static final double eccentricity = Math.sqrt(flattening * (2 - flattening)); // eccentricity
    private static final double pi_div_180 = Math.PI / 180;
    private static final double k0 = 0.9996; // scale on central meridian
    /**
     * Rectifying radius A = a / (1 + n) * (1 + n²/4 + n⁴/64). Multiplied by k0, it converts
     * between series units and metres.
     */
    private static final double meridianRadius = (a / (1 + thirdFlattening)) * (1 + thirdFlatteningSquared / 4 + thirdFlatteningFourth / 64);
    /**
     * False easting of 500 km, and the 10 000 km false northing used for southern points.
     */
    private static final double falseEasting = 500e3;
    private static final double falseNorthing = 10000e3;

    /**
     * Krüger series to sixth order in the third flattening: beta for UTM to latitude/longitude,
     * alpha for the reverse. Index 0 of both series is never read; every loop runs from 1 to 6.
     */
    private static final double krugerBeta[] = {0f,
            thirdFlattening / 2 - 2 * thirdFlatteningSquared / 3 + 37 * thirdFlatteningCubed / 96 - thirdFlatteningFourth / 360 - 81 * thirdFlatteningFifth / 512 + 96199 * thirdFlatteningSixth / 604800,
            thirdFlatteningSquared / 48 + thirdFlatteningCubed / 15 - 437 * thirdFlatteningFourth / 1440 + 46 * thirdFlatteningFifth / 105 - 1118711 * thirdFlatteningSixth / 3870720,
            17 * thirdFlatteningCubed / 480 - 37 * thirdFlatteningFourth / 840 - 209 * thirdFlatteningFifth / 4480 + 5569 * thirdFlatteningSixth / 90720,
            4397 * thirdFlatteningFourth / 161280 - 11 * thirdFlatteningFifth / 504 - 830251 * thirdFlatteningSixth / 7257600,
            4583 * thirdFlatteningFifth / 161280 - 108847 * thirdFlatteningSixth / 3991680,
            20648693 * thirdFlatteningSixth / 638668800};
    private static final double krugerAlpha[] = {0f,
            thirdFlattening / 2 - 2 * thirdFlatteningSquared / 3 + 5 * thirdFlatteningCubed / 16 + 41 * thirdFlatteningFourth / 180 - 127 * thirdFlatteningFifth / 288 + 7891 * thirdFlatteningSixth / 37800,
            13 * thirdFlatteningSquared / 48 - 3 * thirdFlatteningCubed / 5 + 557 * thirdFlatteningFourth / 1440 + 281 * thirdFlatteningFifth / 630 - 1983433 * thirdFlatteningSixth / 1935360,
            61 * thirdFlatteningCubed / 240 - 103 * thirdFlatteningFourth / 140 + 15061 * thirdFlatteningFifth / 26880 + 167603 * thirdFlatteningSixth / 181440,
            49561 * thirdFlatteningFourth / 161280 - 179 * thirdFlatteningFifth / 168 + 6601661 * thirdFlatteningSixth / 7257600,
            34729 * thirdFlatteningFifth / 80640 - 3418889 * thirdFlatteningSixth / 1995840,
            212378941 * thirdFlatteningSixth / 319334400};

    /**
     * Zone and hemisphere fixed by the constructor and used by every conversion on this instance.
     */
    private int utmZone;
    private int hemi; //1 = Norte, -1 = Sul

    /**
     * Example: longitude -47.9 gives floor(132.1 / 6) + 1 = 22 + 1 = 23. A latitude of exactly 0
     * counts as south.
     */
    GeoUtil(double longitude, double latitude){
        utmZone = (int)Math.floor(((longitude + 180)/6))+1;
        if(latitude > 0) hemi = 1;
        else hemi = -1;
    }

    /**
     * Returns {latitude, longitude} in degrees for a point given in metres in this instance's zone
     * and hemisphere.
     */
    double[] UTMtoLatLon(double easting, double northing){
        int zone = this.utmZone;
        int hemisphere = this.hemi;

        // remove false easting and northing
        double xi = (easting - falseEasting) / (k0 * meridianRadius);
        // Only the southern hemisphere subtracts the false northing. A southern northing of 7 000
        // 000 becomes -3 000 000 before scaling.
        double eta = ((hemisphere > 0) ? (northing) : northing - falseNorthing) / (k0 * meridianRadius);

        // declare helper variables
        double phiStar = eta;
        double etaStar = xi;
        double k;
        double phi;
        double sinhEtaStar;
        double sinPhiStar;
        double cosPhiStar;
        double tPhiStarZero;
        double tPhiStarOne;
        double tPhiStarTwo;
        // Starts very large so the Newton loop runs at least once.
        double deltaTPhiStar = 1E32;
        double sigmaPhiStarZero;
        double sigmaPhiStarOne;
        double sigmaPhiStarTwo;
        double sigmaPhiStarThree;

        // calculate latitude
        for (int index = 1; index <= 6; ++index) {
            // The six beta terms are subtracted from both scaled coordinates, giving phiStar and
            // etaStar, from which latitude and longitude are then derived.
            phiStar -= krugerBeta[index] * Math.sin(2 * index * eta) * Math.cosh(2 * index * xi);
            etaStar -= krugerBeta[index] * Math.cos(2 * index * eta) * Math.sinh(2 * index * xi);
        }
        sinhEtaStar = Math.sinh(etaStar);
        sinPhiStar = Math.sin(phiStar);
        cosPhiStar = Math.cos(phiStar);
        // Tangent of the conformal latitude. It is both the target of the Newton loop and its
        // starting guess.
        tPhiStarZero = sinPhiStar / Math.sqrt(sinhEtaStar * sinhEtaStar + cosPhiStar * cosPhiStar);
        tPhiStarOne = tPhiStarZero;

        // Newton iteration on the tangent of the latitude
        while (Math.abs(deltaTPhiStar) > 1E-12) {
            // Each pass maps the current tangent guess to its conformal tangent, sigmaPhiStarTwo.
            // It then corrects the guess by the mismatch with tPhiStarZero, scaled by the
            // derivative factor. The loop stops once a step is at most 1e-12.
            tPhiStarTwo = Math.sqrt(1 + tPhiStarOne * tPhiStarOne);
            sigmaPhiStarZero = Math.sinh(eccentricity * FastMath.atanh(eccentricity * tPhiStarOne / tPhiStarTwo));
            sigmaPhiStarOne = Math.sqrt(1 + sigmaPhiStarZero * sigmaPhiStarZero);
            sigmaPhiStarTwo = tPhiStarOne * sigmaPhiStarOne - sigmaPhiStarZero * tPhiStarTwo;
            sigmaPhiStarThree = Math.sqrt(1 + sigmaPhiStarTwo * sigmaPhiStarTwo);
            k = 1 + (1 - eccentricity * eccentricity) * tPhiStarOne * tPhiStarOne;
            deltaTPhiStar = (tPhiStarZero - sigmaPhiStarTwo) / sigmaPhiStarThree * k / ((1 - eccentricity * eccentricity) * tPhiStarTwo);
            tPhiStarOne += deltaTPhiStar;
        }
        phi = Math.atan(tPhiStarOne);

        // declare helper variable
        double jCaron = 1;
        double lambda;
        // calculate longitude
        lambda = Math.atan2(sinhEtaStar, cosPhiStar);
        for (int index = 1; index <= 6; ++index) {
            jCaron -= 2 * index * krugerBeta[index] * Math.cos(2 * index * eta) * Math.cosh(2 * index * xi);
        }
        double jDoublePrime = 0;
        for (int index = 1; index <= 6; ++index) {
            jDoublePrime += 2 * index * krugerBeta[index] * Math.sin(2 * index * eta) * Math.sinh(2 * index * xi);
        }

        // convergence and scale factor terms, not used in the result
        double gammaStar = Math.atan(Math.tan(phiStar) * Math.tanh(etaStar));
        double gamma = Math.atan2(jDoublePrime, jCaron);
        double sinPhi = Math.sin(phi);
        double nu = Math.sqrt(1 - eccentricity * eccentricity * sinPhi * sinPhi);
        double tPhi = Math.sqrt(1 + tPhiStarOne * tPhiStarOne);
        double kStar = Math.sqrt(sinhEtaStar * sinhEtaStar + cosPhiStar * cosPhiStar);
        double kPrime = Math.sqrt(jCaron * jCaron + jDoublePrime * jDoublePrime);

        // The central meridian is (zone - 1) * 6 - 180 + 3 degrees. Zone 23 gives 132 - 177 = -45,
        // which is added to lambda before converting to degrees.
        return new double[] {phi * a180_div_pi, (lambda + ((zone - 1.0) * 6 - 180 + 3) * pi_div_180) * a180_div_pi};
    }
    /**
     * Overload for map coordinates. The values are narrowed to float and packed as {longitude,
     * latitude}.
     */
    float[] Latlon2UTM(LatLng coord){
        return Latlon2UTM(new Float[]{(float) coord.longitude, (float) coord.latitude});
    }
    /**
     * Takes {longitude, latitude} in degrees, the reverse of UTMtoLatLon's result order, and
     * returns {easting, northing} in metres as floats. The point is projected in this instance's
     * zone even if it lies in another.
     */
    float[] Latlon2UTM(Float[] coord){
        double latitude = coord[1];
        double longitude = coord[0];
        int zone = this.utmZone;

        // declare easting and northing
        double E, N;

        double lam0 = (double) ((zone - 1) * 6 - 180 + 3) * pi_div_180;
        double phi = latitude * pi_div_180;
        double cosLambda = Math.cos(longitude * pi_div_180 - lam0);
        double sinLambda = Math.sin(longitude * pi_div_180 - lam0);
        double tLambda = Math.tan(longitude * pi_div_180 - lam0);
        double tPhi = Math.tan(phi);
        // sigma and tPhiPrime turn the tangent of the geodetic latitude into the tangent of the
        // conformal latitude.
        double sigma = Math.sinh(eccentricity * FastMath.atanh((eccentricity * tPhi) / Math.sqrt(1 + tPhi * tPhi)));
        double tPhiPrime = Math.sqrt(1 + sigma * sigma) * tPhi - sigma * Math.sqrt(1 + tPhi * tPhi);
        double unitVectorY = sinLambda / (Math.sqrt(tPhiPrime * tPhiPrime + cosLambda * cosLambda));

        double alphaPrimeZero = Math.atan2(tPhiPrime, cosLambda);
        double alphaPrimeOne = FastMath.asinh(unitVectorY);
        double alphaZero = alphaPrimeZero;
        double alphaOne = alphaPrimeOne;

        // Adding the six alpha terms gives the transverse Mercator coordinates, still in units of
        // the rectifying radius.
        for (int index = 1; index <= 6; ++index) {
            alphaZero += krugerAlpha[index] * Math.sin(2 * index * alphaPrimeZero) * Math.cosh(2 * index * alphaPrimeOne);
            alphaOne += krugerAlpha[index] * Math.cos(2 * index * alphaPrimeZero) * Math.sinh(2 * index * alphaPrimeOne);
        }

        E = k0 * meridianRadius * alphaOne;
        N = k0 * meridianRadius * alphaZero;

        E += falseEasting;
        // The hemisphere here comes from the sign of the computed northing, not from hemi, so any
        // point south of the equator gets the 10 000 km offset.
        N = (N < 0) ? N + falseNorthing : N;

        double kPrimeZero = 1;
        double kPrimeOne = 0;
        double kZero;
        double kOne;

        for (int index = 1; index <= 6; ++index) {
            kPrimeZero += 2 * index * krugerAlpha[index] * Math.cos(2 * index * alphaPrimeZero) * Math.cosh(2 * index * alphaPrimeOne);
        }
        for (int index = 1; index <= 6; ++index) {
            kPrimeOne += 2 * index * krugerAlpha[index] * Math.sin(2 * index * alphaPrimeZero) * Math.sinh(2 * index * alphaPrimeOne);
        }

        // convergence and scale factor terms, not used in the result
        kZero = Math.atan(tPhiPrime / Math.sqrt(tPhiPrime * tPhiPrime + 1) * tLambda);
        kOne = Math.atan2(kPrimeOne, kPrimeZero);
        double sinPhi = Math.sin(phi);
        double nu = Math.sqrt(1 - eccentricity * eccentricity * sinPhi * sinPhi);
        double tPhiNorm = Math.sqrt(1 + tPhi * tPhi);
        double tPhiPrimeNorm = Math.sqrt(tPhiPrime * tPhiPrime + cosLambda * cosLambda);
        double L1 = Math.sqrt(kPrimeZero*kPrimeZero+kPrimeOne*kPrimeOne);
        return new float[]{(float)(E), (float)(N)};
    }

    /**
     * Sums (lat2 - lat1) * (lon2 + lon1) over every edge, starting with the closing edge from the
     * last point to the first. The sum is twice the area with longitude as x and latitude as y,
     * and is negative for clockwise rings. Example: (lat, lon) points (0,0), (1,0), (1,1), (0,1)
     * give terms 0, 0, 0, -2, so the ring is clockwise. A zero sum also counts as clockwise. The
     * list needs at least one point, since the first read is index size - 1.
     */
    public static boolean isClockwise (List<LatLng> points) {
        int size = points.size();
        LatLng p1 = points.get(size - 1);
        LatLng p2;
        boolean clockwise = false;
        double area = 0;

        for (int i = 0; i<size; i++) {
            p2 = points.get(i);

            area +=  (p2.latitude - p1.latitude) * (p2.longitude + p1.longitude);
            p1 = p2;
        }

        if (area <=0)
            clockwise = true;

        return clockwise;
    }

    // p1.x*p2.y - p2.x*p1.y
    static float getSignedArea(Polygon polygon){
        // Shoelace sum over all edges, starting with the closing one. It is halved, made positive
        // and divided by 10 000, so points in metres, such as Latlon2UTM output, give hectares. A
        // null polygon or one with no points gives 0. Example: a 100 m by 100 m square sums to 20
        // 000, halves to 10 000, and returns 1.
        double area = 0;
        if(polygon != null){
            int size = polygon.getPoints().size();
            if (size>0){
                TriangulationPoint p1 = polygon.getPoints().get(size - 1);
                TriangulationPoint p2;
                for(int i = 0;i<size;i++){
                    p2 = polygon.getPoints().get(i);
                    area += p1.getX() * p2.getY() - p2.getX() * p1.getY();
                    p1 = p2;
                }
            }

        }
        return (float) Math.abs(area/2/10000f);
    }
}
