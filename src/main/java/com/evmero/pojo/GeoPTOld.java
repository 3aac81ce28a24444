/*
 * Holds a point's type string and its coordinate array.
 */
package com.evmero.pojo;

public class GeoPTOld {
    public String type;
    public Float[] coordinates;
}
