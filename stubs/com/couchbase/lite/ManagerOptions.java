// Stand-in for Couchbase Lite 1.x ManagerOptions (not served by any registry). Options are
// accepted but do not change the stand-in's behaviour.
package com.couchbase.lite;

public class ManagerOptions {
    public void setAutoMigrateBlobStoreFilename(boolean autoMigrateBlobStoreFilename) {
    }
}
