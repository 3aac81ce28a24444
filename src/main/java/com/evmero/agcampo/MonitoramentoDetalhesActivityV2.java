/*
 * Shows the summary of one sampling (amostragem) as a side-drawer screen, where each drawer option
 * swaps a fragment into the content area. The summary is built once from the sampling's database
 * document, or read back from the saved state, and kept in a field that every option reads.
 * Choosing the summary option passes the full summary to a details fragment. The other options
 * pass a copy filtered by that option's pest group to a map fragment. The share action is then
 * forwarded to whichever fragment is showing.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.ArrayList;

/**
 * Classe de visualização de sumário de monitoramento
 */

public class MonitoramentoDetalhesActivityV2 extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private String CURRENT_TITLE = "";
    /**
     * Menu id of the option whose fragment is shown; it starts at 0, so the first selection always
     * counts as a change unless the id itself is 0.
     */
    private int current_item_id;
    /**
     * Built in onCreate and written to the saved state, so it survives recreation without reading
     * the document again.
     */
    private SumarioAmostragens summary;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MONTA O SUMARIO A PARTIR DO DOCUMENTO DA AMOSTRAGEM OU O RECUPERA DO ESTADO SALVO
        if (savedInstanceState == null) {
            // The document id comes from the launching intent; the summarizer computes the summary
            // from the document found under that id.
            String amostragem_id = getIntent().getStringExtra("amostragem_id");
            Application application = (Application) getApplication();
            Database database = application.getDatabase();
            Document document = database.getExistingDocument(amostragem_id);
            SumarizadorDeAmostragemPragas sumarioAmostragens = new SumarizadorDeAmostragemPragas(application, document);
            summary = sumarioAmostragens.sumario;
        }
        else {
            // Reads back the object that onSaveInstanceState stored under the same "summary" key.
            summary = (SumarioAmostragens)savedInstanceState.getSerializable("summary");
        }

        // The summary is set before the layout is built because the drawer menu below depends on
        // its cultura.
        setContentView(R.layout.activity_monitoramento_detalhes_activity_v2);

        //SETA O TOOLBAR COMO ACTION BAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //SETA O MENU LATERAL
        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button; syncState sets the
        // button's icon to match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        //NAVIGATION VIEW DO MENU LATERAL
        navigationView = findViewById(R.id.nav_view);

        //PREENCHE O MENU LATERAL DE ACORDO COM A CULTURA
        String cultura = summary.cultura;
        // The culture is mapped to a case number first; only "Milho" maps to 0, where the drawer
        // menu is cleared and replaced by the corn menu, and any other culture keeps the menu
        // defined in the layout.
        int caseNumber = -1;
        switch (cultura){
            case "Milho":
                caseNumber = 0;
                break;
        }
        switch (caseNumber){
            case 0:
                navigationView.getMenu().clear();
                navigationView.inflateMenu(R.menu.activity_monitoramento_detalhes_activity_v2_milho_drawer);
                break;
        }

        //CABECALHO DO MENU LATERAL
        View headerLayout = navigationView.getHeaderView(0);
        TextView nomeProdutor = headerLayout.findViewById(R.id.nomeProdutor);
        TextView nomeTalhao = headerLayout.findViewById(R.id.nomeTalhao);
        nomeProdutor.setText(getIntent().getStringExtra("Produtor"));
        // The area is formatted with two decimals using the default locale, e.g. 12.5 becomes
        // "12.50 ha", and a missing extra gives "0.00 ha".
        String talhaoAreaStr = String.format("%.2f ha", getIntent().getFloatExtra("TalhaoAreaHa", 0));
        nomeTalhao.setText(getIntent().getStringExtra("Talhao") + " - " + talhaoAreaStr);

        //LISTENER DE CLIQUES DO MENU
        navigationView.setNavigationItemSelectedListener(this);

        // On a fresh start, the first option is selected, which builds the first fragment; after
        // recreation, the fragment manager restores the fragment, so only the action bar texts are
        // set again.
        if (savedInstanceState == null) {
            setFirstItemNavigationView();
        }
        else {
            ActionBar actionBar = getSupportActionBar();
            // The value of CURRENT_TITLE is used as the Bundle key both here and in
            // onSaveInstanceState, so the two must stay equal.
            actionBar.setTitle(savedInstanceState.getCharSequence(CURRENT_TITLE));
            actionBar.setSubtitle(getIntent().getStringExtra("Produtor") + " - " + getIntent().getStringExtra("Talhao") + " - " + talhaoAreaStr);
        }

        // Storage write permission is requested only when it is not granted and the system does
        // not advise showing a rationale first, using request code 1.
        if(!(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    private void setFirstItemNavigationView() {
        //SELECIONA A PRIMEIRA OPCAO DO MENU
        MenuItem navResumo = navigationView.getMenu().getItem(0);
        // The summary item is made checkable and marked as selected before its action runs, so the
        // drawer shows it highlighted.
        navResumo.setCheckable(true);
        // performIdentifierAction below calls onNavigationItemSelected with this id, which builds
        // and shows the summary fragment.
        navigationView.setCheckedItem(R.id.nav_resumo);

        //CHAMA O LISTENER QUE RECEBE O ID DA OPCAO DO MENU
        navigationView.getMenu().performIdentifierAction(R.id.nav_resumo, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ActionBar actionbar = getSupportActionBar();
        // Saves the title shown in the action bar so that onCreate can restore it.
        outState.putCharSequence(CURRENT_TITLE, actionbar.getTitle());
        outState.putSerializable("summary", summary);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.monitoramento_detalhes_activity_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Share is forwarded to the fragment in flContent, which is cast to IBtShare, so every
        // fragment placed there has to implement that interface.
        if (id == R.id.action_share) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.flContent);
            ((IBtShare) currentFragment).share();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Application application = (Application) getApplication();

        // The pest group for this menu id is looked up in the application's map; it is only used
        // by the map branches, so for options without an entry it can be absent.
        ArrayList<String> pragas = application.pragasGroupsMap.get(id);

        //SE TROCOU DE ITEM DO MENU
        if (current_item_id != id) {
            // Reselecting the option that is already shown skips all of this, so the fragment and
            // its state are kept and only the drawer is closed.
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = null;

            if (id == R.id.nav_resumo) {
                // The summary option receives the whole unfiltered summary through a setter and
                // the intent extras as arguments.
                MonitoramentoDetalhesFragment f = new MonitoramentoDetalhesFragment();
                f.setSummary(summary);
                f.setArguments(getIntent().getExtras());
                fragment = f;
            }
            else if (id == R.id.nav_desfolha) {
                // The map options put the filtered summary in the arguments under "summary", next
                // to the intent extras such as producer and field data; each branch below repeats
                // this for its own option.
                Bundle bundle = getIntent().getExtras();
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
                fragment = f;
            }
            else if (id == R.id.nav_lagartas_desfolhadoras) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_lagartas_vagem) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_vaquinhas) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_sugadores) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_mosca_branca) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_outros) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_lagartas_milho) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }
            else if (id == R.id.nav_sugadores_dano) {
                MonitoramentoDetalhesMapFragmentV2 f = new MonitoramentoDetalhesMapFragmentV2();
                fragment = f;
                Bundle bundle = getIntent().getExtras();
                bundle.putSerializable("summary", summary.FilterByPragas(pragas));
                f.setArguments(bundle);
            }

            // An id with no branch leaves fragment null, so the current fragment stays, but the
            // title and the remembered id are still updated.
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .replace(R.id.flContent, fragment, "currentFragment")
                        .commit();

                // Running the replace right away attaches the new fragment before this method
                // returns, so a following lookup of flContent, as in the share action, finds it.
                fragmentManager.executePendingTransactions();
            }

            // Title comes from the chosen option; the subtitle repeats producer, field and area in
            // the same format as the drawer header.
            item.setChecked(true);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(item.getTitle());

            String talhaoAreaStr = String.format("%.2f ha", getIntent().getFloatExtra("TalhaoAreaHa", 0));
            actionBar.setSubtitle(getIntent().getStringExtra("Produtor") + " - " + getIntent().getStringExtra("Talhao") + " - " + talhaoAreaStr);
        }

        // Stored even when nothing changed, so the next call compares against the option last
        // chosen.
        current_item_id = id;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes after every selection, including a reselection of the current option.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }
}
