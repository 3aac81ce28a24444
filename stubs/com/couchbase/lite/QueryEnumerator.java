// Stand-in for Couchbase Lite 1.x QueryEnumerator (not served by any registry): the rows of one
// query run, by index or as an Iterator; iterator() gives an independent iteration.
package com.couchbase.lite;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QueryEnumerator implements Iterator<QueryRow>, Iterable<QueryRow> {
    private final Database database;
    private final List<QueryRow> rows;
    private final long sequenceNumber;
    private int nextRow;

    QueryEnumerator(Database database, List<QueryRow> rows, long sequenceNumber) {
        this.database = database;
        this.rows = Collections.unmodifiableList(rows);
        this.sequenceNumber = sequenceNumber;
    }

    QueryEnumerator copy() {
        return new QueryEnumerator(database, rows, sequenceNumber);
    }

    public int getCount() {
        return rows.size();
    }

    public QueryRow getRow(int index) {
        return rows.get(index);
    }

    /** The database's sequence number when the query ran. */
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean isStale() {
        return database.getLastSequenceNumber() > sequenceNumber;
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

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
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
