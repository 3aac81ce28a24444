// Stand-in for Couchbase Lite 1.x View (not served by any registry): a map (and optional reduce)
// index over a Database. The index lives in memory; it is updated lazily, only for documents
// whose sequence number is past the last indexed one, and rebuilt when the version changes.
// Keys sort in JSON collation: null < false < true < numbers < strings < arrays < objects
// (strings by Unicode collation, arrays and objects element by element), then by document id.
package com.couchbase.lite;

import com.couchbase.lite.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class View {
    private static final String TAG = "View";

    /** One emitted row; the value is kept as JSON and parsed for each query. */
    static final class Entry {
        final Object key;
        final String valueJson;
        final String docId;
        final long seq;

        Entry(Object key, String valueJson, String docId, long seq) {
            this.key = key;
            this.valueJson = valueJson;
            this.docId = docId;
            this.seq = seq;
        }
    }

    static final Comparator<Entry> ORDER = new Comparator<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            int c = collate(a.key, b.key);
            return c != 0 ? c : a.docId.compareTo(b.docId);
        }
    };

    private final Database database;
    private final String name;
    private Mapper mapper;
    private Reducer reducer;
    private String version;
    private String documentType;
    private long indexedSeq;
    private final Map<String, List<Entry>> rowsByDoc = new HashMap<String, List<Entry>>();
    private List<Entry> sorted;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Mapper getMap() {
        return mapper;
    }

    public Reducer getReduce() {
        return reducer;
    }

    public String getMapVersion() {
        return version;
    }

    /** Only documents whose "type" equals this are given to the map function (null: all). */
    public void setDocumentType(String documentType) {
        synchronized (database) {
            if (documentType == null ? this.documentType != null : !documentType.equals(this.documentType)) invalidate();
            this.documentType = documentType;
        }
    }

    public boolean setMap(Mapper mapBlock, String version) {
        return setMapReduce(mapBlock, null, version);
    }

    /** Sets the functions; a version different from the current one discards the index. */
    public boolean setMapReduce(Mapper mapBlock, Reducer reduceBlock, String version) {
        synchronized (database) {
            mapper = mapBlock;
            reducer = reduceBlock;
            if (version != null && version.equals(this.version)) return false;
            this.version = version;
            invalidate();
        }
        database.notifyChanged();
        return true;
    }

    void invalidate() {
        indexedSeq = 0;
        rowsByDoc.clear();
        sorted = null;
    }

    /** Runs the map function over the documents changed since the last update. */
    public void updateIndex() throws CouchbaseLiteException {
        synchronized (database) {
            long last = database.getLastSequenceNumber();
            if (mapper == null || indexedSeq >= last) return;
            for (Database.Rec rec : database.recsSince(indexedSeq)) {
                rowsByDoc.remove(rec.id);
                if (rec.deleted) continue;
                Map<String, Object> props = rec.properties();
                if (documentType != null && !documentType.equals(props.get("type"))) continue;
                final List<Entry> rows = new ArrayList<Entry>();
                final Database.Rec source = rec;
                try {
                    mapper.map(props, new Emitter() {
                        @Override
                        public void emit(Object key, Object value) {
                            rows.add(new Entry(Database.normalize(key), Database.toJson(value), source.id, source.seq));
                        }
                    });
                } catch (Throwable t) {
                    Log.w(TAG, "Map function of " + name + " failed on " + rec.id, t);
                }
                if (!rows.isEmpty()) rowsByDoc.put(rec.id, rows);
            }
            indexedSeq = last;
            sorted = null;
        }
    }

    /** All rows in key order (the caller holds the database lock). */
    List<Entry> sortedEntries() {
        if (sorted == null) {
            List<Entry> all = new ArrayList<Entry>();
            for (List<Entry> rows : rowsByDoc.values()) all.addAll(rows);
            Collections.sort(all, ORDER);
            sorted = all;
        }
        return sorted;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    // ---------------------------------------------------------------- collation

    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);

    static {
        COLLATOR.setStrength(Collator.TERTIARY);
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return ((Boolean) o) ? 2 : 1;
        if (o instanceof Number) return 3;
        if (o instanceof String || o instanceof Character) return 4;
        if (o instanceof List) return 5;
        return 6;
    }

    /** JSON collation of two JSON values (as parsed: null, Boolean, Number, String, List, Map). */
    public static int collate(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        switch (ra) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4: {
                String sa = a.toString(), sb = b.toString();
                int c = COLLATOR.compare(sa, sb);
                return c != 0 ? c : sa.compareTo(sb);
            }
            case 5: {
                Iterator<?> ia = ((List<?>) a).iterator(), ib = ((List<?>) b).iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    int c = collate(ia.next(), ib.next());
                    if (c != 0) return c;
                }
                return ia.hasNext() ? 1 : (ib.hasNext() ? -1 : 0);
            }
            case 6: {
                if (!(a instanceof Map) || !(b instanceof Map)) return 0;
                Iterator<? extends Map.Entry<?, ?>> ia = ((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> ib = ((Map<?, ?>) b).entrySet().iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<?, ?> ea = ia.next(), eb = ib.next();
                    int c = collate(String.valueOf(ea.getKey()), String.valueOf(eb.getKey()));
                    if (c == 0) c = collate(ea.getValue(), eb.getValue());
                    if (c != 0) return c;
                }
                return ia.hasNext() ? 1 : (ib.hasNext() ? -1 : 0);
            }
            default:
                return 0;
        }
    }
}
