// Stand-in for Couchbase Lite 1.x replicator.ReplicationStateTransition (not served by any
// registry): a change of a Replication's state, carried by the ChangeEvent that reports it.
package com.couchbase.lite.replicator;

public class ReplicationStateTransition {
    private final ReplicationState source;
    private final ReplicationState destination;
    private final ReplicationTrigger trigger;

    public ReplicationStateTransition(ReplicationState source, ReplicationState destination, ReplicationTrigger trigger) {
        this.source = source;
        this.destination = destination;
        this.trigger = trigger;
    }

    public ReplicationState getSource() {
        return source;
    }

    public ReplicationState getDestination() {
        return destination;
    }

    public ReplicationTrigger getTrigger() {
        return trigger;
    }

    @Override
    public String toString() {
        return source + " -> " + destination + " (" + trigger + ")";
    }
}
