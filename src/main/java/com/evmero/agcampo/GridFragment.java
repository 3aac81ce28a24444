/*
 * Shows a field's contour polygon, a saved sampling grid and the device's GPS position on a Google
 * map, and keeps the points already sampled up to date from a Couchbase live query. Callers hand
 * in the contour, ids and grid through the setters before the view exists. setGrid turns the grid
 * points into UTM satellite points and tile squares, onCreateView starts the live query keyed on
 * the talhao and grid ids, and onMapReady draws every layer. GPS fixes arrive every 2 s in
 * SetLocation, which moves the position marker and, while recording, extends the contour. Fields
 * go through onSaveInstanceState and come back in onCreateView.
 */
package com.evmero.agcampo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Grid;
import com.evmero.pojo.XY;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.jstott.jcoord.UTMRef;

/**
 * Registers itself both as the map-ready callback and as the GPS listener, so onMapReady and
 * onLocationChanged share the same fields.
 */
public class GridFragment extends Fragment implements OnMapReadyCallback, LocationListener {
    Button start;
    Button stop;
    ToggleButton pause;
    Button save;
    Button back;

    private static final String TAG="CDialog_v2";
    private TextView areaView;
    private TextView precisionText;
    /**
     * Converts each sample document's "place" map into a Grid.GridPoint; onCreate switches it to
     * BigDecimal floats before first use.
     */
    final ObjectMapper mapper = new ObjectMapper();

    private GoogleMap mMap;
    /**
     * Crosshair marker at the polygon center; drawPolygon removes the old one before adding a new
     * one.
     */
    private Marker centerMarker = null;
    /**
     * Area the camera fits to: set from the polygon bbox in setPolygon, widened while recording,
     * or replaced by a small box around the position in drawLocation.
     */
    private LatLngBounds contorno_bounds;
    private double centerLat;
    private double centerLng;
    private UTMRef centerU;
    /**
     * UTM vertices read by getSignedArea; SetLocation appends to it only while recording and not
     * paused.
     */
    private ArrayList<UTMRef> pontosContornoUTM;
    private ArrayList<LatLng> contorno_gmap;
    private ArrayList<Marker> oldMarkers;
    private ArrayList<Marker> oldSatelliteMarkers;
    /**
     * oldPts and oldLabels are parallel lists: label i names point i, and drawPts reads both by
     * the same index.
     */
    private ArrayList<MyUTMRef> oldPts;
    private ArrayList<String> oldLabels;
    /**
     * Eight satellite points per grid point, in the order createSatellites appends them.
     */
    private ArrayList<MyUTMRef> oldSatellitePts;
    /**
     * Four tile corners per grid point, so the corners of point i sit at indices i*4 to i*4+3.
     */
    private ArrayList<MyUTMRef> oldTilePolygons;
    /**
     * Replaced as a whole on the UI thread each time the live query changes.
     */
    private ArrayList<MyUTMRef> sampled_points;
    private ArrayList<Marker> oldSampledMarkers;
    private int sampled_marker_width;
    private int sampled_marker_height;
    private BitmapDescriptor sampled_bmp_descriptor;

    /**
     * Values up to 10 are scaled by 10000 and larger values are used as they are, then
     * square-rooted to give a side length. For example, 1 gives sqrt(10000) = 100 and 400 gives
     * 20.
     */
    private int grid_size = 1;
    private int tolerance = 5;
    private String mGridId= null;

    private boolean canRecord;
    private boolean showingSaveDialog;
    private boolean recording = false;
    private boolean paused = false;
    private boolean readyToSave;
    /**
     * setPolygon resets these to ±1E32; SetLocation uses them to build bounds when contorno_bounds
     * is still null.
     */
    private float minX, minY;
    private float maxX, maxY;
    private LatLng prevLocation;
    private LatLng currentLocation;
    private Marker marker;
    private FragmentActivity act;
    ImageButton up, down, left, right;
    ImageButton rotateCW, rotateCCW;

