// Stand-in for Couchbase Lite 1.x auth.Authenticator (not served by any registry): how a
// Replication proves who it is to the server.
package com.couchbase.lite.auth;

public interface Authenticator {
}
