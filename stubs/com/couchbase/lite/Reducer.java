// Stand-in for Couchbase Lite 1.x Reducer (not served by any registry): a view's reduce function.
// Called with rereduce false, once per group (or once for all rows without grouping).
package com.couchbase.lite;

import java.util.List;

public interface Reducer {
    Object reduce(List<Object> keys, List<Object> values, boolean rereduce);
}
