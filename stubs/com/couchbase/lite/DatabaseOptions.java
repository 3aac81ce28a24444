// Stand-in for Couchbase Lite 1.x DatabaseOptions (not served by any registry). The storage type
// is accepted, but every database uses the stand-in's JSON file format.
package com.couchbase.lite;

public class DatabaseOptions {
    public void setStorageType(String storageType) {
    }
}
