/*
 * Turns pest counts from sampling records into infestation rates against each pest's control
 * thresholds, and sums those rates per pest class. initialize must run first: it sets the shared
 * database, fills mapFases from the "cultura/culturas" view with whether each crop-phase pair is
 * reproductive, and fills mapClasses. algumMonitoramentoAtingiuControle finds each pest document,
 * checking the size-bounded pragasCache before the database, builds its count vector with
 * getQtdesFromMonitoramento, and has atingiuControle divide it by the thresholds. The database,
 * query, caches and maps are static, so every instance shares them.
 */
package com.evmero.agcampo;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Classe de classificação de pragas
 */
public class AmostragemPragasStatusHelper {

    private static final String TAG = "AmostragemStatusHelper";
    /**
     * Static and set only by initialize, so every instance uses the last database given to it.
     */
    private static Database db;
    private static View viewCulturas;
    private static Query queryCulturas;

    /**
     * These codes match the pest document's "tipo" value and index NOME_DAS_CLASSES and the array
     * returned by algumMonitoramentoAtingiuControle.
     */
    public static final int DESFOLHA = 0;
    public static final int LAGARTA = 1;
    public static final int DOENCAS = 2;
    public static final int VAQUINHAS = 3;
    public static final int PERCEVEJO = 4;
    public static final int OUTROS = 5;
    public static final int PREDADORES = 6;
    /**
     * One more than the highest code. The result array adds one more slot at this index for an
     * overall flag.
     */
    public static final int NUMERO_DE_CLASSES = 7;

    protected static final String[] NOME_DAS_CLASSES = new String[]
        {
        //posicao 0
        "Desfolha",
        //posicao 1
        "Lagartas",
        //posicao 2
        "Lagartas Doentes",
        //posicao 3
        "Vaquinhas",
        //posicao 4
        "Sugadores",
        //posicao 5
        "Outros",
        //posicao 6
        "Predadores"
        };

    /**
     * Capacity is one eighth of the maximum heap, in KB. For example, a 256 MB heap gives 262144
     * KB / 8 = 32768 KB. Sizes round up, so every document counts as at least 1 KB.
     */
    private static LruCache<String, Document> pragasCache = new LruCache<String, Document>( (int) ( ( Runtime.getRuntime().maxMemory() / 1024 ) / 8 ) ) {
        protected int sizeOf(String key, Document praga) {
            // The cache size will be measured in kilobytes rather than number of items.
            return (praga.toString().length() + 1023) / 1024;
        }
    };

    /**
     * Same capacity as the document cache but separate from it. Each entry weighs its bitmap byte
     * count in KB, rounded down, so a bitmap under 1 KB weighs 0.
     */
    private static LruCache<String, Bitmap> pragasImageCache = new LruCache<String, Bitmap>( (int) ( ( Runtime.getRuntime().maxMemory() / 1024 ) / 8 ) ) {
        protected int sizeOf(String key, Bitmap value) {
            // The cache size will be measured in kilobytes rather than number of items.
            return value.getByteCount() / 1024;
        }
    };

    /**
     * The key is crop + "-" + phase name, so crop A and phase B give "A-B". The value is that
     * phase's Reprodutivo flag.
     */
    static HashMap<String,Boolean> mapFases = new HashMap<String,Boolean>();
    /**
     * Filled by initialize with class names mapped to codes. DOENCAS and PREDADORES have no entry.
     */
    static HashMap<String,Integer> mapClasses = new HashMap<String,Integer>();

    public Application app;

    public AmostragemPragasStatusHelper() {
    }

    /**
     * Keeps the first document stored under a key, and a later add for a cached key is ignored.
     */
    void addPragaToMemoryCache(String key, Document praga) {
        if (key==null || praga==null) {
            Log.e(TAG, "Praga deletada?"+key);
        }
        if (getPragaFromMemCache(key) == null) {
            pragasCache.put(key, praga);
        }
    }

    Document getPragaFromMemCache(String key) {
        return pragasCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            pragasImageCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return pragasImageCache.get(key);
    }

