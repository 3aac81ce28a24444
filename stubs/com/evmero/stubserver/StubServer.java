// Stand-in for the app's servers, which cannot be had (this is NOT the real portal or sync server):
// - the portal's sign-in, GET /auth (http://portal.example/auth): basic auth checked against a users
//   file, 200 "OK" with cookie SyncGatewaySession for Domain=portal.example, 403 Forbidden otherwise;
// - the sync server's database "test" (http://api.portal.example/test), a small CouchDB-like subset:
//   GET /test/, GET /test/_changes?since=N&include_docs=true, POST /test/_bulk_docs;
//   basic or session-cookie auth, 401 otherwise; a user sees the documents whose "channels" hold one
//   of its channels (default: its name) or "public"; documents are kept in a JSON data file;
// - the welcome screen's version file, GET /assets/version.txt (http://farmsite.example/...).
// All host names reach this one port through the JVM hosts file (-Djdk.net.hosts.file); the Host
// header is ignored and requests are routed by path.
// Users file: {"<name>": {"password": "...", "name": "...", "channels": ["..."]}}, read at each sign-in.
// Start: java -cp <classes>:<jackson> com.evmero.stubserver.StubServer [port [users [data [version]]]]
// or -Dstubserver.port/.users/.data/.version; defaults 80 and stubs/server/{users.json,data.json,version.txt}.
package com.evmero.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike CouchDB and Sync Gateway, which keep a revision tree for each document, the stub keeps
 * only the latest revision of each document with one sequence number, so conflicting revisions
 * never sit side by side; a session token handed out at sign-in is not removed anywhere here and
 * stays valid until the process stops, unlike a Sync Gateway session, which expires.
 */
public class StubServer implements HttpHandler {
    public static final String COOKIE = "SyncGatewaySession";
    public static final String DB = "/test";

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final File usersFile, dataFile, versionFile;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> user name
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>(); // id -> latest revision
    private final Map<String, Long> seqs = new HashMap<>(); // id -> sequence of its latest change
    private long updateSeq;
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(File usersFile, File dataFile, File versionFile) {
        this.usersFile = usersFile;
        this.dataFile = dataFile;
        this.versionFile = versionFile;
    }

