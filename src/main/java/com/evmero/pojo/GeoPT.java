/*
 * Represents a GeoJSON Point and gives the answers a single point has: zero area, a box that
 * collapses to the point, and the point itself as the center. Operations that have no meaning for
 * a point do nothing or return null or false. Callers that merge results, such as
 * GeoFeatureCollection, skip the nulls. toString and featureToMap give the point's JSON and a Gson
 * map of it.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
public class GeoPT extends Geometry {

    private static final String TAG = "GeoPT";

    @JsonTypeId
    public String type = "Point";
    /**
     * Read as {x, y}; every accessor indexes 0 and 1, so fewer than two elements throw.
     */
    public Float[] coordinates;


    public GeoPT() {

    }

    public GeoPT(Float[] coordinates) {
        this();
        this.coordinates = coordinates;
    }

    @Override
    @JsonIgnore
    public float getArea() {
        return 0;
    }

    @Override
    @JsonIgnore
    public ArrayList<String> getEncodedLine() {


        return null;
    }

    @Override
    @JsonIgnore
    public Float[] getBBox() {
        // Degenerate box: {-47.9, -15.8} yields {-47.9, -15.8, -47.9, -15.8}, so it merges into a
        // collection's box like any other.
        return new Float[]{
                coordinates[0],
                coordinates[1],
                coordinates[0],
                coordinates[1]
        };
    }

    @Override
    @JsonIgnore
    public XY getCenter() {
        return new XY(coordinates[0], coordinates[1]);
    }

    @Override
    @JsonIgnore
    public void validate() {
    }

    @Override
    public void include(LatLng pt) {

    }

    @Override
    @JsonIgnore
    public String toString() {
        String res = null;
        ObjectMapper mapper = new ObjectMapper();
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
        return gson.fromJson(sjson, mapType);
    }

    @Override
    public boolean isInside(LatLng point) {
        // A point never reports containing anything, not even an identical point.
        return false;
    }

    @Override
    public ArrayList<HashMap<String,Object>> getFlatCoordinates() {
        return null;
    }

}