    void initialize(Application mApplication) {
        app = mApplication;
        try {
            db = mApplication.getDatabase();
            // Each row's key is a list whose first element is the crop, and its value is a list of
            // phase maps with "Nome" and "Reprodutivo".
            viewCulturas = db.getView(String.format("%s/%s", "cultura", "culturas"));
            queryCulturas = viewCulturas.createQuery();
            QueryEnumerator result = queryCulturas.run();
            for (int i = 0; i < result.getCount(); i++) {
                QueryRow row = result.getRow(i);
                String cultura = ((List) row.getKey()).get(0).toString();
                List<HashMap<String,Object>> outer = (List) row.getValue();
                for (int j = 0; j < outer.size(); j++) {
                    HashMap<String, Object> inner = outer.get(j);
                    String fase = inner.get("Nome").toString();
                    Boolean flag = (Boolean) inner.get("Reprodutivo");
                    mapFases.put(cultura + "-" + fase, flag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.couchbase.lite.util.Log.e(TAG, "Error creating ASH, dbReference was lost", e );
        }
        mapClasses.put("Desfolha", DESFOLHA);
        mapClasses.put("Lagartas", LAGARTA);
        mapClasses.put("Vaquinhas", VAQUINHAS);
        mapClasses.put("Sugadores", PERCEVEJO);
        mapClasses.put("Outros", OUTROS);
    }


    /**
     * Determinar niveis de controle que indicam o momento em que as pragas precisam de controle quimico e biologico.
     * @param docPraga Documento atual selecionado da praga.
     * @param fase_reprodutiva Fase reprodutiva.
     * @param qtdes Contador de valores.
     * @return um vetor com as taxas de infestação.
     */
    public float[] atingiuControle(Document docPraga, Boolean fase_reprodutiva, double [] qtdes, int comprimento_amostragem) {

        // Null means the crop-phase pair was not found in mapFases. The maps are rebuilt, and this
        // call continues as non-reproductive.
        if (fase_reprodutiva == null) {
            initialize(app);
            fase_reprodutiva=false;
        }

        float[] result = new float[qtdes.length];
        Map<String, Object> userProperties = docPraga.getUserProperties();
        int cod_tipo = (Integer) userProperties.get("tipo");
        //Caso seja 6=Predador e 2=Doencas , nao existe necessidade de confirmar o controle
        if (cod_tipo!=PREDADORES && cod_tipo!=DOENCAS) {

            // There are two threshold layouts. Without a controle_vegetativo list, the pest has
            // separate numeric thresholds for the first two counts only. With it, there is one
            // threshold per count.
            if (userProperties.get("controle_vegetativo")==null) {
                int cv1;
                int cv2;

                if (!fase_reprodutiva) {
                    cv1 = (int) userProperties.get("controle_vegetativo1");
                    cv2 = (int) userProperties.get("controle_vegetativo2");
                } else {
                    cv1 = (int) userProperties.get("controle_reprodutivo1");
                    cv2 = (int) userProperties.get("controle_reprodutivo2");
                }

                // tamanho1 and tamanho2 must be present. An empty size, or a threshold of zero or
                // below, leaves that rate at 0. Example: qtdes[0] = 6 with a threshold of 3 gives
                // 2.0, which is over the level.
                String t1 = Objects.requireNonNull(userProperties.get("tamanho1")).toString();
                String t2 = Objects.requireNonNull(userProperties.get("tamanho2")).toString();

                if (!t1.equals("")) {
                    if (cv1>0) {
                        result[0] = Double.valueOf(qtdes[0]).floatValue() / cv1;
                    }
                }

                if (!t2.equals("")) {
                    if (cv2>0)
                        result[1] = Double.valueOf(qtdes[1]).floatValue() / cv2;
                }

            } else {
                ArrayList<Integer> controle;
                if (fase_reprodutiva) {
                    controle = (ArrayList<Integer>) userProperties.get("controle_reprodutivo");
                } else {
                    controle = (ArrayList<Integer>) userProperties.get("controle_vegetativo");
                }
                // The threshold list must be at least as long as qtdes. Example: counts [4, 2, 0,
                // 0] with thresholds [2, 4, 1, 1] give [2.0, 0.5, 0, 0].
                for (int i = 0; i < qtdes.length; i++) {
                    result[i] = (float) (qtdes[i] * 1.0 / controle.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Obter o nível de controle par cada uma das pragas monitoradas.
     * @param amostragem Counter da amostragem.
     * @param cultura Cultura da amostragem.
     * @param fase Fase da amostragem.
     * @return Vetor de classes.
     */
    public float[] algumMonitoramentoAtingiuControle(List amostragem, String cultura, String fase) {
        // Null when initialize did not record this pair, and atingiuControle then handles that
        // case.
        Boolean fase_reprodutiva = mapFases.get(cultura+"-" + fase);
        // Slots 0 to 6 sum the rates per class. Slot 7 becomes 1 once Desfolha, Lagartas,
        // Vaquinhas, Sugadores or Outros reaches 1.
        float[] result_classes = new float[NUMERO_DE_CLASSES+1];

        int numero_de_pragas = amostragem.size();

        for (int j=0;j < numero_de_pragas;j++) {

            HashMap<String,Object> listRowData = (HashMap<String,Object>) amostragem.get(j);
            String cod = listRowData.get("praga_id").toString();
            // Checks the cache first, then the database. An id not found in the database is logged
            // and skipped.
            Document docPraga = getPragaFromMemCache(cod);
            if (docPraga==null) {
                docPraga = db.getExistingDocument(cod);
                if (docPraga!=null) {
                    addPragaToMemoryCache(cod,docPraga);
                } else {
                    Log.e(TAG, String.format("Unable to find cod:%s",cod));
                    continue;
                }
            }

            Integer tipo_praga = (Integer) docPraga.getProperty("tipo");
            float[] result = atingiuControle(docPraga, fase_reprodutiva, getQtdesFromMonitoramento(listRowData), 0);
            // Every rate of the pest adds to its class. Example: rates 0.6 and 0.5 for a Lagartas
            // pest make slot 1 equal 1.1 and set slot 7 to 1.
            for (float f : result) {
                result_classes[tipo_praga] = result_classes[tipo_praga] + f;
                if (result_classes[tipo_praga] >= 1) {
                    if (tipo_praga == DESFOLHA || tipo_praga == LAGARTA || tipo_praga == VAQUINHAS || tipo_praga == PERCEVEJO  || tipo_praga == OUTROS   ) {
                        result_classes[NUMERO_DE_CLASSES] = 1;
                    }
                }
            }
        }

        return result_classes;
    }

    /**
     * Builds the counts from qtdes_4 when present, and otherwise from qtde_1 and qtde_2. In both
     * cases, a positive qtde_1 or qtde_2 then replaces slot 0 or 1. Example: qtdes_4 [12, 3, 0, 0]
     * with qtde_1 = 4.0 and qtde_2 = 0 gives [4.0, 3.0, 0, 0].
     */
    private double[] getQtdesFromMonitoramento(HashMap<String, Object> listRowData) {
        List<Object> qtdes_4 = (List<Object>) listRowData.get("qtdes_4");
        double [] qtdes;
        if (qtdes_4==null) {
            qtdes = new double[]{Double.parseDouble(String.valueOf(listRowData.get("qtde_1"))), Double.parseDouble(String.valueOf(listRowData.get("qtde_2")))};
        } else {
            qtdes = new double[qtdes_4.size()];
            for (int i=0; i< qtdes_4.size();i++) {
                qtdes[i] = Double.parseDouble(String.valueOf(qtdes_4.get(i)));
            }
        }
        // qtde_1 and qtde_2 must be present, because String.valueOf(null) gives "null" and parsing
        // that throws.
        double v1 = Double.parseDouble(String.valueOf(listRowData.get("qtde_1")));
        qtdes[0] = v1>0 ? v1 : qtdes[0];
        double v2 = Double.parseDouble(String.valueOf(listRowData.get("qtde_2")));
        qtdes[1] = v2 > 0 ? v2 : qtdes[1];
        return qtdes;
    }
}
