// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

import java.nio.ByteBuffer;

/**
 * One shapefile record: its shape type and content. Records of types other than point (1) and
 * polygon (5) are read as this class and keep their content bytes as they are.
 */
public class ESRIRecord {
    protected final int shapeType;
    private final byte[] content;

    protected ESRIRecord(int shapeType) {
        this(shapeType, null);
    }

    ESRIRecord(int shapeType, byte[] content) {
        this.shapeType = shapeType;
        this.content = content;
    }

    public int getShapeType() {
        return shapeType;
    }

    /** Content length in bytes, shape type included. */
    int getContentLength() {
        return content == null ? 4 : content.length;
    }

    /** Writes the content (little-endian) at the buffer's position. */
    void writeContent(ByteBuffer b) {
        if (content == null) {
            b.putInt(shapeType);
        } else {
            b.put(content);
        }
    }

    /** {xmin, ymin, xmax, ymax}, or null for a record without points. */
    double[] getBounds() {
        return null;
    }
}
