/*
 * Binds the rows of a Couchbase Lite query of sampling documents into a RecyclerView, each row
 * showing an hour, several progress bars and, when the group changes, a header label. The
 * constructor either runs the query once or starts it live; live changes are debounced by one
 * second before the row snapshot is swapped and the list refreshed. Binding builds the header
 * labels on the calling thread and decides whether to offer deletion. It then hands the document
 * to a background AsyncTask that computes the hour and a status array, whose result is applied
 * only if the holder still sits at the position it was started for. Field and client documents
 * looked up for labels are kept in two LRU caches shared across binds.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AmostragemPragasAdapter_v2 extends RecyclerView.Adapter<AmostragemPragasAdapter_v2.ViewHolder> {
    protected static final String TAG = "AmostragensPragasADP";
    /**
     * View type used when the query has rows; EMPTY_VIEW below marks the single placeholder row
     * shown while the snapshot is empty.
     */
    private static final int USUAL_VIEW = 1;
    private static final int EMPTY_VIEW = 0;
    /**
     * Chooses both the row layout in onCreateViewHolder and the label format in getItemType: false
     * gives a "date - cultura - fase" header, true a two-line client/field header.
     */
    private final Boolean recentes;
    private final AmostragemPragasStatusHelper ash;
    public android.view.View.OnClickListener clickListener;
    public LiveQuery query;
    protected LayoutInflater inflater;
    /**
     * Current row snapshot from the query; null until the first run or refresh, which getCount
     * treats as zero rows.
     */
    private QueryEnumerator enumerator;
    private Database db;
    /**
     * When true, adapter positions are read from the end of the snapshot, so with 5 rows position
     * 0 maps to row 4 and position 4 to row 0.
     */
    private boolean reverse;
    /**
     * Main-thread handler whose pending callbacks are cleared on every live-query change, giving
     * the debounce in the constructor.
     */
    private Handler h = null;
    /**
     * Both caches hold up to 80 entries each, since LruCache counts every entry as size 1 unless
     * sizeOf is overridden.
     */
    private LruCache<String, String> cliente_cache;
    private LruCache<String, String> contorno_cache;
    private int position;
    private Context context;
    private int selectedPosition;

    public AmostragemPragasAdapter_v2(Context ctx, LiveQuery query, Boolean shouldNotifyChanges, Boolean recentes, AmostragemPragasStatusHelper ash, boolean reverse) {
        this.recentes = recentes;
        this.ash = ash;
        db = query.getDatabase();
        inflater = LayoutInflater.from(ctx);
        cliente_cache = new LruCache<>(80);
        contorno_cache = new LruCache<>(80);
        this.reverse = reverse;
        this.query = query;
        // context belongs to this adapter instance.
        context = ctx;
        h = new Handler(Looper.getMainLooper());

        // Live mode requires ctx to be an Activity, because outRunnable casts it to post the
        // refresh through runOnUiThread.
        if (shouldNotifyChanges) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Replacing the snapshot and calling notifyDataSetChanged in the same
                    // UI-thread step keeps getCount and the bound rows consistent.
                    enumerator = AmostragemPragasAdapter_v2.this.query.getRows();
                    notifyDataSetChanged();
                }
            };
            final Runnable outRunnable = new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(r);
                }
            };

            query.addChangeListener(new LiveQuery.ChangeListener() {
                @Override
                public void changed(LiveQuery.ChangeEvent event) {
                    // Dropping any pending refresh before posting a new one means a burst of
                    // changes yields a single refresh 1000 ms after the last change.
                    if (h != null) h.removeCallbacksAndMessages(null);

                    h.postDelayed(outRunnable, 1000);
                }
            });

            query.start();
        } else {
            try {
                // Without live updates the query runs once here and the snapshot never changes
                // afterwards.
                enumerator = query.run();
                this.notifyDataSetChanged();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Counts real rows only; getItemCount adds the placeholder row on top of this.
     */
    public int getCount() {return enumerator == null ? 0 : enumerator.getCount(); }

    public Object getItem(int position) {
        if (!reverse)
            return enumerator != null ? enumerator.getRow(position).getDocument() : null;
        else
            return enumerator != null ? enumerator.getRow(getCount() - position - 1).getDocument() : null;

    }

    @Override
    public long getItemId(int position) {
        // A null snapshot makes getRow throw NullPointerException, which is logged and turned into
        // id 0.
        try {
            if (!reverse) {
                return enumerator.getRow(position).getSequenceNumber();
            } else {
                return enumerator.getRow(getCount() - position - 1).getSequenceNumber();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "getItemId: ", e);
            return 0;
        }
    }

    /** Stops the live query. */
    public void invalidate() {
        if (query != null)  query.stop();
    }

    /**
     * Builds the group label used to decide where headers appear; any failure in the outer try
     * yields the empty string, which still compares equal between neighbouring failed rows.
     */
    private String getItemType(int position) {
        String type = "";
        try {
            Map<String, Object> props =  ((Document)getItem(position)).getProperties();
            if (!recentes) {
                type = props.get("cultura").toString() + " - " + props.get("fase").toString();
                Date date = new Date();
                Object time = props.get("date_time");
                // date_time holds seconds stored either as Double or Integer; a Double is
                // truncated, so 1500000000.7 becomes 1500000000, then times 1000L gives
                // milliseconds.
                date.setTime(((time.getClass().equals(Double.class)) ? ((Double) time).intValue() : (Integer) time) * 1000L);
                type = DateFormat.format("dd/MM/y", date) + " - " + type;
            } else {
                // Produtor - Talhão
                String contorno_id = props.get("contorno_id").toString();
                Document contorno = null;
                Document cliente;
                String nomeCliente, cultura, fase;

                try {
                    // The field document is looked up in the cache first and fetched from the
                    // database only on a miss.
                    contorno = (Document) getItemFromMemCache(contorno_cache, contorno_id);

                    if(contorno == null) {
                        contorno = db.getExistingDocument(contorno_id);
                        // LruCache rejects a null value with NullPointerException, so a missing
                        // document is never cached; the exception lands in the catch below and
                        // contorno stays null.
                        addItemToMemoryCache(contorno_cache, contorno_id, contorno);
                    }
                } catch (Exception e) {
                    Log.e("APRA", "Contorno: " + contorno_id + "- Amostragem id:" + props.get("_id"));
                }

                cliente = null;
                try {
                    // With contorno null this line throws, leaving cliente null, and the label
                    // falls back to the "Produtor" placeholder.
                    String cliente_id = contorno.getProperty("cliente_id").toString();
                    cliente = (Document) getItemFromMemCache(cliente_cache, cliente_id);

                    if(cliente == null) {
                        cliente = db.getExistingDocument(cliente_id);
                        addItemToMemoryCache(cliente_cache, cliente_id, cliente);
                    }
                } catch (Exception e) {
                    Log.e("APRA", "Produtor: not found");
                }

                cultura = props.get("cultura").toString();
                fase = props.get("fase").toString();
                Date date = new Date();
                Object time = props.get("date_time");
                date.setTime(((time.getClass().equals(Double.class)) ? ((Double) time).intValue() : (Integer) time) * 1000L);
                try {
                    nomeCliente = cliente != null ? cliente.getProperty("nome").toString() : "Produtor";
                    // Produces "client - field" on the first line and "date - cultura - fase" on
                    // the second, substituting placeholder words for whichever document is
                    // missing.
                    return String.format("%s - %s\n%s - %s - %s", nomeCliente, (contorno != null) ? contorno.getProperty("descricao").toString(): "Talhão", DateFormat.format("dd/MM/y", date), cultura, fase);
                } catch (Exception e) {
                    Log.e("APRA", "Usando Produtor-Talhão como nome- Amostragem id:" + props.get("_id"));
                    // Reached when a found document lacks the nome or descricao property; both
                    // names are then replaced by placeholders.
                    type = String.format("%s - %s\n%s - %s - %s", "Produtor", "Talhão", DateFormat.format("dd/MM/y", date), cultura, fase);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Item position: " + position + " não existe");
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // Reports one item when there are no rows so the placeholder view has a slot to occupy.
        return getCount() == 0 ? 1 : getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether rows exist, so every position shares one view type at a
        // time.
        return getCount() == 0 ? EMPTY_VIEW : USUAL_VIEW;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case EMPTY_VIEW:
                // The placeholder is built in code rather than inflated, and its text changes
                // after a delay.
                view = noItems("Carregando monitoramentos...");
                break;
            case USUAL_VIEW:
                int res = (recentes) ? R.layout.monitoramento_pragas_list_row_recents_v2 : R.layout.monitoramento_pragas_list_row_by_field;
                view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        }
        return new ViewHolder(view);
    }

    private View noItems(String text) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT,LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        final TextView emptyView = new TextView(context);
        emptyView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT,LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(context.getResources().getColor(R.color.primary_dark));
        emptyView.setText(text);
        // After 5 seconds the loading text becomes "Nenhum monitoramento"; once rows arrive,
        // notifyDataSetChanged replaces this view with real rows.
        emptyView.postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyView.setText("Nenhum monitoramento");
            }
        }, 5 * 1000L);
        emptyView.setTextSize(12);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setGravity(Gravity.CENTER);
        layout.setGravity(Gravity.CENTER);
        layout.addView(emptyView);
        return layout;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder.getItemViewType() == USUAL_VIEW) {
            // The row content stays hidden behind the spinner until PragasAdapterDataLoader
            // delivers its result in onPostExecute.
            holder.loaderProgress.setVisibility(View.VISIBLE);
            holder.rowLayout.setVisibility(View.GONE);
            holder.rowLayoutSeparator.setVisibility(View.GONE);

            final String currentLabel, previousLabel;
            currentLabel = getItemType(position);
            // A header is drawn when this label differs from the previous row's, so both labels
            // are computed now and passed to the background task.
            previousLabel = (position > 0) ? getItemType(position - 1) : "";

            // Tagging the view with its holder lets the shared clickListener find the row that was
            // clicked.
            holder.itemView.setTag(R.id.view_tag, holder);
            holder.itemView.setOnClickListener(clickListener);

            try {
                // Only layouts that contain the delete button reach this block; the button starts
                // invisible so a recycled row never keeps a previous row's visibility.
                if (holder.deleteButton != null) {
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                    final Map<String, Object> prop = ((Document) getItem(position)).getUserProperties();
                    Log.v(TAG, prop.toString());
                    final String deviceId = String.valueOf(prop.get("device_id"));

                    // The delete option appears only when the document's device_id matches this
                    // device's id and its owner matches the current user.
                    if(deviceId != null && Constants.getUniquePsuedoID().equals(deviceId)) {
                        final String currentUserId = ash.app.getCurrentUserId();

                        if (prop.get("owner").toString().equals(currentUserId)) {
                            Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_delete_forever);
                            img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                            holder.deleteButton.setBackground(img);

                            holder.deleteButton.setVisibility(View.VISIBLE);
                            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The position is read at click time, so the delete targets
                                    // the row's current place even if rows moved after binding.
                                    final int position = holder.getAdapterPosition();
                                    deleteDocumentAtPosition(position);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "R:" + recentes + " " + e.getMessage());
            }

            /* Loads asynchronously cell data */
            PragasAdapterDataLoader task = new PragasAdapterDataLoader();
            // Running on the thread pool lets rows load in parallel rather than one after another
            // on the serial default executor; position is passed as the bound position checked in
            // onPostExecute.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getItem(holder.getAdapterPosition()), holder, currentLabel, previousLabel, ash, position);
        }
    }

    /**
     * Asks for confirmation before deleting; cancelling, refusing or failing calls
     * notifyItemChanged so the row is rebound in its prior state.
     */
    public void deleteDocumentAtPosition(final int position) {
        try {
            final Document doc = (Document)getItem(position);
            final Map<String, Object> prop = doc.getProperties();
            final String deviceId = String.valueOf(prop.get("device_id"));
            if(deviceId != null && Constants.getUniquePsuedoID().equals(deviceId)) {
                // Double.valueOf on the string form accepts both Integer and Double timestamps,
                // converting seconds to milliseconds.
                Date date = new Date(Double.valueOf(prop.get("date_time").toString()).longValue() * 1000);
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Apagar monitoramento?")
                    .setMessage("Tem certeza que deseja apagar o monitoramento de:" + date.toLocaleString())
                    .setPositiveButton("Apagar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting item from database; the list updates when the query refreshes
                            try {
                                UnsavedRevision rev = doc.createRevision();
                                // The new revision replaces all other fields, keeping only
                                // _deleted plus the channels and owner copied from the current
                                // properties.
                                Map<String,Object> toRemove = new HashMap<>();
                                toRemove.put("_deleted", true);
                                toRemove.put("channels", prop.get("channels"));
                                toRemove.put("owner", prop.get("owner"));
                                rev.setProperties(toRemove);
                                rev.save();
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                                e.printStackTrace();
                                notifyItemChanged(position);
                                new AlertDialog.Builder(context)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("Atenção")
                                    .setMessage("Não foi possível apagar o monitoramento")
                                    .setNeutralButton("Ok", null)
                                    .show();
                            }
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyItemChanged(position);
                        }
                    });

                    builder.show();
            } else {
                // Rows from another device get an explanatory dialog instead of a confirmation.
                notifyItemChanged(position);
                new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Atenção")
                    .setMessage("Só é possível apagar monitoramentos criados neste dispositivo e criados em uma versão maior do que 1.8.8")
                    .setNeutralButton("Ok", null)
                    .show();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteDocumentAtPosition: " + position, e);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing the listeners stops a recycled view from keeping closures that point at the
        // holder and document it showed before.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(null);
        if(holder.deleteButton != null) {
            holder.deleteButton.setOnClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Stores only when the key is absent, so the first value cached for a key is kept until
     * evicted.
     */
    public void addItemToMemoryCache(LruCache cache, Object key, Object value) {
        if(getItemFromMemCache(cache, key) == null) {
            cache.put(key, value);
        }
    }

    public Object getItemFromMemCache(LruCache cache, Object key){
        return cache.get(key);
    }

    /**
     * Exposes the field cache for lookups by id from outside the adapter.
     */
    public Object getContornoFromMemCache(String key) {
        return contorno_cache.get(key);
    }

    /**
     * Exposes the client cache for lookups by id from outside the adapter.
     */
    public Object getClienteFromMemCache(String key) {
        return cliente_cache.get(key);
    }

    /**
     * Static, so a running task keeps no reference to the adapter. The result array is [holder,
     * hour, arr, currentLabel, previousLabel, boundPosition]. A null result leaves the row showing
     * its spinner.
     */
    public static class PragasAdapterDataLoader extends AsyncTask<Object, Object, Object[]> {
        @Override
        protected Object[] doInBackground(Object[] objects) {
            Thread.currentThread().setName("Loading MonitoramentoPragas View");
            try {
                Document doc = (Document) objects[0];
                ViewHolder holder = (ViewHolder) objects[1];
                String currentLabel = (String) objects[2];
                String previousLabel = (String) objects[3];
                AmostragemPragasStatusHelper ash = (AmostragemPragasStatusHelper) objects[4];
                Integer boundPosition = (Integer) objects[5];

                holder.getAdapterPosition();

                Map<String, Object> docProp = doc.getProperties();
                Date date = new Date();
                Object time = docProp.get("date_time");
                date.setTime(((time.getClass().equals(Double.class)) ? ((Double) time).intValue() : (Integer) time) * 1000L);
                String hour = (String) DateFormat.format("HH:mm", date);
                // If the formatted text still contains the literal "HH", the hour number from the
                // Date is substituted for it.
                hour = hour.contains("HH") ? hour.replace("HH", String.valueOf(date.getHours())) : hour;

                List<Map<String, Object>> monitoramentos = (List<Map<String, Object>>) docProp.get("monitoramentos");
                // The helper returns one value per class and, at index NUMERO_DE_CLASSES, a value
                // that decides the row colour below.
                float[] arr = ash.algumMonitoramentoAtingiuControle(monitoramentos, Objects.requireNonNull(docProp.get("cultura")).toString(), docProp.get("fase").toString());

                Object[] ret = new Object[6];
                ret[0] = holder;
                ret[1] = hour;
                ret[2] = arr;
                ret[3] = currentLabel;
                ret[4] = previousLabel;
                ret[5] = boundPosition;

                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onBackground: Erro, será que sumiu tudo?");
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] ret) {
            if(ret != null) {
                ViewHolder holder = (ViewHolder) ret[0];
                int currentPosition = (Integer) ret[5];
                String hour = (String) ret[1];
                float[] arr = (float[]) ret[2];
                String currentLabel = (String) ret[3];
                String previousLabel = (String) ret[4];

                try {
                    // Drops the result when the holder was rebound to another position meanwhile,
                    // so a slow task cannot overwrite a newer row.
                    if(holder.getAdapterPosition() != currentPosition) return;

                    holder.loaderProgress.setVisibility(View.GONE);
                    holder.rowLayout.setVisibility(View.VISIBLE);
                    // The first row always shows a header; later rows show one only where the
                    // label changes.
                    if (currentPosition == 0 || !currentLabel.equals(previousLabel)) {
                        holder.separator.setText(currentLabel);
                        holder.rowLayoutSeparator.setVisibility(View.VISIBLE);
                    } else {
                        holder.rowLayoutSeparator.setVisibility(View.GONE);
                    }

                    // A positive value at this index selects one background colour, otherwise
                    // another; the hour text is set the same way in both cases.
                    if (arr[AmostragemPragasStatusHelper.NUMERO_DE_CLASSES] > 0.0f) {
                        holder.rowLayout.setBackgroundColor(Color.parseColor("#FF6666"));
                        holder.textView.setText(hour);
                    } else {
                        holder.rowLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
                        holder.textView.setText(hour);
                    }

                    for (int j = 0; j < AmostragemPragasStatusHelper.NUMERO_DE_CLASSES; j++) {
                        switch (j) {
                            case 0:
                                // Each fraction is scaled to a percentage, so 0.42 sets progress
                                // 42.
                                holder.progressBar2.setProgress((int) (arr[j] * 100));
                                break;
                            case 1:
                                holder.progressBar3.setProgress((int) (arr[j] * 100));
                                break;
                            case 3:
                                holder.progressBar4.setProgress((int) (arr[j] * 100));
                                break;
                            case 4:
                                holder.progressBar5.setProgress((int) (arr[j] * 100));
                                break;
                            case 5:
                                holder.progressBar6.setProgress((int) (arr[j] * 100));
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro, não foi possível renderizar item");
                    e.printStackTrace();
                }
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar6;
        public TextView separator;
        public LinearLayout rowLayoutSeparator;
        public TextView textView;
        public ProgressBar progressBar5;
        public ProgressBar progressBar4;
        public ProgressBar progressBar3;
        public ProgressBar progressBar2;
        public LinearLayout rowLayout;
        public ProgressBar loaderProgress;
        private final ImageButton deleteButton;

        /**
         * findViewById returns null for ids absent from the inflated layout, which is why
         * deleteButton is checked before use.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.text1);
            separator = (TextView) itemView.findViewById(R.id.separator);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.rowLayout);
            rowLayoutSeparator = (LinearLayout) itemView.findViewById(R.id.rowLayoutSeparator);
            progressBar2 = (ProgressBar) itemView.findViewById(R.id.progressBar2);
            progressBar3 = (ProgressBar) itemView.findViewById(R.id.progressBar3);
            progressBar4 = (ProgressBar) itemView.findViewById(R.id.progressBar4);
            progressBar5 = (ProgressBar) itemView.findViewById(R.id.progressBar5);
            progressBar6 = (ProgressBar) itemView.findViewById(R.id.progressBar6);
            loaderProgress = (ProgressBar) itemView.findViewById(R.id.loaderProgress);

            deleteButton = (ImageButton) itemView.findViewById(R.id.deleteButton);
        }
    }
}
