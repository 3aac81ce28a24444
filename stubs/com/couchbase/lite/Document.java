// Stand-in for Couchbase Lite 1.x Document (not served by any registry): a document of a
// Database, one object per id. Reads come from its current revision; writes add revisions with
// ids "N-hash" and refuse a stale "_rev" with CouchbaseLiteException 409.
package com.couchbase.lite;

import java.util.Map;

public class Document {
    private final Database database;
    private final String documentId;
    private SavedRevision currentRevision;

    public interface DocumentUpdater {
        /** Edits the new revision; returning false cancels the update. */
        boolean update(UnsavedRevision newRevision);
    }

    Document(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    public Database getDatabase() {
        return database;
    }

    public String getId() {
        return documentId;
    }

    /** The current revision, or null when the document does not exist or is deleted. */
    public SavedRevision getCurrentRevision() {
        Database.Rec rec = database.rec(documentId);
        if (rec == null || rec.deleted) return null;
        synchronized (this) {
            if (currentRevision == null || currentRevision.rec != rec) currentRevision = new SavedRevision(this, rec);
            return currentRevision;
        }
    }

    public String getCurrentRevisionId() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.getId();
    }

    /** The current properties including _id, _rev and _attachments (read-only), or null. */
    public Map<String, Object> getProperties() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.getProperties();
    }

    /** A mutable copy of the properties without the "_" keys, or null. */
    public Map<String, Object> getUserProperties() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.getUserProperties();
    }

    public Object getProperty(String key) {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.getProperty(key);
    }

    /**
     * Saves the properties as a new revision. "_rev" must be the current revision id (absent for a
     * new document), otherwise 409; "_deleted": true deletes; "_attachments" keeps the listed ones.
     */
    public SavedRevision putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        return putProperties(properties, properties == null ? null : (String) properties.get("_rev"));
    }

    SavedRevision putProperties(Map<String, Object> properties, String prevRevId) throws CouchbaseLiteException {
        Database.Rec rec = database.putRevision(documentId, prevRevId, properties);
        SavedRevision rev = new SavedRevision(this, rec);
        if (!rec.deleted) {
            synchronized (this) {
                currentRevision = rev;
            }
        }
        return rev;
    }

    /** A new revision starting from the current properties, saved with UnsavedRevision.save(). */
    public UnsavedRevision createRevision() {
        return new UnsavedRevision(this, getCurrentRevision());
    }

    /** Applies the updater to a new revision and saves it, retrying after a conflict. */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        while (true) {
            UnsavedRevision newRev = createRevision();
            if (!updater.update(newRev)) return null;
            try {
                return newRev.save();
            } catch (CouchbaseLiteException e) {
                if (e.getCBLStatus().getCode() != Status.CONFLICT) throw e;
            }
        }
    }

    @Override
    public String toString() {
        return "Document[" + documentId + "]";
    }
}
