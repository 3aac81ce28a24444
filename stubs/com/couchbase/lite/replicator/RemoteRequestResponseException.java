// Stand-in for Couchbase Lite 1.x replicator.RemoteRequestResponseException (not served by any
// registry): the server answered a replication request with an HTTP error status (e.g. 401).
package com.couchbase.lite.replicator;

import java.util.Collections;
import java.util.Map;

public class RemoteRequestResponseException extends Exception {
    private final int code;
    private final Map<String, Object> userInfo;

    public RemoteRequestResponseException(int code, String statusMessage, Map<String, Object> userInfo) {
        super(statusMessage);
        this.code = code;
        this.userInfo = userInfo == null ? Collections.<String, Object>emptyMap() : userInfo;
    }

    public int getCode() {
        return code;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }
}
