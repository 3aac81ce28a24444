/*
 * Draws the outline named by the intent and a set of loaded shape layers as a colored grid on an
 * OpenGL surface, and shows the mapped value at the current location. onCreate reads the outline
 * document, converts its first ring to planar coordinates with GeoUtil, derives the bounding box
 * and the scale that fits it into one scene unit, and then starts one shape-loading task per file
 * listed in the intent. Shapes and their records accumulate through addShapeData. allMapsLoaded
 * then indexes each ring's center in a quadtree, turns the depth-6 cells into a triangle buffer
 * and hands that buffer to the renderer. Picking a layer in changeMap recolors the buffer through
 * MapValuesToColors, which groups values around their median and rebuilds the legend, while
 * onLocationChanged looks up the nearest stored center once the quadtree is ready. One progress
 * dialog at a time is shared by all these steps through replacePublicDialog.
 */
package com.evmero.agcampo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.varunpant.Func;
import com.varunpant.Node;
import com.varunpant.QuadTree;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Receives location updates itself, so the same object both draws the map and answers position
 * changes.
 */
public class NavigateAplicacaoActivity extends BaseActivityGps implements LocationListener
{

    private static final String TAG = "NavigateAplActivity";
    /**
     * Converts latitude/longitude pairs to the planar coordinates used by the outline, the
     * quadtree and the location marker; onCreate's background task builds it from the outline's
     * center, so it is null until that task has run.
     */
    private GeoUtil gu;
    /**
     * Value maps of the non-empty depth-6 quadtree cells, in the same order as the quads written
     * to vertex, so entry j colors the six vertices starting at float 42 * j.
     */
    public ArrayList<Object> nodeValues;
    /**
     * Parallel to polygons: entry i is the record map for shape i, and its "records" list holds
     * one MyRecord per ring of that shape.
     */
    private ArrayList<HashMap<String, Object>> dbfData;
    private ArrayList<ArrayList<ArrayList<Float[]>>> polygons;
    /**
     * Range of the values last colored, stored when a recoloring finishes.
     */
    private float maxValueLegendPure, minValueLegendPure;
    /**
     * The one progress dialog open at a time; only replacePublicDialog opens or closes it.
     */
    private ProgressDialog gPD;
    /**
     * Title and text from the last replacePublicDialog call, compared to skip reopening a dialog
     * with unchanged wording.
     */
    private String prev_text, prev_title;
    private Button button5;
    /**
     * Set only after allMapsLoaded has filled the quadtree and configured the renderer; location
     * lookups wait for it.
     */
    private boolean qt_ready;


    /**
     * Last handled position in whole microdegrees, used to drop repeated fixes.
     */
    private int oldLon, oldLat;
    /**
     * Rebuilds the legend from the current clusters; null until the first recoloring ends.
     */
    private ViewTreeObserver.OnGlobalLayoutListener legendDrawer;
    private boolean calibration_changed;
    /**
     * Factor from planar units to scene units: one over the larger side of the outline's bounding
     * box, so that side spans exactly one unit.
     */
    private float escala;
    private ArrayList<float[]> rawData;
    private TextView viewTitle;
    private String selectedFieldName;
    /**
     * Spatial index of ring centers, replaced on every allMapsLoaded run.
     */
    private QuadTree qt = null;
    private TextView viewValorLocal = null;
    private int n_lines_outline;
    /**
     * outline_vertex holds x, y, z triples; vertex holds the cell quads as seven floats per point:
     * x, y, z, then r, g, b, a.
     */
    private float[] outline_vertex, vertex;
    /**
     * Cluster count handed to MapValuesToColors, which replaces it with the size of the list it
     * builds.
     */
    private int nClusters = 5;

    /**
     * Bounding box of the outline in planar units; the extreme starting values make the first
     * point set all four bounds.
     */
    float minX = 1e32f, minY = 1e32f, maxX = -1e32f, maxY = -1e32f;
    private LinearLayout legendView;
    private static final int RESULT_SETTINGS = 1;
    private HashMap<String, Integer> oldNames;
    private TaskLogsRenderer renderer;
    private ArrayList<Node> nodes;
    /**
     * Every shape-loading task started in onCreate, kept so onDestroy can cancel them.
     */
    private final ArrayList<ShapeLoadingTask> slts = new ArrayList<ShapeLoadingTask>();

