// Stand-in for Couchbase Lite 1.x QueryEnumerator (not served by any registry): the rows of one
// query run, by index or as an Iterator; iterator() gives an independent iteration.
package com.couchbase.lite;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterator<QueryRow>, Iterable<QueryRow> {
    private final List<QueryRow> rows;
    private int nextRow;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = Collections.unmodifiableList(rows);
    }

    QueryEnumerator copy() {
        return new QueryEnumerator(rows);
    }

    public int getCount() {
        return rows.size();
    }

    public QueryRow getRow(int index) {
        return rows.get(index);
    }

    @Override
    public boolean hasNext() {
        return nextRow < rows.size();
    }

    @Override
    public QueryRow next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        return rows.get(nextRow++);
    }

    public void reset() {
        nextRow = 0;
    }

    @Override
    public Iterator<QueryRow> iterator() {
        return rows.iterator();
    }

    boolean sameRows(QueryEnumerator other) {
        if (other == null || other.rows.size() != rows.size()) return false;
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).sameAs(other.rows.get(i))) return false;
        }
        return true;
    }
}
