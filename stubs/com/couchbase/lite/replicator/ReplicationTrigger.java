// Stand-in for Couchbase Lite 1.x replicator.ReplicationTrigger (not served by any registry).
package com.couchbase.lite.replicator;

public enum ReplicationTrigger {
    START, WAITING_FOR_CHANGES, RESUME, GO_OFFLINE, GO_ONLINE, STOP_GRACEFUL, STOP_IMMEDIATE
}
