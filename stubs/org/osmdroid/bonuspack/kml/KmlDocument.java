// Stand-in for osmdroid bonuspack's KmlDocument (org.osmdroid.bonuspack.kml, not served by any
// registry): GeoJSON features in, KML 2.2 out.
package org.osmdroid.bonuspack.kml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of placemarks. parseGeoJSON adds one per GeoJSON Feature (or bare geometry): its name is
 * the "name" (else "label") property, every property goes to ExtendedData, and the geometry
 * (Point, LineString, Polygon with holes, Multi* and GeometryCollection as MultiGeometry) keeps
 * its lon,lat[,alt] coordinates. saveAsKML writes them as a KML 2.2 Document.
 */
public class KmlDocument {
    /**
     * Placemarks are kept here only as finished KML text, unlike bonuspack, whose KmlDocument
     * holds its features as a KmlFolder tree in mKmlRoot that callers can read and edit before
     * saving.
     */
    private final List<String> placemarks = new ArrayList<String>();

    public KmlDocument() {
    }

    /** Adds the features of a FeatureCollection, Feature or geometry. Returns false if it is not valid GeoJSON. */
    public boolean parseGeoJSON(String json) {
        if (json == null) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(json);
            List<String> added = new ArrayList<String>();
            String type = root.optString("type");
            if ("FeatureCollection".equals(type)) {
                JSONArray features = root.getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    added.add(placemark(features.getJSONObject(i)));
                }
            } else if ("Feature".equals(type)) {
                added.add(placemark(root));
            } else {
                added.add("<Placemark>" + geometry(root) + "</Placemark>");
            }
            placemarks.addAll(added);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String placemark(JSONObject feature) throws JSONException {
        StringBuilder sb = new StringBuilder("<Placemark>");
        JSONObject props = feature.optJSONObject("properties");
        if (props != null) {
            Object name = props.has("name") ? props.opt("name") : props.opt("label");
            if (name != null && name != JSONObject.NULL) {
                sb.append("<name>").append(escape(String.valueOf(name))).append("</name>");
            }
            if (props.length() > 0) {
                sb.append("<ExtendedData>");
                Iterator<String> keys = props.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object v = props.get(key);
                    sb.append("<Data name=\"").append(escape(key)).append("\"><value>")
                            .append(v == JSONObject.NULL ? "" : escape(String.valueOf(v))).append("</value></Data>");
                }
                sb.append("</ExtendedData>");
            }
        }
        JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry != null) {
            sb.append(geometry(geometry));
        }
        return sb.append("</Placemark>").toString();
    }

    private static String geometry(JSONObject g) throws JSONException {
        String type = g.getString("type");
        if ("GeometryCollection".equals(type)) {
            StringBuilder sb = new StringBuilder("<MultiGeometry>");
            JSONArray parts = g.getJSONArray("geometries");
            for (int i = 0; i < parts.length(); i++) {
                sb.append(geometry(parts.getJSONObject(i)));
            }
            return sb.append("</MultiGeometry>").toString();
        }
        JSONArray c = g.getJSONArray("coordinates");
        if (type.startsWith("Multi")) {
            String single = type.substring(5);
            StringBuilder sb = new StringBuilder("<MultiGeometry>");
            for (int i = 0; i < c.length(); i++) {
                sb.append(single(single, c.getJSONArray(i)));
            }
            return sb.append("</MultiGeometry>").toString();
        }
        return single(type, c);
    }

    private static String single(String type, JSONArray c) throws JSONException {
        if ("Point".equals(type)) {
            return "<Point><coordinates>" + position(c) + "</coordinates></Point>";
        }
        if ("LineString".equals(type)) {
            return "<LineString><coordinates>" + positions(c) + "</coordinates></LineString>";
        }
        if ("Polygon".equals(type)) {
            StringBuilder sb = new StringBuilder("<Polygon>");
            for (int i = 0; i < c.length(); i++) {
                String boundary = i == 0 ? "outerBoundaryIs" : "innerBoundaryIs";
                sb.append('<').append(boundary).append("><LinearRing><coordinates>")
                        .append(positions(c.getJSONArray(i)))
                        .append("</coordinates></LinearRing></").append(boundary).append('>');
            }
            return sb.append("</Polygon>").toString();
        }
        throw new JSONException("Unknown GeoJSON geometry type: " + type);
    }

    private static String positions(JSONArray list) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(position(list.getJSONArray(i)));
        }
        return sb.toString();
    }

    private static String position(JSONArray p) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length() && i < 3; i++) {
            sb.append(i == 0 ? "" : ",").append(BigDecimal.valueOf(p.getDouble(i)).toPlainString());
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Writes the placemarks as a KML 2.2 document (UTF-8). Returns false if the file cannot be written. */
    public boolean saveAsKML(File file) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
                for (String p : placemarks) {
                    w.write(p);
                    w.write('\n');
                }
                w.write("</Document>\n</kml>\n");
            } finally {
                w.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
