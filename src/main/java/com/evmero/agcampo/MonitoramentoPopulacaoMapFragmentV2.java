/*
 * Shows the result of a field sampling. The header is filled from the fragment arguments and from
 * planting and field-outline documents in the local Couchbase Lite database. A Google Map shows
 * the outline, one numbered marker per sample, and a tile overlay built from the sample rates.
 * onCreateView must run before startMap, which uses the outline, its bounds and the "summary" list
 * set there. Sharing waits briefly, snapshots the map and stacks the header image above it. It
 * then saves a JPEG under public Pictures and opens a send chooser through a FileProvider URI,
 * while lifecycle calls are forwarded to the MapView.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.evmero.pojo.Contorno;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoramentoPopulacaoMapFragmentV2 extends Fragment implements OnMapReadyCallback, IBtShare {

    private static final int MAX_HEIGHT = 2000;
    private View mView;
    private Application application;
    private ScrollView sv;
    private TableLayout tl;
    private LinearLayout innerLayout;

    private float maxX,minX, maxY, minY;

    private Document amostragem;
    private MapView map_view;
    private GoogleMap map;
    private String TAG = "DetalhesMapFragment";
    private ArrayList<AmostraLL> amostrasLL;
    private Bundle bundle;
    private LatLngBounds contorno_bounds;
    /**
     * Set only at the very end of startMap, so the map is drawn once per fragment even though
     * startMap is also called from onMapLoaded.
     */
    private boolean map_started = false;
    private Contorno contorno;
    /**
     * Built in onCreateView and posted with a delay by the share button's click listener.
     */
    private Runnable share_screen_runnable;

    private Tracker tracker;
    HashMap<MyLatLng,Float> controle_acumulado_ponto;

    private ArrayList<LatLng> contorno_gmap;
    private ProgressBar progress;
    /**
     * Each entry must hold "lat" and "lon" (any type whose text parses as a double), and
     * "plantas", "distancia" and "rate" as Float objects. The list index decides the marker
     * number.
     */
    private ArrayList<HashMap<String,Object>> summary;

    /**
     * At most one progress dialog is kept here; replacePublicDialog always dismisses the old one
     * before showing another.
     */
    private ProgressDialog gPD;
    public Button btShare;

    /**
     * The int id is widened and stored with putLong under "monitoramento_id", next to the producer
     * and field strings.
     */
    public static MonitoramentoPopulacaoMapFragmentV2 newInstance(int monitoramentoId, String produtor, String talhao){
        MonitoramentoPopulacaoMapFragmentV2 fragment = new MonitoramentoPopulacaoMapFragmentV2();
        Bundle args = new Bundle();
        args.putLong("monitoramento_id",monitoramentoId);
        args.putString("produtor",produtor);
        args.putString("talhao",talhao);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        application = ((Application) getActivity().getApplication());

        // Stop trying to inflate if there's no container to display to...
        if (container == null) return null;

        // Inflate and save view
        mView = inflater.inflate(R.layout.monitoramento_populacao_detalhes_map_fragment, container, false);
        final View rootView = mView;

        // The keys read below (talhaoId, date_time, summary, fase, cultura, data_str, plantioId,
        // pop_media) come from this bundle.
        bundle = this.getArguments();


        tl = (TableLayout) rootView.findViewById(R.id.tableLayoutData);

        TextView talhao_textView = (TextView) rootView.findViewById(R.id.talhaoText);
        TextView cultura_textView = (TextView) rootView.findViewById(R.id.culturaText);
        TextView fase_textView = (TextView) rootView.findViewById(R.id.faseText);
        TextView date_textView = (TextView) rootView.findViewById(R.id.dataText);
        TextView dataPlantioText = (TextView) rootView.findViewById(R.id.dataPlantioText);
        TextView cultivarText = (TextView) rootView.findViewById(R.id.cultivarText);
        TextView espacamentoText = (TextView) rootView.findViewById(R.id.espacamentoText);
        TextView populacaoText = (TextView) rootView.findViewById(R.id.populacaoText);
        TextView populacaoMediaText = (TextView) rootView.findViewById(R.id.populacaoMediaText);


        progress = (ProgressBar) rootView.findViewById(R.id.progressBar4);

        btShare = (Button) rootView.findViewById(R.id.button);

        String talhaoId = bundle.getString("talhaoId");
        String date_time = bundle.getString("date_time");

        summary = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("summary");

        String fase = bundle.getString("fase");
        String cultura = bundle.getString("cultura");
        String data_str = bundle.getString("data_str");

        cultura_textView.append(cultura);
        fase_textView.append(fase);

        Database db = application.getDatabase();
        String plantio_id = bundle.getString("plantioId");
        Document plantio = db.getExistingDocument(plantio_id);
        Map<String, Object> plantio_props = plantio.getUserProperties();
        // Going through String.valueOf accepts a Long or a numeric string holding epoch
        // milliseconds. A value written with a decimal point would throw NumberFormatException.
        Date data_plantio = new Date(Long.parseLong(String.valueOf(plantio_props.get("data_plantio"))));
        String data_plantio_str = new SimpleDateFormat("dd/MM/yyyy").format(data_plantio);
        dataPlantioText.append(data_plantio_str);
        cultivarText.append(String.valueOf(plantio_props.get("cultivar")));
        espacamentoText.append(String.format("%.2f cm", Float.parseFloat(String.valueOf(plantio_props.get("espacamento")))));
        // String.valueOf of a missing flag gives "null", which parseBoolean reads as false. For
        // example, true with 12.345 shows "12.35 pl/m", and false with 60000 shows "60000 kg/ha".
        if(Boolean.parseBoolean(String.valueOf( plantio_props.get("tipo_populacao")))){

            populacaoText.append(String.format("%.2f pl/m", Float.parseFloat(String.valueOf(plantio_props.get("populacao")))));

        }else{

            populacaoText.append(String.format("%.0f kg/ha", Float.parseFloat(String.valueOf(plantio_props.get("populacao")))));
        }

        // getFloat returns 0 when "pop_media" is absent, which shows "0.00 pl/m".
        populacaoMediaText.append(String.format("%.2f pl/m",bundle.getFloat("pop_media")));


        Document talhao = db.getExistingDocument(talhaoId);
        contorno = Contorno.ContornoFromDocument(talhao);
        // The box is read as [west lng, south lat, east lng, north lat]: indices 1 and 0 build the
        // southwest corner, and 3 and 2 the northeast.
        Float[] bbox = contorno.polygon.getBBox();
        LatLng sw = new LatLng(bbox[1], bbox[0]);
        LatLng ne = new LatLng(bbox[3], bbox[2]);
        contorno_bounds = new LatLngBounds(sw, ne);


        map_view = (MapView) rootView.findViewById(R.id.map_view);
        MapsInitializer.initialize(getContext());
        map_view.getMapAsync(this);

        // Bundle.clone is a shallow copy, so removing "summary" here leaves the fragment's own
        // arguments intact while MapView gets the rest.
        Bundle map_bundle = (Bundle) bundle.clone();
        map_bundle.remove("summary");

        map_view.onCreate(map_bundle);


        String descricao = talhao.getProperty("descricao").toString();

        // The stored area is divided by 10000 to give hectares; for example 125000 becomes "12.50
        // ha".
        double area_d = Float.parseFloat(String.valueOf(talhao.getProperty("area")))/ 10000.0f;
        String area = String.format("%.2f ha", area_d);

        share_screen_runnable = new Runnable() {
            @Override
            public void run() {

                // The snapshot callback runs on the main thread, so the view and file work below
                // happen there.
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {

                        File imagePath = null;

                        String state = Environment.getExternalStorageState();

                        // If storage is not mounted or write permission is missing, imagePath
                        // stays null and the share only restores the button.
                        int has_permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if(Environment.MEDIA_MOUNTED.equals(state) && has_permission == PackageManager.PERMISSION_GRANTED)
                        {
                            String picturesStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

                            // Images go to a "Monitoramentos" folder under public Pictures. The
                            // result of mkdirs is not checked, and a failure shows up as
                            // FileNotFoundException below.
                            File pastaPictures = new File(picturesStoragePath+"/Monitoramentos");

                            // Have the object build the directory structure, if needed.
                            if (!pastaPictures.exists()) {
                                pastaPictures.mkdirs();
                            }

                            // The header layout is rendered through its drawing cache, stacked
                            // above the map snapshot, and only then is caching switched off again.
                            LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout1);
                            headerLayout.setDrawingCacheEnabled(true);
                            headerLayout.buildDrawingCache();
                            Bitmap tabela_bitmap = Bitmap.createBitmap(headerLayout.getDrawingCache());

                            Bitmap bmp = combineImages(tabela_bitmap,bitmap);
                            headerLayout.setDrawingCacheEnabled(false); // clear drawing cache

                            FileOutputStream fileOutputStream = null;

                            try {
                                // Math.random()*1000 printed with no decimals gives one of about a
                                // thousand names; for example 0.4217 gives
                                // "monitoramento422.jpeg". A repeat name replaces the earlier
                                // file.
                                String file_name = String.format("monitoramento%.0f.jpeg",1000*Math.random());
                                imagePath = new File(pastaPictures + "/" + file_name);
                                fileOutputStream = new FileOutputStream(imagePath);
                                bmp.compress(Bitmap.CompressFormat.JPEG,100, fileOutputStream);
                                fileOutputStream.flush();
                                fileOutputStream.close();

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // Any write failure resets imagePath to null, so no intent is sent
                                // for a partial file.
                                imagePath = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                imagePath = null;
                            } finally {
                                // This second close runs after the close inside the try as well,
                                // and closing an already closed stream has no effect.
                                if (fileOutputStream != null) try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                    }

                    // Undoes the hide done in the click listener, whether or not the image was
                    // saved.
                    btShare.setVisibility(View.VISIBLE);

                    // Nothing to share without a saved image
                    if (imagePath == null) {
                        return;
                    }

                    Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    i.setType("image/jpeg");

                    Log.w(TAG,"Filename:"+imagePath.toURI().toString());

                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    Context context = getActivity();
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared by the app. Together with the read-grant flag, this
                    // lets the receiving app open the file.
                    Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imagePath);

                    uris.add(uriForFile);

                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    // The sampling date from the arguments is formatted as dd/MM/yyyy for the
                    // message text.
                    Date date = dateUtils.getDateFromObject(bundle.getString("date_time"));
                    CharSequence texto = android.text.format.DateFormat.format("dd/MM/yyyy", date);
                    ArrayList<String> texts = new ArrayList<String>();
                    texts.add("Relatório do monitoramento de pragas realizado em:"+texto.toString());

                    // EXTRA_TEXT is given as an ArrayList of strings, to match the multiple-item
                    // send action.
                    i.putExtra(Intent.EXTRA_TEXT, texts);

                    startActivity(Intent.createChooser(i, "Compartilhar"));



                    }
                });
            }
        };

        // The button is hidden, its parent is marked for re-layout, and the capture starts 500 ms
        // later. This leaves a layout pass time to run, so the button is absent from the captured
        // views. The snapshot callback shows it again.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btShare.setVisibility(View.GONE);
                View parent = (View) v.getParent();
                parent.forceLayout();
                v.postDelayed(share_screen_runnable, 500);
            }
        };

        btShare.setOnClickListener(clickListener);

        talhao_textView.append(descricao);
        talhao_textView.append(" - ");
        talhao_textView.append(area);

        date_textView.append(data_str);

        tl = (TableLayout) rootView.findViewById(R.id.tableLayoutData);

        innerLayout = (LinearLayout) rootView.findViewById(R.id.innerLayout);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Only the first map handed over is used; later calls return, so listeners and startMap
        // are not set up twice.
        if (map != null) {

            return;
        }

        map = googleMap;

        // Fitting to the outline with 10 px padding waits for the first camera change, when the
        // map view has a size, which newLatLngBounds without explicit dimensions needs. The
        // listener then removes itself so later pans are not undone.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(contorno_bounds, 10));
                map.setOnCameraChangeListener(null);
            }
        });

        startMap(getActivity());
    }

    /**
     * Closes any current dialog and always clears the field. Only when act is non-null does it
     * open a new indeterminate dialog that cannot be cancelled, so passing null simply dismisses.
     * Errors in either step are printed, not thrown.
     */
    public void replacePublicDialog(Context act, String title, String message){

            if(gPD!=null) try {
                gPD.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                gPD = null;
            }

            if(act!=null) try {
                gPD = ProgressDialog.show(act,title,message);
                gPD.setIndeterminate(true);
                gPD.setCancelable(false);
                gPD.setCanceledOnTouchOutside(false);
            }catch(Exception e) {e.printStackTrace();}

    }

    /**
     * act supplies the layout inflater and the UI thread used by the overlay callback.
     */
    protected void startMap(final Activity act) {

        if(map_started)
            return;

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clears earlier shapes, then centres on the outline's bounding box before the bounds fit
        // done by the camera listener.
        map.clear();
        map.moveCamera(CameraUpdateFactory.newLatLng(contorno_bounds.getCenter()));

        try {
            // If the GeoJSON cannot be parsed, the outline is skipped, but markers and the overlay
            // are still added.
            GeoJsonLayer polygonLayer = new GeoJsonLayer(map, new JSONObject(contorno.toGeoJSON()));

            GeoJsonPolygonStyle polygonStyle = polygonLayer.getDefaultPolygonStyle();
            polygonStyle.setStrokeWidth(5);
            // ARGB colour: alpha 0x88 gives a half-transparent grey fill under a black 5 px
            // stroke.
            polygonStyle.setFillColor(Color.parseColor("#88888888"));
            polygonStyle.setStrokeColor(Color.BLACK);

            polygonLayer.addLayerToMap();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<MyLatLng> points = new ArrayList<>();


        ArrayList<Float> rates = new ArrayList<Float>();
        // Markers are numbered from 1 in list order and printed with at least two digits: 1 gives
        // "01" and 100 gives "100".
        int num=1;
        for (HashMap<String,Object> sample:summary){


            MyLatLng location = new MyLatLng(Double.parseDouble(String.valueOf(sample.get("lat")))
                    ,Double.parseDouble(String.valueOf(sample.get("lon"))));
            points.add(location);

            // The title is plants per metre, for example 30 plants over 5.0 gives "6.00 pl/m".
            // Float division by a zero distance yields Infinity or NaN rather than an exception.
            Float plantas = (Float) sample.get("plantas");
            Float distancia = (Float) sample.get("distancia");

            // rates stays parallel to points, so index i of both lists refers to the same sample.
            rates.add((Float) sample.get("rate"));

            Bitmap marker_bitmap;
            MarkerOptions options = null;

            View markerView  = inflater.inflate(R.layout.custom_marker, null);
            TextView numText = (TextView) markerView.findViewById(R.id.num_txt);
            numText.setText(String.format(Locale.ENGLISH,"%02d",num));
            marker_bitmap = DrawableUtils.createDrawableFromView(getContext(),markerView);

            // The anchor is the fractional point of the custom icon placed on the sample position,
            // and the info window is anchored at the icon's centre.
            options = new MarkerOptions()
                    .position(location.getLatLng())
                    .title(String.format(Locale.ENGLISH,"%.2f pl/m",plantas/distancia))
                    .anchor(0.53846157f, 0.84615386f)
                    .icon(BitmapDescriptorFactory.fromBitmap(marker_bitmap))
                    .infoWindowAnchor(.5f,.5f);

            map.addMarker(options);

            num = num+1;
        }


        // The provider is given the outline polygon, the parallel point and rate lists, and the
        // map. Its callback reports whether the overlay is ready.
        ISQLabeledTileProvider provider = new ISQLabeledTileProvider()
                .setPolygon(contorno.polygon)
                .setDataPoints(points,rates)
                .setContext(getActivity())
                .setReadyCallback(new ISQLabeledTileProvider.OnOverlayReadyCallback() {
                    @Override
                    public void overlayReady() {

                        Log.e(TAG,"Overlay Loaded");
                        // The dialog is changed through runOnUiThread, so the dismissal is posted
                        // to the UI thread.
                        act.runOnUiThread(new Runnable() {


                            @Override
                            public void run() {
                                replacePublicDialog(null, "", "");
                            }
                        });

                    }

                    @Override
                    public void overlayNotReady(int status) {


                        // A dialog is shown only when none exists, so repeated not-ready reports
                        // do not stack dialogs. The status value is not used.
                        if(gPD==null){
                            Log.v(TAG,String.format("Mostrando dialogo"));
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    replacePublicDialog(getActivity(), "Aguarde...", "Interpolando o mapa de pragas");
                                }
                            });
                        }else{
                            Log.v(TAG,String.format("dialogo deve estar na tela"));
                        }
                    };
                })
                .setMap(map);

        // zIndex 1.0 draws these tiles above tile overlays left at the default index of 0.
        map.addTileOverlay(new TileOverlayOptions().zIndex(1.0f).tileProvider(provider));
        // By the time this fires, map_started is already true, so the call returns at once. The
        // getActivity check skips it when the fragment is detached.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.e(TAG,"Map Loaded");

                if(getActivity() != null) {
                    startMap(getActivity());
                }

            }
        });

        // Both info-window handlers only log the event.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

                Log.d(TAG, "Info Window Click");
            }
        });

        map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
            @Override
            public void onInfoWindowLongClick(Marker marker) {

                Log.d(TAG, "Info Window Long Click");

            }
        });


        // Because this is set last, an exception earlier in startMap leaves the flag false, so the
        // onMapLoaded call can try again.
        map_started = true;

    }

    @Override
    public void share() {
        // Reuses the button's click path, including the hide and the delayed capture.
        btShare.performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog so it does not outlive the fragment, then tells the
        // MapView to release its resources.
        replacePublicDialog(null, "", "");
        if (map_view!=null) map_view.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (map_view!=null) map_view.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (map_view!=null) map_view.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map_view!=null) map_view.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (map_view!=null) map_view.onSaveInstanceState(outState);
        // The sample list is saved next to the MapView state so onViewStateRestored can put it
        // back.
        outState.putSerializable("summary",summary);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState!=null){
            // When saved state exists, the restored list replaces the one read from the arguments.
            summary = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("summary");
        }
    }

    /**
     * Stacks firstImage above secondImage on a new ARGB_8888 bitmap as wide as the wider input and
     * as tall as both combined. For example, 720x300 over 1080x1200 gives 1080x1500 with the
     * second drawn from y=300. A narrower image is left-aligned, and the area it does not cover
     * stays transparent.
     */
    public Bitmap combineImages(Bitmap firstImage, Bitmap secondImage) {
        Bitmap result = null;

        int width = 0, height = 0;

        if(firstImage.getWidth() > secondImage.getWidth()) {
            width = firstImage.getWidth();
            height = firstImage.getHeight() + secondImage.getHeight();
        } else {
            width = secondImage.getWidth();
            height = firstImage.getHeight() + secondImage.getHeight();
        }

        result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(firstImage, 0f, 0f, null);
        canvas.drawBitmap(secondImage, 0f, firstImage.getHeight(), null);
        return result;
    }


}
