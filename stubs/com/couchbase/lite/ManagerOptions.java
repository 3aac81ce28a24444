// Stand-in for Couchbase Lite 1.x ManagerOptions (not served by any registry). Options are kept
// but do not change the stand-in's behaviour.
package com.couchbase.lite;

public class ManagerOptions {
    private boolean autoMigrateBlobStoreFilename;

    public boolean isAutoMigrateBlobStoreFilename() {
        return autoMigrateBlobStoreFilename;
    }

    public void setAutoMigrateBlobStoreFilename(boolean autoMigrateBlobStoreFilename) {
        this.autoMigrateBlobStoreFilename = autoMigrateBlobStoreFilename;
    }
}
