/*
 * Spinner adapter over producer documents from a live query, plus a static helper that creates
 * such documents. The closed spinner shows only the producer's name. Dropdown rows add alternating
 * shading and, once updateAreas has supplied a map, the producer's area in hectares. Both views
 * reuse recycled rows through a ViewHolder kept in the view tag.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ProdutoresAdapter extends LiveQueryAdapter {

    LayoutInflater inflater;
    private HashMap<String, Float> areas;

    protected static final String TAG = "ProdutoresAdapter";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.v(TAG, "Title clicked, row " + ((Integer) view.getTag()).intValue());
        }
    };

    public ProdutoresAdapter(Context context, LiveQuery liveQuery, Boolean listening) {
        super(liveQuery, listening);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Creates and saves a new "cliente" document, with the cpf doubling as username. Ownership
     * goes to the signed-in user id, or to the device pseudo-id when there is none, and that same
     * value is the only entry of shared_with. created_at is the current time in UTC, with
     * milliseconds and a literal Z. Save failures are only logged, so callers get no signal.
     */
    public static void createProdutor(String nome,String cpf, Context context) {
        String dataString;
        SimpleDateFormat _sdfTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        _sdfTimeStamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar currDate = GregorianCalendar.getInstance();
        dataString = _sdfTimeStamp.format(currDate.getTime());

        Application mLite = (Application) context.getApplicationContext();
        Document document = mLite.getDatabase().createDocument();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("type","cliente");
        properties.put("nome",nome);
        properties.put("cpf", cpf);
        properties.put("username",cpf);
        if (mLite.getCurrentUserId()!=null) {
            properties.put("owner", mLite.getCurrentUserId());
            String[] groups = {mLite.getCurrentUserId()};
            properties.put("shared_with", groups);
        } else {
            properties.put("owner", Constants.getUniquePsuedoID());
            String[] groups = {Constants.getUniquePsuedoID()};
            properties.put("shared_with", groups);
        }
        properties.put("created_at", dataString);
        properties.put("device_id", Constants.getUniquePsuedoID());
        try {
            document.putProperties(properties);
            com.couchbase.lite.util.Log.d(TAG, "Created new produtor with id: %s", document.getId());
        } catch (CouchbaseLiteException e) {
            com.couchbase.lite.util.Log.e(TAG, "Erro criando produtor");
            e.printStackTrace();
        }
    }

    /**
     * Replaces the inflater so rows inflated afterwards use the given context; rows already
     * created are unchanged.
     */
    public void setContext(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (convertView == null) {
            v = inflater.inflate(R.layout.spinner_item_custom, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) v.findViewById(R.id.spinner_item_textview);
            holder.areaView = (TextView) v.findViewById(R.id.spinner_item_areaview);
            // The area label is hidden in the closed spinner, and this method never shows it.
            holder.areaView.setVisibility(View.GONE);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        // Set item views based on your views and data model

        try {
            // A missing name blanks the text instead of crashing, and the error is logged.
            Document produtor = (Document) getItem(position);
            holder.textView.setText(produtor.getProperty("nome").toString());
        } catch (Exception e) {
            holder.textView.setText("");
            Log.e(TAG, "exception pegando o nome do produtor", e);
        }

        return v;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View rowView = convertView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.spinner_large_row, null);
            holder = new ViewHolder();
            holder.layout = (LinearLayout) rowView.findViewById(R.id.LinearLayout1);
            holder.textView = (TextView) rowView.findViewById(R.id.spinner_item_textview);
            holder.areaView = (TextView) rowView.findViewById(R.id.spinner_item_areaview);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar7);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        // Set item views based on your views and data model

        try {
            Document produtor = (Document) getItem(position);
            holder.textView.setText(produtor.getProperty("nome").toString());

            // Odd positions are light gray and even ones white, reset on every bind for recycled
            // rows.
            if (position % 2 == 1) {
                holder.layout.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.layout.setBackgroundColor(Color.WHITE);
            }

            // Both views are reset on every bind, so a recycled row does not keep the area of an
            // earlier producer.
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.areaView.setVisibility(View.INVISIBLE);
            if (areas != null) {
                // The area map is keyed by the string form of a one-element list; for example, id
                // "abc" looks up "[abc]".
                List<String> key = Arrays.asList(produtor.getId());
                Float areaCoto = areas.get(key.toString());
                if (areaCoto != null) {
                    // Areas are divided by 10000 and shown with one decimal as hectares: 25000
                    // becomes "2.5 ha".
                    holder.areaView.setText(String.format("%.1f ha", areaCoto / 10000));
                    holder.areaView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            // Failures are reported to Firebase crash reporting with the document id, and the row
            // is still returned, possibly partly filled.
            Document document = (Document) getItem(position);
            FirebaseCrash.log("ProdutoresAdapter Dropdown error: "+document.getId());
            FirebaseCrash.report(e);

        }

        return rowView;
    }

    private static class ViewHolder
    {
        public TextView textView;
        public ImageView imageView;
        public LinearLayout layout;
        public ProgressBar progressBar;
        public TextView areaView;
    }


    /**
     * The map is held by reference and read on each dropdown bind. This method does not redraw
     * anything, so rows already visible change only when rebound.
     */
    public void updateAreas(HashMap<String, Float> areas) {
        this.areas = areas;
    }
}
