/*
 * Holds a contour in the older layout, where polygon rings are lists of x/y objects, and converts
 * it into the current Contorno shape. getPolygon copies each ring's points into [x, y] Float
 * arrays. toContorno wraps that Polygon in a single-feature GeoFeatureCollection and copies the
 * other fields across.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContornoOld {
    private static final String TAG = "PojoContornoOld";
    public String type;
    public String cliente_id;
    public String descricao;
    public float area;
    public GeoPT center;
    public PolygonOld polygon;
    public ArrayList<String> channels;
    public String owner;

    public String toGeoJSON() {
        String res = null;
        ObjectMapper mapper = new ObjectMapper();
        return res;
    }

    public Polygon getPolygon() {
        ArrayList<ArrayList<Float[]>> coordinates = new ArrayList<>();
        for (ArrayList<XY> coord : polygon.coordinates) {
            ArrayList<Float[]> data = new ArrayList<>();
            for (XY p : coord) {
                // Each XY becomes a two-element array with x first, so (x=-47.9, y=-15.8) gives
                // {-47.9, -15.8}.
                data.add(new Float[]{p.x, p.y});
            }
            coordinates.add(data);
        }
        return new Polygon(coordinates);
    }

    public Contorno toContorno() {
        // This class has no _id field, so the returned Contorno's _id stays null.
        Contorno c = new Contorno();
        c.area = this.area;
        c.center = this.center;
        c.cliente_id = this.cliente_id;
        c.descricao = this.descricao;
        c.polygon = new GeoFeatureCollection(getPolygon());
        // The channels list and the center object are shared by reference with this instance, not
        // copied.
        c.channels = this.channels;
        c.owner = this.owner;
        c.type = this.type;

        return c;
    }


     }
