/*
 * Turns a Couchbase Lite document into a Contorno whose polygon is a GeoJSON FeatureCollection,
 * and writes that polygon back out as GeoJSON. ContornoFromDocument first maps the stored
 * properties directly and validates the polygon. If either step throws, it rebuilds the coordinate
 * rings from an older layout, maps the other fields with the polygon set to null, and validates
 * again. toGeoJSON serializes only the polygon field.
 */
package com.evmero.pojo;

import android.util.Log;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contorno implements Serializable {
    private static final String TAG = "PojoContorno";

    public String _id;
    public String type;
    public String cliente_id;
    public String descricao;
    public float area;
    /**
     * Center point stored next to the polygon; nothing in this class derives it from the polygon.
     */
    public GeoPT center;
    public GeoFeatureCollection polygon;
    public ArrayList<String> channels;
    public String owner;


    public static Contorno ContornoFromDocument(Document doc) {
        Contorno contorno;
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.registerSubtypes(GeoFeature.class, GeoFeatureCollection.class, GeoPT.class, Polygon.class);

        try {
            // Any exception from the conversion or from validate sends control to the legacy path
            // below, including the NullPointerException a missing polygon causes.
            contorno = mapper.convertValue(doc.getProperties(), Contorno.class);
            contorno.polygon.validate();
        } catch (Exception ex) {
            // Legacy documents: rebuild the polygon from {x, y} maps or [x, y] pairs
            HashMap<String, Object> properties = (HashMap) doc.getUserProperties();
            // Couchbase Lite user properties leave out underscore-prefixed keys, so the document
            // id is put back before mapping.
            properties.put("_id", doc.getId());
            HashMap<String, Object> mapPoly = (HashMap) properties.get("polygon");
            ArrayList<ArrayList<Float[]>> coordinates = new ArrayList<>();
            ArrayList<Float[]> data = new ArrayList<>();
            try {
                for (ArrayList<HashMap<String, Object>> coord : (ArrayList<ArrayList<HashMap<String, Object>>>) mapPoly.get("coordinates")) {
                    data = new ArrayList<>();
                    for (HashMap<String, Object> p : coord) {
                        // String.valueOf accepts numbers stored as Integer, Double or text, so 12
                        // becomes "12" and then 12.0f. A missing key becomes "null" and throws
                        // NumberFormatException, which moves on to the pair layout below.
                        data.add(new Float[]{Float.valueOf(String.valueOf(p.get("x"))), Float.valueOf(String.valueOf(p.get("y")))});
                    }
                    coordinates.add(data);
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
                for (ArrayList<ArrayList<Object>> coord : (ArrayList<ArrayList<ArrayList<Object>>>) mapPoly.get("coordinates")) {
                    data = new ArrayList<>();
                    for (ArrayList<Object> p : coord) {
                        data.add(new Float[]{Float.valueOf(String.valueOf(p.get(0))), Float.valueOf(String.valueOf(p.get(1)))});
                    }
                    coordinates.add(data);
                }
            }
            // Setting the old polygon to null stops the mapper from reading its legacy shape as a
            // GeoFeatureCollection.
            properties.put("polygon", null);
            contorno = mapper.convertValue(properties, Contorno.class);

            contorno.polygon = new GeoFeatureCollection(new Polygon(coordinates));
            // A failure here reaches the caller, because there is no further fallback.
            contorno.polygon.validate();
        }
        return contorno;
    }

    public String toGeoJSON() {
        ObjectMapper mapper = new ObjectMapper();
        String res = null;
        try {
            // Returns null when Jackson cannot serialize the polygon; the error is only logged.
            res = mapper.writeValueAsString(this.polygon);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Log.e(TAG, "Erro gerando geoJSON", e);
        }
        return res;
    }


}
