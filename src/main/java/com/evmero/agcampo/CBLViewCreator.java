/*
 * Builds a fixed, ordered list of Couchbase Lite map/reduce view definitions, then registers them
 * on a database and builds their indexes. The constructor fills the list in a set order. Each
 * mapper emits rows only for documents whose "type" property matches one value. createAllViews
 * walks the list, creates or fetches each view and installs its map (and reducer, if any) under a
 * version string. It then picks one view per name prefix and updates that view's index inside a
 * database transaction. A shared cancelled flag, set by Cancel, stops the work between steps.
 */
package com.evmero.agcampo;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CBLViewCreator {

    /**
     * One view to install: a "prefix/name" view name, its map block, an optional reducer (null
     * means map only), a version string and the document type passed to the view.
     */
    public class ViewDescription{
        String name;
        Mapper mapper;
        Reducer reducer;
        /**
         * Passed to setMap/setMapReduce. Couchbase Lite rebuilds a view's index when this string
         * changes, so it must change whenever the mapper or reducer logic changes, or old rows
         * stay in the index.
         */
        String version;
        /**
         * Passed to View.setDocumentType so only documents with this "type" reach the map block.
         * Each mapper still checks "type" itself.
         */
        String documentType;

        public ViewDescription (String name, Mapper mapper, Reducer reducer, String version, String documentType){
            this.name = name; this.mapper = mapper; this.reducer = reducer; this.version = version; this.documentType = documentType;
        }

    }

    /**
     * Keeps insertion order. createAllViews installs views in this order, and that order decides
     * which view of a shared prefix ends up representing its group in getViewGroups.
     */
    ArrayList<ViewDescription> views;
    private final Database db;
    /**
     * Read in the constructor between registrations, in createAllViews before each view and in
     * updateAllViewGroups before each group. Once true it is never reset.
     */
    Boolean cancelled = false;
    private static final String TAG = "CBLViewCreator";

    /**
     * Only sets the flag. Work already started (a running updateIndex, for example) is not
     * interrupted; the next check of the flag returns early.
     */
    public void Cancel(){
        cancelled = true;
    }

    /**
     * Only builds descriptions and touches no database state; nothing is written until
     * createAllViews runs. Each block below follows the same pattern: build a name, define a
     * mapper (and maybe a reducer), wrap them in a ViewDescription and append it.
     */
    public CBLViewCreator(Database db){
        this.db = db;
        views = new ArrayList<>(0);

        // Produces "amostragem/recentesservice". The part before '/' becomes the group key in
        // getViewGroups.
        String viewNameAmostragemRecentes = String.format("%s/%s", "amostragem", "recentesservice");
        Mapper recentesMapper = new Mapper(){

            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                // The null check comes first because toString() on a missing "type" would throw.
                if (doc.get("type") != null && ("amostragem").equals(doc.get("type").toString())) {
                    emitter.emit(java.util.Arrays.asList(doc.get("date_time"), doc.get("cultura"), doc.get("fase")), doc.get("amostragens"));
                }
            }
        };
        // Map only (null reducer), version "999". Rows are keyed by raw date_time, cultura and
        // fase, so they sort by however date_time is stored.
        ViewDescription vd = new ViewDescription(viewNameAmostragemRecentes, recentesMapper, null, "999", "amostragem");
        views.add(vd);

        if(cancelled) return;
        String viewNameProdutorTalhoes = String.format("%s/%s", "contorno", "produtorestalhoes5");
        Mapper produtorTalhaoMapper = new Mapper(){

            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("contorno").equals(doc.get("type").toString())) {
                    // cliente_id and descricao must both be present; toString() on a missing one
                    // throws inside the map block.
                    emitter.emit(java.util.Arrays.asList(doc.get("cliente_id").toString(), doc.get("descricao").toString()), doc.get("descricao").toString());
                }
            }
        };
        vd = new ViewDescription(viewNameProdutorTalhoes, produtorTalhaoMapper, null, "999", "contorno");
        views.add(vd);

        if(cancelled) return;
        String viewNameAmostragens = String.format("%s/%s", "amostragem", "amostragens5");
        Mapper amostragensMapper = new Mapper(){

            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("amostragem").equals(doc.get("type").toString())) {
                    try{
                        Object dt = doc.get("date_time");
                        // date_time may be stored in more than one form;
                        // dateUtils.getDateFromObject turns it into a java.util.Date. The numeric
                        // phase from dbUtils is placed in the key so rows sort by that number
                        // before the fase text.
                        java.util.Date utilDate = dateUtils.getDateFromObject(dt);
                        int f = dbUtils.getNumericFase(String.valueOf(doc.get("cultura")), String.valueOf(doc.get("fase")));
                        // getYear() counts from 1900, so adding 1900 gives the calendar year.
                        // getMonth() is zero-based, so January is emitted as 0, while getDate() is
                        // the day of month starting at 1. The raw date_time string ends the key so
                        // rows on the same day stay distinct.
                        emitter.emit(Arrays.asList(doc.get("contorno_id"), utilDate.getYear()+1900, utilDate.getMonth(), utilDate.getDate(),
                                doc.get("cultura"), f, doc.get("fase"), dt.toString()),
                                doc.get("amostragens"));
                    }catch (Exception ex){
                        // Any failure in date parsing, phase lookup or emitting lands here. The
                        // document still gets a row instead of being dropped.
                        Log.e(TAG, "map: Error na view + " + doc.get("_id"));
                        // The error row puts 5000 in the year slot and the exception text after
                        // it, so it sorts after rows for the same contorno_id whose year is below
                        // 5000.
                        emitter.emit(Arrays.asList(doc.get("contorno_id"), 5000, ex.toString()), doc.get("amostragens"));
                    }

                }
            }
        };
        vd = new ViewDescription(viewNameAmostragens, amostragensMapper, null, "2", "amostragem");
        views.add(vd);

        if(cancelled) return;
        String viewNamePragas = String.format("%s/%s", "praga", "pragas");
        Mapper pragasMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("praga").equals(doc.get("type").toString())) {
                    // The document _id ends the key, so two pragas with identical names still get
                    // separate rows.
                    emitter.emit(java.util.Arrays.asList(doc.get("cultura_alvo"), doc.get("tipo"), doc.get("nome_comum"), doc.get("nome_cientifico"), doc.get("_id")), doc.get("fases"));
                }
            }
        };
        vd = new ViewDescription(viewNamePragas, pragasMapper, null, "999", "praga");
        views.add(vd);

        if(cancelled) return;
        String viewNameCulturaFase = String.format("%s/%s", "cultura", "culturas4");
        Mapper culturaReprMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("cultura").equals(doc.get("type").toString())) {
                    // fases must be present and be a list of maps. A missing fases gives null, and
                    // the for loop then throws.
                    ArrayList<HashMap> fases = (ArrayList<HashMap>)((ArrayList)doc.get("fases"));
                    for(HashMap fase : fases){
                        // One row per phase of the crop, keyed by crop common name, phase Nome and
                        // the Reprodutivo flag, which is also the value.
                        emitter.emit(java.util.Arrays.asList(doc.get("nome_comum"), fase.get("Nome"), fase.get("Reprodutivo")), fase.get("Reprodutivo"));
                    }
                }
            }
        };
        vd = new ViewDescription(viewNameCulturaFase, culturaReprMapper, null, "999", "cultura");
        views.add(vd);

        if(cancelled) return;
        String viewNameCulturas = String.format("%s/%s", "cultura", "culturas");
        Mapper culturasMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("cultura").equals(doc.get("type").toString())) {
                    emitter.emit(java.util.Arrays.asList(doc.get("nome_comum"), doc.get("nome_cientifico"), doc.get("_id")), doc.get("fases"));
                }
            }
        };
        vd = new ViewDescription(viewNameCulturas, culturasMapper, null, "999", "cultura");
        views.add(vd);

        if(cancelled) return;
        String viewNameBooks = String.format("%s/%s", "book", "books");
        Mapper booksMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("book").equals(doc.get("type").toString())) {
                    // The value is null, so queries use only the key. All three properties must be
                    // present or toString() throws.
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(), doc.get("lab_id").toString(), doc.get("_id").toString()), null);
                }
            }
        };
        vd = new ViewDescription(viewNameBooks, booksMapper, null, "999", "book");
        views.add(vd);

        if(cancelled) return;
        String viewNameRecomendacoes = String.format("%s/%s", "recomendacao", "recomendacoesmap");
        Mapper recomendacoesMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("recomendacao").equals(doc.get("type").toString())) {
                    // The first five properties go through toString() and must be present. The
                    // last three go through String.valueOf, which yields the text "null" for a
                    // missing property instead of throwing.
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(),
                            doc.get("lab_id").toString(),
                            doc.get("cultura").toString(),
                            doc.get("rendimento").toString(),
                            doc.get("cultivo").toString(),
                            String.valueOf(doc.get("VDesejado")),
                            String.valueOf(doc.get("PRNT")),
                            String.valueOf(doc.get("pHDesejado"))
                    ), null);
                }
            }
        };
        // Version "1002" differs from the "999" used elsewhere. Bumping it is what makes Couchbase
        // Lite rebuild this index.
        vd = new ViewDescription(viewNameRecomendacoes, recomendacoesMapper, null, "1002", "recomendacao");
        views.add(vd);

        if(cancelled) return;
        // Reuses the local variables. The description added above already holds the earlier name
        // and mapper, so reassigning them does not change it.
        viewNameRecomendacoes = String.format("%s/%s", "recomendacao", "recomendacoes");
        recomendacoesMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("recomendacao").equals(doc.get("type").toString())) {
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(),
                            doc.get("lab_id").toString(),
                            doc.get("cultura").toString(),
                            doc.get("rendimento").toString(),
                            doc.get("cultivo").toString()
                    ), null);
                }
            }
        };
        vd = new ViewDescription(viewNameRecomendacoes, recomendacoesMapper, null, "999", "recomendacao");
        views.add(vd);

        if(cancelled) return;
        viewNameBooks = String.format("%s/%s", "book", "books2");
        booksMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("book").equals(doc.get("type").toString())) {
                    // Same key as books minus the _id, with true as value. Several books for one
                    // contorno_id and lab_id produce duplicate keys.
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(), doc.get("lab_id").toString()), true);
                }
            }
        };
        vd = new ViewDescription(viewNameBooks, booksMapper, null, "999", "book");
        views.add(vd);

        if(cancelled) return;
        String viewNameRecomendacao2 = String.format("%s/%s", "recomendacao", "recomendacao2");
        Mapper recomendacao2Mapper = new Mapper(){

            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("recomendacao").equals(doc.get("type").toString())) {
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(), doc.get("lab_id").toString()), true);
                }
            }
        };
        vd = new ViewDescription(viewNameRecomendacao2, recomendacao2Mapper, null, "999", "recomendacao");
        views.add(vd);

        if(cancelled) return;
        String viewNameProdutores = String.format("%s/%s", "cliente", "produtores");
        Mapper produtoresMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("cliente").equals(doc.get("type").toString())) {
                    // requireNonNull throws immediately if _id is absent, instead of failing later
                    // on toString().
                    emitter.emit(java.util.Arrays.asList(doc.get("nome"), Objects.requireNonNull(doc.get("_id")).toString()), doc.get("nome"));
                }
            }
        };
        vd = new ViewDescription(viewNameProdutores, produtoresMapper, null, "999", "cliente");
        views.add(vd);

        if(cancelled) return;
        String viewNamePlantios = String.format("%s/%s", "plantio", "plantios");
        Mapper plantiosMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("plantio").equals(doc.get("type").toString())) {
                    // Key is [talhao_id, data_plantio], so a query on one talhao_id lists its
                    // plantios ordered by data_plantio. The value is the plantio _id.
                    emitter.emit(java.util.Arrays.asList(doc.get("talhao_id"), doc.get("data_plantio")), doc.get("_id"));
                }
            }
        };
        vd = new ViewDescription(viewNamePlantios, plantiosMapper, null, "999", "plantio");
        views.add(vd);

        if(cancelled) return;
        viewNamePlantios = String.format("%s/%s", "plantio", "plantios2");
        plantiosMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("plantio").equals(doc.get("type").toString())) {
                    // Adds cultura_id between talhao and date, so rows group by crop within each
                    // talhao before ordering by date.
                    emitter.emit(java.util.Arrays.asList(doc.get("talhao_id"), doc.get("cultura_id"), doc.get("data_plantio")), doc.get("_id"));
                }
            }
        };
        vd = new ViewDescription(viewNamePlantios, plantiosMapper, null, "999", "plantio");
        views.add(vd);

        if(cancelled) return;
        String viewNameCulturas2 = String.format("%s/%s", "cultura", "culturas2");
        Mapper culturas2Mapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("cultura").equals(doc.get("type").toString())) {
                    // Emits the same key and value as the cultura/culturas view.
                    emitter.emit(java.util.Arrays.asList(doc.get("nome_comum"), doc.get("nome_cientifico"), doc.get("_id")), doc.get("fases"));
                }
            }
        };
        vd = new ViewDescription(viewNameCulturas2, culturas2Mapper, null, "999", "cultura");
        views.add(vd);

        if(cancelled) return;
        String viewNameResumoSoma = String.format("%s/%s", "amostragem", "resumoSoma");
        Mapper amostragemResumoSomaMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("amostragem").equals(doc.get("type").toString())) {
                    Object dt = doc.get("date_time");
                    java.util.Date utilDate = dateUtils.getDateFromObject(dt);
                    // monitoramentos must be present and hold maps. Each entry yields one row.
                    ArrayList<HashMap> monitoramentos = (ArrayList<HashMap>) ((ArrayList)doc.get("monitoramentos"));
                    for(HashMap monitoramento : monitoramentos) {
                        ArrayList<Double> qtdes = null;
                        // Without qtdes_4 only two readings exist, so the value is padded to four:
                        // qtde_1 = 3, qtde_2 = 1 gives [3.0, 1.0, 0.0, 0.0].
                        if(monitoramento.get("qtdes_4") == null){
                            qtdes = new ArrayList<Double>(
                                    Arrays.asList(
                                            Double.valueOf(String.valueOf(monitoramento.get("qtde_1"))),
                                            Double.valueOf(String.valueOf(monitoramento.get("qtde_2"))),
                                            0.0,
                                            0.0
                                            ));
                        }else{
                                // a positive qtde_1/qtde_2 overrides the first two entries of qtdes_4
                                qtdes = new ArrayList<>((List) monitoramento.get("qtdes_4"));
                                // Double.valueOf(String.valueOf(x)) accepts a Number or a numeric
                                // string. A missing qtde_1 becomes the text "null" and throws
                                // NumberFormatException. Example: qtde_1 = 3, qtde_2 = 0, qtdes_4
                                // = [1, 2, 5, 7] gives [3.0, 2.0, 5, 7], with entries 2 and 3 kept
                                // as stored.
                                double amostra = Double.valueOf(String.valueOf(monitoramento.get("qtde_1")));
                                if(amostra > 0)
                                    qtdes.set(0, amostra);
                                else qtdes.set(0, Double.valueOf(String.valueOf(qtdes.get(0))));

                                // Same override rule for the second slot. A zero or negative
                                // reading keeps the qtdes_4 entry, converted to Double.
                                amostra = Double.valueOf(String.valueOf(monitoramento.get("qtde_2")));
                                if(amostra > 0)
                                    qtdes.set(1, amostra);
                                else qtdes.set(1, Double.valueOf(String.valueOf(qtdes.get(1))));
                        }

                        // Eleven-part key: talhao, calendar year, zero-based month, day, cultura,
                        // fase, praga, position, the first reading and owner. The value is the
                        // four-entry qtdes list that the reducer averages.
                        emitter.emit(/*key*/Arrays.asList(
                                doc.get("contorno_id").toString(),
                                utilDate.getYear()+1900,
                                utilDate.getMonth(),
                                utilDate.getDate(),
                                doc.get("cultura"),
                                doc.get("fase"),
                                monitoramento.get("praga_id"),
                                doc.get("lat"),
                                doc.get("lon"),
                                qtdes.get(0),
                                doc.get("owner")
                        ),
                                /*value*/ qtdes);
                    }
                }
            }
        };
        // Column-wise mean. Values [2, 4, 0, 0] and [4, 6, 0, 0] sum to [6, 10, 0, 0], and
        // dividing by count 2 gives [3, 5, 0, 0].
        Reducer amostragemResumoMediaReducer = new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                if(!rereduce){
                    int count = 0;
                    // The column count comes from the first value. At least one value is expected,
                    // since values.get(0) on an empty list throws. Every value must also have that
                    // many numeric entries.
                    int colsCount = ((ArrayList)values.get(0)).size();
                    double[] result = new double[colsCount];
                    for (ArrayList val : ((List<ArrayList>) (List) values)) {
                        for (int i = 0; i < colsCount; i++) {
                            result[i] += ((Number)val.get(i)).doubleValue();
                        }
                        count++;
                    }
                    for(int i = 0; i < result.length; i++){
                        result[i] = result[i]/count;
                    }
                    // Returns a double[] the same length as the sums, holding the means.
                    return Arrays.copyOf(result, colsCount);
                }else{
                    // On rereduce, the list of partial results is returned unchanged rather than
                    // combined.
                    return values;
                }
            }
        };
        // The only view here with both a reducer and the version "1004".
        vd = new ViewDescription(viewNameResumoSoma, amostragemResumoSomaMapper, amostragemResumoMediaReducer, "1004", "amostragem");
        views.add(vd);


        if(cancelled) return;
        String viewNameResumoContagem = String.format("%s/%s", "amostragem", "resumoContagemX");
        Mapper amostragemResumoContagemMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("amostragem").equals(doc.get("type").toString())) {
                    Object dt = doc.get("date_time");
                    java.util.Date utilDate = dateUtils.getDateFromObject(dt);
                    ArrayList<HashMap> monitoramentos = (ArrayList<HashMap>) ((ArrayList)doc.get("monitoramentos"));
                    for(HashMap monitoramento : monitoramentos) {
                        // One row per monitoramento. The key has no praga, so a document with
                        // three monitoramentos emits three identical keys, each with value [1].
                        emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(),
                                utilDate.getYear()+1900,
                                utilDate.getMonth(),
                                utilDate.getDate(),
                                doc.get("cultura"),
                                doc.get("fase"),
                                doc.get("_id")),
                                java.util.Arrays.asList(1));
                    }
                }
            }
        };
        // When not rereducing, the result is always [1], whatever the number of rows. On rereduce
        // the partial results are returned as a list.
        Reducer amostragemResumoContagemReducer = new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                if(!rereduce){
                    int result = 1;
                    return Arrays.asList(result);
                }else{

                    return values;
                }
            }
        };
        vd = new ViewDescription(viewNameResumoContagem, amostragemResumoContagemMapper, amostragemResumoContagemReducer, "999", "amostragem");
        views.add(vd);

        if(cancelled) return;
        String viewNamePlagasLista = String.format("%s/%s", "praga", "pragaslista");
        Mapper pragaslistaMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("praga").equals(doc.get("type").toString())) {
                    // The whole document map is the value, so a query row carries every praga
                    // property without loading the document.
                    emitter.emit(java.util.Arrays.asList(doc.get("_id")), doc);
                }
            }
        };
        vd = new ViewDescription(viewNamePlagasLista, pragaslistaMapper, null, "999", "praga");
        views.add(vd);

        if(cancelled) return;
        String viewNameCulturaFase3 = String.format("%s/%s", "cultura", "culturas3");
        Mapper culturaReprMapper3 = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("cultura").equals(doc.get("type").toString())) {
                    ArrayList<HashMap> fases = (ArrayList<HashMap>)((ArrayList)doc.get("fases"));
                    for(HashMap fase : fases){
                        // Emits the same rows as the cultura/culturas4 view.
                        emitter.emit(java.util.Arrays.asList(doc.get("nome_comum"), fase.get("Nome"), fase.get("Reprodutivo")), fase.get("Reprodutivo"));
                    }
                }
            }
        };
        vd = new ViewDescription(viewNameCulturaFase3, culturaReprMapper3, null, "999", "cultura");
        views.add(vd);

        if(cancelled) return;
        String viewNamePopulacao = String.format("%s/%s", "amostragem_populacao", "populacao");
        Mapper populacaoMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("amostragem_populacao").equals(doc.get("type").toString())) {
                    Object dt = doc.get("date_time");
                    java.util.Date utilDate = dateUtils.getDateFromObject(dt);
                    // Key is contorno, date parts from getDateFromObject, plantio, cultura and
                    // fase. The value is always 1.
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id"),
                            utilDate.getYear(),
                            utilDate.getMonth(),
                            utilDate.getDate(),
                            doc.get("plantio_id"),
                            doc.get("cultura"),
                            doc.get("fase")
                            ), 1);
                }
            }
        };
        vd = new ViewDescription(viewNamePopulacao, populacaoMapper, null, "999", "amostragem_populacao");
        views.add(vd);

        if(cancelled) return;
        String viewNamePopulacaoDaily = String.format("%s/%s", "amostragem_populacao", "populacao_daily_sorted");
        Mapper populacaoDailyMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("amostragem_populacao").equals(doc.get("type").toString())) {
                    Object dt = doc.get("date_time");
                    java.util.Date utilDate = dateUtils.getDateFromObject(dt);
                    // getTime() (milliseconds since the epoch) ends the key, so samples on the
                    // same day sort by exact time.
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id"),
                            utilDate.getYear(),
                            utilDate.getMonth(),
                            utilDate.getDate(),
                            utilDate.getTime()
                    ), 1);
                }
            }
        };
        vd = new ViewDescription(viewNamePopulacaoDaily, populacaoDailyMapper, null, "999", "amostragem_populacao");
        views.add(vd);

        if(cancelled) return;
        String viewNameRecentesService2 = String.format("%s/%s", "amostragem", "recentes2");
        Mapper recentes2Mapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("amostragem").equals(doc.get("type").toString())) {
                    // Same key as recentesservice but with true as value instead of the
                    // amostragens data.
                    emitter.emit(java.util.Arrays.asList(doc.get("date_time"), doc.get("cultura"), doc.get("fase")), true);
                }
            }
        };
        vd = new ViewDescription(viewNameRecentesService2, recentes2Mapper, null, "999", "amostragem");
        views.add(vd);

        if(cancelled) return;
        String viewNameTasks = String.format("%s/%s", "tasklog", "tasklogs");
        Mapper taskLogsMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("tasklog").equals(doc.get("type").toString())) {
                    // The value is the shp_filename property. Key order is contorno, task type,
                    // date, description.
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id"), doc.get("task_type"), doc.get("date"), doc.get("descricao")), doc.get("shp_filename"));
                }
            }
        };
        vd = new ViewDescription(viewNameTasks, taskLogsMapper, null, "1000", "tasklog");
        views.add(vd);


        if(cancelled) return;
        String viewNameCpfs = String.format("%s/%s", "cliente", "nome");
        Mapper clientesMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("cliente").equals(doc.get("type").toString())) {
                    // Keyed by cpf, then _id, which must be present. The value is the client's
                    // name.
                    emitter.emit(java.util.Arrays.asList(doc.get("cpf"), doc.get("_id").toString()), doc.get("nome"));
                }
            }
        };
        vd = new ViewDescription(viewNameCpfs, clientesMapper, null, "999", "cliente");
        views.add(vd);

        if(cancelled) return;
        String viewNameLaudos = String.format("%s/%s", "laudolab", "laudos");
        Mapper laudosMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                // The document type "laudo_lab" differs from the view prefix "laudolab". The
                // prefix only affects grouping, and setDocumentType uses the type.
                if (doc.get("type") != null && ("laudo_lab").equals(doc.get("type").toString())) {
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id").toString(), doc.get("_id")), 1);
                }
            }
        };
        vd = new ViewDescription(viewNameLaudos, laudosMapper, null, "1001", "laudo_lab");
        views.add(vd);

        if(cancelled) return;
        String viewAreaCliente = String.format("%s/%s", "contorno", "areaCliente");
        Mapper areaClienteMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                // String.valueOf avoids calling toString() on the type, although the null check
                // before it already rules out null.
                if (doc.get("type") != null && ("contorno").equals(String.valueOf(doc.get("type")))) {
                    // Contornos without area are only logged and emit nothing, so they add nothing
                    // to the client's sum.
                    if(doc.get("area") == null){
                        Log.e(TAG, "null area in:" + doc.get("_id"));
                    }else {
                        emitter.emit(java.util.Arrays.asList(doc.get("cliente_id").toString()), doc.get("area"));
                    }
                }
            }
        };
        // Sums area per key when not rereducing. Areas 10.5 and 4.5 under one cliente_id give
        // 15.0. Every value must be a Number or the cast throws. On rereduce the partial results
        // are returned unchanged as a list.
        Reducer areaClienteReducer = new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                if(!rereduce){
                    double result = 0;
                    for (Number val : ((List<Number>) (List) values)) {
                        result+=val.doubleValue();
                    }
                    return result;
                }else{
                    return values;
                }
            }
        };
        // Version "11". The key is just [cliente_id], so a grouped query returns one summed area
        // per client.
        vd = new ViewDescription(viewAreaCliente, areaClienteMapper, areaClienteReducer, "11", "contorno");
        views.add(vd);


        if(cancelled) return;
        String viewNameGrid = String.format("%s/%s", "grid", "grid");
        Mapper gridMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("grid").equals(doc.get("type").toString())) {
                    // The date comes from created_at, not date_time. Year is calendar year, month
                    // is zero-based, then millisecond time and descricao. The value is the places
                    // property.
                    java.util.Date utilDate = dateUtils.getDateFromObject(doc.get("created_at"));
                    emitter.emit(java.util.Arrays.asList(doc.get("contorno_id"), utilDate.getYear() + 1900, utilDate.getMonth(), utilDate.getDate(), utilDate.getTime(), doc.get("descricao")), doc.get("places"));
                }
            }
        };
        vd = new ViewDescription(viewNameGrid, gridMapper, null, "4", "grid");
        views.add(vd);

        if(cancelled) return;
        String viewNameGridSample = String.format("%s/%s", "grid_sample", "grid_sample");
        Mapper gridSampleMapper = new Mapper(){
            @Override
            public void map(Map<String, Object> doc, Emitter emitter) {
                if (doc.get("type") != null && ("grid_sample").equals(doc.get("type").toString())) {
                    java.util.Date utilDate = dateUtils.getDateFromObject(doc.get("created_at"));
                    // Keyed by talhao, grid, then the created_at date parts and time. The value is
                    // the single sample place.
                    emitter.emit(java.util.Arrays.asList(doc.get("talhao_id"), doc.get("grid_id"), utilDate.getYear() + 1900, utilDate.getMonth(), utilDate.getDate(), utilDate.getTime()), doc.get("place"));
                }
            }
        };
        vd = new ViewDescription(viewNameGridSample, gridSampleMapper, null, "4", "grid_sample");
        views.add(vd);

    }

    /**
     * Installs every described view and then builds indexes one group at a time. Cancel during the
     * loop returns before any index update, leaving the views registered so far with their new map
     * blocks. Exceptions during setup are printed; failures from the index update are logged and
     * do not escape.
     */
    public void createAllViews() {
        List<com.couchbase.lite.View> createdViews = new ArrayList<>();
        try {
            for (ViewDescription vd : views) {
                if (cancelled) return;
                Log.d(TAG, "createAllViews: " + vd.name);
                // getExistingView returns null when the view has never been defined. getView then
                // creates it, so each name yields exactly one View object.
                com.couchbase.lite.View currentView = db.getExistingView(vd.name);
                if(currentView == null) currentView = db.getView(vd.name);
                else
                    Log.i(TAG, String.format("asd found: %s[%s]", vd.name, currentView.getMapVersion()));
                // The document type is set before the map, so the new definition takes effect
                // together with its filter.
                currentView.setDocumentType(vd.documentType);
                // The reducer decides which setter is used. The version string decides whether
                // Couchbase Lite keeps or rebuilds the existing index.
                if (vd.reducer != null) {
                    currentView.setMapReduce(vd.mapper, vd.reducer, vd.version);
                } else {
                    currentView.setMap(vd.mapper, vd.version);
                }
                createdViews.add(currentView);
            }
            // Reduces the installed views to one per name prefix before indexing.
            HashMap<String, View> groups = getViewGroups(createdViews);
            // The inner catch keeps an index failure from reaching the outer handler, so "DONE" is
            // still logged afterwards.
            try {
                updateAllViewGroups(groups);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Falha updating views", e);
            }
            Log.d(TAG, "CreateAllViews: DONE");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Iterates the groups in HashMap order, which is unspecified, and updates each chosen view's
     * index inside its own database transaction.
     */
    private void updateAllViewGroups(HashMap<String, View> viewGroups) throws CouchbaseLiteException {
        for(final String groupName : viewGroups.keySet()) {
            Log.i(TAG, "Updating views in group:" + groupName + " ...");
            // Checked after the log line, so a cancelled run still logs the group name it stops
            // at.
            if (cancelled) return;
            final View view = viewGroups.get(groupName);
            // The task returns false when updateIndex throws, so Couchbase Lite aborts that
            // transaction. Other groups still run.
            db.runInTransaction(new TransactionalTask() {
                @Override
                public boolean run() {
                    try {
                        view.updateIndex();
                        Log.i(TAG, "Done ok");
                        return true;
                    } catch (CouchbaseLiteException e) {
                        Log.d(TAG, "Done fail");
                        e.printStackTrace();
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Maps each prefix including its '/' to a view. "amostragem/amostragens5" has '/' at index 10,
     * giving key "amostragem/". Couchbase Lite indexes views that share this prefix together, so
     * updating one view per prefix covers the whole group.
     */
    private HashMap<String, View> getViewGroups(List<com.couchbase.lite.View> views) {
        HashMap<String, View> groups = new HashMap<>();
        for(View v : views){
            java.lang.String vName = v.getName();
            int pos = vName.indexOf('/');
            // Names without '/' (index -1) or starting with '/' (index 0) are left out. For a
            // repeated prefix, put replaces the earlier view, so the last view in list order
            // represents the group.
            if(pos > 0) {
                groups.put(vName.substring(0, pos + 1), v);
            }
        }
        return groups;
    }
}
