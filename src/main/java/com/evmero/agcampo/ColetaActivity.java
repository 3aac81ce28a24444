/*
 * Screen for collecting soil samples on one grid: onCreate reads "grid_id" from the intent, loads
 * the grid, its contour (talhão) and its client documents from the app's Couchbase Lite database,
 * then hands them to a GridFragment and fills the header labels. GPS fixes arrive through the
 * LocationListener callbacks, which keep the latest fix in currentLocation and enable or disable
 * the collect button. Updates are registered in onResume and removed in onPause, so fixes only
 * flow while the screen is in front. Pressing the button turns the latest fix into a sample map
 * and passes it, with the grid, to ColetasAdapter_v2.createGridSample.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crash.FirebaseCrash;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.Grid;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ColetaActivity extends BaseActivity implements LocationListener {
    private static final String TAG = "ColetaActivity";
    private SectionsPagerAdapterAmostragens sectionsPagerAdapterAmostragens;
    final ObjectMapper mapper = new ObjectMapper();

    private GridFragment gridFragment;
    private Button mColetarButton;
    private Button imgButton;

    private String mGridId, mTalhaoId, mProdutorId;
    private Document talhaoDoc;
    private Document gridDoc;
    private ToggleButton mSatelliteButton;
    private double lon, lat;

    private long date_time;
    private Location currentLocation;


    private LocationManager getLocationManager() {
        Context context = getApplicationContext();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void StartLocationRequests() {
        LocationManager locationManager = getLocationManager();
        // Asks the GPS provider for a fix at most every 2000 ms, with a minimum distance of 0, so
        // even a stationary device keeps reporting.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ColetaActivity that = this;
        // Makes floating-point numbers that land in untyped map or Object targets come out as
        // BigDecimal rather than Double.
        mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        // The dialog is hidden after the try/catch, so it also closes on the error path before the
        // activity finishes.
        showProgressDialog("Aguarde", "Carregando serviço de coleta");
        try {
            Log.e(TAG, "Iniciando");

            setContentView(R.layout.activity_coleta);
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            mGridId = extras.getString("grid_id");
            Application app = (Application) getApplication();
            Database db = app.getDatabase();
            // getExistingDocument gives null for an unknown id, and the following getProperties
            // call then throws; the catch below reports that and closes the screen.
            gridDoc = db.getExistingDocument(mGridId);
            final Grid grid = mapper.convertValue(gridDoc.getProperties(), Grid.class);
            mTalhaoId = grid.contorno_id;
            mProdutorId = grid.cliente_id;
            talhaoDoc = db.getExistingDocument(mTalhaoId);
            final Document produtorDoc = db.getExistingDocument(mProdutorId);
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up by id instead of a second one being added.
            if (savedInstanceState == null) {
                // During initial setup, plug in the grid fragment.
                Log.e(TAG, "Creating grid");
                gridFragment = new GridFragment();
                fragmentManager.beginTransaction().replace(R.id.grid_fragment, gridFragment, "currentFragment").commit();
            } else {
                Log.e(TAG, "Encontrado");
                gridFragment = (GridFragment) fragmentManager.findFragmentById(R.id.grid_fragment);
            }

            gridFragment.setProdutor(new HashMap<String, Object>(produtorDoc.getProperties()));
            gridFragment.setGrid(grid);

            gridFragment.setName(String.valueOf(talhaoDoc.getProperty("descricao")));
            gridFragment.setTalhaoId(mTalhaoId);
            gridFragment.setClienteId(mProdutorId);
            // Builds the contour from the talhão document; its polygon is passed on only when
            // present.
            Contorno contorno = Contorno.ContornoFromDocument(talhaoDoc);
            gridFragment.setContorno(contorno);
            if (contorno.polygon != null) {
                gridFragment.setPolygon(contorno.polygon);
            }

            gridFragment.setGridId(mGridId);


            ((TextView) findViewById(R.id.nomeTalhao)).setText(String.format("Talhão:%s", talhaoDoc.getProperty("descricao").toString()));
            ((TextView) findViewById(R.id.descricaoGrid)).setText(String.format("Coleta:%s", grid.descricao));
            // The stored area is divided by 10000 and shown as hectares; for example 25000 is
            // shown as "Área:2.50 ha".
            float area = Float.valueOf(talhaoDoc.getProperty("area").toString());
            ((TextView) findViewById(R.id.areaTalhao)).setText(String.format("Área:%.2f ha", area/10000.0f));
            Date gridDate = grid.created_at;
            ((TextView) findViewById(R.id.dataGrid)).setText(String.format("Data:%s", new SimpleDateFormat("dd/MM/yyyy")
                    .format(gridDate)));

            mSatelliteButton = (ToggleButton) findViewById(R.id.buttonSatellite);
            // Both branches pass the toggle's current checked state to the fragment.
            mSatelliteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mSatelliteButton.isChecked()) {
                        gridFragment.SetSatelliteBackground(mSatelliteButton.isChecked());
                    } else {
                        gridFragment.SetSatelliteBackground(false);
                    }
                }
            });
            mColetarButton = (Button) findViewById(R.id.buttonColetar);
            mColetarButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View vw) {
                    // Debounces the view so that rapid repeated taps do not create duplicate
                    // samples.
                    ViewUtils.debounceClick(vw);
                    final Map<String, Object> produtor = new HashMap<String, Object>(produtorDoc.getProperties());
                    // Before the first GPS fix, getSampleDocument returns null, and that null is
                    // what gets passed here.
                    ColetasAdapter_v2.createGridSample(
                            getSampleDocument(),
                            grid,
                            that);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "onCreate: Aconteceu um erro aqui", e);
            FirebaseCrash.report(e);;
            finish();
        }
        hideProgressDialog();
    }

    /**
     * Builds a GeoJSON-style Point whose coordinates are [longitude, latitude, altitude,
     * accuracy], plus "data" set to the current epoch milliseconds. Any exception, such as
     * currentLocation still being null, yields null instead of a map.
     */
    public HashMap<String, Object> getSampleDocument() {
        HashMap<String, Object> docContent = new HashMap<>();
        try {
            HashMap<String, Object> pointMap = new HashMap<>();
            pointMap.put("coordinates", new Double[]{currentLocation.getLongitude(), currentLocation.getLatitude(),
                    currentLocation.getAltitude(), (double)currentLocation.getAccuracy()});
            pointMap.put("type", "Point");
            docContent.put("place", pointMap);
            docContent.put("data", Calendar.getInstance().getTimeInMillis());
            return docContent;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public
    void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    public void onLowMemory() {
        super.onLowMemory();
        // Only asks the JVM for a collection; it runs in addition to the base class's low-memory
        // handling.
        System.gc();
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getBaseContext(), "Localização ativada", Toast.LENGTH_LONG).show();
        // The null check covers the case where onCreate failed before the button was found.
        if(mColetarButton != null){
            mColetarButton.setEnabled(true);
            mColetarButton.setText("Coletar");
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(getBaseContext(), "Localização desativada, ligue seu GPS", Toast.LENGTH_LONG).show();
        if(mColetarButton != null){
            // Keeps samples from being taken without a GPS provider; the label set here is the one
            // onLocationChanged looks for.
            mColetarButton.setEnabled(false);
            mColetarButton.setText("Aguardando GPS...");
        }
    }



    @Override
    public void onPause() {
        LocationManager locationManager = getLocationManager();
        // Stops GPS delivery while the screen is hidden; onResume registers it again.
        locationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        StartLocationRequests();
    }


    @Override
    public void onLocationChanged(Location location) {
        if (mColetarButton != null) {
            // The fix is stored only once the button exists, so a failed onCreate never records
            // locations.
            currentLocation = location;
            // The button is re-enabled only from the waiting state that onProviderDisabled set;
            // otherwise the new fix is simply stored.
            if ("Aguardando GPS...".equals(mColetarButton.getText())) {
                mColetarButton.setEnabled(true);
                mColetarButton.setText("Coletar");
            }

        }
    }
}
