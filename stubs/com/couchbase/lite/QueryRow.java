// Stand-in for Couchbase Lite 1.x QueryRow (not served by any registry): one result row: key,
// value (parsed from the index for each query), the emitting document and its sequence number.
// Reduced rows have no document and sequence 0.
package com.couchbase.lite;

import java.util.Objects;

public class QueryRow {
    private final Database database;
    private final String sourceDocumentId;
    private final long sequence;
    private final Object key;
    private final String valueJson;
    private Object value;

    QueryRow(Database database, String sourceDocumentId, long sequence, Object key, Object value, String valueJson) {
        this.database = database;
        this.sourceDocumentId = sourceDocumentId;
        this.sequence = sequence;
        this.key = key;
        this.value = value;
        this.valueJson = valueJson;
    }

    public Object getKey() {
        return key;
    }

    public synchronized Object getValue() {
        if (value == null && valueJson != null) value = Database.parseValue(valueJson);
        return value;
    }

    public String getDocumentId() {
        return sourceDocumentId;
    }

    public long getSequenceNumber() {
        return sequence;
    }

    public Document getDocument() {
        return sourceDocumentId == null ? null : database.getDocument(sourceDocumentId);
    }

    boolean sameAs(QueryRow other) {
        return sequence == other.sequence && Objects.equals(sourceDocumentId, other.sourceDocumentId)
                && View.collate(key, other.key) == 0
                && (valueJson != null ? valueJson.equals(other.valueJson) : Objects.deepEquals(value, other.value));
    }

    @Override
    public String toString() {
        return "QueryRow[key=" + key + ", docId=" + sourceDocumentId + "]";
    }
}
