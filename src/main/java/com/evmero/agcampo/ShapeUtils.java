/*
 * Reads the two halves of a shapefile dataset: the attribute table of a .dbf file and the polygon
 * geometry of a shapefile. ParseDBF turns each table row into a MyRecord. It writes the row to
 * JSON with a shared Jackson writer that is built on first use, then reads it back through
 * MyRecordDeserializer. The three shape parsers walk the same record sequence from ShapeFile and
 * keep only polygon records, but return different results: ParseSHP builds a JTS
 * GeometryCollection in UTM coordinates, ParseSHP_poly2tri builds a poly2tri PolygonSet in UTM
 * coordinates, and ParseSHP_OLD returns raw latitude/longitude rings. Each shape parser closes the
 * shapefile in a finally block.
 */
package com.evmero.agcampo;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.evmero.pojo.MyRecordDeserializer;
import com.shape.ESRIPoly;
import com.shape.ESRIPolygonRecord;
import com.shape.ESRIRecord;
import com.shape.ShapeFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import nl.knaw.dans.common.dbflib.DbfLibException;
import nl.knaw.dans.common.dbflib.Field;
import nl.knaw.dans.common.dbflib.IfNonExistent;
import nl.knaw.dans.common.dbflib.Record;
import nl.knaw.dans.common.dbflib.Table;
import nl.knaw.dans.common.dbflib.ValueTooLargeException;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.geometry.polygon.PolygonSet;

public class ShapeUtils {
	private static final String TAG = "ShapeUtils";
	/**
	 * Shared by every ParseDBF call and built once inside the class lock; mapper reads the JSON
	 * back into MyRecord and writer does the filtered writing.
	 */
	private static ObjectMapper mapper = null;
	private static ObjectWriter writer = null;
		
