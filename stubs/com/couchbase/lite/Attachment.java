// Stand-in for Couchbase Lite 1.x Attachment (not served by any registry): a revision's file,
// stored as a blob in the database folder's "attachments/".
package com.couchbase.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class Attachment {
    private final Revision revision;
    private final String name;
    private final Map<String, Object> metadata;

    Attachment(Revision revision, String name, Map<String, Object> metadata) {
        this.revision = revision;
        this.name = name;
        this.metadata = metadata;
    }

    private File file() {
        return revision.getDatabase().blobFile((String) metadata.get("digest"));
    }

    public InputStream getContent() throws CouchbaseLiteException {
        try {
            return new FileInputStream(file());
        } catch (FileNotFoundException e) {
            throw new CouchbaseLiteException("Attachment content missing: " + name, e, Status.NOT_FOUND);
        }
    }
}
