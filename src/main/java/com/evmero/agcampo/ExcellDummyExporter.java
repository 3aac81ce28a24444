/*
 * Builds a small .xls workbook with Apache POI from a fixed table and writes it as output.xls at
 * the root of external storage. Rows are held in a HashMap keyed by row label, then walked in key
 * order through a TreeMap so the header row comes first. Each cell's type is set from the class of
 * its value.
 */
package com.evmero.agcampo;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ExcellDummyExporter {

    public void test(){

        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Sample sheet");

        // HashMap iteration order is not defined, which is why the rows are walked through a
        // sorted copy below.
        Map<String, Object[]> data = new HashMap<>();
        data.put("1", new Object[] { "Emp No.", "Name", "Salary" });
        data.put("2", new Object[] { 1d, "John", 1500000d });
        data.put("3", new Object[] { 2d, "Sam", 800000d });
        data.put("4", new Object[] { 3d, "Dean", 700000d });

//Iterate over data and write to sheet
        int rownum = 0;

        // Keys sort as strings: "1","2","3","4" put the header first, but with ten rows "10" would
        // sort before "2".
        TreeMap<String, Object[]> sorted = new TreeMap<>(data);

        for (String key : sorted.keySet()) {
            Row row = sheet.createRow(rownum++);
            Object [] objArr = data.get(key);
            int cellnum = 0;
            for (Object obj : objArr) {
                Cell cell = row.createCell(cellnum++);
                // A value of any other type leaves the cell created but without a value.
                if(obj instanceof Date)
                    cell.setCellValue((Date)obj);
                else if(obj instanceof Boolean)
                    cell.setCellValue((Boolean)obj);
                else if(obj instanceof String)
                    cell.setCellValue((String)obj);
                else if(obj instanceof Double)
                    cell.setCellValue((Double)obj);
            }
        }

        try {
//Write the workbook in file system
            FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "output.xls"));
            try {
                workbook.write(out);
            } finally {
                out.close();
            }
            System.out.println("Excel written successfully..");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
