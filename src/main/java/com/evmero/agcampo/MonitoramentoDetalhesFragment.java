/*
 * Shows the details of one pest-monitoring sample: header text read from database documents, a
 * table of per-point counts built from a SumarioAmostragens, and a map with the field contour and
 * numbered sample markers. onCreateView loads the producer, field and sample documents, prepares
 * the MapView and wires the share button, and onActivityCreated starts the doTheHeavyLifting task
 * on the summary. That task fetches the pest documents off the UI thread, then fills tlHeader and
 * tlData from the same data and wires the flip button between table and map. createDetalhesTable
 * fills amostrasLL in date order, and startMap reads it to place markers, so the table must be
 * built before the map is shown. The summary must be set through setSummary or restored from saved
 * state before onActivityCreated runs.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.couchbase.lite.Document;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.heatmaps.WeightedLatLng;
import com.evmero.pojo.Contorno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself with getMapAsync both in onCreateView and after each table
 * rebuild; onMapReady keeps only the first map it gets.
 */
public class MonitoramentoDetalhesFragment extends Fragment implements OnMapReadyCallback, IBtShare
{

    /**
     * Height cap, in pixels, for getBitmapFromView; a taller view is scaled down, so a
     * 4000-pixel-tall view is drawn at scale 0.5.
     */
    private static final int MAX_HEIGHT = 2000;
    private float minX, minY, maxX, maxY;
    /**
     * Sample document fetched in onCreateView from the "amostragem_id" argument; only its
     * "cultura" and "fase" properties are read, for the header text.
     */
    private Document amostragem;

    /**
     * Recreated empty on each background run whose summary has averages, as are dataValues and
     * markersWLatLng.
     */
    private ArrayList<LatLng> dataPoints;
    private ArrayList<Float> dataValues;

    private String prev_text, prev_title;

    private ArrayList<WeightedLatLng> markersWLatLng;

    private float[][] pca_valor;
    private int[] tipos;

    private Tracker tracker;
    /**
     * Root view inflated in onCreateView and returned to the framework.
     */
    private View mView;
    /**
     * Fragment arguments; onCreateView reads "produtorId", "talhaoId", "date_time" and
     * "amostragem_id" from it, and the share code reads "date_time" again when building the
     * message.
     */
    private Bundle bundle;
    /**
     * Field contour built from the field document; its bounding box gives contorno_bounds and its
     * GeoJSON is drawn by startMap.
     */
    private Contorno contorno;
    private ScrollView sv;
    private LinearLayout innerLayout;

    /**
     * At most one progress dialog is kept here; replacePublicDialog dismisses the current one
     * before it shows another.
     */
    private ProgressDialog gPD;

    /**
     * Flips between the table and the view that showNext reveals, which is the one paired with
     * startMap; the flip button's label records which one is on screen.
     */
    private ViewSwitcher viewSwitcher;
    /**
     * Set once by onMapReady and null until then; startMap and the map branch of the share code
     * call it without a check, so they rely on onMapReady having run first.
     */
    private GoogleMap map;
    /**
     * Bounds of the field contour, used to centre the camera in startMap and to fit it on the
     * first camera change.
     */
    private LatLngBounds contorno_bounds;
    private ArrayList<LatLng> contorno_gmap;
    /**
     * One entry per sampled place, in date order, labelled with its zero-based index as text;
     * filled by createDetalhesTable and read by startMap.
     */
    private ArrayList<AmostraLL> amostrasLL;
    /**
     * Created empty by doInBackground; startMap adds every option it holds after the numbered
     * sample markers.
     */
    private ArrayList<MarkerOptions> markers;
    /**
     * MapView whose lifecycle calls are forwarded from the fragment's onResume, onPause,
     * onDestroy, onLowMemory and onSaveInstanceState.
     */
    private MapView map_view;
    /**
     * Holds the same cells as tlData but shows only the two header rows, since createDetalhesTable
     * fills both tables from one summary.
     */
    private TableLayout tlHeader;

    private TableLayout tlData;
    /**
     * Share button; its click hides itself and the flip button, then posts share_screen_runnable,
     * which shows them again when done.
     */
    public Button btShare;

    /**
     * Source data for the table, the markers and the map info windows; it is restored from the
     * "summary" key of saved state and written back in onSaveInstanceState.
     */
    private SumarioAmostragens summary;

    private String TAG = "MonDetalhesFragment";

