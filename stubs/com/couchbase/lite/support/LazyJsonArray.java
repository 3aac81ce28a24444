// Stand-in for Couchbase Lite 1.x support.LazyJsonArray (not served by any registry): a read-only
// list parsed from JSON text on first use. (The stand-in's query keys are plain ArrayLists.)
package com.couchbase.lite.support;

import com.couchbase.lite.Manager;

import java.io.IOException;
import java.util.AbstractList;
import java.util.List;

public class LazyJsonArray<T> extends AbstractList<T> {
    private final byte[] json;
    private List<T> list;

    public LazyJsonArray(byte[] json) {
        this.json = json;
    }

    private synchronized List<T> list() {
        if (list == null) {
            try {
                list = Manager.getObjectMapper().readValue(json, List.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    @Override
    public T get(int index) {
        return list().get(index);
    }

    @Override
    public int size() {
        return list().size();
    }
}
