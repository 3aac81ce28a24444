package com.evmero.agcampo;

import com.shape.ShapeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.knaw.dans.common.dbflib.Field;
import nl.knaw.dans.common.dbflib.IfNonExistent;
import nl.knaw.dans.common.dbflib.NumberValue;
import nl.knaw.dans.common.dbflib.Record;
import nl.knaw.dans.common.dbflib.Table;
import nl.knaw.dans.common.dbflib.Type;
import nl.knaw.dans.common.dbflib.Value;
import nl.knaw.dans.common.dbflib.Version;

/** Shapefiles as the lab and the machines deliver them. */
class Shapefiles {

    /**
     * A zipped polygon shapefile (name.shp, .shx, .dbf) written as the app's exports write theirs:
     * one cell {w, s, e, n} per record, with the given numeric fields (name → one value per cell).
     */
    static File zip(File dir, String name, double[][] cells, Map<String, float[]> values) throws Exception {
        dir.mkdirs();
        File shp = new File(dir, name + ".shp"), dbf = new File(dir, name + ".dbf");
        ShapeFile out = new ShapeFile(shp);
        out.setShapeType(5);
        List<Field> fields = new ArrayList<>();
        for (String f : values.keySet()) fields.add(new Field(f, Type.NUMBER, 10, 2));
        Table table = new Table(dbf, Version.DBASE_3, fields, "utf-8");
        table.open(IfNonExistent.CREATE);
        for (int i = 0; i < cells.length; i++) {
            out.add(Farm.polygon(cells[i][0], cells[i][1], cells[i][2], cells[i][3]).toESRIPolyRecord());
            Map<String, Value> rec = new HashMap<>();
            for (Map.Entry<String, float[]> f : values.entrySet()) rec.put(f.getKey(), new NumberValue(f.getValue()[i]));
            table.addRecord(new Record(rec));
        }
        table.close();
        out.verify(true, true);
        out.buildIndexFile();
        out.close();
        File zip = new File(dir, name + ".zip");
        List<File> parts = Arrays.asList(shp, new File(dir, name + ".shx"), dbf);
        dbUtils.zip(zip, parts);
        for (File p : parts) p.delete();
        return zip;
    }
}
