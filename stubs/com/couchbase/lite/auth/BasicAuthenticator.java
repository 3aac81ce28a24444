// Stand-in for Couchbase Lite 1.x auth.BasicAuthenticator (not served by any registry): HTTP
// basic authentication ("Authorization: Basic ...") on every replication request.
package com.couchbase.lite.auth;

public class BasicAuthenticator implements Authenticator {
    private final String username;
    private final String password;

    public BasicAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
