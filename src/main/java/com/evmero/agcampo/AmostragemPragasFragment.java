/*
 * Shows the pest counters for one crop and phase, restores counts kept in the Application's
 * bundle, and saves a finished sample as a database document. onCreateView inflates the layout and
 * starts AsyncDataLoader. The loader fills c1–c9 and the sample fields from the saved state or the
 * arguments, builds a live query over "praga/pragas", reads the phase flag from
 * "cultura/culturas4", and attaches a PragasAdapter_v2 on the UI thread. onSaveInstanceState
 * copies the adapter's counter maps and the fields into the bundle and also hands it to the
 * Application, where onStart and storeAmostragem read it back. storeAmostragem turns the counters
 * into one monitoring entry per pest code and writes them with location, time and owner.
 */
package com.evmero.agcampo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmostragemPragasFragment extends AmostragemFragment implements AmostragemFragmentInterface {

    private static final String TAG = "AmostPragasFragment";
    String cultura_alvo;
    String fase;
    View mView;
    /**
     * Restored from the bundles, but storeAmostragem writes its own date_time parameter instead of
     * this field.
     */
    Long date_time = 0L;
    /**
     * Sampled length. Counts whose size is not measured in % are divided by it when saved, so it
     * starts at 1 and the arguments branch also defaults it to 1.
     */
    Integer comprimento_amostragem = 1;
    double lat=0, lon=0;
    /**
     * True only when the first row of the culturas4 query for this crop and phase holds true. It
     * is passed to the adapter and saved in the bundle.
     */
    private Boolean fase_reprodutiva;
    private LiveQuery liveQueryPragas;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Counter maps keyed by pest document id. storeAmostragem takes the keys of c1 and c2 to
     * decide which pests get an entry, and reads c3, c5 and c9 only for those pests.
     */
    private HashMap<String,Integer> c1;
    private HashMap<String,Integer> c2;
    private HashMap<String,Integer> c3;
    private HashMap<String,Integer> c5;
    private HashMap<String,Integer> c9;
    private String mTalhaoId;
    private Application mLite;
    private String id_cultura;
    /**
     * Holds either the bundle given to onCreateView or, after onStart, the Application's pragas
     * bundle. AsyncDataLoader reads whichever one is here when it runs.
     */
    private Bundle savedInstanceState;
    private NumberPicker np_comprimento;
    private String mProdutorId;
    ListView mList;
    private PragasAdapter_v2 adapter;

    /**
     * Arguments go through setMyArguments rather than setArguments, and AsyncDataLoader reads them
     * back with getMyArguments. Retaining the instance keeps these fields when the activity is
     * recreated.
     */
    public static AmostragemPragasFragment newInstance(Application appContext,Bundle args) {
        AmostragemPragasFragment f = new AmostragemPragasFragment();
        f.mLite = appContext;
        f.setMyArguments(args);
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the Application from the activity, so mLite is set even when the fragment was not
        // built through newInstance.
        mLite = (Application) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView= inflater.inflate(R.layout.amostragem_pragas_fragment, container, false);

        // Kept because AsyncDataLoader runs later on a worker thread and restores its state from
        // this bundle.
        this.savedInstanceState =  savedInstanceState;

        LinearLayout linlay = (LinearLayout) mView.findViewById(R.id.RelativeLayout11);
        linlay.setVisibility(View.INVISIBLE);

        np_comprimento = (NumberPicker) mView.findViewById(R.id.numberPicker2);
        np_comprimento.setControle(0);

        mList = (ListView) mView.findViewById(R.id.listView1);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBar9);
        // The bar stays visible until onPostExecute has attached the adapter.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        emptyText = (TextView) mView.findViewById(R.id.emptyText);
        // The adapter is built in the background, and onPostExecute attaches it to the list.
        new AsyncDataLoader().execute();

        return mView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        try {
            // The counters are read from the adapter's fields. If the list has no adapter yet, or
            // any later step fails, the exception is only logged, and the bundle may be left
            // partly filled.
            PragasAdapter_v2 ad2 = (PragasAdapter_v2) mList.getAdapter();
            outState.putSerializable("counters1", ad2.counters1);
            outState.putSerializable("counters2", ad2.counters2);
            outState.putSerializable("counters3", ad2.counters3);
            outState.putSerializable("counters5", ad2.counters5);
            outState.putSerializable("counters9",ad2.counters9);
            outState.putString("TalhaoId", mTalhaoId);
            outState.putString("fase", fase);
            outState.putString("cultura_alvo", cultura_alvo);
            outState.putString("id_cultura", id_cultura);
            outState.putLong("date_time", date_time);
            // The picker's current value takes precedence over the field, so a length changed
            // after the last callback is still saved.
            comprimento_amostragem = np_comprimento.getValue();
            outState.putInt("comprimento_amostragem", comprimento_amostragem);
            outState.putBoolean("fase_reprodutiva", fase_reprodutiva);
            Application appState = ((Application)getActivity().getApplication());
            // The same bundle is stored in the Application, where onStart and storeAmostragem read
            // it back.
            appState.setPragasBundle(outState);
        } catch (Exception e) {
            FirebaseCrash.log("AmostPragasFragment Erro onSaveInstanceState");
        }
    }


    /**
     * doInBackground restores state and builds the adapter, and onPostExecute attaches it. The two
     * steps share data only through the fragment's fields.
     */
    public class AsyncDataLoader extends AsyncTask {

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground returns, so adapter has already been
            // created.
            mList.setAdapter(adapter);
            // An adapter with no rows shows the empty text in place of the list.
            if (adapter.getCount()>0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A non-null saved state wins, and the arguments are read only when there is none.
            if (savedInstanceState != null) {
                c1 = (HashMap) savedInstanceState.getSerializable("counters1");
                c2 = (HashMap) savedInstanceState.getSerializable("counters2");
                c3 = (HashMap) savedInstanceState.getSerializable("counters3");
                c5= (HashMap) savedInstanceState.getSerializable("counters5");
                c9 = (HashMap) savedInstanceState.getSerializable("counters9");
                mTalhaoId = savedInstanceState.getString("TalhaoId");
                fase = savedInstanceState.getString("fase");
                id_cultura = savedInstanceState.getString("id_cultura");
                cultura_alvo = savedInstanceState.getString("cultura_alvo");
                date_time = savedInstanceState.getLong("date_time");
                // Keys missing from this bundle read as null or zero, unlike the arguments branch,
                // which defaults the length to 1.
                comprimento_amostragem = savedInstanceState.getInt("comprimento_amostragem");
                np_comprimento.setValue(comprimento_amostragem);
            } else {
                // Fresh empty maps are stored in the fields, so the adapter and storeAmostragem
                // start from the same map objects.
                HashMap c1 = new HashMap<String,Integer>();
                HashMap c2 = new HashMap<String,Integer>();
                HashMap c3 = new HashMap<String,Integer>();
                HashMap c5 = new HashMap<String,Integer>();
                HashMap c9 = new HashMap<String,Integer>();
                AmostragemPragasFragment.this.c1=c1;
                AmostragemPragasFragment.this.c2=c2;
                AmostragemPragasFragment.this.c3=c3;
                AmostragemPragasFragment.this.c5=c5;
                AmostragemPragasFragment.this.c9=c9;
                Bundle args = getMyArguments();
                if (args!=null) {
                    mTalhaoId = args.getString("TalhaoId");
                    fase = args.getString("fase");
                    cultura_alvo = args.getString("cultura_alvo");
                    id_cultura = args.getString("id_cultura");
                    // Defaults to 1 when the arguments carry no length.
                    comprimento_amostragem = args.getInt("comprimento_amostragem",1);
                    np_comprimento.setValue(comprimento_amostragem);
                }
            }

            com.couchbase.lite.View totalDePragas = mLite.getDatabase().getView(String.format("%s/%s", "praga", "pragas"));

            try {
                liveQueryPragas = totalDePragas.createQuery().toLiveQuery();
                // Keys are lists that begin with the crop. Starting at [crop, null] and ending at
                // [crop, {}] selects every row for this crop, because in the collation null sorts
                // before all values and an object sorts after them.
                liveQueryPragas.setStartKey(Arrays.asList(cultura_alvo, null));
                Map<String, Object> emptyObject = new HashMap<>();
                liveQueryPragas.setEndKey(Arrays.asList(cultura_alvo, emptyObject));
            } catch (Exception e) {
                e.printStackTrace();
                com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
            }
            publishProgress(30);

            com.couchbase.lite.View viewCulturas = mLite.getDatabase().getView(String.format("%s/%s", "cultura", "culturas4"));
            Query queryCultura4 = viewCulturas.createQuery();
            // The same range method with two fixed elements selects every row keyed [crop, phase,
            // ...].
            queryCultura4.setStartKey(Arrays.asList(cultura_alvo, fase, null));
            Map<String, Object> emptyObject2 = new HashMap<>();
            queryCultura4.setEndKey(Arrays.asList(cultura_alvo, fase, emptyObject2));
            QueryEnumerator result = null;
            try {
                result = queryCultura4.run();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error creating culturasQuery.", e);
            }
            // Only the first row's value counts. With no rows, or when the query failed, the phase
            // is treated as non-reproductive. A non-Boolean value makes the cast throw.
            fase_reprodutiva = result != null && result.getCount() > 0
                    && (Boolean) result.getRow(0).getValue();

            // The adapter receives the live query, the five counter maps, the phase flag and the
            // starting length.
            adapter = new PragasAdapter_v2(getActivity(), liveQueryPragas, false, c1, c2, c3,
                    c5, c9, fase_reprodutiva, comprimento_amostragem);

            // Keeps the field and the adapter's length in step, then asks the list to redraw with
            // the new value.
            np_comprimento.setOnValueChange(new NumberPickerValueChanged() {
                @Override
                public void valueChanged(com.evmero.agcampo.NumberPicker np, Integer mNumberoAtual, Integer mNumberoNovo) {
                    Log.w(TAG, String.format("np_comprimento clicked: %d", mNumberoNovo));
                    comprimento_amostragem = np_comprimento.getValue();
                    adapter.setComprimentoAmostragem(mNumberoNovo);
                    adapter.notifyDataSetChanged();
                }
            });

            return null;
        }
    }


    /**
     * Armazena em um objeto HashMap a contagem do operador e salvar em um documento.
     * @param date_time Data atual.
     */
    @Override
    public void storeAmostragem(final double lat, final double lon, final long date_time) {
        // The Application bundle, when present, overrides the fields except the length, which is
        // read from the picker while the fragment has its view. lat, lon and date_time always
        // come from the parameters.
        Bundle ext = mLite.getPragasBundle();
        if (ext != null) {
            c1 = (HashMap) ext.getSerializable("counters1");
            c2 = (HashMap) ext.getSerializable("counters2");
            c3 = (HashMap) ext.getSerializable("counters3");
            c5 = (HashMap) ext.getSerializable("counters5");
            c9 = (HashMap) ext.getSerializable("counters9");
            mTalhaoId = ext.getString("TalhaoId");
            fase = ext.getString("fase");
            id_cultura = ext.getString("id_cultura");
            cultura_alvo = ext.getString("cultura_alvo");
            comprimento_amostragem = np_comprimento != null
                    ? np_comprimento.getValue() : ext.getInt("comprimento_amostragem");
        }

        // Final copies let the Runnable read the maps as they were at this point, even if the
        // fields are reassigned later.
        final HashMap<String,Integer> finalc1 = c1;
        final HashMap<String,Integer> finalc2 = c2;
        final HashMap<String,Integer> finalc3 = c3;
        final HashMap<String,Integer> finalc5 = c5;
        final HashMap<String,Integer> finalc9 = c9;

        Thread thread = new Thread(new Runnable() {

            public void run () {
                Map<String,Object> amostragem = new HashMap<String,Object>();
                List<Map<String, Object>> monitoramentos = new ArrayList<>();
                // The plot document must exist, because its channels are copied onto the sample
                // and a missing document makes getProperty fail.
                Document docContorno = mLite.getDatabase().getExistingDocument(mTalhaoId);

                amostragem.put("type", "amostragem");
                amostragem.put("contorno_id", mTalhaoId);
                amostragem.put("cultura",cultura_alvo);
                amostragem.put("fase", fase);
                amostragem.put("lat", lat);
                amostragem.put("lon", lon);
                amostragem.put("date_time", date_time);
                amostragem.put("comprimento_amostragem",comprimento_amostragem);
                amostragem.put("device_id",Constants.getUniquePsuedoID());
                // Guest sessions are stored with owner "public", and all others under the current
                // user id.
                amostragem.put("owner", mLite.getGuestBoolean() ? "public" : mLite.getCurrentUserId());
                amostragem.put("channels", (ArrayList) docContorno.getProperty("channels"));

                // Used as a set: the union of the pest codes in c1 and c2. A pest counted only in
                // c3, c5 or c9 gets no entry.
                HashMap<String,String> codigosDePragas = new HashMap<String,String>();
                for (String cod : finalc1.keySet()) {
                    codigosDePragas.put(cod, cod);
                }
                for (String cod : finalc2.keySet()) {
                    codigosDePragas.put(cod, cod);
                }
                for (String key : codigosDePragas.keySet()) {
                    Map<String,Object> monitoramento = new HashMap<String,Object>();
                    Integer valor1 = finalc1.get(key);
                    // Missing counts become 0, so a pest present in only one map still gets all
                    // five values.
                    int v1 = valor1 != null ? valor1 : 0;
                    Integer valor2 = finalc2.get(key);
                    int v2 = valor2 != null ? valor2 : 0;
                    Integer valor3 = finalc3.get(key);
                    int v3 = valor3 != null ? valor3 : 0;
                    Integer valor5 = finalc5.get(key);
                    int v5 = valor5 != null ? valor5 : 0;
                    Integer valor9 = finalc9.get((key));
                    int v9 = valor9 != null ? valor9 : 0;
                    try {
                        Document docPraga = mLite.getDatabase().getDocument(key);
                        // Example: 12 counted with length 3 gives qtde_1 = 4.0 when tamanho1 is
                        // not "%". With "%" it stays 12.0. A missing property becomes the string
                        // "null", so it counts as not percent.
                        float divisor1 = 1, divisor2 = 1;
                        boolean tamanhoEmPorcentagem1 = String.valueOf(docPraga.getProperty("tamanho1")).equals("%");
                        boolean tamanhoEmPorcentagem2 = String.valueOf(docPraga.getProperty("tamanho2")).equals("%");
                        if (!tamanhoEmPorcentagem1) divisor1 = divisor1 * comprimento_amostragem;
                        if (!tamanhoEmPorcentagem2) divisor2 = divisor2 * comprimento_amostragem;
                        monitoramento.put("praga_id", key);
                        monitoramento.put("qtde_1", v1 / divisor1); // Divide pelo comprimento amostrado, exceto quando o tamanho e medido em %
                        monitoramento.put("qtde_2", v2 / divisor2);
                        // Holds raw, undivided counts in the order c1, c3, c5, c9.
                        // AmostragemPragasStatusHelper reads this list back.
                        monitoramento.put("qtdes_4", Arrays.asList(v1, v3, v5, v9));
                        monitoramentos.add(monitoramento);
                    } catch (Exception e) {
                        // A failure for one pest drops only that entry, and the other pests are
                        // still saved.
                        Log.e(TAG, "Erro gerando monitoramento", e);
                    }
                }

                // No document is written when no pest produced an entry.
                if (monitoramentos.size()>=1) {
                    amostragem.put("monitoramentos", monitoramentos);
                    // createDocument gives a new document with a generated id, and putProperties
                    // saves the map as its first revision.
                    Document doc = mLite.getDatabase().createDocument();
                    try {
                        doc.putProperties(amostragem);
                    } catch (CouchbaseLiteException e) {
                        Log.e(TAG, "Error inserindo amostragem no banco");
                        e.printStackTrace();
                    }
                }

            }


        });

        thread.run();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start, the Application's bundle, if any, replaces the fields and becomes the
        // state a later AsyncDataLoader reads. np_comprimento is already set because onCreateView
        // runs before onStart.
        savedInstanceState = mLite.getPragasBundle();
        if (savedInstanceState != null) {
            c1 = (HashMap) savedInstanceState.getSerializable("counters1");
            c2 = (HashMap) savedInstanceState.getSerializable("counters2");
            c3 = (HashMap) savedInstanceState.getSerializable("counters3");
            c5 = (HashMap) savedInstanceState.getSerializable("counters5");
            c9 = (HashMap) savedInstanceState.getSerializable("counters9");
            mTalhaoId = savedInstanceState.getString("TalhaoId");
            fase = savedInstanceState.getString("fase");
            id_cultura = savedInstanceState.getString("id_cultura");
            cultura_alvo = savedInstanceState.getString("cultura_alvo");
            date_time = savedInstanceState.getLong("date_time");
            // Restores the phase flag as well, which the loader's restore branch does not read.
            fase_reprodutiva = savedInstanceState.getBoolean("fase_reprodutiva");
            comprimento_amostragem = savedInstanceState.getInt("comprimento_amostragem");
            np_comprimento.setValue(comprimento_amostragem);
        }
    }
}
