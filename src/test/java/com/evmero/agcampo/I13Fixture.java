package com.evmero.agcampo;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/** Shared set-up of issues 13 and 14: a producer and a field made through the app's own code. */
class I13Fixture {

    /** Creates producer "João" and a square field "Talhão 1" (about 200 m a side) around (lat, lng); returns the field document. */
    static Document field(Application app, double lat, double lng) throws Exception {
        ProdutoresAdapter.createProdutor("João", "52998224725", app);
        Database db = app.getDatabase();
        Document cliente = null;
        for (Iterator<QueryRow> it = db.createAllDocumentsQuery().run(); it.hasNext(); ) {
            Document d = it.next().getDocument();
            if ("cliente".equals(d.getProperty("type"))) cliente = d;
        }
        float d = 0.0009f;
        ArrayList<Float[]> ring = new ArrayList<>();
        ring.add(new Float[]{(float) lng - d, (float) lat - d});
        ring.add(new Float[]{(float) lng + d, (float) lat - d});
        ring.add(new Float[]{(float) lng + d, (float) lat + d});
        ring.add(new Float[]{(float) lng - d, (float) lat + d});
        ring.add(new Float[]{(float) lng - d, (float) lat - d});
        ArrayList<ArrayList<Float[]>> rings = new ArrayList<>();
        rings.add(ring);
        TalhoesAdapter.createTalhao("Talhão 1", new HashMap<>(cliente.getProperties()),
                new GeoFeatureCollection(new Polygon(rings)), app);
        for (Iterator<QueryRow> it = db.createAllDocumentsQuery().run(); it.hasNext(); ) {
            Document doc = it.next().getDocument();
            if ("contorno".equals(doc.getProperty("type"))) return doc;
        }
        throw new AssertionError("no field stored");
    }

    /** The device has the Google Maps app, which the map screens ask for. */

    /** The stored documents of a type. */
    static java.util.List<Document> docs(Application app, String type) throws Exception {
        java.util.List<Document> out = new ArrayList<>();
        for (Iterator<QueryRow> it = app.getDatabase().createAllDocumentsQuery().run(); it.hasNext(); ) {
            Document d = it.next().getDocument();
            if (type.equals(d.getProperty("type"))) out.add(d);
        }
        return out;
    }

    /** The seed's Lagarta-da-soja: control level 40 per metre (small) in the vegetative phase. */
    static final String LAGARTA = "a66270620d87ca0282068bb6789c4341";

    /**
     * A pest sampling of soy in the vegetative phase, with the fields AmostragemPragasFragment.storeAmostragem
     * writes: `lagartas` small caterpillars over one metre, at dateTime (seconds).
     */
    static Document sampling(Application app, Document field, long dateTime, int lagartas) throws Exception {
        HashMap<String, Object> mon = new HashMap<>();
        mon.put("praga_id", LAGARTA);
        mon.put("qtde_1", lagartas / 1f);
        mon.put("qtde_2", 0f);
        mon.put("qtdes_4", Arrays.asList(lagartas, 0, 0, 0));
        HashMap<String, Object> a = new HashMap<>();
        a.put("type", "amostragem");
        a.put("contorno_id", field.getId());
        a.put("cultura", "Soja");
        a.put("fase", "Vegetativo");
        a.put("lat", -23.5);
        a.put("lon", -51.0);
        a.put("date_time", dateTime);
        a.put("comprimento_amostragem", 1);
        a.put("device_id", Constants.getUniquePsuedoID());
        a.put("owner", "public");
        a.put("channels", field.getProperty("channels"));
        a.put("monitoramentos", Arrays.asList(mon));
        Document doc = app.getDatabase().createDocument();
        doc.putProperties(a);
        return doc;
    }
}
