/*
 * Shows the applications screen for one producer and field. An AsyncTask reads the producer, the
 * field and their ids from the launching intent, builds three pager pages of application lists,
 * and loads crops from a live database query into a crop spinner. Picking a crop refills the phase
 * spinner from that crop's "fases" list and records which phases are reproductive. Picking a phase
 * reveals the button that starts AmostragemActivity with the chosen producer, field, crop and
 * phase. The three list fragments are cached in the application's storedObjects map, so later
 * launches reuse them with fresh arguments.
 */
package com.evmero.agcampo;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class AplicacaoActivity extends AppCompatActivity {
    protected static final String TAG = "AplicacaoActivity";
    /**
     * Request code passed to startActivityForResult when the new-sampling button starts
     * AmostragemActivity.
     */
    protected static final int REQUEST_FAZER_AMOSTRAGEM = 0;
    private final int CULTURAS_CURSOR = 0;
    private final int FASES_CURSOR = 1;
    private final int MONITORAMENTOS_CURSOR = 2;
    private Application mLite;

    private AplicacaoActivity me;
    private String mProdutor;
    private String mTalhao;
    private String mTalhaoId = null;
    private String mProdutorId = null;
    private Document amostragemAnterior;
    SectionsPagerAdapterMonitoramentos mSectionsPagerAdapterMonitoramentos;
    ViewPager mViewPager;
    private TitlePageIndicator indicator;
    AplicacoesListFragment aplicacoesFragment;
    Spinner culturaSpin;
    Spinner faseSpin;
    private ArrayAdapter fasesAdapter;
    private CulturasAdapter culturasAdapter;
    private AmostragensPragasAdapter amostragensPragasAdapter;
    private Button newAmostragemButton;
    private int previousFasePosition = -1;
    private int previousCulturaPosition = -1;
    private int previousMonitoramentoPosition = -1;
    private ProgressBar progressBar;
    /**
     * Maps each phase name of the selected crop to its "Reprodutivo" flag. It is rebuilt on each
     * crop selection and read when the new-sampling button is clicked.
     */
    private HashMap<String, Boolean> reproducaoFases;

    /**
     * Runs in the usual AsyncTask order. onPreExecute binds views and prepares the pager pages on
     * the UI thread, doInBackground creates the two spinner adapters, and onPostExecute attaches
     * those adapters and the listeners to the views. onPostExecute therefore relies on
     * doInBackground having set both adapters.
     */
    class LoadData extends AsyncTask<Object, Object, Object> {
        public Intent myIntent;
        private TextView tv;
        private AplicacoesListFragment aplicacoesPlantaFragment;
        private AplicacoesListFragment aplicacoesPulverizaçãoFragment;
        private AplicacoesListFragment aplicacoesColheitaFragment;

        @Override
        protected void onPreExecute() {
            // Opens a waiting dialog that onPostExecute replaces by calling replacePublicDialog
            // again.
            mLite.replacePublicDialog(me, "Aguarde", "Carregando aplicações...");
            myIntent = getIntent();
            // These four extras feed the title text, the cloned pager arguments and, later, the
            // bundle sent to AmostragemActivity.
            mProdutor = myIntent.getStringExtra("Produtor");
            mTalhao = myIntent.getStringExtra("Talhao");
            mTalhaoId = myIntent.getStringExtra("TalhaoId");
            mProdutorId = myIntent.getStringExtra("ProdutorId");

            tv = findViewById(R.id.tituloMonitoramentoView);
            tv.setText(mProdutor + " - " + mTalhao);

            mViewPager = findViewById(R.id.pager);
            indicator = findViewById(R.id.indicator);

            culturaSpin = findViewById(R.id.culturasSpin);

            faseSpin = findViewById(R.id.fasesSpin);
            newAmostragemButton = findViewById(R.id.newMonitoramentoButton);

            mSectionsPagerAdapterMonitoramentos = new SectionsPagerAdapterMonitoramentos(getSupportFragmentManager());
            // Each fragment is looked up in the application-wide storedObjects map under a fixed
            // key. On a hit the fragment is reused and only given the new arguments; on a miss it
            // is created and stored for the next launch.
            aplicacoesPulverizaçãoFragment = (AplicacoesListFragment) mLite.storedObjects.get("APLICACOESPULVERIZAÇÃOLIST");
            // The extras are cloned so that adding task_type leaves the intent's own extras
            // unchanged. Each later page clones the previous bundle and overwrites task_type, so
            // all three pages share the producer and field keys.
            Bundle mBundle = (Bundle) myIntent.getExtras().clone();
            mBundle.putString("task_type", "Pulverizador");
            if (aplicacoesPulverizaçãoFragment == null) {
                aplicacoesPulverizaçãoFragment = AplicacoesListFragment.newInstance(mLite, mBundle);
                mLite.storedObjects.put("APLICACOESPULVERIZAÇÃOLIST", aplicacoesPulverizaçãoFragment);
            }else {
                aplicacoesPulverizaçãoFragment.setMyArguments(mBundle);
            }
            mSectionsPagerAdapterMonitoramentos.addFragment("PULVERIZAÇÃO", aplicacoesPulverizaçãoFragment);

            aplicacoesPlantaFragment = (AplicacoesListFragment) mLite.storedObjects.get("APLICACOESPLANTALIST");
            Bundle mBundle2 = (Bundle) mBundle.clone();
            mBundle2.putString("task_type", "Planta");
            if (aplicacoesPlantaFragment == null) {
                aplicacoesPlantaFragment = AplicacoesListFragment.newInstance(mLite, mBundle2);
                mLite.storedObjects.put("APLICACOESPLANTALIST", aplicacoesPlantaFragment);
            }else {
                aplicacoesPlantaFragment.setMyArguments(mBundle2);
            }
            mSectionsPagerAdapterMonitoramentos.addFragment("PLANTIO", aplicacoesPlantaFragment);

            aplicacoesColheitaFragment = (AplicacoesListFragment) mLite.storedObjects.get("APLICACOESCOLHEITALIST");
            Bundle mBundle3 = (Bundle) mBundle2.clone();
            mBundle3.putString("task_type", "Colh. grão");
            if (aplicacoesColheitaFragment == null) {
                aplicacoesColheitaFragment = AplicacoesListFragment.newInstance(mLite, mBundle3);
                mLite.storedObjects.put("APLICACOESCOLHEITALIST", aplicacoesColheitaFragment);
            }else {
                aplicacoesColheitaFragment.setMyArguments(mBundle3);
            }
            mSectionsPagerAdapterMonitoramentos.addFragment("COLHEITA", aplicacoesColheitaFragment);
        }
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // fasesAdapter starts empty and is filled only when a crop is selected below.
            faseSpin.setAdapter(fasesAdapter);
            faseSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The button appears only once a phase is selected, because its click handler
                    // reads the phase spinner's selection.
                    newAmostragemButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    newAmostragemButton.setVisibility(View.INVISIBLE);
                }
            });

            culturaSpin.setAdapter(culturasAdapter);
            culturaSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each crop document's "fases" property is a list of maps. Each map's "Nome"
                    // becomes a spinner entry, and its "Reprodutivo" text is parsed with
                    // Boolean.parseBoolean, so "TRUE" gives true and "sim" gives false.
                    ArrayList<HashMap> fases = (ArrayList<HashMap>) ((Document)culturasAdapter.getItem(i)).getProperty("fases");
                    fasesAdapter.clear();
                    // A new map is made for each selection, so phases of the previously selected
                    // crop are not kept.
                    reproducaoFases = new HashMap<String, Boolean>();
                    for (HashMap item : fases) {
                        String nome = item.get("Nome").toString();
                        Boolean reproducao = Boolean.parseBoolean(item.get("Reprodutivo").toString());
                        fasesAdapter.add(nome);
                        reproducaoFases.put(nome, reproducao);
                    }
                    try {
                        // When a previous sampling is set and names the same crop (ignoring case),
                        // the phase spinner moves to the entry that matches that sampling's phase.
                        // For a different crop, the selection is cleared with -1. Any exception
                        // here is only printed, so the adapter is still notified below.
                        if (amostragemAnterior != null ) {
                            Document doc = (Document) culturaSpin.getSelectedItem();
                            String nome1 = doc.getProperty("nome_comum").toString();
                            String nome2 = amostragemAnterior.getProperty("cultura").toString();
                            if (nome2.equalsIgnoreCase(nome1)) {
                                for (int j = 0; j < faseSpin.getCount(); j++) {
                                    String str = faseSpin.getItemAtPosition(j).toString();
                                    if (amostragemAnterior.getProperty("fase").toString().equalsIgnoreCase(str)) {
                                        faseSpin.setSelection(j);
                                        break;
                                    }
                                }
                            } else {
                                faseSpin.setSelection(-1);
                            }
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Tells the spinner that the phase list changed after the clear and the adds
                    // above.
                    fasesAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With no crop there are no phases, so the sampling button is hidden as well.
                    fasesAdapter.clear();
                    newAmostragemButton.setVisibility(View.INVISIBLE);
                }
            });
            // The pager and its title indicator are set up here, after onPreExecute has added all
            // three pages.
            mViewPager.setAdapter(mSectionsPagerAdapterMonitoramentos);
            mViewPager.setPadding(0, 0, 0, 0);
            mViewPager.setPageMargin(0);
            indicator.setTextColor(Color.BLACK);
            indicator.setSelectedColor(Color.RED);
            indicator.setBackgroundColor(Color.WHITE);
            indicator.setSelectedBold(true);
            indicator.setPadding(0, 0, 0, 0);
            indicator.setViewPager(mViewPager);

            View.OnClickListener onNewMonitoramentoClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AplicacaoActivity.this, AmostragemActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("Produtor", mProdutor);
                    mBundle.putString("Talhao", mTalhao);
                    mBundle.putString("TalhaoId", mTalhaoId);
                    mBundle.putString("ProdutorId", mProdutorId);
                    mBundle.putString("fase", (String) faseSpin.getSelectedItem());
                    // The reproductive flag is looked up by the selected phase name in the map
                    // built when the crop was chosen.
                    mBundle.putBoolean("reprodutiva", reproducaoFases.get((String) faseSpin.getSelectedItem()));
                    Document doc = (Document) culturaSpin.getSelectedItem();
                    String cultura = doc.getProperty("nome_comum").toString();
                    mBundle.putString("cultura_alvo", cultura);
                    // The crop document's _id is passed along with its common name.
                    mBundle.putString("id_cultura", doc.getProperty("_id").toString());
                    intent.putExtras(mBundle);
                    Application app = ((Application)getApplication());
                    // Resets the application's population and pest bundles to null before the
                    // sampling activity starts.
                    app.setPopulacaoBundle(null);
                    app.setPragasBundle(null);
                    startActivityForResult(intent, REQUEST_FAZER_AMOSTRAGEM);
                }
            };
            newAmostragemButton.setOnClickListener(onNewMonitoramentoClick);
            // Replaces the loading dialog from onPreExecute, passing a null activity and empty
            // texts, and hides the progress bar that onCreate made visible.
            mLite.replacePublicDialog(null, "","");
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Names the worker thread so it can be recognised in thread listings and logs.
            Thread.currentThread().setName("Loading ActivityMonitoramento");
            // Opens the view named "cultura/culturas2" from the application's Couchbase Lite
            // database.
            com.couchbase.lite.View culturasView = mLite.getDatabase().getView(String.format("%s/%s", "cultura", "culturas2"));
            LiveQuery culturasQuery = null;
            try {
                // If creating the live query fails, the error is logged and culturasQuery stays
                // null, and it is handed to CulturasAdapter unchanged.
                culturasQuery = culturasView.createQuery().toLiveQuery();
            } catch (Exception ex) {
                ex.printStackTrace();
                com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", ex);
            }
            // The phase adapter starts with an empty list and uses a larger row layout for its
            // drop-down.
            fasesAdapter = new ArrayAdapter(me, R.layout.spinner_item, new ArrayList());
            fasesAdapter.setDropDownViewResource(R.layout.spinner_large_row_text_only);
            culturasAdapter = new CulturasAdapter(me, culturasQuery, false);

            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("AplicacaoActivity", "onCreate()");
        mLite = (Application) getApplication();
        setContentView(R.layout.activity_aplicacoes);
        progressBar = findViewById(R.id.progressBar10);
        progressBar.setVisibility(View.VISIBLE);
        me = this;
        // Loading starts only after the layout is set and the progress bar is shown, since
        // onPreExecute looks up views in that layout.
        new LoadData().execute();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the runtime for a garbage collection when the system reports low memory.
        System.gc();
    }

}
