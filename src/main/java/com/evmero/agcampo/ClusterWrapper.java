/*
 * Wraps one double so it can be clustered in one dimension by Apache Commons Math (getPoint
 * returns a one-element array) and sorted by value. Its static helpers then place a value among
 * clusters that carry min/max bounds, either as a cluster index or as that cluster's colour.
 * populateClustersColor must run before mapToClusterColor, because it fills the colour field that
 * mapToClusterColor returns.
 */
package com.evmero.agcampo;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.math3.ml.clustering.Clusterable;

public class ClusterWrapper implements Comparable, Clusterable{
    private static final String TAG = "ValueWrapper";
    public double value;
    public double min;
    public double max;
    public float[] color;
    public int idx, size;

    public ClusterWrapper(int idx, double d) {
        this.value = d;
        this.idx = idx;
    }


    public ClusterWrapper(int idx, double d, double min, double max) {
        this.value = d;
        this.max = max;
        this.min = min;
        this.idx = idx;
    }

    /**
     * Returns the index of the first cluster whose closed range [min, max] holds the value, or 0
     * when none does.
     */
    public static int mapToCluster(
            double value,
            ClusterWrapper[] clusters){

        for (int i=0; i<clusters.length; i++) {
            ClusterWrapper g = clusters[i];
            if ((value >= g.min) && (value <= g.max)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Picks the first cluster whose max is at least the value, so the list is expected in
     * ascending order of max; values above every max take the last colour, and an empty list makes
     * get(-1) throw.
     */
    public static float[] mapToClusterColor(
            double value,
            ArrayList<ClusterWrapper> clusters){

        for (int i=0; i<clusters.size(); i++) {
            ClusterWrapper g = clusters.get(i);
            if ((value <= g.max)) {
                return g.color;
            }
        }
        return clusters.get(clusters.size()-1).color;
    }

    /***
     * Map a float to a hsv colorspace
     * @param alpha [0,1]
     * @return rgba floats in [0,1]
     */
    public static float[] MapValueToRGB4f(float alpha){
        // Hue runs from 120 (green) at alpha 0 down to 0 (red) at alpha 1, with full saturation
        // and brightness; for example 0.5 gives hue 60 (yellow).
        float[] hsv = new float[]{120* (1-alpha),1, 1};
        int color = Color.HSVToColor(hsv);
        float[] rgba = {
                Color.red(color)/255f,
                Color.green(color)/255f,
                Color.blue(color)/255f,
                0.2f
        };
        return rgba;
    }

    public static void populateClustersColor(
            ArrayList<ClusterWrapper> groups) {
        int idx = 0;
        for (ClusterWrapper g : groups){
            // Spreads groups evenly over [0,1]; with three groups the fractions are 0, 0.5 and 1,
            // giving green, yellow and red. A single group gets 0 so the divisor size-1 is never
            // zero.
            g.color = MapValueToRGB4f(groups.size() > 1 ? idx * 1.0f / (groups.size() - 1) : 0f);
            idx++;
        }
    }


    public ClusterWrapper(Double value) {
        this.value = value;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public double[] getPoint() {
        double[] res = new double[1];
        res[0] = value;
        return res;
    }

    @Override
    public int compareTo(Object o) {
        // Casting fails with ClassCastException for any object that is not a ClusterWrapper.
        double v1 = ((ClusterWrapper) o).value;
        if (value < v1)
            return  -1;
        if (value > v1)
            return 1;
        return 0;
    }}
