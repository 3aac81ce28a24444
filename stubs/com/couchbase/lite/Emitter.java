// Stand-in for Couchbase Lite 1.x Emitter (not served by any registry): receives the key/value
// rows a Mapper emits.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
