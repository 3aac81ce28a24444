/*
 * Wraps one Geometry as a GeoJSON Feature with a free-form properties map and forwards every
 * geometry operation to the wrapped geometry. The type field carries the "Feature" discriminator
 * that Geometry's polymorphic mapping reads. Getters are kept out of JSON, so only type, geometry
 * and properties are written.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeId;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
public class GeoFeature extends Geometry implements Serializable {
    private static final String TAG = "GeoFeature";
    @JsonTypeId
    public String type = "Feature";

    public Geometry geometry;
    /**
     * May be null; the Polygon-based GeoFeatureCollection constructor passes null.
     */
    public HashMap<String,Object> properties;

    public GeoFeature() {
    }

    public GeoFeature(Geometry _geom, HashMap<String,Object> _properties) {
        this();
        geometry = _geom;
        properties = _properties;
        // The box is computed and thrown away, so a null geometry throws NullPointerException here
        // at construction.
        getBBox();
    }


    //region Geometry Interface
    @Override
    @JsonIgnore
    public float getArea() {
        // Every delegate dereferences geometry, so a Feature read from JSON without a geometry
        // throws on any of these calls.
        return geometry.getArea();
    }

    @Override
    @JsonIgnore
    public ArrayList<String> getEncodedLine() {
        return geometry.getEncodedLine();
    }

    @Override
    @JsonIgnore
    public Float[] getBBox() {
        return geometry.getBBox();
    }

    @Override
    @JsonIgnore
    public XY getCenter() {
        return geometry.getCenter();
    }

    @Override
    public void validate() {
        geometry.validate();
    }

    @Override
    public void include(LatLng pt) {
        geometry.include(pt);
    }

    @Override
    public boolean isInside(LatLng point) {
        return geometry.isInside(point);
    }

    @Override
    public ArrayList<HashMap<String,Object>> getFlatCoordinates() {
        return geometry.getFlatCoordinates();
    }

    //endregion




}
