// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

import java.nio.ByteBuffer;

/** A point record (shape type 1): x = longitude, y = latitude, in decimal degrees. */
public class ESRIPointRecord extends ESRIRecord {
    private final double x;
    private final double y;

    public ESRIPointRecord(double x, double y) {
        super(1);
        this.x = x;
        this.y = y;
    }

    @Override
    int getContentLength() {
        return 20;
    }

    @Override
    void writeContent(ByteBuffer b) {
        b.putInt(1).putDouble(x).putDouble(y);
    }

    @Override
    double[] getBounds() {
        return new double[]{x, y, x, y};
    }
}
