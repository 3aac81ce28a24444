/*
 * Shows a Google map inside a dialog for one field outline. It works in one of two modes: in view
 * mode it shows a stored outline with its area in hectares; in record mode it traces a new outline
 * by walking with GPS. Every GPS fix, requested about every 2 s, goes through SetLocation. While
 * recording, SetLocation seeds contorno.polygon from three fixes and extends it with each later
 * fix, then redraws the polygon, the historic sample points and the current position. If a field
 * id is set, past sample positions are read from a Couchbase Lite view and coloured by age, within
 * a day window chosen with radio buttons and kept in the activity preferences. Callers must supply
 * contorno through setCanRecord or setContorno before the map is drawn, because drawPolygon reads
 * contorno.polygon. The state round-trips through onSaveInstanceState and onCreateDialog, and Save
 * passes the named polygon to TalhoesAdapter.createTalhao.
 */
package com.evmero.agcampo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;
import com.evmero.pojo.XY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.jstott.jcoord.UTMRef;

/**
 * Acts as the map-ready callback for the embedded map fragment and as the GPS listener registered
 * in StartLocationRequests and onResume.
 */
public class ContornoDialogFragment_v2 extends DialogFragment implements OnMapReadyCallback, LocationListener {

    private static final String TAG = "CDialog_v2";
    /**
     * Crosshair marker at the polygon centre; drawPolygon removes it and adds it again on every
     * redraw.
     */
    private Marker centerMarker = null;
    /**
     * canRecord selects record mode over view mode; recording is true between Start and Stop;
     * paused keeps recording true but stops SetLocation from adding points.
     */
    private boolean canRecord, recording = false, paused = false;
    /**
     * Set by Stop only when a polygon exists and cleared by Start; it decides whether Save is
     * shown after recreation and whether drawLocation may recentre the camera.
     */
    private boolean readyToSave;
    /**
     * Bounding box of the ring loaded by setPolygon, where x is longitude and y is latitude; it is
     * seeded with ±1E32 so the first vertex replaces every bound.
     */
    private float minX, minY, maxX, maxY;
    private String mTalhaoId;
    Button save, start, back, stop;
    ToggleButton pause;
    private TextView areaView;
    /**
     * Scratch values for one sample row while the historic query is parsed.
     */
    private double lat, lon;
    /**
     * contorno_gmap holds the outline vertices as LatLng; oldPts holds historic sample positions
     * and matches oldDates index for index.
     */
    private ArrayList<LatLng> contorno_gmap, oldPts;
    /**
     * UTM conversions of the outline vertices; getContorno uses its size as the vertex count.
     */
    private ArrayList<UTMRef> pontosContornoUTM;
    private Contorno contorno;
    private LatLngBounds contorno_bounds;
    private String name;
    /**
     * polygon is the raw GeoJSON-like map last given to setPolygon; produtor is passed unchanged
     * to createTalhao.
     */
    private HashMap<String,Object> polygon, produtor;
    private double centerLat, centerLng;
    private RadioGroup radio;
    /**
     * Lower time bound for drawing historic points; it is set only when a field id exists and is
     * reset by each radio choice.
     */
    private Calendar oldestDate;
    private ArrayList<Date> oldDates;
    private boolean showingSaveDialog;
    /**
     * Markers added by the last drawPts call, kept so the next call can remove them before adding
     * new ones.
     */
    private ArrayList<Marker> oldMarkers;
    private TextView precisionText;
    /**
     * The last three GPS fixes; the two older ones shift only while recording, and SetLocation
     * compares them to detect movement.
     */
    private LatLng prevprevLocation, prevLocation, currentLocation;
    private GoogleMap mMap;
    /**
     * The "you are here" marker, replaced on each drawLocation.
     */
    private Marker marker;

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    private LocationManager getLocationManager() {
        return (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Uses the GPS provider with a 2000 ms minimum interval and 0 m minimum distance, so fixes
     * arrive even when standing still.
     */
    public void StartLocationRequests() {
        getLocationManager().requestLocationUpdates(
                LocationManager.GPS_PROVIDER
                , 2000, 0, this);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Database database = ((Application)getActivity().getApplication()).getDatabase();

        final View v = inflater.inflate(R.layout.contorno_dialog_fragment_v2, null);
        // Deferred through the view's message queue, so the location requests and map lookup run
        // after this method has returned the dialog, not while it is still being built.
        v.post(new Runnable() {
            @Override
            public void run(){
                initializeViews();
            }
        });
        final Dialog dialog = new Dialog(getActivity());
        // Android requires requestFeature to be called before content is added, so this must
        // precede setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);


        //adding to the dialog inflated view:

        TextView title_view = (TextView) v.findViewById(R.id.title);

        // Start, Stop and Pause stay hidden until EnableRecording shows them in record mode.
        stop = (Button) v.findViewById(R.id.buttonStop);
        stop.setVisibility(View.GONE);

        start = (Button) v.findViewById(R.id.buttonStart);
        start.setVisibility(View.GONE);

        pause = (ToggleButton) v.findViewById(R.id.buttonPause);
        pause.setVisibility(View.GONE);

        areaView = (TextView) v.findViewById(R.id.textView12);
        precisionText = (TextView) v.findViewById(R.id.textView10);

        // Start discards any previous outline through StartRecording, so Save is hidden and
        // readyToSave is cleared until Stop finds a new polygon.
        start.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    recording = true;
                    start.setEnabled(false);
                    pause.setEnabled(true);
                    stop.setEnabled(true);
                    save.setVisibility(View.GONE);
                    StartRecording();
                    readyToSave = false;
                }
            }
        );

