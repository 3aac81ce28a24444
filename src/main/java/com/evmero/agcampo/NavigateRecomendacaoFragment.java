/*
 * Shows a field's nutrient recommendation map in an OpenGL view and turns the tractor's GPS
 * position into target dose, applied dose and target speed. On first creation it reads a contour
 * from the application database, projects its bounding box to UTM, and derives the normalisation
 * (minX, minY, escala) that every later vertex uses. It then starts a ShapeLoadingTask with this
 * fragment as its IShapeExibitor. addShapeData gathers geometries and attribute tables in parallel
 * lists. allMapsLoaded triangulates them into one interleaved vertex array with per-polygon index
 * ranges and fills a QuadTree of centroids, then opens the map chooser. Choosing a field runs
 * MapValuesToColors, which bins the values by percentile, recolours the vertices and rebuilds the
 * legend; locationChanged reads the chosen field from the nearest centroid.
 */
package com.evmero.agcampo;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.android.gms.maps.model.LatLng;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.XY;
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
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.ConformingDelaunayTriangulationBuilder;
import org.poly2tri.triangulation.TriangulationPoint;

/**
 * Lifecycle-bound controller for the recommendation map. State is retained across configuration
 * changes, and the fields are filled in a fixed order: bounds and outline first, then shape data,
 * then vertices, index and QuadTree, and finally colours and clusters.
 */
public class NavigateRecomendacaoFragment extends Fragment implements IShapeExibitor {
    private static final String TAG = "NavRecFragment";

    private GLSurfaceView mGLSurfaceView;

    private RecomendacoesRenderer renderer;

    private KD2DTree kdt;
    /**
     * Spatial index of polygon centroids in UTM metres; each entry carries {shape, polygon} and
     * that polygon's record valueMap, and it is queried by locationChanged.
     */
    private QuadTree qt;
    /**
     * Interleaved vertex buffer with 7 floats per vertex (x, y, z, r, g, b, a) covering every kept
     * triangle of every polygon.
     */
    private float[] allVertex;

    /**
     * False while the QuadTree is being rebuilt, so locationChanged ignores fixes until
     * allMapsLoaded has finished.
     */
    private boolean qtReady;
    private File zipfile;
    private Application app;
    /**
     * Start as opposite extremes and are replaced by the contour's UTM bounding box; escala is the
     * factor that maps metres into the normalised drawing square.
     */
    private float maxX = -1E32f, maxY = -1E32f, minX=1E32f, minY=1E32f, escala;
    /**
     * Contour outline as x, y, z triples in the same normalised space as the map triangles.
     */
    private float[] outlineVertex;
    /**
     * One entry per ring of the contour, copied from that ring's "len" value, so the renderer can
     * split outlineVertex into separate line strips.
     */
    private ArrayList<Integer> outlineLineCounts;
    private boolean calibrationChanged;
    /**
     * One map per polygon, in shape-then-polygon order, holding the "begin" and "end" float
     * offsets of that polygon's vertices inside allVertex.
     */
    ArrayList<HashMap<String,Integer>> trianglesIndex;
    /**
     * One list of geometries per loaded shape, kept index-aligned with dbfData.
     */
    private ArrayList<ArrayList<Geometry>> polygons;
    private ArrayList<HashMap<String,Object>> dbfData;
    private ShapeLoadingTask slt;
    private GeoUtil geoUtil;
    private BaseActivityGps act;
    /**
     * Colour bands of the current map, published by MapValuesToColors; populateLegend draws them,
     * and a non-null value makes onResume rebuild the map.
     */
    private ArrayList<ClusterWrapper> sortedClusters;
    /**
     * Key into each record's valueMap, set when the user picks a map in changeMap.
     */
    private String selectedFieldName;
    private int nClusters=5;
    private ViewGroup legendView;
    private TextView viewRecomendado;
    private TextView viewAplicado;
    private TextView viewVel;
    private TextView viewRecVel;

