/*
 * Lists pest-sampling documents from a live query, optionally in reverse order, with a header row
 * wherever the grouping text changes. getView works out the header text for the current and
 * previous rows on the UI thread. It then passes the document, holder, texts and status helper to
 * PragasAdapterDataLoader on the serial executor. The loader computes the time text and the
 * per-class control levels in the background. Its onPostExecute fills the holder only if the
 * holder still shows the same position. In recentes mode, headers include producer and field
 * names, read through two LRU caches of linked documents keyed by id.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AmostragensPragasAdapter extends LiveQueryAdapter {

    protected LayoutInflater inflater;

    protected static final String TAG = "AmostragensPragasADP";
    private final Boolean recentes;
    private final AmostragemPragasStatusHelper ash;
    private final boolean reverse;

    // Declare a LruCache
    LruCache<String, String> contorno_cache;
    LruCache<String, String> cliente_cache;
    private Database db;

    /**
     * Puts the value only when no entry exists for the key, so an entry that is already cached
     * keeps its value. The preceding get also marks that entry as most recently used.
     */
    public void addItemToMemoryCache(LruCache cache, Object key, Object value) {
        if (getItemFromMemCache(cache, key) == null) {
            cache.put(key, value);
        }
    }

    public Object getItemFromMemCache(LruCache cache, Object key) {
        return cache.get(key);
    }

    public AmostragensPragasAdapter(Context context, LiveQuery liveQuery, Boolean contornosLoaded, Boolean recentes, AmostragemPragasStatusHelper ash, boolean reverse) {
        super(liveQuery, context, contornosLoaded);
        this.recentes = recentes;
        this.ash = ash;
        db = liveQuery.getDatabase();
        inflater = LayoutInflater.from(context);

        // LruCache counts each entry as size 1 by default, so each cache keeps at most 80
        // documents. The values actually stored are Document objects, put through the raw-typed
        // helpers above.
        final int cacheSize = 80;

        cliente_cache = new LruCache<String, String>(cacheSize);
        contorno_cache = new LruCache<String, String>(cacheSize);


        this.reverse = reverse;
    }

    @Override
    public Object getItem(int position) {
        // With reverse, position p maps to row getCount()-1-p. For example, with 10 rows, position
        // 0 reads row 9. A null enumerator yields null.
        if (!reverse)
            return (this.enumerator != null) ? this.enumerator.getRow(position).getDocument() : null;
        else
            return (this.enumerator != null) ? this.enumerator.getRow(getCount() - position -1).getDocument() : null;
    }

    @Override
    public long getItemId(int position) {
        // The row's sequence number serves as the item id, using the same reverse mapping as
        // getItem. A NullPointerException is logged and gives id 0.
        try {
            if (!reverse)
                return this.enumerator.getRow(position).getSequenceNumber();
            else
                return this.enumerator.getRow(getCount() - position -1).getSequenceNumber();
        }catch (NullPointerException e){
            Log.e(TAG,"getItemId: ",e);
            return 0;
        }
    }

    /**
     * Without recentes the header is "date - cultura - fase". With recentes it is "producer -
     * field\ndate - cultura - fase". The producer and field are found by following contorno_id to
     * the field document and its cliente_id to the producer document. A failure outside the inner
     * try blocks returns an empty string.
     */
    private String getItemType(int position) {
        String itemText = "";

        try {

            Document doc = (Document) getItem(position);

            Map<String, Object> docProps = doc.getProperties();

            dbUtils.getNumericFase(String.valueOf(docProps.get("cultura")), String.valueOf(docProps.get("fase")));

            if (!recentes) {
                itemText = docProps.get("cultura").toString() + " - " + docProps.get("fase").toString();
                Date date = new Date();
                Object da = docProps.get("date_time");
                if (da.getClass().equals(Double.class)) da = ((Double) da).intValue();
                date.setTime(((Integer) da).longValue() * 1000);

                itemText = android.text.format.DateFormat.format("dd/MM/y", date).toString() + " - " + itemText;
            } else {

                Document contornoDoc = null;
                String contorno_id = docProps.get("contorno_id").toString();

                // Looks up the cache first and only then the database. If the lookup fails,
                // contornoDoc stays null and the header uses "Talhão".
                try{
                    contornoDoc = (Document) getItemFromMemCache(contorno_cache,contorno_id);
                    if (contornoDoc==null) {
                        contornoDoc = db.getExistingDocument(contorno_id);
                        addItemToMemoryCache(contorno_cache,contorno_id,contornoDoc);
                    }
                }catch (Exception e){
                    Log.e("APRA", "Contorno: " + contorno_id);
                }

                Document clienteDoc = null;
                try {
                    // When contornoDoc is null this throws, which is caught, so clienteDoc stays
                    // null and the header uses "Produtor".
                    String cliente_id = contornoDoc.getProperty("cliente_id").toString();
                    clienteDoc = (Document) getItemFromMemCache(cliente_cache,cliente_id);
                    if (clienteDoc==null) {
                        clienteDoc = db.getExistingDocument(cliente_id);
                        addItemToMemoryCache(cliente_cache,cliente_id,clienteDoc);
                    }
                }catch (Exception e){
                    Log.e("APRA", "Produtor: not found");
                }

                String cultura = docProps.get("cultura").toString();
                String fase = docProps.get("fase").toString();

                Date date = new Date();
                Object da = docProps.get("date_time");
                if (da.getClass().equals(Double.class)) da = ((Double) da).intValue();
                date.setTime(((Integer) da).longValue() * 1000);

                // A linked document without a nome or descricao property throws here. Both names
                // then fall back to "Produtor" and "Talhão".
                try {
                    itemText = String.format("%s - %s\n%s - %s - %s",
                            clienteDoc != null? clienteDoc.getProperty("nome").toString() : "Produtor",
                            contornoDoc != null? contornoDoc.getProperty("descricao").toString() : "Talhão",
                            android.text.format.DateFormat.format("dd/MM/y", date),
                            cultura,
                            fase
                    );
                }catch (Exception e){
                    Log.e("APRA", "Usando Produtor-Talhão como nome");
                    itemText = String.format("%s - %s\n%s - %s - %s",
                            "Produtor",
                            "Talhão",
                            android.text.format.DateFormat.format("dd/MM/y", date),
                            cultura,
                            fase
                    );
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            Log.e(TAG,"onPostExecute: Erro, será que sumiu tudo?");
        }

        return itemText;
    }

    private static class ViewHolder {
        public TextView textView;
        public TextView separator;
        public LinearLayout rowLayout;
        public LinearLayout rowLayoutSeparator;
        public ProgressBar progressBar2;
        public ProgressBar progressBar3;
        public ProgressBar progressBar4;
        public ProgressBar progressBar5;
        public ProgressBar progressBar6;
        public ProgressBar loaderProgress;
        /**
         * Records the position this holder was last bound to. The loader compares it with its own
         * position to drop results for recycled views.
         */
        public int position;
    }

    ;

    /**
     * Static, so it holds no adapter reference. doInBackground expects its arguments in this
     * order: document, position, holder, current header, previous header, status helper.
     */
    public static class PragasAdapterDataLoader extends AsyncTask<Object, Object, Object[]> {

        @Override
        protected Object[] doInBackground(Object[] objects) {
            Thread.currentThread().setName("Loading MonitoramentoPragas View");

            Document doc = (Document)objects[0];
            int position = (int)objects[1];
            ViewHolder vh = (ViewHolder) objects[2];
            String atual = (String)objects[3];
            String anterior = (String)objects[4];
            AmostragemPragasStatusHelper ash = (AmostragemPragasStatusHelper) objects[5];

            try {

                Date date = new Date();
                Map<String, Object> docProps = doc.getProperties();
                Object da = docProps.get("date_time");
                if (da.getClass().equals(Double.class)) da = ((Double) da).intValue();
                // date_time is in seconds, as Double or Integer. A Double is truncated before it
                // is scaled to milliseconds.
                date.setTime(((Integer) da).longValue() * 1000);

                String ohora = android.text.format.DateFormat.format("HH:mm", date).toString();

                if (ohora.contains("HH")) ohora = ohora.replace("HH", date.getHours() + "");

                // Returns one fraction per class. The entry at index NUMERO_DE_CLASSES above 0
                // makes onPostExecute paint the row red.
                float[] ret = ash.algumMonitoramentoAtingiuControle((List<Map<String, Object>>) docProps.get("monitoramentos"), docProps.get("cultura").toString(), docProps.get("fase").toString());

                // onPostExecute reads these values back by index in this order.
                return new Object[]{vh,position,ohora,ret,atual,anterior};
            }catch (Exception e){
                Log.e(TAG,"onBackground: Erro, será que sumiu tudo?");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object[] objects) {
            if (objects!=null) {
                ViewHolder vh = (ViewHolder)objects[0];
                int position = (int)objects[1];

                String ohora = (String)objects[2];;
                float[] ret = (float[])objects[3];;
                String atual = (String)objects[4];
                String anterior = (String)objects[5];
                try {
                    // The view may have been rebound to another position while the task ran. In
                    // that case the result is dropped, so it cannot overwrite the newer row.
                    if (vh.position != position) return;
                    vh.loaderProgress.setVisibility(View.GONE);
                    vh.rowLayout.setVisibility(View.VISIBLE);

                    // Shows the separator on row 0, or when the header differs from the previous
                    // row's header.
                    if (position != 0 && atual.equals(anterior)) {
                        vh.rowLayoutSeparator.setVisibility(View.GONE);
                    } else {
                        vh.separator.setText(atual);
                        vh.rowLayoutSeparator.setVisibility(View.VISIBLE);
                    }

                    if (ret[AmostragemPragasStatusHelper.NUMERO_DE_CLASSES] > 0) {
                        vh.rowLayout.setBackgroundColor(Color.parseColor("#FF6666"));
                        vh.textView.setText(ohora);
                    } else {
                        vh.rowLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
                        vh.textView.setText(ohora);
                    }


                    // Each fraction is scaled to a whole percentage by truncation, for example
                    // 0.756 becomes 75. progressBar2 to progressBar6 take class indices 0, 1, 3, 4
                    // and 5.
                    for (int i = 0; i < AmostragemPragasStatusHelper.NUMERO_DE_CLASSES; i++) {
                        switch (i) {
                            case 0:
                                vh.progressBar2.setProgress((int) (ret[i] * 100));
                                break;
                            case 1:
                                vh.progressBar3.setProgress((int) (ret[i] * 100));
                                break;
                            case 3:
                                vh.progressBar4.setProgress((int) (ret[i] * 100));
                                break;
                            case 4:
                                vh.progressBar5.setProgress((int) (ret[i] * 100));
                                break;
                            case 5:
                                vh.progressBar6.setProgress((int) (ret[i] * 100));
                                break;
                        }
                    }

                }catch (Exception e){
                    Log.e(TAG,"onPostExecute: Erro, será que sumiu tudo?");
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;

        if (convertView == null) {
            // recentes rows and per-field rows use different layouts. Both must contain every view
            // id looked up below.
            if (this.recentes)
                convertView = inflater.inflate(R.layout.monitoramento_pragas_list_fragment, parent,false);
            else
                convertView = inflater.inflate(R.layout.monitoramento_pragas_list_row_by_field, parent,false);

            vh = new ViewHolder();

            vh.textView = (TextView) convertView.findViewById(R.id.text1);
            vh.separator = ((TextView) convertView.findViewById(R.id.separator));
            vh.rowLayout = ((LinearLayout) convertView.findViewById(R.id.rowLayout));
            vh.rowLayoutSeparator = ((LinearLayout) convertView.findViewById(R.id.rowLayoutSeparator));

            vh.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);
            vh.progressBar3 = (ProgressBar) convertView.findViewById(R.id.progressBar3);
            vh.progressBar4 = (ProgressBar) convertView.findViewById(R.id.progressBar4);
            vh.progressBar5 = (ProgressBar) convertView.findViewById(R.id.progressBar5);
            vh.progressBar6 = (ProgressBar) convertView.findViewById(R.id.progressBar6);
            vh.loaderProgress = (ProgressBar) convertView.findViewById(R.id.loaderProgress);

            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // The position is set before the loader starts so that its check in onPostExecute holds.
        // The row content stays hidden behind the spinner until the results arrive.
        vh.position = position;
        vh.loaderProgress.setVisibility(View.VISIBLE);
        vh.rowLayout.setVisibility(View.GONE);
        vh.rowLayoutSeparator.setVisibility(View.GONE);

        // Encontrar tipo do item
        String atual = getItemType(position);
        // Row 0 has no previous row. The loader shows the separator at position 0 regardless of
        // this value.
        String anterior = "";
        if (position > 0) {
            anterior = getItemType(position - 1);
        }

        // SERIAL_EXECUTOR runs the loaders one at a time in submission order. Only the
        // calculations in doInBackground run off the UI thread; getItemType has already run here.
        new PragasAdapterDataLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,getItem(position),position,vh,atual,anterior,ash);

        return convertView;
    }

}
