/*
 * Contract for a map display that switches GPS activity, takes JTS geometries with attributes and
 * hears when loading ends.
 */
package com.evmero.agcampo;

import java.util.ArrayList;
import java.util.HashMap;

import org.locationtech.jts.geom.Geometry;

interface IShapeExibitor {

    void changeMap(BaseActivityGps gps);

    void addShapeData(ArrayList<Geometry> shapes, HashMap<String, Object> userData);

    void allMapsLoaded();
}
