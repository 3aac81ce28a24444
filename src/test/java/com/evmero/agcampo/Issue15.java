package com.evmero.agcampo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;
import com.shape.ShapeFile;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.knaw.dans.common.dbflib.Field;
import nl.knaw.dans.common.dbflib.IfNonExistent;
import nl.knaw.dans.common.dbflib.NumberValue;
import nl.knaw.dans.common.dbflib.Record;
import nl.knaw.dans.common.dbflib.Table;
import nl.knaw.dans.common.dbflib.Type;
import nl.knaw.dans.common.dbflib.Value;
import nl.knaw.dans.common.dbflib.Version;

/** Test help for issue 15 (navigation maps): a field, shapefile zips, GPS fixes with speed, the map chooser. */
class Issue15 {
    /** The field's corners, {lon, lat}: about 214 m by 222 m. */
    static final double W = -47.9010, E = -47.8990, S = -15.8010, N = -15.7990;

    /** A producer and a field (the square above) made by the app's own code; returns the field's id. */
    static String field() throws Exception {
        Context app = Host.app();
        ProdutoresAdapter.createProdutor("Produtor Mapa", "111.444.777-35", app);
        Document cliente = first("cliente");
        TalhoesAdapter.createTalhao("Talhão Mapa", new HashMap<>(cliente.getProperties()),
                new GeoFeatureCollection(polygon(W, S, E, N)), app);
        return first("contorno").getId();
    }

    private static Document first(String type) throws Exception {
        Database db = ((Application) Host.app()).getDatabase();
        QueryEnumerator rows = db.createAllDocumentsQuery().run();
        while (rows.hasNext()) {
            Document d = rows.next().getDocument();
            if (type.equals(d.getProperty("type"))) return d;
        }
        throw new AssertionError("no " + type);
    }

    static Polygon polygon(double w, double s, double e, double n) {
        ArrayList<Float[]> ring = new ArrayList<>();
        for (double[] p : new double[][]{{w, s}, {e, s}, {e, n}, {w, n}, {w, s}}) ring.add(new Float[]{(float) p[0], (float) p[1]});
        return new Polygon(new ArrayList<>(Arrays.asList(ring)));
    }

    /**
     * A zipped polygon shapefile (name.shp, .shx, .dbf) written as the app's exports write theirs:
     * one cell {w, s, e, n} per record, with the given numeric fields (name → one value per cell).
     */
    static File shapeZip(File dir, String name, double[][] cells, Map<String, float[]> values) throws Exception {
        dir.mkdirs();
        File shp = new File(dir, name + ".shp"), dbf = new File(dir, name + ".dbf");
        ShapeFile out = new ShapeFile(shp);
        out.setShapeType(5);
        List<Field> fields = new ArrayList<>();
        for (String f : values.keySet()) fields.add(new Field(f, Type.NUMBER, 10, 2));
        Table table = new Table(dbf, Version.DBASE_3, fields, "utf-8");
        table.open(IfNonExistent.CREATE);
        for (int i = 0; i < cells.length; i++) {
            out.add(polygon(cells[i][0], cells[i][1], cells[i][2], cells[i][3]).toESRIPolyRecord());
            Map<String, Value> rec = new HashMap<>();
            for (Map.Entry<String, float[]> f : values.entrySet()) rec.put(f.getKey(), new NumberValue(f.getValue()[i]));
            table.addRecord(new Record(rec));
        }
        table.close();
        out.verify(true, true);
        out.buildIndexFile();
        out.close();
        File zip = new File(dir, name + ".zip");
        List<File> parts = Arrays.asList(shp, new File(dir, name + ".shx"), dbf);
        dbUtils.zip(zip, parts);
        for (File p : parts) p.delete();
        return zip;
    }


    /** A GPS fix moving at speed m/s. */
    static void gps(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(3);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map chooser ("Mapas disponíveis:") once it is showing, else null. */
    static AlertDialog chooser() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && "Mapas disponíveis:".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }
}
