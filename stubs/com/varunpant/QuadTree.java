// Stand-in for the com.varunpant quadtree (a Java port of a point quadtree, not served by any registry).
package com.varunpant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** A point quadtree over a fixed rectangle: points with an int[] key and a value. */
public class QuadTree {
    // Below this size points count as the same place, so a point there replaces the one before.
    private static final int MAX_DEPTH = 40;

    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;
    private Node root;

    /** The result of getNearest: the leaf p holding the nearest point, and its distance d. */
    public static class NearestPoint {
        public double d = Double.POSITIVE_INFINITY;
        public Node p;
    }

    public QuadTree(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        clear();
    }

    public Node getRootNode() {
        return root;
    }

    public void clear() {
        root = new Node((minX + maxX) / 2, (minY + maxY) / 2, maxX - minX, maxY - minY, 0);
    }

    /**
     * Stores a point. A point at the same place replaces the earlier one. Throws
     * IllegalArgumentException for a point outside the tree's rectangle.
     */
    public void set(double x, double y, int[] key, Object value) {
        if (!(x >= minX && x <= maxX && y >= minY && y <= maxY)) {
            throw new IllegalArgumentException("Point (" + x + ", " + y + ") is outside the tree");
        }
        Node node = root;
        while (true) {
            if (node.children != null) {
                node = node.children[node.quadrant(x, y)];
            } else if (!node.hasPoint || (node.pointX == x && node.pointY == y)
                    || node.getDepth() >= MAX_DEPTH) {
                node.hasPoint = true;
                node.pointX = x;
                node.pointY = y;
                node.key = key;
                node.value = value;
                return;
            } else {
                node.children = new Node[4];
                for (int q = 0; q < 4; q++) {
                    node.children[q] = node.child(q);
                }
                Node moved = node.children[node.quadrant(node.pointX, node.pointY)];
                moved.hasPoint = true;
                moved.pointX = node.pointX;
                moved.pointY = node.pointY;
                moved.key = node.key;
                moved.value = node.value;
                node.hasPoint = false;
                node.key = null;
                node.value = null;
            }
        }
    }

    /**
     * The cells at that depth (root = 0) that hold points, each with its value (Node.getValue). A
     * point in a larger leaf is given as the cell of that depth around it.
     */
    public ArrayList<Node> getNodesAtDepth(int depth) {
        ArrayList<Node> result = new ArrayList<Node>();
        collect(root, depth, result);
        return result;
    }

    private static void collect(Node node, int depth, ArrayList<Node> result) {
        if (node.getDepth() == depth) {
            result.add(node);
        } else if (node.children != null) {
            for (Node c : node.children) {
                collect(c, depth, result);
            }
        } else if (node.hasPoint) {
            Node cell = node;
            while (cell.getDepth() < depth) {
                cell = cell.child(cell.quadrant(node.pointX, node.pointY));
            }
            cell.hasPoint = true;
            cell.pointX = node.pointX;
            cell.pointY = node.pointY;
            cell.key = node.key;
            cell.value = node.value;
            result.add(cell);
        }
    }

    /**
     * The point nearest (x, y) in node's subtree, or best if none is nearer than best.d (best may
     * be null). With no point, d is infinite and p null.
     */
    public NearestPoint getNearest(double x, double y, NearestPoint best, Node node) {
        if (best == null) {
            best = new NearestPoint();
        }
        nearest(x, y, best, node);
        return best;
    }

    static void nearest(final double x, final double y, NearestPoint best, Node node) {
        if (node == null || node.distanceTo(x, y) > best.d) {
            return;
        }
        if (node.children == null) {
            if (node.hasPoint) {
                double d = Math.hypot(node.pointX - x, node.pointY - y);
                if (d < best.d) {
                    best.d = d;
                    best.p = node;
                }
            }
            return;
        }
        Node[] order = node.children.clone();
        Arrays.sort(order, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return Double.compare(a.distanceTo(x, y), b.distanceTo(x, y));
            }
        });
        for (Node c : order) {
            nearest(x, y, best, c);
        }
    }

    /** Calls func on node and every node below it, parents first. */
    public void traverse(Node node, Func func) {
        func.call(this, node);
        if (node.children != null) {
            for (Node c : node.children) {
                traverse(c, func);
            }
        }
    }
}
