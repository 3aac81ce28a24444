// Stand-in for Couchbase Lite 1.x Revision (not served by any registry): common reads of saved
// and unsaved revisions, including attachments.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public abstract class Revision {
    protected final Document document;

    Revision(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public Database getDatabase() {
        return document.getDatabase();
    }

    public abstract String getId();

    public abstract Map<String, Object> getProperties();

    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public Map<String, Object> getUserProperties() {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : getProperties().entrySet()) {
            if (!e.getKey().startsWith("_")) result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private Map<String, Object> attachmentsMetadata() {
        Object atts = getProperty("_attachments");
        return atts instanceof Map ? (Map<String, Object>) atts : new HashMap<String, Object>();
    }

    /** The named attachment, or null. */
    public Attachment getAttachment(String name) {
        Object meta = attachmentsMetadata().get(name);
        return meta instanceof Map ? new Attachment(this, name, (Map<String, Object>) meta) : null;
    }

    @Override
    public String toString() {
        return "{" + document.getId() + " #" + getId() + "}";
    }
}
