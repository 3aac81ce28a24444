// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

/** One part (ring) of a polygon record. */
public abstract class ESRIPoly {
    public int nPoints;

    /** Interleaved x, y pairs as stored in the file: longitude, latitude in decimal degrees. */
    public abstract double[] getDecimalDegrees();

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
            return xy.clone();
        }
    }
}
