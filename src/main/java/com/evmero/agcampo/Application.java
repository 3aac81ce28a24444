/*
 * Holds the app-wide state for local storage, sync and startup. It owns the Couchbase Lite manager
 * and the current database, choosing a guest database or a per-user one. Each database is named
 * from an MD5 hex digest and seeded from a bundled asset. It gets a session cookie from the
 * portal, starts replications through Synchronize, and relays pull progress as broadcasts and
 * notifications. A stateless4j machine drives startup: INITIAL checks the stored credentials, then
 * STARTING_DATABASE, then CREATING_VIEWS on a background task, then STARTING_REPLICATION, then
 * SHOWING_MAIN. initDatabase must have built the manager before any database is opened; the
 * setDatabaseForName and getDatabaseForGuest paths call it lazily.
 */
package com.evmero.agcampo;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.support.ClearableCookieJar;
import com.couchbase.lite.support.PersistentCookieJar;
import com.couchbase.lite.util.Log;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class Application extends MultiDexApplication {
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; compare it with the result of free_space.
     */
    public static final long REQUIRED_SPACE = 50L * 1024 * 1024;

    private static final String SYNC_URL_HTTP = "http://api.portal.example/test";
    private static final String PORTAL_URL = "http://portal.example:80";

    private static final String DATABASE_NAME = "test";
    private static final String GUEST_DATABASE_NAME = "guest";

    private static final String PREF_CURRENT_USER_ID = "CurrentUserId";
    private static final String PREF_CURRENT_USER_PASSWORD = "CurrentUserPassword";
    private static final String PREF_GUEST_BOOLEAN = "GuestBoolean";
    private static final String PREF_LAST_RCVD_FB_ACCESS_TOKEN = "LastReceivedFbAccessToken";
    private static final String PREF_VERSION_CODE = "VersionCode";

    private static final String PREF_CURRENT_LIST_ID = "CurrentListId";

    private static final int LOW_MEMORY_NOTIFICATION_ID = 192;
    public static final String TAG = "Application";
    /**
     * Used both to reach the sync server and as the salt in every database name, so changing it
     * makes new, separately seeded databases appear.
     */
    static final String SYNC_URL = SYNC_URL_HTTP;
    /**
     * getCurrentCookie looks for this name, and the offline branch of getNewCookie stores a cookie
     * under it.
     */
    static final String cookieName = "SyncGatewaySession";
    public static AuthenticationType authenticationType = AuthenticationType.FACEBOOK;
    /**
     * The one progress dialog that replacePublicDialog manages; it is null when no dialog is
     * showing.
     */
    public ProgressDialog gPD;
    private LocalBroadcastManager broadcaster;
    public com.couchbase.lite.Database database;
    public com.couchbase.lite.Manager manager;
    /**
     * The current replication set; every start path first destroys the previous one so that two
     * replicators never run against the database at once.
     */
    public Synchronize sync;
    /**
     * Null until initializeStateMachine runs; triggers fired before that would throw.
     */
    public StateMachine<ApplicationState, ApplicationTrigger> stateMachine;
    public boolean lowSpace;
    public HashMap<String, Object> storedObjects;
    public boolean working;
    /**
     * Three views of the same menu grouping, filled by initDatabase: menu id to item ids, menu id
     * to display name, and display name back to menu id, sorted by name.
     */
    HashMap<Integer, ArrayList<String>> pragasGroupsMap;
    HashMap<Integer, String> pragasGroupsMapNames;
    TreeMap<String, Integer> pragasGroupsMapNamesReverse;
    private OnSyncProgressChangeObservable onSyncProgressChangeObservable;
    private OnSyncUnauthorizedObservable onSyncUnauthorizedObservable;
    /**
     * These are kept so that each replication start can remove its previous observer before adding
     * a new one, which leaves exactly one of each registered.
     */
    private Observer syncProgressObserver;
    private Observer syncUnauthorizedObserver;
    private int syncCompletedChangedCount;
    private int syncTotalChangedCount;
    public ViewLoader viewLoader;
    /**
     * The title and text last passed to replacePublicDialog; they decide whether a new dialog is
     * shown.
     */
    private String prev_title = "";
    private String prev_text = "";

    public Bundle pragasBundle;
    public AmostragemPragasStatusHelper ash;
    /**
     * ViewLoader writes this on its background thread and getAsh reads it on the caller's thread;
     * volatile makes the write visible.
     */
    private volatile boolean ashInitialized;
    private Bundle populacaoBundle;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The multidex install has to run while the base context is attached, before onCreate
        // loads classes from secondary dex files.
        MultiDex.install(this);
    }

    public Bundle getPragasBundle() {
        return pragasBundle;
    }

    public void setPragasBundle(Bundle pragasBundle) {
        this.pragasBundle = pragasBundle;
    }

    public Bundle getPopulacaoBundle() {
        return populacaoBundle;
    }

    public void setPopulacaoBundle(Bundle populacaoBundle) {
        this.populacaoBundle = populacaoBundle;
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * Any open dialog is dismissed first, and failures are swallowed, so a dialog whose window is
     * gone cannot break the call. A new indeterminate, cancelable dialog is shown only when the
     * title or the text differs from the previous call.
     */
    public void replacePublicDialog(Context context, String _title, String _text) {
        if (this.gPD != null) {
            try {
                this.gPD.dismiss();
            } catch (Exception e) {
            } finally {
                this.gPD = null;
            }
        }
        // Example: the first call with ("A","x") shows a dialog; a second identical call dismisses
        // it and shows nothing; a third with ("A","y") shows one again. A null context still
        // records the strings in the else branch.
        if (context != null && (!_title.equals(prev_title) || !_text.equals(prev_text))) {
            prev_text = _text;
            prev_title = _title;
            try {
                this.gPD = ProgressDialog.show(context, _title, _text);
                gPD.setIndeterminate(true);
                gPD.setCancelable(true);
            } catch (Exception e) {
            }
        } else {
            prev_title = _title;
            prev_text = _text;
        }
    }

    /**
     * Switches the dialog to determinate mode with a fixed max of 100, so value is a percentage,
     * for example 45 gives 45%. This does nothing when no dialog is open.
     */
    public void updateDialogProgress(int value) {
        if (this.gPD != null) {
            gPD.setIndeterminate(false);
            gPD.setMax(100);
            gPD.setProgress(value);
        }
    }

    /**
     * Free bytes are available blocks times block size, with each factor widened to long first so
     * the product cannot overflow int. For example, 12,800 blocks × 4,096 bytes = 52,428,800,
     * exactly REQUIRED_SPACE.
     */
    public long free_space(File file) {
        StatFs stat = new StatFs(file.getPath());
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    // Iniciar Banco de Dados ---------------------------------------------------
    public void initDatabase() {
        // This builds the manager, sets the storage type, creates the sync observables and fills
        // the menu group maps. Every lazy database getter calls it when manager is null.
        sendResult("Iniciando Base de Dados");
        Manager.enableLogging(TAG, android.util.Log.DEBUG);
        Manager.enableLogging("CBLite", android.util.Log.DEBUG);
        Manager.enableLogging("SyncAsyncTask", android.util.Log.DEBUG);
        Manager.enableLogging("Sync", android.util.Log.DEBUG);
        Manager.enableLogging("View", android.util.Log.DEBUG);
        Manager.enableLogging("Batcher", android.util.Log.DEBUG);
        Manager.enableLogging("ChangeTracker", android.util.Log.DEBUG);
        Manager.enableLogging("RemoteRequest", android.util.Log.DEBUG);
        Manager.enableLogging("Database", android.util.Log.DEBUG);
        Manager.enableLogging("Action", android.util.Log.DEBUG);

        ManagerOptions managerOptions = new ManagerOptions();
        // Lets the manager rename blob-store attachment files to the current layout when it opens
        // older databases.
        managerOptions.setAutoMigrateBlobStoreFilename(true);

        // MyContext is given whether a particular package is installed; that check is its only
        // input besides the application context.
        MyContext myContext = new MyContext(getApplicationContext(), appInstalledOrNot("com.buak.Link2SD"));
        try {
            // Android Context
            try {
                // Old .cblite files are deleted before the manager is created so that it never
                // opens them. An exception from this step or from the constructor falls through to
                // the AndroidContext path below.
                remove10files(myContext.getFilesDir());

                this.manager = new Manager(myContext, managerOptions);
            } catch (Exception e) {
                // Android Context
                AndroidContext androidContext = new AndroidContext(getApplicationContext());

                // The fallback repeats the cleanup on the default context's files directory. An
                // IllegalArgumentException from it is not an IOException, so it would propagate
                // out of initDatabase.
                remove10files(androidContext.getFilesDir());

                this.manager = new Manager(androidContext, managerOptions);
            }
            // The switch expression is the literal "SQLite", so the branch depends only on whether
            // it equals the library's SQLite constant. Otherwise ForestDB is selected. The same
            // pattern appears in both database-opening methods.
            switch ("SQLite") {
                case com.couchbase.lite.Manager.SQLITE_STORAGE:
                    manager.setStorageType(com.couchbase.lite.Manager.SQLITE_STORAGE);
                    break;
                default:
                    manager.setStorageType(com.couchbase.lite.Manager.FORESTDB_STORAGE);
                    break;
            }

            // Iniciar Observables de Progresso de sincronia e falha de Autorização
            initObservable();

            // storedObjects and the group maps are rebuilt from scratch on every call, replacing
            // earlier contents. An IOException before this point leaves all of them unset.
            storedObjects = new HashMap<String, Object>();
            pragasGroupsMap = new HashMap<Integer, ArrayList<String>>();
            pragasGroupsMapNames = new HashMap<Integer, String>();
            pragasGroupsMapNamesReverse = new TreeMap<String, Integer>();

            // Each group is a fresh list put under its navigation menu id, with its display name
            // recorded in both directions.
            ArrayList<String> tempPragas = new ArrayList<String>(0);
            tempPragas.add("b09a5ae46c21331ca31e3b2d76af0159");
            pragasGroupsMap.put(R.id.nav_desfolha, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_desfolha, "Desfolha");
            pragasGroupsMapNamesReverse.put("Desfolha", R.id.nav_desfolha);

            // Item ids may repeat across groups: "soja-spodoptera-frugiperda" is here and in the
            // pod group, and "soja-mosca-branca" is in both the sucker and whitefly groups.
            tempPragas = new ArrayList<String>(0);
            tempPragas.add("a66270620d87ca0282068bb6789c4341");
            tempPragas.add("a3fd5eefd3302ab57a919825cc8ee834");
            tempPragas.add("soja-lagarta-elasmo");
            tempPragas.add("soja-spodoptera-frugiperda");
            tempPragas.add("soja-agrotis-ipsilon");

            // Lagartas do Milho
            tempPragas.add("fe7560f0baa54396df6fd0cc5e3f8379");
            tempPragas.add("b06b7b1209ce5c6bf7e4ad26251e4834");
            tempPragas.add("e70feab19a5c89d86853f338e9e83f3b");
            tempPragas.add("a15a146484d9b06b85eab9d46e8190d0");
            tempPragas.add("milho-lagarta-elasmo");
            tempPragas.add("milho-lagarta-rosca");
            tempPragas.add("milho-lagarta-spodoptera");


            pragasGroupsMap.put(R.id.nav_lagartas_desfolhadoras, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_lagartas_desfolhadoras, "Lagartas Desfolhadoras");
            pragasGroupsMapNamesReverse.put("Lagartas Desfolhadoras", R.id.nav_lagartas_desfolhadoras);

            tempPragas = new ArrayList<String>(0);
            tempPragas.add("15dca3342bb49077dc98ff6ae1e2ee3f");
            tempPragas.add("d54bb1d98df62abd0ba155978947ebda");
            tempPragas.add("soja-spodoptera-frugiperda");
            pragasGroupsMap.put(R.id.nav_lagartas_vagem, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_lagartas_vagem, "Lagartas da Vagem");
            pragasGroupsMapNamesReverse.put("Lagartas da Vagem", R.id.nav_lagartas_vagem);

            tempPragas = new ArrayList<String>(0);
            tempPragas.add("a3e08423646d89867190664e32fdae5c");
            tempPragas.add("a2b20ad2f60cbe7b489ac085ad41779b");
            tempPragas.add("0d4ab20e4a88e1d2c369ee442c96ee86");
            pragasGroupsMap.put(R.id.nav_vaquinhas, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_vaquinhas, "Vaquinhas");
            pragasGroupsMapNamesReverse.put("Vaquinhas", R.id.nav_vaquinhas);

            tempPragas = new ArrayList<String>(0);
            tempPragas.add("3228773fe460cb623bbd02655e8e7c1b");
            tempPragas.add("2dee2e127c725357983a73378e73893f");
            tempPragas.add("9639dea947a069506eff701fd6fa2b54");
            tempPragas.add("a86d031aa258a6d2c15ff12655ab83ea");
            tempPragas.add("soja-mosca-branca");

            // Sugadores Milho
            tempPragas.add("7eacedc3e9826ee416dce32e4669bc3e");
            tempPragas.add("milho-cigarrinha");
            tempPragas.add("milho-pulgao");
            tempPragas.add("db33379c495255aead2bb6f778fa9aeb");


            pragasGroupsMap.put(R.id.nav_sugadores, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_sugadores, "Sugadores");
            pragasGroupsMapNamesReverse.put("Sugadores", R.id.nav_sugadores);

            tempPragas = new ArrayList<String>(0);
            tempPragas.add("soja-mosca-branca");
            pragasGroupsMap.put(R.id.nav_mosca_branca, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_mosca_branca, "Mosca Branca");
            pragasGroupsMapNamesReverse.put("Mosca Branca", R.id.nav_mosca_branca);

            tempPragas = new ArrayList<String>(0);
            tempPragas.add("033533d63b94307ec67d2887ba28387b");
            tempPragas.add("f7b891d6e2bf3dc64c1dc66449560203");
            tempPragas.add("soja-epitrix");
            tempPragas.add("lesma-lixa");
            pragasGroupsMap.put(R.id.nav_outros, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_outros, "Outros");
            pragasGroupsMapNamesReverse.put("Outros", R.id.nav_outros);

            // Milho
            tempPragas = new ArrayList<String>(0);
            // The two damage groups hold a single id each, so selecting either menu item resolves
            // to one entry.
            tempPragas.add("praga-milho-lagartas-davis");
            pragasGroupsMap.put(R.id.nav_lagartas_milho, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_lagartas_milho, "Lagartas (Dano)");
            pragasGroupsMapNamesReverse.put("Lagartas (Dano)", R.id.nav_lagartas_milho);

            tempPragas = new ArrayList<String>(0);
            tempPragas.add("praga-milho-percevejos");
            pragasGroupsMap.put(R.id.nav_sugadores_dano, tempPragas);
            pragasGroupsMapNames.put(R.id.nav_sugadores_dano, "Percevejos (Dano)");
            pragasGroupsMapNamesReverse.put("Percevejos (Dano)", R.id.nav_sugadores_dano);

        } catch (IOException e) {
            // Reached only when the manager cannot be created; the failure is both reported and
            // logged, and manager keeps its previous value.
            FirebaseCrash.report(e);
            Log.e(TAG, "Cannot create Manager object", e);
        }
    }

    /**
     * Deletes every entry whose name ends in ".cblite" directly inside dir; other files are left
     * alone.
     */
    private void remove10files(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("dir argument is null.");
        }

        // A missing, non-directory or non-read-write dir is rejected with IllegalArgumentException
        // instead of being skipped silently.
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH,
                            "dir[%s] might not exist, not be a directory, or not have read/write permission.",
                            dir));
        }

        // Remove os arquivos .cblite antigos
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".cblite");
            }
        };
        File[] files = dir.listFiles(fileFilter);

        // listFiles returns null on an I/O error, and that case is treated as nothing to delete.
        if (files == null) {
            return;
        }

        for (File file : files) {
            DeleteRecursive(file);
        }

    }

    /**
     * Depth first: files are deleted inside the loop, subdirectories recurse, and the directory
     * itself is deleted last, once it should be empty. A failed final delete is neither logged nor
     * reported.
     */
    static void DeleteRecursive(File fileOrDirectory) {
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());

        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(fileOrDirectory, children[i]);
                if (f.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + f.getPath());
                    DeleteRecursive(f);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + f.getPath());
                    boolean deleted = f.delete();
                    if (!deleted) {
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Asks the package manager for the package; NameNotFoundException is the not-installed signal
     * and maps to false.
     */
    public boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void initObservable() {
        // Both observables are created fresh, which drops any observers registered earlier, so
        // replications must be started after this runs.
        onSyncProgressChangeObservable = new OnSyncProgressChangeObservable();
        onSyncUnauthorizedObservable = new OnSyncUnauthorizedObservable();
    }

    // Notificar observadores do progresso da sincronia
    private synchronized void updateSyncProgress(final int completed, final int total, final String status, final String transition, final Boolean isPull) {
        // Wraps the counts into a SyncProgress and hands it to every observer currently registered
        // on the progress observable.
        onSyncProgressChangeObservable.notifyChanges(completed, total, status, transition, isPull);
    }

    // Fazer requisição para receber cookie
    public String getNewCookie(final String login, final String password, final boolean showLoginScreen, final boolean logout) {
        // With no database open yet, the login's database is opened with recreate true, so it is
        // replaced from the bundled asset and the guest flag is cleared.
        if (this.database == null) {
            this.database = setDatabaseForName(login, true);
        }

        // The cookie jar is backed by the current database; on logout it is cleared first so the
        // request below cannot reuse an old session.
        ClearableCookieJar cookieJar = new PersistentCookieJar(this.database);
        if (logout) {
            try {
                cookieJar.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cookies from the response are saved into that jar, so a successful /auth call leaves the
        // session cookie for getCurrentCookie.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(
                cookieJar).build();

        // Credentials go as an HTTP Basic Authorization header.
        Request request = new Request.Builder()
                .url(PORTAL_URL + "/auth")
                .header("Authorization", Credentials.basic(login, password))
                .build();
        try {
            Response response = client.newCall(request).execute();

            // Only 403 is treated as bad credentials; any other status, 401 included, falls
            // through and returns the status message.
            if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                if (showLoginScreen) {

                    // Encaminhar para tela de login
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("message", "Houve uma falha na autenticação, confira sua senha");
                    startActivity(intent);
                } else {
                    // This retries once with showLoginScreen true, so a second 403 opens the login
                    // screen instead of recursing further.
                    getNewCookie(login, password, true, logout);
                }
            }

            // On a completed request the HTTP reason phrase is returned, and the response is
            // closed before returning.
            String msg = response.message();
            response.close();
            return msg;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sem conexão: garante um cookie de sessão provisório
        List<Cookie> cookies = cookieJar.loadForRequest(HttpUrl.parse(SYNC_URL_HTTP));
        // Reached only on an IOException. If no cookie is stored for the sync URL, a session
        // cookie named cookieName is stored for its host so that getCurrentCookie returns non-null
        // and cookie-auth replication can be built.
        if (cookies.size() == 0) {
            cookies.add(new Cookie.Builder().domain(HttpUrl.parse(SYNC_URL_HTTP).host()).name(cookieName).value("dummy_value").build());
            cookieJar.saveFromResponse(HttpUrl.parse(SYNC_URL_HTTP), cookies);
        }

        return "Falha de conexão, verifique a conexão de rede.";
    }

    Map<String, Boolean> getSyncChannels() {
        ArrayList<String> channels = new ArrayList<String>(0);
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        return map;
    }

    // Sincroniza utilizando a Basic Authentication (Login e Senha)
    public void startReplicationSyncWithBasicAuth(final String login, final String password, boolean do_push, boolean do_run_once) {
        // Replaces any running replication with one authenticated by login and password. Push is
        // enabled only when do_push is true, and continuous mode is the inverse of do_run_once.
        sendResult("Iniciando Replicadores");
        if (this.sync != null) {
            this.sync.destroyReplications();
        }

        Log.e("startReplicationSyncWithBasicAuth", login + ": do_push" + do_push + " continuous:" + !do_run_once);
        // This path keeps up to 5 revisions in the tree, while the database setters set 2;
        // whichever ran last wins.
        this.database.setMaxRevTreeDepth(5);
        this.sync = new Synchronize.Builder(
                getDatabase(),
                SYNC_URL,
                do_push, !do_run_once).basicAuth(login, password, do_push).addChangeListener(getReplicationChangeListener(), do_push).build();

        // Progresso da sincronia
        this.getOnSyncProgressChangeObservable().deleteObserver(syncProgressObserver);
        // deleteObserver(null) on the first call has no effect in java.util.Observable, so the
        // removal is safe before any observer exists.
        this.getOnSyncProgressChangeObservable().addObserver(syncProgressObserver = new Observer() {
            @Override
            public void update(Observable observable, Object progress) {
                SyncProgress syncProgress = (SyncProgress) progress;
                Intent intent = new Intent("android.intent.action.UPDATE_UI");
                intent.putExtra("REPLICATION_STATUS", syncProgress.status);
                intent.putExtra("REPLICATION_TRANSITION", syncProgress.transition);

                // Push events return before the broadcast, so only pull progress reaches the UI.
                if (!syncProgress.isPull) {
                    return;
                }

                switch (syncProgress.status) {
                    case "REPLICATION_ACTIVE":
                        // With status "REPLICATION_ACTIVE" the counts go out as "max" and
                        // "progress"; for example 30 of 120 sends max=120, progress=30.
                        int total = syncProgress.totalCount;
                        int completed = syncProgress.completedCount;
                        intent.putExtra("max", total);
                        intent.putExtra("progress", completed);
                        break;

                    case "REPLICATION_IDLE":
                        // The first time pull goes idle, "new_user" is marked false in the
                        // "replication" preferences.
                        SharedPreferences prefs = getSharedPreferences("replication", MODE_APPEND);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("new_user", false);
                        edit.apply();
                        break;
                }

                sendBroadcast(intent);  //fire that same event
            }
        });

        // Falha de autorização (401 Unauthorized)
        this.getOnSyncUnauthorizedObservable().deleteObserver(syncUnauthorizedObserver);
        this.getOnSyncUnauthorizedObservable().addObserver(syncUnauthorizedObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Log.e(TAG, "Aconteceu um AUTH FAILURE");
            }
        });

        // The permissions key is prefixed by the account, so guests share
        // "publiccomputed_sync_permissions" and a user with id "u1" uses
        // "u1computed_sync_permissions".
        String user = null;
        if (getGuestBoolean()) {
            user = "public";
        } else {
            user = getCurrentUserId();
        }
        Map<String, Boolean> computed_sync_permissions = new HashMap<String, Boolean>();
        if (!getGuestBoolean()) {
            computed_sync_permissions = getSyncChannels();
        } else {
            computed_sync_permissions.put("public", true);
        }

        dbUtils.saveMap(getApplicationContext(), user + "computed_sync_permissions", computed_sync_permissions);
        Map<String, Boolean> computed_sync_permissions_load = dbUtils.loadMap(getApplicationContext(), user + "computed_sync_permissions");

        ArrayList<String> contents = new ArrayList<>();
        for (String s : computed_sync_permissions_load.keySet()) {
            contents.add(s);
        }
        // The replication starts only after both observers are registered, so its first events are
        // not missed.
        this.sync.start();
    }

    /**
     * Builds a fresh jar over the current database each time and returns the cookie named
     * cookieName for the sync URL, or null if none is stored.
     */
    Cookie getCurrentCookie() {
        ClearableCookieJar cookieJar = new PersistentCookieJar(this.database);
        URL url = null;
        Cookie selectedCookie = null;
        try {
            url = new URL(SYNC_URL_HTTP);
            List<Cookie> cookies = cookieJar.loadForRequest(HttpUrl.parse(SYNC_URL_HTTP));
            // When several cookies share the name, the last in load order is the one returned.
            for (Cookie cookie : cookies) {
                if (cookie.name().equals(cookieName)) {
                    selectedCookie = cookie;
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return selectedCookie;
    }

    /**
     * Posts or updates the ongoing progress notification; for example value 30 and total 120
     * display "Sincronizando 30 de 120".
     */
    public  void showReplicationNotification(int total, int value) {

        // Ao clicar em uma notificação
        Intent intent = new Intent(getBaseContext(), MainActivity_v2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so tapping always
        // opens MainActivity_v2 as a single top activity in a new task.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Lollipop and later use the white alpha icon for the status bar; older releases use the
        // launcher icon.
        int icon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_white_alpha2 : R.drawable.ic_launcher;

        // setOnlyAlertOnce means repeated updates with the same id change the text without
        // sounding again; auto-cancel is off, so a tap does not remove it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("MIP Soja")
                .setContentText(String.format("Sincronizando %d de %d", value, total))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.replication_active))
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification without a channel is not shown, so the channel is
        // created first. Creating it again with the same id does not duplicate it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "MIP-Channel-Syncronization";
            CharSequence name = "MIP-Channel-Syncronization";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(channelId);
        }

        // The fixed id 175 makes each call replace the previous progress notification;
        // hideReplicationNotification cancels the same id.
        notificationManager.notify(175, builder.build());
    }

    public void hideReplicationNotification() {
        int sdk = android.os.Build.VERSION.SDK_INT;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under id 175.
        notificationManager.cancel(175);
    }

    /**
     * Starts replication with the stored session cookie, fetching one first when none is stored.
     * Unlike the basic-auth variant, its pull observer also drives the progress notification.
     */
    public boolean startReplicationSyncWithCustomCookie(boolean do_push, boolean do_run_once) {
        sendResult("Iniciando Replicadores");
        if (this.sync != null) {
            this.sync.destroyReplications();
        }

        Cookie cookie = getCurrentCookie();
        if (cookie == null) {
            // showLoginScreen is false, so a 403 is retried once with the login screen enabled; a
            // network failure stores the session cookie described in getNewCookie.
            getNewCookie(getCurrentUserId(), getCurrentUserPassword(), false, false);

            cookie = getCurrentCookie();
        } else {
            Log.e("startReplicationSyncWithCustomCookie", "Using stored session cookie");
        }
        Synchronize.Builder builder = new Synchronize.Builder(
                getDatabase(),
                SYNC_URL,
                do_push, !do_run_once);
        // If a cookie still cannot be found, the replication is built without any authentication.
        if (cookie != null) {
            builder.cookieAuth(cookie.value(), do_push);
        }

        builder.addChangeListener(getReplicationChangeListener(), do_push);
        this.sync = builder.build();

        this.getOnSyncProgressChangeObservable().deleteObserver(syncProgressObserver);
        this.getOnSyncProgressChangeObservable().addObserver(syncProgressObserver = new Observer() {
            @Override
            public void update(Observable observable, Object progress) {

                SyncProgress syncProgress = (SyncProgress) progress;
                Intent intent = new Intent("android.intent.action.UPDATE_UI");
                intent.putExtra("REPLICATION_STATUS", syncProgress.status);
                intent.putExtra("REPLICATION_TRANSITION", syncProgress.transition);

                if (!syncProgress.isPull) {
                    return;
                }

                switch (syncProgress.status) {
                    case "REPLICATION_ACTIVE":
                        int total = syncProgress.totalCount;
                        int completed = syncProgress.completedCount;
                        intent.putExtra("max", total);
                        intent.putExtra("progress", completed);
                        // Each active pull event refreshes notification 175 with the latest
                        // counts.
                        showReplicationNotification(total, completed);

                        break;

                    case "REPLICATION_IDLE":
                        // Idle means the pull caught up, so the progress notification is removed
                        // before the new_user flag is cleared.
                        hideReplicationNotification();
                        SharedPreferences prefs = getSharedPreferences("replication", MODE_APPEND);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("new_user", false);
                        edit.apply();
                        break;
                }
                sendBroadcast(intent);  //fire that same event
            }
        });

        this.getOnSyncUnauthorizedObservable().deleteObserver(syncUnauthorizedObserver);
        this.getOnSyncUnauthorizedObservable().addObserver(syncUnauthorizedObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Log.e(TAG, "Aconteceu um AUTH FAILURE");
            }
        });

        String user = null;
        if (getGuestBoolean()) {
            user = "public";
        } else {
            user = getCurrentUserId();
        }
        Map<String, Boolean> computed_sync_permissions = new HashMap<String, Boolean>();
        if (!getGuestBoolean()) {
            computed_sync_permissions = getSyncChannels();
        } else {
            computed_sync_permissions.put("public", true);
        }

        dbUtils.saveMap(getApplicationContext(), user + "computed_sync_permissions", computed_sync_permissions);
        Map<String, Boolean> computed_sync_permissions_load = dbUtils.loadMap(getApplicationContext(), user + "computed_sync_permissions");

        ArrayList<String> contents = new ArrayList<>();
        for (String s : computed_sync_permissions_load.keySet()) {
            contents.add(s);
        }
        this.sync.start();

        // The result is true whenever the method completes, including when no cookie was found.
        return true;
    }

    public void startReplicationSyncWithStoredCustomCookie(boolean do_push) {
        // Builds a continuous replication without basic or cookie authentication and starts it
        // right away; the observers and permissions map set up by the other start methods are left
        // as they were.
        this.sync = new Synchronize.Builder(
                getDatabase(),
                SYNC_URL,
                do_push, true).addChangeListener(getReplicationChangeListener(), do_push).build();
        this.sync.start();
    }

    /**
     * Copies the guest's own documents into the database for login, tagging them with the new
     * owner. The guest database is deleted only if every write succeeds.
     */
    public void migrateGuestDataToUser(final String login) {
        sendResult("Movendo dados de visitante para usuário");
        Database guest = getDatabaseForGuest();
        // A last sequence number of 0 or less means the guest database has never been written, so
        // there is nothing to migrate.
        if (guest.getLastSequenceNumber() <= 0) {
            // Banco do guest Vazio
        } else {
            com.couchbase.lite.Query allDocsQuery = null;
            QueryEnumerator allDocsResult = null;
            try {
                allDocsQuery = guest.createAllDocumentsQuery();
                allDocsResult = allDocsQuery.run();
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Cannot run all docs query", e);
                return;
            }

            if (allDocsResult.getCount() == 0) {
                // Banco do guest vazio
            } else {
                // getDatabaseForName is used instead of setDatabaseForName so the guest flag and
                // the current database field stay untouched during the copy.
                Database db = getDatabaseForName(login, false);
                boolean migrationFailed = false;
                for (int i = 0; i < allDocsResult.getCount(); i++) {
                    Document doc = allDocsResult.getRow(i).getDocument();
                    Map<String, Object> props;
                    props = doc.getUserProperties();
                    if (props.size() > 0) {
                        android.util.Log.w(TAG, "migrateGuestDataToUser: " + props.toString());
                        // procurar antes channels == "public"
                        ArrayList<String> channels;
                        // The cast is unchecked at runtime, so a non-list value for "channels"
                        // falls back to an empty list and the document is then migrated.
                        try {
                            channels = (ArrayList) props.get("channels");
                        } catch (ClassCastException ev) {
                            android.util.Log.w(TAG, "erro de cast nos channels " + props.toString());
                            channels = new ArrayList<String>(0);
                        }

                        // Documents in the "public" channel are shared content and stay out of the
                        // user's database.
                        if (channels.contains("public")) {
                            // Não migrar nada alem de documentos que são do usuário
                        } else {
                            // Migrando documentos
                            if (!channels.contains(login)) {
                                // The list is the one stored in props, so adding login changes the
                                // channels that will be saved.
                                channels.add(login);
                            }
                            props.put("owner", login);
                            // Only these five types are migrated; any other type sets props to
                            // null and the document is skipped after logging.
                            switch (String.valueOf(props.get("type"))) {
                                case "cliente":
                                case "plantio":
                                case "contorno":
                                case "amostragem":
                                case "amostragem_populacao":
                                    break;
                                default:
                                    Log.e(TAG, "Um documento exótico:" + props.get("type"));
                                    props = null;
                                    break;
                            }
                            if (props != null) {
                                switch (String.valueOf(props.get("type"))) {
                                    case "cliente":
                                        // For "cliente" the channels just edited are replaced by
                                        // an empty list, and access is recorded in shared_with.
                                        // For example, channels ["x"] becomes ["x", login] and
                                        // then [].
                                        props.put("shared_with", new String[]{login});
                                        props.put("channels", new ArrayList<String>(0));
                                        props.put("import_device", Constants.getUniquePsuedoID());
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (props != null) {
                                android.util.Log.w(TAG, "Deveria salvar: (" + doc.getId() + ") / " + props.toString());

                                try {
                                    // The document keeps its guest id in the user database. A
                                    // failed put marks the migration failed, and the loop
                                    // continues with the remaining documents.
                                    db.getDocument(doc.getId()).putProperties(props);
                                } catch (CouchbaseLiteException e) {
                                    e.printStackTrace();
                                    migrationFailed = true;
                                }
                            }
                        }
                    }
                }


                // Any failed write keeps the guest database, so its data can be migrated again
                // later.
                if (migrationFailed) {
                    return;
                }
                try {
                    guest.delete();
                } catch (CouchbaseLiteException e) {
                    Log.e(TAG, "Cannot delete guest database");
                }
            }
        }

    }

    public void logoutUser() {
        // Stops replication and removes the stored id and password. The guest flag and the open
        // database are not changed.
        sync.destroyReplications();
        setCurrentUserId(null);
        setCurrentUserPassword(null);
    }

    /**
     * Every replicator gets this listener: it logs errors, reacts to HTTP failures on pull
     * replicators and reports full storage. It also reposts every event, failed or not, to the
     * default EventBus.
     */
    private Replication.ChangeListener getReplicationChangeListener() {
        return new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Replication replicator = event.getSource();
                Throwable error = event.getError();
                if (error != null && error.getMessage() != null) {
                    Log.e(TAG, error.getMessage());

                    if (error instanceof RemoteRequestResponseException) {
                        RemoteRequestResponseException replicatorException = (RemoteRequestResponseException) error;
                        replicatorException.getUserInfo();
                        // Only pull errors restart anything; a push error is logged and otherwise
                        // only reaches the EventBus post.
                        if (replicator.isPull()) {
                            // A 401 reaches the unauthorized observers first, before the restart
                            // below.
                            if (replicatorException.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                Application.this.onSyncUnauthorizedObservable.notifyChanges();
                            }
                            Log.e(TAG, "Restarting replication" + error.toString());
                            if (getGuestBoolean()) {
                                // Guests restart with the shared "public" credentials, pull only
                                // and continuous, whatever the status code was.
                                startReplicationSyncWithBasicAuth("public", "public", false, false);
                            } else {

                                // A signed-in user with 401 is not restarted; a high-priority
                                // notification opens the login screen when tapped and carries the
                                // status code.
                                if (replicatorException.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // Notificar falha de autenticação, abrindo a tela de login ao clicar
                                    Intent in = new Intent(getBaseContext(), LoginActivity.class);
                                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    in.putExtra("message", "Houve uma falha na autenticação, confira sua senha");
                                    in.putExtra("code", replicatorException.getCode());

                                    PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

                                    int icon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_white_alpha2 : R.drawable.ic_launcher;

                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                                            .setContentTitle("MIP Soja")
                                            .setContentText("Ocorreu uma falha de autenticação")
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                    R.mipmap.replication_offline))
                                            .setSmallIcon(icon)
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(false)
                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                            .setOnlyAlertOnce(true);

                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                    }

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        String channelId = "MIP-Channel-Authentication";
                                        CharSequence name = "MIP-Channel-Authentication";
                                        int importance = NotificationManager.IMPORTANCE_HIGH;
                                        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                                        mChannel.enableLights(true);
                                        mChannel.setLightColor(Color.RED);
                                        mChannel.enableVibration(true);
                                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                                        notificationManager.createNotificationChannel(mChannel);
                                        builder.setChannelId(channelId);
                                    }

                                    // Id 172 is separate from the sync progress id, and the
                                    // INITIAL state's entry action cancels it once credentials are
                                    // present again.
                                    notificationManager.notify(172, builder.build());
                                } else {
                                    // Other HTTP errors restart cookie replication with push on
                                    // and in continuous mode, which again destroys the current
                                    // replicators first.
                                    startReplicationSyncWithCustomCookie(true, false);
                                }
                            }
                        }
                    } else if (error instanceof IllegalStateException && "Failed to append data".equals(((IllegalStateException) error).getMessage())) {
                        // This exact IllegalStateException message is taken as full storage and
                        // raises the low-space notification with 0 as the required size.
                        Log.e(TAG, "Perhaps there is no space left");
                        ((Application) getApplicationContext()).sendSpaceNotification(0);
                    }
                }
                EventBus.getDefault().post(event);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The local broadcaster is set up here, while the UI broadcasts in this class go through
        // the global sendBroadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
        Log.d(TAG, "Application State: onCreate()");

        // This helper is created but not initialized, and ashInitialized stays false, so the first
        // getAsh call replaces it with an initialized one.
        ash = new AmostragemPragasStatusHelper();
    }

    /**
     * Initializes lazily on the calling thread unless ViewLoader has already installed an
     * initialized helper.
     */
    public AmostragemPragasStatusHelper getAsh() {
        if (ash == null || !ashInitialized) {
            ash = new AmostragemPragasStatusHelper();
            ash.initialize(this);
            ashInitialized = true;
        }
        return ash;
    }

    /**
     * Opens the platform storage-management screen when tapped, passing space_required as the
     * "memory" extra.
     */
    public final void sendSpaceNotification(long space_required) {
        Intent intent2 = new Intent("android.intent.action.MANAGE_PACKAGE_STORAGE");
        intent2.putExtra("memory", space_required);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        // The small icon is the system's disk-full drawable found by name; if the name were
        // missing, getIdentifier would return 0.
        int icon = Resources.getSystem().getIdentifier("stat_notify_disk_full", "drawable", "android");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("MIP Soja")
                .setContentText("Pouco espaço disponível, libere mais espaço para utilizar o MIP Soja.")
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the user from swiping it away; only cancelSpaceNotification removes
        // it, through the same id.
        notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(LOW_MEMORY_NOTIFICATION_ID, notification);
    }

    public final void cancelSpaceNotification() {
        // Cancel the low-memory notification
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(LOW_MEMORY_NOTIFICATION_ID);
    }

    /**
     * Lazily opens the guest or the current user's database depending on the stored guest flag,
     * and keeps it until something else replaces the field.
     */
    public Database getDatabase() {
        if (database == null) {
            if (getGuestBoolean()) {
                database = getDatabaseForGuest();
            } else {
                database = setDatabaseForName(getCurrentUserId(), false);
            }
        }
        return database;
    }

    /**
     * Opens or creates the database for _name and returns it without storing it in the database
     * field; callers assign it. It also records that the app is no longer in guest mode.
     */
    public Database setDatabaseForName(final String _name, Boolean recreate) {
        String name = null;
        Database database = null;
        // Any caller can come here first, so the manager is built on demand.
        if (this.manager == null) {
            initDatabase();
        }

        sendResult("Carregando base de dados para usuário:" + _name);

        // This uses commit, so the guest flag is on disk before the database is chosen.
        setGuestBoolean(false);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // The name and the sync URL are hashed together, so the same user on another server
            // gets another database.
            byte[] thedigest = md.digest((_name + SYNC_URL).getBytes());

            DatabaseOptions options = new DatabaseOptions();
            switch ("SQLite") {
                case com.couchbase.lite.Manager.SQLITE_STORAGE:
                    options.setStorageType(com.couchbase.lite.Manager.SQLITE_STORAGE);
                    break;
                default:
                    options.setStorageType(com.couchbase.lite.Manager.FORESTDB_STORAGE);
                    break;
            }

            // An MD5 digest is 16 bytes and becomes 32 hex characters, so every name is "sqlitedb"
            // plus 32 characters, 40 in total.
            name = "sqlitedb" + byteArrayToHex(thedigest);
            Database db = manager.openDatabase(name, options);

            // With recreate true, or when the open yields null, the database is overwritten from
            // the bundled guest asset before it is fetched.
            if (db == null || recreate) {
                uncanDatabase(name);
            }
            database = manager.getDatabase(name);
            // Only 2 revisions per document are kept, which limits storage at the cost of conflict
            // history.
            database.setMaxRevTreeDepth(2);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Cannot get Database", e);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return database;
    }

    /**
     * Same naming and seeding as setDatabaseForName, but it neither builds the manager nor touches
     * the guest flag, so manager must already exist.
     */
    public Database getDatabaseForName(final String _name, Boolean recreate) {
        String name = null;
        Database database = null;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            byte[] thedigest = md.digest((_name + SYNC_URL).getBytes());

            DatabaseOptions options = new DatabaseOptions();
            switch ("SQLite") {
                case com.couchbase.lite.Manager.SQLITE_STORAGE:
                    options.setStorageType(com.couchbase.lite.Manager.SQLITE_STORAGE);
                    break;
                default:
                    options.setStorageType(com.couchbase.lite.Manager.FORESTDB_STORAGE);
                    break;

            }

            name = "sqlitedb" + byteArrayToHex(thedigest);
            Database db = manager.openDatabase(name, options);
            if (db == null || recreate) {
                uncanDatabase(name);
            }
            database = manager.getDatabase(name);
            database.setMaxRevTreeDepth(2);
        } catch (Exception e) {
            // Every failure, including a null manager, is reported to Firebase Crash and yields a
            // null return.
            FirebaseCrash.report(e);
        }

        return database;
    }

    public Database setDatabaseForGuest() {
        // Opens the guest database, stores it in the database field and records guest mode;
        // manager must already exist.
        sendResult("Carregando base de dados para usuário: Visitante");

        setGuestBoolean(true);
        try {
            String name = guestDatabaseName();

            // getExistingDatabase returns null for a database that was never created, so seeding
            // happens only the first time.
            Database database = manager.getExistingDatabase(name);

            if (database == null) {
                uncanDatabase(name);
            }
            this.database = manager.getDatabase(name);
            this.database.setMaxRevTreeDepth(2);


        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

        return this.database;
    }

    /** The guest's database is named after the sync server, so each server has its own. */
    private static String guestDatabaseName() throws java.security.NoSuchAlgorithmException {
        // A missing MD5 provider surfaces as NoSuchAlgorithmException, which both guest callers
        // catch along with everything else.
        return GUEST_DATABASE_NAME + byteArrayToHex(MessageDigest.getInstance("MD5").digest((SYNC_URL).getBytes()));
    }

    /**
     * Returns the guest database without making it current, changing the guest flag or limiting
     * its revision depth, which makes it usable as the migration source.
     */
    public Database getDatabaseForGuest() {

        Database database = null;

        if (this.manager == null) {
            initDatabase();
        }

        try {
            String name = guestDatabaseName();
            Database db = manager.getExistingDatabase(name);

            if (db == null) {
                uncanDatabase(name);
            }
            database = manager.getDatabase(name);
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

        return database;
    }

    /**
     * Every new database, guest or user, starts as a copy of the same bundled guest database and
     * its attachments, installed under dbName through the manager.
     */
    public void uncanDatabase(String dbName) throws IOException, CouchbaseLiteException {
        sendResult("Abrindo base de dados pela primeira vez");
        AssetManager assetManager = getAssets();
        InputStream inputStream = assetManager.open(GUEST_DATABASE_NAME + ".cblite2/db.sqlite3");
        Map<String, InputStream> attachments = new HashMap<String, InputStream>();
        String[] listAttachmentsFiles = assetManager.list(GUEST_DATABASE_NAME + ".cblite2/attachments");
        // Each attachment file in the asset folder is opened and mapped by file name for the
        // replacement.
        for (String listAttachmentsFile : listAttachmentsFiles) {
            attachments.put(listAttachmentsFile, assetManager.open(GUEST_DATABASE_NAME + ".cblite2/attachments/" + listAttachmentsFile));
        }

        manager.replaceDatabase(dbName, inputStream, attachments);
    }

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits, for example -1 gives
     * "ff" and 10 gives "0a".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public Boolean getGuestBoolean() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false, so a fresh install counts as not being a guest.
        return pref.getBoolean(PREF_GUEST_BOOLEAN, false);
    }

    public void setGuestBoolean(final Boolean user_is_guest) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the state machine reads the new value right away.
        pref.edit().putBoolean(PREF_GUEST_BOOLEAN, user_is_guest).commit();
    }

    public String getCurrentUserId() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Null when no user is stored; the INITIAL state takes null as a sign that credentials may
        // be missing.
        return pref.getString(PREF_CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(final String _current_user_id) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Passing null removes the key, so the getter goes back to null.
        if(_current_user_id != null) {
            pref.edit().putString(PREF_CURRENT_USER_ID, _current_user_id).commit();
        }else{
            pref.edit().remove(PREF_CURRENT_USER_ID).commit();
        }
    }

    public void setCurrentUserPassword(final String password) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(password != null) {
            pref.edit().putString(PREF_CURRENT_USER_PASSWORD, password).commit();
        }else{
            pref.edit().remove(PREF_CURRENT_USER_PASSWORD).commit();
        }
    }

    public String getCurrentUserPassword() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Unlike the user id, a missing password reads as an empty string.
        return pref.getString(PREF_CURRENT_USER_PASSWORD, "");
    }

    public void setLastReceivedFbAccessToken(final String lastReceivedFbAccessToken) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (lastReceivedFbAccessToken != null) {
            // The token is written with apply, asynchronously, unlike the user id and password,
            // which use commit.
            pref.edit().putString(PREF_LAST_RCVD_FB_ACCESS_TOKEN, lastReceivedFbAccessToken).apply();
        } else {
            pref.edit().remove(PREF_LAST_RCVD_FB_ACCESS_TOKEN).apply();
        }
    }

    public String getLastReceivedFbAccessToken() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return pref.getString(PREF_LAST_RCVD_FB_ACCESS_TOKEN, null);
    }

    public void setVersionCode(final int versionCode) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 0 doubles as "absent": setting 0 removes the key and the getter's default is 0.
        if (versionCode != 0) {
            pref.edit().putInt(PREF_VERSION_CODE, versionCode).apply();
        } else {
            pref.edit().remove(PREF_VERSION_CODE).apply();
        }
    }

    public int getVersionCode() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return pref.getInt(PREF_VERSION_CODE, 0);
    }

    public OnSyncProgressChangeObservable getOnSyncProgressChangeObservable() {
        return onSyncProgressChangeObservable;
    }

    public void sendResult(String message) {
    }

    public OnSyncUnauthorizedObservable getOnSyncUnauthorizedObservable() {
        return onSyncUnauthorizedObservable;
    }

    /**
     * The payload that progress observers receive; isPull is a boxed Boolean that the observers
     * unbox.
     */
    public static class SyncProgress implements Serializable {
        private static final long serialVersionUID = -7060210544600464481L;

        public int completedCount;
        public int totalCount;
        public String status;
        public String transition;
        public Boolean isPull;
    }

    static class OnSyncProgressChangeObservable extends Observable {
        /**
         * setChanged must come before notifyObservers or Observable sends nothing. Although
         * private, this method can be called from Application because it is nested inside it.
         */
        private void notifyChanges(final int completedCount, final int totalCount, final String status, final String transition, final Boolean isPull) {
            SyncProgress obj = new SyncProgress();
            obj.completedCount = completedCount;
            obj.totalCount = totalCount;
            obj.status = status;
            obj.transition = transition;
            obj.isPull = isPull;
            setChanged();
            notifyObservers(obj);
        }
    }

    static class OnSyncUnauthorizedObservable extends Observable {
        /**
         * Notifies with a null argument, since the only information is that a 401 happened.
         */
        private void notifyChanges() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Declares the startup states and their triggers, then attaches entry and exit actions. Entry
     * actions run only on transitions, so creating the machine in INITIAL does nothing until
     * START_MACHINE re-enters it.
     */
    public void initializeStateMachine() {
        // Start up Stateless4j
        stateMachine = new StateMachine<ApplicationState, ApplicationTrigger>(ApplicationState.INITIAL);

        // From INITIAL the credential check goes to STARTING_DATABASE or ASKING_CREDENTIALS, and
        // START_MACHINE re-enters INITIAL so its entry action runs.
        stateMachine.configure(ApplicationState.INITIAL).permit(ApplicationTrigger.GOOD_CREDENTIALS, ApplicationState.STARTING_DATABASE);
        stateMachine.configure(ApplicationState.INITIAL).permitReentry(ApplicationTrigger.START_MACHINE);
        stateMachine.configure(ApplicationState.INITIAL).permit(ApplicationTrigger.BAD_CREDENTIALS, ApplicationState.ASKING_CREDENTIALS);

        // Only good credentials leave this state; START_MACHINE re-enters it, which can reopen the
        // login screen.
        stateMachine.configure(ApplicationState.ASKING_CREDENTIALS).permit(ApplicationTrigger.GOOD_CREDENTIALS, ApplicationState.STARTING_DATABASE).permitReentry(ApplicationTrigger.START_MACHINE);

        // START_MACHINE is ignored while the database opens, so a repeated start cannot interrupt
        // the chain.
        stateMachine.configure(ApplicationState.STARTING_DATABASE).permit(ApplicationTrigger.CREATE_VIEWS, ApplicationState.CREATING_VIEWS).ignore(ApplicationTrigger.START_MACHINE);

        // While views are being built or replication is starting, new credentials can still
        // restart from the database step or send the user to login.
        stateMachine.configure(ApplicationState.CREATING_VIEWS).permit(ApplicationTrigger.START_REPLICATION, ApplicationState.STARTING_REPLICATION).permit(ApplicationTrigger.GOOD_CREDENTIALS,ApplicationState.STARTING_DATABASE).permit(ApplicationTrigger.BAD_CREDENTIALS,ApplicationState.ASKING_CREDENTIALS).ignore(ApplicationTrigger.START_MACHINE);
        stateMachine.configure(ApplicationState.STARTING_REPLICATION).permit(ApplicationTrigger.SHOW_MAIN_ACTIVITY, ApplicationState.SHOWING_MAIN).permit(ApplicationTrigger.GOOD_CREDENTIALS,ApplicationState.STARTING_DATABASE).permit(ApplicationTrigger.BAD_CREDENTIALS,ApplicationState.ASKING_CREDENTIALS).ignore(ApplicationTrigger.START_MACHINE);

        // From the main screen, new credentials go back to opening the database.
        // SHOW_MAIN_ACTIVITY and START_MACHINE re-enter, running the exit and then the entry
        // action.
        stateMachine.configure(ApplicationState.SHOWING_MAIN).permit(ApplicationTrigger.GOOD_CREDENTIALS,ApplicationState.STARTING_DATABASE).permit(ApplicationTrigger.BAD_CREDENTIALS,ApplicationState.ASKING_CREDENTIALS);
        stateMachine.configure(ApplicationState.SHOWING_MAIN).permitReentry(ApplicationTrigger.SHOW_MAIN_ACTIVITY);
        stateMachine.configure(ApplicationState.SHOWING_MAIN).permitReentry(ApplicationTrigger.START_MACHINE);

        // The anonymous actions need a named reference to this Application, since `this` inside
        // them is the action itself.
        Application app = this;

        // Decides the next step right away by firing a trigger from inside the entry action.
        stateMachine.configure(ApplicationState.INITIAL).onEntry(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onEntry()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
                Log.i(TAG, "Test Credentials and decide which state to follow");
                if (app.sync != null)
                    app.sync.destroyReplications();

                /*
                    If a user is set or guest mode is active we fire GOOD_CREDENTIALS,
                    otherwise we fire BAD_CREDENTIALS
                 */
                boolean user_authenticated = false;
                // A stored user id or active guest mode counts as authenticated; no password or
                // cookie is checked here.
                if (getCurrentUserId() != null || getGuestBoolean()) {
                    user_authenticated = true;
                }
                if (user_authenticated) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The auth-failure notification with id 172 is cleared before moving on.
                    notificationManager.cancel(172);
                    stateMachine.fire(ApplicationTrigger.GOOD_CREDENTIALS);
                } else {
                    stateMachine.fire(ApplicationTrigger.BAD_CREDENTIALS);
                }
            }
        });

        stateMachine.configure(ApplicationState.INITIAL).onExit(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onExit()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
            }
        });

        stateMachine.configure(ApplicationState.ASKING_CREDENTIALS).onEntry(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onEntry()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
                Log.i(TAG, "Asking for credentials");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // On a first run, with the flag missing and defaulting to true, nothing is
                // launched from here.
                boolean first_run = prefs.getBoolean("first_run", true);

                if (!first_run) {
                    // On re-entry the login screen is restarted only if no task has it as base,
                    // clearing any other task stack.
                    if (transition.getSource() == ApplicationState.ASKING_CREDENTIALS) {
                        Log.i(TAG, "Already here, ignoring transition");
                        if (!isActivityRunning(LoginActivity.class)) {
                            Intent in = new Intent(getBaseContext(), LoginActivity.class);
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(in);
                        }
                        return;
                    } else {
                        // When entered from another state, login is opened only if the welcome
                        // screen is the base of a task and login is not already running.
                        if (!isActivityRunning(LoginActivity.class)) {

                            if (isActivityRunning(WelcomeActivity.class)) {
                                // Encaminhar para tela de login
                                Intent in = new Intent(getBaseContext(), LoginActivity.class);
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(in);
                            }
                        }
                    }
                }
            }
        });

        stateMachine.configure(ApplicationState.ASKING_CREDENTIALS).onExit(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onExit()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
            }
        });

        stateMachine.configure(ApplicationState.STARTING_DATABASE).onEntry(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onEntry()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");

                // Stop Replications to avoid problems
                if (app.sync != null)
                    app.sync.destroyReplications();

                Log.i(TAG, "Open/create database according to user credentials");
                // The stored guest flag picks the database; setDatabaseForName also clears that
                // flag.
                if (getGuestBoolean()) {
                    database = setDatabaseForGuest();
                } else {
                    database = setDatabaseForName(getCurrentUserId(), false);
                }

                // Fired synchronously, so CREATING_VIEWS begins before this entry action returns.
                stateMachine.fire(ApplicationTrigger.CREATE_VIEWS);
            }
        });

        stateMachine.configure(ApplicationState.STARTING_DATABASE).onExit(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onExit()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
            }
        });

        stateMachine.configure(ApplicationState.CREATING_VIEWS).onEntry(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onEntry()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");

                Log.i(TAG, "doIt: Should create the views");
                // View creation runs on an AsyncTask, so this state's entry returns at once; the
                // task fires START_REPLICATION when it finishes.
                viewLoader = new ViewLoader();
                viewLoader.app = app;
                viewLoader.execute();
            }
        });

        stateMachine.configure(ApplicationState.CREATING_VIEWS).onExit(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onExit()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
            }
        });

        stateMachine.configure(ApplicationState.STARTING_REPLICATION).onEntry(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onEntry()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
                Log.i(TAG, "Starting replications");
                // Guests replicate pull only with the shared public credentials, while users
                // replicate both ways with the session cookie, both continuously.
                if (getGuestBoolean()) {
                    startReplicationSyncWithBasicAuth("public", "public", false, false);
                } else {
                    startReplicationSyncWithCustomCookie(true, false);
                }

                // Fire the next state trigger (To show_main_activity)
                stateMachine.fire(ApplicationTrigger.SHOW_MAIN_ACTIVITY);
            }
        });

        stateMachine.configure(ApplicationState.STARTING_REPLICATION).onExit(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onExit()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
            }
        });

        // Show and hide MainActivity according to trigger on SHOWING_MAIN state
        stateMachine.configure(ApplicationState.SHOWING_MAIN).onEntry(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onEntry()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
                Log.i(TAG, "show our main activity");
                // Coming from STARTING_REPLICATION, or re-entering through START_MACHINE, only
                // broadcasts that the main screen may be shown.
                if (transition.getSource() == ApplicationState.STARTING_REPLICATION ||
                        transition.getTrigger() == ApplicationTrigger.START_MACHINE) {
                    sendBroadcast(new Intent("com.evmero.agcampofree.readyToShowMain"));
                } else {
                    // A SHOW_MAIN_ACTIVITY re-entry opens MainActivity_v2 in a cleared task and
                    // tells the welcome screen to close, but only if the welcome screen is running
                    // and the main one is not.
                    if (transition.getTrigger() != ApplicationTrigger.GOOD_CREDENTIALS) {
                        if (!isActivityRunning(MainActivity_v2.class)) {

                            if (isActivityRunning(WelcomeActivity.class)) {
                                // Encaminhar para atividade principal
                                Intent in = new Intent(getBaseContext(), MainActivity_v2.class);
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(in);
                                sendBroadcast(new Intent("CloseWelcome"));
                            }
                        }
                    }
                }
            }
        });

        stateMachine.configure(ApplicationState.SHOWING_MAIN).onExit(new Action1<Transition<ApplicationState, ApplicationTrigger>>() {
            @Override
            public void doIt(Transition<ApplicationState, ApplicationTrigger> transition) {
                Log.i(TAG, "[onExit()] " + transition.getSource() + " => " + transition.getDestination() + "[" + transition.getTrigger() + "]");
                // New credentials while on the main screen restart the flow from the welcome
                // screen in a cleared task.
                if (transition.getTrigger() == ApplicationTrigger.GOOD_CREDENTIALS) {
                    final Intent intent = new Intent(getBaseContext(), WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                // Any exit except a re-entry broadcasts "CloseMain"; a re-entry keeps the main
                // screen open.
                if (transition.getDestination() != ApplicationState.SHOWING_MAIN) {
                    sendBroadcast(new Intent("CloseMain"));
                }
            }
        });
    }

    /**
     * Scans the running tasks and returns true when the class is the base activity of one of them.
     */
    protected Boolean isActivityRunning(Class activityClass) {

        ActivityManager activityManager = (ActivityManager) getBaseContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // Only each task's base activity is compared, so an activity stacked above another in
            // the same task is not detected.
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    public enum AuthenticationType {
        FACEBOOK, ALL
    }

    /**
     * AsyncTask para criar as views e iniciar a replicação
     */
    class ViewLoader extends AsyncTask<Void, Void, Boolean> {
        CBLViewCreator vc;
        /**
         * Set by the CREATING_VIEWS entry action before execute, so that the task reaches this
         * Application.
         */
        Application app;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The thread name makes this work easy to find in thread dumps and logs.
            Thread.currentThread().setName("View creator helper");

            // The database is fetched, or opened lazily, on this background thread before the
            // views are built.
            vc = new CBLViewCreator(app.getDatabase());

            // Handle cancel
            if (isCancelled()) {
                vc.Cancel();
                return null;
            }

            vc.createAllViews();

            // Handle cancel again
            if (isCancelled()) {
                vc.Cancel();
                return null;
            }

            // The helper is fully initialized before it is published, and ash is assigned before
            // ashInitialized, so getAsh never sees the flag set on an uninitialized helper.
            AmostragemPragasStatusHelper helper = new AmostragemPragasStatusHelper();

            if (isCancelled())
                return null;

            helper.initialize(app);
            ash = helper;
            ashInitialized = true;

            if (isCancelled())
                return null;

            // This trigger is fired from the background thread, so the replication start and the
            // SHOWING_MAIN entry action run there as well. A cancelled task never fires it.
            stateMachine.fire(ApplicationTrigger.START_REPLICATION);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
