/*
 * Records one sampling for a field plot. It listens to GPS, opens the plot's contour dialog and
 * shows two sampling fragments in a titled ViewPager. onResume builds all of this from the
 * launching intent's extras (TalhaoId, ProdutorId, Produtor, Talhao) and from the plot document in
 * the application database. Each accurate location fix stores lat, lon and a timestamp in seconds,
 * and it enables the save button. Saving passes that fix to every fragment's storeAmostragem, sets
 * RESULT_OK and finishes. Location updates are removed in onPause and onDestroy, and the shared
 * progress dialog held on the Application is dismissed after resume and on destroy.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.evmero.pojo.Contorno;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.HashMap;

public class AmostragemActivity extends BaseActivity implements LocationListener {
    private static final String TAG = "AmostragemActivity";
    private String mProdutorId;
    private String mTalhaoId;
    /**
     * Last fix accepted by onLocationChanged and handed to every fragment on save. The save button
     * stays disabled until an accurate fix arrives after the current resume.
     */
    private double lat;
    private double lon;
    private long date_time;
    private Button mSaveButton;
    private Contorno contorno;
    private Button imgButton;
    private SectionsPagerAdapterAmostragens sectionsPagerAdapterAmostragens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "Iniciando");
        setContentView(R.layout.activity_amostragem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for GPS updates at most every 2000 ms with no minimum distance. This runs on every
        // resume and pairs with removeUpdates in onPause, so only one registration is active at a
        // time.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
        mSaveButton = (Button) findViewById(R.id.salvarAmostragemButton);
        // The button is disabled again on each resume, so an old fix cannot be saved before a new
        // accurate one comes in.
        mSaveButton.setText("Aguardando GPS");
        mSaveButton.setEnabled(false);
        final Intent intent = getIntent();
        String produtor = intent.getStringExtra("Produtor");
        String talhao = intent.getStringExtra("Talhao");
        mTalhaoId = intent.getStringExtra("TalhaoId");
        mProdutorId = intent.getStringExtra("ProdutorId");
        TextView tituloTxt = (TextView) findViewById(R.id.tituloMonitoramentoView);
        tituloTxt.setText(produtor + " - " + talhao);

        final ContornoDialogFragment_v2 contornoDialogFragment = new ContornoDialogFragment_v2();

        final Application lite = (Application) getApplication();
        Database db = lite.getDatabase();
        final Document talhaoDoc = db.getExistingDocument(mTalhaoId);
        // The dialog is named from the plot document's descricao property, so the document must
        // exist under the TalhaoId extra.
        contornoDialogFragment.setName(String.valueOf(talhaoDoc.getProperty("descricao")));
        // Verifica se existe contorno
        contornoDialogFragment.setTalhaoId(mTalhaoId);

        // The contour is handed to the dialog only when the plot document has a polygon property.
        // Contorno is still built from the document either way.
        HashMap contornoMap = (HashMap) talhaoDoc.getProperty("polygon");
        this.contorno = Contorno.ContornoFromDocument(talhaoDoc);

        if (contornoMap != null) {
            contornoDialogFragment.setContorno(contorno);
        }
        contornoDialogFragment.setTalhaoId(talhaoDoc.getId());

        imgButton = (Button) findViewById(R.id.imageButton);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disables the button for 2000 ms so quick repeated taps cannot queue the same
                // dialog twice. Errors while re-enabling, for example after the view is gone, are
                // swallowed.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            v.setEnabled(true);
                        } catch (Exception e) {}
                    }
                }, 2000);
                contornoDialogFragment.show(getSupportFragmentManager(), "contorno_dialog_fragment_" + talhaoDoc.getId());
            }
        });

        // Create the adapter that will return a fragment for each
        // section of the activity.
        sectionsPagerAdapterAmostragens = new SectionsPagerAdapterAmostragens(getSupportFragmentManager());

        Bundle args = intent.getExtras();

        // Both fragments are kept on the Application under fixed keys and reused by later activity
        // instances. A reused fragment is given the new intent extras through setMyArguments
        // instead of being recreated.
        AmostragemPragasFragment mPragasFragment = (AmostragemPragasFragment) lite.storedObjects.get("AmostragemPragas");
        if (mPragasFragment == null){
            mPragasFragment = AmostragemPragasFragment.newInstance(lite, args);
            lite.storedObjects.put("AmostragemPragas", mPragasFragment);
        } else{
            mPragasFragment.setMyArguments(args);
        }
        // The order of addFragment calls sets the page order: PRAGAS first, then POPULAÇÃO.
        sectionsPagerAdapterAmostragens.addFragment("PRAGAS", mPragasFragment);

        AmostragemPopulacaoFragment mPlantasFragment = (AmostragemPopulacaoFragment) lite.storedObjects.get("AmostragemPopulacao");
        if (mPlantasFragment == null) {
            mPlantasFragment = AmostragemPopulacaoFragment.newInstance(lite, args);
            lite.storedObjects.put("AmostragemPopulacao", mPlantasFragment);
        } else{
            mPlantasFragment.setMyArguments(args);
        }
        sectionsPagerAdapterAmostragens.addFragment("POPULAÇÃO", mPlantasFragment);

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapterAmostragens);

        mViewPager.setPadding(0, 0, 0, 0);
        mViewPager.setPageMargin(0);

        TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        titleIndicator.setTextColor(Color.BLACK);
        titleIndicator.setSelectedColor(Color.RED);
        titleIndicator.setBackgroundColor(Color.WHITE);
        titleIndicator.setSelectedBold(true);
        titleIndicator.setPadding(0,0,0,0);
        titleIndicator.setViewPager(mViewPager);

        // finalização.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each fragment, in page order, stores its own sampling with the same coordinates
                // and seconds timestamp.
                ViewUtils.debounceClick(view);
                for(AmostragemFragment mFragment:
                        sectionsPagerAdapterAmostragens.mFragments){
                    mFragment.storeAmostragem(lat, lon, date_time);
                }
                Intent it = new Intent();
                // When this activity runs inside a parent activity, the result goes to the parent
                // instead.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK,it);
                } else {
                    getParent().setResult(Activity.RESULT_OK,it);
                }
                view.postInvalidate();
                finish();
            }
        });

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Application lite = (Application) getApplication();
        // Clears the progress dialog that the Application holds, and nulls it so it is not
        // dismissed twice.
        if (lite.gPD != null) {
            lite.gPD.dismiss();
            lite.gPD = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Only "Sim" finishes, and on that path nothing is stored, so
        // the entered data is dropped.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cancelar Monitoramento")
                .setMessage("Tem certeza que ter abandonar este monitoramento? " +
                        "Seus dados serão perdidos")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AmostragemActivity.this.finish();
                    }

                })
                .setNegativeButton("Não", null).show();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Accuracy is in meters. A fix of 12 m is accepted, while one of 35 m is rejected and
        // disables saving. date_time is the device clock in seconds when the fix is accepted, not
        // the fix's own time.
        float accuracy = location.getAccuracy();
        if (accuracy < 20) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            date_time = System.currentTimeMillis() / 1000;
            if (mSaveButton != null) {
                mSaveButton.setEnabled(true);
                mSaveButton.setText("Salvar Amostragem");
            }
        } else {
            mSaveButton.setEnabled(false);
            if (mSaveButton != null) mSaveButton.setText("Aguardando GPS");
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLocationManager().removeUpdates(this);
        Application app = (Application) getApplication();
        if (app.gPD != null) {
            app.gPD.dismiss();
            app.gPD = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Prevents saving while paused, since updates stop and no new fix can arrive.
        if (mSaveButton != null)
            mSaveButton.setEnabled(false);
        getLocationManager().removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(getBaseContext(), "Localização desativada, ligue seu GPS",
                Toast.LENGTH_LONG).show();
        // Without a provider no fix can come, so saving is blocked until onLocationChanged accepts
        // a new one.
        if (mSaveButton != null) {
            mSaveButton.setEnabled(false);
            mSaveButton.setText("Aguardando GPS");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getBaseContext(), "Localização ativada",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