    private HashMap<String, Object> produtor;
    private HashMap<String, Object> polygon;
    private Contorno contorno;
    private Grid mGrid;
    private String name;
    private String mTalhaoId;
    private String mClienteId;
    private int map_type=GoogleMap.MAP_TYPE_HYBRID;
    private float gridCenterOffsetX;
    private float gridCenterOffsetY;
    /**
     * Rotation of the satellite points and tile squares, taken from the grid in setGrid and kept
     * across recreation.
     */
    private float gridRotationAngleDeg;
    private TransparentMapFragment tmf;
    /**
     * Kept so onDestroyView can stop the query and no more results are posted to the UI.
     */
    private LiveQuery liveQuery;

    private LocationManager getLocationManager(){
        return (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for GPS fixes every 2000 ms with no minimum distance. Any exception, such as a null
     * activity after detaching, is logged and not rethrown.
     */
    public void StartLocationRequests(){

        try {
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "StartLocationRequests: Detached from activity", ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Floating-point JSON values become BigDecimal, so convertValue maps them without going
        // through double.
        mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        sampled_marker_width = 30;
        sampled_marker_height = 30;
        // A single 30x30 red circle, built once and shared by every sampled-point marker.
        sampled_bmp_descriptor = BitmapDescriptorFactory.fromBitmap(DrawableUtils.getCircleBitmap(sampled_marker_width, sampled_marker_height, Color.RED ));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application app = (Application) getActivity().getApplication();
        act = getActivity();
        Database db = app.getDatabase();

        View v = inflater.inflate(R.layout.grid_fragment, null);
        // On recreation the bundle must hold "contorno", because setPolygon below dereferences
        // contorno.polygon.
        if(savedInstanceState != null) {
            contorno = (Contorno) savedInstanceState.getSerializable("contorno");
            grid_size = savedInstanceState.getInt("grid_size", 1);
            gridCenterOffsetX = savedInstanceState.getFloat("gridCenterOffsetX", 0.0f);
            gridCenterOffsetY = savedInstanceState.getFloat("gridCenterOffsetY", 0.0f);
            gridRotationAngleDeg = savedInstanceState.getFloat("gridRotationAngleDeg", 0.0f);
            MyLatLng ll = (MyLatLng) savedInstanceState.getSerializable("currentLocation");
            if(ll!=null)
                currentLocation = ll.getLatLng();
            // Rebuilds contorno_bounds and the center from the restored contour, since neither is
            // saved.
            setPolygon(contorno.polygon);
            produtor = (HashMap<String, Object>) savedInstanceState.getSerializable("produtor");
            name = savedInstanceState.getString("name", "");
            mTalhaoId = savedInstanceState.getString("mTalhaoId");
            mClienteId = savedInstanceState.getString("mClienteId");
            mGridId = savedInstanceState.getString("mGridId");
            oldPts = savedInstanceState.getParcelableArrayList("oldPts");
            oldLabels = (ArrayList<String>) savedInstanceState.getSerializable("oldLabels");
            oldSatellitePts = savedInstanceState.getParcelableArrayList("oldSatellitePts");
            oldTilePolygons = savedInstanceState.getParcelableArrayList("oldTilePolygons");
            // When the map was not ready at save time, no map_type was stored and the current value is kept.
            map_type = savedInstanceState.getInt("map_type", map_type);
            savedInstanceState.clear();
        }
        com.couchbase.lite.View grid_sample = db.getView(String.format("%s/%s", "grid_sample", "grid_sample"));
        try {
            final com.couchbase.lite.LiveQuery live = grid_sample.createQuery().toLiveQuery();
            live.setDescending(false);
            // In Couchbase key collation null sorts before every value and an object sorts after
            // every value. The range therefore takes every row whose first two key elements are
            // these ids, whatever its third element is.
            List<String> startKey = Arrays.asList(mTalhaoId, mGridId, null);
            List<Serializable> endKey = Arrays.asList(mTalhaoId, mGridId, new HashMap());
            live.setStartKey(startKey);
            live.setEndKey(endKey);

            live.addChangeListener(new com.couchbase.lite.LiveQuery.ChangeListener() {
                @Override
                public void changed(com.couchbase.lite.LiveQuery.ChangeEvent event) {
                    QueryEnumerator result = event.getRows();
                    // The list is rebuilt from all rows on each change and handed to the UI
                    // thread, which redraws even when the result is empty.
                    final ArrayList<MyUTMRef> pts = new ArrayList<MyUTMRef>();
                    while (result.hasNext()) {
                        com.couchbase.lite.QueryRow row = result.next();
                        Map<String, Object> value = row.getDocument().getProperties();

                        // Each row's document holds the sampled spot under "place"; it is
                        // converted to UTM for drawing.
                        Grid.GridPoint point = mapper.convertValue(value.get("place"), Grid.GridPoint.class);
                        pts.add(new MyUTMRef(point.getUTMRef()));
                    }
                    // The markers have to be changed on the UI thread, so the new list is posted
                    // through the activity captured in onCreateView.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sampled_points = pts;
                            // When the map is not ready yet, the points are only stored;
                            // onMapReady draws them later.
                            if (mMap != null)
                                drawSampledPts(mMap);
                        }
                    });
                }
            });
            live.start();
            liveQuery = live;
        } catch (Exception e) {
            e.printStackTrace();
            com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StartLocationRequests();
        // Reuses the map fragment already in the activity's map_holder if there is one. Otherwise
        // it adds a new one; either way onMapReady is called once the map exists.
        tmf = (TransparentMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder);

        if (tmf == null) {
            tmf = new TransparentMapFragment();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.map_holder, tmf, "map_holder").commitAllowingStateLoss();
            tmf.getMapAsync(this);
        } else {
            tmf.getMapAsync(this);
        }
    }

