/*
 * Describes a grid laid over a contour, holding its placed points and layout settings as mapped
 * from JSON. Each GridPoint stores [longitude, latitude] and converts it to a jcoord LatLng or a
 * UTM reference.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Grid {
    public String _id;
    public String type;
    public String cliente_id;
    public String contorno_id;
    public String descricao;

    public ArrayList<String> channels;
    public String owner;
    public ArrayList<GridPoint> places;
    public ArrayList<Double> offset_xy;
    public Double rotationAngleDeg;
    public int grid_size;
    public Date created_at;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GridPoint {
        @JsonProperty("label")
        int label;
        String type;

        @JsonProperty("coordinates")
        ArrayList<Double> coordinates;

        @JsonIgnore
        public UTMRef getUTMRef() {
            // Goes through getLatLng, so it uses the same coordinate order.
            return getLatLng().toUTMRef();
        }

        @JsonIgnore
        public LatLng getLatLng(){
            // Coordinates are read longitude first, so [-47.9, -15.8] gives latitude -15.8 and
            // longitude -47.9.
            return new LatLng(coordinates.get(1), coordinates.get(0));
        }

        @JsonIgnore
        public int getLabel() {
            return label;
        }

    }

}
