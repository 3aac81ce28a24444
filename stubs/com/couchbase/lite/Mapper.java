// Stand-in for Couchbase Lite 1.x Mapper (not served by any registry): a view's map function,
// called with each document's properties (including _id and _rev).
package com.couchbase.lite;

import java.util.Map;

public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
