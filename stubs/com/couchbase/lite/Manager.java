// Stand-in for Couchbase Lite 1.x Manager (not served by any registry). Opens the databases kept
// under the context's files directory, one folder "<name>.cblite2" each, holding "db.json" (the
// documents, in the JSON format described in Database) and "attachments/" (one file per blob).
// A new Manager on the same directory reads the same databases back.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Manager {
    public static final String SQLITE_STORAGE = "SQLite";
    public static final String FORESTDB_STORAGE = "ForestDB";
    static final String DB_SUFFIX = ".cblite2";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File directory;
    private final Map<String, Database> databases = new HashMap<String, Database>();

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        this.directory = context.getFilesDir();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Unable to create directory for: " + directory);
        }
    }

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    /** Logging goes to android.util.Log; levels are not filtered by the stand-in. */
    public static void enableLogging(String tag, int logLevel) {
    }

    /** Kept for the API: every database uses the stand-in's JSON file format. */
    public void setStorageType(String storageType) {
    }

    File databaseDir(String name) {
        return new File(directory, name + DB_SUFFIX);
    }

    /** Opens the named database, creating it when missing. */
    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        return open(name, true);
    }

    /** Opens the named database, or returns null when it does not exist. */
    public synchronized Database getExistingDatabase(String name) throws CouchbaseLiteException {
        return open(name, false);
    }

    /** Like getExistingDatabase: the options do not ask to create it. */
    public synchronized Database openDatabase(String name, DatabaseOptions options) throws CouchbaseLiteException {
        return open(name, false);
    }

    private Database open(String name, boolean create) throws CouchbaseLiteException {
        if (name == null || name.isEmpty()) {
            throw new CouchbaseLiteException("Invalid database name: " + name, Status.BAD_REQUEST);
        }
        Database db = databases.get(name);
        if (db != null) return db;
        File dir = databaseDir(name);
        if (!new File(dir, Database.DB_FILE).isFile()) {
            if (!create) return null;
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new CouchbaseLiteException("Cannot create " + dir, Status.INTERNAL_SERVER_ERROR);
            }
        }
        db = new Database(this, name, dir);
        db.open();
        databases.put(name, db);
        return db;
    }

    /**
     * Replaces (or creates) the named database with a copy: databaseStream holds a database file
     * in the stand-in's JSON format (see Database), attachmentStreams the blob files keyed by their
     * file names in "attachments/". The streams are closed. An open Database object for the name
     * is reloaded in place.
     */
    public synchronized void replaceDatabase(String databaseName, InputStream databaseStream,
                                             Map<String, InputStream> attachmentStreams) throws CouchbaseLiteException {
        try {
            byte[] data = readAll(databaseStream);
            Database.parseFile(data); // refuse a file that is not in the expected format
            Map<String, byte[]> blobs = new HashMap<String, byte[]>();
            if (attachmentStreams != null) {
                for (Map.Entry<String, InputStream> e : attachmentStreams.entrySet()) blobs.put(e.getKey(), readAll(e.getValue()));
            }
            Database db = databases.get(databaseName);
            synchronized (db != null ? db : this) {
                File dir = databaseDir(databaseName);
                Database.deleteRecursive(dir);
                File attDir = new File(dir, Database.ATTACHMENTS_DIR);
                if (!attDir.mkdirs()) throw new IOException("Cannot create " + attDir);
                for (Map.Entry<String, byte[]> e : blobs.entrySet()) writeFile(new File(attDir, e.getKey()), e.getValue());
                writeFile(new File(dir, Database.DB_FILE), data);
                if (db != null) db.open();
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot replace database " + databaseName, e, Status.INTERNAL_SERVER_ERROR);
        } catch (RuntimeException e) {
            throw new CouchbaseLiteException("Invalid database file for " + databaseName, e, Status.BAD_REQUEST);
        }
    }

    synchronized void forgetDatabase(String name) {
        databases.remove(name);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static void writeFile(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
