// Stand-in for Couchbase Lite 1.x Query (not served by any registry): a query on a View (or on
// all documents). Options: startKey/endKey (JSON values, e.g. [id, null] .. [id, {}]), descending
// (the start key is then the high end), inclusiveStart/End (default true), mapOnly, groupLevel
// (reduce per key prefix); prefetch is accepted and changes nothing. Every IndexUpdateMode brings
// the index up to date before the query reads it, so results always include the latest documents.
package com.couchbase.lite;

import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    public enum IndexUpdateMode {
        BEFORE, NEVER, AFTER
    }

    private final Database database;
    private final View view;
    private Object startKey;
    private Object endKey;
    private boolean descending;
    private boolean inclusiveStart = true;
    private boolean inclusiveEnd = true;
    private boolean mapOnly;
    private int groupLevel;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    Query(Query q) {
        this(q.database, q.view);
        startKey = q.startKey;
        endKey = q.endKey;
        descending = q.descending;
        inclusiveStart = q.inclusiveStart;
        inclusiveEnd = q.inclusiveEnd;
        mapOnly = q.mapOnly;
        groupLevel = q.groupLevel;
    }

    public Database getDatabase() {
        return database;
    }

    public void setStartKey(Object startKey) { this.startKey = startKey; }
    public void setEndKey(Object endKey) { this.endKey = endKey; }
    public void setDescending(boolean descending) { this.descending = descending; }
    public void setInclusiveStart(boolean inclusiveStart) { this.inclusiveStart = inclusiveStart; }
    public void setInclusiveEnd(boolean inclusiveEnd) { this.inclusiveEnd = inclusiveEnd; }
    public void setMapOnly(boolean mapOnly) { this.mapOnly = mapOnly; }
    /**
     * Prefetch is ignored in this stub, while in Couchbase Lite it loads each row's document
     * properties along with the row.
     */
    public void setPrefetch(boolean prefetch) { }
    public void setGroupLevel(int groupLevel) { this.groupLevel = groupLevel; }
    /**
     * The mode is ignored in this stub, which brings a view's index up to date before every run;
     * in Couchbase Lite NEVER reads the index as it stands and AFTER updates it only after the
     * rows are returned.
     */
    public void setIndexUpdateMode(IndexUpdateMode indexUpdateMode) { }

    public LiveQuery toLiveQuery() {
        return new LiveQuery(this);
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        List<QueryRow> rows = new ArrayList<QueryRow>();
        synchronized (database) {
            List<View.Entry> entries;
            if (view == null) {
                entries = new ArrayList<View.Entry>();
                for (Database.Rec rec : database.liveRecs()) {
                    Map<String, Object> value = new LinkedHashMap<String, Object>();
                    value.put("rev", rec.rev);
                    entries.add(new View.Entry(rec.id, Database.toJson(value), rec.id, rec.seq));
                }
                Collections.sort(entries, View.ORDER);
            } else {
                view.updateIndex();
                entries = view.sortedEntries();
            }
            Object start = Database.normalize(startKey), end = Database.normalize(endKey);
            Object low = descending ? end : start, high = descending ? start : end;
            boolean lowIncl = descending ? inclusiveEnd : inclusiveStart, highIncl = descending ? inclusiveStart : inclusiveEnd;
            List<View.Entry> selected = new ArrayList<View.Entry>();
            for (View.Entry e : entries) {
                if (low != null) {
                    int c = View.collate(e.key, low);
                    if (c < 0 || (c == 0 && !lowIncl)) continue;
                }
                if (high != null) {
                    int c = View.collate(e.key, high);
                    if (c > 0 || (c == 0 && !highIncl)) continue;
                }
                selected.add(e);
            }
            if (descending) Collections.reverse(selected);
            if (view != null && !mapOnly && view.getReduce() != null) {
                reduce(selected, rows);
            } else {
                for (View.Entry e : selected) rows.add(new QueryRow(database, e.docId, e.seq, e.key, null, e.valueJson));
            }
        }
        return new QueryEnumerator(rows);
    }

    private void reduce(List<View.Entry> selected, List<QueryRow> rows) {
        List<Object> keys = new ArrayList<Object>(), values = new ArrayList<Object>();
        Object groupKey = null;
        for (View.Entry e : selected) {
            Object key = groupKey(e.key);
            if (!keys.isEmpty() && groupLevel > 0 && View.collate(key, groupKey) != 0) {
                rows.add(reducedRow(groupKey, keys, values));
                keys = new ArrayList<Object>();
                values = new ArrayList<Object>();
            }
            groupKey = key;
            keys.add(e.key);
            values.add(Database.parseValue(e.valueJson));
        }
        if (!keys.isEmpty()) rows.add(reducedRow(groupKey, keys, values));
    }

    private Object groupKey(Object key) {
        if (groupLevel <= 0) return null;
        if (!(key instanceof List)) return key;
        List<?> list = (List<?>) key;
        return new ArrayList<Object>(list.subList(0, Math.min(groupLevel, list.size())));
    }

    private QueryRow reducedRow(Object key, List<Object> keys, List<Object> values) {
        Object value = null;
        try {
            value = view.getReduce().reduce(keys, values, false);
        } catch (RuntimeException e) {
            Log.w("Query", "Reduce function of " + view.getName() + " failed", e);
        }
        return new QueryRow(database, null, 0, key, value, null);
    }
}