    /** Loads the data file (if any) and listens on all addresses at the port (0: any free port). */
    @SuppressWarnings("unchecked")
    public static StubServer start(int port, File usersFile, File dataFile, File versionFile) throws IOException {
        StubServer s = new StubServer(usersFile, dataFile, versionFile);
        if (dataFile.exists()) {
            Map<String, Object> data = s.json.readValue(dataFile, Map.class);
            s.updateSeq = ((Number) data.get("update_seq")).longValue();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("docs")).entrySet()) {
                Map<String, Object> entry = (Map<String, Object>) e.getValue();
                s.docs.put(e.getKey(), (Map<String, Object>) entry.get("doc"));
                s.seqs.put(e.getKey(), ((Number) entry.get("seq")).longValue());
            }
        }
        s.server = HttpServer.create(new InetSocketAddress(port), 0);
        s.server.createContext("/", s);
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The latest revision of a document, or null. */
    public synchronized Map<String, Object> getDoc(String id) {
        return docs.get(id);
    }

    /** Stores a document as a new revision on top of the stored one (no revision check); returns its rev. */
    public synchronized String putDoc(Map<String, Object> doc) throws IOException {
        String rev = (String) store(new LinkedHashMap<>(doc), true).get("rev");
        save();
        return rev;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/auth")) {
                auth(ex);
            } else if (path.equals("/assets/version.txt")) {
                if (versionFile.exists()) {
                    send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(versionFile.toPath()));
                } else {
                    sendJson(ex, 404, error("not_found", "no version file"));
                }
            } else if (path.equals(DB) || path.startsWith(DB + "/")) {
                database(ex, path.substring(DB.length()));
            } else {
                sendJson(ex, 404, error("not_found", path));
            }
        } catch (Exception e) {
            sendJson(ex, 500, error("server_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void auth(HttpExchange ex) throws IOException {
        String user = basicUser(ex, users());
        if (user == null) {
            send(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] b = new byte[20];
        random.nextBytes(b);
        String token = String.format("%040x", new java.math.BigInteger(1, b));
        sessions.put(token, user);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
        String domain = host.endsWith("portal.example") ? "; Domain=portal.example" : "";
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + domain + "; Path=/");
        send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private void database(HttpExchange ex, String rest) throws IOException {
        Map<String, Map<String, Object>> users = users();
        String user = ex.getRequestHeaders().containsKey("Authorization") ? basicUser(ex, users) : cookieUser(ex);
        Map<String, Object> record = user == null ? null : users.get(user);
        if (record == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub sync server\"");
            sendJson(ex, 401, error("Unauthorized", "Login required"));
            return;
        }
        List<String> channels = new ArrayList<>();
        channels.add("public");
        if (record.get("channels") instanceof List) {
            channels.addAll((List<String>) record.get("channels"));
        } else {
            channels.add(user);
        }
        String method = ex.getRequestMethod();
        if (rest.equals("") || rest.equals("/")) {
            // CouchDB's database info also reports counts such as doc_count; the stub answers with
            // only the name and update_seq.
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("db_name", DB.substring(1));
            synchronized (this) {
                info.put("update_seq", updateSeq);
            }
            sendJson(ex, 200, info);
        } else if (rest.equals("/_changes") && method.equals("GET")) {
            // Only since and include_docs are read: feed, limit, heartbeat and filter are ignored,
            // so a longpoll or continuous request gets its answer at once, where CouchDB would
            // wait for a change.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            long since = q.containsKey("since") ? Long.parseLong(q.get("since")) : 0;
            sendJson(ex, 200, changes(since, "true".equals(q.get("include_docs")), channels));
        } else if (rest.equals("/_bulk_docs") && method.equals("POST")) {
            Map<String, Object> body = json.readValue(ex.getRequestBody(), Map.class);
            boolean newEdits = !Boolean.FALSE.equals(body.get("new_edits"));
            List<Object> results = new ArrayList<>();
            synchronized (this) {
                for (Object d : (List<Object>) body.get("docs")) {
                    results.add(store((Map<String, Object>) d, newEdits));
                }
                save();
            }
            sendJson(ex, 201, results);
        } else {
            // CouchDB serves single documents and endpoints such as _revs_diff under the database
            // path; the stub answers those with 405, so GET /test/<id> does not return the
            // document.
            sendJson(ex, 405, error("method_not_allowed", method + " " + rest));
        }
    }

    private synchronized Map<String, Object> changes(long since, boolean includeDocs, List<String> channels) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Long> e : seqs.entrySet()) {
            if (e.getValue() > since && visible(docs.get(e.getKey()), channels)) {
                ids.add(e.getKey());
            }
        }
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return seqs.get(a).compareTo(seqs.get(b));
            }
        });
        List<Object> results = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> doc = docs.get(id);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("seq", seqs.get(id));
            r.put("id", id);
            r.put("changes", Collections.singletonList(Collections.singletonMap("rev", doc.get("_rev"))));
            if (Boolean.TRUE.equals(doc.get("_deleted"))) {
                r.put("deleted", true);
            }
            if (includeDocs) {
                // CouchDB's include_docs gives attachments as stubs without data unless
                // attachments=true is asked for; the stub sends the stored document whole,
                // attachment data included.
                r.put("doc", doc);
            }
            results.add(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        out.put("last_seq", updateSeq);
        return out;
    }

    /**
     * Stores a document unless the stored revision wins (higher generation, or same generation and
     * a greater or equal rev string). With newEdits the document gets the next generation instead.
     * Attachments sent as stubs (no "data") keep the stored data of the same name. The caller saves.
     */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> store(Map<String, Object> doc, boolean newEdits) {
        Map<String, Object> result = new LinkedHashMap<>();
        String id = (String) doc.get("_id");
        if (id == null && newEdits) {
            id = UUID.randomUUID().toString();
            doc.put("_id", id);
        }
        result.put("id", id);
        Map<String, Object> old = id == null ? null : docs.get(id);
        String oldRev = old == null ? null : (String) old.get("_rev");
        String rev = (String) doc.get("_rev");
        if (newEdits) {
            // CouchDB builds a revision's suffix from the content, so identical edits get
            // identical revs, while the stub uses a random one; the incoming _rev is also not
            // compared with the stored one, where CouchDB answers a mismatch with a conflict.
            rev = (generation(oldRev) + 1) + "-" + UUID.randomUUID().toString().replace("-", "");
            doc.put("_rev", rev);
        } else if (id == null || rev == null) {
            result.put("error", "bad_request");
            result.put("reason", "_id and _rev are needed with new_edits=false");
            return result;
        }
        result.put("rev", rev);
        if (oldRev != null && !newEdits && (generation(oldRev) > generation(rev)
                || generation(oldRev) == generation(rev) && oldRev.compareTo(rev) >= 0)) {
            // With new_edits=false CouchDB adds a losing revision to the tree as a conflict and
            // reports no error; the stub drops it and reports "conflict" when the revs differ.
            if (!oldRev.equals(rev)) {
                result.put("error", "conflict");
                result.put("reason", "stored revision " + oldRev + " wins");
            }
            return result;
        }
        Object atts = doc.get("_attachments");
        if (atts instanceof Map) {
            Map<String, Object> oldAtts = old == null ? null : (Map<String, Object>) old.get("_attachments");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) atts).entrySet()) {
                Map<String, Object> att = (Map<String, Object>) e.getValue();
                if (att.get("data") == null && oldAtts != null && oldAtts.get(e.getKey()) != null) {
                    e.setValue(oldAtts.get(e.getKey()));
                } else if (att.get("data") != null) {
                    att.remove("stub");
                    // CouchDB also records a digest and revpos for each attachment; the stub
                    // computes only the decoded length.
                    att.put("length", Base64.getMimeDecoder().decode((String) att.get("data")).length);
                }
            }
        }
        docs.put(id, doc);
        seqs.put(id, ++updateSeq);
        return result;
    }

    private void save() throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("seq", seqs.get(e.getKey()));
            entry.put("doc", e.getValue());
            all.put(e.getKey(), entry);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("update_seq", updateSeq);
        data.put("docs", all);
        File parent = dataFile.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        File tmp = new File(parent, dataFile.getName() + ".tmp");
        json.writeValue(tmp, data);
        Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static long generation(String rev) {
        if (rev == null) {
            return 0;
        }
        try {
            return Long.parseLong(rev.substring(0, Math.max(rev.indexOf('-'), 0)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean visible(Map<String, Object> doc, List<String> channels) {
        Object c = doc.get("channels");
        if (c instanceof List) {
            for (Object o : (List<?>) c) {
                if (channels.contains(String.valueOf(o))) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> users() throws IOException {
        return json.readValue(usersFile, Map.class);
    }

    /** The user name of a valid "Authorization: Basic" header, checked against the users file's entries, or null. */
    private String basicUser(HttpExchange ex, Map<String, Map<String, Object>> users) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Map<String, Object> u = users.get(pair.substring(0, colon));
        return u != null && pair.substring(colon + 1).equals(u.get("password")) ? pair.substring(0, colon) : null;
    }

    private String cookieUser(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String h : headers) {
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                        return sessions.get(kv[1]);
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static Map<String, Object> error(String error, String reason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("reason", reason);
        return m;
    }

    private void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json", json.writeValueAsBytes(body));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static String setting(String[] args, int i, String property, String fallback) {
        return args.length > i ? args[i] : System.getProperty(property, fallback);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.parseInt(setting(args, 0, "stubserver.port", "80")),
                new File(setting(args, 1, "stubserver.users", "stubs/server/users.json")),
                new File(setting(args, 2, "stubserver.data", "stubs/server/data.json")),
                new File(setting(args, 3, "stubserver.version", "stubs/server/version.txt")));
        System.out.println("StubServer listening on port " + s.getPort());
    }
}
