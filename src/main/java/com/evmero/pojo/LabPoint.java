/*
 * Pairs a GeoPT location with a free-form map of properties read from JSON.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LabPoint {
    public GeoPT geo;
    public HashMap<String, Object> properties;
}