        pause.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only toggles the flag; fixes still arrive and update currentLocation, but
                    // SetLocation adds no vertex while paused.
                    setPaused (pause.isChecked());
                }
            }
        );

        stop.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    recording = false;
                    StopRecording();
                    start.setEnabled(true);
                    pause.setEnabled(false);
                    pause.setChecked(false);
                    stop.setEnabled(false);

                    // Save appears only if a polygon was created, which takes at least three fixes
                    // recorded with movement after Start.
                    if (contorno.polygon != null) {
                        save.setVisibility(View.VISIBLE);
                        readyToSave = true;
                    }
                }
            }
        );

        back = (Button) v.findViewById(R.id.buttonBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows closing even after the fragment state has been saved.
                dismissAllowingStateLoss();
            }
        });

        save = (Button) v.findViewById(R.id.buttonSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSavingDialog();
            }
        });

        if (savedInstanceState != null) {
            // Restores the fields written by onSaveInstanceState under the same keys; a null
            // bundle keeps the values set through the setters.
            contorno = (Contorno) savedInstanceState.getSerializable("contorno");
            canRecord = savedInstanceState.getBoolean("canRecord", false);
            recording = savedInstanceState.getBoolean("recording", false);
            paused = savedInstanceState.getBoolean("paused", false);
            // LatLng is Parcelable, not Serializable, so the position was wrapped in MyLatLng for
            // putSerializable.
            MyLatLng mll = (MyLatLng) savedInstanceState.getSerializable("currentLocation");
            if (mll!=null)
                currentLocation = mll.getLatLng();
            setPolygon(polygon);
            produtor = (HashMap<String, Object>) savedInstanceState.getSerializable("produtor");
            showingSaveDialog = savedInstanceState.getBoolean("showingSaveDialog", false);
            readyToSave = savedInstanceState.getBoolean("readyToSave", false);
            name = savedInstanceState.getString("name", "");
            mTalhaoId = savedInstanceState.getString("mTalhaoId");
            // A restored non-null list makes the database query below be skipped.
            oldPts = savedInstanceState.getParcelableArrayList("oldPts");
            oldDates = (ArrayList<Date>) savedInstanceState.getSerializable("oldDates");
        }

        // In record mode a recording that was in progress gets its button states back: Start
        // disabled, and Pause and Stop enabled with Pause checked if paused.
        if (canRecord) {
            title_view.setText("Adicionar talhão");
            EnableRecording();
            if (recording) {
                start.setEnabled(false);
                pause.setEnabled(true);
                if (paused)
                    pause.setChecked(true);
                stop.setEnabled(true);
            }
        } else {
            // View mode expects contorno.polygon to be present; the area in square metres is
            // divided by 10000 for hectares, for example 25000 m² shows as "2.50 ha".
            title_view.setText(Html.fromHtml("Talhão:<b>" + name + "</b>"));
            if (areaView!=null)
                areaView.setText(String.format("%.2f ha", contorno.polygon.getArea()/10000));
        }

        if (readyToSave) {
            save.setVisibility(View.VISIBLE);
        }

        radio = (RadioGroup) v.findViewById(R.id.radioGroup1);
        // The history filter exists only for a known field; it defaults to 168 hours, which is 7
        // days before now.
        if (mTalhaoId != null) {
            radio.setVisibility(View.VISIBLE);
            oldestDate = Calendar.getInstance();
            oldestDate.add(Calendar.HOUR, -168);

            radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    // days stays 0 for the "all" choice, so a stored 0 falls to the default branch
                    // below and reselects radioAll.
                    int days = 0;
                    switch (checkedId) {
                        case R.id.radio7:
                            oldestDate = Calendar.getInstance();
                            oldestDate.add(Calendar.HOUR, -168);
                            days = 7;
                            break;
                        case R.id.radio14:
                            oldestDate = Calendar.getInstance();
                            oldestDate.add(Calendar.HOUR, -336);
                            days = 14;
                            break;
                        case R.id.radio21:
                            oldestDate = Calendar.getInstance();
                            oldestDate.add(Calendar.HOUR, -504);
                            days = 21;
                            break;
                        case R.id.radioAll:
                            oldestDate = Calendar.getInstance();
                            // Goes back 16,800,000 hours, about 1900 years, which in effect
                            // removes the lower bound.
                            oldestDate.add(Calendar.HOUR, -16800000);
                            break;
                    }
                    // Mode 0 is MODE_PRIVATE; the choice is kept per activity, and historic points
                    // are redrawn only once the map exists.
                    SharedPreferences settings = getActivity().getPreferences(0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("historicoDataAnterior", days);
                    editor.apply();
                    if (mMap != null) drawPts(mMap);
                }
            });

            // radio.check triggers the listener above, which sets oldestDate and writes the
            // preference again; with no stored value the default is 7 days.
            SharedPreferences settings = getActivity().getPreferences(0);
            int historicoDataAnterior = settings.getInt("historicoDataAnterior", 7);
            switch (historicoDataAnterior)
            {
                case 7: radio.check(R.id.radio7); break;
                case 14: radio.check(R.id.radio14); break;
                case 21: radio.check(R.id.radio21); break;
                default: radio.check(R.id.radioAll); break;
            }
        }

        if (mTalhaoId != null && oldPts == null)
        {
            // Reads all sample rows for this field from the view "amostragem/amostragens5".
            final com.couchbase.lite.View v_am_tal = database.getView(String.format("%s/%s", "amostragem", "amostragens5"));
            try {

                com.couchbase.lite.Query query = v_am_tal.createQuery();
                query.setDescending(false);
                // Under CouchDB-style collation null sorts before every value and an empty object
                // after them, so this range selects every compound key whose first element is
                // mTalhaoId.
                query.setStartKey( Arrays. asList(mTalhaoId, null));
                query.setEndKey(Arrays. asList(mTalhaoId, new HashMap<String,Object>()));
                QueryEnumerator result = query.run();
                int count = result.getCount();
                oldPts = new ArrayList<LatLng> ();
                oldDates = new ArrayList<Date> ();

                for (int i = 0; i < count; i++) {
                    // Rows are read from last to first, so oldPts is in reverse of ascending key
                    // order; oldDates is filled in step so both lists keep the same indices.
                    QueryRow row = result.getRow(count - i - 1);
                    HashMap<String,Object> am = new HashMap<String,Object>(row.getDocument().getProperties());
                    // Values are parsed as float, which limits coordinates to float precision
                    // before they are widened to double.
                    lat = Float.parseFloat(String.valueOf(am.get("lat")));
                    lon = Float.parseFloat(String.valueOf(am.get("lon")));
                    oldDates.add(dateUtils.getDateFromObject(am.get("date_time")));

                    oldPts.add(new LatLng(lat, lon));
                }

            } catch (Exception e) {
                // On a failure the lists can be left partly filled; they are still used and saved
                // as they are.
                e.printStackTrace();
                Log.e(TAG, "Error creating liveQuery.", e);
            }
            Log.v(TAG, "TAG TAG TAG");
        }

        return dialog;
    }

    @Override
    public void onPause() {
        // GPS updates stop while the fragment is paused; onResume registers them again.
        getLocationManager().removeUpdates(this);
        super.onPause();
    }

    /**
     * Asks for a field name and creates the field from produtor and contorno.polygon. The flag is
     * saved so that onMapReady reopens this prompt after recreation; only cancelling clears it.
     */
    private void showSavingDialog(){
        showingSaveDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Nome do talhão");
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TalhoesAdapter.createTalhao(
                        input.getText().toString(),
                        produtor,
                        contorno.polygon,
                        getContext());
                dismissAllowingStateLoss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingSaveDialog = false;
            }
        });
        builder.show();
    }

    /**
     * Builds a GeoJSON-like map from contorno_gmap: one ring of [lng, lat] pairs, a centre that is
     * the plain mean of the vertices in [lng, lat] order, and type "contorno". It returns null
     * with fewer than three vertices or on any exception. For vertices with lat 0, 0 and 3 and lng
     * 0, 3 and 0, the centre is [1.0, 1.0].
     */
    public HashMap<String,Object> getContorno() {
        try {
            HashMap<String,Object> returnMap = new HashMap<String,Object>();

            ArrayList<Double[]> polyCoords1 = new ArrayList<Double[]>();

            double centerLat = 0, centerLng = 0;

            ArrayList<ArrayList<Double[]>> rings = new ArrayList<ArrayList<Double[]>>();
            rings.add(polyCoords1);

            pontosContornoUTM = new ArrayList<UTMRef>();

            Iterator<LatLng> i2 = contorno_gmap.iterator();

            while (i2.hasNext()) {
                LatLng ct_pt = i2.next();
                Double[] pt1 = {ct_pt.longitude, ct_pt.latitude};

                centerLat += ct_pt.latitude;
                centerLng += ct_pt.longitude;

                polyCoords1.add(pt1);

                AmostraLL aLL = new AmostraLL(ct_pt.latitude, ct_pt.longitude);
                pontosContornoUTM.add(aLL.toUTMRef());
            }

            //// Cria Polygon
            HashMap<String, Object> polyMap = new HashMap<String, Object>();
            polyMap.put("coordinates", rings);
            polyMap.put("type", "Polygon");
            returnMap.put("polygon", polyMap);
            ////

            //// Cria Center
            double x = centerLat / pontosContornoUTM.size();
            // x is the mean latitude and y the mean longitude, so the point below is stored as
            // [lng, lat]; an empty list gives NaN here, but the size check then returns null.
            double y = centerLng / pontosContornoUTM.size();
            HashMap<String,Object> centerMap = new HashMap<String,Object>();
            centerMap.put("coordinates", new Double[]{y, x});
            centerMap.put("type", "Point");
            returnMap.put("center", centerMap);
            ////

            returnMap.put("type", "contorno");

            if (pontosContornoUTM.size() >= 3) return returnMap;
            else return null;


        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable("contorno", contorno);
        outState.putBoolean("readyToSave", readyToSave);
        outState.putBoolean("canRecord", canRecord);
        outState.putBoolean("recording", recording);
        outState.putBoolean("paused", paused);
        if (currentLocation != null)
            outState.putSerializable("currentLocation", new MyLatLng(currentLocation));
        outState.putSerializable("produtor", produtor);
        outState.putBoolean("showingSaveDialog", showingSaveDialog);
        outState.putString("name", name);
        outState.putString("mTalhaoId", mTalhaoId);
        outState.putParcelableArrayList("oldPts", oldPts);
        outState.putSerializable("oldDates", oldDates);
    }


    /**
     * Builds the same Polygon shape as getContorno, but each vertex is a two-element List of
     * longitude then latitude instead of a Double array.
     */
    private HashMap<String, Object> contorno_to_polygon(ArrayList<LatLng> contorno) {
        HashMap<String, Object> polygon = new HashMap<String, Object>();
        ArrayList<ArrayList> acoord = new ArrayList<ArrayList>();

        polygon.put("type", "Polygon");

        ArrayList<Double> aponto1s;
        Iterator<LatLng> i = contorno.iterator();

        while (i.hasNext()) {
            LatLng coord = i.next();
            aponto1s = new ArrayList<Double>();
            aponto1s.add(coord.longitude);
            aponto1s.add(coord.latitude);
            acoord.add(aponto1s);
        }
        ArrayList<ArrayList<ArrayList>> rings = new ArrayList<ArrayList<ArrayList>>();
        rings.add(acoord);

        polygon.put("coordinates", rings);
        return polygon;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Location requests start before the map is requested, so a fix can arrive before mMap exists;
     * the draw methods check for a null map.
     */
    private void initializeViews() {
        StartLocationRequests();
        setUpMapIfNeeded();
    }

    /**
     * Looks up the map fragment by R.id.map_holder in the activity's fragment manager and requests
     * the map asynchronously. Without the Maps app it shows a non-cancelable prompt whose only
     * button leads to the store.
     */
    private void setUpMapIfNeeded() {
        if (isGoogleMapsInstalled()) {
            TransparentMapFragment mapFragment = ((TransparentMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder));
            mapFragment.getMapAsync(this);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder((getActivity()));
            alert.setMessage("É preciso instalar o google maps");
            alert.setCancelable(false);
            alert.setPositiveButton("Instalar", getGoogleMapsListener());
            alert.create().show();
        }
    }

    /**
     * Clears the map, then draws the polygon before the historic points, because drawPolygon
     * clears the map again and would erase markers drawn earlier.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.clear();
        mMap.getUiSettings().setAllGesturesEnabled(true);

        // On the first camera change after bounds are known, the camera fits contorno_bounds and
        // the listener removes itself, so later pans by the user are not undone.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                if (contorno_bounds != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 0));
                    mMap.setOnCameraChangeListener(null);
                }
            }
        });

        drawPolygon(mMap);

        // Reopens the naming prompt that was showing before recreation.
        if (showingSaveDialog)
        {
            save.setVisibility(View.VISIBLE);
            showSavingDialog();
        }

        drawPts(mMap);

    }

    /**
     * Replaces the position marker. In record mode, before recording and with no pending save, it
     * frames a box of ±0.001° around the fix, roughly 220 m north to south, with 10 px padding,
     * and stores that box in contorno_bounds.
     */
    private void drawLocation(GoogleMap googleMap) {
        if (currentLocation != null && googleMap != null) {

            if (marker != null) {
                marker.remove();
            }

            marker = googleMap.addMarker(new MarkerOptions()
                    .position(currentLocation)
                    .title("Você está aqui"));
            if (canRecord && !(recording||readyToSave)) {
                contorno_bounds = new LatLngBounds(new LatLng(currentLocation.latitude - .001, currentLocation.longitude - .001), new LatLng(currentLocation.latitude + .001, currentLocation.longitude + .001));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 10));
            }
        }
    }

    /**
     * Clears the whole map, removing the position and history markers too, then adds the outline
     * as a GeoJSON layer, fits the camera to its box and places the centre crosshair titled with
     * the field name.
     */
    private void drawPolygon(GoogleMap googleMap) {
        if (contorno.polygon != null && googleMap != null) {

            googleMap.clear();

            try {

                GeoJsonLayer jsonLayer = new GeoJsonLayer(mMap, new JSONObject(contorno.toGeoJSON()));
                GeoJsonPolygonStyle ptsStyle = jsonLayer.getDefaultPolygonStyle();
                ptsStyle.setStrokeWidth(5f);
                // 0x88 alpha gives a half-transparent grey fill.
                ptsStyle.setFillColor(0x88888888);
                ptsStyle.setStrokeColor(Color.BLACK);

                jsonLayer.addLayerToMap();

                Float[] bbox = contorno.polygon.getBBox();

                // getBBox is read as [minX, minY, maxX, maxY] with x as longitude, giving the
                // south-west and north-east corners.
                LatLngBounds polyBounds = new LatLngBounds(new LatLng(bbox[1], bbox[0]), new LatLng(bbox[3], bbox[2]));
                try {
                    // newLatLngBounds with no padding can throw before the map has a size; the
                    // failure is ignored and the camera is left as it was.
                    googleMap.moveCamera(CameraUpdateFactory
                            .newLatLngBounds(polyBounds, 0));
                } catch (Exception e) {
                }

                if (centerMarker != null) centerMarker.remove();

                XY xy = contorno.polygon.getCenter();
                centerMarker = googleMap.addMarker(new MarkerOptions()
                                .position(xy.toLatLng())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_crossair))
                                .anchor(.5f, .5f)
                                .title(name)
                );

            } catch (JSONException e) {
                Log.e(TAG, "Falha ao gerar jsonLayer");
            }
        }
    }

    /**
     * Removes the previous history markers and adds one marker per point newer than oldestDate:
     * yellow if dated within the last 24 hours, red if older. For example, with the 7-day filter a
     * point from 30 hours ago is red and one from 5 hours ago is yellow.
     */
    private void drawPts(GoogleMap googleMap) {

        Bitmap vermelho = DrawableUtils.getCircleBitmap(20, 20, Color.RED);
        Bitmap amarelo = DrawableUtils.getCircleBitmap(20, 20, Color.YELLOW);

        if (oldMarkers != null)
            for (Marker m : oldMarkers) {
                m.remove();
            }

        oldMarkers = new ArrayList<Marker>();

        // 1000*60*60*24 is 86,400,000 ms, which still fits in an int.
        Date upperLimitForYellow = new Date(new Date().getTime() - 1000 * 60 * 60 * 24); //1d

        // Relies on oldestDate and oldDates being set whenever oldPts is non-null; both come from
        // the same field-id branch.
        if (oldPts != null) {
            for (int i = 0; i < oldPts.size();i++) {
                LatLng pt = oldPts.get(i);
                Date date = oldDates.get(i);
                if (oldestDate.getTimeInMillis() < date.getTime()) {
                    if (date.getTime() < upperLimitForYellow.getTime()) {
                        oldMarkers.add(googleMap.addMarker(new MarkerOptions()
                                .position(pt)
                                .icon(BitmapDescriptorFactory.fromBitmap(vermelho))
                                .anchor(0.5f, 0.5f)
                                .title("")
                        ));
                    } else {
                        oldMarkers.add(googleMap.addMarker(new MarkerOptions()
                                .position(pt)
                                .icon(BitmapDescriptorFactory.fromBitmap(amarelo))
                                .anchor(0.5f, 0.5f)
                                .title("")
                        ));
                    }
                }
            }
        }
    }

    /**
     * The package lookup throws NameNotFoundException when the Maps app is absent, and that
     * becomes false.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page for Maps, then removes the fragment tagged with the MapFragment class
     * name if the activity still exists.
     */
    public DialogInterface.OnClickListener getGoogleMapsListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Try Google play
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(intent);
                //Remove fragment
                if (getActivity() != null) {
                    Fragment fragment = (getActivity().getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName()));
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commitAllowingStateLoss();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Also unregisters here, which covers destruction without a prior onPause.
        getLocationManager().removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment under map_holder belongs to the activity's fragment manager, so it is
        // removed when this view goes; otherwise the next inflation of the layout could find a
        // fragment with that id still registered. Any failure is ignored.
        if (getActivity() != null) try {
            Fragment fragment = (getActivity().getSupportFragmentManager().findFragmentById(R.id.map_holder));
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }


    /**
     * Loads ring 0 of a Polygon map into contorno_gmap, the UTM list and the bounds. Vertices may
     * be maps with x/y keys, two-element lists or Double arrays; each form is tried in turn when
     * the cast before it fails. The ring is made counter-clockwise, and the area and centre are
     * then refreshed. A null argument only triggers a redraw.
     */
    public void setPolygon(HashMap<String, Object> polygon) {
        if (polygon != null) {
            this.polygon = polygon;
            ArrayList polyPoints = ((ArrayList) ((ArrayList) polygon.get("coordinates")).get(0));
            contorno_gmap = new ArrayList<LatLng>();

            pontosContornoUTM = new ArrayList<UTMRef>();
            minX = 1E32f;
            maxX = -1E32f;
            minY = 1E32f;
            maxY = -1E32f;
            float x, y;

            try {
                for (HashMap pt:(ArrayList<HashMap>) polyPoints) {
                    x = ((Double) pt.get("x")).floatValue();
                    y = ((Double) pt.get("y")).floatValue();
                    if (x<minX) minX=x;
                    if (y<minY) minY=y;
                    if (x>maxX) maxX=x;
                    if (y>maxY) maxY=y;
                    contorno_gmap.add(new LatLng(y, x));
                    AmostraLL aLL = new AmostraLL(y, x);
                    pontosContornoUTM.add(aLL.toUTMRef());
                }
            } catch (ClassCastException ce) {
                try {

                    for (ArrayList pt:(ArrayList<ArrayList>) polyPoints) {
                        x = ((Double) pt.get(0)).floatValue();
                        y = ((Double) pt.get(1)).floatValue();
                        if (x<minX) minX=x;
                        if (y<minY) minY=y;
                        if (x>maxX) maxX=x;
                        if (y>maxY) maxY=y;
                        contorno_gmap.add(new LatLng(y, x));
                        AmostraLL aLL = new AmostraLL(y, x);
                        pontosContornoUTM.add(aLL.toUTMRef());
                    }

                } catch (Exception e2) {
                    for (Double[] pt:(ArrayList<Double[]>) polyPoints) {
                        x = pt[0].floatValue();
                        y = pt[1].floatValue();
                        if (x<minX) minX=x;
                        if (y<minY) minY=y;
                        if (x>maxX) maxX=x;
                        if (y>maxY) maxY=y;
                        contorno_gmap.add(new LatLng(y, x));
                        AmostraLL aLL = new AmostraLL(y, x);
                        pontosContornoUTM.add(aLL.toUTMRef());
                    }
                }
            } finally {
                // Runs even if parsing fails; x is longitude and y latitude, so (minY, minX) is
                // the south-west corner.
                contorno_bounds = new LatLngBounds(new LatLng(minY, minX), new LatLng(maxY, maxX));
                if (GeoUtil.isClockwise(contorno_gmap))
                        Collections.reverse(contorno_gmap);
            }

            //// Seta area
            if (areaView!=null)
                areaView.setText(String.format("%.2f ha",contorno.polygon.getArea()/10000));

            centerLat = 0;
            centerLng = 0;

            Iterator<LatLng> i2 = contorno_gmap.iterator();

            while (i2.hasNext()) {
                LatLng ct_ll = i2.next();
                Double[] ct_pt = {ct_ll.longitude, ct_ll.latitude};

                centerLat += ct_ll.latitude;
                centerLng += ct_ll.longitude;
            }
            // Mean of the vertices, not a true centroid; an empty ring gives NaN here.
            centerLat = centerLat / contorno_gmap.size();
            centerLng = centerLng / contorno_gmap.size();

        }
        if (mMap != null) drawPolygon(mMap);
    }

    public void setPaused(boolean b) {
        // Read by SetLocation on each fix; no vertex is added while it is true.
        paused = b;
    }

    /**
     * Resets the outline for a new trace. The previous-fix history is cleared, so after the fix
     * current at Start two more fixes are needed before SetLocation can build the first triangle.
     */
    public void StartRecording() {
        if (mMap != null) mMap.clear();
        prevLocation = null;
        prevprevLocation = null;
        // Clearing the polygon makes SetLocation seed a fresh triangle instead of extending the
        // old outline.
        contorno.polygon = null;
        contorno_gmap = new ArrayList<LatLng>();
        pontosContornoUTM = new ArrayList<UTMRef>();
        if (currentLocation != null) {
            contorno_gmap.add(currentLocation);

            AmostraLL aLL = new AmostraLL(currentLocation.latitude, currentLocation.longitude);

            pontosContornoUTM.add(aLL.toUTMRef());
        }
        recording = true;
    }

    public void StopRecording() {
        // Only clears the flag; the Stop button handler updates the buttons and Save.
        recording = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Start is enabled only while not recording and with accuracy under 10 m; the shown area
        // and the precision text, in metres to one decimal, refresh on every fix. Any exception is
        // logged and the fix is dropped at that point.
        try {
            if (location.getAccuracy() < 10 && !recording)
                start.setEnabled(true);
            SetLocation(location);
            if (canRecord && recording && contorno.polygon!=null)
                areaView.setText(String.format("%.2f ha",contorno.polygon.getArea()/10000));
            if (!recording)
                start.setEnabled(location.getAccuracy() < 10);
            precisionText.setText(String.format("%.1fm", location.getAccuracy()));
        } catch (Exception e) {
            Log.e(TAG, "onLocationChanged: ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again with the same provider, interval and distance as StartLocationRequests.
        getLocationManager().requestLocationUpdates(
                LocationManager.GPS_PROVIDER
                ,
                2000,
                0,
                this);

    }

    /**
     * Records a fix and, while recording and not paused, grows the outline, then redraws
     * everything. moved needs two earlier fixes and any change among the three. For example, fixes
     * (1,1), (1,1), (1,2) count as moved, while three identical fixes do not.
     */
    public void SetLocation(Location location) {

        // The history shifts only while recording, so outside recording prevLocation and
        // prevprevLocation keep their old values.
        if (recording) {
            prevprevLocation = prevLocation;
            prevLocation = currentLocation;
        }


        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        boolean moved = false;
        moved = (prevLocation != null && prevprevLocation != null && (
                prevLocation.latitude != currentLocation.latitude ||
                        prevLocation.longitude != currentLocation.longitude ||
                        prevprevLocation.latitude != prevLocation.latitude ||
                        prevprevLocation.longitude != prevLocation.longitude) ? true : false);

        if (recording & !paused & moved) {
            // The first triangle uses the three latest fixes as [lng, lat] floats and repeats the
            // first one to close the ring; later fixes are passed to include.
            if (contorno.polygon == null) {
                ArrayList<Float[]> pts = new ArrayList<Float[]>(0);
                ArrayList<ArrayList<Float[]>> pts2 = new ArrayList<ArrayList<Float[]>>(0);
                pts.add(new Float[]{(float) prevprevLocation.longitude, (float) prevprevLocation.latitude});
                pts.add(new Float[]{(float) prevLocation.longitude, (float) prevLocation.latitude});
                pts.add(new Float[]{(float) currentLocation.longitude, (float) currentLocation.latitude});
                pts.add(new Float[]{(float) prevprevLocation.longitude, (float) prevprevLocation.latitude});

                pts2.add(pts);
                contorno.polygon = new GeoFeatureCollection(new Polygon(pts2));
            } else {
                contorno.polygon.include(currentLocation);
            }

        }

        // The polygon is drawn first because it clears the map; the history and position markers
        // are then added back on top.
        drawPolygon(mMap);
        drawPts(mMap);
        drawLocation(mMap);
    }

    /**
     * Shows the recording buttons; their enabled states are set elsewhere.
     */
    private void EnableRecording() {
        stop.setVisibility(View.VISIBLE);
        start.setVisibility(View.VISIBLE);
        pause.setVisibility(View.VISIBLE);
    }

    public void setProdutor(HashMap<String, Object> produtor) {
        this.produtor = produtor;
    }

    /**
     * Replaces contorno with a new empty Contorno, so a later setContorno must come after this
     * call to keep its outline.
     */
    public void setCanRecord(boolean b) {
        contorno = new Contorno();
        canRecord = b;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTalhaoId(String mTalhaoId) {
        this.mTalhaoId = mTalhaoId;
    }

    public void setContorno(Contorno contorno){
        this.contorno = contorno;
    }

}
