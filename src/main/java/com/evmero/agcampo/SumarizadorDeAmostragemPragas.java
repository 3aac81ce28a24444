package com.evmero.agcampo;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.support.LazyJsonArray;
import com.couchbase.lite.util.Log;
import com.google.firebase.crash.FirebaseCrash;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Summarises the pest samplings made on the same day as the given amostragem, for the same
 * contorno, cultura and fase. The result is a matrix [praga, local] of value lists, handed to
 * SumarioAmostragens.
 */
public class SumarizadorDeAmostragemPragas  implements Serializable {
    private final String TAG = "SumarizadorPragas";
    private HashMap<String, Document> pragas;
    public Application app;
    /**
     * Static cache of praga documents, keyed by cultura. A culture is loaded only when it is
     * missing here, so praga documents changed later are not seen for the rest of the process.
     */
    private static HashMap<String, HashMap<String, Document>> pragasStorage = new HashMap<>();
    private static boolean firstRun = true;
    public SumarioAmostragens sumario;
    private Document amostragem;
    private final int nPlaces;

    /**
     * Owner id to display name, shared by all instances. Every read and write synchronizes on this
     * map.
     */
    private static final HashMap<String, String> owners = new HashMap<>();
    private static LiveQuery queryOwners = null;

    /**
     * "public" and "admin" always map to "Visitante". Any other owner not yet loaded by the live
     * query gives null.
     */
    public static String getOwnerName(String owner) {
        synchronized (owners) {
            if ("public".equals(owner) || "admin".equals(owner)) owner = "Visitante";
            else owner = owners.get(owner);
            return owner;
        }
    }

    public SumarizadorDeAmostragemPragas(Application app, Document amostragem) {
        this.amostragem = amostragem;
        this.app = app;
        String cultura = amostragem.getProperty("cultura").toString();
        String fase = amostragem.getProperty("fase").toString();
        String contorno_id = (String)amostragem.getProperty("contorno_id");
        View viewNameOwen = app.getDatabase().getView(String.format("%s/%s", "cliente", "nome"));
        // The owners live query is created once per process and reused by later instances. Any
        // failure while setting it up is swallowed.
        if (queryOwners==null) {
            try {
                queryOwners = viewNameOwen.createQuery().toLiveQuery();
                queryOwners.addChangeListener(new LiveQuery.ChangeListener() {
                    @Override
                    public void changed(LiveQuery.ChangeEvent event) {
                        QueryEnumerator res = event.getRows();
                        synchronized (owners) {
                            // The map is cleared and refilled under the lock, so getOwnerName sees
                            // either the old map or the new full one.
                            owners.clear();
                            for (QueryRow e : res) {
                                List key;
                                // The row key may arrive as an ArrayList or as a LazyJsonArray.
                                // Only its first element, the owner id, is kept, and the row value
                                // is the name.
                                if (e.getKey() instanceof ArrayList) {
                                    key = (ArrayList) e.getKey();
                                } else {
                                    LazyJsonArray kk = (LazyJsonArray) e.getKey();
                                    key = new ArrayList();
                                    for (Object o : kk)
                                        key.add((String) o);
                                }
                                owners.put(String.valueOf(key.get(0)), String.valueOf(e.getValue()));
                            }
                        }
                    }
                });
                queryOwners.start();
            }
            catch (Exception ignored) {}
        }
        View view;
        // --------------------------------------------------
        // Coleta informação sobre pragas possíveis
         view = app.getDatabase().getView(String.format("%s/%s", "praga", "pragas"));
        pragas = pragasStorage.get(cultura);
        if (pragas == null) {
            try {
                pragas = new HashMap<>();
                Query query = view.createQuery();
                query.setPrefetch(true);
                // In view collation null sorts before everything and an object sorts after
                // everything, so this range covers every key whose first element is cultura.
                query.setStartKey(Arrays.asList(cultura, null));
                query.setEndKey(Arrays.asList(cultura, new HashMap()));
                // AFTER returns the current index and updates it afterwards, so praga documents
                // saved just before may be missing.
                query.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
                QueryEnumerator result = query.run();

                for (Iterator it = result; it.hasNext(); ) {
                    QueryRow row = (QueryRow) it.next();
                    pragas.put(row.getDocumentId(), row.getDocument());
                }
                // The cache is filled only when the query succeeds, so a failed culture is retried
                // by the next instance.
                pragasStorage.put(cultura, pragas);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error querying pragas", e);
            }
        }

        // --------------------------------------------------------------------------------------
        // Obtemos para cada data os locais de amostragem realizados (lat,lng) e os tipos de
        // pragas encontradas, e o código da praga encontrada.
        view = app.getDatabase().getView(String.format("%s/%s", "amostragem", "resumoSoma"));
        // Descobrir as amostragens feitas na mesma data que a corrente, no mesmo talhao.
        // Criar estrutura de dados para sumarizar amostrgens por local e por data.

        // Obter a data da amostragem 'atual'
        Date date = dateUtils.getDateFromObject(amostragem.getProperty("date_time"));

        // Sumarizamos todas as amostragens feitas nesta data
        QueryEnumerator result = null;
        try {
            Query query = view.createQuery();
                // The key holds the calendar year (getYear() + 1900), a zero-based month (March
                // gives 2) and the day of month. The null and empty-map bounds take every praga,
                // location and label under that day.
                query.setStartKey(Arrays.asList(contorno_id, date.getYear() + 1900, date.getMonth(), date.getDate(), cultura, fase, null));
                query.setEndKey(Arrays.asList(contorno_id, date.getYear() + 1900, date.getMonth(), date.getDate(), cultura, fase, new HashMap()));
                // Map only: one row per emitted key, with no reduce.
                query.setMapOnly(true);


            if (firstRun) {
                // BEFORE makes the query wait until the index is updated, so it includes samplings
                // saved just before.
                query.setIndexUpdateMode(Query.IndexUpdateMode.BEFORE);
                }
            else {
                firstRun = false;
                query.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
            }
            // On failure result stays null, which leaves zero locations and a matrix with no
            // columns.
            result = query.run();
        } catch (Exception e) {
            FirebaseCrash.report(e);
            android.util.Log.e(TAG, "Error querying amostragens", e);
        }

        // Obter o numero de locais diferentes para esta data
        // TODO: Levar em conta a distancia, para tentar diminuir localidades que estejam
        // muito perto uma das outras.
        // Podemos fazer um cluster das localidades mais proximas para todas
        // as ocorrencia que estejam num raio de 5 metros, por exemplo.
        // Acho que eh bom deixar este numero definido como um parametro global.

        // Armazenaremos os dados por local. Esta estrutura ira conter os valores de cada praga
        // para um mesmo local: <local> -> <praga> -> valores
        HashMap<MyLatLng, HashMap<String, Object>> storage = new HashMap<>();
        // Armazenaremos a relacao de locais por data para cada local Date <-> lat/lng.
        HashMap<Date, MyLatLng> locais = new HashMap<>();
        // Armazenaremos o label (ultimo elemento da chave) para cada local <lat/lng> <-> label string.
        HashMap<MyLatLng, String> labels = new HashMap<>();

        if (result!=null) {
            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                // Key layout used below: index 6 is the praga id, 7 and 8 are latitude and
                // longitude, and the last element is the label.
                List key = (List) row.getKey();
                int key_size = key.size();
                Document amostra = row.getDocument();
                Date data = dateUtils.getDateFromObject(((Number) amostra.getUserProperties().get("date_time")).longValue());
                MyLatLng local = new MyLatLng(Double.valueOf(key.get(7).toString()), Double.valueOf(key.get(8).toString()));
                // Keyed by the sample's date_time, so two samples with the same time keep only the
                // last location.
                locais.put(data, local);

                HashMap<String, Object> pragasData = storage.get(local);
                // A new location starts with every known praga mapped to null, so unsampled pragas
                // still get an entry. A repeated praga at the same location keeps the last row
                // value.
                if (pragasData == null) {
                    pragasData = new HashMap<>();
                    for (String key_ : pragas.keySet()) {
                        pragasData.put(key_, null); // marca inicialização do vetor de pragas
                    }
                }
                pragasData.put((String) key.get(6), row.getValue());
                storage.put(local, pragasData);
                labels.put(local, String.valueOf(key.get(key_size - 1)));
            }
        }
        // Number of distinct locations found for this day.
        nPlaces = storage.size();

