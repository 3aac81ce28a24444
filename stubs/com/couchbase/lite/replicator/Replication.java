// Stand-in for Couchbase Lite 1.x replicator.Replication (not served by any registry): pull or
// push replication of a Database with a sync server over HTTP (OkHttp 3), on its own background
// thread. Protocol used (database URL {db}):
//   GET  {db}/                                  -> 200 {"db_name": ..., "update_seq": N}
//   GET  {db}/_changes?since=N&include_docs=true -> {"results": [{"seq", "id", "deleted"?, "doc"}], "last_seq"}
//   POST {db}/_bulk_docs {"docs": [...], "new_edits": false} -> 201 [{"id", "rev"}]
// Authentication: BasicAuthenticator (Authorization header), setCookie (Cookie header), or else
// the cookies the database's PersistentCookieJar holds for the URL. Pull stores the server's
// revisions as they are (the higher generation wins); push sends the documents changed locally
// since its checkpoint (kept in the database as a local document). One-shot runs one pass and
// stops; continuous polls every 2 s until stop(). Listeners are called on the replication thread:
// with a transition when the state changes (ACTIVE, IDLE, OFFLINE, STOPPED), without one when the
// counts change. An HTTP error status stops the replication with lastError a
// RemoteRequestResponseException (e.g. code 401); a network failure of a continuous replication
// makes it OFFLINE until the server answers again.
package com.couchbase.lite.replicator;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.BasicAuthenticator;
import com.couchbase.lite.support.PersistentCookieJar;
import com.couchbase.lite.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Replication {
    private static final String TAG = "Sync";
    static final long POLL_INTERVAL_MS = 2000;
    private static final int PUSH_BATCH = 50;
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    public enum Direction {
        PULL, PUSH
    }

    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;
        private final ReplicationStateTransition transition;
        private final Throwable error;
        private final int changeCount;
        private final int completedChangeCount;

        ChangeEvent(Replication source, ReplicationStateTransition transition, Throwable error) {
            this.source = source;
            this.transition = transition;
            this.error = error;
            this.changeCount = source.getChangesCount();
            this.completedChangeCount = source.getCompletedChangesCount();
        }

        public Replication getSource() {
            return source;
        }

        /** The state change this event reports, or null for a change of the counts. */
        public ReplicationStateTransition getTransition() {
            return transition;
        }

        /** The error this event reports (only on the event of the failure), or null. */
        public Throwable getError() {
            return error;
        }

        public int getChangeCount() {
            return changeCount;
        }

        public int getCompletedChangeCount() {
            return completedChangeCount;
        }

        @Override
        public String toString() {
            return "ChangeEvent{" + source + ", transition=" + transition + ", "
                    + completedChangeCount + "/" + changeCount + (error != null ? ", error=" + error : "") + "}";
        }
    }

    private final Database db;
    private final String base;
    private final boolean pull;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private final Object lock = new Object();
    private boolean continuous;
    private Authenticator authenticator;
    private String cookie;
    private volatile ReplicationState state = ReplicationState.INITIAL;
    private volatile Throwable lastError;
    private volatile int changesCount;
    private volatile int completedChangesCount;
    private boolean running;
    private boolean stopRequested;

    public Replication(Database db, URL remote, Direction direction) {
        this.db = db;
        String url = remote.toExternalForm();
        this.base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.pull = direction == Direction.PULL;
    }

    public boolean isPull() {
        return pull;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    /** Sends this cookie (instead of the database's stored cookies) with every request. */
    public void setCookie(String name, String value, String path, Date expirationDate, boolean secure, boolean httpOnly) {
        // Only name=value is sent, as a Cookie header on each request. The path, expiration date,
        // secure and httpOnly arguments are ignored here, and nothing is stored, unlike Couchbase
        // Lite, which adds the cookie to the database's cookie store.
        cookie = name + "=" + value;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public ReplicationStatus getStatus() {
        switch (state) {
            case RUNNING:
                return ReplicationStatus.REPLICATION_ACTIVE;
            case IDLE:
                return ReplicationStatus.REPLICATION_IDLE;
            case OFFLINE:
                return ReplicationStatus.REPLICATION_OFFLINE;
            default:
                return ReplicationStatus.REPLICATION_STOPPED;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public Throwable getLastError() {
        return lastError;
    }

    public int getChangesCount() {
        return changesCount;
    }

    public int getCompletedChangesCount() {
        return completedChangesCount;
    }

    public void start() {
        synchronized (lock) {
            if (running) return;
            running = true;
            stopRequested = false;
        }
        lastError = null;
        changesCount = 0;
        completedChangesCount = 0;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                replicate();
            }
        }, "CBL Replication " + (pull ? "pull" : "push"));
        thread.setDaemon(true);
        thread.start();
    }

    /** Asks the replication to stop; it reports STOPPED from its own thread. */
    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    private boolean stopping() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    // ---------------------------------------------------------------- the replication thread

    private void replicate() {
        Throwable error = null;
        try {
            setState(ReplicationState.RUNNING, ReplicationTrigger.START, null);
            boolean checked = false;
            while (!stopping()) {
                try {
                    if (!checked) {
                        request("GET", base + "/", null);
                        checked = true;
                    }
                    if (pull) pullChanges();
                    else pushChanges();
                    if (!continuous) break;
                    if (state != ReplicationState.IDLE) {
                        setState(ReplicationState.IDLE, ReplicationTrigger.WAITING_FOR_CHANGES, null);
                    }
                } catch (IOException e) {
                    if (!continuous) throw e;
                    Log.w(TAG, this + " offline: " + e);
                    lastError = e;
                    if (state != ReplicationState.OFFLINE) {
                        setState(ReplicationState.OFFLINE, ReplicationTrigger.GO_OFFLINE, e);
                    }
                }
                synchronized (lock) {
                    // A continuous replication polls here on a fixed 2 s timer, unlike Couchbase
                    // Lite, whose continuous pull keeps a long-poll _changes feed open to the
                    // server.
                    if (!stopRequested) lock.wait(POLL_INTERVAL_MS);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, this + " failed", e);
            error = e;
            lastError = e;
        }
        synchronized (lock) {
            running = false;
        }
        setState(ReplicationState.STOPPED,
                error == null ? ReplicationTrigger.STOP_GRACEFUL : ReplicationTrigger.STOP_IMMEDIATE, error);
    }

    private void setState(ReplicationState newState, ReplicationTrigger trigger, Throwable error) {
        ReplicationStateTransition transition = new ReplicationStateTransition(state, newState, trigger);
        state = newState;
        notifyListeners(transition, error);
    }

    private void notifyListeners(ReplicationStateTransition transition, Throwable error) {
        ChangeEvent event = new ChangeEvent(this, transition, error);
        for (ChangeListener listener : listeners) {
            try {
                listener.changed(event);
            } catch (RuntimeException e) {
                Log.e(TAG, "Replication listener failed", e);
            }
        }
    }

    /** Back to ACTIVE when there is work (from IDLE or OFFLINE). */
    private void active() {
        if (state != ReplicationState.RUNNING) {
            setState(ReplicationState.RUNNING,
                    state == ReplicationState.OFFLINE ? ReplicationTrigger.GO_ONLINE : ReplicationTrigger.RESUME, null);
        }
    }

    private void pullChanges() throws Exception {
        Object since = checkpoint();
        Map<String, Object> response = Manager.getObjectMapper().readValue(request("GET", base + "/_changes?since="
                + URLEncoder.encode(String.valueOf(since == null ? 0 : since), "UTF-8") + "&include_docs=true", null), Map.class);
        final List<Map<String, Object>> results = response.get("results") instanceof List
                ? (List<Map<String, Object>>) response.get("results") : new ArrayList<Map<String, Object>>();
        if (state == ReplicationState.OFFLINE || !results.isEmpty()) active();
        if (!results.isEmpty()) {
            changesCount += results.size();
            notifyListeners(null, null);
            db.runInTransaction(new TransactionalTask() {
                @Override
                public boolean run() {
                    for (Map<String, Object> result : results) {
                        Map<String, Object> doc = result.get("doc") instanceof Map
                                ? (Map<String, Object>) result.get("doc") : new HashMap<String, Object>();
                        if (doc.get("_id") == null) doc.put("_id", result.get("id"));
                        if (doc.get("_rev") == null && result.get("changes") instanceof List && !((List) result.get("changes")).isEmpty()) {
                            doc.put("_rev", ((Map) ((List) result.get("changes")).get(0)).get("rev"));
                        }
                        if (Boolean.TRUE.equals(result.get("deleted"))) doc.put("_deleted", true);
                        db.putRemoteRevision(doc);
                    }
                    return true;
                }
            });
            completedChangesCount += results.size();
        }
        if (response.get("last_seq") != null) saveCheckpoint(response.get("last_seq"));
        if (!results.isEmpty()) notifyListeners(null, null);
    }

    private void pushChanges() throws Exception {
        Object since = checkpoint();
        List<Map<String, Object>> changes = db.getLocalChangesSince(since instanceof Number ? ((Number) since).longValue() : 0);
        if (state == ReplicationState.OFFLINE || !changes.isEmpty()) active();
        if (changes.isEmpty()) return;
        changesCount += changes.size();
        notifyListeners(null, null);
        for (int i = 0; i < changes.size(); i += PUSH_BATCH) {
            List<Map<String, Object>> batch = changes.subList(i, Math.min(i + PUSH_BATCH, changes.size()));
            long lastSeq = 0;
            for (Map<String, Object> doc : batch) lastSeq = ((Number) doc.remove("_local_seq")).longValue();
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("docs", batch);
            body.put("new_edits", false);
            // Every changed document is posted whole here, with no _revs_diff request first,
            // unlike Couchbase Lite's push, which first asks the server which revisions it lacks.
            request("POST", base + "/_bulk_docs", Manager.getObjectMapper().writeValueAsString(body));
            completedChangesCount += batch.size();
            saveCheckpoint(lastSeq);
            notifyListeners(null, null);
        }
    }

    private String checkpointId() {
        return "checkpoint-" + (pull ? "pull-" : "push-") + base;
    }

    private Object checkpoint() {
        Map<String, Object> doc = db.getExistingLocalDocument(checkpointId());
        return doc == null ? null : doc.get("lastSequence");
    }

    private void saveCheckpoint(Object lastSequence) throws CouchbaseLiteException {
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("lastSequence", lastSequence);
        // The checkpoint is kept only as a local document in this stub, unlike Couchbase Lite,
        // which also saves it on the server as a _local document.
        db.putLocalDocument(checkpointId(), doc);
    }

    private String request(String method, String url, String body) throws IOException, RemoteRequestResponseException {
        Request.Builder builder = new Request.Builder().url(url);
        CookieJar jar = CookieJar.NO_COOKIES;
        // Only a BasicAuthenticator is honoured here. Any other authenticator is ignored, and the
        // request falls back to the set cookie or to the stored cookies, unlike Couchbase Lite,
        // which also logs in with its other authenticator types.
        if (authenticator instanceof BasicAuthenticator) {
            BasicAuthenticator basic = (BasicAuthenticator) authenticator;
            builder.header("Authorization", Credentials.basic(basic.getUsername(), basic.getPassword()));
        } else if (cookie != null) {
            builder.header("Cookie", cookie);
        } else {
            jar = new PersistentCookieJar(db);
        }
        if (body != null) builder.method(method, RequestBody.create(JSON, body));
        Response response = BASE_CLIENT.newBuilder().cookieJar(jar).build().newCall(builder.build()).execute();
        try {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("url", url);
                info.put("body", text);
                throw new RemoteRequestResponseException(response.code(), response.code() + " " + response.message(), info);
            }
            return text;
        } finally {
            response.close();
        }
    }

    @Override
    public String toString() {
        return (pull ? "PullReplication[" : "PushReplication[") + base + "]";
    }
}
