/*
 * Shows the rows of a Couchbase Lite query as selectable cards in a RecyclerView, each card with a
 * date, a description, an area in hectares, a tag name and a thumbnail. The rows come from a
 * QueryEnumerator. The constructor either runs the query once or, in background mode, starts it as
 * a live query whose change listener swaps in new rows on the UI thread and calls
 * notifyDataSetChanged. While there are no rows, the adapter reports a single placeholder item
 * instead. For each bound card, an ImageLoadingTask loads the thumbnail off the UI thread. It
 * first tries a PNG in the cache directory and falls back to the document's "thumb.png"
 * attachment.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.Revision;
import com.takeoffandroid.multiselectrecyclergridview.SelectableAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AplicacoesAdapter extends SelectableAdapter<AplicacoesAdapter.ViewHolder> {

    protected static final String TAG =  "AplicacoesAdapter" ;
    private final Context context;
    /**
     * The query that feeds the rows. In background mode, a change listener is attached to it and
     * it is started; otherwise it is run once.
     */
    public LiveQuery query;
    /**
     * The current result set. It stays null until the first run or change event, and each
     * live-query change replaces it as a whole.
     */
    private QueryEnumerator enumerator;
    private OnItemClickListener clickListener;
    LayoutInflater inflater;

    /**
     * These are the view types. EMPTY_VIEW marks the single placeholder row reported while there
     * is nothing to show.
     */
    private static final int NORMAL_VIEW = 0 ;
    private static final int EMPTY_VIEW = 1;

    @Override
    public int getItemCount() {
        // A null or empty result still counts as one item, so the placeholder row can be shown.
        // For example, 0 rows gives a count of 1, while 5 rows gives 5.
        if(enumerator == null) return 1;
        if(enumerator.getCount() == 0) return 1;
        return enumerator.getCount() ;
    }

    /**
     * Returns the row's Document, or null when there is no enumerator or the row lookup throws,
     * for example for an out-of-range position. It returns Object, so callers must cast.
     */
    public Object getItem(int position) {
        Document document = null;
        try {
            if(enumerator != null)
                document = enumerator.getRow(position).getDocument();
        } catch (Exception e) {
            document =  null;
        }
        return document;

    }

    @Override
    public int getItemViewType(int position) {
        // This matches getItemCount: whenever the count is 1 only because of the placeholder, that
        // single position becomes EMPTY_VIEW. Any other type is treated as a normal card by
        // onCreateViewHolder.
        if(enumerator == null) return EMPTY_VIEW;
        if(enumerator.getCount() == 0) return EMPTY_VIEW;
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row's sequence number as its id. Only a NullPointerException is caught; for
        // example, a null enumerator is logged and gives id 0.
        try{
            return enumerator.getRow(position).getSequenceNumber();
        }catch (NullPointerException e){
            Log.e(TAG, "getItemId: ",e );
            return 0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aplicacoes_thumb_list, parent, false);
        // Both view types use the same layout, and the type only decides which part is visible.
        // Clearing the listeners on the placeholder stops taps on it from reaching the click
        // listener.
        ViewHolder holder = new ViewHolder(v);
        if (viewType == EMPTY_VIEW) {
            holder.empty.setVisibility(View.VISIBLE);
            holder.background.setVisibility(View.GONE);
            holder.v.setOnClickListener(null);
            holder.v.setOnLongClickListener(null);
        } else {
            holder.empty.setVisibility(View.GONE);
            holder.background.setVisibility(View.VISIBLE);
        }
        return holder;


    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The placeholder is recognised by its visible empty text and has no document to bind, so
        // binding ends here.
        if (holder.empty.getVisibility() != View.GONE) return;
        final Document doc;
        //get element from your dataset at this position
        //replace the contents of the view with that element
        doc = (Document) getItem(position);
        // If a property is missing, String.valueOf turns it into the text "null" in the labels
        // below.
        Map<String, Object> userProperties = doc.getUserProperties();
        Date date = dateUtils.getDateFromObject(userProperties.get("date"));
        // Formats the date in Brazilian Portuguese, using the short style for both the date and
        // the time.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale("pt","BR"));

        holder.data.setText(df.format(date));
        holder.descricao.setTag(doc.getId());
        // Every dash in the description becomes a line break, so "A-B" shows as "A" and "B" on two
        // lines.
        holder.descricao.setText(String.valueOf(userProperties.get("descricao")).replace("-","\n"));

        // area_m2 must hold a numeric value. It is divided by 10000 to convert square metres to
        // hectares, so 25000 becomes "2.50 ha", with the decimal separator set by the default
        // locale.
        Float area_m2 = Float.valueOf(String.valueOf(userProperties.get("area_m2")));
        holder.area.setText(String.format(Locale.getDefault(),"%.2f ha",area_m2 / 10000));
        holder.tag.setText(String.valueOf(userProperties.get("raw_tag_name")));

        // Selected positions, as tracked by SelectableAdapter, get a gray background, and all
        // others are reset to transparent because holders are reused.
        if (isSelected(position)) {
            holder.background.setBackgroundColor(Color.GRAY);
        } else {
            holder.background.setBackgroundColor(Color.TRANSPARENT);
        }
        // Each bind starts a new task on the serial executor, so thumbnails load one at a time in
        // bind order.
        ImageLoadingTask atask = new ImageLoadingTask();
        atask.holder = holder;
        atask.position = holder.getAdapterPosition();
        atask.doc = doc;
        // Tagging the thumb view with the bound position lets the task's onPostExecute drop a
        // bitmap when this holder has since been rebound to another row.
        holder.thumb.setTag( position);
        atask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The callbacks the list screen receives for taps on cards. Only onItemClick is called from
     * the ViewHolder in this adapter.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
        boolean onItemLongClick(View itemView, int position);
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder  implements
            View.OnClickListener, View.OnLongClickListener {

        public TextView data;
        public TextView descricao;
        public TextView area;
        public TextView tag;
        public ImageView thumb;
        public LinearLayout background;
        public String id;
        /**
         * The placeholder text. Its visibility is what tells onBindViewHolder that a holder is the
         * empty row.
         */
        private final TextView empty;
        public View v;

        /**
         * Looks up the card's child views once and registers the holder itself as the click and
         * long-click handler of the whole card.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            data = (TextView) itemView.findViewById(R.id.dataTextView);
            descricao = (TextView) itemView.findViewById(R.id.descTextView);
            area = (TextView) itemView.findViewById(R.id.areaTextView);
            tag = (TextView) itemView.findViewById(R.id.tagTextView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            background = (LinearLayout) itemView.findViewById(R.id.background);
            empty = (TextView) itemView.findViewById(R.id.emptyText);
            v = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the current adapter position. RecyclerView gives NO_POSITION (-1) here if the
            // holder is no longer tied to a row.
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so it does not also produce a click.
            return true;
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AplicacoesAdapter(Context context, LiveQuery query, Boolean bgLoad) {
        // bgLoad is unboxed in the if below, so it must not be null.
        this.query = query;
        this.context = context;

        // In background mode, the enumerator stays null until the live query's first change event,
        // so the placeholder shows in the meantime.
        if(bgLoad){
            class UpdateData extends AsyncTask<String, Void, String> {
                protected void onPostExecute(String result) {
                }
                @Override
                protected String doInBackground(String... params) {
                    // The listener is called off the UI thread. It therefore posts to the
                    // Activity's UI thread, which requires the context to be an Activity.
                    AplicacoesAdapter.this.query.addChangeListener(new LiveQuery.ChangeListener() {
                        @Override
                        public void changed(final LiveQuery.ChangeEvent event) {
                            ((Activity) AplicacoesAdapter.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Replacing the enumerator and notifying together on the UI
                                    // thread keeps getItemCount and the RecyclerView in step.
                                    enumerator = event.getRows();
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    // Starting the query after adding the listener makes sure the first result set
                    // also reaches the listener.
                    AplicacoesAdapter.this.query.start();
                    return "a";
                }
            }
            new UpdateData().execute("ops");
        }else{
            try {
                // Without background mode, the query runs synchronously on the calling thread. If
                // it fails, the enumerator stays null and only the placeholder is shown.
                enumerator = this.query.run();
                notifyDataSetChanged();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemCLickListener( OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Loads one card's thumbnail in the background and applies it on the UI thread only if the
     * card still shows the same position.
     */
    public class ImageLoadingTask extends AsyncTask {
        Document doc = null;
        ViewHolder holder = null;
        int position;
        private Bitmap bmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                if(bmp == null) {
                    File path = context.getCacheDir();
                    // The cache key is the document id followed by its current revision id, for
                    // example "abc" plus "2-x" gives "abc2-x.png". A new revision therefore misses
                    // the old cached file and reloads from the attachment.
                    File cacheFile = new File(path.getPath() + "/" + doc.getId() + doc.getCurrentRevisionId() + ".png");
                    // BitmapFactory returns null when the file is absent or cannot be decoded,
                    // which sends control to the attachment path.
                    bmp = BitmapFactory.decodeFile(String.valueOf(cacheFile));
                    if (bmp == null) {
                        Log.i(TAG, "Procurando imagem no CB:" + doc.getId());
                        Revision r = doc.getCurrentRevision();
                        // If a document has no "thumb.png" attachment, bmp stays null and the
                        // card's image is cleared in onPostExecute.
                        Attachment a = r.getAttachment("thumb.png");
                        if(a != null)
                            try {
                                InputStream is = a.getContent();
                                try {
                                    bmp = BitmapFactory.decodeStream(is);
                                } finally {
                                    is.close();
                                }
                                FileOutputStream out = null;
                                out = new FileOutputStream(cacheFile);
                                try {
                                    // Writes the decoded attachment to the cache file so that
                                    // later binds of the same revision read it from disk. PNG
                                    // output is lossless, so the quality value of 100 has no
                                    // effect.
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                                    Log.i(TAG, "Salvando imagem no disco");
                                } finally {
                                    out.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else {
                        Log.i(TAG, "Achei a imagem no disco:" + doc.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AplicacoesAdapter", "Falha gerando a view da praga");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                // position is the adapter position at bind time, and the tag is the bind position;
                // the image is applied only while they match. Any exception here, including a
                // non-Integer tag, is swallowed.
                if(((Integer) holder.thumb.getTag()) == position){
                    if(bmp != null){
                        holder.thumb.setImageBitmap(bmp);
                    }else{
                        holder.thumb.setImageBitmap(null);
                    }
                }
                // Drops the document reference once the task is done with it.
                doc = null;
            }catch (Exception e){
            }
        }
    }

}
