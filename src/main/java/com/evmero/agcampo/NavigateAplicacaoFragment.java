/*
 * Shows a field contour and a set of loaded shape maps as colored OpenGL quads and, while GPS
 * updates arrive, reports the map value, the recommended and applied dose and a suggested speed at
 * the current position. onCreate reads the contour document in the background and converts its
 * outline to UTM, which fixes the bounding box and scale that every vertex builder shares. It then
 * starts one ShapeLoadingTask per shape file. Pages collected by addShapeData are indexed in a
 * quadtree and turned into a vertex array by allMapsLoaded. After the user picks an attribute in
 * changeMap, updateColorToSelectedField gathers one value per drawn cell, and MapValuesToColors
 * groups the values into five clusters built around the median, recolors the vertices and draws
 * the legend.
 */
package com.evmero.agcampo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.evmero.pojo.Contorno;
import com.varunpant.Node;
import com.varunpant.QuadTree;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Holds the map state that its callbacks share; setRetainInstance keeps these fields across
 * activity recreation, which lets onCreateView reuse the renderer and loaded data when
 * savedInstanceState is not null.
 */
public class NavigateAplicacaoFragment extends Fragment implements IShapeExibitor{

    private static final String TAG = "NavApFragment";

    private BaseActivityGps act;

    private Application app;
    private Button button5;
    /**
     * One inner list per loaded shape page; page i here pairs with entry i of dbfData because
     * addShapeData appends to both lists in the same call.
     */
    private ArrayList<ArrayList<Polygon>> polygons;
    private GeoUtil geoUtil;
    /**
     * Per-page attribute maps; the code reads "records" (one MyRecord per polygon, in the same
     * order as that page's polygons) and "prettyNames" (display label to attribute name).
     */
    private ArrayList<HashMap<String, Object>> dbfData;
    private String selectedFieldName;
    /**
     * Bounding box of the contour outline in UTM units, set in onCreate and used by every vertex
     * builder and by the quadtree bounds.
     */
    private float minX, minY, maxX, maxY;
    /**
     * Interleaved triangle vertices of 7 floats each (XYZ then RGBA), with 6 vertices (two
     * triangles) per polygon or quadtree cell, so one cell takes 42 floats.
     */
    private float [] vertex;
    /**
     * Contour outline as XYZ triples in view space; n_lines_outline counts the triples filled.
     */
    private float [] outline_vertex;
    /**
     * Uniform factor from UTM to view units: the inverse of the larger bounding-box side, so the
     * drawing keeps the field's aspect ratio.
     */
    private float escala;

    private TextView viewRecVel;
    private TextView viewVel;

    private GLSurfaceView mGLSurfaceView;

    private TaskLogsRenderer renderer;
    private static final int RESULT_SETTINGS = 1;
    private static final int QT_MODE = 1; // quadtree mode
    private static final int POLYGON_MODE = 2;
    /**
     * Starts in polygon mode; QT_MODE would instead draw quadtree cells at the current depth and
     * show the zoom buttons.
     */
    private int operation_mode = POLYGON_MODE;

    private File destFolder;
    private File zipfile;
    /**
     * Search tree of polygon centroids with their field values, rebuilt on each field choice in
     * polygon mode; while it is null, locationChanged skips the value readout.
     */
    private KD2DTree kdt;

    /**
     * Index of polygon centroids keyed by {page, polygon}, rebuilt by allMapsLoaded.
     */
    private QuadTree qt;
    private int n_lines_outline;
    private TextView viewTitle;
    private TextView viewRecomendado;
    private TextView viewAplicado;
    private TextView viewValorLocal;
    private float maxValue;
    private float minValue;
    private float maxValueLegendPure;
    private float minValueLegendPure;
    private ViewGroup legendView;
    /**
     * Every shape-loading task that was started, kept so onDestroy can cancel any still running.
     */
    private final ArrayList<ShapeLoadingTask> slts = new ArrayList<ShapeLoadingTask>();
    private int nClusters = 5;
    private ViewTreeObserver.OnGlobalLayoutListener legendDrawer;
    private ArrayList<Node> nodes;
    /**
     * Quadtree level drawn in QT_MODE, read from the "depth" preference (default 6) and moved one
     * level at a time by the zoom buttons.
     */
    private int depth;
    /**
     * Values of the drawn quadtree cells; entry k belongs to the k-th 42-float cell in vertex.
     */
    private ArrayList<Object> nodeValues;
    private boolean calibration_changed;
    /**
     * False while allMapsLoaded rebuilds the quadtree, true once the renderer has the result.
     */
    private boolean qt_ready;

    public NavigateAplicacaoFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance lets the loaded pages, quadtree and renderer outlive a
        // configuration change instead of being loaded again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        act = (BaseActivityGps) getActivity();
        app = (Application) act.getApplication();

