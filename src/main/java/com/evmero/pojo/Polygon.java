/*
 * Holds a GeoJSON-style polygon as rings of [lon, lat] float pairs, with ring 0 treated as the
 * outer ring and any later rings as holes. From these rings it derives area, a bounding box, a
 * center, point containment, map-path encoding and an ESRI shapefile record. validate, which the
 * list constructor runs, drops consecutive duplicate points, closes each ring and orients the
 * outer ring counter-clockwise and the holes clockwise; getArea and toESRIPolyRecord rely on that
 * orientation. include appends to the outer ring and invalidates the cached bbox and containment
 * rings, which getBBox and isInside rebuild lazily.
 */
package com.evmero.pojo;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeId;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.shape.ESRIPolygonRecord;
import com.shape.ProjMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import uk.me.jstott.jcoord.UTMRef;

/**
 * With getter visibility NONE, Jackson does not treat getArea, getCenter and similar methods as
 * properties, so only the fields are mapped.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Polygon extends Geometry {

    private static final String TAG = "Polygon";
    /**
     * Indexed as [ring][point], where each point is {x = longitude, y = latitude}, as the LatLng
     * conversions below read it.
     */
    public ArrayList<ArrayList<Float[]>> coordinates;

    /**
     * Holds {min_x, min_y, max_x, max_y} of the outer ring, filled by getBBox.
     */
    public Float[] bbox;

    // For GeoJSON we use Polygon but there is also MultiPolygon, etc
    @JsonTypeId
    public String type = "Polygon";

    /**
     * Set by validate when it had to flip the outer ring; include then inserts at index 1 instead
     * of before the closing point.
     */
    @JsonIgnore public boolean include_in_reverse = false;
    /**
     * Starts true so the first getBBox call computes the box; include sets it and getBBox clears
     * it.
     */
    @JsonIgnore private boolean has_new_points = true;
    /**
     * Holds the outer ring and holes as Google LatLng lists, built on demand by isInside and
     * dropped by include.
     */
    @JsonIgnore private ArrayList<ArrayList<LatLng>> rings_for_calc = null;

    public Polygon() {
        // needed by jackson
    }

    /**
     * coords must be non-null with non-empty rings; validate replaces it with a normalized copy
     * and the bbox is then computed eagerly.
     */
    public Polygon(ArrayList<ArrayList<Float[]>> coords) {
        this();
        coordinates = coords;
        validate();
        getBBox();
    }

    /**
     * Each ring is reversed or cloned, never flipped in place, so coordinates stays untouched;
     * after validate the outer ring is positive, so here it gets reversed.
     */
    public ESRIPolygonRecord toESRIPolyRecord() {
        ESRIPolygonRecord esri_rend = new ESRIPolygonRecord();
        for (int i=0; i<coordinates.size(); i++) {
            ArrayList<Float[]> ring = coordinates.get(i);
            float ring_area = getSignedRingArea(ring);
            boolean reverse_ring = false;
            // Different than our polygondef: exterior rings should be clockwise (not count-clockwise!)
            if (i==0) if (ring_area > 0) reverse_ring = true;
            // Holes must have a direction opposite to the exterior, flip them around if needed
            if (i>0) {
                if (ring_area < 0) reverse_ring = true;
            }
            if (reverse_ring)
                ring = reverseRing(ring);
            else
                ring  = (ArrayList<Float[]>)ring.clone();

            // Interleaved (lat, lon) pairs in radians
            double [] coord_dsr = new double[ring.size()*2];
            for (int j=0; j<ring.size(); j++) {
                Float [] xy = ring.get(j);
                double selx, sely;
                // xy[1] is latitude, so it goes first in each pair.
                selx = ProjMath.degToRad(xy[1]);
                sely = ProjMath.degToRad(xy[0]);
                coord_dsr[j*2] = selx;
                coord_dsr[j*2 + 1] = sely;
            }
            esri_rend.add(coord_dsr);
        }
        return esri_rend;
    }

    @Override
    public void validate() {
        // Builds new lists rather than editing the rings in place.
        ArrayList<ArrayList<Float[]>> new_coords = new ArrayList<>(coordinates.size());
        for (int i=0; i<coordinates.size(); i++) {

            ArrayList<Float[]> ring = coordinates.get(i);
            ArrayList<Float[]> nring = new ArrayList<>(ring.size());
            for (Float[] point : ring) {
                // Only consecutive duplicates are dropped, so A,A,B,A becomes A,B,A.
                if (nring.size() == 0) { nring.add(point); }
                else {
                    Float[] prev = nring.get(nring.size() - 1);
                    if (Objects.equals(point[0], prev[0]) && Objects.equals(point[1], prev[1])) {
                        // Repeated point, ignore it
                        Log.i(TAG, "Ignoring repeated point in ring");
                    } else {
                        nring.add(point);
                    }
                }
            }


            // If a ring is empty, nring is empty here and get throws IndexOutOfBoundsException.
            Float[] last = nring.get(nring.size() - 1);
            Float[] first = nring.get(0);
            // Objects.equals on Float compares values, not references; the appended closing point
            // is the same array as first.
            if (!(Objects.equals(last[0], first[0]) && Objects.equals(last[1], first[1]))) {
                Log.i(TAG, "Closing ring");
                nring.add(first);
            }

            // Orientation is read from the closed nring. Positive means
            // counter-clockwise with x = lon and y = lat.
            float ring_area = getSignedRingArea(nring);
            if (i == 0) {
                if (ring_area < 0) {
                    Log.i(TAG, "Reversing outer-ring");
                    nring = reverseRing(nring);
                    include_in_reverse = true;
                }
            }
            // Holes are forced to a negative signed area so that they subtract in getArea.
            if (i > 0) {
                if (ring_area > 0) {
                    Log.i(TAG, "Reversing inner-ring");
                    nring = reverseRing(nring);
                }
            }
            new_coords.add(nring);
        }
        coordinates = new_coords;
    }

    @Override
    public void include(LatLng point) {
        // outer_ring and coordinates.get(0) are the same list.
        ArrayList<Float[]> outer_ring = coordinates.get(0);
        if (include_in_reverse) {
            coordinates.get(0).add(1, new Float[]{(float) point.longitude, (float) point.latitude});
        } else {
            // Inserting before the last element keeps the closing point last: [A,B,C,D,A] with P
            // added becomes [A,B,C,D,P,A].
            coordinates.get(0).add(outer_ring.size() - 1, new Float[]{(float) point.longitude, (float) point.latitude});
        }
        has_new_points = true;
        rings_for_calc = null;
        // getCenter calls getBBox, which recomputes because has_new_points is true and then clears
        // the flag.
        getCenter();  // Refreshes the bounding box
    }

    /**
     * Returns a new list that shares the same point arrays.
     */
    private ArrayList<Float[]> reverseRing(ArrayList<Float[]> ring) {
        ArrayList<Float[]> nring = new ArrayList<>();
        for (int i=ring.size()-1; i>=0; i--) {
            nring.add(ring.get(i));
        }
        return nring;
    }

    @Override
    @JsonIgnore
    public float getArea() {
        float total_area = 0;
        for (ArrayList<Float[]> ring : coordinates) {
            // Points are projected to UTM easting/northing first, so the area is in square metres
            // rather than square degrees.
            ArrayList<Float[]> mring = convertRingToM(ring);
            float ring_area = getSignedRingArea(mring);
            total_area += ring_area;
        }
        // Each signed area is twice the ring area; the outer ring is positive and holes negative
        // after validate, so half the sum gives the outer area minus the holes.
        return Math.abs(total_area/2);
    }


    private ArrayList<Float[]> convertRingToM(ArrayList<Float[]> ring) {
        ArrayList<Float[]> ret = new ArrayList<>();
        for (Float[] pnt_deg : ring) {
            // jcoord's LatLng takes latitude first, hence index 1 and then index 0.
            uk.me.jstott.jcoord.LatLng pond = new uk.me.jstott.jcoord.LatLng(pnt_deg[1], pnt_deg[0]);
            UTMRef utm = pond.toUTMRef();
            float northing = (float) utm.getNorthing();
            float easting = (float) utm.getEasting();
            ret.add(new Float[] {easting, northing});
        }
        return ret;
    }

    /**
     * Computes the shoelace sum without halving over consecutive points, assuming a closed ring;
     * the square (0,0),(1,0),(1,1),(0,1),(0,0) gives 0+1+1+0 = 2, which is positive for
     * counter-clockwise and twice the area of 1.
     */
    private float getSignedRingArea(ArrayList<Float[]> ring) {
        Float[] first = ring.get(0);
        double prev_x = (double) first[0];
        double prev_y = (double) first[1];
        double temp_area = 0.0;
        int npoints = ring.size();
        for (int i=1; i<npoints; i++) {
            Float[] pnt_deg = ring.get(i);
            double x = (double) pnt_deg[0];
            double y = (double) pnt_deg[1];
            temp_area += ((prev_x*y) - (prev_y*x));
            // Shift values
            prev_x = x;
            prev_y = y;
        }
        return (float) temp_area;
    }

    @Override
    @JsonIgnore
    public ArrayList<String> getEncodedLine() {

        String geom_lines = "";
        // For any other type geom_lines stays empty, so the method returns a one-element list
        // holding "".
        if ("Polygon".equals(type)) {
            ArrayList<LatLng> gmap_points = new ArrayList<>(0);
            ArrayList<Float[]> ring = coordinates.get(0);
            for (Float[] point : ring) {
                gmap_points.add(new LatLng(point[1], point[0]));
            }
            String encoded = PolyUtil.encode(gmap_points);
            // Every path is appended to one query-string fragment; the outer ring is drawn red
            // with a translucent red fill.
            geom_lines = geom_lines.concat("&path=weight:1|color:0xff0000ff|fillcolor:0xff000050|enc:").concat(encoded);

            for (int i=1; i<coordinates.size(); i++) {
                ArrayList<Float[]> r = coordinates.get(i);
                // Holes are turned back to counter-clockwise before encoding and are drawn grey.
                r = reverseRing(r);
                gmap_points.clear();
                for (Float[] point : r)
                    gmap_points.add(new LatLng(point[1], point[0]));
                encoded = PolyUtil.encode(gmap_points);
                geom_lines = geom_lines.concat("&path=weight:1|color:0x333333ff|fillcolor:0x333333ff|enc:").concat(encoded);
            }

        } else {
            RuntimeException exp = new RuntimeException("No definition for encoding this type of geometry");
        }
        ArrayList<String> ret = new ArrayList<>(1);
        ret.add(geom_lines);
        return ret;
    }

    @Override
    @JsonIgnore
    public Float[] getBBox() {
        if (bbox == null || has_new_points) {

            // The ±1e32 sentinels are replaced on the first point, so [(0,0),(4,0),(4,2),(0,0)]
            // yields {0,0,4,2}.
            float max_x = -1e32F;
            float max_y = -1e32F;
            float min_x = 1e32F;
            float min_y = 1e32F;
            for (Float[] p : coordinates.get(0)) {
                Float x = p[0];
                Float y = p[1];
                if (x < min_x) min_x = x;
                if (y < min_y) min_y = y;
                if (x > max_x) max_x = x;
                if (y > max_y) max_y = y;
            }
            bbox = new Float[] {min_x, min_y, max_x, max_y};
            has_new_points = false;
        }
        return bbox;
    }

    @Override
    @JsonIgnore
    public XY getCenter() {
        bbox = getBBox();
        // Takes the midpoint of the bbox, so {0,0,4,2} gives (2,1).
        float x = (bbox[0] + bbox[2])/2;
        float y = (bbox[1] + bbox[3])/2;
        return new XY(x, y);
    }

    @Override
    public boolean isInside(LatLng point) {
        // The rings are rebuilt when they are not yet built, when the list is empty, or after
        // points were added.
        if (rings_for_calc == null || has_new_points
                || (rings_for_calc != null && rings_for_calc.size() == 0)) {
            Log.w(TAG, "Computing points for inside calculation");
            rings_for_calc = new ArrayList<>(coordinates.size());
            for (ArrayList<Float[]> r : coordinates) {
                // We use the ADHOC geometry of the Google library
                ArrayList<LatLng> ring = new ArrayList<LatLng>(r.size());
                for (Float[] xy : r) {
                    LatLng pond = new LatLng(xy[1], xy[0]);
                    ring.add(pond);
                }
                rings_for_calc.add(ring);
            }
        }

        // With geodesic set to true, edges are great-circle segments; a point counts as inside
        // only if it is in the outer ring and in no hole.
        boolean point_in_polygon = PolyUtil.containsLocation(point, rings_for_calc.get(0), true);
        if (!point_in_polygon) return false;
        for (int i=1; i<rings_for_calc.size(); i++) {
            boolean point_in_hole = PolyUtil.containsLocation(point, rings_for_calc.get(i), true);
            if (point_in_hole) return false;
        }
        return true;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getFlatCoordinates() {

        ArrayList<HashMap<String, Object>> return_val = new ArrayList<>();
        for (ArrayList<Float[]> r : coordinates) {
            HashMap<String, Object> ring_val = new HashMap<>();
            // len includes the repeated closing point, and ring is the live list rather than a
            // copy.
            ring_val.put("len", r.size());
            ring_val.put("ring", r);
            return_val.add(ring_val);
        }
        return return_val;
    }
}
