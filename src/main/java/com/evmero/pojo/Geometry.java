/*
 * Root of the geometry types. Jackson reads the JSON "type" property to pick the subclass, so
 * {"type":"Point", ...} becomes a GeoPT and "FeatureCollection" becomes a GeoFeatureCollection.
 * Getters are hidden from automatic JSON detection.
 */
package com.evmero.pojo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = Polygon.class, name = "Polygon"),
        @JsonSubTypes.Type(value = GeoFeature.class, name = "Feature"),
        @JsonSubTypes.Type(value = GeoFeatureCollection.class, name = "FeatureCollection"),
        @JsonSubTypes.Type(value = GeoPT.class, name = "Point"),
        @JsonSubTypes.Type(value = Geometry.class, name = "Geometry")
})
public abstract class Geometry implements IGeometryInterface, Serializable {

}
