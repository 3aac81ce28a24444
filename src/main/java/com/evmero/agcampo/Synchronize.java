package com.evmero.agcampo;

import com.couchbase.lite.Database;
import com.couchbase.lite.auth.BasicAuthenticator;
import com.couchbase.lite.replicator.Replication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The database's replications with the sync server: always a pull, and a push when asked. Each
 * builder option with a boolean applies to the pull, and also to the push when that boolean is
 * true (the callers pass their do_push flag).
 */
public class Synchronize {
    private final Replication pull;
    private final Replication push;
    private final List<Replication.ChangeListener> listeners;

    private Synchronize(Replication pull, Replication push, List<Replication.ChangeListener> listeners) {
        this.pull = pull;
        this.push = push;
        this.listeners = listeners;
    }

    public Replication getPullReplication() {
        return pull;
    }

    public void start() {
        pull.start();
        if (push != null) push.start();
    }

    /** Stops both replications; their listeners hear nothing more. */
    public void destroyReplications() {
        for (Replication r : new Replication[]{pull, push}) {
            if (r == null) continue;
            r.stop();
            for (Replication.ChangeListener listener : listeners) r.removeChangeListener(listener);
        }
    }

    public static class Builder {
        private final Replication pull;
        private final Replication push;
        private final List<Replication.ChangeListener> listeners = new ArrayList<Replication.ChangeListener>();

        /**
         * @param url        the sync server's database URL
         * @param push       also make a push replication
         * @param continuous keep replicating until stopped (otherwise one pass)
         */
        public Builder(Database database, String url, boolean push, boolean continuous) {
            URL remote;
            try {
                remote = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad sync URL: " + url, e);
            }
            pull = database.createPullReplication(remote);
            pull.setContinuous(continuous);
            if (push) {
                this.push = database.createPushReplication(remote);
                this.push.setContinuous(continuous);
            } else {
                this.push = null;
            }
        }

        /** Basic authentication for the pull, and for the push when withPush. */
        public Builder basicAuth(String user, String password, boolean withPush) {
            pull.setAuthenticator(new BasicAuthenticator(user, password));
            if (withPush && push != null) push.setAuthenticator(new BasicAuthenticator(user, password));
            return this;
        }

        /** The sync server's session cookie for the pull, and for the push when withPush. */
        public Builder cookieAuth(String sessionId, boolean withPush) {
            pull.setCookie(Application.cookieName, sessionId, "/", null, false, false);
            if (withPush && push != null) push.setCookie(Application.cookieName, sessionId, "/", null, false, false);
            return this;
        }

        /** Listener of the pull, and of the push when withPush. */
        public Builder addChangeListener(Replication.ChangeListener listener, boolean withPush) {
            listeners.add(listener);
            pull.addChangeListener(listener);
            if (withPush && push != null) push.addChangeListener(listener);
            return this;
        }

        public Synchronize build() {
            return new Synchronize(pull, push, listeners);
        }
    }
}