        HashMap<String, Integer> pragasLookUp = new HashMap<>();
        int it_i = 0;
        // Row index for each praga, 0..n-1, in HashMap iteration order. Only this lookup ties a
        // row to its praga.
        for (String pragaId : pragas.keySet()) {
            pragasLookUp.put(pragaId, it_i);
            it_i++;
        }

        // Column index for each location, in storage iteration order. Nothing here is sorted.
        HashMap<MyLatLng, Integer> placeColIdx = new HashMap<>();
        it_i = 0;
        for (MyLatLng local : storage.keySet()) {
            placeColIdx.put(local, it_i);
            it_i++;
        }

        // Matriz [praga, local] com as listas de valores
        int[] dimDiaria = {pragasLookUp.size(), placeColIdx.size()};
        // With an int[] of dimensions this builds every row up front, each filled with nulls.
        Object[][] matrizDiaria = (Object[][])Array.newInstance(Object.class, dimDiaria);
        for (int i = 0; i < matrizDiaria.length; i++) {
            Object[] row = matrizDiaria[i];
            if (row == null) {
                row = new Object[placeColIdx.size()];
            }
            matrizDiaria[i] = row;
        }

        for (MyLatLng local_ : storage.keySet()) {
            HashMap<String, Object> pragasData = storage.get(local_);
            Integer pos_local = placeColIdx.get(local_);
            // Loop pelos tipos de praga identificados
            for (String praga_: pragasData.keySet()) {
                try {
                    Integer pos_praga = pragasLookUp.get(praga_);
                    List<Number> valuesPlaca = null;
                    // The row value is copied into a new list. A cell stays null where the praga
                    // was not sampled at that location.
                    if (pragasData.get(praga_) != null) {
                        valuesPlaca = new ArrayList<>();
                        // The value must be a collection of numbers. Otherwise the cast fails, the
                        // error is logged and the cell is left null.
                        valuesPlaca.addAll((Collection<Number>) pragasData.get(praga_));
                        // Pragas that are not in this culture's catalog have no row and are
                        // skipped.
                        if (pos_praga == null) continue;
                    }
                    matrizDiaria[pos_praga][pos_local] = valuesPlaca; // Cria lista para guardar resultados da praga em dado local
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Erro",e);
                }
            }
        }

        // Looked up by "cultura-fase". It is null when that pair is not in mapFases.
        Boolean reprodutiva = AmostragemPragasStatusHelper.mapFases.get(cultura+"-"+fase);
        sumario = new SumarioAmostragens(app, cultura, fase, reprodutiva, locais, labels, placeColIdx, pragasLookUp, matrizDiaria);
    }
}
