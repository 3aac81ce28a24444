// Stand-in for the ClearableCookieJar of Couchbase Lite 1.x support (not served by any registry):
// an OkHttp 3 CookieJar that can be emptied.
package com.couchbase.lite.support;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /** Removes all cookies. */
    void clear();
}
