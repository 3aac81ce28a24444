// Stand-in for Couchbase Lite 1.x support.PersistentCookieJar (not served by any registry): an
// OkHttp 3 cookie jar whose cookies are kept in the database (local document "cookies"), so every
// jar on the same database sees them. A request gets the unexpired cookies that match its URL
// (okhttp3.Cookie.matches: domain, path, secure).
package com.couchbase.lite.support;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements ClearableCookieJar {
    private static final String DOC_ID = "cookies";
    private final Database database;

    public PersistentCookieJar(Database database) {
        this.database = database;
    }

    private List<Cookie> load() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        Map<String, Object> doc = database.getExistingLocalDocument(DOC_ID);
        if (doc == null || !(doc.get("cookies") instanceof List)) return cookies;
        for (Object o : (List<?>) doc.get("cookies")) {
            try {
                Map<?, ?> m = (Map<?, ?>) o;
                Cookie.Builder b = new Cookie.Builder().name((String) m.get("name")).value((String) m.get("value"))
                        .path((String) m.get("path"));
                String domain = (String) m.get("domain");
                if (Boolean.TRUE.equals(m.get("hostOnly"))) b.hostOnlyDomain(domain);
                else b.domain(domain);
                if (Boolean.TRUE.equals(m.get("persistent"))) b.expiresAt(((Number) m.get("expiresAt")).longValue());
                if (Boolean.TRUE.equals(m.get("secure"))) b.secure();
                if (Boolean.TRUE.equals(m.get("httpOnly"))) b.httpOnly();
                cookies.add(b.build());
            } catch (RuntimeException e) {
                Log.w("PersistentCookieJar", "Skipping a bad stored cookie", e);
            }
        }
        return cookies;
    }

    private void store(List<Cookie> cookies) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Cookie c : cookies) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("name", c.name());
            m.put("value", c.value());
            m.put("domain", c.domain());
            m.put("path", c.path());
            m.put("expiresAt", c.expiresAt());
            m.put("persistent", c.persistent());
            m.put("hostOnly", c.hostOnly());
            m.put("secure", c.secure());
            m.put("httpOnly", c.httpOnly());
            list.add(m);
        }
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("cookies", list);
        try {
            database.putLocalDocument(DOC_ID, doc);
        } catch (CouchbaseLiteException e) {
            Log.e("PersistentCookieJar", "Cannot store cookies", e);
        }
    }

    private static boolean sameCookie(Cookie a, Cookie b) {
        return a.name().equals(b.name()) && a.domain().equals(b.domain()) && a.path().equals(b.path())
                && a.secure() == b.secure() && a.hostOnly() == b.hostOnly();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        synchronized (database) {
            List<Cookie> stored = load();
            for (Cookie cookie : cookies) {
                for (Iterator<Cookie> it = stored.iterator(); it.hasNext(); ) {
                    if (sameCookie(it.next(), cookie)) it.remove();
                }
                if (cookie.expiresAt() > System.currentTimeMillis()) stored.add(cookie);
            }
            store(stored);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<Cookie>();
        synchronized (database) {
            List<Cookie> stored = load();
            boolean expired = false;
            for (Iterator<Cookie> it = stored.iterator(); it.hasNext(); ) {
                Cookie cookie = it.next();
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    it.remove();
                    expired = true;
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            if (expired) store(stored);
        }
        return result;
    }

    @Override
    public void clear() {
        store(new ArrayList<Cookie>());
    }
}
