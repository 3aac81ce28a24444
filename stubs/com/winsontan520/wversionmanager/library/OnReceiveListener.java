// Stand-in for WVersionManager (com.winsontan520.wversionmanager.library, not served by any registry).
package com.winsontan520.wversionmanager.library;

/**
 * Given the HTTP status (-1 if the request failed) and body (null if none) of the version content,
 * on the main thread. Returning true lets the manager go on to offer the update.
 */
public interface OnReceiveListener {
    boolean onReceive(int status, String result);
}
