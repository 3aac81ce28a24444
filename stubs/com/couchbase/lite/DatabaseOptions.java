// Stand-in for Couchbase Lite 1.x DatabaseOptions (not served by any registry). create (default
// false) decides whether Manager.openDatabase creates a missing database; the storage type is
// kept but every database uses the stand-in's JSON file format.
package com.couchbase.lite;

public class DatabaseOptions {
    private boolean create;
    private String storageType;

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