    /**
     * Returns a new array with second appended after first, leaving both inputs unchanged.
     * Example: {1, 2} and {3} give {1, 2, 3}.
     */
    public static float[] concat(float[] first, float[] second) {
        float[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Like the two-argument concat but takes only the first secondSize elements of second, so a
     * partly filled buffer can be appended. Example: {1, 2}, {3, 4, 5} and 2 give {1, 2, 3, 4}; a
     * secondSize above second.length makes System.arraycopy throw.
     */
    public static float[] concat(float[] first, float[] second, int secondSize) {
        float[] result = Arrays.copyOf(first, first.length + secondSize);
        System.arraycopy(second, 0, result, first.length, secondSize);
        return result;
    }


    /**
     * Turns the loaded shapes into a drawable grid. It shows the layer button, then in the
     * background indexes every ring center in a fresh quadtree and emits one blue,
     * half-transparent quad per non-empty depth-6 cell. It reads polygons, dbfData, the bounding
     * box and escala, so onCreate's outline task and addShapeData must have run first. When done
     * it configures the renderer, opens the layer picker and sets qt_ready.
     */
    public void allMapsLoaded() {

        Log.e(TAG, "allMapsLoaded");
        button5.setVisibility(View.VISIBLE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The width setting is stored as a string; a non-numeric entry makes Float.valueOf throw.
        // The value is captured for the renderer setup in onPostExecute.
        float mLargura = Float.valueOf(sharedPreferences.getString("largura", "10"));
        renderer.hasGrid = false;
        renderer.setLookFromTop();
        AsyncTask task = new AsyncTask<Object, Void, Object>() {

            private int n_pts;
            ObjectMapper mapper;
            ObjectWriter writer;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Location lookups are suspended while the tree is rebuilt.
                qt_ready = false;
                if (qt != null)
                    qt.clear();
                replacePublicDialog(NavigateAplicacaoActivity.this, "Quase lá...", "Montando rede de lookup");
            }

            @Override
            protected Object[] doInBackground(Object... args) {

                // The tree's bounds are the outline box widened by 200 on every side, so ring
                // centers slightly outside the outline can still be stored.
                qt = new QuadTree(minX - 200f, minY - 200f, maxX + 200f, maxY + 200f);

                // The arguments are polygons and dbfData as passed to execute; index i in one
                // matches index i in the other.
                ArrayList<ArrayList<ArrayList<Float[]>>> polygons = (ArrayList<ArrayList<ArrayList<Float[]>>>) args[0];
                ArrayList<HashMap<String, Object>> dbfData = (ArrayList<HashMap<String, Object>>) args[1];
                int len = polygons.size();
                for (int i = 0; i < len; i++) {
                    ArrayList shape = polygons.get(i);
                    HashMap<String, Object> rec = dbfData.get(i);

                    // Ring k of shape i pairs with record k of the same shape.
                    ArrayList<MyRecord> polygonRecs = (ArrayList<MyRecord>) rec.get("records");

                    int lenShape = shape.size();
                    for (int k = 0; k < lenShape; k++) {
                        ArrayList quad = (ArrayList) shape.get(k);
                        float[] polyCenter = getPolyCenter(quad, gu);
                        MyRecord r = polygonRecs.get(k);


                        try {
                            // Each center is stored with its shape and ring indices and the
                            // record's value map; a ring whose insertion throws is skipped and the
                            // rest still load.
                            qt.set(polyCenter[0], polyCenter[1], new int[]{i, k}, r.valueMap);

                        } catch (Exception e) {
                            //Erro segurando registro atual.
                            //ignora e continua
                        }
                    }
                }


                // The cells at depth 6 make up the drawn grid; each returned node can give one
                // quad.
                nodes = qt.getNodesAtDepth(6);
                nodeValues = new ArrayList<Object>(nodes.size());
                // Room for six vertices of seven floats per node; nodes without a value are
                // skipped, so the array is trimmed afterwards.
                vertex = new float[nodes.size() * 6 * 7];
                float[] rgba = {0, 0, 1f, 0.5f};
                int vertex_i = 0;
                n_pts = 0;
                int i = 0;
                //noinspection Convert2streamapi
                for (Node node : nodes) {


                    Object value = node.getValue();
                    // Empty cells get neither a value nor a quad, which keeps nodeValues and
                    // vertex aligned.
                    if (value == null)
                        continue;
                    nodeValues.add(i++, value);
                    // Each cell is written as two triangles: lower-left, lower-right, upper-right,
                    // then upper-right, upper-left, lower-left. Coordinates use the same (v - min)
                    // * escala - 0.5 mapping as the outline; with minX 1000, escala 0.01 and x
                    // 1030 the vertex lands at 0.3 - 0.5 = -0.2.
                    vertex[vertex_i++] = ((float) (node.getX() - node.getW() / 2) - minX) * escala - 0.5f;
                    vertex[vertex_i++] = ((float) (node.getY() - node.getH() / 2) - minY) * escala - 0.5f;
                    vertex[vertex_i++] = 0; // 2d map, so z buffer is the same level
                    vertex[vertex_i++] = rgba[0];
                    vertex[vertex_i++] = rgba[1];
                    vertex[vertex_i++] = rgba[2];
                    vertex[vertex_i++] = rgba[3];
                    n_pts++;

                    vertex[vertex_i++] = ((float) (node.getX() + node.getW() / 2) - minX) * escala - 0.5f;
                    vertex[vertex_i++] = ((float) (node.getY() - node.getH() / 2) - minY) * escala - 0.5f;
                    vertex[vertex_i++] = 0; // 2d map, so z buffer is the same level
                    vertex[vertex_i++] = rgba[0];
                    vertex[vertex_i++] = rgba[1];
                    vertex[vertex_i++] = rgba[2];
                    vertex[vertex_i++] = rgba[3];
                    n_pts++;

                    vertex[vertex_i++] = ((float) (node.getX() + node.getW() / 2) - minX) * escala - 0.5f;
                    vertex[vertex_i++] = ((float) (node.getY() + node.getH() / 2) - minY) * escala - 0.5f;
                    vertex[vertex_i++] = 0; // 2d map, so z buffer is the same level
                    vertex[vertex_i++] = rgba[0];
                    vertex[vertex_i++] = rgba[1];
                    vertex[vertex_i++] = rgba[2];
                    vertex[vertex_i++] = rgba[3];
                    n_pts++;

                    // The second triangle starts by repeating the upper-right corner and closes
                    // back at lower-left.
                    vertex[vertex_i++] = ((float) (node.getX() + node.getW() / 2) - minX) * escala - 0.5f;
                    vertex[vertex_i++] = ((float) (node.getY() + node.getH() / 2) - minY) * escala - 0.5f;
                    vertex[vertex_i++] = 0; // 2d map, so z buffer is the same level
                    vertex[vertex_i++] = rgba[0];
                    vertex[vertex_i++] = rgba[1];
                    vertex[vertex_i++] = rgba[2];
                    vertex[vertex_i++] = rgba[3];
                    n_pts++;


                    vertex[vertex_i++] = ((float) (node.getX() - node.getW() / 2) - minX) * escala - 0.5f;
                    vertex[vertex_i++] = ((float) (node.getY() + node.getH() / 2) - minY) * escala - 0.5f;
                    vertex[vertex_i++] = 0; // 2d map, so z buffer is the same level
                    vertex[vertex_i++] = rgba[0];
                    vertex[vertex_i++] = rgba[1];
                    vertex[vertex_i++] = rgba[2];
                    vertex[vertex_i++] = rgba[3];
                    n_pts++;

                    vertex[vertex_i++] = ((float) (node.getX() - node.getW() / 2) - minX) * escala - 0.5f;
                    vertex[vertex_i++] = ((float) (node.getY() - node.getH() / 2) - minY) * escala - 0.5f;
                    vertex[vertex_i++] = 0; // 2d map, so z buffer is the same level
                    vertex[vertex_i++] = rgba[0];
                    vertex[vertex_i++] = rgba[1];
                    vertex[vertex_i++] = rgba[2];
                    vertex[vertex_i++] = rgba[3];
                    n_pts++;

                }
                // trimToSize and copyOf drop the unused tail left by skipped cells; n_pts is six
                // times the number of cells kept.
                nodeValues.trimToSize();
                vertex = Arrays.copyOf(vertex, n_pts * 7);
                return new Object[0];
            }

            // Averages the ring's points after converting each to planar coordinates. A closed
            // ring of 5 points whose last point equals the first averages the first 4; with fewer
            // than 2 points count stays 0 and both coordinates come out NaN.
            private float[] getPolyCenter(ArrayList<Float[]> quad, GeoUtil gu) {
                int lenQuad = quad.size();
                float count = 0;
                float sumX = 0, sumY = 0;
                // the last vertex closes the ring, so it is left out of the average
                for (int j = 0; j < lenQuad - 1; j++) {
                    float[] xy_mts = gu.Latlon2UTM(quad.get(j));
                    sumX += xy_mts[0];
                    sumY += xy_mts[1];
                    count++;
                }

                return new float[]{sumX / count, sumY / count};
            }


            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                replacePublicDialog(null, "", "");
                // The renderer gets the cell buffer, bounds, scale, width setting and outline
                // together, so all of them must already be filled.
                renderer.Configure(vertex, n_pts, minX, minY, maxX, maxY, escala,
                        mLargura, 5, outline_vertex, n_lines_outline, new float[]{0, 0, 0, 0});
                // Opens the layer picker right away so a field can be chosen to color the grid.
                changeMap(NavigateAplicacaoActivity.this);
                // Only from here on may onLocationChanged query the tree.
                qt_ready = true;

            }
        };
        task.execute(polygons, dbfData);
        // The surface, hidden since onCreate, is shown as soon as indexing starts.
        mGLSurfaceView.setVisibility(View.VISIBLE);

    }

    /**
     * Appends one shape and its record map, creating both lists on first use; calls must pair them
     * one to one, because later code matches them by index.
     */
    public void addShapeData(ArrayList<ArrayList<Float[]>> shape, HashMap<String, Object> dbf_records) {
        if (polygons == null)
            polygons = new ArrayList<ArrayList<ArrayList<Float[]>>>();
        polygons.add(shape);
        if (dbfData == null)
            dbfData = new ArrayList<HashMap<String, Object>>();
        dbfData.add(dbf_records);
    }

    /**
     * Shows a single-choice list of the labels in the first record map's "prettyNames", sorted
     * with Portuguese (Brazil) collation. A choice looks up the field key behind the label, reads
     * that field from every cell value and starts MapValuesToColors on the cell buffer. This needs
     * dbfData to hold at least one entry and nodeValues to match vertex.
     */
    public void changeMap(final Activity c) {
        // setup the alert builder
        replacePublicDialog(null, "", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Mapas disponíveis:");

        HashMap<String, String> prettyNames = (HashMap<String, String>) dbfData.get(0).get("prettyNames");

        // Arrays.asList returns a fixed-size list, which still allows the in-place sort.
        List<Object> keySet = Arrays.asList(prettyNames.keySet().toArray());
        Collections.sort(keySet, Collator.getInstance(new Locale("pt", "BR")));
        final HashMap<String, String> finalPrettyNames = prettyNames;
        final Application app = (Application) getApplication();

        final CharSequence chars[] = new CharSequence[keySet.size()];

        for (int i = 0; i < keySet.size(); i++) {
            chars[i] = String.valueOf(keySet.get(i));
        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NavigateAplicacaoActivity.this.replacePublicDialog(null, "", "");
                dialog.dismiss();
            }
        });
        builder.setSingleChoiceItems(chars, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichInd) {
                // The list shows readable labels; the map turns the chosen label into the field
                // key stored in each cell's values.
                String which = String.valueOf(chars[whichInd]);
                String selectedValue = finalPrettyNames.get(which);

                System.out.printf("Selected: %s\n", selectedValue);
                viewTitle.setText(which);
                selectedFieldName = selectedValue;
                try {
                    float[] values = new float[nodeValues.size()];
                    for (int j = 0; j < nodeValues.size(); j++) {
                        Object value = ((HashMap<String, Object>) nodeValues.get(j)).get(selectedFieldName);
                        // The cast unboxes to float, so a field whose values are not Float, or a
                        // cell without the field, throws and ends in the catch below with the
                        // "Ops" dialog.
                        values[j] = (float) value;
                    }
                    final MapValuesToColors mvtc = new MapValuesToColors(values, nClusters);
                    // Positions are copied from this buffer and only the color floats change.
                    mvtc.vertex = vertex;
                    mvtc.app = app;
                    mvtc.activity = c;
                    dialog.dismiss();
                    replacePublicDialog(c, "Aguarde", "Calculando escalas");
                    mvtc.execute();
                } catch (Exception e) {
                    replacePublicDialog(c, "Ops", "O mapa selecionado não pode ser convertido para cores, tente outro mapa");
                }
            }
        });

        try {
            // A failure to show the picker is ignored.
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Wires the navigation buttons to the renderer and prepares the GL surface, hidden until the
     * grid exists. It then loads the outline in the background and starts the shape loaders when
     * that is done.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListener(this);
        final Application app = (Application) getApplication();
        setContentView(R.layout.navigate_aplicacao_fragment);
        mGLSurfaceView = (MyGLSurfaceView) findViewById(R.id.glsurfaceview1);
        mGLSurfaceView.setVisibility(View.INVISIBLE);


        Button btnZoomIn = (Button) findViewById(R.id.zoomIn);
        btnZoomIn
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        renderer.zoomIn();
                    }
                });

        Button btnZoomOut = (Button) findViewById(R.id.zoomOut);
        btnZoomOut
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        renderer.zoomOut();
                    }
                });
        Button btnRight = (Button) findViewById(R.id.buttonRight);
        btnRight
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        renderer.moveRight();
                    }
                });
        Button btnLeft = (Button) findViewById(R.id.buttonLeft);
        btnLeft
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        renderer.moveLeft();
                    }
                });

        viewTitle = (TextView) findViewById(R.id.titleView);
        viewValorLocal = (TextView) findViewById(R.id.textViewRec);


        Button btnUp = (Button) findViewById(R.id.buttonUp);
        btnUp
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        renderer.moveUp();
                    }
                });
        Button btnDown = (Button) findViewById(R.id.buttonDown);
        btnDown
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        renderer.moveDown();
                    }
                });


        Button btn2 = (Button) findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openOptionsMenu();
            }
        });

        ToggleButton toggleGps = (ToggleButton) findViewById(R.id.toggleGps);

        toggleGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleGps(isChecked, getBaseContext());
            }

        });


        // Hidden until allMapsLoaded, because the picker needs dbfData and the cell values.
        button5 = (Button) findViewById(R.id.button5);
        button5.setVisibility(View.INVISIBLE);
        final Activity activity = this;
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeMap(activity);
            }
        });

        legendView = (LinearLayout) findViewById(R.id.legendView);


        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {
            calibration_changed = true;
            mGLSurfaceView.setEGLContextClientVersion(2);
        }


        renderer = new TaskLogsRenderer();
        renderer.hasGrid = false;
        renderer.setLookFromTop();
        // GLSurfaceView needs the config chooser set before setRenderer.
        mGLSurfaceView.setEGLConfigChooser(new MultisampleConfigChooser());
        mGLSurfaceView.setRenderer(renderer);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // First progress dialog; like every dialog from replacePublicDialog, cancelling it
        // finishes the activity.
        replacePublicDialog(this, "Aguarde", "Carregando mapa");
        new AsyncTask<Object[], Void, Object[]>() {

            SharedPreferences preferences;

            protected void onPreExecute() {
                super.onPreExecute();
                preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            }

            @Override
            protected Object[] doInBackground(Object[]... params) {

                String contorno_id = getIntent().getStringExtra("contorno_id");
                Document contorno = app.database.getExistingDocument(contorno_id);
                HashMap<String, Object> c_center = (HashMap<String, Object>) contorno.getProperty("center");

                ArrayList<Object> coord = (ArrayList<Object>) c_center.get("coordinates");
                Object[] objs = coord.toArray();
                // The stored center seeds the GeoUtil conversion that every later coordinate goes
                // through.
                Double[] c_center_coord = new Double[]{(Double) objs[0], (Double) objs[1]};
                gu = new GeoUtil(c_center_coord[0], c_center_coord[1]);


                HashMap<String, Object> pData = (HashMap<String, Object>) contorno.getProperty("polygon");

                if (pData != null) {
                    ArrayList<ArrayList<Object>> tPolygon = (ArrayList<ArrayList<Object>>) pData.get("coordinates");
                    // Only the first ring of the polygon is drawn as the outline.
                    ArrayList firstPolygon = tPolygon.get(0);
                    // One slot more than the ring's point count is reserved; n_lines_outline
                    // records how many points were actually written.
                    outline_vertex = new float[(firstPolygon.size() + 1) * 3];
                    n_lines_outline = 0;

                    // the ring may come as {x, y} maps, as lists or as arrays
                    ArrayList<float[]> coords_xy = new ArrayList<float[]>(firstPolygon.size());
                    // Each layout is tried in turn, the next one only after the previous cast or
                    // lookup throws.
                    try {
                        //noinspection Convert2streamapi
                        for (HashMap<String, Object> stringObjectHashMap : (ArrayList<HashMap<String, Object>>) firstPolygon) {
                            Float[] coords = new Float[]{((Double) stringObjectHashMap.get("x")).floatValue(), ((Double) stringObjectHashMap.get("y")).floatValue()};
                            float[] xy_mts = gu.Latlon2UTM(coords);
                            coords_xy.add(xy_mts);
                        }
                    } catch (Exception e) {

                        try {
                            //noinspection Convert2streamapi
                            for (ArrayList<Double> ringData : (ArrayList<ArrayList<Double>>) firstPolygon) {
                                Float[] coords = new Float[]{ringData.get(0).floatValue(), ringData.get(1).floatValue()};
                                float[] xy_mts = gu.Latlon2UTM(coords);
                                coords_xy.add(xy_mts);
                            }
                        } catch (Exception e2) {
                            //noinspection Convert2streamapi
                            for (Double[] doubles : (ArrayList<Double[]>) firstPolygon) {
                                double x = doubles[0];
                                double y = doubles[1];
                                Float[] coords = new Float[]{new Float(x), new Float(y)};
                                float[] xy_mts = gu.Latlon2UTM(coords);
                                coords_xy.add(xy_mts);
                            }
                        }
                    }


                    //noinspection Convert2streamapi
                    for (float[] xy : coords_xy) {
                        float x = xy[0];
                        float y = xy[1];

                        // The box is taken over the converted points, so it is in planar units.
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }

                    // The smaller inverse span wins, so the longer side maps to one unit. Example:
                    // a 400 by 250 box gives w = 0.0025 and h = 0.004, so escala = 0.0025 and y
                    // spans 0 to 0.625 before the 0.5 shift.
                    float w = 1f / (maxX - minX), h = 1f / (maxY - minY);
                    if (w < h)
                        escala = w;
                    else
                        escala = h;
                    int outline_vertex_i = 0;

                    for (float[] xy : coords_xy) {
                        float x = xy[0];
                        float y = xy[1];
                        outline_vertex[outline_vertex_i++] = (x - minX) * escala - 0.5f;
                        outline_vertex[outline_vertex_i++] = (y - minY) * escala - 0.5f;
                        // The outline sits at a tiny positive z, off the cells' z = 0 plane.
                        outline_vertex[outline_vertex_i++] = 1 * 0.000001f;
                        n_lines_outline++;
                    }
                }


                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the shape
                // loaders are not started.
                if (isCancelled())
                    return null;
                return new Object[0];
            }


            @Override
            protected void onPostExecute(Object[] objects) {
                super.onPostExecute(objects);

                // "files" maps names to paths; one ShapeLoadingTask per entry runs on the thread
                // pool, so the files load in parallel.
                HashMap<String, String> fls = (HashMap<String, String>) getIntent().getSerializableExtra("files");
                // The same counter instance is handed to every loader.
                final AtomicInteger a = new AtomicInteger();
                a.set(0);

                for (String key : fls.keySet()) {
                    String path = fls.get(key);

                    ShapeLoadingTask slt = new ShapeLoadingTask();
                    slt.activity = NavigateAplicacaoActivity.this;
                    slt.context = getBaseContext();
                    slt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, a, path);
                    slts.add(slt);
                }

            }
        }.execute();
    }


    /**
     * Shows the selected field's value at the stored center nearest to the new position when it is
     * under 20 units away, and moves the renderer's location marker. Fixes are compared in
     * microdegrees: a longitude of 12.5 becomes 12500000, and a fix with the same two integers as
     * the last one is dropped.
     */
    @Override
    public void onLocationChanged(Location location) {
        Float[] cLocation = new Float[]{(float) location.getLongitude(), (float) location.getLatitude()};
        if ((((int) (cLocation[0] * 1000000)) == oldLon) && ((int) (cLocation[1] * 1000000)) == oldLat)       //the same
            return;
        oldLon = (int) (cLocation[0] * 1000000);
        oldLat = (int) (cLocation[1] * 1000000);
        // Lookups wait for both the converter and a finished quadtree.
        if (qt != null && gu != null && qt_ready) {

            float[] xy_mts = gu.Latlon2UTM(cLocation);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            try {
                QuadTree.NearestPoint nearestPoint = qt.getNearest(xy_mts[0], xy_mts[1], null,qt.getRootNode());

                // The distance is in the tree's planar units, the same units the centers were
                // stored in.
                if (nearestPoint.d < 20) {
                    // Before a layer is picked selectedFieldName is null, the lookup yields null
                    // and the float unboxing throws, so the catch shows "Fora do Mapa".
                    String msg = String.format("Valor Local:\n%5.1f", ((float) ((HashMap<String, Object>) nearestPoint.p.getValue()).get(selectedFieldName)));
                        viewValorLocal.setText(msg);
                } else
                    viewValorLocal.setText("Valor Local:\nFora do Mapa");

            } catch (Exception e1) {
                Log.e(TAG, "Exception: " + e1.getMessage());
                viewValorLocal.setText("Valor Local:\nFora do Mapa");
            }

            // Every node's visited flag is reset after each search.
            qt.traverse(qt.getRootNode(), new Func() {
                @Override
                public void call(QuadTree qt, Node node) {
                    node.setVisited(false);
                }
            });

            // The marker follows the converted position and the fix's bearing.
            if (renderer != null)
                renderer.updateLocation(xy_mts, location.getBearing());


        }
    }

    /**
     * When the settings screen returns, the legend is redrawn and the location marker is rebuilt
     * with the current width setting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_SETTINGS: {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (legendDrawer != null)
                    legendDrawer.onGlobalLayout();
                float mLargura = Float.valueOf(sharedPreferences.getString("largura", "10"));

                renderer.mLargura = mLargura;
                renderer.createLocationMarker(mLargura, 5.0f);

                break;

            }

        }

    }

    /**
     * Always closes the open dialog first. A new dialog opens only when a context is given, and
     * the wording is remembered either way. Calling with null and empty strings therefore closes
     * the dialog and resets the remembered wording, so the next message with any text shows.
     * Repeating the last wording closes the open dialog and shows nothing.
     */
    public void replacePublicDialog(Context context, String prev_title, String prev_text) {
        if (gPD != null) {
            try {
                gPD.dismiss();
            } catch (Exception e) {

            } finally {
                // The reference is cleared even when dismiss throws, so later calls do not dismiss
                // the same dialog again.
                gPD = null;
            }
        }
        // a new dialog is only shown when the title or the text changed
        if (context != null && (!prev_title.equals(this.prev_title) || !prev_text.equals(this.prev_text))) {
            this.prev_text = prev_text;
            this.prev_title = prev_title;
            try {
                gPD = ProgressDialog.show(context, prev_title, prev_text);
                gPD.setIndeterminate(true);
                gPD.setCancelable(true);
                // Back cancels the dialog, but a touch outside it does not.
                gPD.setCanceledOnTouchOutside(false);
                gPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "dialog:" + e.getMessage());
            }
        } else {
            this.prev_title = prev_title;
            this.prev_text = prev_text;
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly.
        finish();

    }

    /**
     * Provider and status changes need no handling here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels every shape task started and closes any progress dialog.
        for (ShapeLoadingTask task : slts)
            task.cancel(true);
        replacePublicDialog(null, "", "");
    }

    /**
     * Maps a value in 0..1 to a hue from green (0) to red (1) at full saturation and brightness,
     * returning r, g and b in 0..1 and a fixed alpha of 0.2. Example: 0.5 gives hue 60, yellow, so
     * r = 1, g = 1, b = 0.
     */
    public float[] MapValueToRGB4f(float value) {
        int col = Color.HSVToColor(new float[]{(1f - value) * 120f, 1f, 1f});
        return new float[]{((col >> 16) & 0xFF) / 255f, ((col >> 8) & 0xFF) / 255f, ((col >> 0) & 0xFF) / 255f, 0.2f};
    }


    /**
     * Recolors the cell buffer for one layer. It sorts a copy of the values to get their range,
     * builds five equal-width clusters centered on the median, and writes each cell's six vertices
     * with its cluster's color. onPostExecute passes the colors to the renderer and builds the
     * legend. values must hold one entry per cell, in vertex order.
     */
    public class MapValuesToColors extends AsyncTask {

        public Activity activity;
        float[] vertex;
        float[] values;

        public Application app;
        private int nClusters;
        private float[] updated_vertex;
        private ArrayList<ClusterWrapper> clusters;
        private ArrayList<ClusterWrapper> sortedClusters;
        private float maxValue = 0, minValue = 1e32f;

        MapValuesToColors(float[] values, int clusters) {
            this.values = values;
            this.nClusters = clusters;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The sort runs on a copy, so values keeps the cell order the color loop needs.
            float[] a = values.clone();
            Arrays.sort(a);
            minValue = a[0];
            maxValue = a[a.length - 1];

            try {
                sortedClusters = new ArrayList<ClusterWrapper>(0);
                DescriptiveStatistics stats = new DescriptiveStatistics();

                // Add the data from the array
                for (int i = 0; i < a.length; i++) {
                    stats.addValue(a[i]);
                }
                float median = (float) stats.getPercentile(50);

                // Each cluster is a fifth of the median wide. Example: a median of 100 gives width
                // 20, centers 60, 80, 100, 120 and 140, and ranges from 50–70 up to 130–150.
                float cluster_width = median / (5);
                int id = 0;
                for (int i = -2; i <= 2; i++) {
                    float center = i * cluster_width + median;
                    float halfWidth = cluster_width / 2f;
                    sortedClusters.add(new ClusterWrapper(id, center, center - halfWidth, center + halfWidth));
                    id++;
                }
                ClusterWrapper.populateClustersColor(sortedClusters);
                nClusters = sortedClusters.size();
                updated_vertex = new float[vertex.length];
                int updated_vertex_i = 0;
                // The loop runs once per value, and each value consumes one cell's 42 floats.
                int j = values.length;
                for (int i = 0; i < j; i++) {
                    float val = values[i];
                    // Cancellation is checked once per cell.
                    if (isCancelled())
                        return null;

                    // each node is drawn as two triangles of three vertices
                    float[] rgba = ClusterWrapper.mapToClusterColor(val, sortedClusters);
                    for (int k = 0; k < 2; k++) {
                        for (int l = 0; l < 3; l++) {
                            // Position floats are copied unchanged; only the four color floats are
                            // replaced.
                            updated_vertex[updated_vertex_i] = vertex[updated_vertex_i];
                            updated_vertex_i++;
                            updated_vertex[updated_vertex_i] = vertex[updated_vertex_i];
                            updated_vertex_i++;
                            updated_vertex[updated_vertex_i] = vertex[updated_vertex_i];
                            updated_vertex_i++;

                            updated_vertex[updated_vertex_i] = rgba[0];
                            updated_vertex_i++;
                            updated_vertex[updated_vertex_i] = rgba[1];
                            updated_vertex_i++;
                            updated_vertex[updated_vertex_i] = rgba[2];
                            updated_vertex_i++;
                            updated_vertex[updated_vertex_i] = rgba[3];
                            updated_vertex_i++;
                        }
                    }

                }
                return null;
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: Erro acertando cores", e);


                // Returning the exception instead of null makes onPostExecute show the error
                // dialog.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            if (o != null) {
                replacePublicDialog(activity, "Erro", "Erro abrindo escala, tente outra grandeza");
                return;
            }
            if (isCancelled())
                return;
            // The renderer gets the recolored buffer before the legend is built.
            renderer.UpdateColors(updated_vertex);

            maxValueLegendPure = maxValue;
            minValueLegendPure = minValue;


            // Rebuilds the legend with one column per cluster: a colored box labelled with the
            // cluster's upper bound above one labelled with its lower bound. Column width is the
            // legend's current width divided by the cluster count, so it depends on the legend
            // having been laid out.
            legendDrawer = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                //noinspection deprecation
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    legendView.removeAllViews();

                    for (ClusterWrapper cluster : sortedClusters) {

                        float[] rgb = cluster.color;
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout ll = new LinearLayout(legendView.getContext());
                        ll.setLayoutParams(params);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        ll.setMinimumWidth(legendView.getWidth() / nClusters);
                        ll.setMinimumHeight(legendView.getHeight());


                        TextView bar = new TextView(legendView.getContext());
                        // Cluster colors are floats in 0..1 and are scaled to 0..255 for the
                        // Android color int.
                        int color = Color.rgb((int) (255 * rgb[0]), (int) (255 * rgb[1]), (int) (255 * rgb[2]));
                        ColorDrawable colorDrawable = new ColorDrawable(color);
                        bar.setBackground(colorDrawable);
                        bar.setTextColor(Color.BLACK);
                        bar.setText(String.format("%.1f", cluster.max));
                        bar.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                        bar.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

                        ll.addView(bar);


                        TextView bar2 = new TextView(legendView.getContext());
                        bar2.setBackground(colorDrawable);
                        bar2.setTextColor(Color.BLACK);
                        bar2.setText(String.format("%.1f", cluster.min));
                        bar2.setGravity(Gravity.LEFT | Gravity.TOP);
                        bar2.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        ll.addView(bar2);

                        float mLargura = Float.valueOf(sharedPreferences.getString("largura", "10"));
                        float mVelocidade = Float.valueOf(sharedPreferences.getString("material30s", "100"));
                        double mkg = cluster.getValue().doubleValue();
                        legendView.addView(ll);
                    }
                }
            };

            // The Handler created here posts to the main thread, where the legend is drawn 200 ms
            // later; then the dialog closes and the surface is asked to redraw.
            Handler mHandler = new Handler();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A task cancelled during the delay leaves the legend and the dialog as they
                    // are.
                    if (isCancelled()) return;
                    legendDrawer.onGlobalLayout();
                    replacePublicDialog(null, "", "");
                    mGLSurfaceView.requestRender();
                }
            }, 200);
        }
    }
}
