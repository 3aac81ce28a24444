/*
 * Presents contorno documents from a live query in a spinner. The closed view shows only the
 * description. Drop-down rows add the area in hectares, an alternating background and an icon
 * whose visibility is decided off the UI thread. A static helper also saves a new contorno
 * document built from a polygon and a client map. Items come from LiveQueryAdapter's getItem and
 * are cast to Couchbase Lite Documents.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.GeoPT;
import com.evmero.pojo.XY;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Spinner adapter for the talhões returned by a LiveQuery.
 */
public class TalhoesAdapter extends LiveQueryAdapter {

    protected static final String TAG = "TalhoesAdapter";
    /**
     * Used by both views for inflation and to reach the Application for the background check;
     * setContext swaps it, so rows bound later use the new context.
     */
    LayoutInflater inflater;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int rowNumber = (Integer)v.getTag();
            Log.v(TAG,"Title clicked, row "+rowNumber);
        }
    };

    /**
     * getView fills only textView and areaView; the drop-down path also fills layout, imageView
     * and progressBar, which stay null in holders made by getView.
     */
    private static class ViewHolder {
        public LinearLayout layout;
        public ImageView imageView;
        public ProgressBar progressBar;
        public String talhao_id;
        public TextView textView;
        public TextView areaView;
    }

    // CONSTRUTOR
    public TalhoesAdapter(Context context, LiveQuery query, Boolean orderByDateAndHour) {
        // orderByDateAndHour is passed unchanged to LiveQueryAdapter.
        super(query,orderByDateAndHour);
        inflater = LayoutInflater.from(context);
    }

    public static void createTalhao(String descricao, HashMap<String, Object> mCliente, GeoFeatureCollection polygon, Context c) {
        // created_at is the current instant formatted in UTC with milliseconds and a literal Z
        // suffix, matching the zone set on the next line.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = GregorianCalendar.getInstance();
        String date = df.format(calendar.getTime());

        Application app = (Application)c.getApplicationContext();
        Database database = app.getDatabase();
        Document document = database.createDocument();
        Map<String, Object> properties = new HashMap<String, Object>();

        try {
            // Every stored property is derived from the polygon and the client map. The center is
            // the polygon's center wrapped as a GeoPT, and the area is stored as getArea returns
            // it, which the drop-down later divides by 10000.
            polygon.validate();
            properties.put("type", "contorno");
            properties.put("polygon", polygon.featureToMap());
            XY xy = polygon.getCenter();
            properties.put("center", new GeoPT(new Float[]{ xy.x, xy.y }).featureToMap());
            properties.put("area", polygon.getArea());
            properties.put("descricao", descricao);
            properties.put("cliente_id", mCliente.get("_id"));
            properties.put("owner",mCliente.get("owner"));
            // Channels pair the client's cpf with the signed-in user id, or with the device pseudo
            // ID when no user is set. cpf must be non-null, since toString is called on it and a
            // NullPointerException is not among the caught exceptions.
            if (app.getCurrentUserId()!=null)
                properties.put("channels", new String[]{mCliente.get("cpf").toString(),app.getCurrentUserId()});
            else
                properties.put("channels", new String[]{mCliente.get("cpf").toString(),Constants.getUniquePsuedoID()});
            properties.put("created_at", date);
            properties.put("device_id",Constants.getUniquePsuedoID());

            // Failures of putProperties or of the JSON conversion are logged here and not
            // rethrown.
            document.putProperties(properties);

            com.couchbase.lite.util.Log.d(TAG, "Created talhão with id: %s", document.getId());
        } catch (CouchbaseLiteException e) {
            com.couchbase.lite.util.Log.e(TAG,"Erro criando talhao");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Erro criando JSON");
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_custom, null);

            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.spinner_item_textview);
            viewHolder.areaView = (TextView) convertView.findViewById(R.id.spinner_item_areaview);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Recupera documento
        Document document = (Document) getItem(position);
        try {
            // The closed spinner hides the area, and a missing descricao leaves an empty label
            // instead of failing.
            viewHolder.areaView.setVisibility(View.GONE);
            viewHolder.textView.setText(document.getProperty("descricao").toString());
        } catch (Exception e) {
            viewHolder.textView.setText("");
            Log.e(TAG, "Erro lendo descricao do talhao", e);
        }
        return convertView;
    }

    public void setContext(Context context){
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_large_row, null);

            viewHolder = new ViewHolder();
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.LinearLayout1);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.spinner_item_textview);
            viewHolder.areaView = (TextView) convertView.findViewById(R.id.spinner_item_areaview);
            viewHolder.areaView.setVisibility(View.VISIBLE);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView2);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar7);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            // Recupera documento
            Document document = (Document) getItem(position);

            // Show area
            float area = Float.parseFloat(document.getProperty("area").toString());
            // Dividing by 10000 gives the hectare figure the label shows: a stored area of 25000
            // becomes 2.5 and prints as "2.5 ha", with the decimal separator of the default
            // locale.
            area/=10000;
            String areaStr = String.format(Locale.getDefault(), "%.1f ha", area);
            viewHolder.areaView.setText(areaStr);

            // Show TALHAO name
            viewHolder.textView.setText(document.getProperty("descricao").toString());

            // Odd positions get light grey and even ones white, the reverse of the permission
            // list.
            int itemBgColor = (position % 2 == 1) ? Color.LTGRAY : Color.WHITE;
            // set item background selectors
            viewHolder.layout.setBackgroundColor(itemBgColor);
            // A new task starts on every bind, including rebinds of a recycled row. Its fields
            // must be set before execute, because the task reads them both in the background and
            // on completion.
            UpdateImage updateImage = new UpdateImage();
            updateImage.img = viewHolder.imageView;
            updateImage.talhaoId = document.getId();
            updateImage.app = (Application)this.inflater.getContext().getApplicationContext();
            updateImage.pb = viewHolder.progressBar;
            updateImage.execute();
        } catch (Exception e) {
            viewHolder.textView.setText("");
            viewHolder.areaView.setText("");
            Log.e(TAG, "Erro lendo talhao", e);
        }
        return convertView;
    }

    /**
     * Checks off the UI thread whether dbUtils reports a book for the talhão. Then, on the UI
     * thread, it hides the progress bar and shows the image only when that check is true.
     */
    class UpdateImage extends AsyncTask<Void, Void, Boolean> {
        public ImageView img;
        public String talhaoId;
        public Application app;
        public ProgressBar pb;

        @Override
        protected Boolean doInBackground(Void... p) {
            return dbUtils.hasBookFromTalhao(app, talhaoId);
            }

        @Override
        protected void onPostExecute(Boolean result) {
            pb.setVisibility(View.INVISIBLE);
            if (result)
                img.setVisibility(View.VISIBLE);
            else
                img.setVisibility(View.INVISIBLE);
        }
    }
}
