package com.evmero.agcampo;

/**
 * A point of a KD2DTree. x[0] and x[1] are the coordinates the tree splits on; any further
 * entries (a value at that point) are carried along.
 */
public class KD2DNode {
    public final float[] x;
    KD2DNode left;
    KD2DNode right;

    KD2DNode(float[] x) {
        this.x = x;
    }
}
