/*
 * Groups located property records under a grid id and a contour id; unknown JSON fields are
 * ignored on read.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LaudoLab {
    public String type;
    public String grid_id;
    public String contorno_id;
    public ArrayList<String> channels;
    public String owner;
    public ArrayList<LabPoint> Data;
}
