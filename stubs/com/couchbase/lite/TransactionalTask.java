// Stand-in for Couchbase Lite 1.x TransactionalTask (not served by any registry): the body of
// Database.runInTransaction; returning false rolls the changes back.
package com.couchbase.lite;

public interface TransactionalTask {
    boolean run();
}
