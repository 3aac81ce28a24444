// Stand-in for the com.varunpant quadtree (a Java port of a point quadtree, not served by any registry).
package com.varunpant;

/** A function applied to the nodes visited by QuadTree.traverse. */
public interface Func {
    void call(QuadTree quadTree, Node node);
}