    @Override
    public void onPause(){
        // GPS updates stop while the fragment is paused; onResume registers them again.
        getLocationManager().removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TransparentMapFragment mf = tmf;
        outState.putSerializable("contorno", contorno);
        if(currentLocation!=null)
            outState.putSerializable("currentLocation", new MyLatLng(currentLocation));
        outState.putSerializable("produtor", produtor);
        outState.putString("name", name);
        outState.putString("mTalhaoId", mTalhaoId);
        outState.putString("mClienteId", mClienteId);
        outState.putString("mGridId", mGridId);
        outState.putParcelableArrayList("oldPts", oldPts);
        outState.putSerializable("oldLabels", oldLabels);
        outState.putParcelableArrayList("oldSatellitePts", oldSatellitePts);
        outState.putParcelableArrayList("oldTilePolygons", oldTilePolygons);
        outState.putFloat("gridCenterOffsetX", gridCenterOffsetX);
        outState.putFloat("gridCenterOffsetY", gridCenterOffsetY);
        outState.putFloat("gridRotationAngleDeg", gridRotationAngleDeg);
        outState.putInt("grid_size", grid_size);
        // Saved only when the map exists; the restore code then keeps its current default.
        if(mMap!=null)
            outState.putInt("map_type", mMap.getMapType());
    }

    /**
     * Starts location updates and asks for the map; any exception is logged and not rethrown.
     */
    private void initializeViews(){

        try{
            StartLocationRequests();
            setUpMapIfNeeded();

        }
        catch(Exception ex)
        {
            Log.e(TAG, "initializeViews: Deu treta", ex);
        }
    }

