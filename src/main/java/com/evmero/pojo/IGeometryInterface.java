/*
 * Lists the operations every geometry type supplies: area, encoded lines, bounding box, center,
 * validation, adding points, containment and flattened coordinates.
 */
package com.evmero.pojo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public interface IGeometryInterface {
    float getArea();

    ArrayList<String> getEncodedLine();

    Float[] getBBox();

    XY getCenter();

    void validate();

    void include(LatLng pt);

    boolean isInside(LatLng point);

    ArrayList<HashMap<String,Object>> getFlatCoordinates();

}
