package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

/**
 * A point with x as longitude and y as latitude, in degrees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class XY {
    public float x;
    public float y;

    public XY() {
    }

    public XY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public LatLng toLatLng() {
        return new LatLng(y, x);
    }
}
