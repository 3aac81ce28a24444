// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A polygon record (shape type 5): its parts (rings) in polygons. Rings are written as given, so
 * callers orient them (outer rings clockwise, holes counter-clockwise).
 */
public class ESRIPolygonRecord extends ESRIRecord {
    public ESRIPoly[] polygons = new ESRIPoly[0];

    public ESRIPolygonRecord() {
        super(5);
    }

    /**
     * Adds a ring given as interleaved latitude, longitude pairs in radians (as ProjMath.degToRad
     * gives them). It is stored as x = longitude, y = latitude in degrees.
     */
    public void add(double[] latLonRadians) {
        double[] xy = new double[latLonRadians.length - latLonRadians.length % 2];
        for (int i = 0; i < xy.length; i += 2) {
            xy[i] = Math.toDegrees(latLonRadians[i + 1]);
            xy[i + 1] = Math.toDegrees(latLonRadians[i]);
        }
        addPart(new ESRIPoly.ESRIFloatPoly(xy));
    }

    void addPart(ESRIPoly part) {
        polygons = Arrays.copyOf(polygons, polygons.length + 1);
        polygons[polygons.length - 1] = part;
    }

    private int pointCount() {
        int n = 0;
        for (ESRIPoly p : polygons) {
            n += p.nPoints;
        }
        return n;
    }

    @Override
    int getContentLength() {
        return 44 + 4 * polygons.length + 16 * pointCount();
    }

    @Override
    void writeContent(ByteBuffer b) {
        double[] box = getBounds();
        if (box == null) {
            box = new double[4];
        }
        b.putInt(5);
        for (double d : box) {
            b.putDouble(d);
        }
        b.putInt(polygons.length).putInt(pointCount());
        int start = 0;
        for (ESRIPoly p : polygons) {
            b.putInt(start);
            start += p.nPoints;
        }
        for (ESRIPoly p : polygons) {
            for (double d : p.getXY()) {
                b.putDouble(d);
            }
        }
    }

    @Override
    double[] getBounds() {
        double[] box = null;
        for (ESRIPoly p : polygons) {
            double[] xy = p.getXY();
            for (int i = 0; i + 1 < xy.length; i += 2) {
                if (box == null) {
                    box = new double[]{xy[i], xy[i + 1], xy[i], xy[i + 1]};
                }
                box[0] = Math.min(box[0], xy[i]);
                box[1] = Math.min(box[1], xy[i + 1]);
                box[2] = Math.max(box[2], xy[i]);
                box[3] = Math.max(box[3], xy[i + 1]);
            }
        }
        return box;
    }
}