    public NavigateRecomendacaoFragment(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded geometry, vertex buffers and QuadTree when the
        // activity is recreated, so loading only runs when there is no saved state.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        act = (BaseActivityGps) getActivity();
        app = (Application) act.getApplication();
        if (savedInstanceState==null){
            act.getIntent().getStringExtra("nutriente");
            zipfile = new File(act.getIntent().getStringExtra("shapeFile"));

            AsyncTask<Object[], Void, Object[]> loadPolygon = new AsyncTask<Object[], Void, Object[]>() {
                public SharedPreferences preferences;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    preferences = PreferenceManager.getDefaultSharedPreferences(act);
                }

                @Override
                protected Object[] doInBackground(Object[]... params) {
                    // Runs off the UI thread because it reads a database document and projects
                    // every contour point.
                    String contornoId = act.getIntent().getStringExtra("contorno_id");
                    Contorno c = Contorno.ContornoFromDocument(((Application) act.getApplication()).database.getExistingDocument(contornoId));
                    XY center = c.polygon.getCenter();
                    geoUtil = new GeoUtil(center.x, center.y);
                    Float bbox[] = c.polygon.getBBox();
                    // bbox is read as [west, south, east, north] in longitude/latitude, so sw and
                    // ne are the UTM corners of the box.
                    float sw[] = geoUtil.Latlon2UTM(new LatLng(bbox[1], bbox[0]));
                    float ne[] = geoUtil.Latlon2UTM(new LatLng(bbox[3], bbox[2]));
                    minX = sw[0];
                    minY = sw[1];
                    maxX = ne[0];
                    maxY = ne[1];
                    // Using the smaller of the two reciprocals fits the longer side into one unit.
                    // Example: 400 m by 200 m gives escalaX 0.0025 and escalaY 0.005, so escala is
                    // 0.0025; x then runs from -0.5 to 0.5, and y from -0.5 to 0.0.
                    float escalaX = 1 / (maxX - minX);
                    float escalaY = 1 / (maxY - minY);
                    escala = (escalaX < escalaY ? escalaX : escalaY);
                    float coords[];
                    outlineLineCounts = new ArrayList<>();
                    ArrayList<HashMap<String, Object>> coordinates = c.polygon.getFlatCoordinates();
                    int len;
                    ArrayList<Float> tempVert = new ArrayList<>();
                    for (HashMap<String, Object> linestring : coordinates) {
                        len = (int) linestring.get("len");
                        ArrayList<Float[]> gonring = (ArrayList<Float[]>) linestring.get("ring");
                        for (Float[] p : gonring) {
                            coords = geoUtil.Latlon2UTM(new LatLng(p[1], p[0]));
                            // Shifts the origin to the box's south-west corner, scales, then
                            // subtracts 0.5 to centre the square on zero.
                            tempVert.add((coords[0] - minX) * escala - 0.5f);
                            tempVert.add((coords[1] - minY) * escala - 0.5f);
                            // Puts the outline just off the z = 0 plane that the map triangles
                            // use.
                            tempVert.add(0.000001f);
                        }
                        outlineLineCounts.add(len);
                    }
                    // Unboxes the accumulated Floats into the primitive array the renderer takes.
                    outlineVertex = new float[tempVert.size()];
                    for (int i = 0, n = tempVert.size(); i < n; i++)
                        outlineVertex[i] = tempVert.get(i);
                    return new Object[]{};
                }

                @Override
                protected void onPostExecute(Object[] o) {
                    super.onPostExecute(o);
                    HashMap<String,String> fileList = (HashMap<String,String>) act.getIntent().getSerializableExtra("files");

                    // Shared progress counter handed to the shape loader, starting from zero.
                    AtomicInteger progressCount = new AtomicInteger();
                    progressCount.set(0);

                    // load the selected shape
                    act.showProgressDialog("Aguarde", "Carregando Shape...");
                    String content = act.getIntent().getStringExtra("shapeFile");

                    // Started only after doInBackground has set geoUtil and the bounds, so shape
                    // data arrives after the normalisation it needs already exists.
                    slt = new ShapeLoadingTask();
                    slt.gu = geoUtil;
                    slt.activity = act;
                    slt.iface = NavigateRecomendacaoFragment.this;
                    slt.context = act;
                    // Runs on the thread pool rather than the default serial executor, which the
                    // other tasks here use.
                    slt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,progressCount, Integer.valueOf(0),content);

                }
            };
            loadPolygon.execute(new Object[][]{});
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        act = (BaseActivityGps) getActivity();
        app = (Application) act.getApplication();
        // Every button and text view below is looked up in this inflated layout; the movement
        // buttons delegate straight to the renderer.
        FrameLayout viewContainer = (FrameLayout) layoutInflater.inflate(R.layout.navigate_recomendacao_fragment, viewGroup, false);

