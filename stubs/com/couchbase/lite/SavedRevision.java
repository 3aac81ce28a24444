// Stand-in for Couchbase Lite 1.x SavedRevision (not served by any registry): a stored revision;
// its properties are parsed once and read-only.
package com.couchbase.lite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SavedRevision extends Revision {
    final Database.Rec rec;
    private Map<String, Object> properties;

    SavedRevision(Document document, Database.Rec rec) {
        super(document);
        this.rec = rec;
    }

    @Override
    public String getId() {
        return rec.rev;
    }

    @Override
    public synchronized Map<String, Object> getProperties() {
        if (properties == null) properties = Collections.unmodifiableMap(rec.properties());
        return properties;
    }

    /** A fresh deep copy: changing it (or its lists and maps) does not touch the revision. */
    @Override
    public Map<String, Object> getUserProperties() {
        Map<String, Object> result = new LinkedHashMap<String, Object>(Database.parse(rec.json));
        result.remove("_attachments");
        return result;
    }
}