        // The load runs only on a fresh start.
        if(savedInstanceState == null ) {
            act.showProgressDialog("Aguarde", "Carregando mapa");

            AsyncTask<Object[], Void, Object[]> asyncTask = new AsyncTask<Object[], Void, Object[]>() {

                public SharedPreferences preferences;
                protected void onPreExecute() {
                    super.onPreExecute();
                    preferences = PreferenceManager.getDefaultSharedPreferences(act);
                    depth = preferences.getInt("depth", 6); // quadtree depth
                }

                @Override
                protected Object[] doInBackground(Object[]... params) {
                    // The contour id comes from the launching intent; its "center" sets the
                    // GeoUtil origin that every later Latlon2UTM call shares, so the outline, the
                    // shapes and the GPS fixes all land in one frame.
                    String polygonUUID = act.getIntent().getStringExtra("contorno_id");
                    Document doc = ((Application) act.getApplication()).database.getExistingDocument(polygonUUID);

                    Object[] c = ((ArrayList) ((HashMap) doc.getProperty("center")).get("coordinates")).toArray();
                    Double[] center = new Double[]{(Double) c[0], (Double) c[1]};
                    geoUtil = new GeoUtil(center[0], center[1]);
                    // Sentinels at plus and minus 1e32 make the first outline point replace every
                    // bound.
                    minX = 1e32f;
                    minY = 1e32f;
                    maxX = -1e32f;
                    maxY = -1e32f;

                    HashMap<String, Object> polyOut = (HashMap<String, Object>) doc.getProperty("polygon");
                    Contorno polygon = Contorno.ContornoFromDocument(doc);

                    // pega origem das coordenadas XY
                    if (polyOut != null) {
                        // Without a "polygon" property no outline is built, and escala keeps its
                        // default of 0.
                        ArrayList polyOutCoordinates = (ArrayList) polyOut.get("coordinates");
                        ArrayList poly = ((com.evmero.pojo.Polygon) polygon.polygon.features[0].geometry).coordinates.get(0);
                        outline_vertex = new float[(poly.size() + 1) * 3];
                        n_lines_outline = 0;

                        ArrayList<float[]> alUTMCoord = new ArrayList<>(poly.size());
                        // Ring points may come as Float[], as lists of Double or as Double[]; each
                        // cast is tried in turn, and a ClassCastException on the first element
                        // falls through to the next form before anything has been added.
                        try {
                            for (Float[] coordinate : (ArrayList<Float[]>) poly) {
                                alUTMCoord.add(geoUtil.Latlon2UTM(coordinate));
                            }
                        } catch (Exception e) {

                            try {
                                //noinspection unchecked
                                for (ArrayList<Double> doubles : (ArrayList<ArrayList<Double>>) poly) {
                                    Float[] coordinate = new Float[]{doubles.get(0).floatValue(), doubles.get(1).floatValue()};
                                    alUTMCoord.add(geoUtil.Latlon2UTM(coordinate));
                                }
                            } catch (Exception e1) {

                                for (Double[] doubles : (ArrayList<Double[]>) poly) {
                                    Float[] coordinate = new Float[]{new Float(doubles[0]), new Float(doubles[1])};
                                    alUTMCoord.add(geoUtil.Latlon2UTM(coordinate));
                                }
                            }
                        }
                        for (float[] utm_coord : alUTMCoord) {
                            minX = Math.min(minX, utm_coord[0]);
                            minY = Math.min(minY, utm_coord[1]);
                            maxX = Math.max(maxX, utm_coord[0]);
                            maxY = Math.max(maxY, utm_coord[1]);
                        }

                        // Example: a 400 by 200 box gives escalaX 0.0025 and escalaY 0.005; the
                        // smaller value, 0.0025, is kept, so the longer side spans exactly one
                        // unit.
                        float escalaX = 1f / (maxX - minX);
                        float escalaY = 1f / (maxY - minY);
                        if (escalaX < escalaY) {
                            escala = escalaX;
                        } else {
                            escala = escalaY;
                        }

                        // Each point becomes (coordinate - min) * escala - 0.5; with the example
                        // above, x runs from -0.5 to 0.5 and y from -0.5 to 0.0, and z is 1e-6,
                        // while the map quads use z = 0.
                        int j = 0;
                        for (float[] alUTMCoord1 : alUTMCoord) {
                            outline_vertex[j++] = (alUTMCoord1[0] - minX) * escala - 0.5f;
                            outline_vertex[j++] = (alUTMCoord1[1] - minY) * escala - 0.5f;
                            outline_vertex[j++] = 1e-6f;
                            n_lines_outline++;
                        }
                    }

                    // A cancelled task returns early, and AsyncTask then skips onPostExecute, so
                    // no shape tasks start.
                    if(isCancelled())
                        return null;

                    return new Object[]{};
                }

                protected void onPostExecute(Object[] files) {
                    super.onPostExecute(files);

                    // The "files" extra maps a key to a shape path; each entry gets its own
                    // ShapeLoadingTask on the thread pool, so the files load in parallel. The
                    // tasks share the countLoadedMaps counter, each gets a distinct index i, and
                    // each has this fragment as its iface.
                    HashMap<String, String> map = (HashMap<String,String>) act.getIntent().getSerializableExtra("files");

                    AtomicInteger countLoadedMaps = new AtomicInteger();
                    countLoadedMaps.set(0);
                    int i = 0;
                    for(String key : map.keySet()){

                        String path = map.get(key);
                        ShapeLoadingTask slt = new ShapeLoadingTask();
                        slt.activity = act;
                        slt.context = act;
                        slt.gu = geoUtil;
                        slt.iface = NavigateAplicacaoFragment.this;
                        slt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{countLoadedMaps, i++, path});
                        slts.add(slt);
                    }
                }
            };

