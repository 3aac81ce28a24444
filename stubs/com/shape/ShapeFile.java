// Stand-in for the com.shape ESRI shapefile classes (not served by any registry): .shp/.shx files.
package com.shape;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * An ESRI shapefile (.shp): a 100-byte header (file code 9994, file length in 16-bit words,
 * version 1000, shape type, bounding box), then records (big-endian number and content length,
 * little-endian content). Records are written by add and read back in order by getNextRecord;
 * buildIndexFile writes the .shx index beside it.
 */
public class ShapeFile {
    private final File file;
    private int shapeType;
    private RandomAccessFile out;
    private int recordCount;
    private double[] box;
    private byte[] data;
    private int readPos = 100;

    public ShapeFile(File file) throws IOException {
        this.file = file;
        if (file.exists() && file.length() > 0) {
            ByteBuffer h = ByteBuffer.wrap(readAll(file, 100));
            if (h.getInt(0) != 9994) {
                throw new IOException("Not a shapefile: " + file);
            }
            shapeType = h.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        }
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /** Appends a record; all records but null shapes (type 0) must have the file's shape type. */
    public void add(ESRIRecord record) throws IOException {
        int type = record.getShapeType();
        if (shapeType == 0) {
            shapeType = type;
        } else if (type != 0 && type != shapeType) {
            throw new IllegalArgumentException("Shape type " + type + " in a file of type " + shapeType);
        }
        if (out == null) {
            Scan s = file.exists() && file.length() >= 100 ? scan() : null;
            out = new RandomAccessFile(file, "rw");
            if (s == null) {
                out.setLength(0);
                out.write(header(50));
            } else {
                recordCount = s.index.size();
                box = s.box;
            }
        }
        int length = record.getContentLength();
        ByteBuffer b = ByteBuffer.allocate(8 + length);
        b.putInt(++recordCount).putInt(length / 2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        record.writeContent(b);
        box = union(box, record.getBounds());
        out.seek(out.length());
        out.write(b.array());
        out.seek(0);
        out.write(header((int) (out.length() / 2)));
    }

    private static double[] union(double[] a, double[] b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private byte[] header(int fileLengthWords) {
        ByteBuffer h = ByteBuffer.allocate(100);
        h.putInt(9994).position(24);
        h.putInt(fileLengthWords).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        for (double d : box == null ? new double[4] : box) {
            h.putDouble(d);
        }
        return h.array();
    }

    /** The next record, or null after the last one. */
    public ESRIRecord getNextRecord() throws IOException {
        if (data == null) {
            data = readAll(file, -1);
        }
        if (readPos + 8 > data.length) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(data);
        int number = b.getInt(readPos);
        int length = b.getInt(readPos + 4) * 2;
        if (length < 4 || readPos + 8 + length > data.length) {
            throw new IOException("Truncated record " + number + " in " + file);
        }
        ESRIRecord r = parse(data, readPos + 8, length);
        readPos += 8 + length;
        return r;
    }

    private static ESRIRecord parse(byte[] data, int offset, int length) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt(0);
        try {
            if (type == 1) {
                return new ESRIPointRecord(b.getDouble(4), b.getDouble(12));
            }
            if (type == 5) {
                ESRIPolygonRecord p = new ESRIPolygonRecord();
                int parts = b.getInt(36);
                int points = b.getInt(40);
                int first = 44 + 4 * parts;
                for (int k = 0; k < parts; k++) {
                    int start = b.getInt(44 + 4 * k);
                    int end = k + 1 < parts ? b.getInt(48 + 4 * k) : points;
                    double[] xy = new double[2 * (end - start)];
                    for (int i = 0; i < xy.length; i++) {
                        xy[i] = b.getDouble(first + 16 * start + 8 * i);
                    }
                    p.addPart(new ESRIPoly.ESRIFloatPoly(xy));
                }
                return p;
            }
        } catch (RuntimeException e) {
            throw new IOException("Malformed record of type " + type, e);
        }
        byte[] content = new byte[length];
        System.arraycopy(data, offset, content, 0, length);
        return new ESRIRecord(type, content);
    }

    private static final class Scan {
        final List<int[]> index = new ArrayList<int[]>();
        double[] box;
        int lengthWords;
        boolean wellFormed = true;
    }

    /** Reads every record from the file: index entries (offset, length in words) and bounds. */
    private Scan scan() throws IOException {
        byte[] all = readAll(file, -1);
        ByteBuffer b = ByteBuffer.wrap(all);
        Scan s = new Scan();
        int pos = 100;
        while (pos + 8 <= all.length) {
            int length = b.getInt(pos + 4) * 2;
            if (b.getInt(pos) != s.index.size() + 1 || length < 4 || pos + 8 + length > all.length) {
                s.wellFormed = false;
                break;
            }
            s.box = union(s.box, parse(all, pos + 8, length).getBounds());
            s.index.add(new int[]{pos / 2, length / 2});
            pos += 8 + length;
        }
        s.lengthWords = pos / 2;
        if (pos != all.length) {
            s.wellFormed = false;
        }
        return s;
    }

    /**
     * Checks the records and the header's file length and bounding box against them. With repair,
     * a header that disagrees is rewritten (and the file cut after the last whole record).
     * verbose prints what was found to System.err. Returns whether the file was consistent.
     */
    public boolean verify(boolean repair, boolean verbose) throws IOException {
        Scan s = scan();
        ByteBuffer h = ByteBuffer.wrap(readAll(file, 100));
        boolean ok = s.wellFormed && h.getInt(24) == s.lengthWords;
        h.order(ByteOrder.LITTLE_ENDIAN);
        double[] b = s.box == null ? new double[4] : s.box;
        for (int i = 0; i < 4; i++) {
            ok &= h.getDouble(36 + 8 * i) == b[i];
        }
        if (verbose) {
            System.err.println("ShapeFile " + file + ": " + s.index.size() + " records, "
                    + (ok ? "consistent" : "inconsistent header or records"));
        }
        if (!ok && repair) {
            box = s.box;
            RandomAccessFile raf = out != null ? out : new RandomAccessFile(file, "rw");
            try {
                raf.setLength(s.lengthWords * 2L);
                raf.seek(0);
                raf.write(header(s.lengthWords));
            } finally {
                if (raf != out) {
                    raf.close();
                }
            }
        }
        return ok;
    }

    /** Writes the .shx index (same header, then offset and length of each record in words). */
    public void buildIndexFile() throws IOException {
        Scan s = scan();
        box = s.box;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        boolean upper = dot >= 0 && name.substring(dot).equals(".SHP");
        File shx = new File(file.getParentFile(), base + (upper ? ".SHX" : ".shx"));
        ByteBuffer b = ByteBuffer.allocate(8 * s.index.size());
        for (int[] e : s.index) {
            b.putInt(e[0]).putInt(e[1]);
        }
        OutputStream os = new FileOutputStream(shx);
        try {
            os.write(header(50 + 4 * s.index.size()));
            os.write(b.array());
        } finally {
            os.close();
        }
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
        data = null;
    }

    /** The first max bytes of f (all of it if max < 0). */
    private static byte[] readAll(File f, int max) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            long n = max < 0 ? raf.length() : Math.min(max, raf.length());
            if (max >= 0 && n < max) {
                throw new IOException("File too short: " + f);
            }
            byte[] all = new byte[(int) n];
            raf.readFully(all);
            return all;
        } finally {
            raf.close();
        }
    }
}
