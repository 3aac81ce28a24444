package com.evmero.agcampo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A balanced 2-d tree over points {x, y, ...}, answering the nearest point to a position. Splits
 * alternate between x (even depths) and y (odd depths).
 */
public class KD2DTree {
    private final KD2DNode root;

    public KD2DTree(List<float[]> points) {
        root = build(new ArrayList<>(points), 0);
    }

    private static KD2DNode build(List<float[]> points, final int axis) {
        if (points.isEmpty()) return null;
        Collections.sort(points, new Comparator<float[]>() {
            @Override
            public int compare(float[] a, float[] b) {
                return Float.compare(a[axis], b[axis]);
            }
        });
        int median = points.size() / 2;
        KD2DNode node = new KD2DNode(points.get(median));
        node.left = build(new ArrayList<>(points.subList(0, median)), 1 - axis);
        node.right = build(new ArrayList<>(points.subList(median + 1, points.size())), 1 - axis);
        return node;
    }

    /**
     * The point closest to target (by x[0], x[1]), or null when the tree is empty.
     */
    public KD2DNode find_nearest(float[] target) {
        KD2DNode[] best = new KD2DNode[1];
        double[] bestDist = {Double.POSITIVE_INFINITY};
        search(root, target, 0, best, bestDist);
        return best[0];
    }

    private static void search(KD2DNode node, float[] target, int axis, KD2DNode[] best, double[] bestDist) {
        if (node == null) return;
        double dx = node.x[0] - target[0], dy = node.x[1] - target[1];
        double d = dx * dx + dy * dy;
        if (d < bestDist[0]) {
            bestDist[0] = d;
            best[0] = node;
        }
        double diff = target[axis] - node.x[axis];
        KD2DNode near = diff < 0 ? node.left : node.right;
        KD2DNode far = diff < 0 ? node.right : node.left;
        search(near, target, 1 - axis, best, bestDist);
        // The other side can only hold a closer point if the splitting line is within reach.
        if (diff * diff < bestDist[0]) search(far, target, 1 - axis, best, bestDist);
    }
}