    /**
     * Reads the default display's metrics through the window manager and returns its width in
     * pixels.
     */
    private static int getScreenWidth(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Same lookup as getScreenWidth, returning the height in pixels.
     */
    private static int getScreenHeight(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Landscape means strictly wider than tall, so a square display counts as portrait.
     */
    private boolean isLandscape(Context c) {
        return getScreenWidth(c) > getScreenHeight(c);
    }

    /**
     * Background loader whose doInBackground runs on a worker thread and whose onPostExecute runs
     * on the UI thread to build both tables. Callers set activity and context before execute, as
     * both call sites here do, and showAll is false unless set. An AsyncTask runs only once, so
     * each toggle of the switch creates a new instance.
     */
    private class doTheHeavyLifting extends AsyncTask<SumarioAmostragens, Void, Void> {
        /**
         * activity supplies the Application in doInBackground; context is used to create every
         * view in the tables.
         */
        Activity activity;
        Context context;
        /**
         * Number of sample points, taken from the size of placeColIdx; it sets how many numbered
         * columns the header has and how wide the spans are.
         */
        private int nPts;

        /**
         * When false, rows of a pest whose averages are all zero are hidden instead of shown.
         */
        public boolean showAll=false;

        /**
         * Pest document ID to its document, fetched once in the background so createDetalhesTable
         * can read names, sizes and control levels on the UI thread.
         */
        private HashMap<String, Document> pragas;
        private Application application;

        @Override
        protected Void doInBackground(SumarioAmostragens... arg0)
        {
            // Only the first summary passed to execute is used.
            SumarioAmostragens sumarioAmostragens= arg0[0];
            application =(Application) activity.getApplication();
            // Replaced before the emptiness check, so the list exists even when the summary is
            // empty.
            amostrasLL = new ArrayList<AmostraLL>();
            // Only a summary with averages rebuilds the collections and fetches the pest
            // documents; an empty one only logs an error.
            if(sumarioAmostragens.averages.size()>0) {
                nPts = sumarioAmostragens.placeColIdx.size();
                Log.w(TAG, "Monitoramentos:" + nPts);
                markers = new ArrayList<MarkerOptions>();
                dataPoints = new ArrayList<LatLng>();
                dataValues = new ArrayList<Float>();
                markersWLatLng = new ArrayList<WeightedLatLng>();

                pragas = new HashMap<String, Document>();
                // One database lookup per pest row key in the summary.
                for (String pragaDocId: sumarioAmostragens.pragaRowIdx.keySet()) {
                    Document praga_doc = application.getDatabase().getExistingDocument(pragaDocId);
                    pragas.put(pragaDocId,praga_doc);
                }
                Log.d(TAG,"UFA");

            }else{
                Log.e(TAG,"um sumário vazio?");
            }

            return null;
        }

        /**
         * Builds the table into tabela from the fragment's summary; with headers_only the two
         * header rows are visible and every data row is hidden at zero height, and without it the
         * header rows are hidden at zero height and the data rows show. Hidden, non-GONE rows
         * still take part in column measurement, so both tables get matching column widths.
         */
        void createDetalhesTable(TableLayout tabela,boolean headers_only) {
            // Reads the fragment's field, not the argument given to doInBackground.
            SumarioAmostragens sumarioAmostragens = summary;

            // Clears earlier rows so a rerun after toggling the switch replaces the table instead
            // of appending to it.
            tabela.removeAllViews();

            // First header row: a blank cell followed by a "Pontos" cell that starts at column 2
            // and spans nPts+1 columns.
            TableRow tr = new TableRow(context);
            TextView tv = new TextView(context);
            TableRow.LayoutParams lp = new TableRow.LayoutParams();
            lp.column=0;
            lp.span=2;
            tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            tr.addView(tv);
            tv = new TextView(context);
            tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            lp = new TableRow.LayoutParams();
            lp.column=2;
            lp.span = nPts+1;
            tv.setLayoutParams(lp);
            tv.setText("Pontos");
            tv.setBackgroundResource(R.drawable.report_divider);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(null, Typeface.BOLD);
            tr.addView(tv);
            // The header table shows this row; the data table keeps it invisible at zero height.
            if(headers_only){
                tr.setVisibility(View.VISIBLE);
                tabela.addView(tr);
            } else {
                tr.setVisibility(View.INVISIBLE);
                tabela.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0));
            }
            tr.setBackgroundColor(getResources().getColor(android.R.color.white));
            // Second header row: "Praga", "Tamanho", one numbered column per point, then "Média"
            // and "Controle"; with nPts of 3 it holds 1, 2 and 3, so seven cells in all.
            tr = new TableRow(context);
            tr.setBackgroundResource(R.drawable.report_divider);
            tv = new TextView(context);
            tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            tv.setText("Praga");
            tv.setBackgroundResource(R.drawable.report_divider);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(null, Typeface.BOLD);
            tr.addView(tv);
            tv = new TextView(context);
            tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            tv.setText("Tamanho");
            tv.setBackgroundResource(R.drawable.report_divider);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(null, Typeface.BOLD);
            tr.addView(tv);

            for (int i = 0; i < nPts; i++) {
                tv = new TextView(context);
                tv.setBackgroundColor(getResources().getColor(android.R.color.white));
                tv.setTypeface(null, Typeface.BOLD);
                // Point numbers start at 1, matching the marker labels in startMap, which also
                // start at 01.
                tv.setText( " " + (i+1) +" ");
                tv.setBackgroundResource(R.drawable.report_divider);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tr.addView(tv);
            }
            tv = new TextView(context);
            tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            tv.setText("Média");
            tv.setBackgroundResource(R.drawable.report_divider);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(null, Typeface.BOLD);
            tr.addView(tv);

            tv = new TextView(context);
            tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            tv.setText("Controle");
            tv.setBackgroundResource(R.drawable.report_divider);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(null, Typeface.BOLD);
            tr.addView(tv);

            if (headers_only) {
                tr.setVisibility(View.VISIBLE);
                tabela.addView(tr);
            } else {
                tr.setVisibility(View.INVISIBLE);
                tabela.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0));
            }

            // Rebuilt on each call; since onPostExecute calls this twice, the second call leaves
            // the same list as the first.
            amostrasLL.clear();
            int amostraIdx = 0;
            // Copying into a TreeMap sorts the places by date; for three dates the entries get
            // labels "0", "1" and "2" in that order.
            for (Map.Entry<Date, MyLatLng> entry : new TreeMap<Date, MyLatLng>(sumarioAmostragens.placesByTime).entrySet()) {
                Date date = entry.getKey();
                MyLatLng ll = entry.getValue();
                Log.d(TAG, "Date:" + date.toString());
                amostrasLL.add(new AmostraLL(ll.getLatLng().latitude, ll.getLatLng().longitude, String.format(Locale.ENGLISH, "%d", amostraIdx)));
                amostraIdx++;
            }

            // Data rows are collected here and sorted before any of them is added to the table.
            ArrayList<TableRow> dataRows = new ArrayList<TableRow>();
            Iterator<String> it_pragas = sumarioAmostragens.pragaRowIdx.keySet().iterator();

            Number num;
            Integer tipoAtual, rowIdx, colIdx;

            Map<String, Object> praga_doc_attributes;
            String pragaDocId;
            // Sorting key of tipo padded to width 10, a dash and the display name; the padding
            // makes text order follow numeric order for non-negative values, so tipo 2 gives "
            // 2-..." and sorts before "        10-..." because a space sorts before digits. "tipo"
            // must be an integral number for %d, and two pests with the same tipo and display name
            // share a key, so only the later ID is kept.
            TreeMap<String, String>  orderedPragas = new TreeMap();
            while (it_pragas.hasNext()) {
                pragaDocId = it_pragas.next();
                rowIdx = sumarioAmostragens.pragaRowIdx.get(pragaDocId);
                praga_doc_attributes = pragas.get(pragaDocId).getUserProperties();

                // The display name is the common name, or the scientific name when the common name
                // is empty.
                String nomePraga = praga_doc_attributes.get("nome_comum").toString().length() > 0 ? praga_doc_attributes.get("nome_comum").toString() : praga_doc_attributes.get("nome_cientifico").toString();
                orderedPragas.put(String.format(Locale.getDefault(), "%10d-%s", praga_doc_attributes.get("tipo"),nomePraga),pragaDocId);
            }

