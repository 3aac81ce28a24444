package com.evmero.agcampo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads one shapefile off the main thread and hands it to a screen (iface): its polygons in the
 * UTM frame of gu, and its DBF data ("fields", "records") with "prettyNames", which maps a label
 * for each numeric field to the field name.
 * <p>
 * Parameters: the AtomicInteger shared by all loaders of the screen, optionally the loader's
 * index (Integer), and last the path, which is a .zip holding a shapefile or any part (.shp,
 * .dbf, .shx) of one. Every loader counts itself in the shared counter when done; the one that
 * brings it to the number of files the screen was given (the size of its "files" extra, else 1)
 * calls allMapsLoaded, when at least one map was loaded.
 */
public class ShapeLoadingTask extends AsyncTask<Object, Void, Object> {
    private static final String TAG = "ShapeLoadingTask";
    /**
     * The counters of loads of which at least one delivered a map. Touched on the main thread.
     */
    private static final Map<AtomicInteger, Boolean> delivered = new WeakHashMap<>();

    public BaseActivityGps activity;
    public Context context;
    public GeoUtil gu;
    IShapeExibitor iface;

    private AtomicInteger counter;

    @Override
    protected Object doInBackground(Object... params) {
        counter = (AtomicInteger) params[0];
        String path = (String) params[params.length - 1];
        File extracted = null;
        try {
            File file = new File(path);
            File shp;
            if (file.getName().toLowerCase().endsWith(".zip")) {
                extracted = new File(context.getCacheDir(), "shape-" + file.getName());
                Application.DeleteRecursive(extracted);
                dbUtils.unzip(file, extracted);
                shp = findShp(extracted);
                if (shp == null) throw new IOException("Nenhum .shp em " + path);
            } else {
                shp = sibling(file, ".shp");
            }
            File dbf = sibling(shp, ".dbf");

            GeometryCollection collection = ShapeUtils.ParseSHP(shp, gu);
            ArrayList<Geometry> geometries = new ArrayList<>(collection.getNumGeometries());
            for (int i = 0; i < collection.getNumGeometries(); i++)
                geometries.add(collection.getGeometryN(i));

            HashMap<String, Object> data = ShapeUtils.ParseDBF(dbf);
            if (data == null || data.get("records") == null)
                throw new IOException("DBF ilegível: " + dbf);
            data.put("prettyNames", prettyNames((ArrayList<MyRecord>) data.get("records")));
            data.put("index", params.length > 2 ? params[1] : 0);
            data.put("path", path);
            return new Object[]{geometries, data};
        } catch (Exception e) {
            Log.e(TAG, "Falha ao carregar " + path, e);
            return e;
        } finally {
            if (extracted != null) Application.DeleteRecursive(extracted);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        int done = counter.incrementAndGet();
        if (iface == null) return;
        if (result instanceof Object[]) {
            Object[] loaded = (Object[]) result;
            iface.addShapeData((ArrayList<Geometry>) loaded[0], (HashMap<String, Object>) loaded[1]);
            delivered.put(counter, Boolean.TRUE);
        } else if (activity != null) {
            activity.showToast("Não foi possível abrir o mapa");
        }
        if (done < expectedMaps()) return;
        if (delivered.remove(counter) != null) {
            iface.allMapsLoaded();
        } else if (activity != null) {
            activity.hideProgressDialog();
        }
    }

    private int expectedMaps() {
        Object files = activity == null ? null : activity.getIntent().getSerializableExtra("files");
        return files instanceof Map ? ((Map) files).size() : 1;
    }

    /**
     * Each numeric field (a Float in every record) under a label: the field name with '_' shown
     * as a space, or the name itself when two labels would be equal.
     */
    static HashMap<String, String> prettyNames(ArrayList<MyRecord> records) {
        TreeMap<String, Boolean> numeric = new TreeMap<>();
        for (MyRecord record : records)
            for (Map.Entry<String, Object> e : record.valueMap.entrySet()) {
                Boolean before = numeric.get(e.getKey());
                numeric.put(e.getKey(), (before == null || before) && e.getValue() instanceof Float);
            }
        HashMap<String, String> names = new HashMap<>();
        for (Map.Entry<String, Boolean> e : numeric.entrySet()) {
            if (!e.getValue()) continue;
            String label = e.getKey().replace('_', ' ').trim();
            names.put(label.isEmpty() || names.containsKey(label) ? e.getKey() : label, e.getKey());
        }
        return names;
    }

    /**
     * The file of the same base name as part, with the given extension in either case.
     */
    private static File sibling(File part, String extension) throws IOException {
        String name = part.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        File[] files = part.getAbsoluteFile().getParentFile().listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().equalsIgnoreCase(base + extension)) return f;
        throw new IOException("Arquivo não encontrado: " + base + extension);
    }

    private static File findShp(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            File found = f.isDirectory() ? findShp(f) : f.getName().toLowerCase().endsWith(".shp") ? f : null;
            if (found != null) return found;
        }
        return null;
    }
}
