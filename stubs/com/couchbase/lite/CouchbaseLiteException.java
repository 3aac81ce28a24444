// Stand-in for Couchbase Lite 1.x CouchbaseLiteException (not served by any registry): a checked
// error with a Status, e.g. 409 for a write on a stale revision, 404 for a missing document.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private final Status status;

    public CouchbaseLiteException(String message, int code) {
        super(message);
        status = new Status(code);
    }

    public CouchbaseLiteException(String message, Throwable cause, int code) {
        super(message, cause);
        status = new Status(code);
    }

    public Status getCBLStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "CouchbaseLiteException, " + status + ": " + getMessage();
    }
}
