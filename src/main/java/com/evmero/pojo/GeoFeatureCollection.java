/*
 * Represents a GeoJSON FeatureCollection and answers geometry queries by combining its features'
 * results. Areas are summed, encoded lines and flat coordinates are concatenated, and bounding
 * boxes are merged. A point counts as inside if any feature contains it. The center is the
 * midpoint of the merged box, not a centroid. toString serializes the collection with Jackson, and
 * featureToMap reparses that JSON with Gson into a generic map, so the map mirrors what Jackson
 * writes.
 */
package com.evmero.pojo;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeId;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
public class GeoFeatureCollection extends Geometry implements Serializable {
    private static final String TAG = "GeoFeatureCollection";
    @JsonTypeId
    public String type = "FeatureCollection";
    /**
     * Must be non-null, because every geometry method iterates over it; include also needs at
     * least one element.
     */
    public GeoFeature[] features;

    public GeoFeatureCollection() {

    }

    public GeoFeatureCollection(Polygon polygon) {
        this();
        features = new GeoFeature[]{new GeoFeature(polygon, null)};
        // The result is thrown away; the call walks every feature's box, so bad geometry fails at
        // construction.
        getBBox();
    }

    public GeoFeatureCollection(GeoFeature[] feat) {
        this();
        features = feat;
        getBBox();
    }

    //region Geometry Interface
    @Override
    @JsonIgnore
    public float getArea() {
        float area = 0;
        for (GeoFeature feat : features) {
            area += feat.getArea();
        }
        return area;
    }

    @Override
    @JsonIgnore
    public ArrayList<String> getEncodedLine() {
        ArrayList<String> res = new ArrayList<>();
        for (GeoFeature f : features) {
            ArrayList<String> line = f.getEncodedLine();
            // Features with no encoded line, such as points, return null and are skipped.
            if (line != null)
                res.addAll(line);
        }
        return res;
    }

    @Override
    @JsonIgnore
    public Float[] getBBox() {
        // The sentinels start the box inverted so the first feature's bounds replace them. With no
        // features, the inverted box {1E32, 1E32, -1E32, -1E32} is returned unchanged.
        float MIN = 1E32f;
        float MAX = -1E32f;
        float minx = MIN, miny = MIN, maxx = MAX, maxy = MAX;
        Float[] b;
        for (GeoFeature feat : features) {
            // Each box is {minX, minY, maxX, maxY}; boxes {0,0,2,1} and {1,-1,3,0} merge to
            // {0,-1,3,1}.
            b = feat.getBBox();
            if (b[0] < minx)
                minx = b[0];
            if (b[1] < miny)
                miny = b[1];
            if (b[2] > maxx)
                maxx = b[2];
            if (b[3] > maxy)
                maxy = b[3];
        }
        return new Float[]{
                minx,
                miny,
                maxx,
                maxy
        };
    }

    @Override
    @JsonIgnore
    public XY getCenter() {
        Float[] bbox = getBBox();
        // Midpoint of the merged box, so {0,-1,3,1} gives (1.5, 0).
        return new XY((bbox[0] + bbox[2]) / 2,
                (bbox[1] + bbox[3]) / 2);
    }

    @Override
    @JsonIgnore
    public void validate() {
        for (GeoFeature feat : features)
            feat.validate();
    }

    @Override
    @JsonIgnore
    public void include(LatLng pt) {
        // Points go only to the first feature; an empty array throws
        // ArrayIndexOutOfBoundsException.
        features[0].include(pt);
    }

    @Override
    public boolean isInside(LatLng point) {
        for (GeoFeature feat : features)
            if (feat.isInside(point))
                return true;
        return false;
    }

    @Override
    public ArrayList<HashMap<String,Object>> getFlatCoordinates() {
        ArrayList<HashMap<String,Object>> res = new ArrayList<>();
        for (GeoFeature feat : features) {
            ArrayList<HashMap<String,Object>> coords = feat.getFlatCoordinates();
            // Point features return null here and add nothing.
            if (coords != null)
                res.addAll(coords);
        }
        return res;
    }


    //endregion

    @Override
    @JsonIgnore
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        String res = null;
        // Objects with no serializable properties are written as {} instead of throwing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        try {
            res = mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Log.e(TAG, "Erro gerando geoJSON", e);
        }
        return res;
    }

    @JsonIgnore
    public Map<String, Object> featureToMap() throws IOException {
        String sjson = this.toString();
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        Gson gson = builder.create();
        java.lang.reflect.Type mapType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        // Gson reads JSON numbers into an Object map as Double, so coordinates come back as Double
        // even though they started as Float.
        return gson.fromJson(sjson, mapType);
    }

}
