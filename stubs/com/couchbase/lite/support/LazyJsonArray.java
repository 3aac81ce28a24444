// Stand-in for Couchbase Lite 1.x support.LazyJsonArray (not served by any registry): the type of a
// read-only list parsed from JSON. The stand-in's query keys are plain ArrayLists, so none is made.
package com.couchbase.lite.support;

import java.util.AbstractList;

public abstract class LazyJsonArray<T> extends AbstractList<T> {
}
