/*
 * Hosts the main screen: a navigation drawer where a field (talhao) is chosen, a bottom bar whose
 * tabs swap fragments in the main content area, and a drawer header that shows the current user. A
 * field choice arrives through onFragmentInteraction. It builds the shared arguments Bundle that
 * selectTab hands to the tab fragments, and it embeds a contour fragment. Two Couchbase Lite live
 * queries run from onCreate until onDestroy: one fills the header, the other counts rows of the
 * amostragem/recentes2 view for the Recentes badge. An EventBus ResetTimerEvent moves the cutoff
 * for that count, and a "CloseMain" broadcast returns the user to the welcome screen.
 */
package com.evmero.agcampo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmero.pojo.Contorno;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnFragmentInteractionListener so the field selector fragment reports its choice
 * through onFragmentInteraction.
 */
public class MainActivity_v2 extends BaseActivity
        implements View.OnClickListener , FieldSelectorFragment.OnFragmentInteractionListener
{
    /**
     * Keys for the Bundle written in onSaveInstanceState; onCreate reads the title and subtitle
     * keys back.
     */
    private static final String CURRENT_TAB_ID      = "CURRENT_TAB_ID";
    private static final String CURRENT_TITLE       = "CURRENT_TITLE";
    private static final String CURRENT_SUBTITLE    = "CURRENT_SUBTITLE";

    private static final String TAG = "MainActV2";
    /**
     * Live query behind the Recentes badge; its end key is moved whenever lastViewed changes.
     */
    private LiveQuery liveQueryAmostragens;
    /**
     * Header profile query; it stays null for guests, which is why onDestroy checks it before
     * stopping.
     */
    private LiveQuery liveQueryProfile;
    private View header;
    private int try_count = 0;
    private BottomBar bottomBar;
    private Contorno contorno;
    /**
     * Registered in onCreate for the "CloseMain" action and unregistered in onDestroy; when the
     * broadcast arrives it starts the welcome screen in a fresh task and finishes this activity.
     */
    private final BroadcastReceiver closer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Go back to the welcome screen, clearing the task
            Intent welcome = new Intent(MainActivity_v2.this.getBaseContext(), WelcomeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity of the current task before
            // the welcome screen starts, so Back cannot lead here again.
            welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            welcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            welcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(welcome);
            finish();

        }
    };
    private SharedPreferences.OnSharedPreferenceChangeListener spChanged = null;
    /**
     * The field selection passed to the MIP and Precisao tab fragments; it is null until a field
     * is chosen and is carried across recreation through onSaveInstanceState.
     */
    private Bundle arguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy; without this registration onMessageEvent is never
        // delivered.
        EventBus.getDefault().register(this);

        registerReceiver(closer, new IntentFilter("CloseMain"));

        final Application app = (Application) getApplication();

        setContentView(R.layout.content_main_activity_v2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,

                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        header = navigationView.findViewById(R.id.navigation_drawer_header_include);

        navigationView.setOnClickListener(this);

        bottomBar = (BottomBar) findViewById(R.id.bottomBar);

        // If activity is recreated, restore state
        if (savedInstanceState == null)
        {
            // Fresh start: no field is selected yet, so the title prompts for a producer and the
            // drawer opens to offer the choice.
            ActionBar actionBar = getSupportActionBar();

            actionBar.setTitle("<-- Selecione Produtor");
            drawer.openDrawer(Gravity.START);

        } else
        {
            // Recreation: the bottom bar state, the titles and the last field arguments come back
            // from the Bundle written by onSaveInstanceState.
            Bundle savedState = savedInstanceState.getBundle("bottomBarBundle");

            bottomBar.onRestoreInstanceState(savedState);

            ActionBar actionBar = getSupportActionBar();

            actionBar.setTitle(savedInstanceState.getCharSequence(CURRENT_TITLE));
            actionBar.setSubtitle(savedInstanceState.getCharSequence(CURRENT_SUBTITLE));

            arguments = savedInstanceState.getBundle("arguments");

        }

        // A one-element array so the anonymous listener can change it. After a recreation the
        // first onTabSelected call is skipped, so the content is not rebuilt on that initial
        // callback. On a fresh start every call goes to selectTab.
        final boolean[] ignoreFirst = {true};  // After a restore, the first tab selection is skipped

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                Log.e(TAG, "tab changed");

                if (savedInstanceState == null)
                {
                    selectTab(tabId);
                } else
                {
                    if (!ignoreFirst[0])
                    {
                        selectTab(tabId);
                    }

                }

                // The flag is cleared after the first callback in both cases, so every later tab
                // change reaches selectTab.
                ignoreFirst[0] = false;

            }
        });

        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {

            }
        });

        Button loginButton = (Button) findViewById(R.id.buttonLogin);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity_v2.this, LoginActivity.class);
                startActivity(intent);
            }
        });


        TextView nomeProdutor = (TextView) header.findViewById(R.id.nomeProdutor);
        TextView cpfProdutor = (TextView) header.findViewById(R.id.cpfProdutor);

        // Both monitors start live queries that keep running until onDestroy stops them.
        startProfileMonitor(nomeProdutor, cpfProdutor);

        startRecentesMonitor();

    }

    /**
     * Guests get a fixed label and no query is started. For other users, a live query on the
     * cliente/nome view sets the name from its first row and shows the user id each time the
     * results change.
     */
    private void startProfileMonitor(final TextView nomeProdutor, final TextView cpfProdutor) {

        Application app = (Application) getApplication();

        boolean isGuest = app.getGuestBoolean();

        if (isGuest)
        {
            nomeProdutor.setText("Visitante");
            cpfProdutor.setText("");
        } else
        {
            String cpf = app.getCurrentUserId();

            final LiveQuery query = app.getDatabase().getView(
                    String.format("%s/%s", "cliente", "nome")).createQuery()
                    .toLiveQuery();


            query.addChangeListener(new LiveQuery.ChangeListener() {

                @Override
                public void changed(LiveQuery.ChangeEvent event) {

                    QueryEnumerator result = event.getRows();

                    if (result != null && result.getCount() > 0)
                    {
                        final String nome = String.valueOf(result.getRow(0).getValue());

                        // The TextViews are changed through a Handler on the main looper because
                        // views must only be touched on the UI thread.
                        new Handler(MainActivity_v2.this.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                nomeProdutor.setText(nome);
                                cpfProdutor.setText(cpf);
                            }
                        });
                    }
                }
            });

            // In view key collation null sorts lowest and an object sorts highest. The range from
            // [cpf, null] through [cpf, {}], both ends inclusive, therefore covers every row whose
            // key starts with cpf.
            @SuppressWarnings("unchecked") List startKey = Arrays.asList(cpf, null);
            @SuppressWarnings("unchecked") List endKey = Arrays.asList(cpf, new HashMap<String, Object>());

            query.setStartKey(startKey);
            query.setEndKey(endKey);
            query.setInclusiveStart(true);
            query.setInclusiveEnd(true);

            query.start();
            liveQueryProfile = query;
        }

    }

    private void startRecentesMonitor() {

        final Application app = (Application) getApplication();

        liveQueryAmostragens = app.getDatabase().getView(
                String.format("%s/%s", "amostragem", "recentes2")).createQuery()
                .toLiveQuery();

        // The stored date_time is the cutoff for the badge count; it defaults to 0 when nothing
        // has been stored yet.
        final SharedPreferences sharedpreferences = getSharedPreferences(
                "recent_view_time", Context.MODE_APPEND);

        lastViewed = sharedpreferences.getLong("date_time", 0);

        // Setup the query
        liveQueryAmostragens.setDescending(true);

        // Descending order, so the end key keeps only rows up to the last viewed timestamp
        liveQueryAmostragens.setEndKey(Arrays.asList(lastViewed,null));

        // In descending order the end key is the low bound. Rows run from the highest key down to
        // [lastViewed, null], and null sorts before any second element, so every row whose first
        // key element is at least lastViewed is counted. For lastViewed 1000, keys [1500, x] and
        // [1000, x] count but [900, x] does not.
        liveQueryAmostragens.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {

                try
                {
                    final QueryEnumerator rows = event.getRows();

                    // Update the badge on the main thread
                    new Handler(MainActivity_v2.this.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            try
                            {

                                if (rows != null)
                                {
                                    // The badge shows the row count of the latest result; a null
                                    // result removes the badge.
                                    bottomBar.getTabWithId(R.id.tab_recentes).setBadgeCount(
                                            rows.getCount());
                                } else
                                {
                                    bottomBar.getTabWithId(R.id.tab_recentes).removeBadge();
                                }

                            } catch (Exception e)
                            {

                                Log.e(TAG, "Error updating recentes badge", e);
                                app.viewLoader.vc.createAllViews();

                            }
                        }
                    });
                } catch (Exception e)
                {
                    Log.e(TAG, "Recentes monitor", e);
                }

            }
        });

        // Fire the first asynchronous query, result will appear in the ChangeListener
        liveQueryAmostragens.start();

    }

    /**
     * Replaces the main content with the fragment for tabId. The MIP and Precisao tabs need a
     * chosen field, so they return early while arguments is null and leave the current content in
     * place. Recentes needs no selection, and an unknown id changes nothing.
     */
    private void selectTab(int tabId) {

        if (isFinishing())
        {
            // Activity is closing, nothing to show
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;

        switch (tabId)
        {
            case R.id.tab_mip:
                if (arguments == null)
                {
                    // nothing to do here
                    return;
                }

                // The same Bundle goes to newInstance and is also set as the fragment arguments.
                MonitoramentoPragasTabHost mip = MonitoramentoPragasTabHost.newInstance(
                        (Application) getApplication(), arguments);

                mip.setArguments(arguments);
                ft = fm.beginTransaction();
                // commitAllowingStateLoss lets the swap go through even after state was saved.
                // executePendingTransactions then applies it at once instead of on a later pass of
                // the main loop.
                ft.replace(R.id.mainContent, mip, "MIP").commitAllowingStateLoss();
                fm.executePendingTransactions(); //Run the transaction right away
                break;

            case R.id.tab_precisao:

                if (arguments == null)
                {
                    // nothing to do here
                    return;
                }

                PrecisaoTabHost precisaoTabHost = PrecisaoTabHost.newInstance((Application) getApplication(),
                        arguments);
                precisaoTabHost.setArguments(arguments);
                ft = fm.beginTransaction();
                ft.replace(R.id.mainContent, precisaoTabHost, "PRECISAO").commitAllowingStateLoss();
                fm.executePendingTransactions(); //Run the transaction right away
                break;

            case R.id.tab_recentes:

                MonitoramentosRecentesFragment_v2 recentesFragment = MonitoramentosRecentesFragment_v2.newInstance(null);
                ft = fm.beginTransaction();
                ft.replace(R.id.mainContent, recentesFragment).commitAllowingStateLoss();
                fm.executePendingTransactions(); //Run the transaction right away

                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        ActionBar actionBar = getSupportActionBar();

        outState.putCharSequence(CURRENT_TITLE, actionBar.getTitle());
        outState.putCharSequence(CURRENT_SUBTITLE, actionBar.getSubtitle());
        outState.putInt(CURRENT_TAB_ID, bottomBar.getCurrentTabId());
        outState.putBundle("arguments", arguments);

        // The bottom bar keeps its own state nested under bottomBarBundle, the key onCreate reads
        // back.
        outState.putBundle("bottomBarBundle", (Bundle) bottomBar.onSaveInstanceState());

    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer. Only when the drawer is closed does it ask for
        // confirmation, and only "Sim" finishes the activity.
        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        } else
        {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Confirmar...")
                    .setMessage("Tem certeza que deseja sair?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    }).setNegativeButton("Não", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    @Override
    public void onClick(View view) {

        Log.e(TAG, "View clicked: " + view.toString());

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stopping both queries ends their change listeners, so no result is posted to this
        // activity after it is destroyed; the profile query is null for guests.
        if (liveQueryProfile != null)
        {
            liveQueryProfile.stop();
        }
        if (liveQueryAmostragens != null)
        {
            liveQueryAmostragens.stop();
        }

        // Pairs with the register calls in onCreate.
        unregisterReceiver(closer);

        EventBus.getDefault().unregister(this);
    }


    /**
     * A non-null id loads the talhao document and its cliente document. Both must exist with nome,
     * _id and descricao set; a missing area is taken as 0. A null id clears the selection.
     */
    @Override
    public void onFragmentInteraction(String talhaoId,
                                      Boolean hasBook,
                                      Boolean hasRecomendacao) {

        Log.e(TAG, talhaoId + " " + hasBook + " " + hasRecomendacao);

        if (talhaoId != null)
        {
            Database db = ((Application) getApplication()).getDatabase();

            Document doc = db.getExistingDocument(talhaoId);

            Document cliente = db.getExistingDocument(String.valueOf(doc.getProperty("cliente_id")));

            arguments = new Bundle();

            arguments.putString("Produtor", cliente.getProperty("nome").toString());
            arguments.putString("ProdutorId", cliente.getProperty("_id").toString());
            arguments.putString("Talhao", doc.getProperty("descricao").toString());
            arguments.putString("TalhaoId", doc.getProperty("_id").toString());
            // A missing or non-numeric area leaves this at 0. String.valueOf turns a null property
            // into "null", which also fails parsing and lands in the catch.
            float talhaoAreaM2 = 0;
            try
            {
                talhaoAreaM2 = Float.parseFloat(String.valueOf(doc.getProperty("area")));
            } catch (NumberFormatException e)
            {
                Log.w(TAG, "Talhão sem área: " + doc.getId());
            }
            // The stored area is divided by 10000 to get hectares: 25000 becomes 2.5, which the
            // subtitle shows as 2.50 ha, with the decimal mark set by the default locale.
            arguments.putFloat("TalhaoAreaHa", talhaoAreaM2 / 10000f);

            // Rebuilds the current tab with the new arguments; on the Recentes tab it reloads that
            // list instead.
            selectTab(bottomBar.getCurrentTabId());


            ActionBar actionbar = getSupportActionBar();

            actionbar.setTitle(cliente.getProperty("nome").toString());
            actionbar.setSubtitle(String.format("%s - %.2f ha",
                    doc.getProperty("descricao").toString(),
                    (talhaoAreaM2 / 10000f)));

            ContornoFragment_v2 cf = new ContornoFragment_v2();
            // If the document yields no contour, the fragment gets a null contour and no GeoJSON.
            contorno = Contorno.ContornoFromDocument(doc);

            cf.setContorno(contorno);
            if (contorno != null)
            {
                ObjectMapper mapper = new ObjectMapper(); // can reuse, share globally
                try
                {
                    // The polygon is serialized with indentation. If serialization fails, only the
                    // GeoJSON is left unset and the fragment is still shown.
                    final String geoJSON = mapper.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(
                                    contorno.polygon);
                    cf.setGeoJSON(geoJSON);
                } catch (JsonProcessingException e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "things went bad when serializing Contorno", e);
                }
            }

            cf.setName(String.valueOf(doc.getProperty("descricao")));

            FragmentManager supportFragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = supportFragmentManager.beginTransaction();

            // The contour fragment goes into the embedded slot, separate from the tab content in
            // mainContent.
            ft.replace(R.id.embedFragment, cf).commitAllowingStateLoss();
            supportFragmentManager.executePendingTransactions();

        } else
        {
            // Zeroed args

            arguments = null;

            // Clearing arguments makes later MIP and Precisao selections return early. The tab
            // content already shown is not replaced here; only the embedded slot is blanked.
            ActionBar actionbar = getSupportActionBar();

            actionbar.setSubtitle("<-- Selecione talhao");
            actionbar.setTitle("<-- Selecione produtor");

            // A plain empty Fragment takes the place of the contour fragment so the embedded area
            // shows nothing.
            Fragment emptyFragment = new Fragment();

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = supportFragmentManager.beginTransaction();

            ft.replace(R.id.embedFragment, emptyFragment).commitAllowingStateLoss();
            supportFragmentManager.executePendingTransactions();

        }

    }

    // Called on the main thread when a ResetTimerEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MonitoramentosRecentesFragment_v2.ResetTimerEvent event) {

        // Update the timestamp and set the badge to zero

        bottomBar.getTabWithId(R.id.tab_recentes).setBadgeCount(0);

        // The new cutoff comes from the event. Restarting the live query below makes it run again
        // with the moved end key, so the badge count is refreshed.
        lastViewed = event.lastViewed;

        // Descending order, so the end key keeps only rows up to the last viewed timestamp
        liveQueryAmostragens.setEndKey(Arrays.asList(lastViewed,null));


        liveQueryAmostragens.stop();
        liveQueryAmostragens.start();
    }

    /**
     * Cutoff for the Recentes count; it is read from preferences in startRecentesMonitor and
     * replaced by each ResetTimerEvent.
     */
    private long lastViewed;

}
