// Stand-in for Couchbase Lite 1.x LiveQuery (not served by any registry): a Query that, once
// started, runs again on a background thread after every change of its database (and after a
// view's map function is set) and tells its listeners, on that background thread, whenever the
// rows differ from the previous result (always after start()).
package com.couchbase.lite;

import com.couchbase.lite.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LiveQuery extends Query {
    private static final String TAG = "LiveQuery";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CBL LiveQuery");
            t.setDaemon(true);
            return t;
        }
    });

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final QueryEnumerator rows;
        private final Throwable error;

        ChangeEvent(QueryEnumerator rows, Throwable error) {
            this.rows = rows;
            this.error = error;
        }

        /** The new rows (a fresh enumerator on each call), or null after an error. */
        public QueryEnumerator getRows() {
            return rows == null ? null : rows.copy();
        }

        public Throwable getError() {
            return error;
        }
    }

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private QueryEnumerator rows;
    private Throwable lastError;
    private boolean observing;
    private boolean scheduled;
    private boolean rerun;
    private boolean forceNotify;

    LiveQuery(Query query) {
        super(query);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Starts watching the database and runs the query in the background. */
    public void start() {
        synchronized (this) {
            if (observing) return;
            observing = true;
            forceNotify = true;
        }
        getDatabase().addLiveQuery(this);
        databaseChanged();
    }

    public void stop() {
        synchronized (this) {
            observing = false;
            notifyAll();
        }
        getDatabase().removeLiveQuery(this);
    }

    /** The latest rows (a fresh enumerator), or null before the first run ends; starts the query. */
    public QueryEnumerator getRows() {
        start();
        synchronized (this) {
            return rows == null ? null : rows.copy();
        }
    }

    /** Starts the query and waits (up to a minute) for its first result. */
    public void waitForRows() throws CouchbaseLiteException {
        start();
        long deadline = System.currentTimeMillis() + 60000;
        synchronized (this) {
            while (rows == null && lastError == null && observing && System.currentTimeMillis() < deadline) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (rows == null && lastError != null) {
                throw new CouchbaseLiteException("Live query failed", lastError, Status.INTERNAL_SERVER_ERROR);
            }
        }
    }

    void databaseChanged() {
        synchronized (this) {
            if (!observing) return;
            if (scheduled) {
                rerun = true;
                return;
            }
            scheduled = true;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    private void update() {
        while (true) {
            synchronized (this) {
                rerun = false;
            }
            QueryEnumerator result = null;
            Throwable error = null;
            try {
                result = run();
            } catch (Throwable t) {
                error = t;
            }
            boolean notify;
            synchronized (this) {
                if (!observing) {
                    scheduled = false;
                    return;
                }
                notify = error != null || forceNotify || !result.sameRows(rows);
                lastError = error;
                if (result != null) {
                    rows = result;
                    forceNotify = false;
                }
                notifyAll();
            }
            if (notify) {
                for (ChangeListener listener : listeners) {
                    try {
                        listener.changed(new ChangeEvent(result, error));
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Live query listener failed", e);
                    }
                }
            }
            synchronized (this) {
                if (!rerun || !observing) {
                    scheduled = false;
                    return;
                }
            }
        }
    }
}
