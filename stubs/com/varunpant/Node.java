// Stand-in for the com.varunpant quadtree (a Java port of a point quadtree, not served by any registry).
package com.varunpant;

/**
 * A square-ish cell of the tree: centre (x, y), width w and height h, depth 0 for the root. A leaf
 * holds at most one point (with its key and value); an inner node has four children.
 */
public class Node {
    private final double x;
    private final double y;
    private final double w;
    private final double h;
    private final int depth;
    Node[] children;
    boolean hasPoint;
    double pointX;
    double pointY;
    int[] key;
    Object value;

    Node(double x, double y, double w, double h, int depth) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.depth = depth;
    }

    /** x of the cell's centre. */
    public double getX() {
        return x;
    }

    /** y of the cell's centre. */
    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }

    public int getDepth() {
        return depth;
    }

    /** The key given with the point (null if the cell holds no point itself). */
    public int[] getKey() {
        return key;
    }

    /**
     * The value of the cell: a leaf's point value; for an inner node, the value of the point in
     * the cell nearest its centre; null for an empty cell.
     */
    public Object getValue() {
        if (children == null) {
            return hasPoint ? value : null;
        }
        QuadTree.NearestPoint best = new QuadTree.NearestPoint();
        QuadTree.nearest(x, y, best, this);
        return best.p == null ? null : best.p.value;
    }

    /** Kept for the API: the stand-in's search marks no node. */
    public void setVisited(boolean visited) {
    }

    /** Index of the child cell holding (px, py): 0 south-west, 1 south-east, 2 north-west, 3 north-east. */
    int quadrant(double px, double py) {
        return (px < x ? 0 : 1) + (py < y ? 0 : 2);
    }

    Node child(int q) {
        double cw = w / 2;
        double ch = h / 2;
        return new Node(x + (q % 2 == 0 ? -cw : cw) / 2, y + (q < 2 ? -ch : ch) / 2, cw, ch, depth + 1);
    }

    /** Distance from (px, py) to the cell (0 inside). */
    double distanceTo(double px, double py) {
        double dx = Math.max(Math.abs(px - x) - w / 2, 0);
        double dy = Math.max(Math.abs(py - y) - h / 2, 0);
        return Math.hypot(dx, dy);
    }
}
