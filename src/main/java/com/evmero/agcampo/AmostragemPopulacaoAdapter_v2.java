/*
 * Binds a Couchbase Lite query of population samplings to a RecyclerView. The constructor either
 * starts a LiveQuery, whose change bursts lead to one refresh on the UI thread, or runs the query
 * once. Both paths fill the enumerator that all counts and lookups read. Each row shows the hour
 * and plants per meter and per hectare computed from its document. A header appears above the
 * first row of each group, built from the sampling date and the linked plantio document. Rows made
 * on this device by the current user get a delete button that confirms and then saves a deleted
 * revision. With no rows, one placeholder row is shown.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AmostragemPopulacaoAdapter_v2 extends RecyclerView.Adapter<AmostragemPopulacaoAdapter_v2.ViewHolder> {
    protected static final String TAG = "AmostragensPopulacaoADP";
    protected LayoutInflater inflater;
    /**
     * Always false here. When true, getItem and getItemId would read rows from the end: with 5
     * rows, position 0 maps to row 4.
     */
    private final boolean reverse;
    /**
     * Null until the first query result. getCount reports 0 while it is null.
     */
    private QueryEnumerator enumerator;
    public LiveQuery query;
    private Handler h = null;
    public OnItemClickListener  clickListener;
    private LruCache<String, String> cliente_cache;
    private LruCache<String, String> contorno_cache;
    private Context context;
    private int selectedPosition;
    private int position;
    private static final int EMPTY_VIEW = 0;
    private static final int USUAL_VIEW = 1;
    private Database db;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The live argument picks the mode: true keeps a live query with change updates, false runs
     * the query once.
     */
    public AmostragemPopulacaoAdapter_v2(Context context, final LiveQuery queryParam, Boolean live) {
        // The database is taken from the query, so both must belong to the same database.
        this.db = queryParam.getDatabase();
        this.reverse = false;
        this.inflater = LayoutInflater.from(context);
        this.cliente_cache = new LruCache<>(80);
        this.contorno_cache = new LruCache<>(80);
        this.query = queryParam;
        this.context = context;
        h = new Handler(Looper.getMainLooper());

        // Live mode casts the context to Activity to post updates on the UI thread, so that mode
        // needs an Activity context.
        if (live) {
            final Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    enumerator = query.getRows();
                    notifyDataSetChanged();
                }
            };
            final Runnable outRunnable = new Runnable() {
                @Override
                public void run() {
                    ((Activity) AmostragemPopulacaoAdapter_v2.this.context).runOnUiThread(updateRunnable);
                }
            };
            query.addChangeListener(new LiveQuery.ChangeListener() {
                @Override
                public void changed(LiveQuery.ChangeEvent event) {
                    // Each change cancels any pending refresh and schedules a new one after 1000
                    // ms. A burst of changes less than a second apart causes only one getRows and
                    // notifyDataSetChanged.
                    if (h != null) h.removeCallbacksAndMessages(null);
                    h.postDelayed(outRunnable, 1000);
                }
            });
            query.start();
        } else {
            try {
                // One-time mode reads the rows once. On failure the enumerator stays null and the
                // list shows the placeholder row.
                enumerator = query.run();
                notifyDataSetChanged();
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Error:", e);
                e.printStackTrace();
            }
        }
    }

    public int getCount() {
        return enumerator == null ? 0 : enumerator.getCount();
    }

    public Object getItem(int position) {
        if (!reverse)
            return enumerator != null ? enumerator.getRow(position).getDocument() : null;
        return enumerator != null ? enumerator.getRow(getCount() - position - 1).getDocument() : null;
    }

    @Override
    public long getItemId(int position) {
        try {
            if (!reverse)
                return enumerator.getRow(position).getSequenceNumber();
            return enumerator.getRow(getCount() - position - 1).getSequenceNumber();
        } catch (NullPointerException e) {
            // O enumerator não aponta para uma linha.
            Log.e(TAG, "getItemId: ", e);
            return 0;
        }

    }

    /**
     * Stops the live query's change updates. The enumerator keeps its last rows.
     */
    public void invalidate() {
        if (query != null) query.stop();
    }

    /**
     * Builds the group header text: the sampling date, then culture, cultivar and spacing from the
     * linked plantio document, then population, planting date and phase. If any property is
     * missing or unparsable, the fixed text "Plantio" is returned. Rows that fail this way
     * therefore share one group.
     */
    private String getItemType(int position) {
        try {
            Document doc = (Document) getItem(position);
            String id_plantio = doc.getProperty("plantio_id").toString();
            Document plantio = doc.getDatabase().getExistingDocument(id_plantio);
            String cultura = doc.getProperty("cultura").toString();
            String fase = doc.getProperty("fase").toString();
            String cultivar = plantio.getProperty("cultivar").toString();
            float populacao = Float.parseFloat(plantio.getProperty("populacao").toString());
            float espacamento = Float.parseFloat(plantio.getProperty("espacamento").toString());
            Object dataPlantio = plantio.getProperty("data_plantio");
            CharSequence data_plantio = DateFormat.format("dd/MM/y", dateUtils.getDateFromMSObject(dataPlantio));
            String plantio_info = cultura + " - "
                    + cultivar + String.format(" - %.0f cm", espacamento) +
                    String.format("\n%.2f pl/m - %s - %s", populacao, data_plantio, fase);
            Date dateMonitoramento = new Date();
            Object timeMonitoramento = doc.getProperty("date_time");
            // date_time can come back as Double or Integer. A Double is cut to an int before being
            // scaled from seconds to milliseconds.
            if (timeMonitoramento.getClass().equals(Double.class))
                timeMonitoramento = ((Double) timeMonitoramento).intValue();
            dateMonitoramento.setTime(((Integer) timeMonitoramento).longValue() * 1000);
            return DateFormat.format("dd/MM/y", dateMonitoramento) + " - " + plantio_info;
        } catch (Exception e) {
            Log.e(TAG, "Exception on getItemType");
        }
        return "Plantio";
    }

    @Override
    public int getItemCount() {
        // Reports one item when the query has no rows, so the single EMPTY_VIEW placeholder is
        // drawn instead of an empty list.
        return getCount()==0 ? 1 : getCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (getCount() == 0) {
            return EMPTY_VIEW;
        }
        return USUAL_VIEW;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public LinearLayout rowLayout;
        public TextView rowLayoutSeparator;
        public TextView text1;
        public TextView textView;
        private final ImageButton deleteButton;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.textView);
            text1 = (TextView) v.findViewById(R.id.text1);
            rowLayoutSeparator = (TextView) v.findViewById(R.id.separator);
            rowLayout = (LinearLayout) v.findViewById(R.id.rowLayout);
            deleteButton = (ImageButton) v.findViewById(R.id.deleteButton);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The row's Document comes from the tag set in onBindViewHolder, not from a
                // position lookup.
                Document item =  (Document) view.getTag();
                clickListener.onItemClick(item);
            }
        }


    }

    public interface OnItemClickListener {
        void onItemClick(Document item);
    }

    /**
     * Deletes only samplings whose device_id matches this device's id. Other rows are rebound with
     * notifyItemChanged and a warning dialog is shown. Any error while reading the row is logged
     * and ignored.
     */
    public void deleteDocumentAtPosition(final int position){
        try {
            final Document doc = (Document) AmostragemPopulacaoAdapter_v2.this.getItem(position);
            final Map prop = doc.getProperties();
            String device = String.valueOf(prop.get("device_id"));
            if ((device == null || !Constants.getUniquePsuedoID().equals(device))){
                notifyItemChanged(position);
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Atenção")
                        .setMessage("Só é possível apagar monitoramentos criados neste dispositivo e criados em uma versão maior do que 1.8.8")
                        .setNeutralButton("Ok", null)
                        .show();
            }else {
                // date_time is in seconds and is read through Double before being scaled to
                // milliseconds.
                Date date = new Date(Double.valueOf(prop.get("date_time").toString()).longValue() * 1000);
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Apagar monitoramento?")
                        .setMessage("Tem certeza que deseja apagar o monitoramento de:" + date.toLocaleString())
                        .setPositiveButton("Apagar", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Saves a new revision that marks the document deleted and
                                    // keeps only channels and owner from the old properties.
                                    UnsavedRevision newRev = doc.createRevision();
                                    Map<String, Object> newProperties = new HashMap<String, Object>();
                                    newProperties.put("_deleted", true);
                                    newProperties.put("channels", prop.get("channels"));
                                    newProperties.put("owner", prop.get("owner"));
                                    newRev.setProperties(newProperties);
                                    newRev.save();
                                    // The live query refresh removes the row and redraws the list.
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                    e.printStackTrace();
                                    // On failure the row is rebound so it stays shown unchanged,
                                    // and the user is told the delete failed.
                                    notifyItemChanged(position);
                                    new AlertDialog.Builder(context)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle("Atenção")
                                            .setMessage("Não foi possível apagar o monitoramento.")
                                            .setNeutralButton("Ok", null)
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling rebinds the row so it returns to its normal state.
                                notifyItemChanged(position);
                            }
                        })
                        .show();
            }
        } catch (Exception e){
            Log.e(TAG, "ignored");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case EMPTY_VIEW:
                // The placeholder says loading at first and changes to "Nenhum monitoramento"
                // after 5000 ms, whether or not the load has finished by then.
                view = noItems("Carregando monitoramentos...");
                break;
            case USUAL_VIEW:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.monitoramento_populacao_list_item, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    private View noItems(String msg) {
        LinearLayout view = new LinearLayout(this.context);
        view.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        final TextView emptyView = new TextView(this.context);
        emptyView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(context.getResources().getColor(R.color.primary_dark));
        emptyView.setText(msg);

        emptyView.postDelayed(new Runnable() {
            public void run() {
                emptyView.setText("Nenhum monitoramento");
            }
        }, 5000);
        emptyView.setTextSize(12);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setGravity(Gravity.CENTER);
        view.setGravity(Gravity.CENTER);
        view.addView(emptyView);
        return view;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Placeholder holders get no binding, since they lack the row views.
        if (holder.getItemViewType() == USUAL_VIEW) {
            holder.itemView.setOnClickListener(holder);
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.rowLayoutSeparator.setVisibility(View.GONE);
            // The header of the previous position is also computed, so each bind reads two rows
            // and their plantio documents.
            final String itemType = getItemType(position);
            final String itemTypeAnterior = position > 0 ? getItemType(position - 1) : "";
            holder.itemView.setTag(getItem(position));
            try {
                if (holder.deleteButton!=null) {
                    // Holders are recycled, so the button is hidden first. It is shown again only
                    // when the device_id matches this device and owner equals the CurrentUserId
                    // preference.
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                    Document doc = (Document) getItem(position);
                    Map prop = doc.getUserProperties();
                    Log.v(TAG, prop.toString());
                    String device = String.valueOf(prop.get("device_id"));
                    if (device != null && Constants.getUniquePsuedoID().equals(device)) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        String ID_USUARIO_TMP = sp.getString("CurrentUserId", "");
                        String owner = prop.get("owner").toString();
                        if (owner != null && owner.equals(ID_USUARIO_TMP)) {
                            Drawable deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_forever);
                            deleteIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                            holder.deleteButton.setBackground(deleteIcon);
                            holder.deleteButton.setVisibility(View.VISIBLE);
                            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the holder's adapter position at click time, so the
                                    // right row is deleted even after earlier rows have moved.
                                    AmostragemPopulacaoAdapter_v2.this.deleteDocumentAtPosition(holder.getAdapterPosition());
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Date data = new Date();
                Document doc = (Document) getItem(position);
                Object datetime_data = doc.getProperty("date_time");
                if (datetime_data.getClass().equals(Double.class))
                    datetime_data = ((Double) datetime_data).intValue();
                Integer datetime = (Integer) datetime_data;
                data.setTime(datetime * 1000L);

                CharSequence data_string = DateFormat.format("dd/MM/y", data);
                String hora = (String) DateFormat.format("HH:mm", data);
                // If the formatter leaves the literal HH pattern in its output, the hour from the
                // Date is put in its place.
                if (hora.contains("HH"))
                    hora = hora.replace("HH", String.valueOf(data.getHours()));

                holder.rowLayoutSeparator.setVisibility(View.GONE);
                // A header is shown on the first row and on each row whose header text differs
                // from the previous row's. Rows that follow with the same text are grouped under
                // it.
                if (position == 0) {
                    holder.rowLayoutSeparator.setText(itemType);
                    holder.rowLayoutSeparator.setVisibility(View.VISIBLE);
                } else if (!itemTypeAnterior.equals(itemType)) {
                    holder.rowLayoutSeparator.setText(itemType);
                    holder.rowLayoutSeparator.setVisibility(View.VISIBLE);
                } else {
                    holder.rowLayoutSeparator.setVisibility(View.GONE);
                }

                doc = (Document) getItem(position);
                float plantas = Float.parseFloat(doc.getProperty("plantas").toString());
                float distancia = Float.parseFloat(doc.getProperty("distancia").toString());
                float espacamento = Float.parseFloat(doc.getProperty("espacamento").toString());
                //(1 - Plantas por metro)
                espacamento = espacamento / 100F;
                float plantas_metro = plantas / distancia;
                // (2 - Plantas por hectare)
                float plantas_hectare = (plantas_metro / espacamento) * 10000F;
                holder.text1.setText(String.format("%.2f pl/m - %.0f pl/ha", plantas_metro, plantas_hectare));
                holder.textView.setText(hora);
            } catch (Exception e) {
                Log.e(TAG, "Erro renderizando item", e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clears the click listeners on recycle so the view does not keep a reference to its old
        // holder.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }
}