            // Runs with an empty parameter array, because the work takes its inputs from the
            // intent.
            asyncTask.execute(new Object[][]{});

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        act = (BaseActivityGps) getActivity();
        app = (Application)act.getApplication();

        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.navigate_aplicacao_fragment, container, false);

        mGLSurfaceView = (MyGLSurfaceView)relativeLayout.findViewById(R.id.glsurfaceview1);

        // Stays invisible until allMapsLoaded has data to draw.
        mGLSurfaceView.setVisibility(View.INVISIBLE);

        final Button btnZoomOut = (Button)relativeLayout.findViewById(R.id.zoomOut);
        final Button btnZoomIn = (Button)relativeLayout.findViewById(R.id.zoomIn);
        // Zoom applies only to quadtree cells, so polygon mode hides both buttons.
        if(operation_mode == QT_MODE) {
            btnZoomIn.setVisibility(View.VISIBLE);
            btnZoomOut.setVisibility(View.VISIBLE);
        } else {
            btnZoomIn.setVisibility(View.GONE);
            btnZoomOut.setVisibility(View.GONE);
        }
        // Zoom in rebuilds the cells one level deeper and recolors them with the current field;
        // zoom out goes one level up, disables itself once depth reaches 1, and zoom in enables it
        // again.
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.showProgressDialog("Aguarde", "Atualizando exibição");
                vertex = refreshVertexFromQT(qt, ++depth);
                updateColorToSelectedField(selectedFieldName);
                if (depth > 1) {
                    btnZoomOut.setEnabled(true);
                }
            }
        });
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                act.showProgressDialog("Aguarde", "Atualizando exibição");
                vertex = refreshVertexFromQT(qt, --depth);
                updateColorToSelectedField(selectedFieldName);
                if (depth <= 1) {
                    v.setEnabled(false);
                }
            }
        });
        // Pan buttons only forward to the renderer's camera moves.
        Button btnRight = (Button)relativeLayout.findViewById(R.id.buttonRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderer.moveRight();
            }
        });
        Button btnLeft = (Button)relativeLayout.findViewById(R.id.buttonLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderer.moveLeft();
            }
        });

        viewTitle = (TextView) relativeLayout.findViewById(R.id.titleView);
        viewValorLocal = (TextView) relativeLayout.findViewById(R.id.textViewRec);
        viewRecomendado = (TextView) relativeLayout.findViewById(R.id.textViewRecomendado);
        viewAplicado = (TextView) relativeLayout.findViewById(R.id.textViewApl);
        viewVel = (TextView) relativeLayout.findViewById(R.id.textViewVel);
        viewRecVel = (TextView) relativeLayout.findViewById(R.id.textViewRecVel);
        Button btnUp = (Button) relativeLayout.findViewById(R.id.buttonUp);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderer.moveUp();
            }
        });
        Button btnDown = (Button) relativeLayout.findViewById(R.id.buttonDown);
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderer.moveDown();
            }
        });

        // GPS on or off is decided by the activity; locationChanged later checks that state.
        ToggleButton toggleGps = (ToggleButton) relativeLayout.findViewById(R.id.toggleGps);
        toggleGps.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                act.toggleGps(isChecked, act);
            }
        });

        // The map chooser stays hidden until allMapsLoaded, because changeMap needs dbfData to
        // list labels.
        button5 = (Button) relativeLayout.findViewById(R.id.button5);
        button5.setVisibility(View.INVISIBLE);
        final BaseActivityGps act = (BaseActivityGps) getActivity();
        View.OnClickListener changeMapListener = new View.OnClickListener() {
            public void onClick(View view) {
                changeMap(act);
            }
        };
        button5.setOnClickListener(changeMapListener);
        relativeLayout.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivityForResult(new Intent(act, RecomendationCalibrationActivity.class), RESULT_SETTINGS);
            }
        });

        legendView = (LinearLayout) relativeLayout.findViewById(R.id.legendView);

        // reqGlEsVersion keeps the major version in its high 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or later; only then is a version 2 context requested.
        ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;


        if(supportsEs2){
            calibration_changed = true;
            mGLSurfaceView.setEGLContextClientVersion(2);
        }

        // A fresh start builds a top-down renderer without grid. On recreation the retained
        // renderer is attached to the new surface view, shown at once, and the chooser reopens,
        // since the data already exists. Both branches set the config chooser before setRenderer,
        // as GLSurfaceView requires.
        if(savedInstanceState == null){
            renderer = new TaskLogsRenderer();
            renderer.hasGrid = false;
            renderer.setLookFromTop();
            mGLSurfaceView.setEGLConfigChooser(new MultisampleConfigChooser());
            mGLSurfaceView.setRenderer(renderer);
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        } else {
            mGLSurfaceView.setEGLConfigChooser(new MultisampleConfigChooser());
            mGLSurfaceView.setRenderer(renderer);
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            mGLSurfaceView.setVisibility(View.VISIBLE);
            changeMap(act);
        }

        return relativeLayout;
    }

    /**
     * After the calibration screen returns, the legend is redrawn and the swath width ("largura",
     * default 10) goes to the renderer; updateColorToSelectedField later reuses renderer.mLargura.
     * A non-numeric value makes Float.valueOf throw NumberFormatException.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case RESULT_SETTINGS:

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
                if (legendDrawer != null) {
                    legendDrawer.onGlobalLayout();
                }
                // get a new larg
                float larg = Float.valueOf(preferences.getString("largura", "10"));
                renderer.mLargura = larg;
                renderer.createLocationMarker(larg, 5);
                break;
        }
    }

    /**
     * Maps 0..1 to a hue from 120 degrees (green) at 0 down to 0 degrees (red) at 1; 0.5 gives 60
     * degrees, yellow. The color's red, green and blue bytes are scaled to 0..1, and alpha is
     * fixed at 0.7.
     */
    private float[] MapValueToRGB4f(float value) {
        int rgba = Color.HSVToColor(new float[]{120f * (1.0f - value), 1.0f, 1.0f});
        return new float[]{(rgba >> 16 & 0xff) / 255.0f,
                (rgba >> 8 & 0xff) / 255.0f,
                (rgba >> 0 & 0xff) / 255.0f, 0.7f // alfa fixo!
        };
    }

    /**
     * Ignores fixes while the activity is not receiving GPS updates. The fix is projected with the
     * same GeoUtil origin as the map, longitude first.
     */
    public void locationChanged(Location location) {
        BaseActivityGps act = (BaseActivityGps)getActivity();
        if(!act.isReceivingGPSUpdates()){
            return;
        }
        Float[] center = new Float[]{(float) location.getLongitude(), (float) location.getLatitude()};
        float[] utm = geoUtil.Latlon2UTM(center);
        // The readout needs kdt, so it appears only after a field has been chosen in polygon mode.
        if( kdt != null) {

            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
            // The nearest centroid counts as the local value only within 20 UTM units; beyond that
            // the label reads "outside map", but the dose and speed below still use that nearest
            // point.
            KD2DNode nearest = kdt.find_nearest(new float[]{utm[0], utm[1]});
            viewValorLocal.setText(Math.hypot(nearest.x[0] - utm[0], nearest.x[1] - utm[1]) < 20 ? String.format("Valor Local:\n%5.1f", nearest.x[2]) : "Valor Local:\nFora do Mapa");
            // The map value is divided by the content fraction from "teor": 200 with teor 50 gives
            // 400 kg.
            float recommended = nearest.x[2];
            float teor = Float.valueOf(spf.getString("teor", "100"));
            recommended = recommended / (teor / 100.0f);
            String recommendedStr = String.format("R: %5.0f kg", recommended);
            viewRecomendado.setText(recommendedStr);
            float larg = Float.valueOf(spf.getString("largura", "10"));
            float material30s = Float.valueOf(spf.getString("material30s", "100"));
            // Speed (m/s) times 30 s times width (m) is the area covered in 30 s in square metres,
            // and /10000 turns it into hectares. Example: 100 kg per 30 s at 2 m/s over 10 m
            // covers 0.06 ha, about 1667 kg/ha. At zero speed the float division gives Infinity,
            // which is printed as text.
            float aplicado = material30s / (location.getSpeed() * 30 * larg / 10000.0f);
            String aplicadoStr = String.format("A: %5.0f kg", aplicado);
            viewAplicado.setText(aplicadoStr);


            // velocity (km/h)
            double velocidade = (material30s * 10000.0f / (recommended * larg * 30));
            // Inverts the same relation for the recommended dose: 100 kg per 30 s, recommended 400
            // and width 10 give 8.33 m/s, which the factor 3.6 turns into 30 km/h.
            velocidade = velocidade * 3.6;
            String velStr = String.format("%5.1f km/h", velocidade);

            viewRecVel.setText(velStr);
            String velRealStr = String.format("%5.1f km/h", (location.getSpeed() * 3.6));
            viewVel.setText(velRealStr);


        }

        // The position marker moves even before kdt exists.
        if (this.renderer != null) {
            renderer.updateLocation(utm, location.getBearing());
        }

    }

    /**
     * Pauses and resumes the GL render thread along with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (renderer != null) mGLSurfaceView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (renderer != null) mGLSurfaceView.onResume();
    }

    /**
     * Cancels the shape tasks with interruption, then deletes the temporary zip and folder when
     * they were set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every shape task started.
        for (ShapeLoadingTask task : slts)
            task.cancel(true);
        if(zipfile != null)
            zipfile.delete();
        if(destFolder != null)
            destFolder.delete();
    }

    /**
     * Uses the pages in polygons and dbfData. A background task indexes each polygon centroid in a
     * new quadtree and builds the vertex array for the current mode, then configures the renderer
     * and opens the chooser. The surface is shown at once while that work runs.
     */
    public void allMapsLoaded(){

        Log.e(TAG, "allMapsLoaded");

        button5.setVisibility(View.VISIBLE);

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(act);
        float larg = Float.valueOf(spf.getString("largura", "10"));


        renderer.hasGrid = false;
        renderer.setLookFromTop();

        AsyncTask<Object, Void, Object> asyncTask = new AsyncTask<Object, Void, Object>() {
            public int n_pts;
            public ObjectMapper mapper;
            public ObjectWriter writer;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Marks the index as not ready and empties the old tree before rebuilding.
                qt_ready = false;
                if(qt != null)
                    qt.clear();
                act.showProgressDialog("Quase lá...", "Montando rede de lookup");
            }

            // Tree bounds are the outline box padded by 200 UTM units on each side, so centroids
            // just outside the contour still fit. The pages arrive as params[0] and params[1].
            @Override
            protected Object[] doInBackground(Object... params) {

                // inicia a rede de busca
                qt = new QuadTree(minX - 200, minY - 200, maxX + 200, maxY + 200);

                //noinspection unchecked
                ArrayList<ArrayList<Polygon>> allPolygons = (ArrayList<ArrayList<Polygon>>)params[0];
                ArrayList<HashMap<String, Object>> dbfData = (ArrayList<HashMap<String, Object>>)params[1];

                int nPages = allPolygons.size();
                for (int i = 0; i < nPages; i++) {
                    // records.get(j) is the attribute row for polygon j, and the cell key {i, j}
                    // points back to both lists.
                    ArrayList<Polygon> polys = allPolygons.get(i);
                    ArrayList<MyRecord> records = (ArrayList<MyRecord>) dbfData.get(i).get("records");
                    int nPolys = polys.size();
                    for (int j = 0; j < nPolys; j++) {
                        Polygon polygon = polys.get(j);
                        Point centroid = polygon.getCentroid();
                        float [] xy = new float[]{(float) centroid.getX(), (float) centroid.getY()};
                        MyRecord myRecord = records.get(j);
                        // A failed insert is skipped, so one polygon cannot stop the build.
                        try {
                            qt.set(xy[0], xy[1], new int[]{i, j}, myRecord.valueMap);
                        } catch (Exception e) {
                        }
                    }
                }


                if(operation_mode == QT_MODE){
                    vertex = refreshVertexFromQT(qt, depth);
                } else {
                    vertex = refreshVertexFromPolygons(allPolygons);
                }
                // Each vertex holds 7 floats, so this is the vertex count.
                n_pts = vertex.length / 7;

                return new Object[]{};
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                act.hideProgressDialog();
                // Passes the vertices, the box, escala, the width from "largura", the outline and
                // a black outline color; the chooser then opens so a field can color the map.
                renderer.Configure(vertex, n_pts,
                        minX, minY, maxX, maxY, escala, larg, 5,
                        outline_vertex, n_lines_outline,
                        new float[]{0, 0, 0, 0}); // cor preta

                changeMap(act);
                qt_ready = true;
            }

            private float[] getPolyCenter(ArrayList<Float[]> al, GeoUtil geoUtil) {

                float x = 0f;
                float y = 0f;
                int n = 0;
                for(int i = 0; i < al.size()-1; i++){
                    float [] xy = geoUtil.Latlon2UTM(al.get(0));
                    x += xy[0];
                    y += xy[1];
                    n++;
                }
                return new float[]{x/n, y/n};
            }

        };

        // Hands the page lists to the task in the same order that doInBackground reads them.
        asyncTask.execute(polygons, dbfData);

        mGLSurfaceView.setVisibility(View.VISIBLE);
    }


    /**
     * Builds the polygon-mode vertex array page by page, two triangles per polygon, and appends
     * each page buffer to the result. Every vertex starts blue at half alpha until
     * MapValuesToColors recolors it.
     */
    private  float [] refreshVertexFromPolygons(ArrayList<ArrayList<Polygon>> alPolygons){

        // tentando fazer o mapa só com os polígonos

        float[] vertex = new float[]{};
        float[] colorQuad;


        colorQuad = new float[]{// R, G, B, A
                0.0f, 0.0f, 1.0f, 0.5f
        };

        int globalIndex = 0;

        int pages = alPolygons.size();
        Log.e(TAG, String.format("%d Pages (%d)", pages, globalIndex));
        for (int j = 0; j < pages; j++) {

            ArrayList<Polygon> arrayList = alPolygons.get(j);

            int nPolys = arrayList.size();
            Log.e(TAG, String.format("Page:%d, %d polygons (%d)", j, nPolys, globalIndex));
            // Page buffer of nPolys * 6 * 7 floats (3 polygons give 126). this.vertex holds it
            // only for the duration of the page, since allMapsLoaded stores the returned
            // concatenation in the field.
            this.vertex = new float[nPolys * 6 * 7 /*(XYZ, RGBA)*/ ];
            globalIndex = 0;
            for (int i = 0; i < nPolys; i++) {

                Polygon q = arrayList.get(i);
                // The triangles use ring coordinates 2,1,0 and 4,3,2, so each polygon needs at
                // least five ring coordinates, as a closed four-corner ring has. Each triangle is
                // emitted in descending index order.
                Coordinate[] coordinates = q.getCoordinates();

                for (int k = 2; k >= 0; k--) {


                    Float[] coord = new Float[]{(float) coordinates[k].x, (float) coordinates[k].y};

                    // Same UTM-to-view transform as the outline, so quads and outline line up.
                    this.vertex[globalIndex++] = (coord[0] - minX) * escala - 0.5f;
                    this.vertex[globalIndex++] = (coord[1] - minY) * escala - 0.5f;
                    this.vertex[globalIndex++] = 0f;
                    //arrumar aqui quanto tiver os dados do polígono
                    this.vertex[globalIndex++] = colorQuad[0];
                    this.vertex[globalIndex++] = colorQuad[1];
                    this.vertex[globalIndex++] = colorQuad[2];
                    this.vertex[globalIndex++] = colorQuad[3];
                }
                for (int k = 4; k >= 2; k--) {

                    Float[] coord = new Float[]{(float) coordinates[k].x, (float) coordinates[k].y};

                    this.vertex[globalIndex++] = (coord[0] - minX) * escala - 0.5f;
                    this.vertex[globalIndex++] = (coord[1] - minY) * escala - 0.5f;
                    this.vertex[globalIndex++] = 0f;
                    //arrumar aqui quanto tiver os dados do polígono
                    this.vertex[globalIndex++] = colorQuad[0];
                    this.vertex[globalIndex++] = colorQuad[1];
                    this.vertex[globalIndex++] = colorQuad[2];
                    this.vertex[globalIndex++] = colorQuad[3];
                }

            }


            // Pages are appended in order, matching the order in which updateColorToSelectedField
            // concatenates the values.
            vertex = NavigateAplicacaoActivity.concat(vertex, this.vertex);
            
        }

        return vertex;


    }

    /**
     * Draws each quadtree cell at the given depth that has a value as a rectangle around the node
     * center, plus or minus half its width and height. The value goes into nodeValues in the same
     * order as the cell. The buffer is sized for all nodes and then trimmed: 10 nodes with 4
     * values give 420 floats, cut to 168. The result is also stored in the vertex field.
     */
    private float [] refreshVertexFromQT(QuadTree qt, int depth) {
        nodes = qt.getNodesAtDepth(depth);
        this.nodeValues = new ArrayList<>(nodes.size());

        vertex = new float[nodes.size() * 6 * 7 /*(XYZ, RGBA)*/ ];
        float[] colorQuad;

        colorQuad = new float[]{// R, G, B, A
                0.0f, 0.0f, 1.0f, 0.5f
        };
        int i = 0, nodesHandled = 0;
        for (Node node : nodes) {
            Object value = node.getValue();
            // pula nós sem valor
            if (value != null) {
                nodeValues.add(i++, value);

                // Corner order: bottom-left, bottom-right and top-right for the first triangle,
                // then top-right, top-left and bottom-left for the second.
                float x = (float) (node.getX() - (node.getW() / 2.0));
                float y = (float) (node.getY() - (node.getH() / 2.0));
                x = (x - minX) * escala - 0.5f;
                y = (y - minY) * escala - 0.5f;
                vertex[nodesHandled++] = x;
                vertex[nodesHandled++] = y;
                vertex[nodesHandled++] = 0f;
                vertex[nodesHandled++] = colorQuad[0];
                vertex[nodesHandled++] = colorQuad[1];
                vertex[nodesHandled++] = colorQuad[2];
                vertex[nodesHandled++] = colorQuad[3];
                x = (float) (node.getX() + (node.getW() / 2.0));
                y = (float) (node.getY() - (node.getH() / 2.0));
                x = (x - minX) * escala - 0.5f;
                y = (y - minY) * escala - 0.5f;
                vertex[nodesHandled++] = x;
                vertex[nodesHandled++] = y;
                vertex[nodesHandled++] = 0f;
                vertex[nodesHandled++] = colorQuad[0];
                vertex[nodesHandled++] = colorQuad[1];
                vertex[nodesHandled++] = colorQuad[2];
                vertex[nodesHandled++] = colorQuad[3];

                x = (float) (node.getX() + (node.getW() / 2.0));
                y = (float) (node.getY() + (node.getH() / 2.0));
                x = (x - minX) * escala - 0.5f;
                y = (y - minY) * escala - 0.5f;
                vertex[nodesHandled++] = x;
                vertex[nodesHandled++] = y;
                vertex[nodesHandled++] = 0f;
                vertex[nodesHandled++] = colorQuad[0];
                vertex[nodesHandled++] = colorQuad[1];
                vertex[nodesHandled++] = colorQuad[2];
                vertex[nodesHandled++] = colorQuad[3];

                x = (float) (node.getX() + (node.getW() / 2.0));
                y = (float) (node.getY() + (node.getH() / 2.0));
                x = (x - minX) * escala - 0.5f;
                y = (y - minY) * escala - 0.5f;
                vertex[nodesHandled++] = x;
                vertex[nodesHandled++] = y;
                vertex[nodesHandled++] = 0f;
                vertex[nodesHandled++] = colorQuad[0];
                vertex[nodesHandled++] = colorQuad[1];
                vertex[nodesHandled++] = colorQuad[2];
                vertex[nodesHandled++] = colorQuad[3];

                x = (float) (node.getX() - (node.getW() / 2.0));
                y = (float) (node.getY() + (node.getH() / 2.0));
                x = (x - minX) * escala - 0.5f;
                y = (y - minY) * escala - 0.5f;
                vertex[nodesHandled++] = x;
                vertex[nodesHandled++] = y;
                vertex[nodesHandled++] = 0f;
                vertex[nodesHandled++] = colorQuad[0];
                vertex[nodesHandled++] = colorQuad[1];
                vertex[nodesHandled++] = colorQuad[2];
                vertex[nodesHandled++] = colorQuad[3];

                x = (float) (node.getX() - (node.getW() / 2.0));
                y = (float) (node.getY() - (node.getH() / 2.0));
                x = (x - minX) * escala - 0.5f;
                y = (y - minY) * escala - 0.5f;
                vertex[nodesHandled++] = x;
                vertex[nodesHandled++] = y;
                vertex[nodesHandled++] = 0f;
                vertex[nodesHandled++] = colorQuad[0];
                vertex[nodesHandled++] = colorQuad[1];
                vertex[nodesHandled++] = colorQuad[2];
                vertex[nodesHandled++] = colorQuad[3];

            }
        }
        this.nodeValues.trimToSize();
        this.vertex = Arrays.copyOf(vertex, nodesHandled);
        return vertex;
    }

    /**
     * Appends one loaded page. Each geometry is cast to Polygon, so any other geometry type throws
     * ClassCastException. Polygons and attributes grow together, which keeps page indexes aligned.
     */
    public void addShapeData(ArrayList<Geometry> geometries, HashMap<String, Object> map){

        if(this.polygons == null){
            this.polygons = new ArrayList<>();
        }
        ArrayList<Polygon> polygons = new ArrayList<>(geometries.size());
        for (Geometry geometry : geometries) {
            Polygon poly = (Polygon) geometry;
            polygons.add(poly);
        }
        this.polygons.add(polygons);

        if(this.dbfData == null){
            this.dbfData = new ArrayList<>();
        }
        this.dbfData.add(map);

    }

    /**
     * Lists the display labels from the first page's "prettyNames", sorted with a pt-BR Collator
     * so accented labels sort next to their unaccented forms. The chosen name is then looked up in
     * every page's records. It requires dbfData to hold at least one page.
     */
    public void changeMap(final BaseActivityGps activity) {

        act.hideProgressDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Mapas disponíveis:");
        final HashMap<String, String> prettyNames = (HashMap<String, String>) dbfData.get(0).get("prettyNames");
        List<Object> objects = Arrays.asList(prettyNames.keySet().toArray());
        Collections.sort(objects, Collator.getInstance(new Locale("pt", "BR")));
        final CharSequence[] csKeys = new CharSequence[objects.size()];

        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            csKeys[i] = String.valueOf(o);
        }
        final Application app = (Application) act.getApplication();

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                act.hideProgressDialog();
                dialog.dismiss();
            }
        });

        // No item is preselected (-1). A pick maps its label to the attribute name, sets the title
        // and the selected field, and recolors the map.
        builder.setSingleChoiceItems(csKeys, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String label = (String) csKeys[which];
                String srcAttr = prettyNames.get(label);
                System.out.printf("Selected: %s\n", srcAttr);
                viewTitle.setText(label);
                selectedFieldName = srcAttr;
                dialog.dismiss();
                updateColorToSelectedField(selectedFieldName);
            }
        });
        // A failure to show the dialog is ignored, leaving the current map unchanged.
        try {
            builder.show();
        } catch (Exception e) {
        }

    }


    /**
     * Collects one value per drawn cell, in vertex order, and hands the values to
     * MapValuesToColors. The renderer is reconfigured right away with the current vertices, and
     * the new colors arrive later through UpdateColors.
     */
    private void updateColorToSelectedField(String selectedFieldName) {
        try{

            // vetor de medias
            float[] meanValuesPerPolygon;
            // Quadtree mode reads the values kept by refreshVertexFromQT.
            if(operation_mode == QT_MODE) {
                meanValuesPerPolygon = new float[nodeValues.size()];
                for (int k = 0; k < nodeValues.size(); k++) {
                    HashMap<String, Float> nodeValue = (HashMap<String, Float>) nodeValues.get(k);
                    meanValuesPerPolygon[k] = nodeValue.get(selectedFieldName);
                }
            } else {

                // organiza os dados por polígono
                meanValuesPerPolygon = new float[]{};
                // Polygon mode concatenates the records page by page, in the same order as the
                // vertex pages, and also builds kdt from each centroid and its value. A record
                // without the field unboxes a null Float, and the resulting NullPointerException
                // lands in the catch below.
                ArrayList<float[]> points = new ArrayList<>();
                for (int k = 0; k < dbfData.size(); k++) {
                    HashMap<String, Object> map = dbfData.get(k);
                    ArrayList<MyRecord> records = (ArrayList<MyRecord>) map.get("records");
                    float[] fv = new float[records.size()]; // field value
                    for (int i = 0; i < records.size(); i++) {
                        fv[i] = (Float) records.get(i).valueMap.get(selectedFieldName);
                        Point c = polygons.get(k).get(i).getCentroid();
                        points.add(new float[]{(float) c.getX(), (float) c.getY(), fv[i]});
                    }
                    meanValuesPerPolygon = NavigateAplicacaoActivity.concat(meanValuesPerPolygon, fv);
                }
                kdt = new KD2DTree(points);
            }

            // nClusters is passed in, but the task always builds five clusters and stores the
            // count in its own field.
            MapValuesToColors mapValuesToColors = new MapValuesToColors(meanValuesPerPolygon, nClusters);
            mapValuesToColors.vertex = vertex;
            mapValuesToColors.app = app;
            mapValuesToColors.activity = act;
            act.showProgressDialog("Aguarde", "Calculando escalas");
            mapValuesToColors.execute();
            renderer.Configure(vertex, vertex.length / 7,
                    minX, minY, maxX, maxY, escala, renderer.mLargura, 5,
                    outline_vertex, n_lines_outline,
                    new float[]{0, 0, 0, 0}); // cor preta

        }catch (Exception ex){
            // Any failure in gathering values or starting the task ends here: the progress dialog
            // closes and a toast asks for another map.
            act.hideProgressDialog();
            act.showToast("O mapa selecionado não pode ser convertido para cores, tente outro mapa");
        }
   }

   /**
    * Colors the cells for one field. The caller sets vertex before execute(), and values must hold
    * one entry per 42-float cell, in vertex order.
    */
   public  class MapValuesToColors extends AsyncTask {

        public Application app;
        public Activity activity;
        @Override
        protected Object doInBackground(Object[] params) {

            // A sorted copy gives the minimum and maximum, while values stays in cell order for
            // recoloring.
            float[] clone = values.clone();
            Arrays.sort(clone);

            minValue = clone[0];
            maxValue = clone[clone.length - 1];

            try {
                sortedClusters = new ArrayList<>(0);

                DescriptiveStatistics ds = new DescriptiveStatistics();
                for (int i = 0; i < clone.length; i++) {
                    ds.addValue(clone[i]);
                }
                // Five clusters centered at median + i * rad for i = -2..2, with rad = median / 5,
                // each spanning plus or minus rad / 2. A median of 100 gives centers 60, 80, 100,
                // 120 and 140 and covers 50 to 150 with no gaps.
                float median = (float) ds.getPercentile(50.0), rad = median / 5;

                int id = 0;
                for (int i = -2; i <= 2 ; i++) {

                    float clusterValue = median + i * rad;
                    sortedClusters.add(new ClusterWrapper(id++, clusterValue,
                            clusterValue - rad / 2.0f, clusterValue + rad / 2.0f));
                }

                ClusterWrapper.populateClustersColor(sortedClusters);

                // Updates the task's own count, which the legend uses for column width.
                nClusters = sortedClusters.size();

                updated_vertex = new float[vertex.length];

                int j = 0;
                // For each value, the 6 vertices of its cell keep their XYZ and get the cluster
                // color as RGBA, so j advances 42 floats per value.
                for (float value : values) {

                    if(this.isCancelled())
                        return null;

                    float[] clusterColor = ClusterWrapper.mapToClusterColor(value, sortedClusters);

                    // dois triângulos de três vértices cada
                    for(int i = 0; i < 2; i++) {
                        for (int k = 0; k < 3; k++) {
                            // Java evaluates the left-hand index j before vertex[j++] on the
                            // right, so each XYZ float is copied to the same index.
                            updated_vertex[j] = vertex[j++];
                            updated_vertex[j] = vertex[j++];
                            updated_vertex[j] = vertex[j++];

                            updated_vertex[j++] = clusterColor[0];
                            updated_vertex[j++] = clusterColor[1];
                            updated_vertex[j++] = clusterColor[2];
                            updated_vertex[j++] = clusterColor[3];
                        }
                    }

                }

            } catch (Exception e) {
                Log.e(TAG, "doInBackground: Erro acertando cores", e);
                // Returning the exception tells onPostExecute that the colors were not built.
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // A non-null result means failure: an error dialog appears and the renderer keeps its
            // old colors.
            if(o != null){
                act.showProgressDialog("Erro", "Erro abrindo escala, tente outra grandeza");
                return;
            }

            if(isCancelled())
                return;

            // minValue and maxValue here are the task's own fields, which shadow the fragment's
            // fields of the same names.
            renderer.UpdateColors(updated_vertex);
            maxValueLegendPure = maxValue;
            minValueLegendPure = minValue;


            // Rebuilds the legend with one column per cluster. The listener is kept in
            // legendDrawer so onActivityResult can redraw it, and it is called directly, not
            // registered with a ViewTreeObserver.
            legendDrawer = new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);

                    legendView.removeAllViews();
                    for (ClusterWrapper sortedCluster : sortedClusters) {
                        float[] color = sortedCluster.color;

                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        LinearLayout linearLayout = new LinearLayout(legendView.getContext());
                        linearLayout.setLayoutParams(lp);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        // Each column gets an equal share of the legend width: 500 px over 5
                        // clusters gives 100 px. Here nClusters resolves to the task's field.
                        linearLayout.setMinimumWidth(legendView.getWidth() / nClusters);
                        linearLayout.setMinimumHeight(legendView.getHeight());

                        // The upper label shows the cluster maximum (bottom-right gravity), and
                        // the lower label shows the minimum (top-left), both on the cluster color.
                        TextView valueMax = new TextView(legendView.getContext());
                        int clusterRgb = Color.rgb((int) (color[0] * 255), (int) (color[1] * 255), (int) (color[2] * 255));
                        ColorDrawable colorDrawable = new ColorDrawable(clusterRgb);

                        valueMax.setBackground(colorDrawable);
                        valueMax.setTextColor(Color.BLACK);

                        String strMax = String.format("%.1f", sortedCluster.max);
                        valueMax.setText(strMax);
                        valueMax.setGravity(Gravity.BOTTOM | Gravity.RIGHT); // define posicao do texto
                        valueMax.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        linearLayout.addView(valueMax);

                        TextView valueMin = new TextView(legendView.getContext());
                        valueMin.setBackground(colorDrawable);
                        valueMin.setTextColor(Color.BLACK);
                        String strMin = String.format("%.1f", sortedCluster.min);
                        valueMin.setText(strMin);
                        valueMin.setGravity(Gravity.TOP | Gravity.LEFT); // define posicao do texto
                        valueMin.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        linearLayout.addView(valueMin);

                        float rad = Float.valueOf(sp.getString("largura", "10"));
                        final float dt = Float.valueOf(sp.getString("material30s", "100"));
                        final double ml = (sortedCluster.getValue() * rad) / 10000.0 * 1000.0;

                        legendView.addView(linearLayout);

                    }

                }
            };

            // The Handler is created in onPostExecute, which runs on the main thread, so after 200
            // ms the legend, the progress dialog and the render request are all handled there. An
            // exception while requesting the render finishes the activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(MapValuesToColors.this.isCancelled())
                        return;

                    legendDrawer.onGlobalLayout();

                    act.hideProgressDialog();
                    try {
                        if (mGLSurfaceView != null) {
                            mGLSurfaceView.requestRender();
                        }
                    } catch (Exception e) {
                        act.finish();
                    }
                }
            }, 200);
        }

        float [] values;
        float [] vertex;
        private ArrayList<ClusterWrapper> clusters;
        private ArrayList<ClusterWrapper> sortedClusters;
        private int nClusters;
        /**
         * Stores the values in cell order; vertex is assigned separately by the caller.
         */
        MapValuesToColors(float [] values, int clusters){
            this.values = values;
            this.nClusters = clusters;
        }
        /**
         * Both start values are replaced in doInBackground by the sorted copy's first and last
         * entries.
         */
        private float maxValue = 0.0f;
        private float minValue = 1e32f;
        private float [] updated_vertex;
   }

}
