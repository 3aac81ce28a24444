// Stand-in for Couchbase Lite 1.x UnsavedRevision (not served by any registry): editable
// properties of a new revision on top of its parent; save() stores it (409 when the parent is no
// longer current). "_deleted": true in the properties makes it a deletion.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class UnsavedRevision extends Revision {
    private final String parentRevId;
    private Map<String, Object> properties;

    UnsavedRevision(Document document, SavedRevision parent) {
        super(document);
        parentRevId = parent == null ? null : parent.getId();
        properties = parent == null ? new HashMap<String, Object>() : parent.rec.properties();
        properties.put("_id", document.getId());
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    /** Replaces all properties (the "_" ones included). */
    public void setProperties(Map<String, Object> properties) {
        this.properties = new HashMap<String, Object>(properties);
    }

    /** Replaces the user properties, keeping _id, _rev and _attachments. */
    public void setUserProperties(Map<String, Object> userProperties) {
        Map<String, Object> newProps = new HashMap<String, Object>(userProperties);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getKey().startsWith("_")) newProps.put(e.getKey(), e.getValue());
        }
        properties = newProps;
    }

    public SavedRevision save() throws CouchbaseLiteException {
        return document.putProperties(properties, parentRevId);
    }
}
