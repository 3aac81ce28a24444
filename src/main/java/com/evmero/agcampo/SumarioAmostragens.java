/*
 * Summarizes a sampling table whose rows are pests (pragaRowIdx maps a pest to its row) and whose
 * columns are places (placeColIdx maps a place to its column); each cell is null or a list of
 * numeric values. The constructor averages each pest across places. It then asks atingiuControle
 * for a control result for each pest's averages and for each pest at each place. FilterByPragas
 * derives a copy limited to chosen pests.
 */
package com.evmero.agcampo;

import com.couchbase.lite.Document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SumarioAmostragens implements Cloneable, Serializable {
	public static final long serialVersionUID = 145L;
	private static final String TAG = "SumAmos";

	String cultura;
	/**
	 * Pest id mapped to one average for each value position in a cell.
	 */
	HashMap<String,float[]> averages;
	Object[][] table;
	HashMap<String,float[]> controle_medio;
	/**
	 * Pest id mapped to place mapped to the atingiuControle result for that place's cell; places
	 * whose cell is not a list are absent.
	 */
	HashMap<String,HashMap<MyLatLng,float[]>> controle_table;
	HashMap<MyLatLng, Integer> placeColIdx;
	HashMap<Date, MyLatLng> placesByTime;
	HashMap<MyLatLng, String> ownersByPlace;
	HashMap<String, Integer> pragaRowIdx;
	Boolean reprodutiva;
	String fase;
	
	SumarioAmostragens(Application app,
			String cultura, 
			String fase, 
			Boolean reprodutiva, 
			HashMap<Date, MyLatLng> placesByTime,
			HashMap<MyLatLng, String> ownersByPlace,
			HashMap<MyLatLng, Integer> placeColIdx,
			HashMap<String, Integer> pragaRowIdx,
			Object[][] table)
	{	
		this.cultura = cultura;
		this.fase = fase;
		this.reprodutiva = reprodutiva;
		this.placesByTime = placesByTime;
		this.ownersByPlace = ownersByPlace;
		this.placeColIdx = placeColIdx;
		this.pragaRowIdx = pragaRowIdx;
		this.table = table;
		
		this.averages = new HashMap<String,float[]>();
		this.controle_medio = new HashMap<String,float[]>();
		this.controle_table = new HashMap<String,HashMap<MyLatLng,float[]>>();
		
		AmostragemPragasStatusHelper ash = app.getAsh();
		
		// Needs to be grouped by pests and then calculate average
		Object firstElement = null;
		// The first non-null cell, scanned row by row, fixes how many values each cell holds. If
		// that cell is not an ArrayList, averages stay empty and the controle loop below skips
		// each praga that has no average.
		for (int k = 0; k < table.length; k++) {
			Object[] row = table[k];
			for (int i = 0; i < row.length; i++) {
				if (row[i] != null) {
					firstElement = row[i];
					break;
				}
			}
			if (firstElement != null)
				break;
		}
		if (firstElement instanceof ArrayList<?>) {

			ArrayList<?> firstElementList = (ArrayList<?>) firstElement;
			// For each value position h and each pest, the sum over places is divided by the count
			// of all places, so an empty, short or unparseable cell lowers the average. With three
			// places holding 2, 4 and null at position 0, the average is 6 / 3 = 2.
			for (int h = 0; h < firstElementList.size(); h++) {
				for (String pol : pragaRowIdx.keySet()) {
					Float sum = 0F;
					Integer pol_idx = pragaRowIdx.get(pol);
					for (MyLatLng myLatLng : placeColIdx.keySet()) {
						Integer idx = placeColIdx.get(myLatLng);
						Object elem = table[pol_idx][idx];
						if (elem instanceof ArrayList<?>) {
							Float value;
							try {
								value = Float.parseFloat(((ArrayList<?>)elem).get(h).toString());
								sum += value;
							} catch (Exception e){
								// A cell shorter than h+1, or one holding a non-numeric value,
								// throws here and adds nothing to the sum.
								continue;
							}
						}
					}
					float[] avg_array = averages.get(pol);
					// The array is created at the pest's first position and then taken back from
					// the map for later positions.
					if (avg_array == null) {
						avg_array = new float[firstElementList.size()];
					}
					avg_array[h] = (Float) (sum / placeColIdx.size());
					averages.put(pol, avg_array);
				}
			}
		}
		
		// Calculate controle for averages
		controle_medio = new HashMap<String,float[]>();
		for (String pol : pragaRowIdx.keySet()) {
			Float sum = 0F;
			Integer pol_idx = pragaRowIdx.get(pol);
			float[] pol_array = averages.get(pol);
			// A pest with no averages gets no controle_medio entry; this covers every pest when
			// the first cell was not a list.
			if (pol_array == null)
				continue;
			// The memory cache is checked first; on a miss, the document is read from the database
			// and stored in the cache for later lookups.
			Document d = ash.getPragaFromMemCache(pol);
			if (d==null) {
				d = app.getDatabase().getExistingDocument(pol);
				ash.addPragaToMemoryCache(pol, d);
			}
			// atingiuControle takes doubles, so the float averages are widened element by element.
			double[] pol_array_double = new double[pol_array.length];
			for (int k = 0; k < pol_array.length; k++) pol_array_double[k] = pol_array[k];
			float[] controle = ash.atingiuControle(d,reprodutiva,pol_array_double,0);
			controle_medio.put(pol, controle);
		}

		// Calculate controle for each point
		for (String pol : pragaRowIdx.keySet()) {
			Float sum = 0F;
			Integer pol_idx = pragaRowIdx.get(pol);
			Document d = ash.getPragaFromMemCache(pol);
			if (d==null) {
				d = app.getDatabase().getExistingDocument(pol);
				ash.addPragaToMemoryCache(pol, d);
			}
			HashMap<MyLatLng,float[]> om = controle_table.get(pol);
			if (om == null)
				om = new HashMap<MyLatLng,float[]>();
			for (MyLatLng myLatLng : placeColIdx.keySet()) {
				Integer idx = placeColIdx.get(myLatLng);
				Object elem = table[pol_idx][idx];
				if (elem instanceof ArrayList<?>) {
					ArrayList<?> arr = (ArrayList<?>)elem;
					double[] darr = new double[arr.size()];
					for (int i = 0; i < arr.size(); i++) {
						// Nothing catches a parse failure here, so a value that is not a number
						// ends the constructor with a NumberFormatException.
						darr[i] = Double.parseDouble(arr.get(i).toString());
					}
					float[] pp_cont = ash.atingiuControle(d,reprodutiva,darr,0);
					om.put(myLatLng, pp_cont);
				}
			}
			controle_table.put(pol, om);
		}
	}
	
	/**
	 * Object.clone copies fields shallowly, so the four pest-keyed maps are cloned before
	 * retainAll to keep this summary's own maps intact. The float arrays, inner place maps, table
	 * and place maps stay shared with this object. Ids in pragas that match no pest are ignored.
	 */
	SumarioAmostragens FilterByPragas(ArrayList<String> pragas) {
		SumarioAmostragens ret = null;
		try {	
			ret = (SumarioAmostragens) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		ret.averages = (HashMap<String,float[]>) this.averages.clone();
		ret.averages.keySet().retainAll(pragas);
		ret.controle_medio = (HashMap<String, float[]>) this.controle_medio.clone();
		ret.controle_medio.keySet().retainAll(pragas);
		ret.controle_table = (HashMap<String, HashMap<MyLatLng, float[]>>) this.controle_table.clone();
		ret.controle_table.keySet().retainAll(pragas);
		ret.pragaRowIdx = (HashMap<String, Integer>) this.pragaRowIdx.clone();
		ret.pragaRowIdx.keySet().retainAll(pragas);
		
		return ret;
	}
}
