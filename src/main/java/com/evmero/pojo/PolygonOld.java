/*
 * Keeps polygon rings as lists of XY points that Jackson can fill from JSON, and implements
 * Geometry with fixed results. validate and include do nothing, getArea returns 0 and isInside
 * returns false. getEncodedLine, getCenter and getFlatCoordinates return null, and getBBox returns
 * whatever bbox holds.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolygonOld extends Geometry {

    public ArrayList<ArrayList<XY>> coordinates;
    public Float[] bbox;

    // For GeoJSON we use Polygon but there is also MultiPolygon
    public String type = "Polygon";

    public PolygonOld() {}

    /**
     * Stores the given list as it is, with no validation.
     */
    public PolygonOld(ArrayList<ArrayList<XY>> coords) {
        coordinates = coords;
    }

    /**
     * Copies each XY into a {x, y} Float pair, ring by ring; the no-argument constructor means no
     * closing, deduplication or reorientation happens, and bbox stays unset.
     */
    private Polygon getPolygon() {
        Polygon poly_4326 = new Polygon();
        poly_4326.type = this.type;
        poly_4326.coordinates = new ArrayList<>();
        for (ArrayList<XY> ring : this.coordinates) {
            ArrayList<Float[]> float_ring = new ArrayList<>();
            for (XY point : ring) {
                Float[] to_append = new Float[2];
                to_append[0] = point.x;
                to_append[1] = point.y;
                float_ring.add(to_append);
            }
            poly_4326.coordinates.add(float_ring);
        }
        return poly_4326;
    }

    @Override
    public void validate() {}
    @Override
    public void include(LatLng point) {}
    @Override
    public float getArea() {
        return 0;
    }
    @Override
    public ArrayList<String> getEncodedLine() {

        return null;
    }

    @Override
    public Float[] getBBox() {
        return bbox;
    }

    @Override
    public XY getCenter() {
        return null;
    }

    @Override
    public boolean isInside(LatLng point) {return false; }

    @Override
    public ArrayList<HashMap<String, Object>> getFlatCoordinates() {
        return null;
    }

}
