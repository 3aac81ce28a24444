/*
 * Shows query rows for contorno documents in a spinner by reading each row's descricao, and can
 * create a new contorno document for a client row. Rows are recycled through a ViewHolder kept in
 * the view tag, and the two views differ in how they handle a failed read.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class TalhoesArrayAdapter extends ArrayAdapter<QueryRow> {
    private static final String TAG = "TalhoesArrayAdapter";
    private final Context context;
    private List<QueryRow> list;
    /**
     * Used only by createTalhao to create new documents.
     */
    private final Database database;

    private static class ViewHolder {
        TextView label;
    }

    public TalhoesArrayAdapter(Context context, int resource, int textViewResourceId, List<QueryRow> objects, Database database) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.database = database;
    }

    /**
     * Channels are the fixed "sampleuser", the given owner and the client's username. The client
     * document must therefore have a username, or toString throws before anything is saved.
     * cliente_id copies the client's _id property.
     */
    public void  createTalhao(final String descricao, final QueryRow mCliente, final String owner) {
        // created_at is the current time in UTC with milliseconds and a literal Z suffix.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        UUID uuid = UUID.randomUUID();
        Calendar calendar = GregorianCalendar.getInstance();
        long timeSinceEpoch = calendar.getTimeInMillis();
        String date = df.format(calendar.getTime());

        Document document = this.database.createDocument();
        Map<String, Object> properties = new HashMap<String, Object>();

        properties.put("type", "contorno");
        properties.put("descricao", descricao);
        properties.put("cliente_id", mCliente.getDocument().getProperty("_id"));
        properties.put("owner",owner);
        properties.put("channels", new String[]{"sampleuser",owner,mCliente.getDocument().getProperty("username").toString()});
        properties.put("created_at", date);

        try {
            document.putProperties(properties);
            // notifyDataSetChanged only redraws the rows the adapter already holds; it does not
            // add the new document to them.
            this.notifyDataSetChanged();
            Log.d(TAG, "Created talhão with id: %s", document.getId());
        } catch (CouchbaseLiteException e) {
            Log.e(TAG,"Erro criando talhao");
            e.printStackTrace();
        }

    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) vg.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.spinner_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.label = (TextView) v.findViewById(R.id.spinner_item_textview);
            v.setTag(viewHolder);
        }
        QueryRow row = this.getItem(position);
        // Reads from the current revision. A missing "descricao" throws here, while the drop-down
        // view logs the error and clears the label.
        SavedRevision rev = row.getDocument().getCurrentRevision();
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.label.setText(rev.getProperty("descricao").toString());
        return v;
    }

    @Override
    public View getDropDownView(int position, View v, ViewGroup vg) {
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) vg.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The drop-down inflates the larger row layout but reuses the same single-label
        // ViewHolder.
        v = inflater.inflate(R.layout.spinner_large_row, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.label = (TextView) v.findViewById(R.id.spinner_item_textview);
        v.setTag(viewHolder);
    }

    QueryRow row = this.getItem(position);
    try {
        Document document = row.getDocument();
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.label.setText(document.getProperty("descricao").toString());
    } catch (Exception e) {
        ((ViewHolder) v.getTag()).label.setText("");
        Log.e(TAG, "Erro lendo descricao do talhao", e);
    }
    return v;
}

}
