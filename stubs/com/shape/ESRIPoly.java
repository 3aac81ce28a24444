// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

/** One part (ring) of a polygon record. */
public abstract class ESRIPoly {
    public int nPoints;

    /**
     * Interleaved latitude, longitude pairs in decimal degrees (the library's lat/lon order, the
     * same order add() takes them in; the file holds x = longitude, y = latitude).
     */
    public abstract double[] getDecimalDegrees();

    /** Interleaved x, y pairs as stored in the file: longitude, latitude in decimal degrees. */
    abstract double[] getXY();

    /** A part whose coordinates are held in memory. */
    public static class ESRIFloatPoly extends ESRIPoly {
        private final double[] xy;

        /** xy: interleaved x (longitude), y (latitude) pairs in decimal degrees. */
        public ESRIFloatPoly(double[] xy) {
            this.xy = xy.clone();
            nPoints = xy.length / 2;
        }

        @Override
        public double[] getDecimalDegrees() {
            double[] latLon = new double[xy.length];
            for (int i = 0; i + 1 < xy.length; i += 2) {
                latLon[i] = xy[i + 1];
                latLon[i + 1] = xy[i];
            }
            return latLon;
        }

        @Override
        double[] getXY() {
            return xy.clone();
        }
    }
}