            // Row banding: corAtual starts at -1 for the first counted pest and flips between -1
            // and 0xffc0c0c0 each time tipo differs from the previous counted pest, so tipos 1, 1,
            // 2, 3 get -1, -1, 0xffc0c0c0, -1. A pest hidden because it has no counts leaves both
            // values untouched.
            int tipoAnterior=-1,corAtual=-1;
            for (String ordenado: orderedPragas.keySet()) {

                pragaDocId = orderedPragas.get(ordenado);
                rowIdx = sumarioAmostragens.pragaRowIdx.get(pragaDocId);
                praga_doc_attributes = pragas.get(pragaDocId).getUserProperties();
                // A pest with a "tamanhos" list gets one row per listed size; a pest without it
                // uses the two fixed fields "tamanho1" and "tamanho2".
                ArrayList<String> ordemTamanhos= (ArrayList<String>) praga_doc_attributes.get("tamanhos");
                // Up to two rows: row1 for "tamanho1", taking index 0 of each cell list, and row2
                // for "tamanho2", taking index 1; a row is added only when its size text is not
                // empty.
                if(ordemTamanhos==null) {
                    TableRow row1 = new TableRow(context);
                    TableRow row2 = new TableRow(context);
                    if(praga_doc_attributes.get("tamanho1").toString().length()>0) {
                        TextView tvName = new TextView(context);
                        tvName.setBackgroundColor(Color.TRANSPARENT);
                        tvName.setText(praga_doc_attributes.get("nome_comum").toString().length() > 0 ? praga_doc_attributes.get("nome_comum").toString() : praga_doc_attributes.get("nome_cientifico").toString());
                        tvName.setBackgroundResource(R.drawable.report_divider);
                        tvName.setPadding(5, 0, 5, 0);
                        // The integer tipo stored as the tag is what the row comparator sorts on
                        // first.
                        tvName.setTag(Integer.parseInt(praga_doc_attributes.get("tipo").toString()));
                        row1.addView(tvName);
                        tvName = new TextView(context);
                        tvName.setBackgroundColor(Color.TRANSPARENT);
                        tvName.setText(praga_doc_attributes.get("tamanho1").toString());
                        tvName.setBackgroundResource(R.drawable.report_divider);
                        tvName.setPadding(5, 0, 5, 0);
                        row1.addView(tvName);

                        // Columns follow date order, and placeColIdx maps each place to its column
                        // in the summary table.
                        for (Map.Entry<Date, MyLatLng> entry : new TreeMap<Date, MyLatLng>(sumarioAmostragens.placesByTime).entrySet()) {
                            Date date = entry.getKey();
                            MyLatLng ll = entry.getValue();
                            colIdx = sumarioAmostragens.placeColIdx.get(ll);

                            tv = new TextView(context);
                            tv.setBackgroundColor(Color.TRANSPARENT);
                            // A cell is a list of counts per size; a cell holding [3, 1] shows 3
                            // here and 1 in row2, and a cell that is not a list shows 0.
                            Object q = sumarioAmostragens.table[rowIdx][colIdx];
                            if (q instanceof ArrayList) {
                                num = (Number) ((ArrayList) q).get(0);
                            } else {
                                num = 0;
                            }
                            tv.setText(String.format(Locale.ENGLISH, "%d", num.intValue()));
                            tv.setBackgroundResource(R.drawable.report_divider);
                            tv.setPadding(5, 0, 5, 0);
                            tv.setGravity(Gravity.RIGHT);
                            row1.addView(tv);
                        }
                        tv = new TextView(context);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        // Index 0 of the pest's averages, printed with two decimals, so 1.5 shows
                        // as "1.50".
                        float m = sumarioAmostragens.averages.get(pragaDocId)[0];
                        tv.setText(String.format(Locale.ENGLISH,"%.2f",m));
                        tv.setBackgroundResource(R.drawable.report_divider);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setGravity(Gravity.RIGHT);
                        row1.addView(tv);

                        tv = new TextView(context);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        // The control level comes from "controle_reprodutivo1" when the summary is
                        // for the reproductive phase, else from "controle_vegetativo1"; parsing
                        // through String accepts both numeric and text properties, and 2 shows as
                        // "2.0".
                        float c = (sumarioAmostragens.reprodutiva) ? (float) Float.valueOf(String.valueOf(praga_doc_attributes.get("controle_reprodutivo1"))) :
                                (float) Float.valueOf(String.valueOf(praga_doc_attributes.get("controle_vegetativo1")));
                        tv.setText(String.format(Locale.ENGLISH, "%.1f", c));
                        tv.setBackgroundResource(R.drawable.report_divider);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setGravity(Gravity.RIGHT);
                        row1.addView(tv);
                        dataRows.add(row1);
                    }

                    row2 = new TableRow(context);
                    if(praga_doc_attributes.get("tamanho2").toString().length()>0) {
                        TextView tvName = new TextView(context);
                        tvName.setBackgroundColor(Color.TRANSPARENT);
                        tvName.setText(praga_doc_attributes.get("nome_comum").toString().length() > 0 ? praga_doc_attributes.get("nome_comum").toString() : praga_doc_attributes.get("nome_cientifico").toString());
                        tvName.setBackgroundResource(R.drawable.report_divider);
                        tvName.setPadding(5, 0, 5, 0);
                        tvName.setTag(Integer.parseInt(praga_doc_attributes.get("tipo").toString()));
                        row2.addView(tvName);
                        tvName = new TextView(context);
                        tvName.setBackgroundColor(Color.TRANSPARENT);
                        tvName.setText(praga_doc_attributes.get("tamanho2").toString());
                        tvName.setBackgroundResource(R.drawable.report_divider);
                        tvName.setPadding(5, 0, 5, 0);
                        row2.addView(tvName);

                        for (Map.Entry<Date, MyLatLng> entry : new TreeMap<Date, MyLatLng>(sumarioAmostragens.placesByTime).entrySet()) {
                            Date date = entry.getKey();
                            MyLatLng ll = entry.getValue();
                            colIdx = sumarioAmostragens.placeColIdx.get(ll);

                            tv = new TextView(context);
                            tv.setBackgroundColor(Color.TRANSPARENT);
                            Object q = sumarioAmostragens.table[rowIdx][colIdx];
                            if (q instanceof ArrayList) {
                                num = (Number) ((ArrayList) q).get(1);
                            } else {
                                num = 0;
                            }
                            tv.setText(String.format(Locale.ENGLISH, "%d", num.intValue()));
                            tv.setBackgroundResource(R.drawable.report_divider);
                            tv.setPadding(5, 0, 5, 0);
                            tv.setGravity(Gravity.RIGHT);
                            row2.addView(tv);
                        }
                        tv = new TextView(context);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        // Index 1 of the averages belongs to the second size.
                        float m = sumarioAmostragens.averages.get(pragaDocId)[1];
                        tv.setText(String.format(Locale.ENGLISH,"%.2f",m));
                        tv.setBackgroundResource(R.drawable.report_divider);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setGravity(Gravity.RIGHT);
                        row2.addView(tv);

                        tv = new TextView(context);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        float c = (sumarioAmostragens.reprodutiva) ? (float) Float.valueOf(String.valueOf(praga_doc_attributes.get("controle_reprodutivo2"))) :
                                (float) Float.valueOf(String.valueOf(praga_doc_attributes.get("controle_vegetativo2")));
                        tv.setText(String.format(Locale.ENGLISH, "%.1f", c));
                        tv.setBackgroundResource(R.drawable.report_divider);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setGravity(Gravity.RIGHT);
                        row2.addView(tv);
                        dataRows.add(row2);
                    }

                    // hasAny is true when any average of the pest is above zero, so averages of
                    // {0, 0.5} count as having data.
                    float series[] = sumarioAmostragens.averages.get(pragaDocId);
                    boolean hasAny=false;
                    for(float f : series)
                        hasAny |= (f>0)?true:false;
                    // With showAll off, a pest without counts has its rows made invisible, and
                    // only pests with counts advance the banding; with showAll on, every pest
                    // advances it.
                    if(!showAll) {
                        if (!hasAny) {
                            row1.setVisibility(View.INVISIBLE);
                            row2.setVisibility(View.INVISIBLE);
                        }else {
                            tipoAtual = (int) praga_doc_attributes.get("tipo");
                            if (tipoAnterior != -1) {
                                if (tipoAtual != tipoAnterior) {
                                    corAtual = (corAtual != -1) ? -1 : 0xffc0c0c0;
                                }
                            } else {
                                corAtual = -1;
                            }
                            tipoAnterior = tipoAtual;
                        }
                    }else{
                        tipoAtual = (int) praga_doc_attributes.get("tipo");
                        if (tipoAnterior != -1) {
                            if (tipoAtual != tipoAnterior) {
                                corAtual = (corAtual != -1) ? -1 : 0xffc0c0c0;
                            }
                        } else {
                            corAtual = -1;
                        }
                        tipoAnterior = tipoAtual;

                    }
                    // Both rows take the band colour, including invisible ones, which keep
                    // whatever value corAtual has at that point.
                    row1.setBackgroundColor(corAtual);
                    row2.setBackgroundColor(corAtual);

                }else{
                    // Control levels come from "controle_reprodutivo" or "controle_vegetativo"
                    // according to the phase, and are indexed in the same order as "tamanhos".
                    ArrayList<Integer> ordemControles;
                    if(sumarioAmostragens.reprodutiva) {
                        ordemControles = (ArrayList<Integer>) praga_doc_attributes.get("controle_reprodutivo");
                    }
                    else {
                        ordemControles = (ArrayList<Integer>) praga_doc_attributes.get("controle_vegetativo");
                    }

                    // One row per size; a null entry is skipped, but i still advances, so later
                    // sizes keep their matching count and control indices.
                    for (int i=0;i<ordemTamanhos.size(); i++) {
                        String tamanho = ordemTamanhos.get(i);
                        if(tamanho==null)
                            continue;

                        TableRow row = new TableRow(context);
                        TextView tvName = new TextView(context);
                        tvName.setBackgroundColor(Color.TRANSPARENT);
                        tvName.setText(praga_doc_attributes.get("nome_comum").toString().length() > 0 ? praga_doc_attributes.get("nome_comum").toString() : praga_doc_attributes.get("nome_cientifico").toString());
                        tvName.setBackgroundResource(R.drawable.report_divider);
                        tvName.setPadding(5, 0, 5, 0);

                        // Only the first size row shows the pest name; later rows keep the name as
                        // invisible text, so the comparator can still order them by name and keep
                        // the pest's rows together.
                        if(i==0) {
                            tvName.setVisibility(View.VISIBLE);
                        }else{
                            tvName.setVisibility(View.INVISIBLE);
                        }
                        tvName.setTag(Integer.parseInt(praga_doc_attributes.get("tipo").toString()));
                        row.addView(tvName);

                        tvName = new TextView(context);
                        tvName.setBackgroundColor(Color.TRANSPARENT);
                        tvName.setText(tamanho);
                        tvName.setBackgroundResource(R.drawable.report_divider);
                        tvName.setPadding(5, 0, 5, 0);
                        row.addView(tvName);

                        for (Map.Entry<Date, MyLatLng> entry : new TreeMap<Date, MyLatLng>(sumarioAmostragens.placesByTime).entrySet()) {
                            Date date = entry.getKey();
                            MyLatLng ll = entry.getValue();
                            colIdx = sumarioAmostragens.placeColIdx.get(ll);

                            tv = new TextView(context);
                            tv.setBackgroundColor(Color.TRANSPARENT);
                            Object q = sumarioAmostragens.table[rowIdx][colIdx];
                            try {
                                // Any failure to read the count for size i, such as i = 1 on a
                                // cell holding [5], shows 0 instead of aborting the table.
                                num = (q instanceof ArrayList) ? (Number) ((ArrayList) q).get(i) : 0;

                            }catch(Exception ex){
                                num=0;
                            }
                            tv.setText(String.format(Locale.ENGLISH, "%d", num.intValue()));
                            tv.setBackgroundResource(R.drawable.report_divider);
                            tv.setPadding(5, 0, 5, 0);
                            tv.setGravity(Gravity.RIGHT);
                            row.addView(tv);
                        }

                        float m;
                        try{
                            // Takes the pest's controle_medio entry for size i, or 0 when the
                            // entry or index is missing; the cell shows it multiplied by the
                            // control level, so 0.5 with level 4 gives "2.00".
                            m = sumarioAmostragens.controle_medio.get(pragaDocId)[i];
                        }catch(Exception e){
                            m = 0;
                        }
                        tv = new TextView(context);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        tv.setText(String.format(Locale.ENGLISH, "%.2f", m * ordemControles.get(i)));
                        tv.setBackgroundResource(R.drawable.report_divider);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setGravity(Gravity.RIGHT);
                        row.addView(tv);

                        tv = new TextView(context);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        // The integer control level shown with one decimal, so 3 shows as "3.0".
                        float c = (float) 1 * ordemControles.get(i);
                        tv.setText(String.format(Locale.ENGLISH, "%.1f", c));
                        tv.setBackgroundResource(R.drawable.report_divider);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setGravity(Gravity.RIGHT);
                        row.addView(tv);

                        dataRows.add(row);

                        // The check covers the pest's whole averages array, not size i, so all
                        // size rows of one pest are shown or hidden together.
                        float series[] = sumarioAmostragens.averages.get(pragaDocId);
                        boolean hasAny=false;
                        for(float f : series)
                            hasAny |= (f>0)?true:false;

                        if(!showAll) {
                            if (!hasAny) {
                                // Here a pest without counts is removed from layout with GONE,
                                // unlike the INVISIBLE used for the two fixed-size rows.
                                row.setVisibility(View.GONE);
                            }else{
                                tipoAtual = (int) praga_doc_attributes.get("tipo");
                                if (tipoAnterior != -1) {
                                    if (tipoAtual != tipoAnterior) {
                                        corAtual = (corAtual != -1) ? -1 : 0xffc0c0c0;
                                    }
                                } else {
                                    corAtual = -1;
                                }
                                tipoAnterior = tipoAtual;
                            }
                        }else{
                            tipoAtual = (int) praga_doc_attributes.get("tipo");
                            if (tipoAnterior != -1) {
                                if (tipoAtual != tipoAnterior) {
                                    corAtual = (corAtual != -1) ? -1 : 0xffc0c0c0;
                                }
                            } else {
                                corAtual = -1;
                            }
                            tipoAnterior = tipoAtual;
                        }
                        row.setBackgroundColor(corAtual);

                    }
                }
            }
            // Rows with the same visibility sort by tipo tag and then by name text; otherwise
            // VISIBLE (0) comes before INVISIBLE (4), which comes before GONE (8). Rows of one
            // pest compare equal, and Collections.sort is stable, so they keep their size order.
            Collections.sort(dataRows,new Comparator<TableRow>() {
                @Override
                public int compare(TableRow lhs, TableRow rhs) {
                    TextView l_tv_name = (TextView)lhs.getChildAt(0);
                    int l_tag = (int)l_tv_name.getTag();
                    TextView r_tv_name = (TextView)rhs.getChildAt(0);
                    int r_tag = (int)r_tv_name.getTag();
                    if(lhs.getVisibility() == rhs.getVisibility()) {
                        int r=l_tag-r_tag;
                        if(r==0){//empate
                            //compara as strings
                            r = l_tv_name.getText().toString().compareTo(r_tv_name.getText().toString());
                        }
                        return r;
                    } else {
                        return (lhs.getVisibility() < rhs.getVisibility()) ? -1 : 1;
                    }
                }
            });
            // Ends up as the child count just after the last visible data row, which is where the
            // place-name rows are inserted; for two header rows and four visible data rows it is
            // 6, and with no visible row it stays 0.
            int lastVisible_row_idx=0;
            for (TableRow row_data : dataRows) {
                // In the header table every data row that is not GONE is hidden at zero height,
                // leaving only the header rows on screen.
                if (headers_only && row_data.getVisibility() != View.GONE) {
                    row_data.setVisibility(View.INVISIBLE);
                    row_data.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0));
                }
                // A row counts toward lastVisible_row_idx only if it stays VISIBLE after the step
                // above, so in the header table the index stays 0.
                tabela.addView(row_data);
                if(row_data.getVisibility() == View.VISIBLE)
                    lastVisible_row_idx = tabela.getChildCount();
            }
            if(!headers_only) {
                //Monta um index de talhões
                HashMap<String, ArrayList<Integer>> placeNamesMap = new HashMap<>();
                int placeIdx = 0;
                for (Map.Entry<Date, MyLatLng> entry : new TreeMap<Date, MyLatLng>(sumarioAmostragens.placesByTime).entrySet()) {
                    Date date = entry.getKey();
                    MyLatLng ll = entry.getValue();
                    String place_name = SumarizadorDeAmostragemPragas.getOwnerName(sumarioAmostragens.ownersByPlace.get(ll));
                    if (placeNamesMap.get(place_name) == null) {
                        placeNamesMap.put(place_name, new ArrayList<Integer>());
                    }
                    placeNamesMap.get(place_name).add(placeIdx++);
                }
                // One row per owner name: an empty first cell, then a two-line cell spanning
                // nPts+2 columns. HashMap order is unspecified, and each row inserted at the same
                // index lands above the one added before it.
                for (String place_name : placeNamesMap.keySet()) {
                    TableRow row = new TableRow(context);
                    row.setBackgroundColor(getResources().getColor(android.R.color.white));
                    TextView tvName = new TextView(context);
                    tvName.setPadding(5, 0, 5, 0);
                    row.addView(tvName);
                    tvName = new TextView(context);
                    tvName.setMinLines(2);
                    lp = new TableRow.LayoutParams();
                    lp.column = 1;
                    lp.span = nPts + 2;
                    tvName.setLayoutParams(lp);
                    tvName.setPadding(5, 0, 5, 0);
                    ArrayList<Integer> indexes = placeNamesMap.get(place_name);
                    Collections.sort(indexes);
                    // Owner name followed by 1-based point numbers padded to width 2 and joined by
                    // commas; indices 0 and 2 under the name "Norte" give "Norte  1, 3".
                    String text = place_name + " ";
                    boolean first = true;
                    for (Integer idxInt : indexes) {
                        if (!first) {
                            text = text + ",";
                        }
                        text = text + String.format("%2d", ( idxInt+1 ));
                        first = false;
                    }
                    tvName.setText(text);
                    row.addView(tvName);

                    if(headers_only) {
                        row.setVisibility(View.INVISIBLE);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    } else {
                        row.setVisibility(View.VISIBLE);
                    }
                    // Inserting at lastVisible_row_idx keeps owner rows between the visible data
                    // rows and the hidden ones that sort after them.
                    tabela.addView(row, lastVisible_row_idx);
                }
            }
            // TableLayout measures every row as wrapping its cells, so a hidden row gets the height
            // given to it above through its cells.
            for (int i = 0; i < tabela.getChildCount(); i++) {
                View hidden = tabela.getChildAt(i);
                // An invisible row's height is copied into each of its cells, so a zero-height row
                // gets zero-height cells, while a row added without an explicit height passes on
                // the default wrap height.
                for (int c = 0; hidden.getVisibility() == View.INVISIBLE && c < ((TableRow) hidden).getChildCount(); c++)
                    ((TableRow) hidden).getChildAt(c).getLayoutParams().height = hidden.getLayoutParams().height;
            }
            // Stretching every column spreads spare width across all of them in both tables alike.
            tabela.setStretchAllColumns(true);
        }

        /**
         * Runs on the UI thread: it builds the header table and then the data table, hides the
         * progress bar and asks for the map again, which onMapReady ignores once a map is held.
         */
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            createDetalhesTable(tlHeader,true);
            createDetalhesTable(tlData,false);
            progress.setVisibility(View.GONE);
            map_view.getMapAsync(MonitoramentoDetalhesFragment.this);
            // With a map already present, a rerun refreshes the info window adapter so it uses the
            // current summary.
            if (map != null)
                map.setInfoWindowAdapter(new MonitoramentoPragasInfoWindowAdapter(getActivity(),summary));

            tlHeader.invalidate();
            tlData.invalidate();
            viewSwitcher.invalidate();
            // Each run installs a fresh listener on the flip button, replacing the previous one.
            flipView.setText("Ver Mapa");
            flipView.setOnClickListener(new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v){
                                                Button flipView = (Button)v;
                                                // The label doubles as state: "Ver Mapa" means the
                                                // table is showing, so the click flips to the map
                                                // and redraws it with startMap; the share runnable
                                                // reads the same label to choose what to capture.
                                                if(flipView.getText().equals("Ver Mapa")){
                                                    viewSwitcher.showNext();
                                                    startMap();
                                                    flipView.setText("Ver Tabela");
                                                }else{
                                                    viewSwitcher.showPrevious();
                                                    flipView.setText("Ver Mapa");
                                                }

                                            }
                                        }
            );
        }
    }
    /**
     * Flip button whose label tells which of the two views is on screen.
     */
    private Button flipView;

    /**
     * Built in onCreateView and posted 500 ms after each share click.
     */
    private Runnable share_screen_runnable;

    /**
     * Progress bar hidden once the tables are built.
     */
    private ProgressBar progress;
    private Application application;

    /**
     * Stores the monitoring index as a long plus the producer and field strings, and keeps the
     * instance across configuration changes. onCreateView reads "produtorId", "talhaoId",
     * "date_time" and "amostragem_id" from the arguments, and this factory does not put them, so a
     * caller must add them.
     */
    public static MonitoramentoDetalhesFragment newInstance(int index, String produtor, String talhao) {
        MonitoramentoDetalhesFragment f = new MonitoramentoDetalhesFragment();
        Bundle args = new Bundle();
        args.putLong("monitoramento_id", (long) index);
        args.putString("produtor", produtor);
        args.putString("talhao", talhao);
        f.setArguments(args);
        f.setRetainInstance(true);
        return f;
    }

    /**
     * Reads the stored long back as an int, with 0 when the key is absent.
     */
    public int getShownIndex() {
        return (int) getArguments().getLong("monitoramento_id", 0);
    }

    /**
     * Draws the view into a bitmap whose height is at most MAX_HEIGHT, scaling both sides by the
     * same factor; a 1080 by 4000 view gives scale 0.5 and a 540 by 2000 bitmap, while one of
     * height 2000 or less keeps scale 1. The background is drawn before scaling, or white is used
     * when there is none, and totalHeight must be positive.
     */
    public static Bitmap getBitmapFromView(View view, int totalHeight , int totalWidth) {

        float maxScale = (float)Math.min(MAX_HEIGHT, totalHeight) / totalHeight;


        if (maxScale < 1.0f) {
            totalHeight = (int) (totalHeight * maxScale);
            totalWidth = (int) (totalWidth * maxScale);
        }

        Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(returnedBitmap);

        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(c);
        else
            c.drawColor(Color.WHITE);

        c.save();
        c.scale(maxScale, maxScale);
        view.draw(c);
        c.restore();

        return returnedBitmap;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments go through newInstance.
     */
    public MonitoramentoDetalhesFragment() {

    }


    /**
     * Returns null without a container, so no view is built; otherwise it inflates the layout,
     * loads the producer, field and sample documents named in the arguments, fills the header
     * text, sets up the map view and wires the share button and the show-all switch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(savedInstanceState!=null){
            // Restores the summary before anything reads it; onActivityCreated starts the loader
            // with this value.
            summary = (SumarioAmostragens)savedInstanceState.getSerializable("summary");
        }

        application = (Application) getActivity().getApplication();

        if (container == null) {
            return null;
        }
        mView = inflater.inflate(R.layout.monitoramento_detalhes_fragment, container, false);
        final View root = mView;
        bundle = getArguments();

        tlHeader = (TableLayout) root.findViewById(R.id.tableLayoutHeader);
        tlData = (TableLayout) root.findViewById(R.id.tableLayoutData);

        TextView textProdutor = (TextView) root.findViewById(R.id.textView1);
        TextView textTalhao = (TextView) root.findViewById(R.id.textView2);
        TextView textCultura = (TextView) root.findViewById(R.id.textView3);
        TextView textFase = (TextView) root.findViewById(R.id.textView4);
        TextView textData = (TextView) root.findViewById(R.id.textView5);

        progress = (ProgressBar) root.findViewById(R.id.progressBar4);
        btShare = (Button) root.findViewById(R.id.button);
        flipView = (Button) root.findViewById(R.id.flipView);

        ViewSwitcher switcher = (ViewSwitcher) root.findViewById(R.id.viewSwitcher);
        Animation in_left = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        Animation out_rigth = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
        switcher.setInAnimation(in_left);
        switcher.setOutAnimation(out_rigth);
        viewSwitcher = switcher;

        String produtorId = bundle.getString("produtorId");
        String talhaoDocId = bundle.getString("talhaoId");
        String amostragem_date_time = bundle.getString("date_time");

        // The producer document may be absent, in which case the name falls back to empty text;
        // the field document's properties are read without such a check.
        Document produtor_doc = application.getDatabase().getExistingDocument(produtorId);
        Document talhao_doc = application.getDatabase().getExistingDocument(talhaoDocId);

        /////////// Map /////////////////////////
        this.contorno = Contorno.ContornoFromDocument(talhao_doc);
        // The box is read as [minimum longitude, minimum latitude, maximum longitude, maximum
        // latitude], since LatLng takes latitude first; so bbox[1], bbox[0] is the south-west
        // corner and bbox[3], bbox[2] the north-east corner.
        Float[] bbox = this.contorno.polygon.getBBox();

        this.contorno_bounds = new LatLngBounds(
                new LatLng(bbox[1], bbox[0]),
                new LatLng(bbox[3], bbox[2])
        );

        this.map_view = (MapView) root.findViewById(R.id.map_view);
        this.map_view.getMapAsync(this);
        // The map view keeps its state in a bundle of its own, apart from the serialized summary.
        this.map_view.onCreate(savedInstanceState != null ? savedInstanceState.getBundle("map_view_state") : null);

        /////////////////////////////////////////////////////////////////////////////////
        String produtor_nome = (produtor_doc != null) ? produtor_doc.getProperty("nome").toString() : "";
        final String talhao_descricao = talhao_doc.getProperty("descricao").toString();
        // The "area" property is divided by 10000 and labelled hectares, so 25000 shows as "2.50
        // ha"; the default-locale format decides the decimal separator.
        String area = String.format("%.2f ha", Float.parseFloat(String.valueOf(talhao_doc.getProperty("area"))) / 10000.0f);

        // Runs after the share click has hidden the buttons: with the table on screen it stacks
        // the header block above the full table, and with the map on screen it takes a map
        // snapshot and stacks the header block above it. Either image goes to
        // Pictures/Monitoramentos as a JPEG and is offered through a chooser, and every outcome
        // makes the buttons visible again.
        this.share_screen_runnable = new Runnable(){
            public void run(){

                if("Ver Mapa".equals(flipView.getText().toString())) {
                    // Get External Storage Directory
                    String state;
                    state = Environment.getExternalStorageState();
                    int permCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Writing needs mounted external storage and the write permission; without
                    // both, the only effect is restoring the buttons.
                    if (Environment.MEDIA_MOUNTED.equals(state) && (PackageManager.PERMISSION_GRANTED == permCheck)) {
                        File pastaData = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Monitoramentos");
                        if (!pastaData.exists()) {
                            pastaData.mkdirs();
                        }
                        LinearLayout ll = (LinearLayout) root.findViewById(R.id.LinearLayout1);
                        // The drawing cache is copied with createBitmap before caching is turned
                        // off, because turning it off discards the cached bitmap.
                        ll.setDrawingCacheEnabled(true);
                        ll.buildDrawingCache();
                        Bitmap llBitmap = Bitmap.createBitmap(ll.getDrawingCache());
                        ll.setDrawingCacheEnabled(false);

                        RelativeLayout ll2 = (RelativeLayout) root.findViewById(R.id.fullTableLayout);
                        ll2.setDrawingCacheEnabled(true);
                        ll2.buildDrawingCache();
                        Bitmap ll2Bitmap = Bitmap.createBitmap(ll2.getDrawingCache());

                        // combineImages puts its first argument on top, so the header block sits
                        // above the table.
                        llBitmap = combineImages(llBitmap, ll2Bitmap);

                        ll2.setDrawingCacheEnabled(false);

                        try {
                            // The name uses a random number rounded to 0 to 1000, so 123.6 gives
                            // "monitoramento124.jpeg"; a later share that draws the same number
                            // overwrites the earlier file.
                            String monitoramento_filename = String.format("monitoramento%.0f.jpeg", ((Math.random() * 1000)));
                            File destFile = new File(pastaData + "/" + monitoramento_filename);

                            FileOutputStream out = new FileOutputStream(destFile);
                            try {
                                llBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                out.flush();
                            } finally {
                                out.close();
                            }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.setType("image/jpeg");
                            Log.w(TAG, "Filename:" + destFile.toURI().toString());
                            ArrayList<Uri> uris = new ArrayList();
                            Context context = getActivity();
                            // FileProvider.getUriForFile needs a provider whose authority is the
                            // package name plus ".provider"; the read grant added below lets the
                            // receiving app open that content URI.
                            Uri sharedFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destFile);
                            uris.add(sharedFileUri);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            Date data_medicao = dateUtils.getDateFromObject(bundle.getString("date_time"));
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Monitoramento de Pragas:" + produtor_nome + " - " + talhao_descricao);
                            final ArrayList<String> text = new ArrayList<String>();
                            // The message body states the sample date, taken from the "date_time"
                            // argument and formatted day/month/year.
                            text.add("Relatório do monitoramento de pragas realizado em:" + DateFormat.format("dd/MM/yyyy", data_medicao).toString());

                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                            startActivity(Intent.createChooser(sendIntent, "Compartilhar"));

                            // Brings back the buttons that the share click hid.
                            btShare.setVisibility(View.VISIBLE);
                            flipView.setVisibility(View.VISIBLE);
                            ((View) flipView.getParent()).forceLayout();

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Não foi possível salvar a imagem", Toast.LENGTH_SHORT).show();
                            btShare.setVisibility(View.VISIBLE);
                            flipView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btShare.setVisibility(View.VISIBLE);
                        flipView.setVisibility(View.VISIBLE);
                    }
                }else{
                    // The snapshot arrives later in a callback, so the header block is captured
                    // then, not when the runnable starts.
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {

                            // Get External Storage Directory
                            String state;
                            state = Environment.getExternalStorageState();
                            int permCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (Environment.MEDIA_MOUNTED.equals(state)&&(PackageManager.PERMISSION_GRANTED==permCheck)) {
                                File pastaData = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Monitoramentos");
                                if (!pastaData.exists()) {
                                    pastaData.mkdirs();
                                }
                                LinearLayout ll = (LinearLayout) root.findViewById(R.id.LinearLayout1);
                                ll.setDrawingCacheEnabled(true);
                                ll.buildDrawingCache();
                                Bitmap llBitmap = Bitmap.createBitmap(ll.getDrawingCache());

                                // Here the map snapshot goes below the header block instead of the
                                // table.
                                llBitmap = combineImages(llBitmap, snapshot);

                                ll.setDrawingCacheEnabled(false);

                                try {
                                    String monitoramento_filename = String.format("monitoramento%.0f.jpeg", ((Math.random() * 1000)));
                                    File destFile = new File(pastaData + "/" + monitoramento_filename);

                                    FileOutputStream out = new FileOutputStream(destFile);
                                    try {
                                        llBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                        out.flush();
                                    } finally {
                                        out.close();
                                    }

                                    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    sendIntent.setType("image/jpeg");
                                    Log.w(TAG, "Filename:" + destFile.toURI().toString());
                                    ArrayList<Uri> uris = new ArrayList();

                                    Context context = getActivity();
                                    Uri sharedFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destFile);
                                    uris.add(sharedFileUri);
                                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    Date data_medicao = dateUtils.getDateFromObject(bundle.getString("date_time"));
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Monitoramento de Pragas:" + produtor_nome + " - " + talhao_descricao );
                                    final ArrayList<String> text = new ArrayList<String>();
                                    text.add("Relatório do monitoramento de pragas realizado em:" + DateFormat.format("dd/MM/yyyy", data_medicao).toString());

                                    sendIntent.putExtra(Intent.EXTRA_TEXT,text);

                                    startActivity(Intent.createChooser(sendIntent, "Compartilhar"));

                                    btShare.setVisibility(View.VISIBLE);
                                    flipView.setVisibility(View.VISIBLE);
                                    ((View)flipView.getParent()).forceLayout();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Não foi possível salvar a imagem", Toast.LENGTH_SHORT).show();
                                    btShare.setVisibility(View.VISIBLE);
                                    flipView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                btShare.setVisibility(View.VISIBLE);
                                flipView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

        };
        // Hides both buttons and waits 500 ms before capturing, so the image is taken after the
        // redraw and leaves them out.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btShare.setVisibility(View.GONE);
                flipView.setVisibility(View.GONE);
                ((View)v.getParent()).forceLayout();
                //aplica um postdelayed para aguardar o tempo necessário para a view ser redesenhada.
                v.postDelayed(share_screen_runnable,500);
            }
        };
        btShare.setOnClickListener(ocl);
        //////////////////////////////////////////////////////////////////////////////////////

        textProdutor.append(produtor_nome);
        textTalhao.append(talhao_descricao);
        textTalhao.append(" - ");
        textTalhao.append(area);
        textData.append(DateFormat.format("dd/MM/yyyy", dateUtils.getDateFromObject(amostragem_date_time)));

        String amostragem_doc_id=bundle.getString("amostragem_id");
        // The sample document must exist, since its "cultura" and "fase" properties are read
        // without a null check.
        amostragem = application.getDatabase().getExistingDocument(amostragem_doc_id);
        String cultura = amostragem.getProperty("cultura").toString();
        String fase = amostragem.getProperty("fase").toString();
        textCultura.append(cultura);
        textFase.append(fase);

        sv = (ScrollView) root.findViewById(R.id.scrollView1);
        innerLayout = (LinearLayout) root.findViewById(R.id.innerLayout);

        // The rotation hint is optional in the layout and is hidden in landscape.
        TextView rotationAlertText = (TextView)root.findViewById(R.id.rotationAlertText);
        if(rotationAlertText!=null){
            if(isLandscape(getActivity())){
                rotationAlertText.setVisibility(View.GONE);
            }
        }

        // Each toggle starts a new loader with the switch state as showAll, rebuilding both tables
        // from the current summary.
        showAllCk = (Switch) root.findViewById(R.id.showAllCk);
        showAllCk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewUtils.debounceClick(buttonView,500);
                doTheHeavyLifting loader = new doTheHeavyLifting();
                loader.activity = getActivity();
                loader.context = getActivity();
                loader.showAll = isChecked;
                loader.execute(summary);
            }
        });

        return mView;
    }
    private Switch showAllCk;
    /**
     * First table build, with showAll left false; summary must already be non-null here, from
     * setSummary or from saved state read in onCreateView.
     */
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        doTheHeavyLifting loader = new doTheHeavyLifting();
        loader.activity = getActivity();
        loader.context = getActivity();
        loader.execute(summary);
    }

    /**
     * Keeps only the first map received and ignores later calls. The camera fit to the contour
     * bounds, with 10 pixels of padding, waits for the first camera change and then the listener
     * removes itself, so later moves are not reset.
     */
    @Override
    public void onMapReady(final GoogleMap map) {

        if (this.map != null) {
            return;
        }

        this.map = map;
        this.map.setInfoWindowAdapter(new MonitoramentoPragasInfoWindowAdapter(getActivity(), summary));
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
                                               @Override
                                               public void onCameraChange(CameraPosition cameraPosition) {
                                                   // Move camera.
                                                   map.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 10));
                                                   // Remove listener to prevent position reset on camera move.
                                                   map.setOnCameraChangeListener(null);
                                               }
                                           }
        );

    }

    /**
     * Replaces the current progress dialog: the old one is dismissed and cleared even if
     * dismissing fails, and a new indeterminate, non-cancelable one is shown only when parent is
     * non-null, so passing null just closes the dialog.
     */
    public void replacePublicDialog( Context parent, String title, String message) {
        if (gPD != null) {
            try {
                gPD.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                gPD = null;
            }
        }

        if (parent != null) {
            try{
                gPD = ProgressDialog.show(parent, title, message);
                gPD.setIndeterminate(true);
                gPD.setCancelable(false);
                gPD.setCanceledOnTouchOutside(false);

            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears everything on the map and redraws it; the camera is centred on the contour without
     * changing zoom.
     */
    protected void startMap() {

        map.clear();

        map.moveCamera(
                CameraUpdateFactory.newLatLng(
                        this.contorno_bounds.getCenter()
                )
        );

        // Malformed contour GeoJSON is only logged, and the markers are still drawn.
        try {
            GeoJsonLayer layer = new GeoJsonLayer(map, new JSONObject(this.contorno.toGeoJSON()));
            GeoJsonPolygonStyle polygonStyle = layer.getDefaultPolygonStyle();
            polygonStyle.setStrokeWidth(5.0f);
            polygonStyle.setFillColor(0x88888888);
            polygonStyle.setStrokeColor(Color.BLACK);
            layer.addLayerToMap();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int nMarkers=1;
        // One marker per entry of amostrasLL, in date order, numbered from 01 so the markers match
        // the table's point columns; the third sample gets "03". The marker title is the
        // zero-based index text stored in the entry.
        for (AmostraLL amostraLL : amostrasLL) {

            LatLng point = new LatLng(amostraLL.getLat(), amostraLL.getLng());

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.custom_marker, null);

            // Set the text in the marker
            TextView mNum = (TextView) view.findViewById(R.id.num_txt);
            mNum.setText(String.format(Locale.ENGLISH, "%02d", nMarkers++));
            // getContext must be an Activity here, because createDrawableFromView casts it to one
            // to read the display size.
            Bitmap bmp = createDrawableFromView(getContext(), view);

            MarkerOptions m = new MarkerOptions().position(point).title(amostraLL.getDescricao())
                    .anchor(0.53846153846f, 0.84615384615f).icon(BitmapDescriptorFactory.fromBitmap(bmp));

            map.addMarker(m);
        }

        if (this.markers != null) {
            for (MarkerOptions m : markers) {
                map.addMarker(m);
            }
        }

        // The load callback only writes a log line.
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.e(TAG,"Map Loaded");
            }
        });
    }

    /**
     * Only stores the reference; the table is built from it by the next loader run, so it must be
     * called before onActivityCreated.
     */
    public void setSummary(SumarioAmostragens summary) {
        this.summary = summary;
    }

    /**
     * Goes through the same click path as the button, including the 500 ms delay and the hiding of
     * the buttons.
     */
    public void share(){
        btShare.performClick();
    }

    /**
     * MapView does not follow the fragment lifecycle on its own, so this method and the ones below
     * forward each lifecycle event to it.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.map_view != null) {
            this.map_view.onDestroy();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (this.map_view != null) {
            this.map_view.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.map_view != null) {
            this.map_view.onPause();
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (this.map_view != null) {
            this.map_view.onResume();
        }
    }

    /**
     * Map state goes into its own nested bundle under "map_view_state", which onCreateView hands
     * back to the MapView, and the summary is stored by serialization under "summary".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.map_view != null) {
            Bundle mapViewState = new Bundle();
            this.map_view.onSaveInstanceState(mapViewState);
            outState.putBundle("map_view_state", mapViewState);
        }
        outState.putSerializable("summary",summary);
    }

    /**
     * This runs after onActivityCreated, so the loader started there uses the summary already read
     * in onCreateView; this copy only refreshes the field.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState!=null){
            //Restore the summary
            summary = (SumarioAmostragens)savedInstanceState.getSerializable("summary");
        }
    }
    /**
     * Stacks s below c on a canvas as wide as the wider image and as tall as both together; 1080
     * by 300 over 1000 by 1500 gives 1080 by 1800, with s starting at y = 300. Area that neither
     * image covers is left untouched.
     */
    public Bitmap combineImages(Bitmap c, Bitmap s) {

        Bitmap cs=null;
        int width, height;

        if(c.getWidth() > s.getWidth()) {
            width = c.getWidth();
            height = c.getHeight() + s.getHeight();
        } else {
            width = s.getWidth();
            height = c.getHeight() + s.getHeight();
        }

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, 0f, c.getHeight(), null);
        return cs;
    }

    /**
     * Renders an inflated, unattached view to a bitmap of its measured size. The raw pixel counts
     * passed to measure carry no mode bits, so they act as UNSPECIFIED specs and the view takes
     * its wrap size; the context must be an Activity, because of the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // Only the measured size is kept, so the layout to the full display does not enlarge the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }
}
