// Stand-in for Couchbase Lite 1.x replicator.ReplicationState (not served by any registry).
package com.couchbase.lite.replicator;

public enum ReplicationState {
    INITIAL, RUNNING, IDLE, OFFLINE, STOPPING, STOPPED
}
