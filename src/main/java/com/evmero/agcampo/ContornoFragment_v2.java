/*
 * Shows one field boundary as a GeoJSON layer on a Google map, with a crosshair marker at its
 * center and a marker at the device's latest GPS fix, and can export the boundary as a
 * GeoJSON-style map. The host is expected to call setContorno, setGeoJSON and the other setters
 * before the view is built, since onCreateView and drawPolygon read those fields directly. After
 * inflation, a posted runnable starts GPS updates and requests the map asynchronously; onMapReady
 * then draws the layer and fits the camera once. Location callbacks replace the position marker,
 * and the instance-state bundle carries the same keys back into onCreateView after recreation.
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
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygon;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.XY;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.jstott.jcoord.UTMRef;

public class ContornoFragment_v2 extends Fragment implements
        OnMapReadyCallback,
        LocationListener {

    /**
     * Null until onMapReady runs, so drawLocation skips drawing for fixes that arrive earlier.
     */
    private GoogleMap mMap;
    private View view;
    private SupportMapFragment mapFragment;
    /**
     * The crosshair at the polygon center; marker, by contrast, holds the device position, so the
     * two are replaced independently.
     */
    private Marker centerMarker = null;

    private static final String TAG = "CFragment_v2";

    private String geoJSON;

    private LatLng prevLocation;
    private double lat, lon;
    private LatLng currentLocation;
    private double centerLat, centerLng;

    /**
     * Reset to sentinel extremes by setPolygon; the shown code does not read them anywhere else.
     */
    private float minX, minY, maxX, maxY;
    /**
     * Set by setPolygon from the collection's bounding box; the one-shot camera listener in
     * onMapReady fits the view to it once it is non-null.
     */
    private LatLngBounds contorno_bounds;
    /**
     * Vertices that getContorno walks, in drawing order, to build the exported ring and the vertex
     * mean.
     */
    private ArrayList<LatLng> contorno_gmap;

    // Keep track of the bounds
    private LatLngBounds layerBounds;

    /**
     * Rebuilt from scratch on each getContorno call, one UTM reference per vertex, and its size is
     * what decides whether the export has enough points.
     */
    private ArrayList<UTMRef> pontosContornoUTM;
    private HashMap<String, Object> produtor;
    private boolean canRecord;
    private Marker marker;
    private String name;
    private String mTalhaoId;
    private ArrayList<LatLng> oldPts;
    /**
     * oldPts, oldDates, showingSaveDialog and readyToSave are only saved to and restored from the
     * instance-state bundle in this class.
     */
    private ArrayList<Date> oldDates;
    private TextView areaView;
    private Contorno contorno;
    private boolean showingSaveDialog;
    private boolean readyToSave;
    private ArrayList<Marker> oldMarkers;

    /**
     * Fetched through the application context, so the returned service does not hold on to the
     * activity; it still needs getActivity() to be non-null at call time.
     */
    private LocationManager getLocationManager() {
        return (LocationManager) getActivity()
                .getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void StartLocationRequests(){
        LocationManager mLocationManager = getLocationManager();
        // GPS only, at most one fix every 2000 ms, and a 0 m minimum distance, so fixes keep
        // arriving even when the device stands still.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000,
                0, // 0 meters...
                this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.contorno_fragment_v2, null);

        //Consume all touches on the fragment view
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    return true;
            }
        });

        // Initializes the Maps SDK before any factory such as BitmapDescriptorFactory or
        // CameraUpdateFactory is used later in this fragment.
        MapsInitializer.initialize(getActivity());

        // Deferred to a later main-thread pass, by which point onActivityCreated has had a chance
        // to assign mapFragment, which setUpMapIfNeeded dereferences.
        view.post(new Runnable() {
            @Override
            public void run() {
                initializeViews();
            }
        });

        areaView = (TextView)view.findViewById(R.id.textView12);


        // Each key read here must match the key written in onSaveInstanceState; currentLocation
        // comes back through the MyLatLng wrapper it was saved in.
        if (savedInstanceState!=null){
            contorno = (Contorno) savedInstanceState.getSerializable("contorno");
            geoJSON = savedInstanceState.getString("geoJSON");
            canRecord = savedInstanceState.getBoolean("canRecord", false);
            MyLatLng mCCoord = (MyLatLng) savedInstanceState.getSerializable("currentLocation");
            if (mCCoord!=null) currentLocation = mCCoord.getLatLng();
            produtor = (HashMap<String, Object>) savedInstanceState.getSerializable("produtor");
            showingSaveDialog = savedInstanceState.getBoolean("showingSaveDialog",false);
            readyToSave = savedInstanceState.getBoolean("readyToSave", false);
            name = savedInstanceState.getString("name", "");
            mTalhaoId = savedInstanceState.getString("mTalhaoId");
            oldPts = (ArrayList<LatLng>)savedInstanceState.getSerializable("oldPts");
            oldDates = (ArrayList<Date>) savedInstanceState.getSerializable("oldDates");
        }

        if (areaView!=null){
            // contorno must already be set, either by setContorno or from the bundle, because its
            // area is read whenever the TextView exists; the area is divided by 10000 to turn
            // square meters into hectares.
            float area_ha = contorno.polygon.getArea() / 10000;
            areaView.setText(String.format("%.2f ha", area_ha));
        }

        return view;
    }

    @Override
    public void onPause() {
        LocationManager mLocationManager = getLocationManager();
        mLocationManager.removeUpdates(this);
        super.onPause();
    }

    public HashMap<String, Object> getContorno() {
        // This local map shadows the contorno field, so the field is reached through this.contorno
        // below.
        HashMap<String, Object> contorno = new HashMap<>();
        try {
            ArrayList<Object> jcontorno = new ArrayList<>();
            ArrayList coordinates = new ArrayList<>();
            jcontorno.add(coordinates);

            // Sums are kept as double, so the center keeps double precision.
            double sum_lat = 0;
            double sum_lng = 0;

            this.pontosContornoUTM = new ArrayList<>();
            for (LatLng p : this.contorno_gmap) {
                // Stored as [longitude, latitude], the GeoJSON coordinate order, while the sums
                // still track each axis by name.
                Double[] jpt = {p.longitude, p.latitude};
                sum_lat += p.latitude;
                sum_lng += p.longitude;
                ((ArrayList) jcontorno.get(0)).add(jpt);
                // convert the lat/lng point to a UTM reference
                AmostraLL amostraLL = new AmostraLL(p.latitude, p.longitude);
                UTMRef utmReference = amostraLL.toUTMRef();
                this.pontosContornoUTM.add(utmReference);
            }
            HashMap<String, Object> jpoly = new HashMap<>();
            jpoly.put("coordinates", jcontorno);
            jpoly.put("type", "Polygon");
            contorno.put("polygon", jpoly);
            // The area comes from the stored Contorno polygon rather than from the points in
            // contorno_gmap, and Math.abs drops any sign the polygon's area may carry.
            contorno.put("area", Math.abs(this.contorno.polygon.getArea()));
            // The center is the plain mean of the vertices, not an area centroid: for (0,0),
            // (0,2), (2,2), (2,0) it gives (1,1). With no points the double division yields NaN
            // instead of throwing, and the size check below then returns null anyway.
            double center_lat = sum_lat / this.pontosContornoUTM.size();
            double center_lng = sum_lng / this.pontosContornoUTM.size();

            HashMap<String, Object> center = new HashMap<>();
            Double[] ccoord = {center_lng, center_lat};
            center.put("coordinates", ccoord);
            center.put("type", "Point");
            contorno.put("center", center);
            contorno.put("type", "contorno");

            // Fewer than three vertices cannot form a polygon, so null is returned; any exception
            // during the build also yields null, so callers must handle null either way.
            if (this.pontosContornoUTM.size() < 3)
                contorno = null;
        } catch (Exception ex){
            return null;
        }

        return contorno;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contorno", contorno);
        outState.putString("geoJSON", geoJSON);
        outState.putBoolean("readyToSave", readyToSave);
        outState.putBoolean("canRecord", canRecord);
        if (currentLocation!=null) outState.putSerializable("currentLocation", new MyLatLng(currentLocation));
        outState.putSerializable("produtor",produtor);
        outState.putBoolean("showingSaveDialog", showingSaveDialog);
        outState.putString("name",name);
        outState.putString("mTalhaoId",mTalhaoId);
        outState.putSerializable("oldPts",oldPts);
        outState.putSerializable("oldDates",oldDates);
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();

        // After recreation the child manager still holds the previous map fragment under
        // map_holder, so it is reused instead of stacking a second one.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_holder);

        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            // a freshly created fragment has no view yet
            if (mapFragment.getView() != null) {
                Log.e(TAG, "frame width:" + mapFragment.getView().getWidth());
                Log.e(TAG, "frame height:" + mapFragment.getView().getHeight());
            }
            fm.beginTransaction().replace(R.id.map_holder, mapFragment).commit();
        }

    }

    private void initializeViews(){
        // The posted runnable can run after the activity started finishing, when getActivity() may
        // be null and location or dialog calls would fail.
        if (getActivity() == null || getActivity().isFinishing()) return;
        StartLocationRequests();
        setUpMapIfNeeded();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG,"view created");
    }

    private void setUpMapIfNeeded() {

        // Without the Maps app the map is never requested; the non-cancelable dialog leaves
        // opening the store listing as its only button.
        if (isGoogleMapsInstalled()) {
            mapFragment.getMapAsync(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("É preciso instalar o google maps");
            builder.setCancelable(false);
            builder.setPositiveButton("Instalar", getGoogleMapsListener());
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        // Clears overlays left from an earlier map session before anything is drawn.
        mMap.clear();

        // Change map options
        UiSettings mUiSettings = mMap.getUiSettings();
        mUiSettings.setAllGesturesEnabled(true);

        // Camera changes fire as the map settles; the first one after setPolygon has given bounds
        // moves the camera to them.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Move camera.
                if (contorno_bounds != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 0));
                    // Remove listener to prevent position reset on camera move.
                    mMap.setOnCameraChangeListener(null);
                }
            }
        });

        drawPolygon(mMap);

        // Forwards the resume call to the child map fragment by hand.
        mapFragment.onResume();
    }

    private void drawLocation(GoogleMap mMap){
        if (currentLocation == null || mMap == null) return;

        // Removing the previous marker keeps exactly one position marker on the map.
        if (marker !=null) marker.remove();

        marker = mMap.addMarker(new MarkerOptions().
                position(currentLocation).
                title("Você está aqui"));
    }
    private void drawPolygon(GoogleMap mMap) {
        if (contorno.polygon == null || mMap == null) return;

        // clear() also removes the position marker, which reappears only on the next location fix.
        mMap.clear();
        try {
            // A JSONException from parsing geoJSON is caught below and only logged, leaving the
            // map empty.
            GeoJsonLayer jsonLayer = new GeoJsonLayer(mMap,new JSONObject(geoJSON));
            GeoJsonPolygonStyle polyStyle = jsonLayer.getDefaultPolygonStyle();
            polyStyle.setStrokeWidth(5);
            // ARGB value: alpha 0x88 gives a half-transparent grey fill so the imagery stays
            // visible under the field.
            polyStyle.setFillColor(0x88888888);
            polyStyle.setStrokeColor(Color.BLACK);
            jsonLayer.addLayerToMap();
            // Bounds are computed and the camera fitted only on the first successful draw, so
            // later redraws keep the user's current pan and zoom.
            if (layerBounds == null) {
                layerBounds = updateLayerBB(jsonLayer);
                try{
                    // newLatLngBounds with padding 0 throws if the map has not been laid out yet;
                    // the exception is swallowed and the camera simply stays where it is.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(layerBounds, 0));
                } catch (Exception ex){
                }
            }
            if (centerMarker!=null) centerMarker.remove();
            LatLng center = contorno.polygon.getCenter().toLatLng();
            // Anchor (0.5, 0.5) centers the crosshair image on the point instead of putting its
            // bottom edge there.
            centerMarker = mMap.addMarker(new MarkerOptions().
                    position(center).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_crossair)).
                    anchor(0.5f,0.5f).
                    title(name));

        } catch (JSONException e) {
            Log.e(TAG, "Falha ao gerar jsonLayer");
        }
    }

    public boolean isGoogleMapsInstalled() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // the only path that returns false.
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public DialogInterface.OnClickListener getGoogleMapsListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(i);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Stops GPS updates so the fragment stops receiving callbacks after it is destroyed;
        // onPause does the same, and onResume registers again.
        LocationManager mLocationManager = getLocationManager();
        mLocationManager.removeUpdates(this);

        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Forwards destruction to the child map fragment when this fragment's view goes away.
        mapFragment.onDestroy();
    }

    public void setPolygon(GeoFeatureCollection polygon) {
        if (polygon == null) return;

        this.minX = 1E32F;
        this.maxX = -1E32F;
        this.minY = 1E32F;
        this.maxY = -1E32F;

        // Read in GeoJSON bbox order [west, south, east, north], so indexes 1 and 0 form the
        // southwest corner and 3 and 2 the northeast corner.
        Float[] bBox = polygon.getBBox();
        this.contorno_bounds =
                new LatLngBounds(new LatLng(bBox[1], bBox[0])
                        , new LatLng(bBox[3], bBox[2]));

        if (areaView != null) {
            // Square meters to hectares: 25000 m² becomes 2.5 and is shown as "2.50 ha", with the
            // decimal separator of the default locale.
            float area_ha = polygon.getArea() / 10000;
            areaView.setText(String.format("%.2f ha", area_ha));
        }

        XY center = polygon.getCenter();
        // XY stores longitude in x and latitude in y.
        this.centerLat = center.y;
        this.centerLng = center.x;
    }

    @Override
    public void onLocationChanged(Location location) {
        SetLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    @Override
    public void onResume() {
        super.onResume();
        LocationManager mLocationManager = getLocationManager();
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000,
                0, // 0 meters...
                this);
    }

    public void SetLocation(Location location) {

        // The old fix is kept in prevLocation before the new one replaces it.
        this.prevLocation = currentLocation;
        this.currentLocation = new LatLng(location.getLatitude(),location.getLongitude());
        if (prevLocation!=null && this.prevLocation.latitude == this.currentLocation.latitude
                && this.prevLocation.longitude == this.currentLocation.longitude){
            // location unchanged
        }
        // Safe to call before the map is ready: drawLocation returns without drawing while mMap is
        // null.
        drawLocation(mMap);
    }

    public void setProdutor(HashMap<String, Object> produtor) {
        this.produtor = produtor;
    }

    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTalhaoId(String talhaoId){
        this.mTalhaoId = talhaoId;
    }


    public void setGeoJSON(String geoJSON_string) {
        this.geoJSON = geoJSON_string;
    }

    public LatLngBounds updateLayerBB(GeoJsonLayer layer) {
        // Loop through all the features stored in the Layer
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Every feature with geometry adds all of its points to one builder, so the result covers
        // the whole layer.
        for (GeoJsonFeature feature : layer.getFeatures()) {
            if (feature.hasGeometry()) {
                // Every geometry is treated as a polygon; add all the coordinates
                // of its rings to the bounding box
                GeoJsonPolygon polygon = (GeoJsonPolygon) feature.getGeometry();
                // Each list is one ring of the polygon, so the outer ring and any holes are all
                // included.
                for (List<LatLng> coord : polygon.getCoordinates()) {
                    for (LatLng coord2 : coord) {
                        builder.include(coord2);
                    }
                }
            }
        }
        // build() throws IllegalStateException if no point was included, so the layer must hold at
        // least one polygon vertex.
        return builder.build();
    }


    /**
     * Must be called before onCreateView on a fresh instance, since onCreateView and drawPolygon
     * read contorno.polygon without a null check on contorno.
     */
    public void setContorno(Contorno contorno) {
        this.contorno = contorno;
    }

//end of fragment
}