    /**
     * Returns a map with "fields" holding the table's Field list and "records" holding one
     * MyRecord per row the iterator yields. On a DbfLibException it returns the map as filled so
     * far, which may hold only "fields"; on an IOException it returns null. The table is closed on
     * every path.
     */
    public static HashMap<String,Object> ParseDBF(File dbf) {
        // Stuff to setup the json Writer
    	@JsonFilter("filter properties by name")
        abstract class RecordMixIn{}

        abstract class ValueMixIn {
        	@JsonIgnore
        	Object charsetName;
        	@JsonIgnore
        	Object originalField;
        	@JsonIgnore
        	Object originalRaw;
        	@JsonIgnore
        	Object typed;
        }
        
        // The loaders of a map run in parallel: one at a time sets these up, and none reads them half set up.
        synchronized (ShapeUtils.class) {
    	if (mapper == null) {
            mapper = new ObjectMapper();
            // Visibility ANY lets Jackson use fields of any access level as well as getters, so
            // the library objects are serialized from their internal state.
            mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
            // The mix-in puts the named filter on Field, so the filter built below drops the
            // validator and markedDeleted properties from Field objects.
            mapper.addMixIn(Field.class, RecordMixIn.class);
            String[] ignorableRecordProperty = { "validator", "markedDeleted" };
            SimpleFilterProvider filters = new SimpleFilterProvider().addFilter("filter properties by name", 
            		SimpleBeanPropertyFilter.serializeAllExcept(ignorableRecordProperty)); 
            // The filter provider is attached to this writer only, so filtered serialization has
            // to go through writer rather than mapper.
            writer = mapper.writer(filters);
            SimpleModule module = new SimpleModule();
            // This module only affects reading into MyRecord, which goes through mapper; the
            // writer does not need it.
            module.addDeserializer(MyRecord.class, new MyRecordDeserializer());
            mapper.registerModule(module);            	
    	} 
        }
        // Argument is file to be manipulated.
        Table dbfTable = new Table(dbf);
        HashMap<String,Object> dados = new HashMap<String,Object>();
        // If one of the values of the record is too long, reading it fails
       try {

    		// With ERROR, open fails instead of creating a table when the file does not exist.
    		dbfTable.open(IfNonExistent.ERROR);
            new SimpleDateFormat("dd-MM-yyyy");
            // First get the fields from the appropriate file.
            List<Field> fields = dbfTable.getFields();

            // Then iterate through the records of that table.
            dados.put("fields",fields);
            Iterator rit = dbfTable.recordIterator(true);
            ArrayList<MyRecord> records = new ArrayList<MyRecord>();
            while (rit.hasNext()) {
            	Record rec = (Record) rit.next();
                // Each field's raw value is read, and a ValueTooLargeException is swallowed, so
                // one oversized value does not stop the row from being processed.
                for (Field field : fields) {
                    try {
                    	rec.getRawValue(field);
                    } catch (ValueTooLargeException e) {
                    }
                }
            	// Starts as an empty MyRecord, so a failed JSON round trip still adds one entry
            	// and records stays one-to-one with the iterated rows.
            	MyRecord jsonRec = new MyRecord();
                String jsonInString;
				try {
					// Round trip: the filtered writer turns the dbf Record into JSON text, and
					// mapper reads it back with the registered MyRecordDeserializer.
					jsonInString = writer.writeValueAsString(rec);
					jsonRec = mapper.readValue(jsonInString, MyRecord.class);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}    
                records.add(jsonRec);
                System.out.println();
            }
            dados.put("records",records);
            return dados;
        } catch (java.io.IOException ioe) {
            System.out.println("Trouble reading table or table not found");
            ioe.printStackTrace();
        } catch (DbfLibException dbfle) {
            System.out.println("Problem getting raw value");
            dbfle.printStackTrace();
            return dados;
        } finally {
            try {
                dbfTable.close();
            } catch (IOException e) {
                System.out.println("Unable to close the table");
            }
        }
        // Reached only after an IOException, because the other paths return inside the try.
        return null;
    }
    
	
	/**
	 * Builds one JTS polygon for each polygon record. The record's first ring is the shell, each
	 * later ring is a hole, and geoUtil projects every vertex to UTM. Records of other shape types
	 * are skipped, so an index into the collection matches the record number only when every
	 * record is a polygon.
	 */
	public static GeometryCollection ParseSHP(File file, GeoUtil geoUtil) throws IOException{
		ShapeFile shpfile = new ShapeFile(file);
		try {
	    ESRIRecord rec = shpfile.getNextRecord();
	    PolygonSet polySet = new PolygonSet();
	    GeometryFactory geometryFactory = new GeometryFactory();
	    ArrayList<Geometry> geometries = new ArrayList<Geometry>();
	    GeometryCollection geometryCollection = null;
	    
	    while (rec != null) {
	    	// shape type 5 is polygon
	    	if (rec.getShapeType() == 5) {
	    		ESRIPolygonRecord polyrec = (ESRIPolygonRecord) rec;
	    		int nPolys = polyrec.polygons.length;
	    		ArrayList<Coordinate> listOfCoords = null;
	    		ArrayList<LinearRing> listOfRings = null;
	    		for (int k=0; k<nPolys; k++) {
	    			ArrayList<Coordinate> coordList = new ArrayList<Coordinate>();
	    			
	    			ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) polyrec.polygons[k];
	    			double [] polyData = poly.getDecimalDegrees();
	    			int nPoints = poly.nPoints;
	    			for (int i = 0; i < nPoints; i++) {
	    				// polyData holds interleaved pairs with longitude first: for i = 3 the
	    				// longitude is polyData[6] and the latitude is polyData[7]. Both are
	    				// narrowed to float before projection.
	    				float lat = (float) polyData[2*i+1];
	    				float lon = (float) polyData[2*i];
	    				
	    				// Latlon2UTM takes {lat, lon}, and its first two results become x and y; z
	    				// is fixed at 0.
	    				float[] utm = geoUtil.Latlon2UTM(new Float[] {lat, lon});
	    				Coordinate coord = new Coordinate(utm[0], utm[1], 0);
	    				coordList.add(coord);
	    			}
	    			
	    			// The first ring of a record is kept as raw coordinates for the shell; each
	    			// later ring is turned into a LinearRing right away for use as a hole.
	    			if (listOfCoords == null) {
	    				listOfCoords = coordList;
	    			} else {
	    				if (listOfRings == null)
	    					listOfRings = new ArrayList<LinearRing>();
	    				
	    				// A JTS LinearRing must be closed, so this relies on each ring repeating
	    				// its first vertex as its last, as polygon rings in the shapefile format
	    				// do.
	    				LinearRing linearRing = geometryFactory.createLinearRing(coordList.toArray(new Coordinate[] {}));
	    				listOfRings.add(linearRing);
	    			}
	    		}
	    		LinearRing linearRing = geometryFactory.createLinearRing(listOfCoords.toArray(new Coordinate[] {}));
        		Geometry polygon;
        		// Without holes, the single-argument createPolygon is used.
        		if (listOfRings != null) { 
        			LinearRing[] linearRingArray = listOfRings.toArray(new LinearRing[] {});
        			polygon = geometryFactory.createPolygon(linearRing, linearRingArray);
        		} else {
        			polygon = geometryFactory.createPolygon(linearRing);
        		}
        		geometries.add(polygon);
	    	}
	    	rec = shpfile.getNextRecord();
	    }
	    Geometry[] geometryArray = geometries.toArray(new Geometry[] {});
	    // Polygons appear in the collection in record order.
	    geometryCollection = geometryFactory.createGeometryCollection(geometryArray);
        return geometryCollection;
		} finally {
			shpfile.close();
		}
	}
	
	/**
	 * Builds a poly2tri PolygonSet in UTM coordinates. Unlike ParseSHP, each ring is cleaned
	 * first: consecutive repeated points are dropped, and a closing point equal to the first is
	 * removed, so the ring is passed open. The counter i advances for every record, polygon or
	 * not, and is used only in log messages.
	 */
	public static PolygonSet ParseSHP_poly2tri(File file, GeoUtil geoUtil) throws IOException{
		ShapeFile shpfile = new ShapeFile(file);
		try {
	    ESRIRecord rec = shpfile.getNextRecord();
	    PolygonSet polySet = new PolygonSet();
	    int i = 0;
	    
	    while (rec != null) {
	    	// shape type 5 is polygon
	    	if (rec.getShapeType() == 5) {
	    		ESRIPolygonRecord polyrec = (ESRIPolygonRecord) rec;
	    		int nPolys = polyrec.polygons.length;
	    		Polygon finalPoly = null;
	    		for (int k=0; k<nPolys; k++) {
	    			ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) polyrec.polygons[k];
	    			double [] polyData = poly.getDecimalDegrees();
	    			int nPoints = poly.nPoints;
	    			ArrayList<PolygonPoint> pointList = new ArrayList<PolygonPoint>();
	    			for (int j = 0; j < nPoints; j++) {
	    				float lat = (float) polyData[2*j+1];
	    				float lon = (float) polyData[2*j];
	    				
	    				float[] utm = geoUtil.Latlon2UTM(new Float[] {lat, lon});
	    				PolygonPoint point = new PolygonPoint(utm[0], utm[1]);
	    				// Comparing against the last kept point collapses runs of duplicates:
	    				// A,B,B,B,C keeps A,B,C.
	    				if (j>0) {
	    					PolygonPoint lastPoint = pointList.get((pointList.size()-1));
	    					if (point.getX() == lastPoint.getX() && point.getY() == lastPoint.getY()) {
	    						Log.v(TAG, String.format("I[%d] k[%d] i[%d] %.5f,%.5f: ignoring repeated point",i,k,j,point.getXf(),point.getYf()));
	    					} else {
	    						pointList.add(point);
	    					}
		    			} else {
			    			pointList.add(point);
		    			}
	    			}
	    			PolygonPoint lastPoint = pointList.get((pointList.size()-1));
    				PolygonPoint firstPoint = pointList.get(0);
    				// Example: A,B,B,C,A becomes A,B,C,A after the loop and A,B,C here, which is
    				// three points and enough for an outer polygon.
    				if (lastPoint.getX() == firstPoint.getX() && firstPoint.getY() == lastPoint.getY()) {
    					pointList.remove(pointList.size()-1);
    					Log.v(TAG, String.format("I[%d]: first and last point were equal, removing last",i));
    				}
	    			
	    			// The first ring with at least three points becomes the outer polygon. A
	    			// shorter ring before it is skipped, and the next ring is then tried as the
	    			// outer one. Rings after the outer one are added as holes with no size check.
	    			if (finalPoly == null) {
	    				if (pointList.size()>=3) {
	    					finalPoly = new Polygon(pointList);
	    					// The signed area is only logged; it does not decide which ring is the
	    					// outer one or a hole.
	    					float area = GeoUtil.getSignedArea(finalPoly);
	    					Log.i(TAG, String.format("Area Ring[%d][%d]: %.5f",i,k,area));
	    				} else {
	    					Log.v(TAG, String.format("I[%d] k[%d]: Unable to create a polygon with less than 3 pts",i,k));
	    				}
    				} else {
    					Polygon holePoly = new Polygon(pointList);
    					float area = GeoUtil.getSignedArea(holePoly);
    					Log.i(TAG, String.format("Area Hole[%d][%d]: %.5f",i,k,area));
    					finalPoly.addHole(holePoly);
    				}
	    			
	    		}
        		// A record whose rings all had fewer than three points adds nothing to the set.
        		if (finalPoly != null)
        			polySet.add(finalPoly);
	    	}
	    	rec = shpfile.getNextRecord();
	    	i++;
	    }
		
		return polySet;
		} finally {
			shpfile.close();
		}
	}	
	
	/**
	 * Returns each polygon ring of each polygon record as its own list of {lat, lon} degree pairs.
	 * Nothing is projected, and rings are not grouped by record, so shells and holes are not told
	 * apart.
	 */
	public static ArrayList<ArrayList<Float[]>> ParseSHP_OLD(File file) throws IOException {
		ShapeFile shpfile = new ShapeFile(file);
		try {
	    ESRIRecord rec = shpfile.getNextRecord();
	    ArrayList<ArrayList<Float[]>> polyList = new ArrayList<ArrayList<Float[]>>();

	    while (rec != null) {
	    	// shape type 5 is polygon
	    	if (rec.getShapeType() == 5) {
	    		ESRIPolygonRecord polyrec = (ESRIPolygonRecord) rec;
	    		int nPolys = polyrec.polygons.length;
	    		for (int k=0; k<nPolys; k++) {
	    			ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly) polyrec.polygons[k];
	    			double [] polyData = poly.getDecimalDegrees();
	    			int nPoints = poly.nPoints;
	    			ArrayList<Float[]> points = new ArrayList<Float[]>();
	    			for (int i = 0; i < nPoints; i++) {
	    				float lat = (float) polyData[2*i+1];
	    				float lon = (float) polyData[2*i];
	    				Float[] point = new Float[]{lat, lon};
	    				points.add(point);
	    			}
	    			polyList.add(points);
	    		}
	    	}
	    	rec = shpfile.getNextRecord();
	    }
        return polyList;
		} finally {
			shpfile.close();
		}
	}
}