        mGLSurfaceView = (GLSurfaceView) viewContainer.findViewById(R.id.glsurfaceview1);

        Button zoomIn = (Button) viewContainer.findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderer.zoomIn();
            }
        });
        Button zoomOut = (Button) viewContainer.findViewById(R.id.zoomOut);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderer.zoomOut();
            }
        });
        Button r = (Button) viewContainer.findViewById(R.id.buttonRight);
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderer.moveRight();
            }
        });
        Button l = (Button) viewContainer.findViewById(R.id.buttonLeft);
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderer.moveLeft();
            }
        });
        viewRecomendado = (TextView) viewContainer.findViewById(R.id.textViewRec);
        viewAplicado = (TextView) viewContainer.findViewById(R.id.textViewApl);
        viewVel = (TextView) viewContainer.findViewById(R.id.textViewVel);
        viewRecVel = (TextView) viewContainer.findViewById(R.id.textViewRecVel);
        Button u = (Button) viewContainer.findViewById(R.id.buttonUp);
        u.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderer.moveUp();
            }
        });
        Button d = (Button) viewContainer.findViewById(R.id.buttonDown);
        d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renderer.moveDown();
            }
        });

        Button settingsButton = (Button) viewContainer.findViewById(R.id.button2);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, RecomendationCalibrationActivity.class);
                // The result comes back through onActivityResult under the RESULT_SETTINGS request
                // code.
                startActivityForResult(intent,RESULT_SETTINGS);
            }
        });


        ToggleButton toggleGps = (ToggleButton) viewContainer.findViewById(R.id.toggleGps);

        final NavigateRecomendacaoFragment me = this;
        toggleGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                act.toggleGps(b,me.act);
            }
        });

        ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or later; the renderer is created only in that case.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (supportsEs2) {
            calibrationChanged = true;
            mGLSurfaceView.setEGLContextClientVersion(2);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
            legendView = (LinearLayout) viewContainer.findViewById(R.id.legendView);
            float largura = Float.valueOf(preferences.getString("largura","10"));
            renderer = new RecomendacoesRenderer();
            int depth = 16;
            int stencil = 0;
            int redSize = 5;
            int greenSize = 6;
            int blueSize = 5;
            // Asks for an RGB 5-6-5 surface with a 16-bit depth buffer, no alpha and no stencil.
            mGLSurfaceView.setEGLConfigChooser(
                    new MyEGLConfigChooser(redSize, greenSize, blueSize, 0, depth, stencil));

            mGLSurfaceView.setRenderer(renderer);
        }

        return viewContainer;
    }

    @Override
    public void onPause() {
        super.onPause();
        // GLSurfaceView pause and resume drive the GL thread that setRenderer creates, so both are
        // called only when a renderer was installed.
        if (renderer != null) mGLSurfaceView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (renderer != null) mGLSurfaceView.onResume();
        // When both a colouring and a triangle index already exist, the map is rebuilt and the
        // chooser is shown again on return.
        if (sortedClusters!=null&&trianglesIndex!=null)
            allMapsLoaded();
    }

    private static final int RESULT_SETTINGS = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Runs whatever resultCode the settings screen returns, so the legend and the stripe
            // width are always reloaded from the preferences.
            case RESULT_SETTINGS:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
                // The legend is rebuilt while hidden and shown again 500 ms later.
                legendView.setVisibility(View.INVISIBLE);
                populateLegend();
                legendView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        legendView.setVisibility(View.VISIBLE);
                    }
                },500);
                float largura = Float.valueOf(preferences.getString("largura","10"));
                renderer.mLargura = largura;
                // Rebuilds the position marker at the new working width; the 5 matches the value
                // given to Configure in allMapsLoaded.
                renderer.createLocationMarker(largura, 5);

                break;
            default:
                break;
        }
    }

    private float[] MapValueToRGB4f(float value) {
        // Maps 0 to hue 120 (green), 0.5 to 60 (yellow) and 1 to 0 (red) at full saturation and
        // value; the packed ARGB int is then split into 0..1 channels with alpha 0.7.
        float hue = (1 - value) * 120;
        int c = Color.HSVToColor(new float[]{hue, 1, 1});
        return new float[]{(float) ((c >> 16) & 0xFF) / 255, (float) ((c >> 8) & 0xFF) / 255, (float) (c & 0xFF) / 255, 0.7f};
    }


    public void locationChanged(Location location) {
        // Longitude comes first, matching the (x, y) order that Latlon2UTM and the QuadTree use.
        Float[] point = {(float) location.getLongitude(), (float) location.getLatitude()};
        // Nothing is shown until the shape, the projection and the QuadTree are all ready.
        if (qt!=null&&geoUtil!=null && qtReady) {
            float coords[] = geoUtil.Latlon2UTM(point);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);

            // Finds the polygon centroid nearest the current UTM position; np.d is that distance
            // in metres.
            QuadTree.NearestPoint np = qt.getNearest(coords[0], coords[1], null, qt.getRootNode());
            // no recommendation when the nearest point is 20 m or more away
            float valor = np.d < 20 && selectedFieldName != null ? ((Float) ((HashMap) np.p.getValue()).get(selectedFieldName)) : 0;

            float teorNutriente = Float.valueOf(preferences.getString("teor", "100"));
            // Converts the nutrient amount into product mass using the nutrient content in
            // percent. Example: valor 60 with teor 46 gives 60 / 0.46, about 130 kg.
            float kgRecomendado = valor / (teorNutriente / 100);

            String recomendado = String.format("R: %5.0f kg", kgRecomendado);

            viewRecomendado.setText(recomendado);

            float largura = Float.valueOf(preferences.getString("largura","10"));
            float material30s = Float.valueOf(preferences.getString("material30s", "100"));
            // The speed in m/s times 30 s times the width in metres gives the area covered in 30
            // s; dividing by 10000 converts it to hectares, so the result is kg per hectare.
            // Example: 2 m/s, 10 m and 100 kg give 0.06 ha and about 1667 kg.
            float aplicacao = material30s / (location.getSpeed() * 30 * largura / 10000);

            String aplicado = String.format("A: %5.0f kg", aplicacao);

            viewAplicado.setText(aplicado);

            // Solves the same formula for speed in m/s. Example: 100 kg per 30 s, 10 m width and a
            // 200 kg target give 1000000 / 60000, about 16.7 m/s, shown as 60.0 km/h after the 3.6
            // factor.
            double velRec = (material30s*10000) / (kgRecomendado *largura*30);

            String vRec = String.format("%5.1f km/h", velRec * 3.6);

            viewRecVel.setText(vRec);

            String vel = String.format("%5.1f km/h", location.getSpeed() * 3.6);
            viewVel.setText(vel);

            // The renderer receives raw UTM metres and the bearing; the normalisation was already
            // given to it in Configure.
            if (renderer != null) renderer.updateLocation(coords, location.getBearing());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recomendation_implementation,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_calibration:
                Intent intent = new Intent(act, RecomendationCalibrationActivity.class);
                startActivityForResult(intent,RESULT_SETTINGS);
                break;
            // Both up-navigation ids behave like the back button.
            case R.id.homeAsUp:
                getActivity().onBackPressed();
                break;
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (zipfile!=null)
            Log.e(TAG, "delete the old zipfile again");

    }

    @Override
    public void allMapsLoaded() {
        Log.e(TAG,"allMapsLoaded");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);

        final float largura = Float.valueOf(preferences.getString("largura","10"));

        AsyncTask<Object,Void,Object> parseTriangles = new AsyncTask<Object, Void, Object>() {
            public int n_pts;
            public ObjectMapper mapper;
            public ObjectWriter writer;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Lowered here on the UI thread before the tree is cleared, so locationChanged
                // cannot query a half-built index.
                qtReady = false;
                if (qt!=null) qt.clear();
                act.showProgressDialog("Quase lá...", "Montando rede de lookup");
            }

            @Override
            protected Object[] doInBackground(Object... params) {
                // The new tree is padded by 200 m on every side of the contour box, so centroids
                // just outside the contour still fit.
                qt = new QuadTree(minX-200, minY-200, maxX+200, maxY+200);


                trianglesIndex = new ArrayList<>();
                // This local shadows the field; it is the list passed in through execute.
                ArrayList<ArrayList<Geometry>> polygons = ((ArrayList<ArrayList<Geometry>>) params[0]);
                ArrayList<HashMap<String,Object>> props = ((ArrayList<HashMap<String,Object>>) params[1]);

                allVertex = new float[0];
                float[] color = {0, 0, 1, 0.5f};
                n_pts = 0;

                GeometryFactory geometryFactory = new GeometryFactory();
                int head = 0;
                int begin,p;
                // counts the triangles kept so far, over all shapes
                int n_triangles_in = 0;
                // Each shape in the file becomes one ring
                for (int s=0,stot=polygons.size();s<stot;s++) {
                    // Each shape has its polygons
                    ArrayList<Geometry> ringsOne = polygons.get(s);
                    for (int p2 = 0, p2_n = ringsOne.size(); p2 < p2_n; p2++) {
                        Geometry mpg1 = ringsOne.get(p2);
                        org.locationtech.jts.geom.Point centroid = mpg1.getCentroid();
                        // Requires the records list of shape s to line up with its polygons,
                        // because record p2 is taken as polygon p2's attributes.
                        qt.set(centroid.getX(), centroid.getY(), new int[]{s, p2}, ((ArrayList<MyRecord>) props.get(s).get("records")).get(p2).valueMap);

                        // Triangulates the polygon's vertices with zero snapping tolerance; the
                        // resulting triangles cover the convex hull of those points, not the
                        // polygon itself.
                        ConformingDelaunayTriangulationBuilder conformingDelaunayTriangulationBuilder = new ConformingDelaunayTriangulationBuilder();
                        conformingDelaunayTriangulationBuilder.setTolerance(0);

                        conformingDelaunayTriangulationBuilder.setSites(mpg1);
                        Geometry triangles = conformingDelaunayTriangulationBuilder.getTriangles(geometryFactory);

                        int n_triangles_out = triangles.getNumGeometries();
                        // Sized for the worst case, with every triangle kept: 3 vertices of 7
                        // floats each. head counts how much of it is actually used.
                        float[] stripe = new float[n_triangles_out * 3 * 7];
                        begin=allVertex.length;

                        Geometry triangle;

                        for (int i = 0; i < n_triangles_out; i++) {
                            triangle = triangles.getGeometryN(i);

                            // only triangles whose centroid lies inside the polygon
                            if (triangle.getCentroid().within(mpg1)) {

                                // reverse flips the triangle's vertex order; JTS returns closed
                                // rings, so the fourth coordinate repeats the first.
                                Coordinate[] linewinding = triangle.reverse().getCoordinates();

                                // the last coordinate closes the ring, so it is skipped
                                for (int v = 0; v < linewinding.length - 1; v++) {
                                    Coordinate c = linewinding[v];

                                    stripe[head++] = (float) ((c.x - minX) * escala - 0.5);
                                    stripe[head++] = (float) ((c.y - minY) * escala - 0.5);
                                    stripe[head++] = 0;

                                    // triangles take red, green and blue in turn
                                    int channel = n_triangles_in % 3;
                                    for (p = 0; p < 3; p++) stripe[head++] = (p == channel ? 1 : 0);
                                    stripe[head++] = color[3];
                                    n_pts++;
                                }
                                n_triangles_in++;
                            }
                        }

                        HashMap temp = new HashMap();
                        // Offsets are in floats, not vertices. Example: a first polygon with 4
                        // kept triangles writes 4 × 3 × 7 = 84 floats, giving begin 0 and end 84;
                        // the next polygon begins at 84.
                        temp.put("begin",begin);
                        temp.put("end",allVertex.length+head);
                        trianglesIndex.add(temp);

                        // Appends only the head floats actually written, which keeps the next
                        // polygon's begin equal to this polygon's end.
                        allVertex = NavigateAplicacaoActivity.concat(allVertex,stripe,head);

                        // Resets the write cursor, because stripe is reallocated for each polygon.
                        head = 0;
                    }
                }

                // Returns the vertex buffer, its vertex count (7 floats per vertex) and the index.
                return new Object[]{allVertex, allVertex.length/7, trianglesIndex};
            }

            @Override
            protected void onPostExecute(Object o) {
                Object[] bundle = (Object[]) o;
                super.onPostExecute(o);
                trianglesIndex = (ArrayList<HashMap<String,Integer>>) bundle[2];
                // Gives the renderer the vertices together with the same bounds and escala used to
                // build them, plus the outline and the working width.
                renderer.Configure((float[]) bundle[0], (Integer) bundle[1],
                        minX,minY,maxX,maxY,
                        escala,largura,5,outlineVertex,outlineLineCounts,new float[]{0,0,0,0});
                act.hideProgressDialog();
                changeMap(act);
                // Set last, after the renderer is configured, which re-enables position lookups.
                qtReady = true;
            }

            // Averages X and Y over every point except the last one; a list with fewer than two
            // points gives 0/0, which is NaN.
            private float[] getPolyCenter(List<TriangulationPoint> line, GeoUtil geoUtil) {
                float total_lat=0,total_lon=0,n=0;
                for (int i=0,in=line.size()-1;i<in;i++){
                    total_lat+=line.get(i).getX();
                    total_lon+=line.get(i).getY();
                    n++;
                }
                return new float[]{total_lat/n,total_lon/n};
            }
        };
        parseTriangles.execute(polygons,dbfData);
        mGLSurfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void addShapeData(ArrayList<Geometry> gons, HashMap<String, Object> dbf) {
        // Lists are created lazily and grow together, so index i of polygons and of dbfData always
        // refer to the same shape.
        if (polygons==null) polygons = new ArrayList<>();
        polygons.add(gons);
        if (dbfData==null) dbfData = new ArrayList<>();

        dbfData.add(dbf);
    }


    @Override
    public void changeMap(final BaseActivityGps activity) {
        act.hideProgressDialog();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Mapas disponíveis:");

        // Display labels map to field names; only the first shape's table supplies the choices, so
        // at least one shape must be loaded.
        final HashMap<String, String> prettyNames = ((HashMap<String, String>) dbfData.get(0).get("prettyNames"));

        final List<Object> labels = Arrays.asList(prettyNames.keySet().toArray());

        // A Portuguese (Brazil) collator sorts accented labels in the order a Portuguese reader
        // expects.
        Collections.sort(labels, Collator.getInstance(new Locale("pt", "BR")));

        final CharSequence[] items = new CharSequence[labels.size()];
        for (int i = 0; i < labels.size(); i++)
            items[i] = String.valueOf(labels.get(i));

        final Application app = (Application) act.getApplication();
        alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                act.hideProgressDialog();
                dialog.dismiss();
            }
        });
        // -1 preselects nothing; the map is built only when the user taps an item.
        alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                String key = String.valueOf(items[id]);
                String fieldName = prettyNames.get(key);
                System.out.printf("Selected: %s\n", fieldName);
                selectedFieldName = fieldName;

                try {

                    float[] values = new float[0];

                    // Concatenates values in shape-then-polygon order, the same order
                    // allMapsLoaded used for trianglesIndex, so values[i] pairs with index entry
                    // i.
                    for (int i=0;i<dbfData.size();i++) {
                        ArrayList<MyRecord> localRecords = (ArrayList<MyRecord>) dbfData.get(i).get("records");

                        float[] lValues = new float[localRecords.size()];


                        for (int o = 0; o < localRecords.size(); o++) {
                            // A missing or non-numeric field fails this cast; the catch below then
                            // shows the cannot-convert message instead of starting the task.
                            lValues[o] = (float) localRecords.get(o).valueMap.get(selectedFieldName);
                        }

                        values = NavigateAplicacaoActivity.concat(values,lValues);
                    }

                    MapValuesToColors loadAsyncTask = new MapValuesToColors(values, trianglesIndex, nClusters);

                    loadAsyncTask.vertex = allVertex;
                    loadAsyncTask.app = app;
                    loadAsyncTask.activity = activity;
                    dialog.dismiss();

                    activity.showProgressDialog("Aguarde", "Calculando escalas");

                    loadAsyncTask.execute();
                }catch (java.lang.Exception e){
                    activity.showProgressDialog("Ops", "O mapa selecionado não pode ser convertido para cores, tente outro mapa");
                }
            }
        });
        // Any failure to show the dialog is swallowed.
        try {
            alert.show();
        }catch (Exception e){
        }
    }

    void populateLegend() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);

        // Same conversion as in locationChanged, so the legend shows product kg rather than
        // nutrient amounts. Example: teor 50 gives factor 0.5, so a band whose max is 30 is
        // labelled 60.0.
        float teorNutriente = Float.valueOf(preferences.getString("teor", "100"));
        float factor = teorNutriente/100;

        // Old cells are removed first so that repeated calls do not stack legends.
        legendView.removeAllViews();
        // no map has been colored yet
        if (sortedClusters == null) return;
        for (ClusterWrapper c : sortedClusters) {
            float[] cor = c.color;
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout ll = new LinearLayout(legendView.getContext());
            ll.setLayoutParams(param);
            ll.setOrientation(LinearLayout.VERTICAL);
            // Each cell takes an equal share of the legend width, one share per cluster.
            ll.setMinimumWidth( legendView.getWidth()/ sortedClusters.size());
            ll.setMinimumHeight(legendView.getHeight());
            TextView valueMax = new TextView(legendView.getContext());
            // Cluster colours are 0..1 floats and are scaled to 0..255 for the Android colour.
            int rgb = Color.rgb((int) (cor[0] * 255), (int) (cor[1] * 255), (int) (cor[2] * 255));
            ColorDrawable drawable = new ColorDrawable(rgb);

            valueMax.setBackground(drawable);
            valueMax.setTextColor(Color.BLACK);
            // The upper value is aligned bottom-right and the lower value top-left, in two cells
            // that share the cluster's colour.
            valueMax.setText(String.format("%.1f", c.max/factor));
            valueMax.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
            valueMax.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            ll.addView(valueMax);
            TextView valueMin = new TextView(legendView.getContext());
            valueMin.setBackground(drawable);
            valueMin.setTextColor(Color.BLACK);
            valueMin.setText(String.format("%.1f", c.min/factor));
            valueMin.setGravity(Gravity.LEFT|Gravity.TOP);
            valueMin.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            ll.addView(valueMin);

            legendView.addView(ll);
        }
    }

    /**
     * Bins the chosen field's values into percentile bands, picks a colour for each polygon, and
     * writes a recoloured copy of the vertex buffer. It returns null on success or the exception
     * on failure, which onPostExecute turns into an error dialog.
     */
    public class MapValuesToColors extends AsyncTask {

        private float maxValue = 0;
        private float minValue = 1E32f;

        float[] values;
        float[] vertex;
        private float[] updatedVertex;
        private final ArrayList<HashMap<String, Integer>> trianglesIndex;
        public Application app;
        private int nClusters;
        public Activity activity;
        private ArrayList<ClusterWrapper> sortedClusters;

        MapValuesToColors(float[] values, ArrayList<HashMap<String, Integer>> trianglesIndex, int nClusters) {
            this.values = values;
            this.nClusters = nClusters;
            this.trianglesIndex = trianglesIndex;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Sorts a copy, because values must keep its polygon order for the colouring loop.
            float[] cleanValues = values.clone();

            Arrays.sort(cleanValues);
            minValue = cleanValues[0];
            maxValue = cleanValues[cleanValues.length-1];

            try {
                sortedClusters = new ArrayList<>(0);
                DescriptiveStatistics stats = new DescriptiveStatistics();
                for (float v : cleanValues)
                    stats.addValue(v);

                int nCluster=5;
                // Five bands of 20 percentile points each. q starts just above zero because a
                // percentile needs a positive argument, and the last upper bound is read at 99.9.
                double factor = 100/nCluster;
                double q = 1E-32;
                int k = sortedClusters.size();
                double q1,q2;

                // Tratando o caso especial de q1==q2==0

                if (minValue==0) sortedClusters.add(new ClusterWrapper(k++,0,0,minValue+1E-32));

                while(q<100){
                    q1 = stats.getPercentile(q);
                    q += factor;
                    q2 = stats.getPercentile(q >= 100 ? 99.9 : q);
                    // Bands of zero width are skipped, so heavily repeated values can leave fewer
                    // than five bands.
                    if (q1!=q2) {
                        sortedClusters.add(new ClusterWrapper(k++, (q2 + q1) / 2, q1, q2));
                    }
                }

                // Fallback when every band collapsed. Example: if all values are 7, every q1
                // equals q2, so a single band [7, 7] centred on 7 is used.
                if (sortedClusters.size()==0)
                    sortedClusters.add(new ClusterWrapper(0,(minValue+maxValue)/2,minValue,maxValue));

                ClusterWrapper.populateClustersColor(sortedClusters);

                // This task's own count is updated to the number of bands actually built.
                nClusters = sortedClusters.size();

                updatedVertex = new float[vertex.length];

                float[] color;

                int begin, end;
                float value;

                int head = 0;
                for (int i = 0, in = values.length; i < in; i++) {
                    value = values[i];
                    // Stops once values outrun the index, and checks for cancellation once per
                    // polygon.
                    if (i<trianglesIndex.size()) {
                        begin = trianglesIndex.get(i).get("begin");
                        end = trianglesIndex.get(i).get("end");

                        if (isCancelled()) return null;

                    } else break;

                    // A negative offset means the entry has no usable range, so it is skipped.
                    if (begin<0||end<0) continue;

                    color = ClusterWrapper.mapToClusterColor(value, sortedClusters);

                    // head carries over from the previous polygon; because ranges are contiguous
                    // it equals begin here. Each pass copies x, y, z and writes the band colour's
                    // r, g, b, a, 7 floats per vertex.
                    while (head >= begin && head < end) {
                        updatedVertex[head] = vertex[head];
                        head++;
                        updatedVertex[head] = vertex[head];
                        head++;
                        updatedVertex[head] = vertex[head];
                        head++;
                        updatedVertex[head++] = color[0];
                        updatedVertex[head++] = color[1];
                        updatedVertex[head++] = color[2];
                        updatedVertex[head++] = color[3];
                    }

                }
                return null;
            } catch (Exception e) {
                Log.e(TAG,"doInBackground: Erro acertando cores",e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // A non-null result is the exception from doInBackground.
            if (o!=null) {
                act.showProgressDialog("Erro", "Erro abrindo escala, tente outra grandeza");
                return;
            }

            if (isCancelled()) return;
            renderer.UpdateColors(updatedVertex);
            // Published only after a successful colouring, so populateLegend and onResume see
            // clusters that match what the renderer draws.
            NavigateRecomendacaoFragment.this.sortedClusters = sortedClusters;
            populateLegend();
            // The 200 ms delay lets the legend and colour update settle before the dialog closes
            // and a frame is requested; a cancel in that time skips both.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) return;
                    act.hideProgressDialog();
                    if (mGLSurfaceView != null) mGLSurfaceView.requestRender();
                }
            }, 200);
        }
    }

}