    /**
     * With the Maps app present, it requests the map from the existing map_holder fragment.
     * Otherwise it shows a dialog that cannot be cancelled, whose button opens the store page.
     */
    private void setUpMapIfNeeded() {

        if(isGoogleMapsInstalled()){
            TransparentMapFragment mf = (TransparentMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder);

            if (mf != null) {
                mf.getMapAsync(this);
            }
        }


        else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );
            alertDialogBuilder.setMessage( "É preciso instalar o google maps" );
            alertDialogBuilder.setCancelable( false );
            alertDialogBuilder.setPositiveButton( "Instalar", getGoogleMapsListener() );
            alertDialogBuilder.create().show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Clears anything left from an earlier map before every layer is redrawn from the fields.
        mMap.clear();
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setMapType(map_type);
        // One-shot listener: on the first camera change after contorno_bounds is set, it fits the
        // camera to those bounds and then unregisters itself.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if(contorno_bounds != null){
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 0));
                    mMap.setOnCameraChangeListener(null);
                }
            }
        });

        // drawPolygon clears the map itself, so it has to run first or it would erase the layers
        // drawn after it. Z-indices stack tiles (1), satellites (2), grid points (3), sampled
        // points (4) and the position marker (5).
        drawPolygon(mMap);
        drawPts(mMap);
        drawSatellites(mMap);
        drawSampledPts(mMap);
    }

    private void drawSatellites(GoogleMap mMap){
        // Hollow 60x60 blue circles. The previous satellite markers are removed first so that
        // repeated calls don't leave copies behind.
        BitmapDescriptor bmp_descriptor = BitmapDescriptorFactory.fromBitmap(DrawableUtils.getEmptyCircleBitmap(60, 60, Color.BLUE ));
        if (oldSatelliteMarkers != null) {
            for (Marker m : oldSatelliteMarkers)
                m.remove();

        }
        oldSatelliteMarkers = new ArrayList<Marker>();

        if (oldSatellitePts != null) {

            for (int i = 0; i < oldSatellitePts.size(); i++) {

                // Converts UTM to latitude/longitude with jcoord, because map markers take LatLng.
                uk.me.jstott.jcoord.LatLng ll = oldSatellitePts.get(i).toLatLng();
                LatLng left_top = new LatLng(ll.getLat(), ll.getLng());
                Marker order_point = mMap.addMarker(new MarkerOptions()
                        .position(left_top)
                        .icon(bmp_descriptor)
                        .anchor(0.5f, 0.5f)
                        .title(""));
                order_point.setZIndex(2.0f);
                oldSatelliteMarkers.add(order_point);
            }
        }
    }

    /**
     * Replaces the single "Você está aqui" marker. When canRecord is set and nothing is being
     * recorded or waiting to be saved, it also zooms to a box of ±0.001° around the fix, about 222
     * m tall, with 10 px padding.
     */
    private void drawLocation(GoogleMap mMap) {
        if (currentLocation != null && mMap != null) {

            if (marker != null) {
                marker.remove();
            }

            marker = mMap.addMarker(new MarkerOptions()
                    .position(currentLocation)
                    .title("Você está aqui"));
            marker.setZIndex(5.0f);

            if (canRecord && !recording && !readyToSave) {

                LatLng southwest = new LatLng(currentLocation.latitude - .001, currentLocation.longitude - .001);
                LatLng northeast = new LatLng(currentLocation.latitude + .001, currentLocation.longitude + .001);
                contorno_bounds = new LatLngBounds(southwest, northeast);
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 10));
            }
        }
    }

    /**
     * contorno must be set, because its polygon is dereferenced. Clearing the map removes every
     * marker and tile until the other draw methods run again.
     */
    private void drawPolygon(GoogleMap mMap){
        if (contorno.polygon != null && mMap != null) {
            mMap.clear();

            try {
                GeoJsonLayer layer = new GeoJsonLayer(mMap, new JSONObject(contorno.toGeoJSON()));
                GeoJsonPolygonStyle polygon_style = layer.getDefaultPolygonStyle();
                polygon_style.setStrokeWidth(5);
                // 0x88 in the alpha byte makes the grey fill about half transparent.
                polygon_style.setFillColor(0x88888888);
                polygon_style.setStrokeColor(Color.BLACK);
                layer.addLayerToMap();

                // The bbox is read as [west, south, east, north]: index 1 and 0 give the southwest
                // corner, index 3 and 2 the northeast.
                Float[] bbox = contorno.polygon.getBBox();
                LatLng southwest = new LatLng(bbox[1], bbox[0]);
                LatLng northeast = new LatLng(bbox[3], bbox[2]);
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                try {
                    // Errors from this move are ignored; the one-shot camera listener set in
                    // onMapReady fits the view later.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                } catch (Exception ex) {

                }


                if (centerMarker != null) {
                    centerMarker.remove();
                }
                // XY is converted to LatLng for a crosshair titled with the field name.
                XY center = contorno.polygon.getCenter();
                centerMarker = mMap.addMarker(new MarkerOptions()
                        .position(center.toLatLng())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_crossair))
                        .anchor(0.5f, 0.5f)
                        .title(name));


            } catch (JSONException ex) {
                // If the contour's GeoJSON can't be parsed, the map stays cleared with no polygon
                // drawn.
                Log.e(TAG, "Falha ao gerar jsonLayer");
            }
        }
    }

    /**
     * oldLabels must have at least as many entries as oldPts, since label i is read for point i.
     */
    private void drawPts(GoogleMap mMap){
        BitmapDescriptor bmp_descriptor;
        if(oldMarkers != null) {
            for (Marker m : oldMarkers)
                m.remove();
        }
        oldMarkers = new ArrayList<Marker>();
        if(oldPts != null) {
            for (int i=0; i < oldPts.size(); i++) {
                uk.me.jstott.jcoord.LatLng ll = oldPts.get(i).toLatLng();
                LatLng left_top = new LatLng(ll.getLat(), ll.getLng());

                // Each label is drawn into its own 80x140 bitmap, so a new descriptor is built for
                // every point.
                bmp_descriptor = BitmapDescriptorFactory.fromBitmap(DrawableUtils.getCircleBitmapWithLabel(getContext(), 80, 140, Color.YELLOW, oldLabels.get(i)));
                Marker order_point = mMap.addMarker(new MarkerOptions()
                        .position(left_top)
                        .icon(bmp_descriptor)
                        .anchor(0.5f, (1.0f - (80 * 1.0f / 2.0f) / 140))
                        .title(oldLabels.get(i)));
                order_point.setZIndex(3.0f);
                oldMarkers.add(order_point);
            }
        }

        // Builds one closed ring per grid point from its four corners, using index i*4+j. The
        // polygons are not kept in a list, so only a map clear removes them.
        if(oldTilePolygons != null && oldPts != null) {
            for (int i=0; i < oldPts.size(); i++) {
                List<LatLng> pl = new ArrayList<LatLng>();
                for (int j = 0; j < 4; j++) {
                    uk.me.jstott.jcoord.LatLng ll = oldTilePolygons.get(i * 4 + j).toLatLng();
                    pl.add(new LatLng(ll.getLat(), ll.getLng()));
                }
                // Repeats the first corner to close the ring.
                pl.add(pl.get(0));
                Polygon p = mMap.addPolygon(new PolygonOptions().addAll(pl).fillColor(0x88888888).strokeColor(Color.YELLOW).strokeWidth(10));
                p.setZIndex(1.0f);
            }
        }
    }

    /**
     * Removes the previous sampled markers and draws one red dot per entry of sampled_points.
     */
    private void drawSampledPts(GoogleMap mMap){
        if(oldSampledMarkers != null) {
            for (Marker m : oldSampledMarkers)
                m.remove();
        }
        oldSampledMarkers = new ArrayList<Marker>();
        if(sampled_points != null) {
            for (int i=0; i < sampled_points.size(); i++) {
                uk.me.jstott.jcoord.LatLng ll = sampled_points.get(i).toLatLng();
                LatLng left_top = new LatLng(ll.getLat(), ll.getLng());

                Marker order_point = mMap.addMarker(new MarkerOptions()
                        .position(left_top)
                        .icon(sampled_bmp_descriptor)
                        .anchor(0.5f, 0.5f));
                order_point.setZIndex(4.0f);
                oldSampledMarkers.add(order_point);
            }
        }
    }


    /**
     * Rotates ponto about origem in the easting/northing plane with the standard 2D matrix;
     * positive angles turn counterclockwise. For example, (10, 0) rotated by π/2 about (0, 0)
     * gives (0, 10). The result takes origem's zones.
     */
    private MyUTMRef applyRotation(MyUTMRef ponto, UTMRef origem, double rad){
        double tx = ponto.getEasting()-origem.getEasting();
        double ty = ponto.getNorthing() - origem.getNorthing();

        double nx = tx * Math.cos(rad) - ty * Math.sin(rad);
        double ny = tx * Math.sin(rad) + ty * Math.cos(rad);

        tx = nx + origem.getEasting();
        ty = ny + origem.getNorthing();

        return  new MyUTMRef(tx, ty, origem.getLatZone(), origem.getLngZone());
    }

    /**
     * For each grid point it adds the 8 cells of a 3x3 pattern around it, leaving out the center.
     * Offsets are ±d, with d one third of the side length, rotated and then added to the point.
     * With grid_size 1 the side is 100, so d ≈ 33.33.
     */
    private void createSatellites(ArrayList<MyUTMRef> oldPts){

        double d = Math.sqrt(grid_size<=10?grid_size*10000:grid_size) / 3d;
        double d2 = Math.sqrt(grid_size<=10?grid_size*10000:grid_size) / 3d;
        double rad;
        UTMRef origem = null;
        if(oldPts != null) {
            oldSatellitePts = new ArrayList<MyUTMRef>();
            for (MyUTMRef p : oldPts) {
                if(origem==null){
                    // The origin is (0, 0) in the first point's zones, so applyRotation turns the
                    // bare offset before it is moved onto the point.
                    origem = new UTMRef(0,0, p.getLatZone(), p.getLngZone());
                }
                double i_inicial = -1*1d;
                double i_final = 1*1d;
                double j_inicial = -1*1d;
                double j_final = 1*1d;
                for (double j = j_inicial; j <= j_final; j++) {
                    for (double i = i_inicial; i <= i_final; i++) {
                        if(j!=0d || i!=0d) {
                            MyUTMRef pl = new MyUTMRef(i * d, j * d2, p.getLatZone(), p.getLngZone());
                            rad = Math.toRadians(gridRotationAngleDeg);

                            pl = applyRotation(pl, origem, rad);

                            pl = new MyUTMRef(pl.getEasting() + p.getEasting(), pl.getNorthing() + p.getNorthing(), pl.getLatZone(), pl.getLngZone());
                            oldSatellitePts.add(pl);
                        }
                    }
                }
            }
        }
    }

    private void createGridTiles(ArrayList<MyUTMRef> oldPts){

        // Half the side length. With grid_size 1 the corners lie ±50 from each point before
        // rotation.
        double d = Math.sqrt(grid_size<=10?grid_size*10000:grid_size) / 2d;
        double d2 = Math.sqrt(grid_size<=10?grid_size*10000:grid_size) / 2d;
        double rad;
        // An empty list makes get(0) throw IndexOutOfBoundsException, so setGrid needs a grid with
        // at least one place.
        MyUTMRef p = oldPts.get(0);
        UTMRef origem = new UTMRef(0,0, p.getLatZone(), p.getLngZone());
        ArrayList<MyUTMRef> points = new ArrayList<>();
        ArrayList<MyUTMRef> rotated_points = new ArrayList<>();

        MyUTMRef pl;
        // The corners are added in the order southwest, northwest, northeast, southeast, which is
        // the order drawPts joins into a ring.
        pl = new MyUTMRef(-1*d, -1*d2, p.getLatZone(), p.getLngZone());
        points.add(pl);
        pl = new MyUTMRef(-1*d, 1*d2, p.getLatZone(), p.getLngZone());
        points.add(pl);
        pl = new MyUTMRef(1*d, 1*d2, p.getLatZone(), p.getLngZone());
        points.add(pl);
        pl = new MyUTMRef(1*d, -1*d2, p.getLatZone(), p.getLngZone());
        points.add(pl);

        // The four corners are rotated only once and then shifted onto every grid point, because
        // the rotation is the same for all tiles.
        for(MyUTMRef pt : points){
            rad = Math.toRadians(gridRotationAngleDeg);
            pt = applyRotation(pt, origem, rad);
            rotated_points.add(new MyUTMRef(pt.getEasting(), pt.getNorthing(), pt.getLatZone(), pt.getLngZone()));
        }

        if(oldPts != null) {
            oldTilePolygons = new ArrayList<MyUTMRef>();
            for (MyUTMRef origin : oldPts) {

                for (MyUTMRef pt : rotated_points) {
                    double new_x = origin.getEasting() + pt.getEasting();
                    double new_y = origin.getNorthing() + pt.getNorthing();
                    oldTilePolygons.add(new MyUTMRef(new_x, new_y, origin.getLatZone(), origin.getLngZone()));
                }
            }
        }
    }


    /**
     * Returns false only when the Maps package is not found. While removing, or on any other
     * exception such as a detached activity, it returns true so no install dialog appears.
     */
    public boolean isGoogleMapsInstalled(){
        try{
            if(isRemoving()){
                return true;
            }
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;

        } catch(PackageManager.NameNotFoundException e){

            return false;

        }
        catch(Exception ex)
        {
            Log.e(TAG, "isGoogleMapsInstalled: Returning Activity", ex);
            return true;
        }
    }

    public DialogInterface.OnClickListener getGoogleMapsListener(){

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store page for the Maps app through a market: URI.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(intent);
                // The activity may be gone once the store intent starts, so nothing more is done
                // in that case.
                if(getActivity()==null)return;
                // Looks up a fragment tagged with MapFragment's class name and removes it,
                // allowing state loss.
                Fragment xFragment = getActivity().getSupportFragmentManager().findFragmentByTag( MapFragment.class.getName() );
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove( xFragment );
                ft.commitAllowingStateLoss();
            }

        };
    }

    @Override
    public void onDestroy() {
        // Stops GPS and takes the grid-point and satellite markers off the map.
        getLocationManager().removeUpdates(this);
        if (oldMarkers != null) {
            for (Marker m : oldMarkers)
                m.remove();
        }
        if (oldSatelliteMarkers != null) {
            for (Marker m : oldSatelliteMarkers)
                m.remove();
        }
        super.onDestroy();
    }

    /**
     * Stops the live query so no more results are posted. It then removes the map fragment from
     * map_holder, which makes the next onViewCreated create a new one; errors during removal are
     * ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (liveQuery != null)
            liveQuery.stop();
        if (getActivity() == null)
            return;

        try {
            Fragment f1 = getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(f1);
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {

        }
    }

    /**
     * A null collection is ignored. It resets the min/max sentinels, sets the camera bounds from
     * the bbox and stores the center, with x as longitude and y as latitude.
     */
    public void setPolygon(GeoFeatureCollection poly){
        if (poly != null) {
            minX = 1E32f;
            maxX = -1E32f;
            minY = 1E32f;
            maxY = -1E32f;
            Float[] bbox = poly.getBBox();
            LatLng southwest = new LatLng(bbox[1], bbox[0]);
            LatLng northeast = new LatLng(bbox[3], bbox[2]);
            contorno_bounds = new LatLngBounds(southwest, northeast);
            if (areaView != null) {
                // Divides the polygon area by 10000 and shows it with two decimals; 25000 would
                // show as "2.50 ha".
                float area = poly.getArea() / 10000;
                areaView.setText(String.format("%.2f ha", area));
            }
            XY c = poly.getCenter();
            centerLat = c.y;
            centerLng = c.x;
        }
    }

    /**
     * Shoelace formula over UTM eastings and northings, starting with the closing edge from the
     * last vertex to the first. The result is made positive and divided by 10000. A 100x100 square
     * gives sum 20000, then 20000 / 2 / 10000 = 1.0. A null list returns 0, and so does an empty
     * one.
     */
    public float getSignedArea() {
        if (pontosContornoUTM != null) {
            double sum = 0.0;
            int i;
            int n = pontosContornoUTM.size();

            if (n > 0) {
                UTMRef a = pontosContornoUTM.get(n - 1);
                for (i = 0; i < n; i++) {
                    UTMRef b = pontosContornoUTM.get(i);
                    sum = sum + (a.getEasting() * b.getNorthing() - b.getEasting() * a.getNorthing());
                    a = b;
                }
            }
            return (float) Math.abs(sum / 2.0 / 10000.0);
        }
        return 0;
    }

    /////////////// LOCATION ////////////////////
    @Override
    public void onLocationChanged(Location location) {
        SetLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    @Override
    public void onResume(){
        super.onResume();
        // Registers the GPS listener again after onPause removed it, with the same 2 s interval.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
    }
    /**
     * Remembers the previous fix so a repeated coordinate is not appended to the contour twice.
     */
    public void SetLocation(Location location) {

        prevLocation = currentLocation;
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        boolean differentCoordinate = (prevLocation == null) || prevLocation.latitude != currentLocation.latitude
                || prevLocation.longitude != currentLocation.longitude;


        // While recording and not paused, a new coordinate goes into both contour lists and widens
        // the bounds.
        if (recording && !paused && differentCoordinate  ) {

                contorno_gmap.add(currentLocation);
                pontosContornoUTM.add((new AmostraLL(currentLocation.latitude, currentLocation.longitude)).toUTMRef());

                if (contorno_bounds != null)
                    contorno_bounds = contorno_bounds.including(new LatLng(location.getLatitude(), location.getLongitude()));
                else
                    contorno_bounds = new LatLngBounds(new LatLng(minY, minX), new LatLng(maxY, maxX));

            // drawPolygon clears the map, so the position marker is drawn after it to stay
            // visible.
            drawPolygon(mMap);


            drawLocation(mMap);
        }
        else {
            drawLocation(mMap);
        }

    }

    public void setProdutor(HashMap<String, Object> produtor) {
        this.produtor = produtor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTalhaoId(String mTalhaoId) {
        this.mTalhaoId = mTalhaoId;
    }

    public void setClienteId(String mClienteId) {
        this.mClienteId = mClienteId;
    }
    public void setGridId(String mGridId) {
        this.mGridId = mGridId;
    }

    /**
     * Builds oldPts and oldLabels as parallel lists from the grid's places, then works out the
     * satellite points and tile corners.
     */
    public void setGrid(Grid grid) {
        this.mGrid = grid;
        oldPts = new ArrayList<>();
        oldLabels = new ArrayList<>();
        for (Grid.GridPoint p : grid.places) {
            UTMRef u = p.getUTMRef();
            oldPts.add(new MyUTMRef(u));
            oldLabels.add(String.valueOf(p.getLabel()));
        }
        // Rotation and size have to be set before createSatellites and createGridTiles run,
        // because both read them.
        gridRotationAngleDeg = mGrid.rotationAngleDeg.floatValue();
        grid_size = mGrid.grid_size;

        createSatellites(oldPts);
        createGridTiles(oldPts);
    }

    public void setContorno(Contorno contorno) {
        this.contorno = contorno;
    }


    /**
     * true hides the base map tiles with MAP_TYPE_NONE and false brings back the hybrid map. The
     * map must already be ready, because mMap is dereferenced.
     */
    public void SetSatelliteBackground(boolean setTo) {
        if(setTo)
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        else
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

    }
}
