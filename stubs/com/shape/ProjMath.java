// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

/** Angle conversions. */
public final class ProjMath {
    private ProjMath() {
    }

    public static double degToRad(double degrees) {
        return Math.toRadians(degrees);
    }
}
